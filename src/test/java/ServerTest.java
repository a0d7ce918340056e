/*
 * Tests the running Server from outside, through raw sockets and its Swing window. One Server is
 * started for the whole class. Each Peer connects to port 4000, writes UTF-8 XML documents and
 * reads reply documents by their root tag. The assertions check three things: the documents each
 * peer receives, the server's loginUser and IPList lists, and its display text. Buttons and menu
 * items are pressed through the Gui helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Server program with plain socket peers that speak the wire protocol, as Client does.
 */
public class ServerTest {
    /**
     * The server is shared by every test, and users signed in by earlier tests stay signed in, so
     * each test uses names of its own.
     */
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = Gui.startServer();
    }

    /** A connection to the server that writes and reads documents. */
    static class Peer {
        Socket socket;
        DocumentReader reader;
        OutputStream out;

        Peer() throws Exception {
            socket = new Socket("127.0.0.1", 4000);
            // The read timeout is Gui.TIMEOUT in milliseconds, so a reply that never comes makes
            // the test fail instead of blocking forever.
            socket.setSoTimeout((int) Gui.TIMEOUT);
            reader = new DocumentReader(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void write(String text) throws Exception {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void send(String xml) throws Exception {
            // The text goes through write, so the bytes are UTF-8, matching the encoding the
            // prefixed declaration names.
            write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" + xml);
        }

        /** The next document with this root tag; pings and other notices on the way are skipped. */
        Element read(String tag) throws Exception {
            // Documents with another root tag are read and dropped. A null from the reader means
            // the server closed the stream, and that is reported with the tag that was awaited.
            while (true) {
                Document doc = reader.read();
                if (doc == null)
                    throw new AssertionError("connection closed before " + tag);
                if (doc.getDocumentElement().getTagName().equals(tag))
                    return doc.getDocumentElement();
            }
        }
    }

    /**
     * Waiting for the users reply means the server has accepted the name before the caller goes
     * on. Every peer signed in here claims the address 127.0.0.2.
     */
    static Peer signIn(String name) throws Exception {
        Peer peer = new Peer();
        peer.send("<user userIP=\"127.0.0.2\">" + name + "</user>");
        peer.read("users");
        return peer;
    }

    /**
     * Copies the model's entries in order, so tests can use contains and indexOf on what the Swing
     * list shows.
     */
    static List<Object> names(JList list) {
        ListModel model = list.getModel();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++)
            names.add(model.getElementAt(i));
        return names;
    }

    /**
     * Collects the text of every user element below the given element, in document order.
     */
    static List<String> users(Element users) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < users.getElementsByTagName("user").getLength(); i++)
            names.add(users.getElementsByTagName("user").item(i).getTextContent());
        return names;
    }

    @Test
    public void startShowsListening() {
        assertTrue(server.display.getText().startsWith("Server Listening..."));
    }

    @Test
    public void signInListsUserAndTellsTheOthers() throws Exception {
        Peer carol = signIn("carol");
        // Dave signs in by hand rather than through signIn, so his own users reply can be checked.
        Peer dave = new Peer();
        dave.send("<user userIP=\"127.0.0.3\">dave</user>");
        assertTrue(users(dave.read("users")).containsAll(List.of("carol", "dave")));
        // Carol signed in first, so she is told of dave's arrival by a login update.
        Element update = carol.read("update");
        assertEquals("login", update.getAttribute("type"));
        assertEquals("dave", update.getTextContent());
        // The test relies on loginUser and IPList being parallel: dave's address sits at the same
        // index as his name.
        int index = names(server.loginUser).indexOf("dave");
        assertEquals("127.0.0.3", names(server.IPList).get(index));
    }

    @Test
    public void takenOrBlankNameGetsNameInUseAndMayTryAgain() throws Exception {
        signIn("frank");
        Peer peer = new Peer();
        // A name already taken is refused with nameInUse. The connection stays open, so the same
        // peer can try again.
        peer.send("<user userIP=\"127.0.0.2\">frank</user>");
        peer.read("nameInUse");
        // A name of only spaces is refused the same way.
        peer.send("<user userIP=\"127.0.0.2\">  </user>");
        peer.read("nameInUse");
        peer.send("<user userIP=\"127.0.0.2\">frank2</user>");
        assertTrue(users(peer.read("users")).contains("frank2"));
        // The refused attempt added no second frank to the server's list.
        assertEquals(1, names(server.loginUser).stream().filter("frank"::equals).count());
    }

    @Test
    public void documentsSplitAcrossReadsOrJoinedInOneArriveWhole() throws Exception {
        Peer zoe = new Peer();
        byte[] signIn = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><user userIP=\"127.0.0.2\">Zoë</user>")
                .getBytes(StandardCharsets.UTF_8);
        int cut = signIn.length - 9; // between the two bytes of ë
        zoe.out.write(signIn, 0, cut);
        zoe.out.flush();
        // The pause lets the first part arrive in a read of its own before the rest is sent.
        Thread.sleep(300);
        zoe.out.write(signIn, cut, signIn.length - cut);
        zoe.out.flush();
        assertTrue(users(zoe.read("users")).contains("Zoë"));

        Peer gina = signIn("gina");
        // Both documents go out in one write. For the test to pass, neither the escaped end tag in
        // the first text nor the '>' in the second's single-quoted attribute may end a document
        // early.
        zoe.send("<message to=\"gina\" from=\"Zoë\">one &lt;/message&gt;</message>"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message to=\"gina\" from=\"Zoë\" note='a > b'>two</message>");
        // The entities are decoded on arrival, so the text reads as a literal end tag.
        assertEquals("one </message>", gina.read("message").getTextContent());
        Element second = gina.read("message");
        assertEquals("two", second.getTextContent());
        assertEquals("Zoë", second.getAttribute("from"));
    }

    @Test
    public void routesEachDocumentToItsAddressee() throws Exception {
        Peer hana = signIn("hana");
        Peer ivan = signIn("ivan");
        // The document reaches ivan because of its to attribute, and its from attribute arrives
        // intact.
        hana.send("<SoundConversation to=\"ivan\" from=\"hana\" IP=\"127.0.0.2\"/>");
        assertEquals("hana", ivan.read("SoundConversation").getAttribute("from"));
        ivan.send("<message to=\"hana\" from=\"ivan\">hello</message>");
        assertEquals("hello", hana.read("message").getTextContent());
        // The display is polled instead of checked once, because the log line need not be there
        // yet when hana's read returns.
        Gui.waitFor("display line", () -> server.display.getText().contains("Received message To: hana,  From: ivan"));
    }

    @Test
    public void alertGoesToTheSelectedUserThenToAll() throws Exception {
        Peer jack = signIn("jack");
        Peer kate = signIn("kate");
        JFrame frame = server;
        // The selection and alert text are set on the event thread, and invokeAndWait makes sure
        // they are in place before the button is pressed.
        SwingUtilities.invokeAndWait(() -> {
            server.loginUser.setSelectedValue("kate", false);
            server.alertEdit.setText("just you");
        });
        Gui.click(frame, "Send Alert TO User");
        assertEquals("just you", kate.read("Alert").getTextContent());
        SwingUtilities.invokeAndWait(() -> server.alertEdit.setText("everyone"));
        // Jack was never selected, so his copy shows the second button reaches every signed-in
        // user.
        Gui.click(frame, "Send Alert TO ALL User");
        assertEquals("everyone", jack.read("Alert").getTextContent());
        assertEquals("everyone", kate.read("Alert").getTextContent());
    }

    @Test
    public void disconnectUserTellsThatUserThenTheRest() throws Exception {
        Peer lena = signIn("lena");
        Peer mike = signIn("mike");
        // Lena's pending login update for mike is taken first, so the next update she reads is the
        // one about mike leaving.
        lena.read("update");
        SwingUtilities.invokeAndWait(() -> server.loginUser.setSelectedValue("mike", false));
        Gui.click(server, "Disconnect User");
        // The selected user gets disconnectFromServer before the others are told.
        mike.read("disconnectFromServer");
        Element update = lena.read("update");
        assertEquals("logout", update.getAttribute("type"));
        assertEquals("mike", update.getTextContent());
        assertFalse(names(server.loginUser).contains("mike"));
    }

    @Test
    public void signOutRemovesUserAndClosesConnection() throws Exception {
        Peer nina = signIn("nina");
        Peer omar = signIn("omar");
        omar.send("<disconnect/>");
        Element update = nina.read("update");
        // Login updates still queued for nina are skipped until the logout update arrives.
        while (!update.getAttribute("type").equals("logout"))
            update = nina.read("update");
        assertEquals("omar", update.getTextContent());
        // Reading goes on until the reader returns null, which shows the server closed omar's
        // connection.
        while (omar.reader.read() != null)
            ; // notices sent before the sign-out, then the end of the connection
        assertFalse(names(server.loginUser).contains("omar"));
        // Removing a user keeps the address list the same length as the name list.
        assertFalse(names(server.IPList).size() != names(server.loginUser).size());
    }

    @Test
    public void droppedConnectionSendsTheFreshUserList() throws Exception {
        Peer paul = signIn("paul");
        Peer quin = signIn("quin");
        // The socket closes without a disconnect document. The remaining peers then get a whole
        // users list, not an update.
        quin.socket.close();
        Element users = paul.read("users");
        assertFalse(users(users).contains("quin"));
        assertTrue(users(users).contains("paul"));
        // The window's list is polled because it may change after paul's users message was sent.
        Gui.waitFor("quin gone", () -> !names(server.loginUser).contains("quin"));
    }

    @Test
    public void lookAndFeelMenuAndAboutWindow() throws Exception {
        // Each look-and-feel item is clicked in turn, and none may open a dialog titled Exception.
        for (String look : new String[] {"CDE", "MAC", "Windows"}) {
            Gui.click(server, look);
            assertNull(Gui.findDialog("Exception"));
        }
        Gui.click(server, "About...");
        // The About window is found by its title and closed with its OK button.
        Gui.click(Gui.frame("About Program"), "OK");
    }
}
