/*
 * Stand-in for a speaker (this machine has no sound card): a JMF renderer for linear audio that
 * takes each buffer in the time it would take to play it, and counts what it played.
 * DeviceStandIns puts it in place of JMF's audio renderers, which need a sound device.
 */
package standin.media.renderer;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.format.AudioFormat;

public class Speaker implements Renderer {
    /** Bytes played so far by every speaker, as a listener would hear them. */
    public static volatile long played;

    private AudioFormat format;

    public Format[] getSupportedInputFormats() {
        return new Format[] {new AudioFormat(AudioFormat.LINEAR)};
    }

    public Format setInputFormat(Format input) {
        if (!(input instanceof AudioFormat) || !input.matches(getSupportedInputFormats()[0]))
            return null;
        format = (AudioFormat) input;
        return input;
    }

    public int process(Buffer buffer) {
        int length = buffer.getLength();
        double bytesPerSecond = format.getSampleRate() * format.getChannels() * Math.max(format.getSampleSizeInBits(), 8) / 8;
        try {
            Thread.sleep((long) (1000 * length / bytesPerSecond));
        } catch (InterruptedException e) {
            return BUFFER_PROCESSED_FAILED;
        }
        played += length;
        return BUFFER_PROCESSED_OK;
    }

    public void start() {
    }

    public void stop() {
    }

    public String getName() {
        return "Speaker stand-in";
    }

    public void open() {
    }

    public void close() {
    }

    public void reset() {
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Object getControl(String type) {
        return null;
    }
}
