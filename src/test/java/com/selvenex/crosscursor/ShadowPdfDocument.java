/*
 * Replaces PdfDocument under Robolectric with a host implementation. startPage hands out a Page
 * whose Canvas draws on a new white ARGB bitmap of the page's size, finishPage files that bitmap
 * with its PageInfo, and writeTo turns each filed bitmap into one image-only PDF page through
 * PDFBox. Calls must alternate startPage and finishPage, and after close both startPage and
 * writeTo throw.
 */
package com.selvenex.crosscursor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host stand-in for android.graphics.pdf.PdfDocument, whose native PDF backend Robolectric lacks
 * (there every page fails with "document is closed!"). Each page is drawn on a white bitmap of the
 * page's size, and writeTo writes one PDF page a bitmap through PDFBox. Registered for every test
 * in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Finished pages' bitmaps in finish order; writeTo emits one PDF page per entry, and close
     * empties it.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * PageInfos in the same order as bitmaps; getPages reads them, and close does not clear them.
     */
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    /**
     * The page being drawn; it is non-null only between startPage and finishPage, which is how
     * both methods detect calls out of order.
     */
    private Bitmap current;
    private boolean closed;

    /**
     * Stands in for the real constructor; all of the document's state lives in this shadow's
     * fields.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws ReflectiveOperationException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        // Page's constructor is not public, so reflection builds it around a Canvas on current,
        // and whatever the caller draws lands in that bitmap.
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new Canvas(current), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (current == null) throw new IllegalStateException("invalid page");
        bitmaps.add(current);
        pages.add(page.getInfo());
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : bitmaps) {
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                // getPixels fills the array row by row with stride w, so a 595 by 842 page needs
                // 500990 ints.
                int[] argb = new int[w * h];
                bitmap.getPixels(argb, 0, w, 0, 0, w, h);
                // TYPE_INT_RGB drops alpha, which leaves nothing behind because every page starts
                // fully white.
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, argb, 0, w);
                // The PDF page is as large in points as the bitmap is in pixels, so the image is
                // drawn at one pixel per point.
                PDPage page = new PDPage(new PDRectangle(w, h));
                pdf.addPage(page);
                // The lossless encoding keeps the drawn pixels exact in the saved file.
                PDImageXObject picture = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(picture, 0, 0, w, h);
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Callers get a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        closed = true;
        bitmaps.clear();
    }
}
