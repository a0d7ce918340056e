/*
 * Streams a media file the user picks to the address in dest over RTP, and shows local monitors in
 * the given panel. The constructor runs the whole setup on its caller's thread. It opens a file
 * chooser, builds a JMF Processor and polls the configured, realized and failed flags that the
 * inner ControllerHander sets from controller events. Tracks are switched to MPEG audio or JPEG
 * video RTP formats, and each output stream gets its own RTPManager. Once this object is also a
 * listener, its realize-complete handling adds the monitor panels and the stop button. Every
 * failure path shows a dialog, then calls sendStopMediaTransmit and stopTransmit.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;

import javax.media.ConfigureCompleteEvent;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SendMedia implements ControllerListener
{

	private   Processor processor;

public static String dest;
	private DataSource ds;
	private JPanel panelContainer;
	private Component visual;
	private Component control;
	private JPanel p1;
	private JPanel p2;
	private JPanel p3;
	private Conversation con;

	private Format d;
	/**
	 * Written by ControllerHander on the controller's event thread and polled by the constructor's
	 * sleep loops. Being volatile, each write becomes visible to the polling thread without
	 * locking.
	 */
	private volatile boolean realized;
	
	private volatile boolean configured;
	private volatile boolean failed;
	/**
	 * Set once at least one track accepts an RTP format. If every track is disabled it stays
	 * false, and setup is aborted before realize.
	 */
	private boolean encodingOk;

	private RTPManager[] rtpsm;
	private SendStream s;
	private MonitorControl m;
	File file;

	private Color backgroundColor = new Color(140, 170, 230);
	private Color buttonColor = new Color(100, 135, 220);

	private AudioFormat f;
