/*
 * Builds and runs one chat window between the local user and a single contact, and turns user
 * actions into XML DOM documents handed to the shared Client. Typed text goes through
 * submitMessage, which sends a message element and then echoes the line into the transcript
 * through updateGUI. Toolbar buttons and menu items all route to the inner ItemHandler, which sets
 * the public running flags, greys out conflicting controls and sends a notify element. The run
 * methods start the worker objects on the right-hand panels using the IP field. The stop and close
 * methods read the same flags to decide which stop elements to send and which workers to end.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every visual part is built in the constructor and lasts as long as the frame. The boolean fields
 * below are the only record of which activity is running, so ItemHandler and the stop methods
 * depend on them staying in step with the workers.
 */
public class Conversation extends JFrame {
	
	/**
	 * Local user's session; its getUser() value fills every from attribute and the window title.
	 */
	public  Online clientStatus;
	
	private Client client;  //to establish a connection to a server	
	private  AttributedTextArea  display;
	public JTextField message;
	private  JButton   enter,changeColor;
	public JPanel messageArea,p1,p2,p3,p5,p6,p7,p8,fileSharingPanel,panel,container,textPropertyChange,p4;
	private GridLayout messageAreaLayout; 
	/**
	 * Contact name given at construction; it becomes every to attribute and is the key passed to
	 * client.removeConversation.
	 */
	private String target;
	public  JButton   startsound,startmedia,endConversation,startvideo,mediaplayer,fileSharing;
	/**
	 * Activity flags shared by the handler, the run methods and closeAllApplication. sendingSound
	 * and sendingVideo are true only on the side that pressed a start control, and they are handed
	 * to the worker constructors. sendingmedia picks the sender path in stopTransmitMedia.
	 * fileSending and fileReceiving choose which stop path closeAllApplication takes.
	 */
	public boolean  sendingSound,sendingmedia,sendingVideo=false,recevingmedia,videoRun,fileSending,fileReceiving;
	/**
	 * Never assigned in this class; the sound, video and media run methods pass whatever value it
	 * holds when they are called.
	 */
	public String IP;
	private SoundConversation sc;
	/**
	 * These are what the is*Run getters report. mediaRun is set both by the start-transmit handler
	 * and by runReceiveTransmit, so it is true on either end of a media stream.
	 */
	public boolean  soundRun,mediaRun,mediaplayerRun;
	private JMenuBar bar;
	public JMenu  option,sound,media,video,LookFeel;
	public JMenuItem  startsoundItem,exit,endsoundItem,startmediaItem,endmediaItem,look1Item,look2Item,look3Item,startvideoItem,endvideoItem;
	private ItemHandler handler;
	private SendMedia sm;
	private ReceiveMedia rc;
	/**
	 * Installed look-and-feels, re-read before each switch. Entries are picked by fixed index 0, 1
	 * or 2, so the look actually applied depends on the order of the platform's list.
	 */
	private UIManager.LookAndFeelInfo[]  changeInterface;
	private VideoConversation vc;
	private MediaPlayer mp;
	private JCheckBox   bold, italic;
	private  ButtonGroup group;
	/**
	 * Null until the Change Color button is pressed. While it or its getColor() is null,
	 * submitMessage sends an empty color and updateGUI draws the line in black.
	 */
	private ColorChoose colorchoose;
	private Socket sendSocket ;
	private ServerSocket serverSocket;
	private Socket receiveSocket;
	/**
	 * Chosen by sendFileNotify and kept so that runSendFileSharing can later pass its absolute
	 * path to SendFileThread.
	 */
	private File file;
	private ReceiveFileThread receiveFile;
	private SendFileThread sendFile;
	public JScrollPane jScrollPane;
	private JToolBar  toolsBar=new JToolBar();
	
