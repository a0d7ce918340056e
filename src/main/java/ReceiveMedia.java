/*
 * Sets up two RTP sessions at construction, each bound to this host and aimed at the source
 * address, and registers itself on them for new streams. update turns each arriving stream into a
 * player and starts its realization. controllerUpdate, called once a player is realized, places
 * that player's picture and controls and starts it. stopReceive undoes all of this; the stop
 * button and a failed setup both reach it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.Vector;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Receiving peer of SendMedia: one RTP session for each stream SendMedia may send (data port
 * 22220+2i, control port 22221+2i, as SendMedia addresses them), a player for each stream that
 * arrives, its picture in panelVisual and its controls in panelContainer.
 */
public class ReceiveMedia implements ReceiveStreamListener, ControllerListener
{
	/**
	 * One manager per stream. An entry stays null if setup failed before reaching it, and
	 * stopReceive sets each one back to null after disposing it, so a second stop skips it.
	 */
	private RTPManager[] rtpsm = new RTPManager[2];
	/**
	 * Players in arrival order; a player's index decides where its controls go.
	 */
	private Vector players = new Vector();
	private JPanel panelContainer;
	private JPanel panelVisual;
	private JPanel p2;
	private Conversation con;
	private JButton endTranmit;

	private Color backgroundColor = new Color(140, 170, 230);
	private Color buttonColor = new Color(100, 135, 220);

  public ReceiveMedia(String source, JPanel panelContainer, JPanel panelVisual, Conversation con)
  {
	this.panelContainer = panelContainer;
	this.panelVisual = panelVisual;
	this.con = con;
	panelContainer.setLayout(new BorderLayout());
	panelVisual.setLayout(new BorderLayout());
	p2 = new JPanel(new BorderLayout());
	p2.setBackground(backgroundColor);
	endTranmit = new JButton("Stop Transmit Media");
	endTranmit.setBackground(buttonColor);
	// The button tells the other side through the conversation first, then tears down here.
	endTranmit.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			con.sendStopMediaTransmit();
			stopReceive();
		}
	});
	try {
	    InetAddress local = InetAddress.getLocalHost();
	    InetAddress sourceadd = InetAddress.getByName(source);
	    for (int i = 0; i < rtpsm.length; i++) {
		// For i = 1 this gives data port 22222 and control port 22223, the same pair on both the
		// local and the remote address.
		int dataPort = 22220 + 2 * i;
		int controlPort = 22221 + 2 * i;
		rtpsm[i] = RTPManager.newInstance();
		rtpsm[i].addReceiveStreamListener(this);
		rtpsm[i].initialize(new SessionAddress(local, dataPort, local, controlPort));
		rtpsm[i].addTarget(new SessionAddress(sourceadd, dataPort, sourceadd, controlPort));
	    }
	} catch (Exception e) {
	    // A failure partway leaves the later managers null, and stopReceive disposes only the ones
	    // that were created.
	    JOptionPane.showMessageDialog(null, "Error :" + e.getMessage());
	    con.sendStopMediaTransmit();
	    stopReceive();
	}
  }

  public void update(ReceiveStreamEvent evt) {
	if (evt instanceof NewReceiveStreamEvent) {
	    try {
		// realize() returns at once; the player reaches the screen only in controllerUpdate, when
		// realization completes.
		Player player = Manager.createPlayer(((NewReceiveStreamEvent) evt).getReceiveStream().getDataSource());
		players.add(player);
		player.addControllerListener(this);
		player.realize();
	    } catch (Exception e) {
		System.err.println("NewReceiveStreamEvent exception " + e.getMessage());
	    }
	}
  }

  public void controllerUpdate(ControllerEvent event) {
	if (event instanceof RealizeCompleteEvent) {
	    Player player = (Player) event.getSourceController();
	    Component visual = player.getVisualComponent();
	    if (visual != null) {
		panelVisual.add(visual, BorderLayout.CENTER);
		panelVisual.revalidate();
	    }
	    Component control = player.getControlPanelComponent();
	    // The first player to arrive gets the centre of p2, and the controls of any later player
	    // go below it.
	    if (control != null)
		p2.add(control, players.indexOf(player) == 0 ? BorderLayout.CENTER : BorderLayout.SOUTH);
	    // p2 and the stop button are added again at every realization, so they appear as soon as
	    // the first player is ready.
	    panelContainer.add(p2, BorderLayout.CENTER);
	    panelContainer.add(endTranmit, BorderLayout.SOUTH);
	    panelContainer.revalidate();
	    con.endmediaItem.setEnabled(true);
	    player.start();
	}
  }

/**
 * Empties both panels, then stops and closes the players and disposes the sessions, and clears
 * the conversation's media flags. The panels go first: a control panel still on screen would be
 * painted while its player closes.
 */
  public void stopReceive() {
	panelContainer.removeAll();
	panelContainer.repaint();
	panelVisual.removeAll();
	panelVisual.repaint();
	// Each player is stopped before it is closed. Clearing the list means a repeated stopReceive
	// finds no players left.
	for (int i = 0; i < players.size(); i++) {
	    Player player = (Player) players.get(i);
	    player.stop();
	    player.close();
	}
	players.clear();
	for (int i = 0; i < rtpsm.length; i++) {
	    if (rtpsm[i] != null) {
		rtpsm[i].removeTargets("media transmitting stopped");
		rtpsm[i].dispose();
		rtpsm[i] = null;
	    }
	}
	// The conversation's controls and flags are reset last, once nothing is left playing.
	con.setAllVisible();
	con.recevingmedia = false;
	con.mediaRun = false;
	con.endmediaItem.setEnabled(false);
  }
}
