/*
 * Drives a client's sound and video calls end to end and checks what each side sees. Each test
 * signs in a scripted peer, builds the far end's RTP sessions, lets the client invite that peer
 * through call() and answers the accept dialog. It then waits for effects it can observe, such as
 * a packet at the far end, the Speaker.played count or a picture. Finally it ends the call and
 * checks that the peer gets the stop message and that the controls come back. breakDevice swaps in
 * a failing device, and closeFarEnd undoes that and closes the sessions after each test.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionManager;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.media.renderer.Speaker;

/**
 * Sound and video conversations of a client, run with the device stand-ins, against a far end
 * that is a plain RTP peer on another loopback address: both ends of a call bind the same ports.
 */
public class CallTest {
    /**
     * Given as the peer's IP in every accept, so the client sends its media here.
     */
    static final String FAR = "127.0.0.2";

    @BeforeClass
    public static void start() throws Exception {
        // Set up once for the whole class. Each test signs in under new names, since the server
        // turns away a name that is already online.
        DeviceStandIns.register();
        Gui.startServer();
    }

    /**
     * One RTP session of the far end. It listens on FAR, where the client sends, and notes a
     * packet arriving. When given a device, it also sends what the stand-in records to the
     * client's port; JMF binds only this host's own address, so it sends from another port.
     */
    static class FarEnd extends Thread {
        DatagramSocket socket;
        RTPManager manager;
        Processor processor;
        /**
         * Volatile, so a waitFor running on another thread sees the change.
         */
        volatile boolean received;

        FarEnd(int port, String device, Format format) throws Exception {
            // Bound to FAR only, so it does not clash with the client's socket on the same port
            // number at this host's address.
            socket = new DatagramSocket(new InetSocketAddress(FAR, port));
            setDaemon(true);
            start();
            if (device == null)
                return;
            manager = RTPManager.newInstance();
            // For port 22222 this sends from port 32222 on this host to port 22222 on this host,
            // where the client listens.
            manager.initialize(new SessionAddress(InetAddress.getLocalHost(), port + 10000));
            manager.addTarget(new SessionAddress(InetAddress.getLocalHost(), port));
            // createRealizedProcessor blocks until the processor is realized with the one format
            // asked for and RTP output, and throws if it can't be.
            processor = Manager.createRealizedProcessor(new ProcessorModel(new MediaLocator(device),
                    new Format[] {format}, new ContentDescriptor(ContentDescriptor.RAW_RTP)));
            // Stream 0 is the processor's first output track, the only one its model asks for.
            SendStream stream = manager.createSendStream(processor.getDataOutput(), 0);
            processor.start();
            stream.start();
        }

        public void run() {
            try {
                // Waits for one packet only. Closing the socket ends the wait with an exception,
                // which is ignored.
                socket.receive(new DatagramPacket(new byte[2048], 2048));
                received = true;
            } catch (Exception e) {
            }
        }

        void close() {
            socket.close();
            if (manager != null) {
                processor.close();
                manager.removeTargets("bye");
                manager.dispose();
            }
        }
    }

    FarEnd[] farEnd;
    CaptureDeviceInfo replaced;

    @After
    public void closeFarEnd() {
        // Every test must set farEnd, even to an empty array, because this loop runs after each
        // test.
        for (FarEnd session : farEnd)
            session.close();
        if (replaced != null) {
            // Removes the failing device and puts the original back. Clearing replaced makes a
            // second call do nothing, since the camera test also calls this inside its loop.
            CaptureDeviceManager.removeDevice(CaptureDeviceManager.getDevice("broken"));
            CaptureDeviceManager.addDevice(replaced);
            replaced = null;
        }
    }

    /** Puts a device that reads locator in place of the stand-in called name, as a device that fails. */
    void breakDevice(String name, String locator) {
        // name must be registered. The failing device keeps the original's formats; only its name
        // and locator differ.
        replaced = CaptureDeviceManager.getDevice(name);
        CaptureDeviceManager.removeDevice(replaced);
        CaptureDeviceManager.addDevice(new CaptureDeviceInfo("broken", new MediaLocator(locator), replaced.getFormats()));
    }

    /** A file that no processor can read. */
    static File unreadable() throws Exception {
        File file = File.createTempFile("broken", ".avi");
        file.deleteOnExit();
        // Plain text under an .avi name, deleted when the JVM exits.
        Files.write(file.toPath(), "no recording".getBytes());
        return file;
    }

    /** The far end of a sound call that the client started: it hears on 22220 and speaks on 22222. */
    FarEnd[] soundFarEnd() throws Exception {
        // Session 0 only listens for the client's sound; session 1 speaks microphone sound as 8
        // kHz, 8-bit mono ULAW over RTP.
        return new FarEnd[] {new FarEnd(22220, null, null),
                new FarEnd(22222, "microphone://", new AudioFormat(AudioFormat.ULAW_RTP, 8000, 8, 1))};
    }

