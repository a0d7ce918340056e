/*
 * Stand-in for a microphone (this machine has none): JMF finds it at "microphone://" once
 * DeviceStandIns has registered it. It records a steady 440 Hz tone as linear 8 kHz, 8-bit mono
 * audio, the format SoundConversation asks for.
 */
package standin.media.protocol.microphone;

import javax.media.format.AudioFormat;

import standin.media.protocol.PushSource;

public class DataSource extends PushSource {
    public static final AudioFormat FORMAT = new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1,
            AudioFormat.NOT_SPECIFIED, AudioFormat.SIGNED);

    public DataSource() {
        super(FORMAT, 20);
    }

    /** 20 ms of the tone: 160 samples. */
    protected byte[] next(long sequence) {
        byte[] data = new byte[160];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (60 * Math.sin(2 * Math.PI * 440 * (sequence * data.length + i) / 8000));
        return data;
    }
}
