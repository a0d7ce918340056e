import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Test helpers that drive the programs' windows the way a user does: find a window, a field or a
 * button, answer a dialog, and wait for something to show.
 */
public class Gui {
    public static final long TIMEOUT = 20000;

    static {
        // Every window of the programs installs the look at position 1 (Nimbus) anew as it opens, on
        // whichever thread builds it. With many clients in one JVM that races with the others'
        // painting and dialogs (NullPointerException in Nimbus' styles), so the tests use Metal.
        UIManager.LookAndFeelInfo metal = new UIManager.LookAndFeelInfo("Metal", MetalLookAndFeel.class.getName());
        UIManager.setInstalledLookAndFeels(new UIManager.LookAndFeelInfo[] {metal, metal, metal});
    }

    /** Polls until the call answers non-null and not false, failing after TIMEOUT. */
    public static <T> T waitFor(String what, Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static JFrame frame(String title) throws Exception {
        return waitFor("window " + title, () -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().equals(title))
                    return (JFrame) f;
            return null;
        });
    }

    /** The option pane of a showing dialog whose message contains text. */
    public static JOptionPane dialog(String text) throws Exception {
        JOptionPane pane = waitFor("dialog " + text, () -> findDialog(text));
        // A dialog resets its value once it has been shown; an answer given before that is lost.
        Thread.sleep(300);
        return pane;
    }

    public static JOptionPane findDialog(String text) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane pane = find((JDialog) w, JOptionPane.class, null);
                if (pane != null && java.util.Arrays.deepToString(new Object[] {pane.getMessage()}).contains(text))
                    return pane;
            }
        }
        return null;
    }

    /** Closes the dialog showing text with the given option, such as JOptionPane.OK_OPTION. */
    public static void answer(String text, int option) throws Exception {
        JOptionPane pane = dialog(text);
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
    }

    /** Types input into the input dialog showing text and presses OK. */
    public static void input(String text, String input) throws Exception {
        JOptionPane pane = dialog(text);
        SwingUtilities.invokeAndWait(() -> {
            pane.setInputValue(input);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** Picks file in the showing file chooser, or cancels it when file is null. */
    public static void chooseFile(java.io.File file) throws Exception {
        javax.swing.JFileChooser chooser = waitFor("file chooser", () -> {
            for (Window w : Window.getWindows()) {
                javax.swing.JFileChooser found = w instanceof JDialog && w.isShowing()
                        ? find((JDialog) w, javax.swing.JFileChooser.class, null) : null;
                if (found != null)
                    return found;
            }
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** First component of the type whose text (for buttons and fields) equals text, or any if null. */
    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || c instanceof AbstractButton
                    && (text.equals(((AbstractButton) c).getText()) || text.equals(((AbstractButton) c).getActionCommand()))))
                return type.cast(c);
            Container inside = c instanceof JMenu ? ((JMenu) c).getPopupMenu() : c instanceof Container ? (Container) c : null;
            if (inside != null) {
                T found = find(inside, type, text);
                if (found != null)
                    return found;
            }
        }
        if (root instanceof JFrame && ((JFrame) root).getJMenuBar() != null)
            return find(((JFrame) root).getJMenuBar(), type, text);
        return null;
    }

    public static void click(Container root, String text) throws Exception {
        AbstractButton button = waitFor("button " + text, () -> {
            AbstractButton b = find(root, AbstractButton.class, text);
            return b != null && b.isEnabled() ? b : null;
        });
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Starts a Client as its main does, answering the address dialog with this machine. */
    public static Client startClient() throws Exception {
        Client[] client = new Client[1];
        SwingUtilities.invokeAndWait(() -> client[0] = new Client());
        Thread run = new Thread(client[0]::runClient);
        run.setDaemon(true);
        run.start();
        input("Please Enter Server IP", "127.0.0.1");
        waitFor("connection", () -> find(client[0], AbstractButton.class, "Enter").isEnabled());
        return client[0];
    }

    /** Starts a Client and signs in under name; answers the buddy list window. */
    public static Online signIn(String name) throws Exception {
        Client client = startClient();
        SwingUtilities.invokeAndWait(() -> find(client, JTextField.class, null).setText(name));
        click(client, "Enter");
        Online online = (Online) frame(name + "'s Buddy List");
        // The client keeps its conversations from just after the buddy list shows.
        waitFor("conversations", () -> {
            try {
                return client.findConversationIndex("") == -1;
            } catch (NullPointerException e) {
                return false;
            }
        });
        return online;
    }

    /** Starts the Server as its main does, listening in the background. */
    public static Server startServer() throws Exception {
        Server[] server = new Server[1];
        SwingUtilities.invokeAndWait(() -> server[0] = new Server());
        Thread run = new Thread(server[0]::runServer);
        run.setDaemon(true);
        run.start();
        waitFor("server socket", () -> {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 4000)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        return server[0];
    }

    /** Turns System.exit into a SecurityException, so a test can see the program exit. */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
                // Surefire's own exit at the end of the run goes through.
                if (perm.getName().startsWith("exitVM") && java.util.Arrays.stream(new Throwable().getStackTrace())
                        .noneMatch(f -> f.getClassName().startsWith("org.apache.maven.surefire")))
                    throw new SecurityException(perm.getName());
            }
        });
    }
}
