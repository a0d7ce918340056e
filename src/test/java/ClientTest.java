/*
 * Drives the Client program through its windows against one Server started before all tests, with
 * System.exit turned into a SecurityException so exits can be checked. Each test signs in its own
 * users through Gui, so every name is used once in this JVM while all clients share one server.
 * openConversation double-clicks a buddy to open a conversation window, and text reads its whole
 * transcript for contains checks. Some tests add raw ServerTest.Peer clients that send protocol
 * tags such as disconnect, SoundConversation or message directly, to reach cases the windows alone
 * cannot produce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Client program against a running Server, driven through its windows.
 */
public class ClientTest {
    /**
     * Shared by all tests; alert and disconnect tests use its loginUser list and alertEdit field
     * to act as the server operator.
     */
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = Gui.startServer();
        // After this, System.exit(n) throws a SecurityException with the message "exitVM.n", which
        // the exit tests below compare.
        Gui.trapExit();
    }

    /** Double-clicks the buddy in the list, as a user opens a conversation. */
    static Conversation openConversation(Online online, String buddy) throws Exception {
        JList list = Gui.find(online, JList.class, null);
        // The buddy arrives in the list asynchronously; without this wait the selection can stay
        // empty and getCellBounds would have no row to return.
        Gui.waitFor(buddy + " listed", () -> online.onlineUsers.contains(buddy));
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedValue(buddy, false);
            java.awt.Rectangle cell = list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex());
            // The constructor's clickCount of 2 makes this a double-click, and the point 2 pixels
            // inside the cell's corner falls on the selected row.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 2, cell.y + 2, 2, false));
        });
        // The title joins the owner's name and the buddy's, e.g. eve opening finn gives "eve's
        // Messenger Instant with finn".
        return (Conversation) Gui.frame(online.getUser() + "'s Messenger Instant with " + buddy);
    }

    static String text(Conversation conversation) throws Exception {
        // Reads the whole document from offset 0, so callers can look for any line the
        // conversation has shown so far.
        StyledDocument doc = (StyledDocument) Gui.find(conversation, AttributedTextArea.class, null).getDocument();
        return doc.getText(0, doc.getLength());
    }

    /**
     * The ".invalid" top-level domain never resolves, so the first address must give the Unknown
     * Host dialog and a second prompt; the second address succeeds.
     */
    @Test
    public void wrongAddressAsksAgainThenConnects() throws Exception {
        Client client = new Client();
        Thread run = new Thread(client::runClient);
        run.start();
        Gui.input("Please Enter Server IP", "no-such-host.invalid");
        Gui.answer("Unknown Host", JOptionPane.OK_OPTION);
        Gui.input("Please Enter Server IP", "127.0.0.1");
        run.join(Gui.TIMEOUT);
        // The Enter button is taken as enabled only once the client is connected, the same sign
        // Gui.startClient waits for.
        assertTrue(Gui.find(client, AbstractButton.class, "Enter").isEnabled());
    }

    @Test
    public void cancelAtAddressExits() throws Exception {
        Client client = new Client();
        // A one-element array lets the lambda hand the exception from the client thread back to
        // the test thread.
        Throwable[] thrown = new Throwable[1];
        Thread run = new Thread(() -> {
            try {
                client.runClient();
            } catch (SecurityException e) {
                thrown[0] = e;
            }
        });
        run.start();
        Gui.answer("Please Enter Server IP", JOptionPane.CANCEL_OPTION);
        run.join(Gui.TIMEOUT);
        // Status 1 shows that cancelling the address prompt makes runClient exit with a failure
        // code.
        assertEquals("exitVM.1", thrown[0].getMessage());
    }

    @Test
    public void signInOpensBuddyListThatFollowsOthers() throws Exception {
        Online amy = Gui.signIn("amy");
        Online ben = Gui.signIn("ben");
        // ben is checked at once, since the list is already there when his buddy window shows; amy
        // learns of ben later, hence the wait.
        assertTrue(ben.onlineUsers.contains("amy"));
        Gui.waitFor("ben in amy's list", () -> amy.onlineUsers.contains("ben"));
        ServerTest.Peer cleo = ServerTest.signIn("cleo");
        Gui.waitFor("cleo in amy's list", () -> amy.onlineUsers.contains("cleo"));
        cleo.socket.close();
        // Two dialogs with this text come up when cleo's socket closes, and each must be closed.
        Gui.answer("User :cleo Logout", JOptionPane.OK_OPTION);
        Gui.answer("User :cleo Logout", JOptionPane.OK_OPTION);
        Gui.waitFor("cleo gone", () -> !amy.onlineUsers.contains("cleo"));
        assertTrue(amy.onlineUsers.contains("ben"));
    }

    @Test
    public void takenNameShowsErrorAndSignInStays() throws Exception {
        Gui.signIn("dan");
        Client client = Gui.startClient();
        JTextField name = Gui.find(client, JTextField.class, null);
        // invokeLater keeps the test thread free to answer the dialog that the empty name brings
        // up.
        SwingUtilities.invokeLater(name::postActionEvent);
        Gui.answer("Please Enter Valid Name.", JOptionPane.OK_OPTION);
        SwingUtilities.invokeAndWait(() -> name.setText("dan"));
        Gui.click(client, "Enter");
        Gui.answer("The name already in use", JOptionPane.OK_OPTION);
        // After the taken name the sign-in window must still be showing, so the user can try
        // another name.
        assertTrue(client.isShowing());
        SwingUtilities.invokeAndWait(() -> name.setText("dana"));
        // This time pressing Enter in the field, not the button, signs in.
        SwingUtilities.invokeAndWait(name::postActionEvent);
        Gui.frame("dana's Buddy List");
    }

    @Test
    public void conversationCarriesTextInTheSendersStyle() throws Exception {
        Online eve = Gui.signIn("eve");
        Gui.signIn("finn");
        Conversation toFinn = openConversation(eve, "finn");
        Gui.click(toFinn, "Change Color");
        // The colour chooser's window has no known title, so it is found as the showing frame that
        // holds a JColorChooser.
        JFrame colors = Gui.waitFor("colour window", () -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && Gui.find((JFrame) f, JColorChooser.class, null) != null)
                    return (JFrame) f;
            return null;
        });
        SwingUtilities.invokeAndWait(() -> Gui.find(colors, JColorChooser.class, null).setColor(Color.red));
        Gui.click(colors, "OK");
        Gui.click(toFinn, "Bold");
        // Non-ASCII letters, a symbol and markup characters check that the text arrives unchanged.
        SwingUtilities.invokeAndWait(() -> toFinn.message.setText("grüße ☺ <b>&"));
        Gui.click(toFinn, "Send");
        Conversation fromEve = (Conversation) Gui.frame("finn's Messenger Instant with eve");
        // The receiver prefixes each line with the sender's name, a colon and two spaces.
        String line = "eve:  grüße ☺ <b>&";
        Gui.waitFor("message shown", () -> text(fromEve).contains(line));
        StyledDocument doc = (StyledDocument) Gui.find(fromEve, AttributedTextArea.class, null).getDocument();
        // Offset 2 inside the line is the last letter of "eve", so the sender's name prefix must
        // carry the red, bold, non-italic style.
        AttributeSet style = doc.getCharacterElement(text(fromEve).indexOf(line) + 2).getAttributes();
        assertEquals(Color.red.getRGB(), StyleConstants.getForeground(style).getRGB());
        assertTrue(StyleConstants.isBold(style));
        assertFalse(StyleConstants.isItalic(style));
        SwingUtilities.invokeAndWait(() -> {
            fromEve.message.setText("und zurück");
            // The reply goes by pressing Enter in finn's field and must show in eve's window with
            // finn's name.
            fromEve.message.postActionEvent();
        });
        Gui.waitFor("reply shown", () -> text(toFinn).contains("finn:  und zurück"));
    }

    /**
     * End Conversation, Exit and the window's close box are tried in turn on the same buddy.
     */
    @Test
    public void endConversationExitAndWindowCloseEachCloseTheConversation() throws Exception {
        Online gus = Gui.signIn("gus");
        Gui.signIn("hal");
        Conversation conversation = openConversation(gus, "hal");
        Gui.click(conversation, "End Conversation");
        assertFalse(conversation.isShowing());
        // A conversation opens again only once the client has let go of the last one.
        conversation = openConversation(gus, "hal");
        Gui.click(conversation, "Exit");
        assertFalse(conversation.isShowing());
        Conversation last = openConversation(gus, "hal");
        // Dispatching WINDOW_CLOSING acts like the close box of the title bar.
        SwingUtilities.invokeAndWait(() -> last.dispatchEvent(new WindowEvent(last, WindowEvent.WINDOW_CLOSING)));
        assertFalse(last.isShowing());
    }

    /**
     * sal logs out first, so the conversation with sal is disabled before the sound invitation
     * from rex comes.
     */
    @Test
    public void declinedSoundInvitationLeavesTheOtherConversationsAsTheyAre() throws Exception {
        Online quin = Gui.signIn("quin");
        ServerTest.Peer rex = ServerTest.signIn("rex");
        ServerTest.Peer sal = ServerTest.signIn("sal");
        Conversation toRex = openConversation(quin, "rex");
        Conversation toSal = openConversation(quin, "sal");
        sal.send("<disconnect/>");
        Gui.answer("User :sal Logout", JOptionPane.OK_OPTION);
        Gui.waitFor("sal's conversation disabled", () -> !toSal.message.isEnabled());
        // rex invites quin to a sound conversation on a loopback address; quin's Cancel must send
        // rex a notaccept tag.
        rex.send("<SoundConversation IP=\"127.0.0.2\" from=\"rex\" to=\"quin\"/>");
        Gui.answer("rex is inviting you to start sound conversation", JOptionPane.CANCEL_OPTION);
        rex.read("notaccept");
        rex.send("<message from=\"rex\" to=\"quin\">after</message>");
        // A later message from rex still shows, and the conversation with sal must stay disabled
        // after the declined invitation.
        Gui.waitFor("next message", () -> text(toRex).contains("rex:  after"));
        assertFalse(toSal.message.isEnabled());
    }

    @Test
    public void serverAlertShowsInDialogAndConversations() throws Exception {
        Online ian = Gui.signIn("ian");
        Gui.signIn("jo");
        Conversation conversation = openConversation(ian, "jo");
        SwingUtilities.invokeAndWait(() -> {
            // Selecting ian in the server's user list picks who receives the alert.
            server.loginUser.setSelectedValue("ian", false);
            server.alertEdit.setText("maintenance at noon");
        });
        Gui.click(server, "Send Alert TO User");
        Gui.answer("Alert :maintenance at noon", JOptionPane.OK_OPTION);
        // The alert also appears in the open conversation, prefixed "SERVER:".
        Gui.waitFor("alert line", () -> text(conversation).contains("SERVER:maintenance at noon"));
    }

    @Test
    public void disconnectThenCloseInBuddyList() throws Exception {
        Online kim = Gui.signIn("kim");
        Online lou = Gui.signIn("lou");
        Gui.click(lou, "Disconnect");
        Gui.answer("User :lou Logout", JOptionPane.OK_OPTION);
        assertFalse(kim.onlineUsers.contains("lou"));
        // The server's own user list must drop lou as well, not only kim's buddy list.
        Gui.waitFor("lou gone", () -> !ServerTest.names(server.loginUser).contains("lou"));
        try {
            // Close calls System.exit(0) inside doClick on the event thread; invokeAndWait wraps
            // the resulting SecurityException in InvocationTargetException.
            Gui.click(lou, "Close");
            // Reached only when the click returned normally, which means Close did not exit.
            throw new AssertionError("Close did not exit");
        } catch (InvocationTargetException e) {
            assertEquals("exitVM.0", e.getCause().getMessage());
        }
    }

    @Test
    public void serverDisconnectReachesTheClient() throws Exception {
        Online max = Gui.signIn("max");
        // The conversation belongs to ned, who is about to be disconnected by the server operator.
        Conversation conversation = openConversation(Gui.signIn("ned"), "max");
        SwingUtilities.invokeAndWait(() -> server.loginUser.setSelectedValue("ned", false));
        Gui.click(server, "Disconnect User");
        Gui.answer("Server disconnect you", JOptionPane.OK_OPTION);
        Gui.answer("User :ned Logout", JOptionPane.OK_OPTION);
        Online ned = (Online) Gui.frame("ned's Buddy List");
        // After a server disconnect ned's buddy list stays open with Close enabled and Disconnect
        // disabled, and its list is emptied.
        Gui.waitFor("close enabled", () -> ned.close.isEnabled() && !ned.disconnect.isEnabled());
        assertTrue(ned.onlineUsers.isEmpty());
        assertFalse(conversation.message.isEnabled());
        assertFalse(max.onlineUsers.contains("ned"));
    }

    @Test
    public void lookAndFeelMenusAndAbout() throws Exception {
        Online olga = Gui.signIn("olga");
        Gui.signIn("pia");
        Conversation conversation = openConversation(olga, "pia");
        // Each look menu item is clicked in both the buddy list and the conversation.
        for (String look : new String[] {"CDE", "MAC", "Windows"}) {
            Gui.click(olga, look);
            Gui.click(conversation, look);
        }
        Gui.click(olga, "About...");
        Gui.click(Gui.frame("About Program"), "OK");
    }
}
