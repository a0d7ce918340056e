/*
 * Runs a Swing console for a chat server that accepts TCP connections on port 4000, hands each
 * socket to a User thread, and relays XML DOM documents between connected users. Connected users
 * are tracked in three Vectors (onlineUsers holds User objects, loginList holds names, IPUsers
 * holds addresses) plus a DOM tree rooted at <users>; removal code depends on the three Vectors
 * staying index-aligned. addUser appends to all of them and rebuilds the name and IP lists from
 * the DOM, while removeUser and checkOnlinestatus drop the same index from each Vector and delete
 * the matching <user> element. sendMessage logs each routed document and forwards it to the user
 * named in its "to" attribute; updateUsers, sendAlertToUser, shutdownAlert and notifyDisconnect
 * build small documents and push them through User.send. All buttons and menu items share one
 * ItemHandler, which dispatches on the action-command text.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The frame is both the console window and the shared registry of connected users; User threads
 * are given a reference to it when runServer accepts a socket.
 */
public class Server extends JFrame { //Server Class Implementation

  private JLabel status,login,enterAlert,IPAdress;
  /**
   * display is the activity log, written only through append; alertEdit holds the text that the
   * alert actions send.
   */
  public JTextArea display,alertEdit; //Manage Server connection
  /**
   * Row i of loginUser and row i of IPList describe the same user, because both are fed from
   * loginList and IPUsers, which are filled in the same order.
   */
  public  JList loginUser,IPList;

  //listofUsers
  private Vector onlineUsers,loginList,IPUsers;

  //Xml Document :USER
  private DocumentBuilderFactory factory;
  private DocumentBuilder builder;
  /**
   * Holds <users><user userIP="...">name</user>...</users>; it is created by initUsers and changed
   * by addUser, removeUser and checkOnlinestatus.
   */
  private Document users;

  //Look&Feel
  private UIManager.LookAndFeelInfo[] changeInterface;
  private JPanel loginPanel,alertPanel,controlPanel,userPanel,buttonPanel,actionPanel,textPanel,labelPanel;
  private JButton sendToUser,sendToALL,disconnect,shutdown;

