/*
 * Starts a Server, signs in one Client through Gui.signIn and one raw socket peer, then presses
 * the server's shutdown button. It checks that the peer receives ShutdownServer and that the
 * Client ends up disconnected, with close enabled and no online users.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Shutting the Server down reaches every client before the server exits.
 */
public class ShutdownTest {
    @Test
    public void shutdownTellsEveryClientThenExits() throws Exception {
        Server server = Gui.startServer();
        Gui.trapExit();
        Online una = Gui.signIn("una");
        ServerTest.Peer vic = ServerTest.signIn("vic");
        // invokeLater keeps the test thread free while the click is handled, so it can read vic's
        // notice and answer the two dialogs that follow.
        SwingUtilities.invokeLater(() -> Gui.find(server, JButton.class, "Shudtown Server").doClick());
        vic.read("ShutdownServer");
        Gui.answer("Server Shutdown", JOptionPane.OK_OPTION);
        Gui.answer("exitVM", JOptionPane.OK_OPTION);
        Gui.waitFor("close enabled", () -> una.close.isEnabled());
        assertFalse(una.disconnect.isEnabled());
        assertTrue(una.onlineUsers.isEmpty());
    }
}
