import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Receiving side of a video conversation. It listens on the session that VideoConversation does
 * not send on, and shows the other side's picture in panel once its stream arrives.
 */
public class ReceiveVideoThread extends Thread implements ReceiveStreamListener, ControllerListener {
	private RTPManager session1,session2;
	private boolean send;
	private JPanel panel,panelContainer;
	private JLabel currentStatus;
	private Conversation con;
	private Vector played=new Vector();
	private Vector players=new Vector();

	public ReceiveVideoThread(RTPManager session1,RTPManager session2,boolean send,JPanel panel,JPanel panelContainer,
			JLabel currentStatus,JPanel controlpanel,Client mc,Online cs,Conversation con){
		this.session1=session1;
		this.session2=session2;
		this.send=send;
		this.panel=panel;
		this.panelContainer=panelContainer;
		this.currentStatus=currentStatus;
		this.con=con;
	}

	/**
	 * VideoConversation sends on session1 when send is true, so the picture arrives on session2,
	 * and the other way round.
	 */
	public void run(){
		RTPManager session=send?session2:session1;
		session.addReceiveStreamListener(this);
		// The other side may be sending already: a stream that arrived before the listener gets no
		// event of its own, and is found here or, not yet mapped to its sender, by StreamMappedEvent.
		for(Object stream:session.getReceiveStreams())
			play((ReceiveStream)stream);
	}

	public void update(ReceiveStreamEvent evt){
		if(evt instanceof NewReceiveStreamEvent||evt instanceof StreamMappedEvent)
			play(evt.getReceiveStream());
	}

	private synchronized void play(ReceiveStream stream){
		// A stream can be handed over before it has a data source: it is played, and recorded, at
		// a later event for it.
		if(played.contains(stream)||stream.getDataSource()==null)
			return;
		played.add(stream);
		try{
			Player player=Manager.createPlayer(stream.getDataSource());
			players.add(player);
			player.addControllerListener(this);
			player.realize();
		}catch(Exception e){
			e.printStackTrace();
			currentStatus.setText("Error: "+e.getMessage());
		}
	}

	/**
	 * Closes the players of the other side's picture once the call has ended.
	 */
	public void closePlayers(){
		for(int i=0;i<players.size();i++)
			((Player)players.get(i)).close();
	}

	public synchronized void controllerUpdate(ControllerEvent event){
		if(event instanceof RealizeCompleteEvent){
			Player player=(Player)event.getSourceController();
			Component visual=player.getVisualComponent();
			if(visual!=null)
				panel.add(visual,BorderLayout.NORTH);
			// Where the own camera starts, VideoConversation puts panel in the same place and sets
			// the status; without a capture device only this picture shows.
			panelContainer.add(panel,BorderLayout.NORTH);
			panelContainer.revalidate();
			// The sound part of a video call shows no stop button, so the call ends from this menu
			// item; the inviting side disabled the menu when it sent the invitation.
			con.endvideoItem.setEnabled(true);
			con.video.setEnabled(true);
			player.start();
		}
	}
}
