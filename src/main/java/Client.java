/*
 * Runs the chat client's sign-in window and its link to the server. The constructor builds a small
 * name form, and runClient asks for the server address (remembered in setting/ip.txt), connects on
 * port 4000 and starts a ReceiveThread. loginUser then sends the typed name as an XML document.
 * Documents passed to messageReceived are dispatched on their root tag, covering rosters, logins
 * and logouts, chat text, and the invitation, answer, stop and busy messages for sound, video,
 * media and file sessions. Open Conversation windows live in the conversations vector, looked up
 * by peer name, and all outgoing documents go through send onto the socket stream.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves as the sign-in frame and is passed as the owner to the Online window and to each
 * Conversation it creates.
 */
public class Client extends JFrame{
    private JPanel centerPanel , namePanel  ;
    private JLabel status , nameLab ;
    private JTextField name ;
    private JButton submit ;
    private Socket clientSocket ;
    /**
     * Null until runClient connects, and set back to null on a ShutdownServer message; send skips
     * writing whenever it is null, so documents built in either state are dropped without an
     * error.
     */
    private OutputStream output ;
    private InputStream input ;
    private boolean  keepListening  ;
    /**
     * Null until the first users message; messageReceived uses that to tell the initial roster,
     * which builds the Online window, from later rosters, which only rebuild the list. The update,
     * disconnect and shutdown branches dereference it directly, so they assume a roster has
     * already arrived.
     */
    private Online clientStatus ;
    /**
     * Most recent roster document, replaced on each users message and read back through getUsers.
     */
    private Document users ;
    /**
     * conversations holds the open Conversation objects and is created only together with the
     * first roster, so every lookup through it expects that message to have come first;
     * removedUser is refilled on each rebuildUserList call.
     */
    private Vector conversations , currentOnline  , removedUser ;
    private DocumentBuilderFactory factory ;
    /**
     * Shared DOM builder for every outgoing document; it stays null if creating it fails in the
     * constructor.
     */
    private DocumentBuilder builder ;
    /**
     * index and lastIndex are scratch values for getIP; the branches of messageReceived declare
     * their own local index, which hides this field.
     */
    private int index , lastIndex , count , numday , lastdate , day ; 
    private String myIP ;
    private UIManager.LookAndFeelInfo[] changeInterface ;
    /**
     * Scratch reference reused by many branches of messageReceived and by busyTest and
     * removeAllConvWithClose, so after any call it holds whichever conversation was touched last.
     */
    private Conversation receiver ;
    /**
     * Peer address taken from the IP attribute of the last invitation or acceptance, copied into
     * the chosen conversation before a session is started.
     */
    private String targetIP ;
    private ReceiveThread receive ;
    private RandomAccessFile file ;
    private Date date ;
    private Color col ;
    private String IP ;
    /**
     * Handle on setting/ip.txt, opened and closed within each runClient attempt.
     */
    private RandomAccessFile in ;
    
    /**
     * Builds the sign-in frame: a name field and an Enter button that stays disabled until
     * runClient connects, with a status line below. The frame makes itself visible, so a caller
     * only has to invoke runClient afterwards.
     */
    public Client( ) {
        super("Sign in");
        //build the interface
        Color backgroundColor = new Color(140,170,230) ;
        Color buttonColor =  new Color(100,135,220) ;
        Color menueColor = new Color (0,51,153) ;
        
        
        
        try{
            
            // The factory and builder are created once here and reused by loginUser,
            // messageReceived and busyTest for every document they build.
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
            
        }catch(ParserConfigurationException pce){
            JOptionPane.showMessageDialog(null,pce.toString()+"12") ;
            pce.printStackTrace();
        }
        catch(Exception e){
            JOptionPane.showMessageDialog(null,e.toString());
            e.printStackTrace();
        }
        
        
        
        //center panel with name and enter button
        Container c=getContentPane();
        c.setBackground(menueColor) ;
        c.setForeground(Color.white) ;
        centerPanel = new JPanel(new java.awt.FlowLayout()) ;
        namePanel = new JPanel()  ;
        nameLab = new JLabel("Please enter your name: ");
        nameLab.setBackground(backgroundColor) ;
        nameLab.setForeground(Color.white) ;
        namePanel.add(nameLab) ;
        namePanel.setBackground(backgroundColor) ;
        namePanel.setForeground(Color.white) ;
        name = new JTextField(15) ;
        namePanel.add(name) ;
        namePanel.setBackground(backgroundColor) ;
        centerPanel.add(namePanel) ;
        setBackground(backgroundColor) ;
        submit =new JButton("Enter");
        submit.setBackground(buttonColor) ;
        submit.setForeground(Color.white) ;
        // Disabled until a connection exists; runClient turns it on once the output stream is
        // ready.
        submit.setEnabled(false);
        centerPanel.add(submit) ;
        centerPanel.setBackground(backgroundColor);
        //add action listener for enter TextField
        
        try{
            name.addActionListener(
                    new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // Pressing Enter in the field checks for a non-blank name first. This path is
                    // not gated by the connection, but send writes nothing while output is null,
                    // so an early Enter has no effect on the server.
                    if(name != null && !"".equalsIgnoreCase(name.getText().trim()))
                        loginUser();
                    else
                        JOptionPane.showMessageDialog(null,"Please Enter Valid Name.");
                }
            }
            ) ;
            
