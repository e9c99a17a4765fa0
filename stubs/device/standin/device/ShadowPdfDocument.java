/*
 * Stand-in for the PDF engine under android.graphics.pdf.PdfDocument, native code that Robolectric lacks: a
 * Robolectric shadow (tests that make PDFs name it in @Config(shadows = ...)) whose pages are drawn into bitmaps
 * and whose document is written as a PDF of one JPEG picture a page, at the page's size.
 */
package standin.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** The canvases of the pages being drawn, kept so that only the page's own release frees them. */
    private static final List<Canvas> canvases = new ArrayList<>();
    private static Bitmap drawing;
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // Every document gets the same fixed handle 1, and no method here reads the handle it is
        // passed; on a device each document gets its own native handle.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right,
            int bottom) {
        // The content rectangle from left to bottom is ignored, so the canvas covers the whole
        // page from its top-left corner, whereas the framework's canvas draws only inside that
        // rectangle.
        drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawing);
        canvases.add(canvas);
        return canvas.getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages.add(drawing);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight(), image = 4 + 3 * i;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources"
                    + " << /XObject << /Im0 " + image + " 0 R >> >> /Contents " + (image + 1) + " 0 R >>");
            offsets.add(pdf.size());
            write(pdf, image + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size()
                    + " >>\nstream\n");
            jpeg.writeTo(pdf);
            write(pdf, "\nendstream\nendobj\n");
            object(pdf, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long document) {
        pages.clear();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