    /** name invites peer to the call by the button with this command, and peer accepts from FAR. */
    static Conversation call(String name, ServerTest.Peer peer, String peerName, String command, String type) throws Exception {
        Conversation conversation = ClientTest.openConversation(Gui.signIn(name), peerName);
        // The peer must read the invitation of the given type before it answers. The accept names
        // FAR, so the client's media goes to the far-end sessions.
        Gui.click(conversation, command);
        peer.read(type);
        peer.send("<accept IP=\"" + FAR + "\" type=\"" + type + "\" from=\"" + peerName + "\" to=\"" + name + "\"/>");
        return conversation;
    }

    @Test
    public void soundConversationRunsBothWaysUntilEndSound() throws Exception {
        ServerTest.Peer bob = ServerTest.signIn("bob");
        farEnd = soundFarEnd();
        Conversation call = call("ann", bob, "bob", "Start Sound Conversation", "SoundConversation");
        // Read before the answer, so only sound played after the call starts counts towards the
        // 8000 awaited below.
        long played = Speaker.played;
        Gui.answer("Sound Conversation invitation accepted From bob", JOptionPane.OK_OPTION);
        Gui.waitFor("ann's sound at the far end", () -> farEnd[0].received);
        Gui.waitFor("far end's sound played", () -> Speaker.played > played + 8000);
        // While the call runs, both the sound menu and its end item are enabled.
        assertTrue(call.sound.isEnabled() && call.endsoundItem.isEnabled());
        Gui.click(call.p5, "End Sound Conversation");
        bob.read("stopSoundConversation");
        assertFalse(call.isSoundRun());
        assertTrue(call.startsound.isEnabled());
    }

    @Test
    public void stopFromTheFarEndEndsTheSoundConversation() throws Exception {
        ServerTest.Peer dora = ServerTest.signIn("dora");
        farEnd = soundFarEnd();
        Conversation call = call("cid", dora, "dora", "Start Sound Conversation", "SoundConversation");
        long played = Speaker.played;
        Gui.answer("Sound Conversation invitation accepted From dora", JOptionPane.OK_OPTION);
        // The far end's sound reaching the speaker shows the call is running before the stop
        // arrives.
        Gui.waitFor("call started", () -> Speaker.played > played + 4000);
        dora.send("<stopSoundConversation from=\"dora\" to=\"cid\"/>");
        Gui.answer("Sound Conversation Stopped From dora", JOptionPane.OK_OPTION);
        Gui.waitFor("controls back", () -> call.startsound.isEnabled() && !call.isSoundRun());
        // The stop from the peer also empties the call panel p5.
        Gui.waitFor("call panel emptied", () -> call.p5.getComponentCount() == 0);
    }

    @Test
    public void microphoneThatFailsEndsTheSoundConversation() throws Exception {
        breakDevice("Microphone stand-in", unreadable().toURI().toString());
        ServerTest.Peer jan = ServerTest.signIn("jan");
        // No far-end sessions, because the call fails before any media flows.
        farEnd = new FarEnd[0];
        Conversation call = call("ike", jan, "jan", "Start Sound Conversation", "SoundConversation");
        Gui.answer("Sound Conversation invitation accepted From jan", JOptionPane.OK_OPTION);
        // After this dialog the client sends jan the stop message, and the controls return.
        Gui.answer("Failed to configure the Sound Capture Device", JOptionPane.OK_OPTION);
        jan.read("stopSoundConversation");
        Gui.waitFor("controls back", () -> call.startsound.isEnabled() && !call.isSoundRun());
    }

    /** A camera whose processor fails to configure, and one that records sound, which fails to realize. */
    @Test
    public void cameraThatFailsEndsTheVideoConversation() throws Exception {
        // Each row gives the camera's locator, the step that fails, the caller and the peer. Fresh
        // names in each row keep the sign-ins apart.
        String[][] cameras = {{unreadable().toURI().toString(), "configure", "kit", "lou"}, {"microphone://", "realize", "mia", "ned"}};
        farEnd = new FarEnd[0];
        for (String[] camera : cameras) {
            // Restores the camera broken in the previous row, so breakDevice finds it again by
            // name. In the first row nothing has been replaced yet.
            closeFarEnd();
            breakDevice("Camera stand-in", camera[0]);
            ServerTest.Peer peer = ServerTest.signIn(camera[3]);
            Conversation call = call(camera[2], peer, camera[3], "Start video Conversation", "VideoConversation");
            Gui.answer("Video Conversation invitation accepted From " + camera[3], JOptionPane.OK_OPTION);
            Gui.answer("Failed to " + camera[1] + " the Video Capture Device", JOptionPane.OK_OPTION);
            peer.read("stopVideoConversation");
            // The sound part of the video call must end as well.
            Gui.waitFor("controls back", () -> call.startvideo.isEnabled() && !call.isVideotRun() && !call.isSoundRun());
        }
    }

    /** The untitled window in which a video call shows the own camera's monitor. */
    static Frame monitor() {
        // Returns the first showing frame that has an empty title and holds a picture.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().isEmpty() && MediaTest.picture(f) != null)
                return f;
        return null;
    }