  //Menue
  private JMenuBar bar;
  private JMenu option,LookFeel,help;
  private JMenuItem disconnectItem,shutdownItem,sendToAllItem,sendToUserItem,look1Item,look2Item,look3Item,aboutProgram;
 private int index;
 /**
  * Reused by updateGUI to stamp each log line with the current time.
  */
 private Date date;
 /**
  * Set by ItemHandler around its removeUser call so that removeUser sends a disconnect notice to
  * the client before dropping it; removeUser also resets it.
  */
 private boolean fromserver;
 /**
  * Kept as a field so updateGUI can move its scrollbar to the bottom after each append.
  */
 private JScrollPane displayScroll;
    public Server() //defult constructor
  {

    super("Server"); //title
    Color backgroundColor=new Color(140,170,230);
    Color buttonColor=new Color(100,135,220);
    Color menueColor=new Color(0,51,153);
    try
    {

        // Picks the second installed look-and-feel. Which one that is depends on the JVM's
        // installed list; any failure only shows a dialog, and construction carries on with the
        // default.
        changeInterface = UIManager.getInstalledLookAndFeels();
        UIManager.setLookAndFeel(changeInterface[1].getClassName());
        // getFrame returns this frame, so the whole component tree is refreshed.
        SwingUtilities.updateComponentTreeUI(this.getFrame());
    }
    catch(Exception e)
    {
            JOptionPane.showMessageDialog(null,"Error :"+e);
            e.printStackTrace();
    }

   // One handler serves every button and menu item. It chooses the action by label text, so
   // changing a label means changing the matching string in ItemHandler too.
   ItemHandler  handler=new ItemHandler();
    Container c=getContentPane();
    // Three equal columns, filled in the order they are added: the log, then the user lists and
    // controls, then the alert editor.
    c.setLayout(new GridLayout(1,3,5,5));

    //Initialize the User Panel
    loginPanel=new JPanel(new BorderLayout());
    loginPanel.setBackground(backgroundColor);
    controlPanel=new JPanel(new GridLayout(2,1)); //Containe jbutton
    controlPanel.setBackground(backgroundColor);
    userPanel=new JPanel(new BorderLayout()); //containe jpanels
    userPanel.setBackground(backgroundColor);
    alertPanel=new JPanel(new BorderLayout()); //Panel alert
    alertPanel.setBackground(backgroundColor);
    buttonPanel=new JPanel(new GridLayout(2,1)); //containe jbuttons
    buttonPanel.setBackground(backgroundColor);
    actionPanel=new JPanel(new BorderLayout()); //status and display panel
    actionPanel.setBackground(backgroundColor);
    labelPanel=new JPanel(new GridLayout(1,2)); //Containe jlabels
    labelPanel.setBackground(backgroundColor);
    // The name list and the IP list sit side by side with a 5-pixel gap.
    textPanel=new JPanel(new GridLayout(1,2,5,5)); //containe jlists
    textPanel.setBackground(backgroundColor);
    status=new JLabel("Status");//status label
    status.setBackground(backgroundColor);
    IPAdress=new JLabel("IP Adress :");
    IPAdress.setBackground(backgroundColor);
    login=new JLabel("login User :"); //login label
    login.setBackground(backgroundColor);
    labelPanel.add(login);
    labelPanel.add(IPAdress);
    enterAlert=new JLabel("Enter Alert");
    actionPanel.add(status,BorderLayout.NORTH); // Panel ,label

    display=new JTextArea(); //DISPLAY TEXT
    loginUser=new JList();
    IPList=new JList();
    loginUser.setVisibleRowCount(10);
    textPanel.add(loginUser); //Text panel
    textPanel.add(IPList);//Text panel

    alertEdit=new JTextArea();//alert text

    display.setLineWrap(true);
    // The log is read-only for the operator; only append calls change it.
    display.setEditable(false);
    display.setAutoscrolls(true);
    display.setWrapStyleWord(true);


    alertEdit.setLineWrap(true);
    alertEdit.setWrapStyleWord(true);



    displayScroll=new JScrollPane(display);
    displayScroll.setAutoscrolls(true);

    actionPanel.add(displayScroll,BorderLayout.CENTER); //Display jtextarea

        //Initialize Display
    display.append("Server Listening...\n");



    c.add(actionPanel);
    /*------------------Panel Added to the first column in Grid---------------------*/
    c.setBackground(backgroundColor);


    disconnect=new JButton("Disconnect User");
    disconnect.setBackground(buttonColor);
    disconnect.setForeground(Color.white);
    disconnect.addActionListener(handler);



    // ItemHandler compares this exact label text, ignoring case, so both must change together.
    shutdown=new JButton("Shudtown Server");
    shutdown.setBackground(buttonColor);

    shutdown.setForeground(Color.white);
    shutdown.addActionListener(handler);



    controlPanel.add(disconnect);
    controlPanel.add(shutdown);

    userPanel.add(controlPanel,BorderLayout.SOUTH);
    userPanel.add(labelPanel,BorderLayout.NORTH);
    userPanel.add(textPanel,BorderLayout.CENTER);



    c.add(userPanel);
    /*-------------------Added to the Second Column in grid----------*/

    sendToUser=new JButton("Send Alert TO User");

    sendToUser.setBackground(buttonColor);
    sendToUser.setForeground(Color.white);
    sendToUser.addActionListener(handler);


    sendToALL=new JButton("Send Alert TO ALL User");

    sendToALL.setBackground(buttonColor);
    sendToALL.setForeground(Color.white);
    sendToALL.addActionListener(handler);


    buttonPanel.add(sendToUser);
    buttonPanel.add(sendToALL);

    alertPanel.add(enterAlert,BorderLayout.NORTH);
    alertPanel.add(buttonPanel,BorderLayout.SOUTH);
    alertPanel.add(new JScrollPane(alertEdit),BorderLayout.CENTER);



    c.add(alertPanel);

    /*--------------Added to the Third column in grid-----------*/

    bar=new JMenuBar();
    setJMenuBar(bar);
    option=new JMenu("Option");
    option.setBackground(menueColor);
    option.setForeground(Color.white);

    LookFeel=new JMenu("Look&Feel");
    LookFeel.setBackground(menueColor);
    LookFeel.setForeground(Color.white);


    disconnectItem=new JMenuItem("Disconnect User");
    disconnectItem.addActionListener(handler);


    shutdownItem=new JMenuItem("Shudtown Server");
    shutdownItem.addActionListener(handler);


    // Dispatch follows the label text, not the field name, so this item triggers the single-user
    // alert.
    sendToAllItem=new JMenuItem("Send Alert TO User");
    sendToAllItem.addActionListener(handler);


    // Likewise, this item's text routes it to the send-to-all branch.
    sendToUserItem=new JMenuItem("Send Alert TO ALL User");
    sendToUserItem.addActionListener(handler);


    // The CDE, MAC and Windows items select installed look-and-feel indexes 0, 1 and 2 in
    // ItemHandler.
    look1Item=new JMenuItem("CDE");
    look1Item.addActionListener(handler);


    look2Item=new JMenuItem("MAC");
    look2Item.addActionListener(handler);


    look3Item=new JMenuItem("Windows");
    look3Item.addActionListener(handler);


    option.add(sendToAllItem);
    option.add(sendToUserItem);
    option.addSeparator();
    option.add(disconnectItem);
    option.add(shutdownItem);

    LookFeel.add(look1Item);
    LookFeel.add(look2Item);
    LookFeel.add(look3Item);
    // Closing the window broadcasts a ShutdownServer document to every online user and disposes
    // the frame. It then pauses two seconds before ending the JVM.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        try
        {
            shutdownAlert();
            Thread.sleep(2000);
            System.exit(0);
        }
        catch(Exception ex)
        {
            JOptionPane.showMessageDialog(null,ex.toString());
            ex.printStackTrace();

        }
      }//ends windowClosing
    }//end WindowAdaptor
    );
    bar.add(option);
    bar.add(LookFeel);

    bar.setBackground(menueColor);



    // The window is sized to fill the whole screen.
    setSize(Toolkit.getDefaultToolkit().getScreenSize());
    loginUser.setBackground(Color.white);
    IPList.setBackground(Color.white);
    display.setBackground(Color.white);
    alertEdit.setBackground(Color.white);



    help=new JMenu("Help");
    help.setBackground(menueColor);
    help.setForeground(Color.white);
    aboutProgram=new JMenuItem("About...");
    help.add(aboutProgram);
    aboutProgram.addActionListener(handler);

    bar.add(help);


    show(); //show the window
    //initialize the XML
    try
    {
        // Every method that builds a document uses this builder, including initUsers below, so it
        // must be created before the users document.
        factory=DocumentBuilderFactory.newInstance();
        builder=factory.newDocumentBuilder();
    }
    catch(ParserConfigurationException pce)
    {
        JOptionPane.showMessageDialog(null,pce.toString());
        pce.printStackTrace();
    }
    catch(Exception e)
    {
        JOptionPane.showMessageDialog(null,e.toString());
        e.printStackTrace();
    }

    //initialize users list
    loginList=new Vector();
    // The Vectors and the users document must exist before runServer starts accepting connections,
    // because addUser, findUserIndex and the other list methods read them.
    IPUsers=new Vector();
    onlineUsers=new Vector(); //Vector of connected users
    //Initialize users document
    users=initUsers();

  }//End Server Constructor

  //Wait for connections from user
  //implement connections
  public void runServer()
  {
    try
    {
        // Listens on port 4000 with a backlog of 10 pending connections.
        ServerSocket server=new ServerSocket(4000,10);
      // The loop never exits normally. Each accepted socket gets its own User thread, which is
      // given this server so it can call back into it.
      while(true)
      {
        Socket clientSocket=server.accept();
        display.append("\nConnection received from: "+clientSocket.getInetAddress().getHostName());
        User newUser=new User(clientSocket,this); //New User thread...

        newUser.start(); //Start new Thread
      }//end while
    }//end
    catch(IOException e)
    {  JOptionPane.showMessageDialog(null,e.toString());
         e.printStackTrace();
        // An I/O failure while binding or accepting ends the process with status 1.
        System.exit(1);

    }//end catch
  }//end RunServer


    private Document initUsers() //glue the Dom tree
    {
        // Creates a new document whose only node is an empty <users> root element.
        Document init=builder.newDocument();
        init.appendChild(init.createElement("users")); //Dom element
        return init; //return root==users
    }

    public void updateGUI(String s)
    {
            date=new Date();
            // The time uses the Date getters with no zero padding, so 9:05:03 is printed as
            // "9:5:3".
            display.append("\n"+s+" "+date.getHours()+":"+date.getMinutes()+":"+date.getSeconds());
            // Moving the scrollbar to its maximum keeps the newest log line in view.
            displayScroll.getVerticalScrollBar().setValue(displayScroll.getVerticalScrollBar().getMaximum());

    }
    //accessor method to return the userlist
    public Document getUsers()
    {
        return users;
    }
    //add a new Xml user to the xml document
    //<users><user userIP="ipadress">user</user>
    public void addUser(User newUserThread)
    {
            // A null thread is ignored, and no lists change.
            if(newUserThread!=null)
            {
                String userName=newUserThread.getUsername(); //New user Name
                String IP=newUserThread.getUserIP();
                updateGUI("Received "+userName+" user at ");

                // The login update goes to onlineUsers before the newcomer is appended, so the new
                // user is not sent a notice about itself.
                updateUsers(userName,"login"); //send Message to all User who log in


                //load the root <users> element
                Element usersRoot=users.getDocumentElement();
                //create a new user element
                Element newUser=users.createElement("user");

                //add attribute to the new user
                newUser.setAttribute("userIP",IP);
                //put the userName as the value of the element
                newUser.appendChild(users.createTextNode(userName));
                //append the new user to the users root element
                usersRoot.appendChild(newUser);

                //UPDATE THe JList
                onlineUsers.addElement(newUserThread); //new user thread connected
                //upadte login jlist
                loginList.clear();
                // Both lists are rebuilt from the DOM in document order. For example, after alice,
                // bob and carol join, loginList is [alice, bob, carol] and IPUsers holds their
                // userIP attributes in the same order, which matches the order of onlineUsers.
                IPUsers.clear();
                NodeList userElts=users.getDocumentElement().getElementsByTagName("user");
                int numberOfUsers=userElts.getLength();
                for (int i=0;i<numberOfUsers;i++)
                {
                    // The first child of each <user> element is the text node that holds the user
                    // name.
                    String currentUser=userElts.item(i).getFirstChild().getNodeValue();
                    loginList.addElement(currentUser);
                    Element targetip = (Element)userElts.item(i);
                    String s=targetip.getAttribute("userIP");
                    IPUsers.addElement(s);
                }
                // Passing the Vectors replaces the whole content of each JList.
                loginUser.setListData(loginList);
                IPList.setListData(IPUsers);
            }
    }


  /**
   * Logs routed documents by root tag and forwards each one to the user named in its "to"
   * attribute.
   */
  public void sendMessage(Document message)
  {
    //must find who is the destination
    if(message!=null)
    {
        Element root=message.getDocumentElement(); //document Element
        String type=root.getTagName(); //root Elemnt QName
        String from=root.getAttribute("from"); //who receive from
        String to=root.getAttribute("to");  //who receive to
        // The index is -1 when "to" is missing or blank, or when no online user has that name. In
        // that case the document is only logged.
        int index=findUserIndex(to); //which user

        //update the GUI
        if(type.equals("message"))
        {
            // The root tag name chooses the log wording; "from" and "to" are taken from the root's
            // attributes.
            updateGUI("\nReceived message To: "+to+",  From: "+from); // Te To User and From user

        }
        /************ sound conversation***************************/
        else if(type.equals("SoundConversation"))//start sound conversation
        {
            updateGUI("\nSound Conversation Notify To: "+to+",  From: "+from); // Te To User and From user
        }
         else if(type.equals("VideoConversation"))//start video conversation
        {
            updateGUI("\nVideo Conversation Notify To: "+to+",  From: "+from); // Te To User and From user
        }

        else if(type.equals("accept"))
        {
            // For accept and notaccept, the root's "type" attribute picks the wording, ignoring
            // case. Any other value is logged as media transmission.
            if(root.getAttribute("type").equalsIgnoreCase("SoundConversation"))//start sound conversation
            {
            updateGUI("\nSound Conversation Accepted To: "+to+",  From: "+from); // Te To User and From user

            }
            else if(root.getAttribute("type").equalsIgnoreCase("VideoConversation"))//start video conversation
            {
            updateGUI("\nVideo Conversation Accepted To: "+to+",  From: "+from); // Te To User and From user

            }
            else updateGUI("\nMedia Transmitting Accepted To: "+to+",  From: "+from); // Te To User and From user

        }
        else if(type.equals("notaccept"))
        {
            if(root.getAttribute("type").equalsIgnoreCase("SoundConversation"))//start sound conversation
            {
            updateGUI("\nSound Conversation Not Accepted To: "+to+",  From: "+from); // Te To User and From user

            }
            else if(root.getAttribute("type").equalsIgnoreCase("VideoConversation"))//start video conversation
            {
            updateGUI("\nVideo Conversation Not Accepted To: "+to+",  From: "+from); // Te To User and From user

            }
            else updateGUI("\nMedia Transmitting Not Accepted To: "+to+",  From: "+from); // Te To User and From user

        }
        else  if(type.equals("stopSoundConversation"))//stop sound conversation
        {
            updateGUI("\nSound Conversation Stopped To: "+to+",  From: "+from); // Te To User and From user
        }
        else  if(type.equals("stopVideoConversation"))//stop video conversation
        {
            updateGUI("\nVideo Conversation Stopped To: "+to+",  From: "+from); // Te To User and From user
        }
         /******************Transmit Media******************/
        else  if(type.equals("mediaTransmit"))//start media transmitting
        {
            updateGUI("\nMedia Transmitting Notify To: "+to+",  From: "+from); // Te To User and From user
        }
         else  if(type.equals("stopTransmitMedia"))//stop media transmitting
        {
            updateGUI("\nMedia Transmitting stopped To: "+to+",  From: "+from); // Te To User and From user
        }
       // Forwarding does not depend on the tag. A document with an unrecognised root tag is still
       // forwarded when "to" names an online user; it is just not logged.
       if(index!=-1)
        {

            // The index came from findUserIndex on this same Vector, so it points at the named
            // receiver.
            User receiver=(User)onlineUsers.elementAt(index); //get the user from the index
            if(receiver!=null)
                receiver.send(message);
        }
    }
  }

  //send update messages to all users
  public void updateUsers(String userName,String type)
  {
    //create the updade Document
        Document doc=builder.newDocument();
        // Builds <update type="..."><user>name</user></update>; type is "login" from addUser and
        // "logout" from removeUser.
        Element root=doc.createElement("update");
        Element userElt=doc.createElement("user");
        doc.appendChild(root);
        root.setAttribute("type",type);
        root.appendChild(userElt);
        userElt.appendChild(doc.createTextNode(userName));

        //send the update Document to all online users
        for(int i=0;i<onlineUsers.size();i++)
        {
            // The same document instance is passed to every online user.
            User receiver=(User)onlineUsers.elementAt(i);
            receiver.send(doc);
        }
        // The log line reads "Send notify to all user bob's logout" for userName bob and type
        // logout.
        updateGUI("Send notify to all user "+userName+"'s "+type);
    }
 //send update messages to the given users
 public void updateUsers(String userName,String type,Vector currentOnlineUser)
  {
        // Builds the same update document as the two-argument form, but sends it only to the Users
        // in the passed Vector; onlineUsers is not read or changed.
        System.out.println("+++++++++updateUsers currentOnlineUser++++++++"+currentOnlineUser.size());
        Document doc=builder.newDocument();
        Element root=doc.createElement("update");
        Element userElt=doc.createElement("user");
        doc.appendChild(root);
        root.setAttribute("type",type);
        root.appendChild(userElt);
        userElt.appendChild(doc.createTextNode(userName));
        for(int i=0;i<currentOnlineUser.size();i++)
        {
            User receiver=(User)currentOnlineUser.elementAt(i);
            System.out.println("+++++++++updateUsers  to getUsername ++++++++"+receiver.getUsername());
            receiver.send(doc);
        }
        updateGUI("Send notify to all user "+userName+"'s "+type);
    }
  //find a given user (by userName)
  public int findUserIndex(String userName)
  {
    // A null or blank name returns -1. Otherwise the match is exact and case-sensitive, and the
    // first matching index is returned.
    if ((userName==null) || (userName.trim().equalsIgnoreCase("")))
            return -1; //user name obligatory
    for(int i=0;i<onlineUsers.size();i++)
    {
        User current=(User)onlineUsers.elementAt(i); //get User
         if(current.getUsername().equals(userName))
        {
            return i;
        }
    }
    return -1; //user not found
  }//end find

  //remove a given user
  public void removeUser(String userName)
  {
    // A null or blank name returns at once; this covers the Disconnect action when no row is
    // selected.
    if((userName==null) || (userName.trim().equalsIgnoreCase("")))
      return; //user Name obligatory
    int index=findUserIndex(userName);
    // When the removal was started from the console, the client is told to disconnect while its
    // index is still valid, before it is dropped from the lists.
    if (fromserver && index!=-1)
    {
        notifyDisconnect(index);
        fromserver=false;
    }
    if(index!=-1) //user found
    {

        // The same index is removed from all three Vectors, so the names and IPs stay aligned with
        // the User objects.
        onlineUsers.removeElementAt(index);//remove from list
        loginList.removeElementAt(index); //remove from login JList
        IPUsers.removeElementAt(index);  //remove from IP JList
        repaint();

      // The DOM entry is located separately, by comparing the text of each <user> element with the
      // name.
      NodeList userElements=users.getDocumentElement().getElementsByTagName("user");
      for(int i=0;i<userElements.getLength();i++)
      {
        String str=userElements.item(i).getFirstChild().getNodeValue();
        if(str.equals(userName))
        {
          //remove from xml
          users.getDocumentElement().removeChild(userElements.item(i));
        }
      }
      // The logout broadcast comes after the removal, so the removed user is not among its
      // receivers.
      updateGUI("Removed user: "+userName);
      //send updade info to all users
      updateUsers(userName,"logout");
    }

  }//End remove



  /**
   * A type of exactly "ALL" (case-sensitive) sends to everyone. Any other value sends only to the
   * user selected in the login list; the text is wrapped in an <Alert> root element.
   */
  public void sendAlertToUser(String text,String type)
  {
    //create xml document
    Document alert=builder.newDocument();
    Element root=alert.createElement("Alert");
    root.appendChild(alert.createTextNode(text));
    alert.appendChild(root);

    if(type.equals("ALL"))
    {
        //send message to all users
        for(int i=0;i<onlineUsers.size();i++)
        {
            User receiver=(User)onlineUsers.elementAt(i); //user object
            receiver.send(alert);
        }
    }
    else
    {
        // The target is taken from the JList selection, not from an argument. Every online user
        // whose name equals the selection receives the alert.
        if (loginList.size()>0) 
        {        
            String name=(String)loginUser.getSelectedValue();
            if (name!=null && !"".equalsIgnoreCase(name.trim()))
            {
                for(int i=0;i<onlineUsers.size();i++)
                {
                    User receiver=(User)onlineUsers.elementAt(i); //user object
                    if(receiver.getUsername().equals(name))
                    {
                        receiver.send(alert);
                    }
                }
            }
        }
    }
    // The editor is cleared on every path, including when no alert was sent because nothing was
    // selected.
    alertEdit.setText("");
  }//end send alert

  public  void shutdownAlert()
  {
    //create xml document
    Document alert=builder.newDocument();
    // The shutdown notice is an empty <ShutdownServer/> document with no attributes.
    Element root=alert.createElement("ShutdownServer");
    alert.appendChild(root);

    //send message to all users
    for(int i=0;i<onlineUsers.size();i++)
    {
        User receiver=(User)onlineUsers.elementAt(i); //user object
        receiver.send(alert);
    }
    if(onlineUsers.size()>1)
    onlineUsers.clear();
    // Disposing the frame closes the console window; it does not close the listening socket.
    this.dispose();
  }//end shutdown

  /**
   * Returns this frame. Inside ItemHandler, "this" would be the handler, so it uses this method to
   * reach the frame.
   */
  public Component getFrame()
  {
      return this;
  }
  
    /**
     * The index must be valid in onlineUsers. The method only sends an empty
     * <disconnectFromServer/> document; the caller still has to remove the user.
     */
    public void notifyDisconnect(int index) 
    {
        User user=(User)onlineUsers.elementAt(index);

        Document doc=builder.newDocument();
        Element root=doc.createElement("disconnectFromServer");
        doc.appendChild(root);
        user.send(doc);

    }//Ends notifyDisconnect  

  public static void main(String[] args)
  {
    Server ms=new Server();
    // Adds a second closing listener, which ends the JVM.
    ms.addWindowListener(
    new WindowAdapter()
    {
      //switches program off when window is closed
      public void windowClosing(WindowEvent e)
      {
        System.exit(0);
      }//end windowClosing
    }//end windowAdapter
    );

    // runServer blocks the main thread forever in its accept loop, so nothing after this call
    // runs.
    ms.runServer();
  }//end main
