/*
 * Drives the agent tab through exporting a conversation. With an empty chat the export button only
 * toasts. After one answered question the export sheet writes a long PNG and then a PDF; each is
 * found through Sheet.opened and read back from the app's export folder by exported. The PNG's
 * size fixes how many A4 pages the PDF must have, so the PNG step has to run first.
 */
package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import standin.server.TestHooks;

/** The conversation exported as a long PNG, with the cited law's card, and as a PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConversationExportTest {
    private AgentTab tab;

    @After
    public void close() {
        if (tab != null) tab.close();
    }

    @Test
    public void exportAsLongPngAndPdf() throws Exception {
        tab = AgentTab.open(100000);
        tab.click(R.id.agent_export_bt);
        assertTrue(AppHost.lastToast().contains("当前没有可导出的对话内容"));
        tab.ask("朋友借我5万元到期不还，我该怎么办？");
        Sheet.opened(tab);

        tab.click(R.id.agent_export_bt);
        Sheet.showing("导出为长图（PNG）").click("导出为长图（PNG）");
        // A one-element array, because the lambda given to waitFor cannot assign a local variable;
        // it keeps the last non-empty result for the asserts after the wait.
        String[] opened = {""};
        assertTrue(AgentTab.waitFor(() -> !(opened[0] = Sheet.opened(tab)).isEmpty(), 30000));
        assertTrue(opened[0], opened[0].endsWith(".png"));
        File png = exported(opened[0]);
        Bitmap b = BitmapFactory.decodeFile(png.getAbsolutePath());
        assertTrue(b.getWidth() + "x" + b.getHeight(), b.getHeight() > b.getWidth());
        // the law card's article, fetched by title, then its details
        assertTrue(TestHooks.received("SearchLawTitle").contains("民法典"));
        assertTrue(TestHooks.received("GetLawDetails").contains("doc_id"));

        // the PDF: the same picture cut into A4 pages (595 x 842 pt), drawn, not blank
        tab.click(R.id.agent_export_bt);
        Sheet.showing("导出为 PDF 文档").click("导出为 PDF 文档");
        assertTrue(AgentTab.waitFor(() -> !(opened[0] = Sheet.opened(tab)).isEmpty(), 30000));
        assertTrue(opened[0], opened[0].endsWith(".pdf"));
        // Each page holds a 547-point-wide strip 794 points tall (595 x 842 less 48 of margin), so
        // the page count is the image height scaled to that width, divided by the strip height.
        // Example: a 1000 x 3000 PNG gives 3000 * 547 / 1000 = 1641, and 1641 / 794 = 2.07, so 3
        // pages.
        int pages = (int) Math.ceil(b.getHeight() * (595 - 48f) / b.getWidth() / (842 - 48f));
        try (PDDocument pdf = Loader.loadPDF(exported(opened[0]))) {
            assertEquals(pages, pdf.getNumberOfPages());
            assertEquals(842, pdf.getPage(0).getMediaBox().getHeight(), 0.5);
            BufferedImage first = new PDFRenderer(pdf).renderImage(0);
            int dark = 0;
            // Samples every second pixel both ways and counts pixels whose low (blue) byte is
            // under 128 as ink; a blank white page counts zero.
            for (int y = 0; y < first.getHeight(); y += 2) {
                for (int x = 0; x < first.getWidth(); x += 2) if ((first.getRGB(x, y) & 0xFF) < 128) dark++;
            }
            assertTrue("ink on the first page: " + dark, dark > 100);
        }
    }

    private File exported(String uri) {
        // The URI's last path segment is taken as the file name inside the export folder under the
        // app's external files dir; the isFile assert fails the test if nothing is there.
        File f = new File(new File(tab.main.getExternalFilesDir(null), "export"), uri.substring(uri.lastIndexOf('/') + 1));
        assertTrue(f.getPath(), f.isFile());
        return f;
    }
}
