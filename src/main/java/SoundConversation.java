/*
 * Runs one side of an RTP audio call on its own thread and shows its state in a Swing panel
 * supplied by the caller. run opens two RTP managers to the peer, listens for incoming audio on
 * one of them and, when a capture device for 8 kHz 8-bit mono linear audio exists, builds a
 * capture Processor and sends its ULAW_RTP output on the other. The send set-up polls volatile
 * flags that the inner ControllerHander sets from processor events, while incoming streams reach
 * update and then controllerUpdate, which realize a Player and lay out its controls and an end
 * button. stopConversation is the shared teardown that the end button and the error paths of run,
 * the send set-up and controllerUpdate call after asking the Conversation to tell the peer; it
 * re-enables the Conversation's controls and closes the processor, player and both managers.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.NotRealizedError;
import javax.media.Player;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.control.FormatControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SoundConversation extends Thread implements
	      ReceiveStreamListener, ControllerListener
	{
	private Processor p;

	/**
	 * rtpmgrs1 is bound to dataport and rtpmgrs2 to dataport + 2; the send flag picks which one
	 * carries outgoing audio.
	 */
	private RTPManager rtpmgrs1,rtpmgrs2;

	private String dest;

	private JPanel panel;

	private JPanel panelContainer;

	private JPanel soundPanel;

	/**
	 * Base RTP port; SessionAddress built from one port puts RTCP on the next port up, so the
	 * second session starts two ports higher at 22222.
	 */
	private int dataport = 22220;

	private Container c;

	/**
	 * Each conversation keeps its own flag. It decides which manager sends and which receives, so
	 * the two ends of a call must be given opposite values.
	 */
	private boolean send = true;
	private Client mc;
	private Component visual;
	private Component control;
	private Player player;
	private Online cs;
	private JLabel status;
	private JLabel currentStatus;
	private Conversation con;
	private JButton endConversation;
	 /**
	  * Written by ControllerHander on the media event thread and polled by the thread in
	  * runSendConversation, so they are volatile; nothing resets them to false, so each instance
	  * drives one processor once.
	  */
	 private volatile boolean configured;
     private volatile boolean realized;
     private volatile boolean failed;
     
     private Color backgroundColor =new Color (140,170,230);
     private Color buttonColor = new Color (100,135,220);
     
	/**
	 * Only stores its arguments; all media and Swing set-up waits for run, so start must be called
	 * before any other method.
	 */
	public SoundConversation(String dest, boolean send, JPanel cpanel, Client mc, Online cs, Conversation con) {

		this.dest = dest;

		this.send = send;

		panelContainer = cpanel;

		this.mc = mc;

		this.cs = cs;
		
		this.con = con;
		

	}

	/**
	 * Builds the status strip, creates both RTP managers, then starts receiving and, if a device
	 * is found, sending; any exception escaping this set-up notifies the peer, tears the call down
	 * and shows the message.
	 */
	public void run() {
		
		panel = new JPanel(new BorderLayout());
		panel.setBackground(backgroundColor);
		soundPanel = new JPanel(new FlowLayout());
		soundPanel.setBackground(backgroundColor);

		status = new JLabel("Status :");
		status.setBackground(backgroundColor);
		currentStatus = new JLabel("Conversation initializing...");		
		currentStatus.setFont(new Font("sansserif", Font.BOLD, 12));
		currentStatus.setBackground(backgroundColor);
		soundPanel.add(status);
		soundPanel.add(currentStatus);
		
		// Status strip takes the SOUTH slot of the caller's container; controllerUpdate and
		// stopConversation later clear the whole container.
		panelContainer.add(soundPanel, BorderLayout.SOUTH);
		panelContainer.updateUI();

		
		// Linear PCM at 8000 Hz, 8 bits, 1 channel; used only to find capture devices, the sent
		// format is set per track later.
		AudioFormat format = new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1);

		Vector devices = CaptureDeviceManager.getDeviceList(format);

		
		try {
			// RTP
			rtpmgrs1 = createRTPManager(dest, dataport);
			// Both managers must exist before runReceiveConversation and runSendConversation,
			// which register listeners on them; an unresolvable dest throws here and lands in the
			// catch below.
			rtpmgrs2 = createRTPManager(dest, 2 + dataport);

			
			CaptureDeviceInfo di = null;
			// Only the first matching device is used; without one the call still receives audio
			// but sends none.
			if (devices.size() > 0) {

				di = (CaptureDeviceInfo) devices.elementAt(0);
				// This also runs when audio is being sent, so calls can be heard from the other
				// end. It comes before the capture set-up, so a stream that the other end already
				// sends is not missed.
				runReceiveConversation();
				runSendConversation(di);
			
			} else {
				runReceiveConversation();
				JOptionPane.showMessageDialog(null, "No device detected ",
						"Error", JOptionPane.INFORMATION_MESSAGE);
				currentStatus.setText("INFO: No Capture Device Found");

			}

		} catch (Exception e) {
			e.printStackTrace();
			sendStopConversation();
			stopConversation();
			 JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * The same port is used for the local binding and the peer, so both ends must use the same
	 * dataport values for their streams to meet.
	 */
	public RTPManager createRTPManager(String des, int dataport)throws Exception
	{
		 RTPManager m = null;

		 // Binds to the address InetAddress.getLocalHost returns rather than the wildcard address.
		 SessionAddress localsession = new SessionAddress(InetAddress.getLocalHost(), dataport);
		 
		 SessionAddress destsession = new SessionAddress(InetAddress.getByName (des), dataport);
		
		
		 m = RTPManager.newInstance();
		
		 m.initialize(localsession);
		
		 m.addTarget(destsession);
		
		 return m;
		
	}
	
	 /**
	  * Turns the processor's output into RTP packets on the given manager; the send stream is
	  * started before the processor so no captured data arrives before the stream can carry it.
	  */
	 public void SendConversation(RTPManager manager, DataSource ds ) 
	 	{	
		 
		 SendStream sendstream = null;
		 
		        // Create a send stream for the output datasource of the
		        //  the processor.
				 try
			        {
		        // Index 0 picks the first stream of the data source, the single audio track left
		        // enabled by runSendConversation.
		        sendstream=manager.createSendStream(ds, 0);	
				sendstream.start();
				// Starting the processor fires the StartEvent on which ControllerHander builds the
				// send-side controls.
				p.start();
			        }
				 catch(Exception e)
				 {
					 // The send stream is stopped only if it was created before the failure.
					 e.printStackTrace();
					 try {
					if (sendstream != null)
						sendstream.stop(); } catch (Exception ex)
					{
						 currentStatus.setText("Error: " + ex.getMessage());
						 sendStopConversation();
							stopConversation();
					}
					 currentStatus.setText("Error: " + e.getMessage());
						sendStopConversation();
						stopConversation();
								 
				 }
	 
	 	}
	 /**
	  * Called by the RTP manager registered in addReceiveListener; a new remote stream gets a
	  * Player, while a payload change is reported and otherwise ignored.
	  */
	 public void update(ReceiveStreamEvent evt)
	    {
	 	System.err.println(" updaTE method");
	        ReceiveStream stream = evt.getReceiveStream();  // could be null.

	        if (evt instanceof RemotePayloadChangeEvent)
	        {
	             System.err.println("  - Received an RTP PayloadChangeEvent.");
	            System.err.println("Sorry, cannot handle payload change.");
	            JOptionPane.showMessageDialog(null, "Sorry, cannot handle payload change.");
	            
	        }

	        else if (evt instanceof NewReceiveStreamEvent)
	        {
	            try
	            {
	            	System.out.println("==============recevird========");
	                // Re-read from the typed event, which carries the new stream.
	                stream = ((NewReceiveStreamEvent)evt).getReceiveStream();
	                DataSource ds = stream.getDataSource();
	                
	                // Create a player for this data source.
	                  Player p = Manager.createPlayer(ds);
	                if (p == null)
	                {
	                    JOptionPane.showMessageDialog(null, "Sorry, cannot create player.");
	                    return;
	                }

	                System.err.println("NewReceiveStreamEvent exception ");
	                player = p;
	                // This object listens for the player's events, so controllerUpdate lays out
	                // its controls once realize completes.
	                p.addControllerListener(this);
	                p.realize();
	                
	            }
	            catch (Exception e)
	            {

	            	e.printStackTrace();
	            	System.err.println("NewReceiveStreamEvent exception " + e.getMessage());            
	            	currentStatus.setText("Error: " + e.getMessage());
	            	return;
	                
	            }
	        }
	 
	    }
	 
	 /**
	  * Handles events of the player for the remote audio; every event type except
	  * RealizeCompleteEvent is ignored beyond the null check.
	  */
	 public synchronized void controllerUpdate(ControllerEvent event) {
	    	
	    	System.err.println(" controllerUpdate");
	    	
	    	// Only Player sources are expected here, since this listener is added only in update.
	    	Player newplayer = (Player)event.getSourceController();
	    	
	    	try{
	    	
	    	if (newplayer == null) {
   
	            JOptionPane.showMessageDialog(null, "Sorry, cannot create player.");            
	            return;
	           
	        }
	        if (event instanceof RealizeCompleteEvent) {
	        	    // Clears everything in the container, including the status strip that run
	        	    // added, before the call panel is put in.
	        	    panelContainer.removeAll();
	    			panelContainer.repaint();		
	            // The controls are shown when the player offers a control panel component; the
	            // player is started either way.
	            if ((control = newplayer.getControlPanelComponent()) != null) 
	            {
	            	// enable the end sound menu item.
	   			 con.endsoundItem.setEnabled(true);
	   			 // The sound control is enabled only while no video conversation is running; in
	   			 // the same case the end button is added below.
	   			 con.sound.setEnabled(!con.videoRun);
	            	currentStatus.setText("Sound Conversation Started");
	            	// create a stop button
	    	    	endConversation = new JButton("End Sound Conversation");
	    	    	endConversation.setBackground(buttonColor);
	    			 con.endsoundItem.setEnabled(true);
	   			 endConversation.addActionListener(
	                         new ActionListener() {
	                             public void actionPerformed(ActionEvent e) {
	                            	 sendStopConversation();
	    	    			    	stopConversation();
	   			             }
	   			         });	            
	               
	            	JPanel temp = new JPanel(new BorderLayout());
	           	temp.setBackground(backgroundColor);
	           	temp.add(control, BorderLayout.SOUTH);
	 			    panel.add(temp, BorderLayout.CENTER);
	 			    // With video running the end button is left out and the call is ended through
	 			    // the Conversation's controls instead.
	 			    if(con.videoRun == false)
	 			    panel.add(endConversation, BorderLayout.SOUTH);
	 			    panelContainer.add(panel, BorderLayout.CENTER);	
	 				panelContainer.updateUI();
	 				panelContainer.revalidate();	    	    			    
	 			   
	                
	            }            
	            // Runs whether or not a control panel exists, so audio plays even without visible
	            // controls.
	            newplayer.start();
	        }
	    	}
	   	catch(Exception e){
	        	e.printStackTrace();
				 sendStopConversation();
				stopConversation();
			    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			    
	        }}
   
   
	 public void sendStopConversation()
	 {
		// call send stop message 
		con.sendStopConversation();
	 }
	 
	 /**
	  * Teardown shared by the end button and the error paths; resets the Conversation's buttons
	  * and menu items, then releases media resources in order: processor, player, RTP managers,
	  * panel.
	  */
	 public void stopConversation()
	 {
		 System.out.println("1");
	
		 if(con!=null){
		 con.sound.setEnabled(true);
		 con.startsound.setEnabled(true);
			con.startsoundItem.setEnabled(true);
		 con.startmedia.setEnabled(true);
		 con.media.setEnabled(true);
			con.mediaplayer.setEnabled(true);
			con.startvideo.setEnabled(true);
			con.video.setEnabled(true);
		 }
		 System.out.println("2");
		 send=false;
		 // Clearing soundRun lets a send set-up still waiting on configure or realize treat the
		 // close event as a quiet end rather than an error.
		 con.sendingSound=false;
		 con.soundRun=false;
		 System.out.println("3");
		 // The processor is stopped, closed and deallocated if it reached the Started state. In any
		 // other state it is only closed: deallocate waits for ever on a closed processor. The
		 // player of the other end's sound is closed too.
		 if(p!=null){
				// Example: if the call ends while the processor is only Configuring, state is
				// below Started, so only close is called.
				int state = p.getState();
				if(state==Processor.Started)
				{
			p.stop(); 
		
		     	p.close();
			p.deallocate();}
				else
			p.close();
			 }
		 if(player!=null)
				player.close();
		 System.out.println("3.5");
			 // Disposing both managers releases their sockets, so a later conversation can bind
			 // the same ports.
			 if(rtpmgrs1!=null)
					rtpmgrs1.dispose();
			 System.out.println("3.7");
			 if(rtpmgrs2!=null)
					rtpmgrs2.dispose();
			 System.out.println("4");
			 // Null check lets teardown run even if run never reached the point of getting a
			 // container.
			 if(panelContainer!=null){
			 panelContainer.removeAll();
			panelContainer.repaint();
			panelContainer.updateUI();
			panelContainer.revalidate();
			 }
			 System.out.println("5");
		
		
			if(this.isAlive())
				this.isInterrupted();
			
			System.out.println("returned from stopConversation sound conversation");
	 
	 }

	 /**
	  * Writes a processor's output to the URL through a DataSink; the processor passed in is used,
	  * not the field p, and the sink is created and opened here but not started.
	  */
	 public void saveSoundConversation(URL url, Processor p)
 	{
     DataSource ds = p.getDataOutput();
     MediaLocator dest = new MediaLocator(url);

     
     
     DataSink datasink = null;
     
     try {
     // Creation or opening errors are printed and shown in a dialog; nothing is returned to the
     // caller either way.
     datasink = Manager.createDataSink(ds, dest);
         datasink.open();

     }
     catch(Exception ex) {
    	 ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        
     }

 		}
	 
	 /**
	  * Drives the capture processor through configure and realize in order, with a wait after
	  * each, picks a track for ULAW_RTP, then starts sending and registers for receiving according
	  * to send.
	  */
	 public void runSendConversation(CaptureDeviceInfo di) 
	 {
		
	        DataSource ds=null;
	            try {
	            	// The listener is attached right after creation so no event from configure or
	            	// realize is missed by the polling loops below.
	            	p = Manager.createProcessor(di.getLocator());
	            	
	           // Sets configured, realized or failed from processor events and builds send
	           // controls on StartEvent.
	           ControllerHander controllerHander= new ControllerHander();
	           p.addControllerListener(controllerHander);
	            	
	            } catch (IOException e) {
	            	e.printStackTrace();
	            	System.out.println("error");
	            	 sendStopConversation();
				    	stopConversation();
	                return;
	            } catch (NoProcessorException e) {
	            	 System.out.println("error");
	                e.printStackTrace();
	                JOptionPane.showMessageDialog(null,
	                      "Error occur during initialized Sound Capture Device");
	                currentStatus.setText("Error occur during initialized Sound Capture Device");
	                sendStopConversation();
	    	    	stopConversation();
	                return;
	            }

	            // Wait till it is configured.
	            // Once configrued, call setContentDescriptor to
	            // set the output content type to "raw".
	            try
	            {
	            	Thread.sleep(100);
	                p.configure();
	                // The loop ends when ControllerHander sees ConfigureCompleteEvent, or the
	                // processor closes on an error. An interrupt is swallowed and polling goes on.
	                while(configured==false && !failed)
	                {
	                	try{Thread.sleep(100);}
	                	catch(InterruptedException e){}
	                }
	                // A processor that stopConversation closed ends the call quietly; any other
	                // close is a failure.
	                if(failed && !con.soundRun)
	                	return;
	                if(failed)
	                	throw new Exception("Failed to configure the Sound Capture Device");
	                
	              
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();
	            	JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	            	currentStatus.setText("Error: " + e.toString());
	            	sendStopConversation();
	    	    	stopConversation();
	            	return;
	            }
	            // Raw output gives a plain stream of encoded audio rather than a file container,
	            // which is what an RTP send stream carries.
	            p.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW));

	            // Select the contents to send out.
	            // For this processor, make the audio enable and
	            // then get an output datasource for it.
	            TrackControl track[] = p.getTrackControls();
	            // Stays false until a track accepts the format; later FormatControl tracks are
	            // then disabled along with the rest.
	            boolean encodingOk = false;

	            // Go through the tracks and try to program one of the
	            // tracks to output ulaw data.
	            for (int i = 0; i < track.length; i++)
	            {
	                
	                // setFormat returns null when the track cannot produce the format, so that
	                // track is disabled and the next one is tried.
	                if (!encodingOk && track[i] instanceof FormatControl)
	                {
	                    // Found the track to be enabled!
	                       if (((FormatControl)track[i]).setFormat(new AudioFormat(AudioFormat.ULAW_RTP, 8000, 8, 1) ) == null)
	                    {
	                        track[i].setEnabled(false);
	                    }
	                    else
	                    {
	                        // Only this track stays enabled; example with three tracks where the
	                        // second accepts: track 1 is disabled on failure, track 2 is kept,
	                        // track 3 is disabled because encodingOk is already true.
	                        encodingOk = true;
	                    }
	                }
	                else
	                {
	                    // disable the other tracks.
	                    track[i].setEnabled(false);
	                }
	            }
	            // Realize the processor. This will internally create a flow
	            // graph and attempt to create an output datasource
	            // 
	            try
	            {
	            	Thread.sleep(100);
	                p.realize();
	                // Like the configure wait, this loop ends on RealizeCompleteEvent or an error.
	                while(realized==false && !failed)
	                {
	                	try{Thread.sleep(100);}
	                	catch(InterruptedException e){}
	                }
	                if(failed && !con.soundRun)
	                	return;
	                if(failed)
	                	throw new Exception("Failed to realize the Sound Capture Device");
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	                currentStatus.setText("Error: " + e.toString());
	                sendStopConversation();
	    	    	stopConversation();
	            	JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	            	
	                return;
	            }

	            // Get the output data source of the processor 
	            try
	            {
	                // Only valid after realize, which the loop above waited for; otherwise
	                // NotRealizedError is caught here.
	                ds = p.getDataOutput();
	            }
	            catch (NotRealizedError e)
	            {
	            	currentStatus.setText("Error: " + e.toString());
	            	sendStopConversation();
	    	    	stopConversation();
	            	JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	            	
	                return;
	            }
	           
	     // Example: with send true this end sends on rtpmgrs1, port 22220, and hears on rtpmgrs2,
	     // port 22222; the peer, given false, does the reverse.
	     if(send){
	    	 SendConversation(rtpmgrs1,ds);
	    	 addReceiveListener(rtpmgrs2);
						
	              }
			else {
			SendConversation(rtpmgrs2,ds);
	        addReceiveListener(rtpmgrs1);}
	          
	        	
	            
	        }

	  /**
	   * Makes update receive the stream events of the given manager.
	   */
	  public void addReceiveListener(RTPManager rtpManager)
	    {
		 rtpManager.addReceiveStreamListener(this);
			
		}
	
		/**
		 * Listens on the manager opposite to the one runSendConversation sends on, matching the
		 * pairing chosen there.
		 */
		public void runReceiveConversation() {
			if (send)
				addReceiveListener(rtpmgrs2);
			else
				addReceiveListener(rtpmgrs1);

		}
	 
		 /**
		  * Processor listener for the send side; it reports progress through the shared volatile
		  * flags rather than acting itself, except on StartEvent, where it adds the UI.
		  */
		 class ControllerHander implements ControllerListener
	    {
	    	/**
	    	 * Checks run in order, so an event is matched by its first fitting type only.
	    	 */
	    	public synchronized void controllerUpdate(ControllerEvent evt)
	    	{
	    		if (evt instanceof RealizeCompleteEvent)
	    		{
	    			realized= true;
	    		}
	    		else if (evt instanceof ConfigureCompleteEvent)
	    		{
	    			configured = true;
	    		}
	    		// An error event is a ControllerClosedEvent too: the processor gave up.
	    		else if (evt instanceof ControllerClosedEvent)
	    		{
	    			failed = true;
	    		}
	    		else if (evt instanceof StartEvent)
	    		 {
	    		// Same layout as in controllerUpdate but with the processor's control panel, so
	    		// the end button and status appear once sending starts.
	    		if ((control = p.getControlPanelComponent()) != null) 
	            {
	            	// enable the end sound menu item.
	   			 con.endsoundItem.setEnabled(true);
	   			 con.sound.setEnabled(!con.videoRun);
	            	currentStatus.setText("Sound Conversation Started");
	            	// create a stop button
	    	    	endConversation = new JButton("End Sound Conversation");
	    	    	endConversation.setBackground(buttonColor);
	    			 con.endsoundItem.setEnabled(true);
	    			 endConversation.addActionListener(
	                         new ActionListener() {
	                             public void actionPerformed(ActionEvent e) {
	                            	 sendStopConversation();
	    	    			    	stopConversation();
	   			             }
	   			         });
	    			 
	               
	            	JPanel temp = new JPanel(new BorderLayout());
	           	temp.setBackground(backgroundColor);
	           	temp.add(control, BorderLayout.SOUTH);
	 			    panel.add(temp, BorderLayout.CENTER);
	 			    if(con.videoRun == false)
	 			    panel.add(endConversation, BorderLayout.SOUTH);
	 			    panelContainer.add(panel, BorderLayout.CENTER);	
	 				panelContainer.updateUI();
	 				panelContainer.revalidate();	    	    			    
	                
	            }            
	             }
	        }   
	    
	    }

	}
