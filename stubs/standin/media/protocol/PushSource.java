/*
 * Stand-in for a capture device's driver, shared by the microphone and the camera stand-ins: this
 * machine has no capture devices. It is not a real device; it pushes what next() makes, one
 * buffer a period, in real time, as a capture driver pushes what the device records.
 */
package standin.media.protocol;

import java.io.IOException;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Time;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public abstract class PushSource extends PushBufferDataSource implements PushBufferStream, Runnable {
    private Format format;
    private long period;
    private BufferTransferHandler handler;
    private Thread thread;
    private long sequence;

    protected PushSource(Format format, long periodMillis) {
        this.format = format;
        this.period = periodMillis;
    }

    /** The data of buffer number sequence. */
    protected abstract byte[] next(long sequence) throws IOException;

    public PushBufferStream[] getStreams() {
        return new PushBufferStream[] {this};
    }

    public String getContentType() {
        return ContentDescriptor.RAW;
    }

    /**
     * Connecting opens no device, and disconnect only stops the push thread, because no hardware
     * stands behind this source.
     */
    public void connect() {
    }

    public void disconnect() {
        stop();
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, getClass().getName());
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        thread = null;
    }

    public void run() {
        long due = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            BufferTransferHandler h = handler;
            if (h != null)
                h.transferData(this);
            due += period;
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void read(Buffer buffer) throws IOException {
        byte[] data = next(sequence);
        buffer.setData(data);
        buffer.setOffset(0);
        buffer.setLength(data.length);
        buffer.setFormat(format);
        buffer.setSequenceNumber(sequence);
        buffer.setTimeStamp(sequence * period * 1000000L);
        buffer.setFlags(Buffer.FLAG_KEY_FRAME);
        sequence++;
    }

    public Format getFormat() {
        return format;
    }

    public void setTransferHandler(BufferTransferHandler handler) {
        this.handler = handler;
    }

    public ContentDescriptor getContentDescriptor() {
        return new ContentDescriptor(ContentDescriptor.RAW);
    }

    public long getContentLength() {
        return LENGTH_UNKNOWN;
    }

    public boolean endOfStream() {
        return false;
    }

    public Time getDuration() {
        return DURATION_UNKNOWN;
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Object getControl(String type) {
        return null;
    }
}
