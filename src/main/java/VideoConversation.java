/*
 * Runs one two-way video call over RTP as a thread. run opens two RTP managers to the peer on
 * neighbouring ports, builds a status panel, and looks for a capture device that can give 160x120
 * YUV video. Whether or not a device is found, a ReceiveVideoThread is started for the incoming
 * side. When a device exists, this same thread then drives a JMF Processor through configure and
 * realize, encodes the first accepting track as JPEG over RTP, and sends its output on session1 or
 * session2 depending on send. ControllerHander reports the processor's state through volatile
 * flags that the sending thread polls, and it shows the local preview on start.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.InetAddress;
import java.net.URL;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerClosedEvent;
import javax.media.Control;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.StartEvent;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Extends Thread so that start() runs the setup and the blocking configure and realize waits away
 * from the caller's thread.
 */
public class VideoConversation extends Thread{
	private Processor       processor;	
	private RTPManager      session1,session2;
	private InetAddress     destadd;		
	private String dest;
	private JPanel panel,panelContainer;
	private JPanel statusPanel,controlpanel,monitorPanel,monitorControlPanel;
	/**
	 * Data port of session1; session2 uses dataport+2, that is 22226. The local and remote side of
	 * each session use the same port number.
	 */
	private int dataport=22224;
	private Container c;
	/**
	 * Each conversation keeps the value its constructor set. It chooses whether the send stream
	 * goes out on session1 or session2.
	 */
	private boolean send;
	private Client mc;
	private Component visualComponent,controlComponent;
	private Online cs;
	private JLabel status,currentStatus;
	private Conversation con;
 	private JButton endConversation,ok; 	
	private JFrame frame1,frame2;
	private TrackControl track[];
	private JRadioButton r1,r2;
	private ButtonGroup group;
	private JLabel select;
	private JFrame quality;
	/**
	 * Written by ControllerHander on the processor's event thread and polled by the sending
	 * thread, which is why they are volatile.
	 */
	private volatile boolean configured,realized,failed;
	private VideoFormat format;
    private Vector devices;
    private CaptureDeviceInfo di=null;    
    private Color backgroundColor=new Color(140,170,230);  
   	private Color buttonColor=new Color(100,135,220);	
   	private ReceiveVideoThread receiveVideoThread;
/**
 * Frame size used both for the capture device query and for the JPEG track format.
 */
Dimension size = new Dimension(160,120);
/**
 * Buffer limit of 160*120*3*3.0 = 172800 bytes, the maximum data length given to both video
 * formats.
 */
int maxbuf= (int)(size.width * size.height*3 * (3.0)); 
	
	/**
	 * Only stores the arguments and sets a BorderLayout on the container; nothing touches the
	 * network or devices until the thread is started.
	 */
	public VideoConversation(String dest,boolean send,JPanel cpanel,Client mc,Online cs,Conversation con){ 
		System.out.println("Send ==========" +send);		
		this.dest=dest;
		this.send=send;
		panelContainer=cpanel;
		panelContainer.setLayout(new BorderLayout(6,6));
    	this.mc=mc;
    	this.cs=cs;	
    	this.con=con;    	
    	
    }
    
