/*
 * Plays a user-chosen media file inside a panel of a Conversation window using the Java Media
 * Framework. The constructor asks for a file, creates a Player for its URL, registers this object
 * as the controller listener and starts playback. When the player reports that it is realized,
 * controllerUpdate places its visual and control components and a stop button into the container.
 * End of media rewinds to zero and starts again, so playback loops until stopPlayer stops the
 * player, frees its resources, empties the container and clears the conversation's mediaplayerRun
 * flag.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MediaPlayer implements ControllerListener {
    
    
 
    /**
     * Shared by the constructor, the listener callbacks and stopPlayer. It is set to null after a
     * controller error, which makes later callbacks and stopPlayer do nothing.
     */
    Player player = null;
    Component visualComponent = null;
    Component controlComponent = null;
    Component progressBar = null;
    
    
    
    JPanel panel;
    
    JPanel panelContainer;
    
    JButton stopmediaplayer;
    
    
    
    Conversation con;
   

    public MediaPlayer(Conversation con,JPanel panelContainer) {
        
        this.con=con;
        this.panelContainer=panelContainer;
        // The container is switched to BorderLayout because controllerUpdate later places the
        // media panel at CENTER and the stop button at SOUTH.
        panelContainer.setLayout(new BorderLayout());
        
        panel=new JPanel(new BorderLayout());
        
        stopmediaplayer=new JButton("Stop Media Player");
        stopmediaplayer.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                
                
                stopPlayer();
                
            }
            
        });
        
       
        
        try {

             
              File file = openFile();
              
            
              // Cancelling the chooser gives null. stopPlayer then does nothing because player is
              // still null, and the constructor returns with nothing added to the container.
              if(file==null)
              {stopPlayer(); return;}
              
              
              
              player = Manager.createPlayer(file.toURL());      
              
              if(player == null){
                JOptionPane.showMessageDialog(null,
               "Could not create player for" + file.toURL());
              }
                      
             
             player.addControllerListener(this);
             // start realizes the player asynchronously, so the on-screen parts are only added
             // later, when the RealizeCompleteEvent reaches controllerUpdate.
             player.start();           
            
        } catch (MalformedURLException u) {
            JOptionPane.showMessageDialog(null,"Invalid media file URL!");    
        } catch (IOException i) { 
            System.out.println(i.toString()); 
            // No player was made, so nothing runs.
            con.mediaplayerRun=false;
            JOptionPane.showMessageDialog(null,"Cannot read media file: "+i.getMessage());
        }
        
        catch (Exception e){
            
           
            JOptionPane.showMessageDialog(null,"Not support media type");
        }                
        
    }
  
   
    
    public void stopPlayer()
    {
                    
        if(player!=null)
                    {        
                        // The flag is cleared only when a player exists; if no player was created,
                        // the flag is left as it was.
                        con.mediaplayerRun=false;
                        player.stop();
                        player.deallocate();
                        // Removing everything from the container drops the media panel and the
                        // stop button that controllerUpdate added.
                        panelContainer.removeAll();
                        panelContainer.updateUI();     
                    
                    }
    
    }
    
   

     /**
      * Synchronized, so player events are handled one at a time on this object.
      */
     public synchronized void controllerUpdate(ControllerEvent event) {
      
    
        if(player == null) 
            return; 

         if (event instanceof RealizeCompleteEvent) {   
            
            
            // A player may supply no visual component (for example for audio) or no control panel,
            // so each one is added only when it is non-null.
            if((visualComponent =player.getVisualComponent()) != null)
                 panel.add(visualComponent, BorderLayout.CENTER);
            
            if((controlComponent = player.getControlPanelComponent()) != null)
                  panel.add(controlComponent,BorderLayout.SOUTH);
            
            
            
            panelContainer.add(panel, BorderLayout.CENTER);
            panelContainer.add(stopmediaplayer,BorderLayout.SOUTH);
                
            panelContainer.updateUI();           
             
         } 
         
         
         else if (event instanceof EndOfMediaEvent) {
             
             // Rewinding to time zero and starting again makes playback repeat until it is
             // stopped.
             player.setMediaTime(new Time(0L));
             player.start();
            
         } else if (event instanceof ControllerErrorEvent) {
             
            // Clearing player makes every later event return at the top of this method and turns
            // stopPlayer into a no-op.
            player = null;
            
            JOptionPane.showMessageDialog(null,"error : " +
                   ((ControllerErrorEvent)event).getMessage());
            
         }
         
     }
     
     
     
      /**
       * Shows a files-only chooser centred over panel, with mp3, avi and mpeg filters added. A
       * cancel returns null; otherwise it returns the chooser's selected file.
       */
      public File openFile () {
           
         JFileChooser fileChoose=new JFileChooser(); 
         Filter  aviFilter=new Filter("avi");
         Filter mp3Filter=new Filter("mp3");
         Filter mpegFilter=new Filter("mpeg");
  
  
         fileChoose.setFileSelectionMode(JFileChooser.FILES_ONLY);
                 
         fileChoose.addChoosableFileFilter(mp3Filter);
         fileChoose.addChoosableFileFilter(aviFilter);
         fileChoose.addChoosableFileFilter(mpegFilter);
         
         int option=fileChoose.showOpenDialog(panel); 
         
         if (option==JFileChooser.CANCEL_OPTION)
              return null;  
         
         return fileChoose.getSelectedFile();            
              
      }
      
}
