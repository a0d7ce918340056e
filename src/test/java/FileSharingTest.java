/*
 * Tests file sharing between two signed-in clients, with source files and saved copies in a
 * temporary folder. pair signs both users in and opens the conversation on each side. share then
 * follows the fixed order of dialogs: the sender's file chooser, the receiver's invitation, the
 * receiver's save chooser, and the sender's acceptance notice. The tests check that accepted files
 * arrive byte for byte and that a decline, a receiver that does not listen, End Conversation or
 * the progress dialog's Cancel each return the File Sharing button.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File sharing between two clients: SendFileThread on one side, ReceiveFileThread on the other,
 * joined by the invitation that Conversation sends.
 */
public class FileSharingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
    }

    /**
     * Random is seeded with the size, so a file of a given size always has the same bytes; e.g.
     * every 57-byte file here is identical.
     */
    File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Signs in both users and opens the conversation on both sides, so that no window is built
     * on a client's reading thread while another client in this JVM builds one.
     */
    static Conversation[] pair(String a, String b) throws Exception {
        Online first = Gui.signIn(a);
        Online second = Gui.signIn(b);
        return new Conversation[] {ClientTest.openConversation(first, b), ClientTest.openConversation(second, a)};
    }

    /** Sender invites receiver to take file and receiver accepts, saving it as saved. */
    static void share(Conversation sender, String receiver, File file, File saved) throws Exception {
        // invokeLater because the click opens a modal file chooser that the test thread must
        // answer.
        SwingUtilities.invokeLater(() -> sender.fileSharing.doClick());
        Gui.chooseFile(file);
        // The receiver's invitation names the chosen file; accepting it opens the receiver's save
        // chooser, which takes saved.
        Gui.answer("would like to send you the file " + file.getName(), JOptionPane.OK_OPTION);
        Gui.chooseFile(saved);
        // This last dialog shows on the sender's side once the receiver has accepted.
        Gui.answer("File Sharing accepted From " + receiver, JOptionPane.OK_OPTION);
    }

    @Test
    public void acceptedFilesArriveByteForByte() throws Exception {
        Conversation[] pair = pair("abe", "bea");
        Conversation toBea = pair[0], fromAbe = pair[1];
        // A 200 KiB file and then a 57-byte file go over the same conversation, so the second
        // transfer also checks that the first left both sides ready.
        for (File file : new File[] {file("photo.bin", 200 * 1024), file("note.txt", 57)}) {
            File saved = new File(folder.getRoot(), "saved-" + file.getName());
            share(toBea, "bea", file, saved);
            // The receiver is done only when the received line shows, its receiving flag is off
            // and its button is enabled again.
            Gui.waitFor("file received", () -> ClientTest.text(fromAbe).contains("File " + file.getName() + " received")
                    && !fromAbe.isFileReceving() && fromAbe.fileSharing.isEnabled());
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
            Gui.waitFor("sender done", () -> !toBea.isFileSending() && toBea.fileSharing.isEnabled());
        }
    }

    /**
     * jay is a raw peer that accepts with a loopback address but never takes the file, so ivy must
     * answer with a stopFileSharing tag of type StopReceiver.
     */
    @Test
    public void receiverThatDoesNotListenGetsAStopAndTheButtonComesBack() throws Exception {
        Online ivy = Gui.signIn("ivy");
        ServerTest.Peer jay = ServerTest.signIn("jay");
        Conversation toJay = ClientTest.openConversation(ivy, "jay");
        SwingUtilities.invokeLater(() -> toJay.fileSharing.doClick());
        Gui.chooseFile(file("y.txt", 10));
        jay.read("FileSharing");
        jay.send("<accept IP=\"127.0.0.2\" type=\"FileSharing\" from=\"jay\" to=\"ivy\"/>");
        Gui.answer("File Sharing accepted From jay", JOptionPane.OK_OPTION);
        assertEquals("StopReceiver", jay.read("stopFileSharing").getAttribute("type"));
        Gui.waitFor("button back", () -> toJay.fileSharing.isEnabled() && !toJay.isFileSending());
    }

    @Test
    public void declineReenablesTheButton() throws Exception {
        Conversation toDon = pair("cal", "don")[0];
        SwingUtilities.invokeLater(() -> toDon.fileSharing.doClick());
        Gui.chooseFile(file("x.txt", 10));
        // Cancel on the receiver's invitation makes the sender see a decline notice.
        Gui.answer("would like to send you the file x.txt", JOptionPane.CANCEL_OPTION);
        Gui.answer("don declined your invitation to send file", JOptionPane.OK_OPTION);
        Gui.waitFor("button back", () -> toDon.fileSharing.isEnabled());
    }

    @Test
    public void closingEitherConversationStopsBothSides() throws Exception {
        Conversation[] pair = pair("eli", "fay");
        Conversation toFay = pair[0], fromEli = pair[1];
        // 8 MiB keeps the transfer running through the 1.5 second sleep, so End Conversation
        // interrupts it in the middle.
        File big = file("big.bin", 8 * 1024 * 1024);
        share(toFay, "fay", big, new File(folder.getRoot(), "big1"));
        Thread.sleep(1500);
        Gui.click(toFay, "End Conversation");
        // The stop notice shows on the other side and names the user whose conversation was
        // closed.
        Gui.answer("File Transfer Stopped From eli", JOptionPane.OK_OPTION);
        Gui.waitFor("receiver stopped", () -> !fromEli.isFileReceving() && fromEli.fileSharing.isEnabled());

        // toFay is closed, so the second round opens a new conversation from eli's buddy list;
        // this time the receiver ends the conversation.
        Conversation again = ClientTest.openConversation((Online) Gui.frame("eli's Buddy List"), "fay");
        share(again, "fay", big, new File(folder.getRoot(), "big2"));
        Thread.sleep(1500);
        Gui.click(fromEli, "End Conversation");
        Gui.answer("File Transfer Stopped From fay", JOptionPane.OK_OPTION);
        Gui.waitFor("sender stopped", () -> !again.isFileSending() && again.fileSharing.isEnabled());
    }

    @Test
    public void cancellingTheProgressDialogStopsBothSides() throws Exception {
        Conversation[] pair = pair("gil", "ham");
        // 16 MiB keeps the sender's "Reading" progress dialog open long enough to press its Cancel
        // button.
        share(pair[0], "ham", file("long.bin", 16 * 1024 * 1024), new File(folder.getRoot(), "long"));
        JOptionPane progress = Gui.dialog("Reading");
        SwingUtilities.invokeAndWait(() -> Gui.find(progress, javax.swing.JButton.class, "Cancel").doClick());
        Gui.answer("File Transfer Stopped From gil", JOptionPane.OK_OPTION);
        Gui.waitFor("receiver stopped", () -> !pair[1].isFileReceving() && pair[1].fileSharing.isEnabled());
        Gui.waitFor("sender stopped", () -> !pair[0].isFileSending() && pair[0].fileSharing.isEnabled());
    }
}