            //add action listener for enter Button
            submit.addActionListener(
                    new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    // The button path calls loginUser without the blank-name check that the text
                    // field applies.
                    loginUser();
                }
            }
            ) ;
        }catch(Exception e){
            JOptionPane.showMessageDialog(null,e.toString());
        }
        
        c.add(centerPanel,BorderLayout.CENTER) ;
        status = new JLabel("Status: Not connected To Server") ;
        status.setForeground(Color.white) ;
        c.add(status,BorderLayout.SOUTH) ;
        addWindowListener(
                new WindowAdapter(){
            public void windowClosing(WindowEvent e ){
                // Closing the sign-in window ends the whole process, including any running receive
                // thread.
                System.exit(0);
            }
        }
        ) ;
        
        try{
            setSize(450,100) ;
            //Change Interface Form
            changeInterface =UIManager.getInstalledLookAndFeels() ;
            // Picks the second installed look and feel; with fewer than two installed, the index
            // error lands in this catch and the default look stays.
            UIManager.setLookAndFeel(changeInterface[1].getClassName());
        }catch(Exception e){
            JOptionPane.showMessageDialog(null , "Error :"+e);
            e.printStackTrace();
        }
        // Re-applies the look and feel to the components that were built before it was set.
        SwingUtilities.updateComponentTreeUI(this);
        show() ;
        
        
    }
    
    
    /**
     * Asks for the server address, prefilled with the one remembered in setting/ip.txt, saves the
     * answer, connects to port 4000 and starts the receive thread. Cancelling the dialog exits the
     * program with status 1, and an IOException shows a message and the method calls itself again.
     */
    public void runClient()
    {
        try
        {
            
            System.out.println("before read");
            //open folder called setting to open file that contain last ip
            File dir = new File(new File("").getAbsolutePath()+ "/setting");
            if ( !dir.exists() ) dir.mkdir();
            File file = new File(dir,"ip.txt");
            if( !file.exists() ) file.createNewFile();
            in = new RandomAccessFile(file,"rw");
            // read last ip from file 
            if(in != null )
            IP=in.readLine();
            // if read variable empty put "" in it
            if(IP != null && ! "".equalsIgnoreCase(IP.trim()))
                IP = IP.trim() ;
            else
            IP = "";
            // ask user about the ip 
            String serverIP = JOptionPane.showInputDialog(null, "Please Enter Server IP", IP);
            if( serverIP != null ) {
                in.seek(0);
                // Written as plain bytes, so readLine above reads the address back whole.
                in.writeBytes(serverIP);
                in.setLength(serverIP.length());
                in.close();
            }else{
                in.close();
                // The file is closed before the process ends, so on cancel the saved address stays
                // as it was.
                System.exit(1);
            }
            
            // Fixed port 4000; InetAddress.getByName accepts either a host name or a literal
            // address.
            clientSocket = new Socket(InetAddress.getByName(serverIP),4000);
            // change status lable 
            status .setText("Status: Connected to "+ clientSocket.getInetAddress().getHostName());
            //open stream to server
            output = clientSocket.getOutputStream();
            //Here the thread is started to receive from success sever
            receive = new ReceiveThread(clientSocket ,this);
            // enable button when we connected to server 
            submit.setEnabled(true);
            // Started last, after output is set and the button is enabled.
            receive.start() ;
        }catch(IOException e){
            // UnknownHostException is one kind of IOException, so refused connections and errors
            // opening the settings file are also reported with the Unknown Host text.
            JOptionPane.showMessageDialog(null,e.getMessage() +" Unknown Host");
            e.printStackTrace();
            //if the connection fails, ask again until it succeeds
            runClient();
        }
    }
    
    public void loginUser(){
        //here create document for the user name and it blong to user login type
        Document submitName = builder.newDocument();
        Element root = submitName.createElement("user") ;
        root.setAttribute("userIP",getIP());
        submitName.appendChild(root) ;
        root.appendChild(submitName.createTextNode(name.getText()));
        send(submitName) ;
        
    }
    /**
     * Returns the latest roster document, or null before the first one has arrived.
     */
    public Document getUsers(){
        return users ;
    }
    
    /**
     * Clears the listen flag on the receive thread; receive is set only by a successful runClient,
     * so this must not be called before that.
     */
    public void stopListening(){
        receive .listen = false ;
    }
    
    
    
    /**
     * Dispatches a document on its root tag name, compared case-insensitively; a tag matching no
     * branch is ignored. Invitation tags (mediaTransmit, SoundConversation, VideoConversation,
     * FileSharing) are answered with accept or notaccept documents whose from and to are swapped.
     * accept, notaccept, busy and the stop tags then drive the Conversation window for the peer
     * named in from. Several branches show modal dialogs directly, so the calling thread waits
     * until the user closes them.
     */
    public void messageReceived(Document message){
        Element root = message .getDocumentElement() ;
        System.out.print("roooooot= "+root);
        if(root.getTagName().equalsIgnoreCase("nameInUse")){
            JOptionPane .showMessageDialog(null,"The name already in use \n please enter other name."
            ,"Name in use",JOptionPane.ERROR_MESSAGE);
        }
        else if(root.getTagName().equalsIgnoreCase("users")){
            if( clientStatus == null ){
                System.out.println("----new-----");
                // The sign-in frame is cleared and hidden rather than disposed, and the Online
                // window takes over as the main view.
                removeAll() ;
                hide() ;
                users = message;
                clientStatus = new Online(name.getText(),this) ;
                // Conversations can only be registered after this point, because the vector does
                // not exist before it.
                conversations = new Vector() ;
            }
            else
            {
                System.out.println("----rebuild -----");
                
                rebuildUserList( message , clientStatus) ;
                
                
            }
            
        }
        
        
        else if(root.getTagName().equalsIgnoreCase("update")){
            
            // Any type other than login, including a missing attribute, is treated as a logout.
            String type = root.getAttribute("type");
            
            NodeList userElt = root.getElementsByTagName("user");
            // Only the first user element is read, and its text node is the name; an update with
            // no user element throws here.
            final String updatedUser = userElt.item(0).getFirstChild().getNodeValue();
            
            if( type.equalsIgnoreCase("login")){
                clientStatus .add(updatedUser) ;
            }
            else{
                clientStatus.remove(updatedUser) ;
                int index = findConversationIndex(updatedUser);
                if( index != -1){
                    // A conversation open with the departed user gets a notice and is disabled,
                    // but it stays in the list.
                    receiver = (Conversation)conversations.elementAt(index);
                    receiver.updateGUI(updatedUser + " logged out",Color.black,true,false , "recevieMessage");
                    receiver.disableConversation( );
                }
                try {
                    // The notice is queued on the Swing event thread, so this method returns
                    // without waiting for the dialog to be closed.
                    Runnable showModalDialog = new Runnable(){
                        public void run() {
                            JOptionPane .showMessageDialog(null,"User :"+updatedUser+" Logout"
                            ,"USER LOGOUT",JOptionPane.INFORMATION_MESSAGE);
                        }
                    };
                    SwingUtilities.invokeLater(showModalDialog);
                } catch(Exception ex) {
                }
                
            }
        }
        else if(root.getTagName().equalsIgnoreCase("mediaTransmit")){
            
            String from = root .getAttribute("from");
            targetIP = root .getAttribute("IP");
            String to = root.getAttribute("to");
            // busyTest sends the busy reply itself when any conversation has a sound, media or
            // video session running, so returning is all that is left to do.
            boolean busy = busyTest(message) ;
            if(busy)
            return;
            // OK_CANCEL_OPTION answers with OK_OPTION, which has the same value as YES_OPTION, so
            // the comparison below accepts OK.
            int option = JOptionPane.showConfirmDialog(null,from+
            " is inviting you to start transmitting Media,Do You want Accept ?",
            "Media Transmitting",JOptionPane.OK_CANCEL_OPTION );
            if(option == JOptionPane.YES_OPTION){
                
                // The acceptance reverses from and to so that it goes back to the inviter, and it
                // carries this machine's IP for the direct media link.
                Document M =builder.newDocument();
                Element tag = M.createElement("accept");
                tag.setAttribute("IP",getIP());
                tag.setAttribute("type","MediaTransmit");
                tag.setAttribute("from",to);
                tag.setAttribute("to",from);
                M.appendChild(tag);
                send(M);
                int index = findConversationIndex(from);
                if(index != -1){
                    receiver = (Conversation)conversations.elementAt(index);
                    receiver.updateGUI("Media Transmitting From " + from+" Accepted"
                    ,Color.black,true,false,"recevieMessage");
                    receiver.IP = targetIP;
                    receiver.recevingmedia = true ;
                    // Any running media player is stopped before receiving starts, and the start
                    // controls are then disabled so that no second session can be started from
                    // this window.
                    if(receiver.isMediaPlayerRun() )
                    receiver.stopMediaPlayer();
                    receiver.runReceiveTransmit() ;
                    receiver.sound.setEnabled(false);
                    receiver.startsound.setEnabled(false);
                    receiver.startsoundItem.setEnabled(false);
                    receiver.startmedia.setEnabled(false);
                    receiver.media.setEnabled(false);
                    receiver.mediaplayer.setEnabled(false);
                    receiver.startvideo.setEnabled(false);
                    receiver.video.setEnabled(false);
                }
                else{
                    // With no open conversation, a new window is created for the inviter; unlike
                    // the branch above, no media player stop is attempted here.
                    Conversation  newConv=  new Conversation(from,clientStatus,this) ;
                    newConv.updateGUI("Media Transmitting From " + from+" Accepted"
                    ,Color.black,true,false,"recevieMessage");
                    newConv.recevingmedia = true ;
                    newConv.IP = targetIP;
                    newConv.runReceiveTransmit();
                    newConv.sound.setEnabled(false);
                    newConv.startsound.setEnabled(false);
                    newConv.startsoundItem.setEnabled(false);
                    newConv.startmedia.setEnabled(false);
                    newConv.media.setEnabled(false);
                    newConv.mediaplayer.setEnabled(false);
                    newConv.startvideo.setEnabled(false);
                    newConv.video.setEnabled(false);
                    
                }
            }
            else{
                
                // The decline's type, MediaTransmit, matches none of the named types in the
                // inviter's notaccept branch, so it falls through to that branch's media case.
                Document newDocument = builder.newDocument();
                Element tag = newDocument.createElement("notaccept");
                tag.setAttribute("type","MediaTransmit");
                tag.setAttribute("from",to);
                tag.setAttribute("to",from);
                newDocument.appendChild(tag);
                
                send(newDocument);
                
                
                
            }
            
        }
        else if(root.getTagName().equalsIgnoreCase("SoundConversation")){
            
            String from = root .getAttribute("from");
            targetIP = root .getAttribute("IP");
            String to = root.getAttribute("to");
            boolean  busy = busyTest(message);
            if(busy)
            return;
            int option = JOptionPane.showConfirmDialog(null,from+
            " is inviting you to start sound conversation,Do You want Accept ?",
            "Sound Conversation",JOptionPane.OK_CANCEL_OPTION );
            
            if(option == JOptionPane.YES_OPTION){
                
                // Same reply shape as for media: the swapped from and to, plus this machine's IP
                // for the sound link.
                Document M = builder.newDocument();
                Element tag= M.createElement("accept");
                tag.setAttribute("IP",getIP());
                tag.setAttribute("type","SoundConversation");
                tag.setAttribute("from",to);
                tag.setAttribute("to",from);
                M.appendChild(tag);
                send(M);
                int index = findConversationIndex(from);
                if(index != -1){
                    receiver = (Conversation)conversations.elementAt(index);
                    receiver.updateGUI("Sound Conversation From " +from+" "+"Accepted",
                    Color.black,true,false,"recevieMessage");
                    receiver.IP = targetIP;
                    if(receiver.isMediaPlayerRun() )
                    receiver.stopMediaPlayer();
                    receiver.runSoundConversation() ;
                    
                    receiver.sound.setEnabled(false);
                    receiver.startsound.setEnabled(false);
                    receiver.startsoundItem.setEnabled(false);
                    receiver.startmedia.setEnabled(false);
                    receiver.media.setEnabled(false);
                    receiver.mediaplayer.setEnabled(false);
                    receiver.startvideo.setEnabled(false);
                    receiver.video.setEnabled(false);
                }
                else{
                    Conversation  newConv=  new Conversation(from,clientStatus,this) ;
                    newConv.updateGUI("Sound Conversation From " +from+" "+"Accepted",
                    Color.black,true,false,"recevieMessage");
                    
                    newConv.sound.setEnabled(false);
                    newConv.startsound.setEnabled(false);
                    newConv.startsoundItem.setEnabled(false);
                    newConv.startmedia.setEnabled(false);
                    newConv.media.setEnabled(false);
                    newConv.mediaplayer.setEnabled(false);
                    newConv.startvideo.setEnabled(false);
                    
                    newConv.IP = targetIP;
                    
                    newConv.runSoundConversation() ;
                    
                }
            }
            else{
                
                //send msg to inform the user that he decline the request
                Document newDocument = builder.newDocument();
                Element tag = newDocument.createElement("notaccept");
                // Written with a lower-case s; the notaccept branch compares with
                // equalsIgnoreCase, so it still matches SoundConversation.
                tag.setAttribute("type","soundConversation");
                tag.setAttribute("from",to);
                tag.setAttribute("to",from);
                newDocument.appendChild(tag);
                send(newDocument);
                // The conversation with the inviter, if one is open, gets its controls back.
                int index = findConversationIndex(from);
                if(index != -1)
                ((Conversation)conversations.elementAt(index)).setAllVisible();
                
            }
            
            
            
        }
        else if(root.getTagName().equalsIgnoreCase("VideoConversation")){
            // Here the busy check runs before the attributes are read; the order makes no
            // difference because busyTest reads from and to itself.
            boolean busy = busyTest(message) ;
            if(busy)
            return;
            
            String from = root .getAttribute("from");
            targetIP = root .getAttribute("IP");
            String to = root.getAttribute("to");
            int option = JOptionPane.showConfirmDialog(null,from+
            " is inviting you to start Video conversation,Do You want Accept ?",
            "Video Conversation",JOptionPane.OK_CANCEL_OPTION );
            
            if(option == JOptionPane.YES_OPTION){
                Document M = builder.newDocument ();
                Element tag = M.createElement("accept");
                tag.setAttribute("IP",getIP() );
                tag.setAttribute("type","VideoConversation") ;
                tag.setAttribute("from",to) ;
                tag.setAttribute("to",from) ;
                M.appendChild(tag);
                send(M);
                int index = findConversationIndex(from);
                if( index != -1){
                    receiver = (Conversation)conversations.elementAt(index);
                    receiver.updateGUI("Video Conversation From " + from+" Accepted"
                    ,Color.black,true,false,"recevieMessage");
                    
                    if(receiver.isMediaPlayerRun() )
                    receiver.stopMediaPlayer();
                    
                    receiver.sound.setEnabled(false);
                    receiver.startsound.setEnabled(false);
                    receiver.startsoundItem.setEnabled(false);
                    receiver.startmedia.setEnabled(false);
                    receiver.media.setEnabled(false);
                    receiver.mediaplayer.setEnabled(false);
                    receiver.startvideo.setEnabled(false);
                    
                    receiver.IP = targetIP ;
                    
                    if(receiver != null && receiver.isMediaPlayerRun() )
                    receiver.stopMediaPlayer();
                    
                    receiver.runvideoConversation() ;
                }
                else{
                    Conversation  newConv=  new Conversation(from,clientStatus,this) ;
                    newConv.sound.setEnabled(false);
                    newConv.startsound.setEnabled(false);
                    newConv.startsoundItem.setEnabled(false);
                    newConv.startmedia.setEnabled(false);
                    newConv.media.setEnabled(false);
                    newConv.mediaplayer.setEnabled(false);
                    newConv.startvideo.setEnabled(false);
                    newConv.IP = targetIP ;
                    
                    // For a new conversation the video session is started before the acceptance
                    // line is written to its window, which is the reverse of the branch above.
                    newConv.runvideoConversation();
                    newConv.updateGUI("Video Conversation From " + from+" Accepted"
                    ,Color.black,true,false,"recevieMessage");
                    
                }
                
            }
            else{
                //send msg to inform the user that he decline the request
                Document newDocument = builder.newDocument ();
                Element tag = newDocument.createElement ("notaccept");
                tag.setAttribute("type","VideoConversation");
                tag.setAttribute("from",to);
                tag.setAttribute("to",from);
                newDocument.appendChild(tag);
                send(newDocument);
                
                
            }
            
            
            
        }
        else if( root.getTagName().equalsIgnoreCase
        ("FileSharing")){
            
            
            // Stays empty when no size was sent, so the prompt then shows empty parentheses.
            String sizeShow = ""; 
            String from = root.getAttribute("from") ;
            
            targetIP = root.getAttribute("IP");
            
            String to = root.getAttribute("to");
            // Only the last segment of the offered path is kept, so a sender path such as
            // docs/report.pdf is shown and passed on as report.pdf.
            String fileName = new File(root.getAttribute("fileName")).getName();
            String fileSize = root.getAttribute("fileSize");
            
            // A size that is not a whole number throws NumberFormatException from the parse below,
            // leaving the invitation unanswered.
            if ( fileSize != null &&  ! "".equalsIgnoreCase(fileSize.trim()) )
            {
                // The size is parsed as a long, so files above 2 GB are offered too. It is shown
                // with one unit: 1536 gives "1.5 Kb" and 2621440 gives "2.5 Mb". Exactly 1048576 is
                // not above the limit and shows "1024.0 Kb".
                float size = Long.parseLong(fileSize) ;
                if ( size > (1024*1024 )) {
                    size = size / (1024*1024)  ;
                    sizeShow = size + " Mb" ;                    
                }
                else if ( size >= 1024 ) {
                    size = size / 1024 ;
                    sizeShow = size + " Kb" ;                    
                }
                else {
                    sizeShow = size + " Byte";
                }
            }
            
            int option = JOptionPane.showConfirmDialog(null, from+" would like to send you the file "+ fileName+"("+sizeShow+")"+
            ".Do you want to Accept the invitation? "
            , "FileSharing" , JOptionPane.OK_CANCEL_OPTION ) ;
            
            if ( option == JOptionPane.YES_OPTION ) {
                //send accept message to inform sender that this Conversation will start now.
                
                Document M = builder.newDocument ();
                Element tag = M.createElement("accept");
                tag.setAttribute("IP",getIP() );
                tag.setAttribute("type","FileSharing") ;
                tag.setAttribute("from",to) ;
                tag.setAttribute("to",from) ;
                M.appendChild(tag);
                send(M);
                
                //search in the old conversation if the sender before for this receiver
                int index = findConversationIndex(from) ;
                if( index != -1 ) {
                    receiver = (Conversation)conversations.elementAt(index);
                    receiver.updateGUI("File Transfer From "+from+" Accepted."
                    , Color.black, true, false, "recevieMessage") ;
                    
                    if(receiver.isMediaPlayerRun() )
                    receiver.stopMediaPlayer();
                    receiver.IP = targetIP ;                    
                    // The size string is passed on unparsed, together with the shortened file
                    // name.
                    receiver.runReceiveFileSharing(fileName,fileSize);
                    
                    // Only the file-sharing control is disabled, so chat and other sessions stay
                    // available during a transfer; FileSharing invitations also skip busyTest.
                    receiver.fileSharing.setEnabled(false) ;
                    
                    
                }
                else {
                    
                    // The new conversation is kept in the receiver field rather than in a local,
                    // unlike the other new-conversation branches.
                    receiver = new Conversation(from, clientStatus, this) ;
                    receiver.updateGUI("File Transfer From "+from+" Accepted."
                    , Color.black, true, false, "recevieMessage") ;
                    receiver.IP = targetIP ;
                    receiver.runReceiveFileSharing(fileName,fileSize);
                    
                    receiver.fileSharing.setEnabled(false) ;
                }
                //If is not Comming any one who send file for this receiver Before,The system will create new Conversation for this receiver
            }
            else {
                //send msg to inform the user that he decline the request
                Document newDocument = builder.newDocument ();
                Element tag = newDocument.createElement ("notaccept");
                tag.setAttribute("type","FileSharing");
                tag.setAttribute("from",to);
                tag.setAttribute("to",from);
                newDocument.appendChild(tag);
                send(newDocument);
                
            }
            
        }
        else if( root.getTagName().equalsIgnoreCase("message")){
            
            String from = root.getAttribute("from");
            String color = root.getAttribute("color");
            String bold =root .getAttribute("bold");
            String italic = root .getAttribute("italic");
            // The text is the element's first child, so an empty message element has no child and
            // throws here.
            String messageText  = root.getFirstChild().getNodeValue();
            int index = findConversationIndex(from);
            if( index != -1){
                receiver = (Conversation) conversations.elementAt(index);
                
                // The color attribute is a packed RGB integer: 16711680 gives red and 255 gives
                // blue. An absent attribute reads as an empty string and gives black.
                if( color != null && !color.trim().equalsIgnoreCase(""))
                col = new Color(Integer.parseInt(color));
                else
                col = Color.black ;
                
                boolean isBold;
                // A missing attribute reads as an empty string, so bold and italic both default to
                // false.
                if( bold.equalsIgnoreCase("true"))
                isBold = true ;
                
                else
                isBold = false ;
                
                boolean isItalic ;
                if( italic.equalsIgnoreCase("true"))
                isItalic = true ;
                
                else
                isItalic = false ;
                
                receiver.updateGUI(from+":  " + messageText, col , isBold,isItalic, "recevieMessage");
            }
            else{
                // A message from someone with no open conversation opens a new window, formatted
                // the same way as above.
                Conversation newConv = new Conversation(from,clientStatus,this) ;
                
                if( color != null && !color.trim().equalsIgnoreCase(""))
                col = new Color(Integer.parseInt(color));
                else
                col = Color.black ;
                
                boolean isBold;
                if( bold.equalsIgnoreCase("true"))
                isBold = true ;
                
                else
                isBold = false ;
                
                
                boolean isItalic ;
                if( italic.equalsIgnoreCase("true"))
                isItalic = true ;
                
                else
                isItalic = false ;
                
                newConv.updateGUI(from+":  " + messageText, col , isBold,isItalic, "recevieMessage");
                
                
                
            }
            
        }
        else if(root.getTagName().equalsIgnoreCase("accept")){
            
            // Received by the inviter when the peer accepts. The dialog and the session started
            // below are both chosen from the type attribute, and any type not listed is treated as
            // media transmitting.
            String from = root.getAttribute("from");
            
            if( root.getAttribute("type").equalsIgnoreCase("SoundConversation")){
                
                JOptionPane.showMessageDialog(null,"Sound Conversation invitation accepted From " +from) ;
                
                
                
                
            }
            else if(root.getAttribute("type").equalsIgnoreCase("VideoConversation")){
                
                JOptionPane .showMessageDialog(null, "Video Conversation invitation accepted From "+ from );
                
            }
            else if( root.getAttribute("type").equalsIgnoreCase
            ("FileSharing")){
                
                JOptionPane .showMessageDialog(null,"File Sharing accepted From "+ from );
                
            }
            
            else{
                
                System.out.print("accepted");
                JOptionPane.showMessageDialog(null,"Media Transmitting invitation accepted From " +from) ;
            }
            
            // The accepting peer's address, used as the peer address for the session started
            // below.
            targetIP = root.getAttribute("IP");
            int index = findConversationIndex(from);
            if(index != -1){
                receiver = (Conversation)conversations.elementAt(index);
            }
            else{
                receiver = new Conversation(from,clientStatus,this);
                
            }
            // Any running media player is stopped before a new session starts, whatever the type.
            if(receiver != null && receiver.isMediaPlayerRun() )
            receiver.stopMediaPlayer();
            
            if( root.getAttribute("type").equalsIgnoreCase("SoundConversation")){
                receiver.updateGUI("Sound Conversation invitation accepted " ,Color.black,true,false
                ,"recevieMessage");
                receiver.IP = targetIP ;
                receiver.runSoundConversation();
                
                
                
                
            }
            else if(root.getAttribute("type").equalsIgnoreCase("VideoConversation")){
                receiver.updateGUI("Video Conversation invitation accepted ",Color.black,true,false
                ,"recevieMessage");
                receiver.IP = targetIP  ;
                receiver.runvideoConversation();
            }
            else if( root.getAttribute("type").equalsIgnoreCase("FileSharing")){
                receiver.updateGUI("File Transfer invitation accepted " ,Color.black,true,false
                ,"recevieMessage");
                receiver.IP = targetIP ;                
                // The sending side of a file transfer gets the peer address as an argument as well
                // as through IP.
                receiver.runSendFileSharing(targetIP) ;
                
                receiver.fileSharing.setEnabled(false) ;
            }
            else{
                
                
                receiver.updateGUI("Media Transmitting invitation accepted " , Color.black, true, false
                , "recevieMessage") ;
                receiver.IP = targetIP ;
                receiver.runMediaTransmit() ;
                
            }
        }
        
        else if( root.getTagName().equalsIgnoreCase("notaccept")){
            // Received by the inviter when the peer declines. The dialog and the cleanup below
            // follow the type, re-enabling the start controls and clearing the matching running
            // flag.
            String from = root.getAttribute("from");
            if( root.getAttribute("type").equalsIgnoreCase("SoundConversation")){
                
                JOptionPane.showMessageDialog(null,from+" declined your invitation to start a Sound conversation");
                
                
                
            }
            
            else if(root.getAttribute("type").equalsIgnoreCase ("VideoConversation")){
                JOptionPane.showMessageDialog(null, from+" declined your invitation to start a Video conversation");
                
            }
            else if( root.getAttribute("type").equalsIgnoreCase("FileSharing")){
                JOptionPane.showMessageDialog(null, from+" declined your invitation to send file"); 
                
            }
            
            else{
                
                JOptionPane.showMessageDialog(null,from+" declined your invitation to start an media transmitting");
                
            }
            int index = findConversationIndex (from);
            if(index != -1){
                receiver = (Conversation)conversations .elementAt(index);
            }
            else{
                // A decline from someone with no open conversation still opens a window to report
                // it.
                receiver = new Conversation(from,clientStatus,this);
            }
            
            
            if( root.getAttribute("type").equalsIgnoreCase("SoundConversation")){
                
                
                receiver.updateGUI("Sound Conversation declined",Color.black,true,false
                ,"recevieMessage");
                
                // Clearing soundRun means busyTest no longer counts this conversation as busy.
                receiver.soundRun = false ;
                receiver.sound.setEnabled(true);
                receiver.startsound.setEnabled(true);
                receiver.startsoundItem.setEnabled(true);
                receiver.startmedia.setEnabled(true);
                receiver.media.setEnabled(true);
                receiver.mediaplayer.setEnabled(true);
                receiver.startvideo.setEnabled(true);
                receiver.video.setEnabled(true);
                
                
                
                
            }
            else if(root.getAttribute("type").equalsIgnoreCase("VideoConversation")){
                
                receiver.soundRun = false ;
                receiver.videoRun = false ;
                receiver.updateGUI("Video Conversation declined",Color.black,true,false
                ,"recevieMessage");
                
                receiver.sound.setEnabled(true);
                receiver.startsound.setEnabled(true);
                receiver.startsoundItem.setEnabled(true);
                receiver.startmedia.setEnabled(true);
                receiver.media.setEnabled(true);
                receiver.mediaplayer.setEnabled(true);
                receiver.startvideo.setEnabled(true);
                receiver.video.setEnabled(true);
                
                
            }
            else if( root.getAttribute("type").equalsIgnoreCase("FileSharing")){
                
                receiver.updateGUI("File Transfer declined",Color.black,true,false
                ,"recevieMessage");
                
                // A declined transfer only re-enables file sharing; no running flag is involved.
                receiver.fileSharing.setEnabled(true) ;
                
            }
            else {
                
                receiver.mediaRun = false ;
                receiver.updateGUI("Media Transmitting declined",Color.black,true,false
                ,"recevieMessage");
                
                receiver.sound.setEnabled(true);
                receiver.startsound.setEnabled(true);
                receiver.startsoundItem.setEnabled(true);
                receiver.startmedia.setEnabled(true);
                receiver.media.setEnabled(true);
                receiver.mediaplayer.setEnabled(true);
                receiver.startvideo.setEnabled(true);
                receiver.video.setEnabled(true);
                
                
            }
            
            
        }
        else if(root.getTagName().equalsIgnoreCase("stopSoundConversation")){
            String from = root.getAttribute("from");
            int index = findConversationIndex(from);
            if(index != -1){
                receiver = (Conversation)conversations .elementAt(index);
            }
            else{
                receiver = new Conversation(from,clientStatus,this);
            }
            
            
            // A sound stop is treated as the end of a video conversation when the conversation's
            // video flag is set.
            if(!receiver.videoRun){
                try {
                    // Queued on the event thread rather than shown directly, so the stop below is
                    // not held up by the dialog.
                    Runnable showModalDialog = new Runnable(){
                        public void run() {
                            JOptionPane.showMessageDialog(null,"Sound Conversation Stopped From "+ from );
                        }
                    };
                    SwingUtilities.invokeLater(showModalDialog);
                } catch(Exception ex) {
                }
                
                receiver.stopConversation();
                
            }
            else{
                
                try {
                    Runnable showModalDialog = new Runnable(){
                        public void run() {
                            JOptionPane.showMessageDialog(null,"Video Conversation Stopped From "+ from );
                        }
                    };
                    SwingUtilities.invokeLater(showModalDialog);
                } catch(Exception ex) {
                }
                
                receiver.stopVideoConversation();
            }
            
            
            
        }
        else if(root.getTagName().equalsIgnoreCase("stopTransmitMedia")){
            String from = root.getAttribute("from");
            try {
                Runnable showModalDialog = new Runnable(){
                    public void run() {
                        JOptionPane.showMessageDialog(null,"Media Transmitting Stopped From "+ from );
                    }
                };
                SwingUtilities.invokeLater(showModalDialog);
            } catch(Exception ex) {
            }
            
            int index = findConversationIndex(from);
            if(index != -1){
                receiver = (Conversation)conversations .elementAt(index);
            }
            else{
                receiver = new Conversation(from,clientStatus,this);
            }
            receiver.stopTransmitMedia();
            
            
            
        }
        else if(root.getTagName().equalsIgnoreCase("stopVideoConversation")){
            String from = root.getAttribute("from");
            int index = findConversationIndex(from);
            if(index != -1){
                receiver = (Conversation)conversations .elementAt(index);
            }
            else{
                receiver = new Conversation(from,clientStatus,this);
            }
            // The notice is shown only while video was marked running, but the stop call below
            // runs in either case.
            if(receiver != null && receiver.videoRun){
                try {
                    Runnable showModalDialog = new Runnable(){
                        public void run() {
                            JOptionPane.showMessageDialog(null,"Video Conversation Stopped From "+ from );
                        }
                    };
                    SwingUtilities.invokeLater(showModalDialog);
                } catch(Exception ex) {
                }
                
            }
            receiver.stopVideoConversation();
        }
        else if( root.getTagName().equalsIgnoreCase("stopFileSharing")){
            
            String from = root .getAttribute("from");
            // The type attribute is passed through unchanged, and stopFileSharing uses it to
            // decide which side of the transfer to end.
            String SendORRec = root .getAttribute("type");
            try {
                Runnable showModalDialog = new Runnable(){
                    public void run() {
                        JOptionPane.showMessageDialog(null,"File Transfer Stopped From "+ from );
                    }
                };
                SwingUtilities.invokeLater(showModalDialog);
            } catch(Exception ex) {
            }
            
            int index = findConversationIndex(from);
            
            if(index != -1){
                receiver = (Conversation)conversations .elementAt(index);
            }
            else{
                receiver = new Conversation(from,clientStatus,this);
            }
            receiver.stopFileSharing(SendORRec);
            
            
        }
        else if( root.getTagName().equalsIgnoreCase("Alert")){
            
            // The alert text is the root's first child, and it is also written into every open
            // conversation.
            JOptionPane.showMessageDialog(null, "Alert :" + root.getFirstChild().getNodeValue(),"Alert From Server"
            ,JOptionPane.WARNING_MESSAGE);
            for(int i=0; i<conversations.size(); i++){
                receiver = (Conversation)conversations.elementAt(i);
                receiver.updateGUI("SERVER:"+ root.getFirstChild().getNodeValue(),Color.black,true,false,"recevieMessage");
            }
            
        }
        else if( root.getTagName().equalsIgnoreCase("disconnectFromServer")){
            JOptionPane .showMessageDialog(null, "Server disconnect you " );
            
            // Each conversation's running sessions are closed and its window disabled; the windows
            // stay in the list.
            for(int i=0; i < conversations.size(); i++){
                receiver = (Conversation)conversations.elementAt(i);
                receiver.closeAllApplication();
                receiver.setAllDisable( );
            }
            
            // Afterwards the Online window offers only closing: disconnect is disabled and the
            // roster is emptied.
            clientStatus.disconnect.setEnabled(false);
            clientStatus.close.setEnabled(true);
            clientStatus.clearOnLineUser();
            
            
        }
        else if( root.getTagName().equalsIgnoreCase ("ShutdownServer")){
            JOptionPane.showMessageDialog(null, "Server Shutdown " );
            for(int i=0; i< conversations.size(); i++){
                receiver = (Conversation) conversations.elementAt(i);
                receiver.closeAllApplication();
                receiver.setAllDisable();
                
                
            }
            // Dropping output makes every later send do nothing, because send checks it first.
            output = null ;
            clientStatus.clearOnLineUser();
            clientStatus.close.setEnabled(true);
            clientStatus.disconnect.setEnabled(false);
        }
        
        else if(root.getTagName().equalsIgnoreCase("busy")){
            String from = root.getAttribute("from");
            int index = findConversationIndex(from);
            if( index != -1)
            {
                receiver = (Conversation) conversations.elementAt(index);
            }
            else{
                receiver = new Conversation(from,clientStatus,this);
            }
            // The busy answer is reported to the user, and the conversation's controls are made
            // visible again and its running flags cleared, as for a decline.
            receiver .setAllVisible();
            receiver.soundRun = receiver.videoRun = receiver.mediaRun = false ;
            JOptionPane.showMessageDialog(null,from + " busy now with other conversation ,"
            + "please try later");
            
        }
        
        System.out.println("end of method");
        
        
    }
    
    /**
     * Linear, case-insensitive search by peer name that returns the first match or -1. It needs
     * conversations to exist, so a roster must have arrived first.
     */
    public  int findConversationIndex(String userName){
        Conversation current;
        for( int i=0; i<conversations.size(); i++){
            current = (Conversation)conversations.elementAt(i);
            if( current.getTarget().equalsIgnoreCase(userName))
            return i ;
        }
        
        return -1 ;
    }
    /**
     * Null is ignored and no duplicate check is made, so a second entry for the same peer is not
     * found by findConversationIndex, which stops at the first match.
     */
    public void addConversation(Conversation newConversation){
        if( newConversation != null )
        conversations.add(newConversation);
        
    }
    
    /**
     * Blank or null names are ignored, and only the first matching conversation is removed.
     */
    public void removeConversation(String userName){
        if( userName != null && !userName.equalsIgnoreCase("")) {
            int index = findConversationIndex(userName);
            if( index != -1 )
            conversations.removeElementAt(index);
        }
    }
    
    /**
     * Serializes a document with an identity transformer straight onto the socket stream and
     * flushes, so each message leaves at once. Nothing is written when output or message is null.
     * Any failure disables every conversation through removeAllConvWithClose, as if the link were
     * lost.
     */
    public void send(Document message) {
        try{
            // A new factory and transformer are made on every call; the identity transformer
            // writes the DOM unchanged as XML text.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer serializer = transformerFactory.newTransformer();
            if (output != null && message != null) {
                
                serializer.transform(new DOMSource(message), new StreamResult(output));
                output.flush();
            }
        }
        
        catch(TransformerException tx) {
            JOptionPane .showMessageDialog(null, "Error: Unable Connect To Server");
            removeAllConvWithClose() ;
            tx.printStackTrace();
        }catch(Exception e){
            removeAllConvWithClose();
            JOptionPane.showMessageDialog(null,e.toString());
            e.printStackTrace();
        }
        
    }
    public String getIP(){
        
        try{
            
            myIP = InetAddress.getLocalHost().toString();
            index = myIP.indexOf("/");
            lastIndex = myIP.length();
            myIP = myIP.substring(index+1 , lastIndex);
            
            
        }catch(Exception e){
            JOptionPane .showMessageDialog(null , e.toString());
            e.printStackTrace();
        }
        return myIP ;
    }
    /**
     * Reports whether any open conversation has a sound, media or video session running. For the
     * first such conversation it writes a notice into that window, shows a dialog and sends a busy
     * document to the inviter with from and to swapped. The loop stops there, so at most one busy
     * reply goes out per invitation, and file transfers do not count as busy.
     */
    public boolean busyTest(Document doc){
        boolean userbusy = false ;
        Element root = doc.getDocumentElement() ;
        String from = root.getAttribute("from") ;
        String to =root.getAttribute("to");
        for( int i=0; i<conversations.size(); i++){
            receiver  = (Conversation)conversations.elementAt(i) ;
            if(receiver != null && (receiver.soundRun || receiver.mediaRun || receiver.videoRun)){
                receiver.updateGUI("user "+from+"trying invite you to conversation",Color.black,true,
                false,"recevieMessage");
                JOptionPane.showMessageDialog(null,"user "+from+" trying invite you to conversation");
                Document document = builder.newDocument();
                Element tag = document.createElement("busy");
                tag.setAttribute("IP",getIP());
                tag.setAttribute("from",to);
                tag.setAttribute("to",from);
                document.appendChild(tag);
                userbusy = true ;
                send(document);
                break;
            }
        }
        if(userbusy)
        return true ;
        return false ;
        
    }
    /**
     * Disables every conversation window and resets the Online window to its closed state. When no
     * conversation is open nothing happens, and the roster is left as it is. Because conversations
     * and clientStatus are created together, a non-empty list means clientStatus is set.
     */
    public void removeAllConvWithClose(){
        if( conversations != null && conversations.size()>0){
            for(int i=0; i<conversations.size(); i++){
                receiver = (Conversation) conversations.elementAt(i);
                receiver.setAllDisable();
            }
            clientStatus.disconnect.setEnabled(false);
            clientStatus.close.setEnabled(true);
            clientStatus.clearOnLineUser();
            
        }
        
    }
    /**
     * Compares a new roster with the names the Online window shows and handles departures only.
     * Each old name missing from the roster gets its conversation disabled and a logout notice,
     * and is then removed from the window; names new in the roster are not added here. Example:
     * with a, b, c shown and a roster of me, a, c, d, the current list is a, c, d, so b is removed
     * and d is left out.
     */
    public void rebuildUserList( Document message , Online clientStatus ) {
        users = message;
        Vector currentOnline =  new Vector() ;
        // The roster is read back through users, which was just set to this message.
        NodeList userElts = getUsers().getDocumentElement().getElementsByTagName("user");
        int numberOfUsers  = userElts.getLength() ;
        for( int i=0; i< numberOfUsers; i++ ){
            String currentUser = userElts.item(i).getFirstChild().getNodeValue();
            // This user's own name is left out of the comparison list.
            if( !currentUser.equalsIgnoreCase(clientStatus.getUser()) ){
                System.out.println("ADD to current user"+currentUser);
                currentOnline .addElement(currentUser)  ;
                
            }
            
        }
        System.out.println("clientStatus.onlineUsers.size() = "+clientStatus.onlineUsers.size());
        int size = clientStatus.onlineUsers.size()  ;
        
        removedUser  = new Vector() ;
        
        for(int i=0 ; i<clientStatus.onlineUsers.size() ; i++){
            System.out.println("in for i="+i );
            String user = (String) clientStatus.onlineUsers.get(i);
            System.out.println("user ="+user );
            if( !isOnline( user , currentOnline) ){
                System.out.println("=========removed== "+user);
                removedUser .add(user) ;
                System.out.println("=========size== "+size);
                int index = findConversationIndex( user ) ;
                System.out.println("=========after findConversationIndex== "+index);
                if( index != -1 ) {
                    
                    Conversation receiver = (Conversation)conversations.elementAt( index ) ;
                    receiver .updateGUI(user + " logged out" , Color.black , true , false , "recevieMessage") ;
                    receiver.disableConversation();
                }
                System.out.println("=========before Joption ");
                
                try {
                    // Queued on the event thread, as for update logouts, so the scan continues
                    // without waiting for the user.
                    Runnable showModalDialog = new Runnable(){
                        public void run() {
                            JOptionPane .showMessageDialog(null,"User :"+user+" Logout"
                            ,"USER LOGOUT",JOptionPane.INFORMATION_MESSAGE);
                            
                        }
                    };
                    SwingUtilities.invokeLater(showModalDialog);
                } catch(Exception ex) {
                }
                
            }
        }
        // Removal waits until the scan over onlineUsers has finished, so the list being walked is
        // not changed during the scan.
        for (int i=0 ; i < removedUser.size() ; i++ ){
            
            clientStatus .remove((String) removedUser.get(i) ) ;
            System.out.println("removed ="+removedUser.get(i));
            
            
        }
        
        
        
        
    }
    /**
     * Case-insensitive membership test; a null name throws on the first comparison unless the list
     * is empty.
     */
    public boolean isOnline( String name , Vector currentOnline ) {
        System.out.println("Name to test ="+name);
        for( int i=0 ; i < currentOnline.size() ; i++ ) {
            if(name.equalsIgnoreCase( (String) currentOnline.get(i))){
                return true ;
            }
            
        }
        System.out.println( " isOnline "+name+"false");
        
        return false ;
    }
    
    /**
     * Builds and shows the sign-in window, then connects from the main thread; runClient blocks in
     * its address dialog until it connects or the user cancels.
     */
    public static void main(String args[]){
        Client cm = new Client();
        
        cm.runClient();
        
    }
    
    
}
