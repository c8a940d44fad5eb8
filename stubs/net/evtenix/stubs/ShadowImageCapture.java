// Stand-in for CameraX's ImageCapture taking a picture, as Robolectric has no camera device:
// takePicture hands the callback, on the given executor, one JPEG frame made here (a plain
// 3000 x 2000 picture, reported as rotated by 90 degrees), as ImageCapture's default JPEG output
// carries it: the whole compressed image in plane 0.
package net.evtenix.stubs;

import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageCapture.class)
public class ShadowImageCapture {
    static final int WIDTH = 3000, HEIGHT = 2000, ROTATION = 90;

    @Implementation
    protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        byte[] jpeg = frame();
        executor.execute(() -> callback.onCaptureSuccess(new Frame(jpeg)));
    }

    private static byte[] frame() {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x4A80C1));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0xEA580C));
        g.fillOval(WIDTH / 4, HEIGHT / 4, WIDTH / 2, HEIGHT / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "jpg", out); } catch (java.io.IOException e) { throw new RuntimeException(e); }
        return out.toByteArray();
    }

    private static final class Frame implements ImageProxy {
        private final ByteBuffer data;
        private Rect crop = new Rect(0, 0, WIDTH, HEIGHT);

        Frame(byte[] jpeg) { data = ByteBuffer.wrap(jpeg); }

        /**
         * Close does nothing here, whereas a real ImageProxy's close releases the underlying
         * image.
         */
        @Override public void close() {}
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect; }
        @Override public int getFormat() { return android.graphics.ImageFormat.JPEG; }
        @Override public int getHeight() { return HEIGHT; }
        @Override public int getWidth() { return WIDTH; }
        @Override public Image getImage() { return null; }

        @Override public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] { new PlaneProxy() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return data; }
            } };
        }

        @Override public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                // The timestamp is read anew on each call here, so it differs between calls,
                // whereas a real frame keeps its one capture timestamp.
                @Override public long getTimestamp() { return System.nanoTime(); }
                @Override public int getRotationDegrees() { return ROTATION; }
                @Override public void populateExifData(ExifData.Builder builder) {}
            };
        }
    }
}
