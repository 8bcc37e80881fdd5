/*
 * Turns Markdown text into a Word document with Apache POI and writes it into the public Downloads
 * directory, named after the title. exportMarkdownToDocx sets an A4 page and margins and writes a
 * centred title. It then walks the text line by line: runs of pipe-led lines become one table, and
 * #, ## and ### lines become headings. Dash, star and numbered items become indented lines, and
 * everything else becomes a first-line-indented paragraph. Body lines are split into plain and
 * bold runs, stripInlineMarks cleans every piece of text, and the document is always closed.
 */
package com.selvenex.crosscursor.Helper;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * 将 Markdown（标题# / 分段 / -列表 / **加粗** / |表格|）
 * 转成 .docx，保存到系统「下载」目录。
 *
 * 用 POI 在代码里设好页面（A4）、字号（宋体12号）、
 * 标题加粗居中、正文首行缩进2字符。
 */
public class MarkdownDocxExporter {

    // A4 纸，单位：缇(twips)  1cm≈567twips，1pt(磅)=20twips
    // A4 page, units: twips (1cm≈567 twips, 1pt = 20 twips)
    private static final long A4_WIDTH = 11907;   // 21cm
    /**
     * Height 16840 twips; together with the width, this is the page size set on the section.
     */
    private static final long A4_HEIGHT = 16840;  // 29.7cm
    private static final long MARGIN_TOP = 1417;     // 2.5cm
    private static final long MARGIN_BOTTOM = 1417;  // 2.5cm
    /**
     * Left and right margins of 1701 twips each leave 11907 - 1701 - 1701 = 8505 twips of text
     * width, which writeTable also uses as the table width.
     */
    private static final long MARGIN_LEFT = 1701;    // 3cm
    private static final long MARGIN_RIGHT = 1701;   // 3cm

    /**
     * Lazy match, so "**a** and **b**" yields two bold groups "a" and "b" rather than one spanning
     * both.
     */
    private static final Pattern BOLD_PATTERN = Pattern.compile("\\*\\*(.+?)\\*\\*");
    /**
     * Recognises a separator row by at least two runs of three or more dashes, optionally with
     * colons, spaces and pipes, e.g. "| --- | :---: |"; matching rows are dropped from the table.
     */
    private static final Pattern MD_TABLE_SEP =
            Pattern.compile("^\\|?[\\s:]*-{3,}[\\s:|]*\\|?[\\s:]*-{3,}.*$");

