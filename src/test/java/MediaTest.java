/*
 * Tests the media player and media transmitting in a conversation on a short JPEG video loaded
 * from the test resources. picture finds the video a player placed in a panel as its only visible
 * non-Swing component. buttonShown paints the player's control panel into an image to check that
 * its first button is actually drawn. The transmit helpers run the invitation, acceptance and file
 * choice in order and check the receiver's picture and the sender's RTP output. The tests cover
 * stopping from either side, an unreadable file, a decline, a cancelled file choice during a
 * transmission, and an invitation to a user who is already transmitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.media.Processor;
import javax.media.protocol.ContentDescriptor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.media.ui.ButtonComp;
import com.sun.media.ui.DefaultControlPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media player and media transmitting in a conversation, on a short JPEG video.
 */
public class MediaTest {
    /**
     * Resolved once from the classpath in start and shared by every test.
     */
    static File clip;

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
        clip = new File(MediaTest.class.getResource("/clip.mov").toURI());
    }

    /** The picture a player put into the panel: a component that is not a Swing one. */
    static Component picture(java.awt.Container panel) {
        // Depth first: a visible component outside Swing is returned at once, otherwise its
        // children are searched before its next sibling.
        for (Component c : panel.getComponents()) {
            if (!(c instanceof javax.swing.JComponent) && c.isVisible())
                return c;
            Component inside = c instanceof java.awt.Container ? picture((java.awt.Container) c) : null;
            if (inside != null)
                return inside;
        }
        return null;
    }

    /** Whether the control panel in panel shows its first button: a dark icon on its grey tiles. */
    static boolean buttonShown(java.awt.Container panel) throws Exception {
        // Either part may be missing while the player is still building its controls; both cases
        // count as not shown.
        DefaultControlPanel drawn = Gui.find(panel, DefaultControlPanel.class, null);
        ButtonComp button = drawn == null ? null : Gui.find(drawn, ButtonComp.class, null);
        if (button == null || !button.isShowing())
            return false;
        BufferedImage image = new BufferedImage(drawn.getWidth(), drawn.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painting on the event thread into an off-screen image shows what the panel really draws,
        // not only that the button exists.
        SwingUtilities.invokeAndWait(() -> drawn.paint(image.getGraphics()));
        // The button may sit inside nested containers, so its bounds are converted into the
        // panel's coordinates before pixels are read.
        Rectangle area = SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), drawn);
        for (int x = area.x; x < area.x + area.width; x++)
            for (int y = area.y; y < area.y + area.height; y++)
                if (new Color(image.getRGB(x, y)).getGreen() < 64)
                    return true;
        return false;
    }

    @Test
    public void mediaPlayerShowsThePictureUntilStopped() throws Exception {
        Conversation[] pair = FileSharingTest.pair("ada", "bo");
        Conversation conversation = pair[0];
        SwingUtilities.invokeLater(() -> conversation.mediaplayer.doClick());
        Gui.chooseFile(clip);
        Gui.waitFor("picture", () -> picture(conversation.p5));
        Gui.waitFor("the control panel's buttons", () -> buttonShown(conversation.p5));
        Gui.click(conversation, "Stop Media Player");
        // Stopping the player must empty the panel and clear the running flag.
        assertEquals(0, conversation.p5.getComponentCount());
        assertFalse(conversation.isMediaPlayerRun());
    }

    /** A invites B to media transmitting, B accepts, and A picks file. */
    static Conversation[] transmit(String a, String b, File file) throws Exception {
        Conversation[] pair = FileSharingTest.pair(a, b);
        // Both answers follow the invitation: b accepts it, then a closes the acceptance notice;
        // only after that does a choose the file.
        Gui.click(pair[0], "start Transmit Media");
        Gui.answer(a + " is inviting you to start transmitting Media", JOptionPane.OK_OPTION);
        Gui.answer("Media Transmitting invitation accepted From " + b, JOptionPane.OK_OPTION);
        Gui.chooseFile(file);
        return pair;
    }

    /** A transmits the clip to B, whose side shows it; A's processor puts out raw RTP. */
    static Conversation[] transmit(String a, String b) throws Exception {
        Conversation[] pair = transmit(a, b, clip);
        // The receiving side shows the video in p6, while the player tested above uses p5.
        Gui.waitFor("picture at " + b, () -> picture(pair[1].p6));
        Processor sending = (Processor) CallTest.field(CallTest.field(pair[0], "sm"), "processor");
        // The sender's processor, reached through CallTest.field, must put out raw RTP content.
        assertEquals(ContentDescriptor.RAW_RTP, sending.getContentDescriptor().getContentType());
        return pair;
    }

    @Test
    public void transmittedMediaPlaysAtTheOtherSideUntilTheSenderStops() throws Exception {
        Conversation[] pair = transmit("cy", "di");
        Gui.click(pair[0], "Stop Transmit Media");
        // The receiver sees which user stopped, and its panel must be emptied too.
        Gui.answer("Media Transmitting Stopped From cy", JOptionPane.OK_OPTION);
        Gui.waitFor("receiver stopped", () -> !pair[1].isTransmitRun() && pair[1].p6.getComponentCount() == 0);
        assertFalse(pair[0].isTransmitRun());
    }

    @Test
    public void receiverStopsTheTransmission() throws Exception {
        Conversation[] pair = transmit("ed", "flo");
        // The same stop works from the receiving side and clears the sender's p5.
        Gui.click(pair[1], "Stop Transmit Media");
        Gui.answer("Media Transmitting Stopped From flo", JOptionPane.OK_OPTION);
        Gui.waitFor("sender stopped", () -> !pair[0].isTransmitRun() && pair[0].p5.getComponentCount() == 0);
        assertFalse(pair[1].isTransmitRun());
    }

    @Test
    public void fileThatCannotBeReadEndsTheTransmission() throws Exception {
        File broken = CallTest.unreadable();
        Conversation[] pair = transmit("mo", "nia", broken);
        // Two dialogs come in order: the sender's read error, then the stop notice on the
        // receiver's side.
        Gui.answer("Cannot read " + broken.getName(), JOptionPane.OK_OPTION);
        Gui.answer("Media Transmitting Stopped From mo", JOptionPane.OK_OPTION);
        Gui.waitFor("controls back", () -> pair[0].startmedia.isEnabled() && !pair[0].isTransmitRun()
                && !pair[1].isTransmitRun());
    }

    @Test
    public void fileSharingCancelledDuringATransmissionLeavesTheOtherControlsOff() throws Exception {
        Conversation[] pair = transmit("ole", "pam");
        SwingUtilities.invokeLater(() -> pair[0].fileSharing.doClick());
        // Passing null cancels the chooser; the File Sharing button must return while the sound
        // and media buttons stay off during the transmission.
        Gui.chooseFile(null);
        Gui.waitFor("file sharing back", pair[0].fileSharing::isEnabled);
        assertFalse(pair[0].startsound.isEnabled() || pair[0].startmedia.isEnabled());
        // Stopping the transmission ends the test without leaving it running.
        Gui.click(pair[0], "Stop Transmit Media");
        Gui.answer("Media Transmitting Stopped From ole", JOptionPane.OK_OPTION);
    }

    @Test
    public void declinedInvitationGivesTheControlsBack() throws Exception {
        Conversation[] pair = FileSharingTest.pair("gwen", "hugo");
        Gui.click(pair[0], "start Transmit Media");
        // The media button is disabled at once, while the invitation is still open.
        assertFalse(pair[0].startmedia.isEnabled());
        Gui.answer("gwen is inviting you to start transmitting Media", JOptionPane.CANCEL_OPTION);
        Gui.answer("hugo declined your invitation to start an media transmitting", JOptionPane.OK_OPTION);
        Gui.waitFor("controls back", () -> pair[0].startmedia.isEnabled() && !pair[0].isTransmitRun());
    }

    @Test
    public void invitationDuringATransmissionGetsBusy() throws Exception {
        Conversation[] pair = transmit("iris", "jon");
        Conversation toJon = ClientTest.openConversation(Gui.signIn("kai"), "jon");
        Gui.click(toJon, "start Transmit Media");
        // jon is already transmitting, so kai's invitation makes jon's client show a notice and
        // kai gets a busy answer, while jon's picture stays.
        Gui.answer("user kai trying invite you to conversation", JOptionPane.OK_OPTION);
        Gui.answer("jon busy now with other conversation", JOptionPane.OK_OPTION);
        assertNotNull(picture(pair[1].p6));
        // The busy answer ends kai's invitation: kai is not busy for the next one.
        ServerTest.Peer lea = ServerTest.signIn("lea");
        // A raw peer invites kai; kai's Cancel must return a notaccept tag rather than a busy one.
        lea.send("<mediaTransmit IP=\"127.0.0.2\" from=\"lea\" to=\"kai\"/>");
        Gui.answer("lea is inviting you to start transmitting Media", JOptionPane.CANCEL_OPTION);
        lea.read("notaccept");
    }
}