	public Conversation(  String contact ,Online cs,Client mc ){
		super( cs.getUser()+"'s Messenger Instant"+" with " + contact);
		
		// Shared palette. The panel background is also the border color in setALLButtonBorder, so
		// those borders blend into the background; the same RGB 140,170,230 is repeated in the
		// look-and-feel branches.
		Color backgroundColor=new Color(140,170,230);
		Color buttonColor=new Color(100,135,220); 
		Color menueColor=new Color(0,51,153);
		Dimension buttonSize=new Dimension(48,48);
		
		// Applies installed look-and-feel index 1 before any widget exists, so this
		// updateComponentTreeUI call only touches the empty frame. With fewer than two installed
		// looks, the index throws, the catch shows the error, and construction continues with the
		// default look.
		try{
			changeInterface=UIManager.getInstalledLookAndFeels();
			
			UIManager.setLookAndFeel(changeInterface[1].getClassName());
			SwingUtilities.updateComponentTreeUI(getFrame());
		
		}
		catch( Exception e){
			JOptionPane.showMessageDialog( null , "Error :"+e);
			e.printStackTrace();
		}
		
		target=contact;
		clientStatus=cs;
		client=mc;
		handler=new ItemHandler();
		Container c = getContentPane();
		// Two equal columns: the left column p1 holds the transcript and the typing area, and the
		// right column p4 holds the media toolbar and the worker panels.
		c.setLayout(new GridLayout( 1,2 ));
		Font font=new Font( null,Font.PLAIN,12);
		display = new AttributedTextArea();
		display.setEditable( false );
		display.setFont( font );
		display.setAutoscrolls(true);
		p1 = new JPanel();
		p1.setLayout(new BorderLayout());
		jScrollPane=new JScrollPane( display );
		jScrollPane.setAutoscrolls(true);
		p1.add( jScrollPane, BorderLayout.CENTER );
		messageArea=new JPanel();
		messageArea.setLayout(new BorderLayout());
		container =new JPanel();
		container.setLayout(new BorderLayout());
		message = new JTextField( 18 ); //enter field
		message.setFont(font);
		message.setText("");
		message.setFocusable(true);
		messageArea.add(message,BorderLayout.CENTER);
		// Pressing Enter in the field sends directly. The Send button reaches the same
		// submitMessage through ItemHandler's "Send" command.
		message.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				submitMessage();	
			}
		});
		
		textPropertyChange=new JPanel();
		textPropertyChange.setLayout(new FlowLayout());
		changeColor=new JButton("Change Color");
		changeColor.setForeground(Color.white);
		changeColor.setBackground(buttonColor);
		changeColor.addActionListener( new  ActionListener(){
			public  void actionPerformed( ActionEvent e){
				createChoosColor();
			}
		});
	
		bold=new JCheckBox("Bold");
		bold.setBackground(backgroundColor);
		bold.setForeground(Color.white);
		italic= new JCheckBox("Italic");
		italic.setBackground(backgroundColor);
		italic.setForeground(Color.white);
		// Both check boxes run the same logic and read both states each time, so the result does
		// not depend on which box was clicked; BOLD+ITALIC is 1+2 = 3. This only restyles the
		// local field. The bold and italic attributes that are sent come from isSelected() in
		// submitMessage.
		bold.addActionListener( new  ActionListener(){
			public  void actionPerformed( ActionEvent e){
				if( bold.isSelected()&& italic.isSelected())
					message.setFont( new Font( null , Font.BOLD+Font.ITALIC,12));
				else if ( bold.isSelected()&& !(italic.isSelected()))
					message.setFont( new Font( null , Font.BOLD,12));
				else if ( !(bold.isSelected())&& italic.isSelected())
					message.setFont( new Font( null , Font.ITALIC,12));
				else
					message.setFont( new Font( null , Font.PLAIN,12));
			}
		});
		italic.addActionListener( new  ActionListener(){
			public  void actionPerformed( ActionEvent e){
				if( bold.isSelected()&& italic.isSelected())
					message.setFont( new Font( null , Font.BOLD+Font.ITALIC,12));
				else if ( bold.isSelected()&& !(italic.isSelected()))
					message.setFont( new Font( null , Font.BOLD,12));
				else if ( !(bold.isSelected())&& italic.isSelected())
					message.setFont( new Font( null , Font.ITALIC,12));
				else
					message.setFont( new Font( null , Font.PLAIN,12));
			}
		});
		// Index 0 inserts at the front, so italic, added second, ends up before bold: the row
		// reads Italic, Bold, Change Color.
		textPropertyChange.add(bold,0);
		textPropertyChange.add(italic,0);
		textPropertyChange.add(changeColor);
		textPropertyChange.setBackground(backgroundColor);
		JToolBar jToolBar1=new JToolBar();
		jToolBar1.add(textPropertyChange);
		
		endConversation= new JButton("End Conversation");
		endConversation.setBackground(buttonColor);
		endConversation.setForeground(Color.white);
		enter = new JButton("Send");
		enter.setBackground(buttonColor);
		enter.setForeground(Color.white);
		// Under left-to-right orientation AFTER_LINE_ENDS is the east side, which places Send to
		// the right of the field.
		messageArea.add(enter,BorderLayout.AFTER_LINE_ENDS);
		messageArea.setBackground(backgroundColor);
		container.add(jToolBar1,BorderLayout.NORTH);
		container.add(messageArea,BorderLayout.CENTER);
		container.add(endConversation,BorderLayout.SOUTH);
		container.setBackground(backgroundColor);
		
		p1.add( container ,BorderLayout.SOUTH);
		p1.setBackground(backgroundColor);
		c.add( p1 );
		
		
		// Right column layout: p3 holds the toolbar at the north of p4, and p8 fills the rest with
		// p7 above fileSharingPanel. p7 has p6 in its centre and p5 below. Video workers get p6;
		// sound, media and player workers get p5; file transfers get fileSharingPanel.
		p3 = new JPanel();
		p3.setLayout( new FlowLayout() );
		p7 = new JPanel();
		p7.setLayout(new BorderLayout());
		p8 = new JPanel();
		p8.setLayout(new BorderLayout());
		
		
		startsound = new JButton();
		// Icons are loaded from /images at the classpath root. Each button also has a separate
		// greyed icon that is shown while it is disabled.
		startsound.setIcon(new ImageIcon(getClass().getResource("/images/telephone.jpg")));
		startsound.setDisabledIcon(new  ImageIcon(getClass().getResource("/images/telephonedisable.jpg")));
		startsound.setBackground(buttonColor);
		startsound.setForeground(Color.white);
		startsound.setBorderPainted(true);
		startsound.setToolTipText("Start Sound Conversation");
		// Icon-only buttons have empty text, so an explicit action command is needed for
		// ItemHandler, which matches these exact strings case-insensitively.
		startsound.setActionCommand("Start Sound Conversation");
		
		startsound.setSize(buttonSize);
		startsound.setMaximumSize(buttonSize);
		startvideo=new JButton();
		startvideo.setIcon(new ImageIcon(getClass().getResource("/images/camera.jpg")));
		startvideo.setDisabledIcon(new  ImageIcon(getClass().getResource("/images/cameradisable.jpg")));
		startvideo.setBackground(buttonColor);
		startvideo.setForeground(Color.white);
		startvideo.setSize(buttonSize);
		startvideo.setToolTipText("Start video Conversation");
		startvideo.setActionCommand("Start video Conversation");
		startvideo.setMaximumSize(buttonSize);
		startmedia = new JButton();
		startmedia.setIcon(new ImageIcon(getClass().getResource("/images/mediatrans.jpg")));
		startmedia.setDisabledIcon(new  ImageIcon(getClass().getResource("/images/mediatransdisable.jpg")));
		startmedia.setBackground(buttonColor);
		startmedia.setForeground(Color.white);
		startmedia.setSize(buttonSize);
		startmedia.setToolTipText("Start Transmit Media");
		startmedia.setActionCommand("Start Transmit Media");
		startmedia.setMaximumSize(buttonSize);
		mediaplayer=new JButton();
		mediaplayer.setIcon(new ImageIcon(getClass().getResource("/images/mediaplayer.jpg")));
		mediaplayer.setDisabledIcon(new  ImageIcon(getClass().getResource("/images/mediaplayerdisable.jpg")));
		mediaplayer.setForeground(Color.white);
		mediaplayer.setBackground(buttonColor);
		mediaplayer.setSize(buttonSize);
		mediaplayer.setToolTipText("Media Player");
		mediaplayer.setActionCommand("Media Player");
		mediaplayer.setMaximumSize(buttonSize);
		fileSharing=new JButton();
		fileSharing.setIcon(new ImageIcon(getClass().getResource("/images/filesharing.jpg")));
		fileSharing.setDisabledIcon(new  ImageIcon(getClass().getResource("/images/filesharingdisable.jpg")));
		fileSharing.setForeground(Color.white);
		fileSharing.setBackground(buttonColor);
		fileSharing.setSize(buttonSize);
		fileSharing.setToolTipText("File Sharing");
		fileSharing.setActionCommand("File Sharing");
		fileSharing.setMaximumSize(buttonSize);
		
		toolsBar.add(startsound);
		toolsBar.add(startmedia);
		toolsBar.add(startvideo);	
        toolsBar.add(mediaplayer);	
        toolsBar.add(fileSharing);	
        toolsBar.setBackground(backgroundColor);
        
		p3.setBackground(backgroundColor);
		p3.add(toolsBar);
		p4 = new JPanel();
		p4.setLayout( new BorderLayout() );
		
		p4.setBackground(backgroundColor);
		
		p4.add( p3, BorderLayout.NORTH );
		p5= new JPanel();
		p5.setLayout(new BorderLayout());
		p5.setBackground(backgroundColor);
		fileSharingPanel=new JPanel();
		fileSharingPanel.setBackground(backgroundColor);
		p6= new JPanel();
		p6.setBackground(backgroundColor);
		
		p7.add(p6 ,BorderLayout.CENTER);
		p7.setBackground(backgroundColor);
		p7.add( p5,BorderLayout.SOUTH);
		
		p8.add(p7,BorderLayout.CENTER);
		p8.add(fileSharingPanel,BorderLayout.SOUTH);
		p4.add(p8);
		
		c.setBackground(backgroundColor);
		c.add( p4 );
	
		// The start buttons, Send, End Conversation, the window itself and every menu item share
		// one ItemHandler, which dispatches on the action command.
		startsound.addActionListener(handler);
		startmedia.addActionListener(handler);
		startvideo.addActionListener(handler);
		mediaplayer.addActionListener(handler);
		fileSharing.addActionListener(handler);
		enter.addActionListener( handler );
		endConversation.addActionListener(handler);
		addWindowListener(handler);
		
		bar=new JMenuBar();
		bar.setBackground(backgroundColor);
		setJMenuBar(bar);
		option=new JMenu("Option");
		option.setBackground(menueColor);
		option.setForeground(Color.white);
		sound=new JMenu("Sound");
		sound.setBackground(menueColor);
		sound.setForeground(Color.white);
		media=new JMenu("Media");
		media.setBackground(menueColor);
		media.setForeground(Color.white);
		video=new JMenu("Video");
		video.setForeground(Color.white);
		video.setBackground(menueColor);
		LookFeel=new JMenu("Look&Feel");
		LookFeel.setBackground(menueColor);
		LookFeel.setForeground(Color.white);
		// Menu item labels double as action commands. "Start sound" matches the "start sound"
		// test, and the video and transmit items reuse the buttons' strings, so starting from the
		// menu and starting from a button run the same code. The second argument is the mnemonic
		// key.
		startsoundItem=new JMenuItem("Start sound",KeyEvent.VK_S);
		
		endsoundItem=new JMenuItem("End Sound",KeyEvent.VK_E);
		// The End items start disabled, and nothing in this class enables them.
		endsoundItem.setEnabled(false);
		sound.add(startsoundItem);
		sound.add(endsoundItem);
		startvideoItem=new JMenuItem("Start video Conversation");
		endvideoItem=new JMenuItem("End Video Conversation");
		endvideoItem.setEnabled(false);
		video.add(startvideoItem);
		video.add(endvideoItem);
		startmediaItem=new JMenuItem("start Transmit Media");
		endmediaItem=new JMenuItem("End Transmit Media");
		endmediaItem.setEnabled(false);
		media.add(startmediaItem);
		media.add(endmediaItem);
		// The labels CDE, MAC and Windows select installed look-and-feel 0, 1 and 2 in ItemHandler
		// by position, not by name.
		look1Item=new JMenuItem("CDE");
	    look1Item.addActionListener(handler);
	    look2Item=new JMenuItem("MAC");
	    look2Item.addActionListener(handler);
	    look3Item=new JMenuItem("Windows");
	    look3Item.addActionListener(handler);
	    LookFeel.add(look1Item);
	    LookFeel.add(look2Item);
	    LookFeel.add(look3Item);
	    exit=new JMenuItem("Exit",KeyEvent.VK_X);
		startsoundItem.addActionListener(handler);
		endsoundItem.addActionListener(handler);
		startmediaItem.addActionListener(handler);
		endmediaItem.addActionListener(handler);
		startvideoItem.addActionListener(handler);
		endvideoItem.addActionListener(handler);
		exit.addActionListener(handler);
		option.add(exit);
		bar.add(option);
		bar.add(sound);
		bar.add(media);
		bar.add(video);
		bar.add(LookFeel);
		setALLButtonBorder(BorderFactory.createLineBorder(backgroundColor));
		bar.setBackground(menueColor);
		setSize(600, 400);
		show();
		// The frame registers with the Client only after it is fully built and shown, so every
		// field reachable from this object already exists when the Client receives it.
		client.addConversation(this);
		}
		
		public String getTarget(){
			return target;
		}
	
		/**
		 * Public entry point that greys out every control, including the message field and End
		 * Conversation, by delegating to setAllDisable.
		 */
		public void disableConversation(){
			setAllDisable();
			}
		
		/**
		 * Appends one line to the transcript. "sendMessage" ignores the color argument and uses
		 * the locally chosen color, or black if none is chosen. "recevieMessage" uses the given
		 * color and falls back to black on null. Any other status appends nothing but still
		 * scrolls. Example: submitMessage passes a null color with "sendMessage", so if blue was
		 * chosen the line still shows in blue.
		 */
		public void updateGUI(String dialog ,Color color,boolean bold ,boolean italic, String status){
			if( status.equals("sendMessage")){
						
						if(colorchoose!=null && colorchoose.getColor()!= null ){
									
									display.append(dialog+"\n",colorchoose.getColor(),bold,italic);
									}
						else {
								
								display.setForeground(Color.black);
								display.append(dialog+"\n",Color.black,bold,italic);
									}
						}
			else if(status.equals("recevieMessage")){
					if( color != null){
							
							display.append(dialog+"\n",color,bold,italic);
							}
					else{
							
							display.setForeground(Color.black);
							display.append(dialog+"\n",Color.black,bold,italic);
							}
					}
			// The scroll bar's maximum is the bottom of the text, so the view lands there.
			jScrollPane.getVerticalScrollBar().setValue( jScrollPane.getVerticalScrollBar().getMaximum() );
			// Re-lays out the pane after the append and the scroll.
			jScrollPane.revalidate() ;
		}
		
		public void submitMessage(){
				
					
			String messageToSend=  message.getText();
			// Empty text sends nothing; text made only of spaces is still sent.
			if (! messageToSend.equals("")){ 
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("message");
				root.setAttribute( "to" , target );
				root.setAttribute( "from" , clientStatus.getUser());
				// The color travels as the signed packed ARGB int from getRGB(), so opaque red
				// becomes "-65536". Without a chosen color, the attribute is still present but
				// empty.
				if(colorchoose!=null && colorchoose.getColor()!= null ){
					System.out.println("Color");
					root.setAttribute("color",String.valueOf(colorchoose.getColor().getRGB()));
					}
				else{
					System.out.println("without color");
					root.setAttribute("color","");
					}
				if(bold.isSelected()){
					root.setAttribute( "bold" , "true");
					}
				else {
					System.out.println("without bold");
					root.setAttribute( "bold" , "false");
					}
				if(italic.isSelected()){
					root.setAttribute( "italic" , "true");
					
					}
				else {
					System.out.println("without italic");
					root.setAttribute( "italic" , "false" );
					}
				System.out.println("without italic1");
				// Builds <message to from color bold italic>text</message>. The text goes in as a
				// text node, so any markup characters in it stay literal.
				root.appendChild(sendMessage.createTextNode( messageToSend ));
				sendMessage.appendChild(root);
				System.out.println("without italic2");
				// The message is sent before it is echoed. The field is cleared only after both
				// steps, so if building the document fails, the typed text remains for another
				// try.
				client.send(sendMessage);
				System.out.println("without italic3");
				updateGUI(clientStatus.getUser()+":  "+messageToSend, null,bold.isSelected(),italic.isSelected(),"sendMessage");
				System.out.println("without italic4");
				message.setText("");
							
			}
			catch (ParserConfigurationException pce) {
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
				
			}
			
		}
		
		/**
		 * Sends a SoundConversation element that carries client.getIP() along with to and from,
		 * then echoes a bold notice. The handler sets sendingSound and soundRun before calling it.
		 */
		public void soundNotify(){
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("SoundConversation");
				root.setAttribute( "to" , target );
				root.setAttribute( "from" , clientStatus.getUser());
				root.setAttribute( "IP" , client.getIP());
				sendMessage.appendChild(root);
				client.send(sendMessage);
				updateGUI(clientStatus.getUser()+":  "+"notify sent", null,true,false,"sendMessage");
				}
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		}
		
		/**
		 * Runs the open dialog. On cancel, the File Sharing button is turned back on and nothing
		 * is sent. For a chosen file, the RandomAccessFile is opened read-only only to measure its
		 * length, then closed, and a FileSharing element with name and size is sent. The button
		 * stays disabled until stopFileSharing. Example: a 2048-byte report.txt gives
		 * fileName="report.txt" and fileSize="2048".
		 */
		public void sendFileNotify(){
		RandomAccessFile randomAccessFile=null;
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
			  file=openFile();
			  if (file!= null){
						randomAccessFile=new RandomAccessFile(file,"r");
						DocumentBuilder builder=factory.newDocumentBuilder();
						Document sendMessage=builder.newDocument();
						Element root=sendMessage.createElement("FileSharing");
						root.setAttribute( "to" , target );						
						root.setAttribute( "from" , clientStatus.getUser());
						root.setAttribute( "IP" , client.getIP());
						if(file!= null&& !(file.getName().equalsIgnoreCase("")))
						root.setAttribute( "fileName" , file.getName());
						if(file!= null&& randomAccessFile!=null)
						root.setAttribute( "fileSize" , ""+ randomAccessFile.length() );
						randomAccessFile.close();
						sendMessage.appendChild(root);
						client.send(sendMessage);
						updateGUI(clientStatus.getUser()+":  "+"notify sent", null,true,false,"sendMessage");
						fileSharing.setEnabled(false);
						}
			  else fileSharing.setEnabled(true);
			  }
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		catch(Exception ex){
				JOptionPane.showMessageDialog( null, ex.toString() );
				ex.printStackTrace();
				}
		}
				
		/**
		 * SendRec names the role the contact should stop. closeAllApplication passes
		 * "StopReceiver" when this side sends and "StopSender" when it receives, which are the
		 * same strings stopFileSharing accepts.
		 */
		public void  fileSharingCanceledNotify( String  SendRec){
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("stopFileSharing");
				root.setAttribute( "IP" , client.getIP());
				root.setAttribute( "to" , target );
				root.setAttribute( "from" , clientStatus.getUser());
				root.setAttribute( "type" , SendRec);
				sendMessage.appendChild(root);
				client.send(sendMessage);
				updateGUI(clientStatus.getUser()+":  "+"File Sharing Canceled", null,true,false,"sendMessage");
		}
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		}
			
		/**
		 * Same shape as soundNotify, but with a mediaTransmit element. The handler has already set
		 * sendingmedia and mediaRun.
		 */
		public void mediaNotify(){
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("mediaTransmit");
				root.setAttribute( "IP" , client.getIP());
				root.setAttribute( "to" , target );
				root.setAttribute( "from" , clientStatus.getUser());
				sendMessage.appendChild(root);
				client.send(sendMessage);
				updateGUI(clientStatus.getUser()+":  "+"media transmitting notify sent", null,true,false,"sendMessage");
		}
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		}
		
		/**
		 * Sends a VideoConversation element with this client's IP. The handler has already set
		 * both the video and the sound flags.
		 */
		public void videoNotify(){
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("VideoConversation");
				root.setAttribute( "IP" , client.getIP());
				root.setAttribute( "to" , target );
				root.setAttribute( "from" , clientStatus.getUser());
				sendMessage.appendChild(root);
				client.send(sendMessage);
				updateGUI(clientStatus.getUser()+":  "+"video conversation notify sent", null,true,false,"sendMessage");
		}
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		}
		
		/**
		 * Needs the file chosen by sendFileNotify; if file is still null, getAbsolutePath throws.
		 * fileSending is set before the thread starts, so closeAllApplication sees the transfer at
		 * once.
		 */
		public void runSendFileSharing(String destination ){
					sendFile=new SendFileThread(file.getAbsolutePath(),destination,this,fileSharingPanel);
					fileSending=true;
					sendFile.start();
				
		}
			
		/**
		 * fileSize arrives as the decimal string built in sendFileNotify, for example "2048".
		 */
		public void runReceiveFileSharing(String fileName,String  fileSize ){
			
			try{
						
						fileReceiving=true;
						
						// fileReceiving is set before the size is parsed, so it stays true if
						// parsing throws. Long.parseLong rejects non-numeric text. That failure is
						// shown in a dialog and no ReceiveFileThread is started.
						receiveFile=new ReceiveFileThread(fileName,Long.parseLong(fileSize),fileSharingPanel, this);
						receiveFile.start();
						
					}
			catch(Exception  ex){
						JOptionPane.showMessageDialog( null , "Error: "+ex);
						ex.printStackTrace();
						}
		}
					
		/**
		 * Returns null only for CANCEL_OPTION; any other result returns the chooser's selected
		 * file. The dialog is parented to this frame.
		 */
		public File saveFile(String fileName){
		JFileChooser fileChoose =new JFileChooser();
		fileChoose.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int option =fileChoose.showSaveDialog(this);
		if( option==JFileChooser.CANCEL_OPTION)
		return null;
		return fileChoose.getSelectedFile();
		}
					
		/**
		 * Same as saveFile but with an open dialog, parented to panel, which this class never
		 * assigns.
		 */
		public File openFile(){
		JFileChooser fileChoose =new JFileChooser();
		fileChoose.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int option =fileChoose.showOpenDialog(panel);
		if(option==JFileChooser.CANCEL_OPTION)
		return null;
		return fileChoose.getSelectedFile();
		}
			
		/**
		 * Passes sendingSound, which the start handler sets true on the side that pressed start
		 * and which stopConversation clears. The worker is given p5.
		 */
		public void runSoundConversation(){
		soundRun=true;
		sc=new SoundConversation(IP,sendingSound,p5,client,clientStatus,this);
		sc.start();
		}
		
		/**
		 * Starts video on p6 and then also a sound conversation on p5; stopVideoConversation ends
		 * both. A failure in either start is only printed.
		 */
		public void runvideoConversation(){
			try{
				videoRun=true;
			vc=new VideoConversation(IP,sendingVideo ,p6,client,clientStatus,this);
			vc.start();
			runSoundConversation();
			}
			catch(Exception e){
				e.printStackTrace();
				}
		}
		
		
		/**
		 * Leaves the flags alone, because the start-transmit handler has already set sendingmedia
		 * and mediaRun. SendMedia is created here, not in the handler.
		 */
		public void runMediaTransmit(){
		sm=new SendMedia(IP,p5,this);
		}
		 
		/**
		 * The receiving side sets its own flags here, and its worker gets both p5 and p6.
		 */
		public void runReceiveTransmit(){
		recevingmedia=true;
		mediaRun=true;
		rc=new ReceiveMedia(IP,p5,p6,this);
		}
		
		public void runMediaPlayer(){
		mediaplayerRun=true;
		mp=new MediaPlayer(this,p5);
		}
		
		/**
		 * Only tells the contact. The local worker is ended by stopConversation, and every caller
		 * sends this first and then stops.
		 */
		public void sendStopConversation(){
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("stopSoundConversation");
				root.setAttribute( "to" , getTarget() );
				root.setAttribute( "from" , clientStatus.getUser());
				sendMessage.appendChild(root);
				client.send(sendMessage);
		}
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		}
		
		/**
		 * Stop notice for media transmission; callers pair it with stopTransmitMedia.
		 */
		public void sendStopMediaTransmit(){
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("stopTransmitMedia");
				root.setAttribute( "to" , getTarget() );
				root.setAttribute( "from" , clientStatus.getUser());
				sendMessage.appendChild(root);
				client.send(sendMessage);
		}
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		}
		
		/**
		 * Stop notice for video; callers pair it with stopVideoConversation.
		 */
		public void sendStopVideoConversation(){
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try{
				DocumentBuilder builder=factory.newDocumentBuilder();
				Document sendMessage=builder.newDocument();
				Element root=sendMessage.createElement("stopVideoConversation");
				root.setAttribute( "to" , getTarget() );
				root.setAttribute( "from" , clientStatus.getUser());
				sendMessage.appendChild(root);
				client.send(sendMessage);
		}
		catch (ParserConfigurationException pce){
				JOptionPane.showMessageDialog( null, pce.toString() );
				pce.printStackTrace();
				}
		}
		
		/**
		 * Clears soundRun and sendingSound before ending the worker, so the getters report
		 * "stopped" at once. p7 is repainted because p5 and p6 live inside it.
		 */
		public void  stopConversation(){						
		soundRun=false;
		sendingSound=false;
		
			if (sc!= null) 
					
					sc.stopConversation();
					
			if( p7!= null){
					
					p7.repaint();
					p7.updateUI();
					}
		}
		
		/**
		 * Stops only one role: the sender branch wins when sendingmedia is set, otherwise the
		 * receiver is stopped. mediaRun is left unchanged.
		 */
		public void stopTransmitMedia(){
		if( sm!=null && sendingmedia){
					
					sm.stopTransmit();
					sendingmedia=false;
					}
			else if( rc!=null && recevingmedia){
					
					rc.stopReceive();
					recevingmedia=false;
					}
		}
		
		/**
		 * Ends the companion sound conversation first, then the video worker, then empties p6 so
		 * that no old video component remains.
		 */
		public void stopVideoConversation(){
		System.out.println("----------stopVideoConversation-----------");
		stopConversation();
		videoRun=false;
		sendingVideo=false;
		
				if ( vc!= null)
						
						vc.stopConversation();
						
				if ( p6 != null){
						
						p6.removeAll();
						p6.updateUI();
						p6.revalidate();
						}
		}
		
		/**
		 * Accepts "StopReceiver" or "StopSender" in any case, and acts only if that thread exists;
		 * any other value stops nothing. The File Sharing button is re-enabled in every case.
		 */
		public  void  stopFileSharing(String  RecORSe){
		System.out.println("%%%%%%%%%%%%%%RecORSe%%%%%%%%%%%%%%"+RecORSe);
		if( receiveFile!=null && RecORSe.equalsIgnoreCase("StopReceiver")){
			System.out.println("%%%%%%%%%%%%%%StopReceiver%%%%%%%%%%%%%%");
			receiveFile.stopReceiveFile();
			fileReceiving=false;
			}
		else if( sendFile!=null && RecORSe.equalsIgnoreCase("StopSender")){
			System.out.println("%%%%%%%%%%%%%%stopSendFile%%%%%%%%%%%%%%");
			sendFile.stopSendFile();
			fileSending=false;
			}
		fileSharing.setEnabled(true);
			
		}
		
		 /**
		  * Every caller in this class checks mediaplayerRun first, and runMediaPlayer sets that
		  * flag together with mp, so mp is non-null on those paths.
		  */
		 public void stopMediaPlayer(){
		 mediaplayerRun=false;
		 mp.stopPlayer();
		}
		
		public boolean isSoundRun(){
		return  soundRun;
		}
		
		public boolean isFileReceving(){
		return fileReceiving;
		}
		
		public boolean isFileSending(){
		return fileSending;
		}
		
		public boolean isTransmitRun(){
		return mediaRun;
		}
		
		public boolean isVideotRun(){
		return videoRun;
		}
		
		public boolean isMediaPlayerRun(){
		return mediaplayerRun;
		}
		 
		public Component getFrame(){
		return this;
		 }
	
		/**
		 * Turns on the same set of controls that setAllDisable turns off. A disabled JMenu also
		 * makes its items unreachable, so the menus are toggled as a whole.
		 */
		public void setAllVisible(){
			startsound.setEnabled(true);
			startmedia.setEnabled(true);
			endConversation.setEnabled(true);
			startvideo.setEnabled(true);
			mediaplayer.setEnabled(true);
			sound.setEnabled(true);
			media.setEnabled(true);
			option.setEnabled(true);
			LookFeel.setEnabled(true);
			message.setEnabled(true);
			enter.setEnabled(true);
			message.removeActionListener(  handler );
			video.setEnabled(true);
			fileSharing.setEnabled(true);
		}
		
		public void setAllDisable(){
			startsound.setEnabled(false);
			startmedia.setEnabled(false);
			endConversation.setEnabled(false);
			startvideo.setEnabled(false);
			mediaplayer.setEnabled(false);
			sound.setEnabled(false);
			media.setEnabled(false);
			option.setEnabled(false);
			LookFeel.setEnabled(false);
			message.setEnabled(false);
			enter.setEnabled(false);
			message.removeActionListener(  handler );
			video.setEnabled(false);
			fileSharing.setEnabled(false);
		}
		
		/**
		 * Unlike the Exit branch, this checks each activity separately. A video call that also
		 * runs sound goes through both the sound branch and the video branch, sending both stop
		 * elements. File sharing is the one either/or case. A local sender notifies the contact's
		 * receiver first and then stops its own thread. A local receiver stops its own thread
		 * first and then notifies the sender.
		 */
		public void closeAllApplication(){          //to stop all applications that run when user close application
		if(soundRun){
					
					sendStopConversation();
					stopConversation();
					
		}
		if(videoRun){
					
					sendStopVideoConversation();
					stopVideoConversation();
					}
		if(mediaRun){
					sendStopMediaTransmit();
					stopTransmitMedia();
					}
		if(fileSending){
					System.out.println("*******************fileSending*****"+fileSending );
					
					fileSharingCanceledNotify("StopReceiver");
					stopFileSharing("StopSender");
					
					
		}
			
		else if(fileReceiving){
					System.out.println("*******************fileReceiving*****"+fileReceiving);
					stopFileSharing("StopReceiver");
					fileSharingCanceledNotify("StopSender");
			
				}
			if(mediaplayerRun){
					stopMediaPlayer();
					}
			
		}
		
		public void  createChoosColor(){
		colorchoose=new ColorChoose(this);
		}
						
						
		/**
		 * One listener for buttons, menu items and the window. actionPerformed compares the action
		 * command case-insensitively. The sound test is a standalone if, and the remaining tests
		 * form one else-if chain. Any exception from a branch, including a missing look-and-feel
		 * index, is shown in a dialog.
		 */
		private class ItemHandler extends WindowAdapter implements ActionListener{//handles the menu, button and window events
			public void actionPerformed(ActionEvent e){
						
						try{
							
							if(e.getActionCommand().equalsIgnoreCase("Start Sound Conversation")||
							e.getActionCommand().equalsIgnoreCase("start sound") ){
							// A running player is stopped before a call starts. The Media Player
							// branch likewise refuses to start while sound or video runs, so the
							// two never overlap.
							if(isMediaPlayerRun()){
							
								stopMediaPlayer();
							}
								// Flags are set before the notify is sent, which records this side
								// as the initiator. Controls for the other activities are greyed
								// out, and File Sharing is left as it is.
								sendingSound=true;
								soundRun=true;
								soundNotify();
								sound.setEnabled(false);
								startsound.setEnabled(false);
								startsoundItem.setEnabled(false);
								startmedia.setEnabled(false);
								media.setEnabled(false);
								mediaplayer.setEnabled(false);
								startvideo.setEnabled(false);
								video.setEnabled(false);
								
							}
							if(e.getActionCommand().equalsIgnoreCase("Start video Conversation")){
							if(isMediaPlayerRun()){
							
								stopMediaPlayer();
							}
								
								// Video also sets the sound flags because runvideoConversation
								// starts a sound conversation too, and the stop paths rely on
								// soundRun to end it.
								sendingSound=true;
								sendingVideo=true;
								soundRun=true;
								videoRun=true;
								videoNotify();
								sound.setEnabled(false);
								startsound.setEnabled(false);
								startsoundItem.setEnabled(false);
								startmedia.setEnabled(false);
								media.setEnabled(false);
								mediaplayer.setEnabled(false);
								startvideo.setEnabled(false);
								video.setEnabled(false);
								}
							else
							if(e.getActionCommand().equalsIgnoreCase("End Transmit Media")){
							if( isTransmitRun()){
									
									sendStopMediaTransmit();
									stopTransmitMedia();
									}
							}else
							
							if(e.getActionCommand().equalsIgnoreCase("Send"))
							
							submitMessage();
							
							else
							if(e.getActionCommand().equalsIgnoreCase("End Sound")){
								
								if( isSoundRun()){
										
										sendStopConversation();
										stopConversation();
										}
								}
							else
							
							if(e.getActionCommand().equalsIgnoreCase("end video conversation")){
								
								if( isVideotRun()){
										
										sendStopVideoConversation();
										stopVideoConversation();
										}
								}
							
							else
							
							
							if(e.getActionCommand().equalsIgnoreCase("Exit")){
									
											// Only the first running activity in this else-if
											// order is stopped: sound, then transmit, then video,
											// then player. A video conversation also runs sound,
											// so sound alone is stopped only without video.
											// closeAllApplication instead checks every flag.
											client.removeConversation(target);
											if( isSoundRun() && !isVideotRun()){
												
												sendStopConversation();
												stopConversation();
												}
											else if( isTransmitRun()){
												
												sendStopMediaTransmit();
												stopTransmitMedia();
												}
											else if(isVideotRun()){
												
												sendStopVideoConversation();
												stopVideoConversation();
												}
											else if (isMediaPlayerRun()){
											
											stopMediaPlayer();
											}
											dispose();
											}
							else
							if(e.getActionCommand().equalsIgnoreCase("start Transmit Media")){
							
								
								// Controls are greyed out and flags are set before mediaNotify.
								// SendMedia itself is created only in runMediaTransmit.
								sound.setEnabled(false);
								startsound.setEnabled(false);
								startsoundItem.setEnabled(false);
								startmedia.setEnabled(false);
								media.setEnabled(false);
								mediaplayer.setEnabled(false);
								startvideo.setEnabled(false);
								video.setEnabled(false);
								sendingmedia=true;
								mediaRun=true;
								mediaNotify();
							}
							else
									
							if(e.getActionCommand().equalsIgnoreCase("Media Player")){
							
								
							// If a player is running, it is stopped and a new one is started, so
							// pressing again restarts it. No player starts during sound or video.
							// The single & evaluates both sides but gives the same result as &&.
							if(isMediaPlayerRun()){
							
								stopMediaPlayer();
							}
							
							if(!isSoundRun()&!isVideotRun())
									runMediaPlayer();
							
							}
							
							else
							if(e.getActionCommand().equalsIgnoreCase("File Sharing")){
									// The button is disabled before the chooser opens. It comes
									// back only on cancel or through stopFileSharing.
									fileSharing.setEnabled(false);
									sendFileNotify();
							}
							else					
							if(e.getActionCommand().equalsIgnoreCase("End Conversation")){
							
							// Removes the conversation from the Client, sends stop elements for
							// whatever is running, then disposes of the frame.
							client.removeConversation(target);
							closeAllApplication();
							dispose();
									}
							else if(e.getActionCommand().equalsIgnoreCase("CDE")){
							
							// Each look is chosen by its position in the installed list; with
							// fewer than three installed, the Windows branch's index throws and
							// the catch shows it. Afterwards the button foreground is reset, white
							// for the first two looks and black for Windows, and the toolbar
							// borders are reapplied.
							changeInterface=UIManager.getInstalledLookAndFeels();
							UIManager.setLookAndFeel(changeInterface[0].getClassName());
							SwingUtilities.updateComponentTreeUI(getFrame());
							setAllButtonForeground(Color.white);
							setALLButtonBorder(BorderFactory.createLineBorder(new Color(140,170,230)));
							}
							else if(e.getActionCommand().equalsIgnoreCase("MAC")){
							changeInterface=UIManager.getInstalledLookAndFeels();
							UIManager.setLookAndFeel(changeInterface[1].getClassName());
							SwingUtilities.updateComponentTreeUI(getFrame());
							setAllButtonForeground(Color.white);
							setALLButtonBorder(BorderFactory.createLineBorder(new Color(140,170,230)));
							}
							else if(e.getActionCommand().equalsIgnoreCase("Windows")){
							
							changeInterface=UIManager.getInstalledLookAndFeels();
							UIManager.setLookAndFeel(changeInterface[2].getClassName());
							SwingUtilities.updateComponentTreeUI(getFrame());
							setAllButtonForeground(Color.black);
							setALLButtonBorder(BorderFactory.createLineBorder(new Color(140,170,230)));			
							}
										
							}
									catch (Exception ex){
											JOptionPane.showMessageDialog( null , ex);
											ex.printStackTrace();
											}
									}
						
						/**
						 * Runs the same shutdown as End Conversation, but removes the conversation
						 * from the Client afterwards and does not dispose. No default close
						 * operation is set here, so JFrame's HIDE_ON_CLOSE hides the frame.
						 */
						public void  windowClosing ( WindowEvent e ){
						
						closeAllApplication();
						client.removeConversation(target);
							
							}
						
						/**
						 * Covers the text buttons and the toolbar buttons, but not the Bold and
						 * Italic check boxes.
						 */
						public void setAllButtonForeground( Color color){
						enter.setForeground(color);
						startsound.setForeground(color);
						startmedia.setForeground(color);
						endConversation.setForeground(color);
						startvideo.setForeground(color);
						mediaplayer.setForeground(color);
						fileSharing.setForeground(color);
						changeColor.setForeground(color);
						}
			}
						
			/**
			 * Applies to the five toolbar buttons and the toolbar itself. Send, End Conversation
			 * and Change Color keep their own borders.
			 */
			public void setALLButtonBorder (Border boreder){
			startsound.setBorder(boreder);
			startmedia.setBorder(boreder);
			startvideo.setBorder(boreder);
			mediaplayer.setBorder(boreder);
			fileSharing.setBorder(boreder);
			toolsBar.setBorder(boreder);
			}
						
			/**
			 * Sets the start controls for one activity from a key. soundButton or videoButton
			 * leaves only that start control enabled. fileButton leaves only File Sharing.
			 * mediaTransmittingButton leaves only the media menu and its start button. mediaButton
			 * enables everything. Unknown keys change nothing, and the message field, Send and End
			 * Conversation are never touched.
			 */
			public void disabledAllExceptSpecificField (String disabledButton){
			if( disabledButton.equalsIgnoreCase("soundButton")){
						
						startsound.setEnabled(true);
						sound.setEnabled(true);
						video.setEnabled(false);
						startvideo.setEnabled(false);
						mediaplayer.setEnabled(false);
						media.setEnabled(false);
						startmedia.setEnabled(false);
						fileSharing.setEnabled(false);
						}
							
						 else if( disabledButton.equalsIgnoreCase("videoButton")){
									startsound.setEnabled(false);
									sound.setEnabled(false);
									video.setEnabled(true);
									startvideo.setEnabled(true);
									mediaplayer.setEnabled(false);
									media.setEnabled(false);
									startmedia.setEnabled(false);
									fileSharing.setEnabled(false);
									}
						 else if( disabledButton.equalsIgnoreCase("mediaButton")){
									startsound.setEnabled(true);
									sound.setEnabled(true);
									video.setEnabled(true);
									startvideo.setEnabled(true);
									mediaplayer.setEnabled(true);
									media.setEnabled(true);
									startmedia.setEnabled(true);
									fileSharing.setEnabled(true);
									}
						 else if( disabledButton.equalsIgnoreCase("fileButton")){
									sound.setEnabled(false);
									startsound.setEnabled(false);
									sound.setEnabled(false);
									video.setEnabled(false);
									startvideo.setEnabled(false);
									mediaplayer.setEnabled(false);
									media.setEnabled(false);
									startmedia.setEnabled(false);
									fileSharing.setEnabled(true);
									}
						 else if( disabledButton.equalsIgnoreCase("mediaTransmittingButton")){
									startsound.setEnabled(false);
									sound.setEnabled(false);
									video.setEnabled(false);
									startvideo.setEnabled(false);
									mediaplayer.setEnabled(false);
									media.setEnabled(true);
									startmedia.setEnabled(true);
									fileSharing.setEnabled(false);
									}
						}
			
			public void enableSpecificField (String enableButton){
			}
	
}