/**
 * Shared listener that maps label text to actions.
 */
private class ItemHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // The frame is fetched once and passed to updateComponentTreeUI in the CDE branch.
                Component frame=getFrame();//get the frame
                // Labels are compared ignoring case, so a button and a menu item with the same
                // text reach the same branch.
                if( e.getActionCommand().equalsIgnoreCase("Send Alert TO User"))
                {
                    sendAlertToUser(alertEdit.getText(),"some"); //Some or All user receive the alert

                }//end send to user

                else if( e.getActionCommand().equalsIgnoreCase("Send Alert TO ALL User"))
                {
                   sendAlertToUser(alertEdit.getText(),"ALL");
                }//end send to all

                else if( e.getActionCommand().equalsIgnoreCase("Disconnect User"))
                {
                // The flag makes removeUser notify the selected client before dropping it; with no
                // selection, removeUser returns early.
                fromserver=true;
                removeUser((String)loginUser.getSelectedValue());
                fromserver=false;
                }//end disconnect

                else if( e.getActionCommand().equalsIgnoreCase("Shudtown Server"))
                {
                shutdownAlert();
                // Waits two seconds after the shutdown broadcast before exiting.
                Thread.sleep(2000);
                System.exit(0);
                }//end shutdown

                else if( e.getActionCommand().equalsIgnoreCase("CDE"))
                {
                changeInterface=UIManager.getInstalledLookAndFeels();
                // Index 0 of the installed look-and-feels. If fewer entries are installed than an
                // index needs, the array access throws, and the catch below shows the error in a
                // dialog.
                UIManager.setLookAndFeel(changeInterface[0].getClassName());
                SwingUtilities.updateComponentTreeUI(frame);
                loginUser.setBackground(Color.white);
                IPList.setBackground(Color.white);
                display.setBackground(Color.white);
                alertEdit.setBackground(Color.white);
                // Button text is kept white after the switch, matching the colour set when the
                // buttons were made.
                setAllButtonForeground(Color.white);
                }

                else if( e.getActionCommand().equalsIgnoreCase("MAC"))
                {
                changeInterface=UIManager.getInstalledLookAndFeels();
                 UIManager.setLookAndFeel(changeInterface[1].getClassName());
                SwingUtilities.updateComponentTreeUI(getFrame());
                loginUser.setBackground(Color.white);
                IPList.setBackground(Color.white);
                display.setBackground(Color.white);
                alertEdit.setBackground(Color.white);
                setAllButtonForeground(Color.white);
                }
                else if( e.getActionCommand().equalsIgnoreCase("Windows"))
                {
                changeInterface=UIManager.getInstalledLookAndFeels();
                UIManager.setLookAndFeel(changeInterface[2].getClassName());
                SwingUtilities.updateComponentTreeUI(getFrame());
                loginUser.setBackground(Color.white);
                IPList.setBackground(Color.white);
                display.setBackground(Color.white);
                alertEdit.setBackground(Color.white);
                // The third look-and-feel gets black button text instead of white.
                setAllButtonForeground(Color.black);
                }
                else if(e.getActionCommand().equalsIgnoreCase("About..."))
                {
                    // A new About window is built on each click; nothing is cached between clicks.
                    JFrame about=new JFrame("About Program");
                    about.setBackground(new Color(140,170,230));
                    JPanel okPanel=new JPanel(new FlowLayout());
                     JPanel aboutProgrammer=new JPanel();
                    aboutProgrammer.setBackground(new Color(140,170,230));

                    JTextArea area=new JTextArea("Chat Messenger Version 2.0\n   powered by Jane Doe\n        for more information\n     support@messenger.example\n       www.messenger.example\n    CopyRight(c) 2001-2004");
                    area.setEditable(false);
                    area.setFont(new Font("sansserif",Font.BOLD|Font.ITALIC,16));
                    area.setBackground(new Color(140,170,230));
                    aboutProgrammer.add(area);
                    Container cont=about.getContentPane();
                    cont.setBackground(new Color(140,170,230));
                    cont.add(aboutProgrammer,BorderLayout.CENTER);
                    JButton ok=new JButton("OK");
                    ok.setBackground(new Color(100,135,220));
                    okPanel.setBackground(new Color(140,170,230));
                    okPanel.add(ok);
                    cont.add(okPanel,BorderLayout.SOUTH);
 System.out.println("---reached----");
                // The image resources are looked up from the root of the classpath.
                Icon icon=new ImageIcon(getClass().getResource("/images/besm.gif")); //the image
 System.out.println("---reached2----");
                JLabel welcomelabel=new JLabel(icon); //getting the image
                welcomelabel.setBackground(new Color(140,170,230));
                Icon sadaicon=new ImageIcon(getClass().getResource("/images/sada.gif")); //the image
                JLabel sadalabel=new JLabel(sadaicon);
                cont.add(sadalabel,BorderLayout.WEST);
                cont.add(welcomelabel,BorderLayout.NORTH);
                ok.addActionListener(new ActionListener()
                {
                  public void actionPerformed(ActionEvent e)
                  {
                    // Only the About window is disposed; the server keeps running.
                    about.dispose();
                    }
                });
                    about.setSize(400,280);
                    about.show();
                }
            }
            catch(Exception ex)
            {
                // Any exception from any branch is shown in a dialog and printed, not rethrown, so
                // the handler stays registered.
                JOptionPane.showMessageDialog(null,ex);
                ex.printStackTrace();

            }
        }
    }

 /**
  * Changes the text colour of the four action buttons only; the menus keep their own colours.
  */
 public void setAllButtonForeground(Color color)
 {
     sendToUser.setForeground(color);
     sendToALL.setForeground(color);
     disconnect.setForeground(color);
     shutdown.setForeground(color);
 }

  /**
   * Pings each user, collects those that fail, and then removes them in a second pass, so no
   * Vector shrinks while the first loop walks it.
   */
  public void checkOnlinestatus()
  {
      Document ping=builder.newDocument();
      Element root=ping.createElement("ping");
      ping.appendChild(root);
      Vector offline = new Vector();
      System.out.println("OnlineTest ========");
      for(int i=0;i<onlineUsers.size();i++)
      {
          User user=(User)onlineUsers.elementAt(i);
          boolean status=user.ping(ping);
          // A false result from User.ping marks the user as offline.
          if(!status)
          {
            System.out.println("User name "+user.getUsername()+" not online");
            offline.add(user);
          }
      }
      System.out.println("offline size = "+offline.size());
      for (int j=0;j<offline.size();j++)
      {
          User offlineUser=(User)offline.get(j);
          // The index is looked up again because earlier removals in this loop shift positions.
          // For example, after index 1 is removed, the user that was at 3 is now at 2.
          int index=findUserIndex(offlineUser.getUsername());

        if(index!=-1) //user found
        {
            System.out.println("send logout user = "+offlineUser.getUsername() +"from checkOnlinestatus");
            // Unlike removeUser, no logout update is broadcast here.
            onlineUsers.removeElementAt(index);//remove from list
            loginList.removeElementAt(index); //remove from login JList
            IPUsers.removeElementAt(index);  //remove from IP JList
            repaint();

            NodeList userElements=users.getDocumentElement().getElementsByTagName("user");
            for(int i=0;i<userElements.getLength();i++)
            {
                String str=userElements.item(i).getFirstChild().getNodeValue();
                if(str.equals(offlineUser.getUsername()))
                {
                //remove from xml
                users.getDocumentElement().removeChild(userElements.item(i));
                }
            }
            updateGUI("Removed user: "+offlineUser.getUsername());
        }//End of index != -1

      }
     // When at least one user was dropped, each remaining client receives the full <users>
     // document instead of a logout update.
     if(offline.size()>0)
      sendOnlineUser();
  }// end of check online status

    /**
     * Sends the whole users document to every online user, pausing 500 ms before and after each
     * send, so three users take about three seconds. Interruptions during the pauses are ignored.
     */
    public void sendOnlineUser() 
    {

        System.out.println("====in sendOnlineUser====");
        for(int i=0;i<onlineUsers.size();i++)
        {
            User user=(User)onlineUsers.get(i);
            System.out.println("====in sendOnlineUser Send===="+user.getUsername());
            try
            {
                Thread.sleep(500);
            }
            catch(Exception ex)
            {}
            user.send(getUsers());
            try
            {
                Thread.sleep(500);
            }
            catch(Exception ex)
            {}
        }

    }//end sendOnlineUser


}
