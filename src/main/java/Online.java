/*
 * Buddy-list window for the signed-in user. It fills a list from the users XML document held by
 * the Client, leaving out the owner's own name, and opens a Conversation when a name is
 * double-clicked and the Client finds no existing conversation with that user. add, remove and
 * clearOnLineUser keep the onlineUsers vector and the displayed JList in step by resetting the
 * list data after each change. Disconnecting sends a disconnect document through the Client, stops
 * listening, swaps which of Disconnect and Close is enabled and empties the list. Menus also
 * switch the installed look and feel by position and open an About window.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Online extends JFrame {
    /**
     * Provides the users document, the conversation lookup and message sending, and is assigned
     * before the user list is read from it.
     */
    private Client client;
    public JLabel statusLabel;
    // a list for the users currently 
    // online (except for this user)
    private JList usersList;
    private String user;
    /**
     * Holds names as Strings in display order, so an index taken from usersList maps straight to
     * an element here.
     */
    public Vector onlineUsers;
    private JMenuBar bar;
    public JMenuItem disconnect;
    public JMenuItem close;
    public JMenuItem look1Item;   
    public JMenuItem look2Item;
    public JMenuItem look3Item;
    
   
    public JMenuItem aboutProgram;
    private JMenu option;
    private JMenu LookFeel;
    private JMenu help;
    
    private ItemHandler handler;
    
    /**
     * Installed look-and-feel entries, fetched again before each switch and indexed by fixed
     * position.
     */
    private UIManager.LookAndFeelInfo[] changeInterface;
    // Constructor. Create the GUI	
    public Online(String name, Client mc) {
        // Lets user see who is signed in   
        super(name+"'s Buddy List");
        Color backgroundColor=new Color(140,170,230);
        Color buttonColor=new Color(100,135,220);
        Color menueColor=new Color(0,51,153);
        
       
     try{
        changeInterface=UIManager.getInstalledLookAndFeels();   
        // Entry 1 of the installed list is applied before any component is built. Any failure is
        // shown in a dialog and construction continues with the current look and feel.
        UIManager.setLookAndFeel(changeInterface[1].getClassName());
        SwingUtilities.updateComponentTreeUI(getFrame());
       }
       catch(Exception e){
        
               JOptionPane.showMessageDialog(this,"Error :"+e);
               e.printStackTrace();
        
       }
        // save the links to the arguments		
        client = mc;
        user = name;    
        // fill the panel with the needed elements
        Container c = getContentPane();
        statusLabel = new JLabel("Users Online:");
        c.add(statusLabel, BorderLayout.NORTH);            
        // fill the vector with the users 
        // from the users XML document
        NodeList userElts = client.getUsers().getDocumentElement().getElementsByTagName("user");
        int numberOfUsers = userElts.getLength();
        onlineUsers = new Vector(numberOfUsers);
        for (int i=0; i< numberOfUsers; i++) {
            // Each user element's first child is taken as the name text. The owner test ignores
            // case, so with owner "amy" a listed "AMY" is also left out.
            String currentUser = userElts.item(i).getFirstChild().getNodeValue();
            // add all the users except this one
            if (!currentUser.equalsIgnoreCase(user)) {
                onlineUsers.addElement(currentUser);
            }
        }               
        // The list is built from the vector, but later edits to onlineUsers appear only after
        // setListData is called again.
        usersList=new JList(onlineUsers);
        usersList.setBackground(Color.white);
        // Single selection keeps getSelectedIndex tied to the one row that was clicked.
        usersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // create a listener that waits for clicks on the 
        //list
        MouseListener usersListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // getSelectedIndex returns -1 when nothing is selected, and the check below
                // rejects that.
                int selectedIndex = usersList.getSelectedIndex();
                // if a double-click
                if ( (e.getClickCount()== 2) && (selectedIndex>=0) ){
                    // open up the message window for
                    // the user who was clicked on
                    initiateMessage(selectedIndex);
                }
            } // end mouseClicked
        }; // end object listener
        
        // register the listener
        usersList.addMouseListener(usersListener);
        c.add(new JScrollPane(usersList), BorderLayout.CENTER);
        c.setBackground(backgroundColor);
        
        bar=new JMenuBar();
        
        setJMenuBar(bar);
        
        // Disconnect Menue
        
        option =new JMenu("Option");
        option.setBackground(menueColor);
        option.setForeground(Color.white);
        disconnect=new JMenuItem("Disconnect");
        disconnect.setMnemonic('D');
    
        disconnect.addActionListener(
                new ActionListener(){ // anonymous inner class
                    public void actionPerformed(ActionEvent e) {
                        // The menu item runs the same disconnectUser that closing the window uses
                        // while still connected.
                        disconnectUser();
                        
                    }
                }
        ); 
        
        option.add(disconnect);
        
        // Close Menue
       
        close=new JMenuItem("Close");
        // Close starts disabled and is enabled only by disconnectUser, so after a disconnect Close
        // is the usable item.
        close.setEnabled(false);
       
        bar.add(option);
        option.addSeparator();  
        option.add(close);
        close.addActionListener(
                new ActionListener(){ // anonymous inner class
                    public void actionPerformed(ActionEvent e) {
                        
                        // Close ends the JVM directly without sending anything to the server.
                        System.exit(0);
                        
                    }
                }
        );  
        
        addWindowListener(
                new WindowAdapter(){//anonymous inner class
                   public void windowClosing(WindowEvent e) {
                    
                    try{
                       
                       // An enabled Disconnect item means the user has not disconnected yet, so
                       // the disconnect message is sent first and the thread waits one second
                       // before exiting.
                       if(disconnect.isEnabled()){
                            disconnectUser(); 
                            
                            Thread.sleep(1000);     
                            
                            System.exit(0);
                            
                        }
                        else{
                                System.exit(0); 
                           
                             }
                    }
                    catch(Exception ex){
                        
                         // If disconnectUser or the sleep throws, the exit is skipped and only the
                         // error is shown.
                         JOptionPane.showMessageDialog(null,ex.toString());
                         ex.printStackTrace();
                                        
                    }
                
                }
            }
        );
        
            // One handler serves the three look-and-feel items and the About item, and it
            // dispatches on the item text.
            handler=new ItemHandler();
            LookFeel=new JMenu("Look&Feel");
            LookFeel.setBackground(menueColor);
            LookFeel.setForeground(Color.white);
            look1Item=new JMenuItem("CDE");
            look1Item.addActionListener(handler);
            
            look2Item=new JMenuItem("MAC");
            look2Item.addActionListener(handler);
          
            look3Item=new JMenuItem("Windows");
            look3Item.addActionListener(handler);
                      
            LookFeel.add(look1Item);
            LookFeel.add(look2Item);
            LookFeel.add(look3Item);
            
            bar.add(LookFeel);
            bar.setBackground(menueColor);
                
                                 
            help=new JMenu("Help");
            help.setBackground(menueColor);
            help.setForeground(Color.white);
            aboutProgram=new JMenuItem("About...");
            help.add(aboutProgram);
            aboutProgram.addActionListener(handler);
            bar.add(help);
            
          setSize(250,300);
          show();
        
    }  
   
    // return the name of the user who owns this 
    // window
    public String getUser() {
      return user;
    } 
  
    // check to see if the conversation is already 
    // opened, if not, create a new message window and open it 
    public void initiateMessage(int index) {              
        // get the currently-selected user name
        String target = (String)  (onlineUsers.elementAt(index) );         
        // if a conversation does not exist with that 
        // user, create one
        if (client.findConversationIndex(target) == -1) {  
            // pass the target's name, the Online GUI, 
            // and the Client to the Conversation
            new Conversation(target, this, client);
        }     
    } 
      
    // add a user to the buddy list
    public void add(String userToAdd){       
        // Null and empty names are ignored. The owner's own name, in any case, is not stored, but
        // the list is still reset. Duplicates are not checked, so adding "bob" twice shows it
        // twice.
        if ( (userToAdd != null) &&
		   (  userToAdd.equalsIgnoreCase("") == false) ){
        
            if (userToAdd.equalsIgnoreCase(user) == false) {
                onlineUsers.addElement(userToAdd);
            }
            // reset the list
            usersList.setListData(onlineUsers);
        }    
    } 
  
    // remove a specificed use from the buddy list
    public void remove(String userToRemove) {         
        // if the name is invalid
        if ( (userToRemove == null) || 
	     (userToRemove.equalsIgnoreCase("")) || 
	     (userToRemove.equalsIgnoreCase(user) )   ){
	    return; 
        }	
        // else, remove them from the user list	
        int index = findOnlineUsersIndex(userToRemove);
        // skip names that are not in the list
        if (index >= 0) {
            // Only the first match is removed, because findOnlineUsersIndex stops at the first
            // exact match.
            onlineUsers.removeElementAt(index);         
        }
        // reset the list
        usersList.setListData(onlineUsers);
    } // end remove
  
    // parse through the user list to find the first 
    // instance of the this name
    public int findOnlineUsersIndex(String onlineUserName) {
        // if the name is invalid
        if ( (onlineUserName == null) || 
	     (onlineUserName.trim().equalsIgnoreCase("")) ){
             // This check trims, so a name made only of spaces also returns -1.
             return -1; 
        }	         
        // compare the send name to all the users and 
        // if match, then return the index
        for (int i=0; i<onlineUsers.size(); i++){
            String currentUserName = (String)(onlineUsers.elementAt(i));
            // Matching here is exact and case-sensitive, unlike the owner checks in add and
            // remove; remove("BOB") does not find a stored "bob".
            if (currentUserName.equals(onlineUserName) ) {
	        return i;
            }
        }		 
        // return invalid index if name not found
        return -1;
    }  
    // clear the entire list of online users 
    public void clearOnLineUser()
    {
        
        onlineUsers.clear();
        usersList.setListData(onlineUsers);
        
    }
     
    public void disconnectUser()
   {
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document disconnectUser = builder.newDocument();

            // The message is only an empty disconnect root element and carries no user name.
            Element root = disconnectUser.createElement("disconnect") ;    
            disconnectUser.appendChild(root);      
            

            client.send(disconnectUser);
            // Listening stops only after the send has been handed to the client, and the menu
            // state and list are changed afterwards.
            client.stopListening();
            disconnect.setEnabled(false);
            close.setEnabled(true);
            clearOnLineUser();

        } catch (ParserConfigurationException pce) {                   
           
            // Only a parser configuration failure is caught here; when it happens nothing is sent
            // and both menu items keep their state.
            JOptionPane.showMessageDialog(null,pce.toString());
            pce.printStackTrace();
                    
        }
        
    }
    
    
    
    /**
     * Returns this frame as a Component so that updateComponentTreeUI can be given the window,
     * including from the inner handler.
     */
    public Component getFrame(){
        
        return this;
        
    }
    
    
    private class ItemHandler implements ActionListener 
     {
    
           
          public void actionPerformed(ActionEvent e)
          {
              // All branches share one try, so a look-and-feel or image-loading failure is shown
              // in a dialog instead of propagating out of the event.
              try{
          
                if(e.getActionCommand().equalsIgnoreCase("CDE")) 
                {   
                   changeInterface=UIManager.getInstalledLookAndFeels();   
                   // Each item fetches the installed list again and applies a fixed position (CDE
                   // 0, MAC 1, Windows 2). The look that is applied therefore depends on the order
                   // the platform reports, not on the item's label.
                   UIManager.setLookAndFeel(changeInterface[0].getClassName());
                   // updateComponentTreeUI restyles only this window's component tree; other open
                   // windows keep their previous look until they are updated themselves.
                   SwingUtilities.updateComponentTreeUI(getFrame());
                }
                else if(e.getActionCommand().equalsIgnoreCase("MAC")) 
                {
                     
                   changeInterface=UIManager.getInstalledLookAndFeels();   
                   UIManager.setLookAndFeel(changeInterface[1].getClassName());
                   SwingUtilities.updateComponentTreeUI(getFrame());
                
                }
                else if(e.getActionCommand().equalsIgnoreCase("Windows")) 
                { 
              
                  changeInterface=UIManager.getInstalledLookAndFeels();   
                  UIManager.setLookAndFeel(changeInterface[2].getClassName());
                  SwingUtilities.updateComponentTreeUI(getFrame());
                
                }
                
                else if(e.getActionCommand().equalsIgnoreCase("About...")) 
                {
                    
                    // Each About click builds a new window, and its OK closes that window.
                    JFrame about=new JFrame("About Program");
                    about.setBackground(new Color(140,170,230));
                    JPanel okPanel=new JPanel(new FlowLayout());
                    JPanel aboutProgrammer=new JPanel();
                    aboutProgrammer.setBackground(new Color(140,170,230));
                    JTextArea area=new JTextArea("Chat Messenger Version 2.0\n"+
                                                 "   powered by John Doe\n"+
                                                 "        for more information\n"+
                                                 "     support@messenger.example\n"+
                                                 "       www.messenger.example\n"+
                                                 "    CopyRight(c) 2001-2004"  );
                    area.setEditable(false);
                    area.setFont(new Font("sansserif",Font.BOLD | Font.ITALIC,16));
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
                    // The icons are loaded through the class's resource lookup from /images on the
                    // classpath.
                    Icon icon=new ImageIcon(getClass().getResource("/images/besm.gif"));
                    System.out.println("---reached2----");
                    JLabel welcomelabel=new JLabel(icon);
                    welcomelabel.setBackground(new Color(140,170,230));
                    
                    Icon sadaicon=new ImageIcon(getClass().getResource("/images/sada.gif"));
                    JLabel sadalabel=new JLabel(sadaicon);
                    cont.add(sadalabel,BorderLayout.WEST);
                    cont.add(welcomelabel,BorderLayout.NORTH);
                    ok.addActionListener(
                
                    new ActionListener(){
                    
                            public void actionPerformed(ActionEvent e){
                        
                                about.dispose();
                     
                            }
                    }
                    
                    );    
                     
                    about.setSize(400,280);
                    about.show();
        
                }
                    
                }  
              catch(Exception ex){
                
                    JOptionPane.showMessageDialog(null,ex);
                    ex.printStackTrace();
                
              }
          }
     }
    
}
