// Stand-in for PdfRenderer, whose renderer is native and absent under Robolectric: it reads the
// PDF file itself for its page count (its /Type /Page objects) and page size (the first
// /MediaBox, in points), and renders a page as plain white paper.
package net.evtenix.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer renderer;
    private int pages;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        byte[] bytes = new byte[(int) channel.size()];
        channel.read(java.nio.ByteBuffer.wrap(bytes), 0);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher page = Pattern.compile("/Type\\s*/Page(?![s\\w])").matcher(text);
        while (page.find()) pages++;
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(text);
        if (!box.find()) throw new IOException("no page size");
        width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
        height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
    }

    @Implementation
    protected int getPageCount() { return pages; }

    /**
     * No check here stops a second page from opening while one is still open, unlike PdfRenderer,
     * which throws IllegalStateException then.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pages) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    /**
     * Closing does nothing, so later calls still work, unlike PdfRenderer, which throws once
     * closed.
     */
    @Implementation
    protected void close() {}

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private ShadowPdfRenderer doc;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.doc = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() { return index; }

        @Implementation
        protected int getWidth() { return doc.width; }

        @Implementation
        protected int getHeight() { return doc.height; }

        /**
         * The clip, transform and mode are ignored and the whole bitmap is painted white, whereas
         * the real render draws the page content into the clip.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) { bitmap.eraseColor(0xFFFFFFFF); }

        @Implementation
        protected void close() {}
    }
}
