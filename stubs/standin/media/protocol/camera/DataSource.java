/*
 * Stand-in for a camera (this machine has none): JMF finds it at "camera://" once DeviceStandIns
 * has registered it. It films a 160x120 test picture, a bar moving across it and the frame count,
 * 15 frames a second. This JMF has no JPEG encoder, so the frames come out JPEG already, made with
 * ImageIO, as some cameras deliver them.
 */
package standin.media.protocol.camera;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.Format;
import javax.media.format.VideoFormat;

import standin.media.protocol.PushSource;

public class DataSource extends PushSource {
    public static final Dimension SIZE = new Dimension(160, 120);

    public DataSource() {
        super(new VideoFormat(VideoFormat.JPEG, SIZE, Format.NOT_SPECIFIED, Format.byteArray, 15f), 1000 / 15);
    }

    protected byte[] next(long sequence) throws IOException {
        BufferedImage frame = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = frame.getGraphics();
        g.setColor(new Color(140, 170, 230));
        g.fillRect(0, 0, SIZE.width, SIZE.height);
        g.setColor(Color.red);
        g.fillRect((int) (sequence * 4 % SIZE.width), 0, 16, SIZE.height);
        g.setColor(Color.black);
        g.drawString("camera " + sequence, 10, 60);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(frame, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