    /**
     * @param rawTitle 标题，作为文书标题与文件名；为空时用「法律文书」
     * @param markdown 完整 Markdown（含 #、段落、-列表、|表格| 等）
     * @return 保存好的文件（位于系统「下载」目录），失败抛异常
     */
    public static File exportMarkdownToDocx(String rawTitle, String markdown) throws Exception {
        // A null or blank title falls back to a fixed default, which then also names the file.
        String title = (rawTitle == null || rawTitle.trim().isEmpty()) ? "法律文书" : rawTitle.trim();
        // Characters not allowed in file names become underscores, e.g. "a/b:c" gives
        // "a_b_c.docx".
        String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".docx";
        // A file of the same name in Downloads is overwritten when the output stream opens.
        File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // The finally block closes the document even when building or writing throws, and the
        // exception still reaches the caller.
        XWPFDocument doc = new XWPFDocument();
        try {
            // 页面：A4 + 边距
            // Page: A4 and margins
            CTSectPr sectPr = doc.getDocument().getBody().addNewSectPr();
            CTPageSz pageSize = sectPr.addNewPgSz();
            pageSize.setW(BigInteger.valueOf(A4_WIDTH));
            pageSize.setH(BigInteger.valueOf(A4_HEIGHT));
            CTPageMar pageMar = sectPr.addNewPgMar();
            pageMar.setTop(BigInteger.valueOf(MARGIN_TOP));
            pageMar.setBottom(BigInteger.valueOf(MARGIN_BOTTOM));
            pageMar.setLeft(BigInteger.valueOf(MARGIN_LEFT));
            pageMar.setRight(BigInteger.valueOf(MARGIN_RIGHT));

            writeTitle(doc, title);

            // Null markdown is treated as empty, giving a document with only the title.
            String md = markdown == null ? "" : markdown;
            // Splits on LF or CRLF; the -1 limit keeps trailing empty lines, which the blank-line
            // check then skips.
            String[] lines = md.split("\r?\n", -1);
            int i = 0;
            while (i < lines.length) {
                String line = (lines[i] == null) ? "" : lines[i];
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    i++; // 空行直接丢弃，不插空段
                    continue;
                }
                // 表格：连续 | 开头的行 → 收集后整表输出 / Table: consecutive lines starting with | → output the entire table after collection
                if (trimmed.startsWith("|")) {
                    // The inner loop advances i itself up to the first non-pipe line, so the outer
                    // continue must not add another step.
                    List<String[]> rows = new ArrayList<>();
                    while (i < lines.length) {
                        String rl = lines[i] == null ? "" : lines[i].trim();
                        if (!rl.startsWith("|")) break;
                        // Separator rows are dropped, so the first remaining row is the header
                        // that writeTable bolds.
                        if (!MD_TABLE_SEP.matcher(rl).matches()) {
                            rows.add(splitMarkdownRow(rl));
                        }
                        i++;
                    }
                    // A block that held only separator rows writes neither a table nor the spacer.
                    if (!rows.isEmpty()) {
                        writeTable(doc, rows);
                        addSpacing(doc);
                    }
                    continue;
                }
                // Level one and two headings are both 15 pt and level three is 14 pt; a prefix
                // without the following space, such as "#Title", is not a heading and ends up as a
                // body paragraph.
                if (trimmed.startsWith("### ")) {
                    writeHeading(doc, stripInlineMarks(trimmed.substring(4)), 14);
                } else if (trimmed.startsWith("## ")) {
                    writeHeading(doc, stripInlineMarks(trimmed.substring(3)), 15);
                } else if (trimmed.startsWith("# ")) {
                    writeHeading(doc, stripInlineMarks(trimmed.substring(2)), 15);
                } else if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                    // 列表符号换成圆点 / Replace the list marker with a bullet
                    writeBodyLine(doc, "• " + trimmed.substring(2), false, true);
                } else if (trimmed.matches("^\\d+[\\.、）\\)]\\s*.*$")) {
                    // 有序列表：保留原编号，悬挂缩进 / Ordered list: keep the original numbering, hanging indent
                    writeBodyLine(doc, trimmed, false, true);
                } else {
                    // 正文段落：首行缩进2字符 / Body paragraph: indent 2 characters for the first line
                    writeBodyLine(doc, trimmed, true, false);
                }
                // Advances past the single line handled by the heading, list or paragraph
                // branches.
                i++;
            }
            // Nothing reaches disk until the whole document has been built.
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                doc.write(out);
            }
        } finally {
            doc.close();
        }
        return outFile;
    }

    /** 文书标题：居中加粗 22 号 */
    private static void writeTitle(XWPFDocument doc, String title) {
        // 去掉文档开头的空段，避免开头多出一行空白
        if (!doc.getParagraphs().isEmpty()) {
            // Only a first paragraph with no runs and blank text is removed, so the title becomes
            // the first body element.
            XWPFParagraph first = doc.getParagraphs().get(0);
            if (first.getRuns().isEmpty() && first.getText().trim().isEmpty()) {
                doc.removeBodyElement(doc.getPosOfParagraph(first));
            }
        }
        // Spacing is in twentieths of a point, so 200 puts 10 pt below the title.
        XWPFParagraph p = doc.createParagraph();
        p.setAlignment(ParagraphAlignment.CENTER);
        p.setSpacingAfter(200);
        XWPFRun run = p.createRun();
        run.setFontFamily("宋体");
        run.setFontSize(22);
        run.setBold(true);
        run.setText(title);
    }

    /**
     * Headings are left aligned and bold at the caller's size, with 8 pt (160) before and 4 pt
     * (80) after.
     */
    private static void writeHeading(XWPFDocument doc, String text, int fontSize) {
        XWPFParagraph p = doc.createParagraph();
        p.setAlignment(ParagraphAlignment.LEFT);
        p.setSpacingBefore(160);
        p.setSpacingAfter(80);
        XWPFRun run = p.createRun();
        run.setFontFamily("宋体");
        run.setFontSize(fontSize);
        run.setBold(true);
        run.setText(text);
    }

    /**
     * 写一段正文line；indentFirstLine=true 时给首行缩进2字符（480 twips），hanging=true 时悬挂缩进 240 twips。
     * 加粗内容（**包住的部分**）会渲染为独立的加粗 run。
     */
    private static void writeBodyLine(XWPFDocument doc, String text, boolean indentFirstLine, boolean hanging) {
        // Example: "A **B** C" gives three 12 pt runs, "A ", bold "B" and " C". Callers set either
        // the first-line indent or the hanging indent, never both; 480 twips equal two characters
        // of 12 pt text.
        XWPFParagraph p = doc.createParagraph();
        p.setAlignment(ParagraphAlignment.LEFT);
        if (indentFirstLine) p.setIndentationFirstLine(480);
        if (hanging) p.setIndentationHanging(240);
        p.setSpacingAfter(60);
        Matcher m = BOLD_PATTERN.matcher(text);
        int lastEnd = 0;
        while (m.find()) {
            // A plain run is written only for a non-empty gap, so adjacent bold spans do not
            // create empty runs.
            if (m.start() > lastEnd) {
                XWPFRun r = p.createRun();
                r.setFontFamily("宋体");
                r.setFontSize(12);
                r.setText(stripInlineMarks(text.substring(lastEnd, m.start())));
            }
            XWPFRun r = p.createRun();
            r.setFontFamily("宋体");
            r.setFontSize(12);
            r.setBold(true);
            // Only the text between the double stars goes into the bold run; any single stars or
            // backticks inside it are then stripped.
            r.setText(stripInlineMarks(m.group(1)));
            lastEnd = m.end();
        }
        // Writes whatever follows the last bold span, or the whole text when there was none.
        if (lastEnd < text.length()) {
            XWPFRun r = p.createRun();
            r.setFontFamily("宋体");
            r.setFontSize(12);
            r.setText(stripInlineMarks(text.substring(lastEnd)));
        }
    }

    /** 写表格 / Write table */
    private static void writeTable(XWPFDocument doc, List<String[]> rows) {
        // The column count is taken from the widest row, so shorter rows are padded with empty
        // cells below.
        int cols = 0;
        for (String[] row : rows) cols = Math.max(cols, row.length);
        if (cols == 0) return;
        // All cells are created up front, which is why getRow and getCell below can index
        // directly.
        XWPFTable table = doc.createTable(rows.size(), cols);

        // 表格总宽 = A4 可用宽度（页宽 - 左右边距）
        // Table total width = A4 usable width (page width - left and right margins)
        try {
            CTTbl ctTbl = table.getCTTbl();
            CTTblPr tblPr = ctTbl.getTblPr() != null ? ctTbl.getTblPr() : ctTbl.addNewTblPr();
            CTTblWidth tblW = tblPr.isSetTblW() ? tblPr.getTblW() : tblPr.addNewTblW();
            // 8505 twips of usable width; DXA tells Word the value is in twips.
            tblW.setW(BigInteger.valueOf(A4_WIDTH - MARGIN_LEFT - MARGIN_RIGHT));
            tblW.setType(STTblWidth.DXA);
        } catch (Exception ignore) {
            // 设置失败则保留 POI 默认宽度 / If the setting fails, keep the POI default width
        }

        for (int r = 0; r < rows.size(); r++) {
            XWPFTableRow row = table.getRow(r);
            String[] cells = rows.get(r);
            for (int c = 0; c < cols; c++) {
                XWPFTableCell cell = row.getCell(c);
                // 清掉 POI 新建单元格自带的默认空段，再按自己的格式写
                while (!cell.getParagraphs().isEmpty()) cell.removeParagraph(0);
                XWPFParagraph p = cell.addParagraph();
                p.setAlignment(ParagraphAlignment.LEFT);
                // Cells beyond a row's length get empty text.
                String cellText = (c < cells.length) ? stripInlineMarks(cells[c]) : "";
                XWPFRun run = p.createRun();
                run.setFontFamily("宋体");
                run.setFontSize(10);
                run.setBold(r == 0); // 首行表头加粗
                run.setText(cellText);
            }
        }
    }

    /**
     * A paragraph holding one empty 2 pt run, leaving only a small gap between a table and the
     * text after it.
     */
    private static void addSpacing(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun run = p.createRun();
        run.setFontSize(2);
        run.setText("");
    }

    private static String[] splitMarkdownRow(String line) {
        // The caller passes a trimmed line. Example: "| a | b |" becomes " a | b " and then ["a",
        // "b"]; the -1 limit keeps empty cells, so "|a||b|" gives ["a", "", "b"].
        String body = line.startsWith("|") ? line.substring(1) : line;
        if (body.endsWith("|")) body = body.substring(0, body.length() - 1);
        String[] parts = body.split("\\|", -1);
        for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
        return parts;
    }

    /** 去掉行内 Markdown 标记，保留纯文本 / Remove inline Markdown markup and keep plain text */
    private static String stripInlineMarks(String s) {
        if (s == null) return "";
        String res = s;
        // Double stars must go before single stars; in the other order "**x**" would become "*x*",
        // because the single-star pattern matches "**x*".
        res = res.replaceAll("\\*\\*(.+?)\\*\\*", "$1");
        res = res.replaceAll("\\*(.+?)\\*", "$1");
        // Inline code marks are dropped, keeping the code text.
        res = res.replaceAll("`(.+?)`", "$1");
        return res;
    }
}