    @Test
    public void videoConversationShowsTheFarEndsPictureUntilEnded() throws Exception {
        ServerTest.Peer fay = ServerTest.signIn("fay");
        FarEnd[] sound = soundFarEnd();
        // Sessions 2 and 3 carry video: 22224 listens for the client's camera, and 22226 sends the
        // far camera's JPEG frames over RTP.
        farEnd = new FarEnd[] {sound[0], sound[1], new FarEnd(22224, null, null),
                new FarEnd(22226, "camera://", new VideoFormat(VideoFormat.JPEG_RTP))};
        Conversation call = call("eve", fay, "fay", "Start video Conversation", "VideoConversation");
        Gui.answer("Video Conversation invitation accepted From fay", JOptionPane.OK_OPTION);
        Gui.waitFor("eve's picture at the far end", () -> farEnd[2].received);
        // The far end's picture shows in p6. The Video menu comes on with it, because
        // ReceiveVideoThread enables it on realization.
        assertNotNull(Gui.waitFor("far end's picture", () -> MediaTest.picture(call.p6)));
        Gui.waitFor("Video menu", call.video::isEnabled);
        Gui.waitFor("own camera's monitor", CallTest::monitor);
        Gui.click(call, "End Video Conversation");
        fay.read("stopVideoConversation");
        Gui.waitFor("controls back", () -> call.startvideo.isEnabled() && !call.isVideotRun() && !call.isSoundRun());
        // Ending the call must also close the window showing the client's own camera.
        Gui.waitFor("monitor closed", () -> monitor() == null);
    }

    @Test
    public void exitDuringAVideoConversationEndsItAtBothEnds() throws Exception {
        ServerTest.Peer pat = ServerTest.signIn("pat");
        FarEnd[] sound = soundFarEnd();
        // No far-end camera here: the test only needs the client's own monitor up before Exit.
        farEnd = new FarEnd[] {sound[0], sound[1], new FarEnd(22224, null, null), new FarEnd(22226, null, null)};
        Conversation call = call("oli", pat, "pat", "Start video Conversation", "VideoConversation");
        Gui.answer("Video Conversation invitation accepted From pat", JOptionPane.OK_OPTION);
        Gui.waitFor("own camera's monitor", CallTest::monitor);
        // Exit must still send stopVideoConversation to the peer and close the monitor.
        Gui.click(call, "Exit");
        pat.read("stopVideoConversation");
        Gui.waitFor("monitor closed", () -> monitor() == null);
    }

    /** A private field of the program's, where the test hands the call what JMF would. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the fields declared by the owner's own runtime class, not
        // inherited ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** JMF can hand a stream over before it has a data source; the call plays it at a later event. */
    @Test
    public void videoConversationPlaysAStreamOnceItHasItsData() throws Exception {
        ServerTest.Peer hal = ServerTest.signIn("hal");
        FarEnd[] sound = soundFarEnd();
        // Both video sessions only listen, so the only picture comes from the hand-made stream
        // below.
        farEnd = new FarEnd[] {sound[0], sound[1], new FarEnd(22224, null, null), new FarEnd(22226, null, null)};
        Conversation call = call("gus", hal, "hal", "Start video Conversation", "VideoConversation");
        Gui.answer("Video Conversation invitation accepted From hal", JOptionPane.OK_OPTION);
        Gui.waitFor("gus's picture at the far end", () -> farEnd[2].received);
        Object video = field(call, "vc");
        ReceiveVideoThread receiver = (ReceiveVideoThread) field(video, "receiveVideoThread");
        DataSource[] source = {null};
        // A stream whose data source is read from source[0], so the test decides when the stream
        // has one.
        ReceiveStream stream = new ReceiveStream() {
            public DataSource getDataSource() { return source[0]; }
            public javax.media.rtp.ReceptionStats getSourceReceptionStats() { return null; }
            public javax.media.rtp.Participant getParticipant() { return null; }
            public javax.media.rtp.rtcp.SenderReport getSenderReport() { return null; }
            public long getSSRC() { return 1; }
        };
        // Serves only as the source of the two events.
        SessionManager session = (SessionManager) RTPManager.newInstance();
        // With no data source yet, play returns without recording the stream.
        receiver.update(new NewReceiveStreamEvent(session, stream));
        source[0] = Manager.createDataSource(new MediaLocator("camera://"));
        // Now the stream has data, so the mapped event finds it unrecorded and plays it. Had the
        // first event recorded it, this event would be ignored and no picture would show.
        receiver.update(new StreamMappedEvent(session, stream, null));
        Gui.waitFor("Video menu, given with the picture", call.video::isEnabled);
        JPanel picture = (JPanel) field(video, "panel");
        // The realized player's picture sits in the north of ReceiveVideoThread's panel.
        assertNotNull(((BorderLayout) picture.getLayout()).getLayoutComponent(BorderLayout.NORTH));
        Gui.click(call, "End Video Conversation");
        hal.read("stopVideoConversation");
    }
}