boolean flage = true;
	private URL url;
	Controller cont;
	/**
	 * Counts the MonitorControls seen so far in one realize-complete handling, and serves as the
	 * track index for the next one.
	 */
	int j = 0;

	
	TrackControl[] track;

	Container c;
	JButton endTranmit;

  public SendMedia(String dest, JPanel panelContainer, Conversation con)
  {
	 try{

	     this.dest=dest;
	    this.panelContainer = panelContainer;
	    this.con = con;
	    file = openFile();

	    if(file!=null){
	        processor = Manager.createProcessor(file.toURL());
		
	    	ControllerHander controllerHander = new ControllerHander();
	    	// Registered before configure is called, so the polling loop below cannot miss the
	    	// ConfigureCompleteEvent.
	    	processor.addControllerListener(controllerHander);

	    	panelContainer.setLayout(new BorderLayout());
	    	p1 = new JPanel(new BorderLayout());
	    	p1.setBackground(backgroundColor);
	    	p2 = new JPanel(new BorderLayout());
	      	p2.setBackground(backgroundColor);
	      	p3 = new JPanel(new BorderLayout());
	      	p3.setBackground(backgroundColor);
	      	endTranmit = new JButton("Stop Transmit Media");
	      	endTranmit.setBackground(buttonColor);
	    	// The button uses the same pair of calls as every failure path: first the
	    	// conversation's sendStopMediaTransmit, then stopTransmit to release local resources.
	    	endTranmit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
		    	sendStopMediaTransmit();
		    	stopTransmit();
			}
	          });
	    	// Blocking call till configure is done
	    	processor.configure();
	    	// Polls every 100 ms until ConfigureCompleteEvent arrives, since track controls are
	    	// only available after configuration, or until the processor closes on an error.
	    	while(!configured && !failed) {
		    try {
			Thread.sleep(100);
		    } catch(InterruptedException e) {}
		}
	    	if(failed)
	    	    throw new Exception("Cannot read " + file.getName());

	    // Raw RTP output lets the data source be handed straight to RTPManager send streams. It
	    // is set while the processor is configured, before the track formats and realize.
	    processor.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW_RTP));

	    	 track = processor.getTrackControls();

	    	// Set the output formats for the tracks.
	    	for(int i =0;  i < track.length; i++) {
			d = track[i].getFormat();
		    if(track[i] instanceof FormatControl) {
			if(d instanceof AudioFormat) {
		    	    // A null return means the track can't produce MPEG RTP audio. The track is
		    	    // then disabled rather than sent in its original format.
		    	    if(track[i].setFormat(new AudioFormat(AudioFormat.MPEG_RTP)) == null) {
		    		track[i].setEnabled(false);
			    } else {
			    	encodingOk = true;
			    }
		    } else if (d instanceof VideoFormat) {
		    	VideoFormat v = (VideoFormat)d;
			// Keeps the source's size, maximum data length, data type and frame rate, and changes
			// only the encoding to JPEG RTP.
			if(track[i].setFormat(new VideoFormat(VideoFormat.JPEG_RTP,
					v.getSize(), v.getMaxDataLength(), v.getDataType(),
					v.getFrameRate())) == null) {
			    track[i].setEnabled(false);
			}else {
			    encodingOk = true;
			}
		    }
	    } else  {
			// we can't set the output format for this track so disable it
			    track[i].setEnabled(false);
			}
	    }

	   // realize the processor, once a track can be sent
	   if (!encodingOk) {
	       throw new Exception("No track of " + file.getName() + " can be sent");
		}
	   Thread.sleep(100);
	   processor.realize();

	    // Blocking call till realize is done
	    while(!realized && !failed)
		{try {
		    Thread.sleep(100);
		} catch(InterruptedException e) {}
		}
	    if(failed)
	        throw new Exception("Cannot send " + file.getName());
	    DataSource ds=null;
	 try
	{
	    ds = processor.getDataOutput();
	} catch(NotRealizedError e)
	{
	    JOptionPane.showMessageDialog(null, "Error :" + e.getMessage());
	    sendStopMediaTransmit();
	    stopTransmit();
	}
	    
	    PushBufferDataSource pbds = (PushBufferDataSource) ds;
	    PushBufferStream pbss[] = pbds.getStreams();
	     // One RTPManager per output stream, each on its own port pair, so stream i goes to the
	     // ports computed below.
	     rtpsm = new RTPManager[pbss.length];
	    for (int i = 0; i < rtpsm.length; i++)
	  {
		rtpsm[i] = RTPManager.newInstance();
	    InetAddress destadd= InetAddress.getByName(dest);
	    SessionAddress sesslocal= new SessionAddress();
	    // For i = 0 the ports are 22220 and 22221; for i = 1 they are 22222 and 22223.
	    int dataPort=22220+2*i;
	    int controlPort=22221+2*i;

    	    SessionAddress sessdest = new SessionAddress(destadd, dataPort, destadd, controlPort);
	    rtpsm[i].initialize(sesslocal);
	    rtpsm[i].addTarget(sessdest);
	    // Manager i sends stream index i of ds. The field s keeps only the last stream created.
	    s=rtpsm[i].createSendStream(ds,i);
 
	   
	    s.start();
	    }


    // This listener is added only after realization finished. The only RealizeCompleteEvent it can
    // see therefore comes from this second realize call, and that event builds the monitor panel.
    // Start then begins pushing data into the send streams.
    processor.addControllerListener(this);     
    processor.realize();
        processor.start();

    }else {
    	sendStopMediaTransmit();
    	stopTransmit();
    }
	    } catch(Exception e){
	    	JOptionPane.showMessageDialog(null,"Error :"+e.getMessage());
		sendStopMediaTransmit();
        stopTransmit();
		}
    
  
  }

