import java.awt.Dimension;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.PlugInManager;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

/**
 * Launcher for a machine without a microphone, a camera or a sound card, such as this project's
 * test machines: it registers the stand-ins in stubs/standin with JMF, the way JMF's registry lists
 * the real devices on a machine that has them, then starts the Client.
 */
public class DeviceStandIns {
    public static void main(String[] args) {
        register();
        Client.main(args);
    }

    public static void register() {
        Vector prefixes = PackageManager.getProtocolPrefixList();
        if (!prefixes.contains("standin")) {
            prefixes.insertElementAt("standin", 0);
            PackageManager.setProtocolPrefixList(prefixes);
        }
        CaptureDeviceManager.addDevice(new CaptureDeviceInfo("Microphone stand-in", new MediaLocator("microphone://"),
                new Format[] {new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1)}));
        CaptureDeviceManager.addDevice(new CaptureDeviceInfo("Camera stand-in", new MediaLocator("camera://"),
                new Format[] {new VideoFormat(VideoFormat.YUV, new Dimension(160, 120), Format.NOT_SPECIFIED, Format.byteArray, 15f)}));
        PlugInManager.removePlugIn("com.sun.media.renderer.audio.JavaSoundRenderer", PlugInManager.RENDERER);
        PlugInManager.removePlugIn("com.sun.media.renderer.audio.SunAudioRenderer", PlugInManager.RENDERER);
        PlugInManager.addPlugIn("standin.media.renderer.Speaker", new Format[] {new AudioFormat(AudioFormat.LINEAR)},
                null, PlugInManager.RENDERER);
    }
}
