/*
 * Opens a separate window with a colour chooser and OK, Cancel and Apply buttons, and applies the
 * picked colour to the message field of the Conversation passed in. One shared handler reads each
 * button's action command. Apply stores the colour and recolours the field but leaves the window
 * open, while OK does the same and then disposes the window. Any other command only disposes the
 * window, and the last applied colour can be read back through getColor.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ColorChoose {
    
    public JFrame frame;
    public JPanel buttonPanel;
    public JButton ok;
    public JButton cancel;
    public JButton apply;
    
    
    public JColorChooser colorChooser;
  
    
    
    /**
     * Holds the last colour stored by OK or Apply, and stays null until one of them is pressed.
     */
    Color color;
    Conversation conversation;
   
    
    
    
    public ColorChoose(Conversation conversation){
        
        
        this.conversation=conversation;
        
        frame=new JFrame();
        
        Color backgroundColor=new Color(140,170,230);
        Color buttonColor=new Color(100,135,220);
        
        buttonPanel=new JPanel();
        buttonPanel.setLayout(new FlowLayout());
       
        
        ok=new JButton("OK");
        ok.setBackground(buttonColor);
        ok.setForeground(Color.white);
        cancel=new JButton("Cancel");
        cancel.setBackground(buttonColor);
        cancel.setForeground(Color.white);
        apply=new JButton("Apply");
        apply.setBackground(buttonColor);
        apply.setForeground(Color.white);
        
        ItemHandler handler=new ItemHandler();
        
        ok.addActionListener(handler);
        apply.addActionListener(handler);
        cancel.addActionListener(handler);
       
       
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        buttonPanel.add(apply);
        
       
        Container con=frame.getContentPane();
        con.setLayout(new BorderLayout());
        
        
        
       colorChooser =new JColorChooser();
       colorChooser.setBackground(backgroundColor);
       colorChooser.setForeground(Color.white);
       
        con.add(colorChooser,BorderLayout.CENTER);
        con.add(buttonPanel,BorderLayout.SOUTH);
        
        
        con.setBackground(backgroundColor);
        con.setForeground(Color.white);
        
      
        frame.setSize(400,400);
        // The constructor shows the window itself, so creating an instance is enough to open the
        // picker.
        frame.show();
     }
      
    
     public void  setColor(Color color){
      
      this.color=color;
        
      }
      
     public Color getColor(){
        
        return color;
      }
      
      
     public void setColorToTextField(Color color){
        
        
        // Only the field's foreground changes here, and the stored color field is left as it is.
        conversation.message.setForeground(color);
      }            
     
     
    private class  ItemHandler extends WindowAdapter implements ActionListener{
       
       
       public void actionPerformed(ActionEvent event){
           
          // Commands are matched on the button text, ignoring case. Anything that is neither OK
          // nor Apply, which in this window means Cancel, closes the window without touching the
          // colour.
          if(event.getActionCommand().equalsIgnoreCase("Ok")){
           setColor(colorChooser.getColor());
           setColorToTextField(colorChooser.getColor());
           frame.dispose();
          
        }
        else if(event.getActionCommand().equalsIgnoreCase("Apply")){
            
            
            setColor(colorChooser.getColor());
            setColorToTextField(colorChooser.getColor());
            
            
        }
        
        else{
            
            frame.dispose();
            
          }  
         
        }
      
    }
    
}