	public void run(){	
 	   try{ 		
		// Both managers are created before any device check, so the receive side can run even
		// without a camera. A failure here, such as a host name that cannot be resolved, goes to
		// the catch below and ends the conversation.
		session1=createRTPManager(dest,dataport);	
		session2=createRTPManager(dest,dataport+2);	
		
		panel=new JPanel(new BorderLayout());
		panel.setBackground(backgroundColor);		
   		statusPanel=new JPanel(new FlowLayout());
   		statusPanel.setBackground(backgroundColor);
		controlpanel=new JPanel(new BorderLayout());
   		controlpanel.setBackground(backgroundColor);		
   		status=new JLabel("Status :");
   		currentStatus=new JLabel("Conversation initializing...");
		currentStatus.setFont(new Font("sansserif", Font.BOLD, 12));
		statusPanel.add(status);
		statusPanel.add(currentStatus);
		panelContainer.add(statusPanel,BorderLayout.SOUTH);	
		panelContainer.updateUI();		
			
			System.out.println("reached");			
			// YUV at 15 fps is used only to find a matching capture device; the stream that is
			// sent uses the JPEG_RTP format set on the track later.
			format=new VideoFormat
			(VideoFormat.YUV,size, maxbuf, Format.byteArray,15f);

System.out.println("[[[getMaxDataLength]]]"+format.getMaxDataLength());		
		devices=CaptureDeviceManager.getDeviceList(format);				
		if(devices.size()>0) 
		{
			// The first matching device is taken; no other ranking is done.
			di=(CaptureDeviceInfo)devices.elementAt(0);   	
			System.out.println("---devices found----------");				 				
			// The receive thread shares both sessions and the panels, so incoming video lands in
			// the same container. runSendConversation then blocks this thread through configure
			// and realize.
			receiveVideoThread=new ReceiveVideoThread(session1,session2,send,panel,panelContainer,currentStatus,controlpanel,mc,cs,con);							
			receiveVideoThread.start();	
   			runSendConversation();		
          	
		}else {
			// Without a device the call still receives video; only sending is skipped.
			receiveVideoThread=new ReceiveVideoThread(session1,session2,send,panel,panelContainer,currentStatus,controlpanel,mc,cs,con);							
			receiveVideoThread.start();	
			currentStatus.setText("No Video Capture Device Found");
		}
    }catch (Exception e) {
		e.printStackTrace();
		// Any setup error is shown, then the peer is told to stop, then local resources are
		// released.
		JOptionPane.showMessageDialog(null,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		sendStopConversation();
		stopConversation();	
	}						    
 }
	
/**
 * Binds a new RTP manager to the local host on dataport and targets the same port on des.
 * getByName accepts a host name or a literal address and throws if it cannot resolve it.
 * SessionAddress built from one port puts the control port one above it, which is why the two
 * sessions are two ports apart.
 */
public RTPManager  createRTPManager(String des,int dataport)throws Exception{
  RTPManager m=null;	
  SessionAddress localsession=new SessionAddress(InetAddress.getLocalHost(),dataport);	
  SessionAddress destsession=new SessionAddress(InetAddress.getByName(des),dataport);	
  m=RTPManager.newInstance();	
  m.initialize(localsession);	
  m.addTarget(destsession);
  return m;
 }
 
/**
 * Opens stream 0 of ds as an RTP send stream on manager, then starts the processor before the send
 * stream, so data is flowing when transfer begins. ds must come from the realized processor. On
 * failure the stream is stopped if it was created, and the conversation is ended on both sides.
 */
public void SendConversation(RTPManager manager,DataSource ds){
System.out.println("-----in SendConversation-----------");						
	SendStream sendstream=null;	
	try {	
	    sendstream=manager.createSendStream(ds,0);	    	    	    	  
		processor.start();
  		sendstream.start(); //start data tranfer.
	}catch(Exception e){
			  try{
			  	if(sendstream!=null){
				sendstream.stop();
				}
			  }catch (Exception ex) {
			    	currentStatus.setText("Error: "+ex.getMessage());
			    	sendStopConversation();
					stopConversation(); 
			  }
		        System.out.println(e.toString());
  			    currentStatus.setText("Error: "+e.toString());
  			    sendStopConversation();
				stopConversation();	
			    JOptionPane.showMessageDialog(null,"Error: "+e.toString());
    } 
    
  }
  
  	/**
  	 * Tells the peer, through the Conversation, to stop its video side.
  	 */
  	public void sendStopConversation(){		
	  	System.out.println("sendStopConversation1");	  		  			
	  	con.sendStopVideoConversation();	
	  	System.out.println("sendStopConversation2");																		    				
	}
	 
  /**
   * Tears down the local side and can be reached from run or from any error handler. con.videoRun
   * is cleared before the processor is closed, so the close event that sets failed makes the wait
   * loops in runSendVideoConversation return quietly.
   */
  public void stopConversation(){
  System.out.println("go to stop sound from video ");			
  	con.stopConversation();
  	System.out.println("returned");	  	
    send=false;
    con.sendingVideo=false;
    con.videoRun=false;
    if(frame1!=null)
		frame1.dispose();    
    if(frame2!=null) 
		frame2.dispose();	
	if(quality!=null)
		quality.dispose();
	// Re-enables the conversation window's sound, media and video actions.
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
	// The processor is stopped and released when it is in the Started state. In any other state it
	// is only closed: deallocate waits for ever on a closed processor.
	if(processor!=null)
	if(processor.getState()==Processor.Started){	
	    processor.stop();
		processor.close();
		processor.deallocate();
	}			
	else
		processor.close();
	// Disposing both managers ends their RTP sessions and frees their resources.
	if(session1!=null)			
   		session1.dispose();    				
    if(session2!=null)			
   		session2.dispose();    				
	System.out.println("before ");
	// Empties the container, which also removes the status panel added in run.
	if(panelContainer!=null){
		panelContainer.removeAll();				
  		panelContainer.repaint();
    	panelContainer.updateUI();
	 	panelContainer.revalidate();	 
 	}      			      			        			        					            	       		
	// Players for the incoming video are closed last, after the sessions are disposed.
	if(receiveVideoThread!=null)
		receiveVideoThread.closePlayers();
	System.out.println("-----video stopped------");
  	isInterrupted();      	
  }
  
  	/**
  	 * Sends the processor's output to url through a DataSink; processor must already be realized
  	 * for getDataOutput to work. The sink is only opened here, and any error is shown in a dialog.
  	 */
  	public void saveVideoConversation(URL url,Processor processor){
	DataSource source = processor.getDataOutput();
	MediaLocator locator = new MediaLocator(url);
	DataSink writer = null;
	try{
	writer = Manager.createDataSink(source,locator);
	writer.open();	
	} catch (Exception exception){

	   JOptionPane.showMessageDialog(null,exception);

	}        
	
  }
 
  	public void runSendConversation(){   
		// The outgoing stream is sent as JPEG over RTP.
		runSendVideoConversation(VideoFormat.JPEG_RTP);
    }

	/**
	 * Builds and runs the sending pipeline on the calling thread: create a processor for the
	 * chosen device, configure it, pick track formats, realize it, then send its output. Each
	 * stage that fails shows an error, notifies the peer, stops the call and returns. di must be
	 * set, which run does before calling this.
	 */
	public void runSendVideoConversation(String level){				
	DataSource ds=null;					
	try {
		System.out.println("---in runSendVideoConversation------");			
		processor=Manager.createProcessor(di.getLocator());
		ControllerHander controllerHander=new ControllerHander();	    
		// The listener is added before configure so that no completion event is missed.
		processor.addControllerListener(controllerHander);
	}catch(Exception e){
			System.out.println("error");
		 	currentStatus.setText("Error: "+e.getMessage());
		  	sendStopConversation();
			stopConversation();	
		 	JOptionPane.showMessageDialog(null,"Error: "+e.getMessage());
		 	return;
		} 					
    try {   			
        	processor.configure();    
   			// This loop ends when ControllerHander sees ConfigureCompleteEvent, or the processor
   			// closes on an error.
   			while(!configured&&!failed){
   				try{
   					// Polls every 100 ms; an interrupt only cuts the current sleep short.
   					sleep(100);
   				}catch(InterruptedException e){}
   			}   				
   			// A processor that stopConversation closed ends the call quietly; any other close is
   			// a failure.
   			if(failed&&!con.videoRun)
   				return;
   			if(failed)
   				throw new Exception("Failed to configure the Video Capture Device");
   				System.out.println("---configured------");
   			
    }catch (Exception e) {
		e.printStackTrace();
		currentStatus.setText("Error: "+e.getMessage());
		sendStopConversation();
		stopConversation();			
		JOptionPane.showMessageDialog(null,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
  	    return;
    }	    					
    // RAW_RTP output makes the processor packetize its data for RTP, which createSendStream needs.
    processor.setContentDescriptor( new ContentDescriptor(ContentDescriptor.RAW_RTP));            		
   	track=processor.getTrackControls();	            	                	              								
	boolean encodingOk=false;	    													    	
	// Only the first track that accepts JPEG_RTP stays enabled. Tracks that refuse it, where
	// setFormat returns null, are disabled, and so is every track that is not a FormatControl. If
	// none accepts, encodingOk stays false, and the processor fails to realize below.
	for(int i=0;i<track.length;i++){
		// Example: with two video tracks that both accept JPEG_RTP, the first is kept and sets
		// encodingOk, and the second is disabled without being asked.
		if(!encodingOk&&track[i] instanceof FormatControl){	      						
			// A frame rate left unspecified keeps the capture rate.
			if(track[i].setFormat(new VideoFormat(VideoFormat.JPEG_RTP,size, maxbuf, Format.byteArray,Format.NOT_SPECIFIED)) == null){
				track[i].setEnabled(false);
			}	
			else{
				encodingOk=true;
			}	    									
		}else {						
			track[i].setEnabled(false);					        
		}	      								 							
	}	
	//realizing the processor	
 	try {
		// realize is only called once configure has completed, which the loop above ensured.
		processor.realize(); 	      	      	
   		// Like the configure wait, this ends once RealizeCompleteEvent sets realized, or on an error.
   		while(!realized&&!failed){
   			try{
   				sleep(100);
   			}catch(InterruptedException e){}
   		}   				 
   		if(failed&&!con.videoRun)
   			return;
   		if(failed)
   			throw new Exception("Failed to realize the Video Capture Device");
   		System.out.println("---realized------");        	
	}catch (Exception e) {				
	   	e.printStackTrace();
	   	sendStopConversation();
		stopConversation();	
	   	currentStatus.setText("Error: "+e.getMessage());
	   	JOptionPane.showMessageDialog(null,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
	   	return;
 	} 	
 							
 	try {
		// getDataOutput throws NotRealizedError on a processor that is not realized; the wait
		// above has already confirmed the realized state.
		ds=processor.getDataOutput();
 	} catch (NotRealizedError e) {
		e.printStackTrace();
		currentStatus.setText("Error: "+e.toString());
		sendStopConversation();
		stopConversation();			
    	JOptionPane.showMessageDialog(null,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		return;
	}								    										
  	// With send true, the outgoing stream goes on session1 (port 22224); otherwise it goes on
  	// session2 (port 22226).
  	if(send){
  		SendConversation(session1,ds);  	
  	}else{
  		SendConversation(session2,ds);   	
  	}     
 }
    	
		/**
		 * These are the processor's lifecycle callbacks. The configured, realized and failed flags
		 * are set here and polled by the sending thread. They are never reset.
		 */
		class ControllerHander implements ControllerListener {		
			/**
			 * synchronized makes the events from this processor run one at a time.
			 */
			public synchronized void controllerUpdate(ControllerEvent evt){				
				if(evt instanceof RealizeCompleteEvent) {							
					realized=true;					
				}else if (evt instanceof ConfigureCompleteEvent) {
					configured=true;	
				}else if (evt instanceof ControllerClosedEvent) {
					// An error event is a ControllerClosedEvent too: the processor gave up.
					failed=true;
				}else if (evt instanceof StartEvent){
					Control[] controls;
					// Once the processor starts, its MonitorControls give the local preview.
					controls=processor.getControls();
					monitorPanel=new JPanel(new BorderLayout());
					monitorPanel.setBackground(backgroundColor);	
					monitorControlPanel=new JPanel(new BorderLayout());
					monitorControlPanel.setBackground(backgroundColor);	
					// j counts only the MonitorControls, not all controls, and is used as the
					// index into track.
					int j=0;
					System.out.println(" controls.length ="+controls.length);
					Vector monitorList = new Vector();
					for(int i=0;i<controls.length;i++){
						if(controls[i] instanceof MonitorControl){	
							System.out.println("j ="+j);
							// The n-th monitor belongs to track n.
							if(j<track.length&&track[j]!=null){
							   // Only monitors whose track has a video format are collected.
							   if(track[j].getFormat()!=null){
									if(track[j].getFormat() instanceof VideoFormat){
									       monitorList.add(controls[i].getControlComponent());	
								
									}
							   }				
							}
							j++;
						}		
					}	
					// The last collected monitor component is shown: the second when there are two.
					if(!monitorList.isEmpty()){
					Component monitor = (Component)(monitorList.get(monitorList.size()-1));
					// The preview gets its own 200x150 window, which stopConversation disposes as
					// frame2.
					frame2 = new JFrame();
					Container container = frame2.getContentPane();
					container.setLayout(new BorderLayout());
					container.add(monitor);
					frame2.setSize(new Dimension(200,150));
					frame2.show();						
					}
							if(processor.getControlPanelComponent()!=null){
								 monitorControlPanel.add(processor.getControlPanelComponent(),BorderLayout.SOUTH); 
							}	
							controlpanel.add(monitorControlPanel,BorderLayout.CENTER);
							// Only when the processor has a control panel is the call reported as
							// started and the panel shown; the end-sound item is disabled while
							// video runs.
							if((controlComponent=processor.getControlPanelComponent())!=null){
							   con.endsoundItem.setEnabled(false);								   
							   currentStatus.setText("Video Conversation Started");													     				   						    					  		   					   				   									   			
							   panel.add(controlpanel,BorderLayout.CENTER);
							   panelContainer.add(panel,BorderLayout.NORTH);						    							   								   	
							   panelContainer.updateUI();																														
							}					
				}							
			}		      
		}         
	
}
