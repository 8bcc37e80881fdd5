package com.selvenex.crosscursor.agent;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.selvenex.crosscursor.AppHost;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The agent tab's panels (dialogs built in code) and the documents the tests give them. */
final class Sheet {
    final Dialog dialog;

    private Sheet(Dialog dialog) {
        this.dialog = dialog;
    }

    /** The dialog shown last, once it shows the text. */
    static Sheet showing(String text) {
        assertTrue("a panel showing " + text, AgentTab.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && new Sheet(d).text().contains(text);
        }, 30000));
        return new Sheet(ShadowDialog.getLatestDialog());
    }

    String text() {
        return AppHost.shownText(dialog.getWindow().getDecorView());
    }

    /** Waits (up to 30 s) until the panel shows the part. */
    Sheet await(String part) {
        assertTrue("panel shows " + part + ": " + text(), AgentTab.waitFor(() -> text().contains(part), 30000));
        return this;
    }

    void click(String text) {
        View v = AppHost.byText(dialog.getWindow().getDecorView(), text, true);
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("no clickable " + text + " in " + text());
        v.performClick();
        AppHost.idle();
    }

    /** A file picked with the tab's attach button: the file chooser's answer. */
    static void attach(AgentTab tab, File f) {
        tab.click(com.selvenex.crosscursor.R.id.agent_add_file_bt);
        showing("选择文件").click("选择文件");
        Intent chooser = org.robolectric.Shadows.shadowOf(tab.main).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(tab.main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("wps_file_path", f.getAbsolutePath()));
        AppHost.idle();
    }

    /** The data of the last file the app asked a viewer to open (the activities started since the last call). */
    static String opened(AgentTab tab) {
        String data = "";
        for (Intent i; (i = org.robolectric.Shadows.shadowOf(tab.main).getNextStartedActivity()) != null; ) {
            if (i.getData() != null) data = android.net.Uri.decode(i.getData().toString());
        }
        return data;
    }

    /** A .docx with one paragraph a line. */
    static File docx(File dir, String name, String... paragraphs) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(f)) {
            for (String p : paragraphs) doc.createParagraph().createRun().setText(p);
            doc.write(out);
        }
        return f;
    }

    /** The text of a .docx, one paragraph a line. */
    static String docxText(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(f))) {
            for (XWPFParagraph p : doc.getParagraphs()) sb.append(p.getText()).append('\n');
        }
        return sb.toString();
    }
}