/**
 * This callback handles all events from the Processor.
 */
  public synchronized void controllerUpdate(ControllerEvent event) {
    try {
	if (event instanceof RealizeCompleteEvent) {

	 Control[] controls = processor.getControls();  
	    j = 0;
	 for (int i= 0; i < controls.length; i++){
	     if(controls[i] instanceof MonitorControl){
	     
			    // Pairs the j-th MonitorControl with the j-th track: a video track's monitor fills
			    // the center and any other goes south. The pairing depends on the monitors
			    // appearing in track order.
			    if(track[j].getFormat() instanceof VideoFormat) {
			    	p2.add(controls[i].getControlComponent(),BorderLayout.CENTER);
				} else {
					p2.add(controls[i].getControlComponent(),BorderLayout.SOUTH);
					}
				j++;
			}
    	}
    
    	p3.add(p2,BorderLayout.CENTER);
    	// The end-media menu item is enabled only once transmission is running and the panel is
    	// shown.
    	con.endmediaItem.setEnabled(true);
    	panelContainer.add(p3,BorderLayout.CENTER);
    	panelContainer.add(endTranmit,BorderLayout.SOUTH);
    	panelContainer.updateUI();
	} else if (event instanceof DurationUpdateEvent) {
	    Time duration = ((DurationUpdateEvent) event).getDuration();
	    System.out.println("duration: " + duration.getSeconds() );
	} else if (event instanceof EndOfMediaEvent) {
	    System.out.println( "END OF MEDIA - looping=");
	    // Rewinding to zero and restarting makes the file loop. Transmission goes on until the
	    // stop button or an error calls stopTransmit.
	    processor.setMediaTime(new Time(0));
	    processor.start();
	}
    }catch(Exception e){
    	JOptionPane.showMessageDialog(null,"Error :"+e.getMessage());
		sendStopMediaTransmit();
        stopTransmit();}
    }

/*
 * This is used to choose the file which is to be sent.
 */
  public File openFile() {
    JFileChooser fileChoose = new JFileChooser();
	Filter aviFilter = new Filter("avi");
	Filter mp3Filter = new Filter("mp3");
	Filter mpegFilter = new Filter("mpeg");

		fileChoose.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		fileChoose.addChoosableFileFilter(mp3Filter);
		fileChoose.addChoosableFileFilter(aviFilter);
		fileChoose.addChoosableFileFilter(mpegFilter);
		
		int option = fileChoose.showOpenDialog(panelContainer);
		// Only CANCEL_OPTION yields null, which the constructor treats as no file chosen and
		// answers by stopping the transmit.
		if(option ==JFileChooser.CANCEL_OPTION){
        return null;
     }else {
		return fileChoose.getSelectedFile();
		}
	}
  



class ControllerHander implements ControllerListener
{
  public synchronized void controllerUpdate(ControllerEvent evt)
  {
    // Each event sets at most one flag, and no flag is ever reset, so one instance serves a single
    // setup.
    if (evt instanceof RealizeCompleteEvent)
      realized = true;
    
    else if (evt instanceof ConfigureCompleteEvent)
      configured = true;
    
    // An error event is a ControllerClosedEvent too: the processor gave up.
    else if (evt instanceof ControllerClosedEvent)
      failed = true;
    
  }
}

public void sendStopMediaTransmit() {
	con.sendStopMediaTransmit();
}

/**
 * The panels are always restored and the flags always cleared; the processor and RTP managers are
 * released when con.sendingmedia is set, and the processor is stopped first when it was started.
 */
public void stopTransmit() {
	con.setAllVisible();
	if(processor !=null) {
	if(con.sendingmedia) {
	if(processor.getState()==Processor.Started)
	processor.stop();
	processor.close();
        if(rtpsm!=null) {
            for(int i=0;i<rtpsm.length;i++){
                if(rtpsm[i]!=null){
	  	rtpsm[i].dispose();
		// The panel is cleared once per non-null manager. If rtpsm was never built, for example
		// after a failure before the streams were made, the panel keeps its contents.
		panelContainer.removeAll();
		panelContainer.repaint();
                }
            }
        }
      }
    }
    con.sendingmedia=false;
	con.mediaRun=false;
}


}
