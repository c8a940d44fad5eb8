// Stand-in for the WebView's renderer, which Robolectric lacks: HTML loaded with
// loadDataWithBaseURL finishes loading (the WebViewClient's onPageFinished runs on the UI thread),
// every page counts as fully loaded (getProgress is 100), and createPrintDocumentAdapter hands out
// an adapter that lays out one page and writes a minimal valid PDF carrying the HTML's text.
// Everything else stays Robolectric's ShadowWebView.
package net.evtenix.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
    @RealObject private WebView view;
    private String html = "";

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        html = data == null ? "" : data;
        // Only onPageFinished is posted, with no onPageStarted before it, unlike a real WebView,
        // which calls both.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(view, baseUrl == null ? "about:blank" : baseUrl);
        });
    }

    @Implementation
    protected int getProgress() { return 100; }

    /**
     * The adapter ignores the requested print attributes, the page ranges and the cancellation
     * signal, and always writes one A4 page of plain text. A real WebView adapter lays out the
     * rendered page at the requested media size.
     */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        // The text comes from stripping tags, script and style blocks and decoding only four
        // entities, not from a rendered layout.
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
            .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel,
                                 LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
                                WriteResultCallback callback) {
                try (FileOutputStream os = new FileOutputStream(out.getFileDescriptor())) {
                    os.write(pdf(text));
                    callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }

    /** One A4 page (595 x 842 pt) showing [text] in Helvetica, wrapped at about 90 characters. */
    static byte[] pdf(String text) {
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 40 800 Td\n");
        for (String line : wrap(text, 90)) {
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) tail.append(String.format("%010d 00000 n \n", o));
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + word.length() + 1 > width) { lines.add(line.toString()); line.setLength(0); }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
