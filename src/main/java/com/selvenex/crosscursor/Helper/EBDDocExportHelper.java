/*
 * Builds Word (.docx) legal documents from an EBDData tree using Apache POI, in one of two
 * layouts. exportEBDToDocx draws a two-column table: a merged instruction row, then for each
 * level-1 group a merged heading row, an optional merged summary row, and one name/content row per
 * level-2 item, followed by signature and date lines. exportTraditionalDocx turns the same tree
 * into a text prompt and sends it to an LLM agent. The hasContent, isMeaningfulValue and
 * party-identity checks decide what goes into that prompt. The JSON reply is parsed into title and
 * section paragraphs, and a fixed closing is added. Both exports save to the public Downloads
 * folder and then open the saved file.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.DocGen.TraditionalDocGenAgent;
import com.selvenex.crosscursor.Agent.Tools.CalculatorTools;
import com.selvenex.crosscursor.Bean.EBD.EBDData;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel1Item;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel2Item;
import com.selvenex.crosscursor.Bean.EBD.FormItem;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.FieldType;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.service.AiServices;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class EBDDocExportHelper {
    /**
     * Font family set on most runs in both exports. It holds the Chinese family name 宋体, so every
     * run that uses this constant is set in that face.
     */
    private static final String TIMES_NEW_ROMAN = "宋体";

    /**
     * Overwrites ebdData's stp field with the current date before building anything. Always writes
     * to the fixed name EBDTable.docx, so each export replaces the previous one. The table rows
     * are counted in one pass and filled in a second; both passes must walk groups, summaries and
     * subitems in the same order.
     */
    public static void exportEBDToDocx(Context context, EBDData ebdData) throws Exception {
        //修正证明填写时间
        ebdData.setStp(TimeHelper.GetCurrentTimeYMDInChinese());

        //1. 创建文档
        XWPFDocument document = new XWPFDocument();
        // --- 设置页边距（单位：缇） ---
        CTSectPr sectPr = document.getDocument().getBody().addNewSectPr();
        // Page size and margins are in twips (1/20 pt) and come from the class constants, so the
        // table's TOTAL_WIDTH matches the space between the margins.
        CTPageSz pgSz = sectPr.addNewPgSz();
        pgSz.setW(BigInteger.valueOf(A4_WIDTH));
        pgSz.setH(BigInteger.valueOf(A4_HEIGHT));
        CTPageMar pgMar = sectPr.addNewPgMar();
        pgMar.setTop(BigInteger.valueOf(MARGIN_TOP));
        pgMar.setBottom(BigInteger.valueOf(MARGIN_BOTTOM));
        pgMar.setLeft(BigInteger.valueOf(MARGIN_LEFT));
        pgMar.setRight(BigInteger.valueOf(MARGIN_RIGHT));

        // -------------------------
        // 0. 文档标题
        // -------------------------
        String title = safe(ebdData.getDoc_name());
        // 括号前后分两行显示
        title = formatDocName(title);
        // The title paragraph is created before the table, so it sits above the table in the body.
        writeTitle(document, title);

        // ---------------------------------------------------------
        // 1. 先收集所有需要合并的“任意两列合并”行（layoutRows）
        // ---------------------------------------------------------
        List<Integer> layoutRows = new ArrayList<>();
        // layoutRows lists the rows whose two cells are merged into one full-width cell: row 0 for
        // the instruction, plus each group heading and summary row.
        layoutRows.add(0); // 行0：合并+说明

        int row = 1;

        List<EBDLevel1Item> g1List = ebdData.getEbdLevel1Items();

        // Worked example: two groups, the first with a summary and 3 subitems, the second with no
        // summary and 2 subitems, give 1 + (1+1+3) + (1+2) = 9 rows and layoutRows = [0, 1, 2, 6].
        int totalRows = 1; // 第0行：合并行（0-1）
        if (g1List != null) {
            row = 1;
            for (EBDLevel1Item g1 : g1List) {
                totalRows += 1; // group_name 行（0-1）
                layoutRows.add(row); row += 1;
                // A summary gets its own row whenever it is non-null, even if empty. The fill pass
                // below uses the same null test, so the row counts stay aligned.
                if (g1.getSummary() != null) {
                    totalRows += 1; // summary 行（0-1）
                    layoutRows.add(row); row += 1;
                }
                // A null subitem list counts as zero rows. Subitem rows are counted but not added
                // to layoutRows, so they keep two separate cells.
                int g2 = g1.getGroup_subitems() == null ? 0 : g1.getGroup_subitems().size();
                totalRows += g2;
                row += g2;
            }
        }

        

        // ---------------------------------------------------------
        // 2. 创建“纯二列表”（2 列）
        // ---------------------------------------------------------
        XWPFTable table = document.createTable(totalRows, 2);
        // 强制表格宽度为页边距内的有效宽度
        setTableWidth(table, TOTAL_WIDTH);
        // 同步表格网格，避免某些阅读器严格按 grid 平分
        ensureTwoColumnGrid(table, COL_LEFT, COL_RIGHT, TOTAL_WIDTH);
        // 清除可能来自模板/默认的表格内边距，避免右侧双重缩进
        setTableMarginZero(table);
        // 初始化列宽并去除默认段落，避免宽度未生效
        for (XWPFTableRow r : table.getRows()) {
            // Every row is first forced to two fixed-width, empty cells. Merging happens
            // afterwards, so merged rows start from the same widths.
            normalizeRowCellsToTwo(r);               // 确保每行恰好两列
            setRowCellWidth(r, COL_LEFT, COL_RIGHT); // 设定固定列宽（覆盖内容自适应）
            clearCellText(r.getCell(0));
            clearCellText(r.getCell(1));
        }
        // 统一单元格边距
        setCellPadding(table, 100, 100, 100, 100);


        // ---------------------------------------------------------
        // 4. 统一合并：所有 layoutRows 的 0/1 列
        // ---------------------------------------------------------
        for (int r : layoutRows) {
            // Merging removes the row's second cell and gives the first a gridSpan of 2. Indices
            // outside the table are skipped.
            if (r >= 0 && r < table.getNumberOfRows()) {
                // The merge writes an empty 10pt placeholder paragraph. The fill steps below clear
                // it and write the real text.
                mergeCellsHorizontal(table, r, 0, 1, "", 10, false);
            }
        }

        // ---------------------------------------------------------
        // 5. 填充第 0 行（已合并，仅设置说明）
        // ---------------------------------------------------------
        String instruction = safe(ebdData.getInstruction());
        // An indent of 2 characters gives a 400-twip first-line indent (2 × 200) on each
        // instruction line.
        writeInstructionWithIndent(table.getRow(0).getCell(0), instruction, 2, 10, false);

        // ---------------------------------------------------------
        // 6. 填充全部 EBD 内容
        //    - 大类：合并行（居中、16pt）
        //    - summary：合并行（10pt）
        //    - 小类：0=项目名称，1=说明/表单
        // ---------------------------------------------------------
        if (g1List != null) {
            // This pass restarts at row 1 and must create exactly the rows the counting pass
            // counted. If one loop changes and the other does not, getRow returns the wrong row,
            // or null past the end.
            row = 1;
            // formatGroupName inserts the <<<BR>>> marker before the first bracket, and
            // setCellText turns that marker into a line break inside the 16pt bold centred
            // heading.
            for (EBDLevel1Item g1 : g1List) {

                // --- Group 标题：合并行 居中 ---
                setCellText(table.getRow(row).getCell(0),
                        formatGroupName(safe(g1.getGroup_name())),
                        TIMES_NEW_ROMAN, 16, ParagraphAlignment.CENTER, true);
                // Advances past the heading row; a summary row, if any, comes next, as in the
                // counting pass.
                row++;

                // --- summary：合并行 左对齐 ---
                if (g1.getSummary() != null) {
                    // The summary is written into the merged cell at 10pt, left-aligned, with no
                    // indent.
                    setCellText(table.getRow(row).getCell(0),
                            safe(g1.getSummary()),
                            TIMES_NEW_ROMAN, 10, ParagraphAlignment.LEFT, false);
                    // The summary row is only consumed when the summary is non-null, the same test
                    // used when counting.
                    row++;
                }

                // --- 小项 ---
                List<EBDLevel2Item> g2List = g1.getGroup_subitems();
                // A null subitem list writes nothing here and, because it also counted zero rows,
                // leaves the next group's heading at the right index.
                if (g2List != null) {
                    for (EBDLevel2Item g2 : g2List) {
                        // Subitem rows were never merged, so getCell(0) and getCell(1) both exist
                        // here.
                        XWPFTableRow subRow = table.getRow(row);

                        // 列0：项目名称（强制 10pt）
                        XWPFTableCell itemCell = subRow.getCell(0);
                        // Clearing first means the cell holds only the paragraph added below, not
                        // the empty paragraph left by table setup.
                        clearCellText(itemCell);
                        // Vertical centring keeps the short item name level with a possibly
                        // multi-line description in the right cell.
                        itemCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                        XWPFParagraph nameP = itemCell.addParagraph();
                        nameP.setAlignment(ParagraphAlignment.LEFT);
                        XWPFRun nameRun = nameP.createRun();
                        nameRun.setFontFamily(TIMES_NEW_ROMAN);
                        nameRun.setFontSize(10);  // 强制 10pt
                        nameRun.setBold(false);

                        // 列1：说明/表单（10pt）
                        XWPFTableCell descCell = subRow.getCell(1);
                        // The right cell is cleared the same way. If form items are written below,
                        // writeFormItemsToCell clears it again and replaces this paragraph.
                        clearCellText(descCell);
                        XWPFParagraph descP = descCell.addParagraph();
                        descP.setAlignment(ParagraphAlignment.LEFT);
                        XWPFRun descRun = descP.createRun();
                        descRun.setFontFamily(TIMES_NEW_ROMAN);
                        descRun.setFontSize(10);
                        descRun.setBold(false);

                        // 存在替代项时按当前渲染索引输出
                        if(!g2.getAlternatives().isEmpty()){
                            // When alternatives exist, the one at current_render_idx replaces g2's
                            // own name, summary and form items in both cells.
                            int temp_render_idx = g2.getCurrent_render_idx();
                            nameRun.setText(safe(g2.getAlternatives().get(temp_render_idx).getItem_name()));
                            if (g2.getAlternatives().get(temp_render_idx).getSummary() != null) {
                                // A non-null summary is written as a single run, and the form
                                // items are ignored.
                                descRun.setText(g2.getAlternatives().get(temp_render_idx).getSummary());
                            } else {
                                // With indent 0, writeFormItemsToCell removes every paragraph in
                                // descCell, including descP and its empty run. The form-item
                                // paragraphs therefore replace it.
                                writeFormItemsToCell(descCell, g2.getAlternatives().get(temp_render_idx).getFormItems(), 0);
                            }
                        } else{
                            nameRun.setText(safe(g2.getItem_name()));
                            if (g2.getSummary() != null) {
                                descRun.setText(g2.getSummary());
                            } else {
                                writeFormItemsToCell(descCell, g2.getFormItems(), 0);
                            }
                        }

                        // Moves to the next subitem row; after the last group, row equals
                        // totalRows.
                        row++;
                    }
                }
            }
        }
        // --- 空行 ---
        XWPFParagraph blankLineParagraph = document.createParagraph();
        // An empty paragraph separates the table from the signature block.
        XWPFRun blankLineRun = blankLineParagraph.createRun();
        blankLineRun.setText("");

        //文书尾部添加具状人签字盖章
        XWPFParagraph signatureParagraph = document.createParagraph();
        signatureParagraph.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun signatureRun = signatureParagraph.createRun();
        signatureRun.setFontFamily(TIMES_NEW_ROMAN);
        signatureRun.setFontSize(16);
        signatureRun.setBold(false);
        // The trailing non-breaking spaces leave blank room after the colon for a handwritten
        // signature.
        signatureRun.setText("具状人（签字、盖章）：\u00a0\u00a0\u00a0\u00a0\u00a0");

        // 日期段落
        XWPFParagraph dateParagraph = document.createParagraph();
        dateParagraph.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun dateRun = dateParagraph.createRun();
        dateRun.setFontFamily(TIMES_NEW_ROMAN);
        dateRun.setFontSize(16);
        dateRun.setBold(false);
        // stp was overwritten at the top of this method, so this line always shows the export-day
        // date from TimeHelper.
        dateRun.setText("日期：" + safe(ebdData.getStp()));

        // --- 保存 ---
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "EBDTable.docx");
        // try-with-resources closes the stream after writing; an IOException propagates out of
        // this method.
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.write(out);
        }
        // The document is closed only after a successful write; the file path is then handed to
        // Encapsulation.openWpsDocument.
        document.close();

        // --- 打开文档 ---
        Encapsulation.openWpsDocument(context, file.getAbsolutePath());
    }

    /**
     * 设置每个单元格的内边距（DXA ≈ twips，1/20 pt）。
     */
    private static void setCellPadding(XWPFTable table, int topDx, int bottomDx, int leftDx, int rightDx){
        // Sets top, bottom, left and right cell margins in DXA on every cell, creating tcPr/tcMar
        // elements where they are missing. Example: 100 DXA = 5 pt on each side. These per-cell
        // margins apply on top of the zero table-level defaults set by setTableMarginZero.
        if(table == null) return;
        for(XWPFTableRow row : table.getRows()){
            for(XWPFTableCell cell : row.getTableCells()){
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                if(tcPr == null) tcPr = cell.getCTTc().addNewTcPr();
                CTTcMar mar = tcPr.getTcMar();
                if(mar == null) mar = tcPr.addNewTcMar();
                // Each side is created if absent or updated in place, so calling this twice does
                // not add duplicate margin elements.
                if(mar.getTop() == null) mar.addNewTop().setW(BigInteger.valueOf(topDx)); else mar.getTop().setW(BigInteger.valueOf(topDx));
                if(mar.getBottom() == null) mar.addNewBottom().setW(BigInteger.valueOf(bottomDx)); else mar.getBottom().setW(BigInteger.valueOf(bottomDx));
                if(mar.getLeft() == null) mar.addNewLeft().setW(BigInteger.valueOf(leftDx)); else mar.getLeft().setW(BigInteger.valueOf(leftDx));
                if(mar.getRight() == null) mar.addNewRight().setW(BigInteger.valueOf(rightDx)); else mar.getRight().setW(BigInteger.valueOf(rightDx));
                // The type is set only after all four sides are known to exist, so these getters
                // never return null here.
                mar.getTop().setType(STTblWidth.DXA);
                mar.getBottom().setType(STTblWidth.DXA);
                mar.getLeft().setType(STTblWidth.DXA);
                mar.getRight().setType(STTblWidth.DXA);
            }
        }
    }

    /**
     * Replaces the cell's content with one paragraph per input line, each with a first-line indent
     * of indentChars × 200 twips (2 → 400). A null cell or null text leaves the cell untouched.
     * Both \n and \r\n split lines, and String.split drops trailing empty lines.
     */
    private static void writeInstructionWithIndent(XWPFTableCell cell, String text, int indentChars, int fontSize, boolean bold) {
        if (cell == null || text == null) return;
        while (!cell.getParagraphs().isEmpty()) cell.removeParagraph(0);

        String[] lines = text.split("\\r?\\n");
        for (String line : lines) {
            XWPFParagraph p = cell.addParagraph();
            p.setAlignment(ParagraphAlignment.LEFT);
            //首行缩进：每个字符 200 twips
            p.setIndentationFirstLine(indentChars * 200);
            XWPFRun r = p.createRun();
            r.setFontFamily(TIMES_NEW_ROMAN);
            r.setFontSize(fontSize);
            r.setBold(bold);
            r.setText(line);
        }
    }

    /**
     * Maps null to the empty string so POI setText and string concatenation never see null.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * 文档标题（表格前单独的居中段落）
     */
    private static void writeTitle(XWPFDocument document, String title) {
        // A null title becomes an empty, but still created, title paragraph.
        if (title == null) title = "";
        // 删除文档开头的空段落
        if (!document.getParagraphs().isEmpty()) {
            XWPFParagraph first = document.getParagraphs().get(0);
            // A leading paragraph is removed only when it has no runs and only whitespace text, so
            // the title becomes the first body element.
            if (first.getRuns().isEmpty() && first.getText().trim().isEmpty()) {
                document.removeBodyElement(document.getPosOfParagraph(first));
            }
        }
        XWPFParagraph p = document.createParagraph();
        p.setAlignment(ParagraphAlignment.CENTER);
        // 标题中的换行在同一段落内用换行符显示
        String[] lines = title.split("\\r?\\n");
        // Each line is its own 22pt bold run. A break follows every run except the last, so "A\nB"
        // shows as two lines in one centred paragraph.
        for (int i = 0; i < lines.length; i++) {
            XWPFRun r = p.createRun();
            r.setFontFamily(TIMES_NEW_ROMAN);
            r.setFontSize(22);
            r.setBold(true);
            r.setText(lines[i]);
            if (i < lines.length - 1) r.addBreak();
        }
    }

    /**
     * 将“括号内容”换到第二行。
     * 支持全角/半角括号，优先选择最先出现的开括号。
     */
    private static String formatDocName(String name){
        // Inserts a newline before the earliest opening bracket, half-width or full-width.
        // Example: "民事起诉状（离婚纠纷）" has the full-width bracket at index 5, so the result is
        // "民事起诉状\n（离婚纠纷）". idx > 0 means a name that starts with a bracket, or has none, is
        // returned unchanged. Only the first bracket splits.
        if (name == null) return "";
        int idxHalf = name.indexOf('(');
        int idxFull = name.indexOf('（');
        int idx = -1;
        if (idxHalf >= 0 && idxFull >= 0) idx = Math.min(idxHalf, idxFull);
        else idx = idxHalf >= 0 ? idxHalf : idxFull;
        if (idx > 0) {
            return name.substring(0, idx) + "\n" + name.substring(idx);
        }
        return name;
    }

    /**
     * 大类内容（标题）同样括号内容换起一行
     */
    private static String formatGroupName(String name){
        // Same split rule as formatDocName, but it inserts the <<<BR>>> marker rather than a
        // newline, because setCellText breaks lines on that marker.
        if (name == null) return "";
        int idxHalf = name.indexOf('(');
        int idxFull = name.indexOf('（');
        int idx = -1;
        if (idxHalf >= 0 && idxFull >= 0) {
            idx = Math.min(idxHalf, idxFull);
        } else {
            idx = idxHalf >= 0 ? idxHalf : idxFull;
        }
        if (idx > 0) {
            return name.substring(0, idx) + "<<<BR>>>" + name.substring(idx);
        }
        return name;
    }

    /**
     * 行合并 + 统一文本样式
     */
    private static void mergeCellsHorizontal(XWPFTable table,
                                             int rowIndex,
                                             int fromCol, int toCol,
                                             String text, int fontSize, boolean bold) {

        // Rows outside the table are ignored rather than raising an error.
        if (table == null || rowIndex < 0 || rowIndex >= table.getNumberOfRows()) return;

        XWPFTableRow row = table.getRow(rowIndex);

        // 删除右侧单元格，只保留最左侧一列用于合并显示
        for (int c = toCol; c > fromCol; c--) {
            // Removes cells from the right end down to fromCol + 1. Going from the highest index
            // down keeps lower indices valid while removing.
            row.getCtRow().removeTc(c);
        }

        // 设置 gridSpan=toCol-fromCol+1，实现横向合并
        XWPFTableCell cell = row.getCell(fromCol);
        CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                ? cell.getCTTc().getTcPr()
                : cell.getCTTc().addNewTcPr();

        CTDecimalNumber span = tcPr.isSetGridSpan()
                ? tcPr.getGridSpan()
                : tcPr.addNewGridSpan();
        // gridSpan covers every removed column: merging columns 0 to 1 gives a span of 2.
        span.setVal(BigInteger.valueOf(toCol - fromCol + 1));

        // 计算合并后宽度：起始列按 COL_LEFT，其余列按 COL_RIGHT
        long w = 0L;
        // The first column counts as COL_LEFT and every later one as COL_RIGHT. For columns 0 to 1
        // that is 2126 + 6378 = 8504 twips.
        for (int c = fromCol; c <= toCol; c++){
            w += (c == fromCol ? COL_LEFT : COL_RIGHT);
        }
        setCellWidth(cell, w);

        // 清空已有段落，准备写入正文
        while (!cell.getParagraphs().isEmpty()) {
            // Old paragraphs are removed so the merged cell holds just one styled paragraph.
            cell.removeParagraph(0);
        }

        // The cell always ends with one paragraph and one run; null text is written as an empty
        // string.
        XWPFParagraph p = cell.addParagraph();
        p.setAlignment(ParagraphAlignment.LEFT);
        XWPFRun run = p.createRun();
        run.setFontFamily(TIMES_NEW_ROMAN);
        run.setFontSize(fontSize);
        run.setBold(bold);
        run.setText(text == null ? "" : text);
    }


    // ================================
    // FormItem 渲染（项目名称/内容严格分列）
    // ================================
    private static void writeFormItemsToCell(XWPFTableCell cell,
                                             List<FormItem> items,
                                             int indent) {
        // Recursive renderer. The top-level call (indent 0) clears the cell, and nested calls
        // append to the same cell, so children appear directly under their parent's paragraph. A
        // null cell or null list writes nothing.
        if (cell == null || items == null) return;
        if (indent == 0) {
            while (!cell.getParagraphs().isEmpty()) {
                cell.removeParagraph(0);
            }
        }

        for (FormItem item : items) {
            if (item == null) continue;
            XWPFParagraph p = cell.addParagraph();
            // Each nesting level adds 200 twips of left indent: children of a top-level Group sit
            // at 200, grandchildren at 400.
            if (indent > 0) p.setIndentationLeft(indent * 200);
            p.setAlignment(ParagraphAlignment.LEFT);
            XWPFRun run = p.createRun();
            run.setFontFamily(TIMES_NEW_ROMAN);
            run.setFontSize(10);

            // One paragraph is written per non-null item; null entries are skipped without leaving
            // a blank line.
            switch (item.getType()) {

                case Group:
                    // Group：只输出名称，子项缩进输出
                    run.setText(safe(item.getName()));
                    // Group writes only its name; its children follow at the next indent level.
                    if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                        writeFormItemsToCell(cell, item.getChildren(), indent + 1);
                    }
                    break;

                case Text:
                    run.setText(safe(item.getName()) + ": " + safe(item.getContent()));
                    break;

                case Options:
                case CheckBoxs:
                    // An option counts as ticked only when its content is exactly "1". Any other
                    // value, including null or " 1", shows an empty box.
                    boolean checked = "1".equals(item.getContent());
                    run.setText((checked ? "☑ " : "☐ ") + safe(item.getName()));
                    // Children of an option are rendered whether or not the option is ticked.
                    if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                        writeFormItemsToCell(cell, item.getChildren(), indent + 1);
                    }
                    break;

                // Any other field type is rendered like Text, as "name: content".
                default:
                    run.setText(safe(item.getName()) + ": " + safe(item.getContent()));
                    break;
            }
        }
    }

    // ================================
    // Word 单元格清理
    // ================================
    private static void clearCellText(XWPFTableCell cell) {
        // Removes every paragraph, leaving the cell with none until a caller adds one.
        if (cell == null) return;
        while (!cell.getParagraphs().isEmpty()) {
            cell.removeParagraph(0);
        }
    }

    // ================================
    // 列宽设定：优先用固定宽度，替代 autofit（避免列宽塌缩）
    // ================================
    private static void setRowCellWidth(XWPFTableRow row, long left, long right){
        // Fixes the first two cells to DXA widths so Word does not auto-fit the columns from their
        // content.
        if (row == null) return;
        setCellWidth(row.getCell(0), left);
        setCellWidth(row.getCell(1), right);
    }

    /**
     * Creates tcPr and tcW when missing, then overwrites the width. Type DXA means the value is in
     * twips.
     */
    private static void setCellWidth(XWPFTableCell cell, long twips){
        if (cell == null) return;
        CTTc ctTc = cell.getCTTc();
        CTTcPr tcPr = ctTc.getTcPr();
        if (tcPr == null) tcPr = ctTc.addNewTcPr();
        CTTblWidth w = tcPr.getTcW() != null ? tcPr.getTcW() : tcPr.addNewTcW();
        w.setW(BigInteger.valueOf(twips));
        w.setType(STTblWidth.DXA); // twips
    }

    private static void normalizeRowCellsToTwo(XWPFTableRow row){
        if (row == null) return;
        // Pads the row to at least two cells. Extra cells are kept but given width 0; for example,
        // a three-cell row gets cell 2 set to width 0.
        int need = 2;
        // 确保单元格数 >= 2（多余单元格不删除，用宽度=0的方式隐藏）
        int cur = row.getTableCells().size();
        while (cur < need){
            row.addNewTableCell();
            cur++;
        }
        // 将“超出前两列”的单元格宽度设为 0（保险）
        for (int i = need; i < cur; i++){
            XWPFTableCell c = row.getCell(i);
            setCellWidth(c, 0);
        }
    }

    /**
     * Writes the table's overall tblW in DXA, creating tblPr and tblW if absent.
     */
    private static void setTableWidth(XWPFTable table, long twips){
        if (table == null) return;
        CTTbl ctTbl = table.getCTTbl();
        CTTblPr pr = ctTbl.getTblPr() != null ? ctTbl.getTblPr() : ctTbl.addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setW(BigInteger.valueOf(twips));
        w.setType(STTblWidth.DXA);
    }

    // ---------------- 页面和列宽（Twips）常量 ----------------
    private static final long A4_WIDTH = 11907L;   // 210 mm
    /**
     * Page values are in twips, about 567 to the centimetre. 1701 ≈ 3.0 cm and 1417 ≈ 2.5 cm.
     */
    private static final long A4_HEIGHT = 16840L;  // 297 mm
    private static final long MARGIN_LEFT = 1701L;   // ~3 cm
    private static final long MARGIN_RIGHT = 1701L;  // ~3 cm
    private static final long MARGIN_TOP = 1417L;    // ~2.5 cm
    private static final long MARGIN_BOTTOM = 1417L; // ~2.5 cm
    /**
     * TOTAL_WIDTH = A4_WIDTH − MARGIN_LEFT − MARGIN_RIGHT = 11907 − 1701 − 1701 = 8505 twips.
     */
    private static final long TOTAL_WIDTH = 8505L; // 可用宽 ~15.00cm
    private static final long USABLE_WIDTH = TOTAL_WIDTH; // 有效宽度 = 总宽
    /**
     * COL_LEFT + COL_RIGHT = 8504, one twip under TOTAL_WIDTH. The left column is about a quarter
     * of the width.
     */
    private static final long COL_LEFT = 2126L;    // 左列
    private static final long COL_RIGHT = 6378L;   // 右列

    /**
     * Sets the tblGrid column widths that some readers use in place of cell widths. If two or more
     * gridCols exist, only the first two are overwritten. If there are fewer, cur = 0 adds left
     * then right, and cur = 1 resets column 0 and adds right.
     */
    private static void ensureTwoColumnGrid(XWPFTable table, long left, long right, long total){
        if (table == null) return;
        CTTbl ctTbl = table.getCTTbl();
        CTTblGrid grid = ctTbl.getTblGrid() != null ? ctTbl.getTblGrid() : ctTbl.addNewTblGrid();
        int cur = grid.sizeOfGridColArray();
        if (cur >= 2){
            grid.getGridColArray(0).setW(BigInteger.valueOf(left));
            grid.getGridColArray(1).setW(BigInteger.valueOf(right));
        } else {
            // 不足则补齐
            if (cur > 0) grid.getGridColArray(0).setW(BigInteger.valueOf(left));
            for (; cur < 2; cur++){
                grid.addNewGridCol().setW(BigInteger.valueOf(cur == 0 ? left : right));
            }
        }
        // 同步表格总宽度
        CTTblPr pr = ctTbl.getTblPr() != null ? ctTbl.getTblPr() : ctTbl.addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setW(BigInteger.valueOf(total));
        w.setType(STTblWidth.DXA);
    }

    /**
     * Sets the table-level default cell margins to 0 on all four sides, creating each element if
     * absent. The margins that actually apply to cells are then only those from setCellPadding.
     */
    private static void setTableMarginZero(XWPFTable table){
        if (table == null) return;
        CTTbl ctTbl = table.getCTTbl();
        CTTblPr pr = ctTbl.getTblPr() != null ? ctTbl.getTblPr() : ctTbl.addNewTblPr();
        if (pr.getTblCellMar() == null) pr.addNewTblCellMar();
        if (pr.getTblCellMar().getLeft() == null) pr.getTblCellMar().addNewLeft();
        pr.getTblCellMar().getLeft().setW(BigInteger.valueOf(0));
        pr.getTblCellMar().getLeft().setType(STTblWidth.DXA);
        if (pr.getTblCellMar().getRight() == null) pr.getTblCellMar().addNewRight();
        pr.getTblCellMar().getRight().setW(BigInteger.valueOf(0));
        pr.getTblCellMar().getRight().setType(STTblWidth.DXA);
        if (pr.getTblCellMar().getTop() == null) pr.getTblCellMar().addNewTop();
        pr.getTblCellMar().getTop().setW(BigInteger.valueOf(0));
        pr.getTblCellMar().getTop().setType(STTblWidth.DXA);
        if (pr.getTblCellMar().getBottom() == null) pr.getTblCellMar().addNewBottom();
        pr.getTblCellMar().getBottom().setW(BigInteger.valueOf(0));
        pr.getTblCellMar().getBottom().setType(STTblWidth.DXA);
    }

    /**
     * 写入单元格文案并设置样式（字体/字号/粗体/对齐）。
     */
    private static void setCellText(XWPFTableCell cell, String text, String fontFamily, int fontSize, ParagraphAlignment align, boolean bold){
        // Replaces the cell content with one paragraph and a single styled run. A null cell does
        // nothing, and null text writes an empty run.
        if (cell == null) return;
        clearCellText(cell);
        XWPFParagraph p = cell.addParagraph();
        p.setAlignment(align);
        XWPFRun run = p.createRun();
        run.setFontFamily(fontFamily);
        run.setFontSize(fontSize);
        run.setBold(bold);
        if (text == null){
            run.setText("");
            return;
        }
        // 支持“<<<BR>>>”作为软换行
        String[] lines = text.split("<<<BR>>>");
        for (int i = 0; i < lines.length; i++){
            // A break goes before every line except the first, so "A<<<BR>>>B" becomes A, break, B
            // in one run.
            if (i > 0) run.addBreak();
            run.setText(lines[i]);
        }
    }

    /**
     * 导出传统式法律文书
     */
    public static void exportTraditionalDocx(Context context, EBDData ebdData) throws Exception {
        // AiServices builds a TraditionalDocGenAgent backed by the ADVANCED-tier model, with
        // CalculatorTools offered as callable tools.
        TraditionalDocGenAgent docGenAgent = AiServices.builder(TraditionalDocGenAgent.class)
                .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                .tools(new CalculatorTools())
                .build();
        // The prompt is plain text with one 【group】 section per kept group. ReApp.debug logs both
        // the prompt and the raw reply.
        String inJson = buildTraditionalDocPrompt(ebdData);
        ReApp.debug(inJson);
        // Blocking call; the returned text is expected to contain a JSON object, which
        // parseTraditionalDocJsonAndWrite extracts.
        String outJson = docGenAgent.generateDocument(inJson);
        ReApp.debug(outJson);

        XWPFDocument document = new XWPFDocument();
        // --- 设置页边距 ---
        XWPFDocument docx = document;
        // Margins are given in millimetres and converted with mm × 1440 / 25.4: 25.4 mm gives 1440
        // twips (1 inch), and 31.8 mm gives 1802.83, rounded to 1803.
        CTSectPr sectPr = docx.getDocument().getBody().addNewSectPr();
        CTPageSz pgSz = sectPr.addNewPgSz();
        pgSz.setW(BigInteger.valueOf(11906)); // A4宽
        pgSz.setH(BigInteger.valueOf(16838)); // A4高
        CTPageMar pgMar = sectPr.addNewPgMar();
        pgMar.setTop(BigInteger.valueOf(Math.round(25.4 * 1440 / 25.4)));
        pgMar.setBottom(BigInteger.valueOf(Math.round(25.4 * 1440 / 25.4)));
        pgMar.setLeft(BigInteger.valueOf(Math.round(31.8 * 1440 / 25.4)));
        pgMar.setRight(BigInteger.valueOf(Math.round(31.8 * 1440 / 25.4)));
        // Writes the title and sections from the reply, or a fixed failure paragraph, and always
        // ends with the fixed closing.
        parseTraditionalDocJsonAndWrite(document, ebdData.getDoc_name(), outJson);
        
        // A seconds-resolution timestamp in the name means each export gets its own file, unless
        // two exports happen within the same second.
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        File file = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                safe(ebdData.getDoc_name()) + "_传统式_AI生成_" + ts + ".docx");

        // The stream is closed by try-with-resources before the document is closed and the file is
        // opened.
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.write(out);
        }
        document.close();
        Encapsulation.openWpsDocument(context, file.getAbsolutePath());
    }

    /**
     * True when the group's summary is non-blank or any level-2 item, resolved to its chosen
     * alternative, has content. The summary only has to be non-blank, so a summary of "无" still
     * counts here.
     */
    public static boolean hasContent(EBDLevel1Item level1Item) {
        if (level1Item == null) return false;

        if (level1Item.getSummary() != null && !level1Item.getSummary().trim().isEmpty()) {
            return true;
        }

        if (level1Item.getGroup_subitems() != null) {
            for (EBDLevel2Item level2Item : level1Item.getGroup_subitems()) {
                if (level2Item == null) continue;

                EBDLevel2Item current = level2Item;
                if (!level2Item.getAlternatives().isEmpty()) {
                    // The render index is capped at the last alternative: index 5 with 3
                    // alternatives reads alternative 2.
                    int index = Math.min(level2Item.getCurrent_render_idx(),
                            level2Item.getAlternatives().size() - 1);
                    current = level2Item.getAlternatives().get(index);
                }

                if (hasContent(current)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True for a non-blank summary, or when any form item passes the FormItem check. Null items
     * and lists count as empty.
     */
    private static boolean hasContent(EBDLevel2Item level2Item) {
        if (level2Item == null) return false;

        if (level2Item.getSummary() != null && !level2Item.getSummary().trim().isEmpty()) {
            return true;
        }

        List<FormItem> formItems = level2Item.getFormItems();
        if (formItems != null) {
            for (FormItem formItem : formItems) {
                if (hasContent(formItem)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides whether a field carries user input. Text needs a meaningful value. An option counts
     * if it is "1", holds another meaningful value other than "0", or has a child with content.
     * Other types count as empty.
     */
    private static boolean hasContent(FormItem formItem) {
        if (formItem == null) return false;

        switch (formItem.getType()) {
            case Text:
                return isMeaningfulValue(formItem.getContent());
            case Options:
            case CheckBoxs:
                String content = normalizeValue(formItem.getContent());
                // "1" is the ticked marker and counts even though the option's name is not
                // checked.
                if ("1".equals(content)) {
                    return true;
                }
                if (isMeaningfulValue(content) && !"0".equals(content)) {
                    return true;
                }
                if (formItem.getChildren() != null) {
                    for (FormItem child : formItem.getChildren()) {
                        if (hasContent(child)) {
                            return true;
                        }
                    }
                }
                return false;
            // A Group made only of 0/1 options counts only if a ticked child has a non-blank name,
            // because getSelectedOptionNames skips blank names.
            case Group:
                if (isBinaryOptionGroup(formItem)) {
                    return !getSelectedOptionNames(formItem.getChildren()).isEmpty();
                }
                // Other Groups count through their own meaningful content or through any child
                // with content, checked recursively.
                if (isMeaningfulValue(formItem.getContent())) {
                    return true;
                }
                if (formItem.getChildren() != null) {
                    for (FormItem child : formItem.getChildren()) {
                        if (hasContent(child)) {
                            return true;
                        }
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Writes one paragraph per non-blank line: justified, 1.5 line spacing, 14pt, prefixed with
     * two full-width spaces as a first-line indent. Null or empty text writes nothing.
     */
    private static void addPartyParagraph(XWPFDocument document, String text) {
        if (text == null || text.isEmpty()) return;
        String[] lines = text.split("\\r?\\n");
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
        //段落格式
        XWPFParagraph p = document.createParagraph();
        p.setAlignment(ParagraphAlignment.BOTH); // 两端对齐
        p.setSpacingBetween(1.5);                // 行距 1.5 倍
        // 字体格式
        XWPFRun run = p.createRun();
        run.setFontFamily("宋体");      // 中文字体
        run.setFontSize(14);            // 字号
        run.setBold(false);
        // 首行用两个全角空格缩进
        run.setText("　　" + line.trim());
        }
    }

    /**
     * 构造发送给 AI 的提示词
     */
    private static String buildTraditionalDocPrompt(EBDData ebdData) {
        // Prompt layout: a doc-type line, an instruction line, then per group "【name】", the raw
        // group summary, and "  - item：text" lines, with a blank line after each group.
        StringBuilder sb = new StringBuilder();
        sb.append("文书类型：").append(ebdData.getDoc_name()).append("\n\n");
        sb.append("请根据以下案件信息，生成JSON格式的传统式法律文书：\n\n");

        // With no groups, only the two header lines are sent.
        if (ebdData.getEbdLevel1Items() == null) {
            return sb.toString();
        }

        for (EBDLevel1Item level1Item : ebdData.getEbdLevel1Items()) {
            // 过滤对纠纷解决方式的意愿
            String groupName = level1Item.getGroup_name();
            // The group whose name is exactly 对纠纷解决方式的意愿 (wishes about how to resolve the dispute)
            // is never sent.
            if ("对纠纷解决方式的意愿".equals(groupName)) {
                continue;
            }
            // Groups without content are dropped whole, so no empty 【】 heading reaches the model.
            if (!hasContent(level1Item)) {
                continue;
            }
            sb.append("【").append(groupName).append("】\n");

            // 一级 summary
            if (level1Item.getSummary() != null && !level1Item.getSummary().isEmpty()) {
                sb.append(level1Item.getSummary()).append("\n");
            }

            // 二级 group_subitems
            if (level1Item.getGroup_subitems() == null) {
                sb.append("\n");
                continue;
            }
            for (EBDLevel2Item level2Item : level1Item.getGroup_subitems()) {
                if (level2Item == null) continue;

                EBDLevel2Item current = level2Item;
                if (level2Item != null && level2Item.getAlternatives() != null && !level2Item.getAlternatives().isEmpty()) {
                    // The alternative index is clamped to [0, size−1]: −1 reads alternative 0, and
                    // 4 with 2 alternatives reads alternative 1.
                    int index = Math.max(0, Math.min(level2Item.getCurrent_render_idx(), level2Item.getAlternatives().size() - 1));
                    current = level2Item.getAlternatives().get(index);
                }

                if (current == null) continue;
                // Items whose name contains 委托诉讼代理人 or 委托代理人 (authorised agent) are left out of
                // the prompt.
                if (current.getItem_name() != null && (current.getItem_name().contains("委托诉讼代理人")
                        || current.getItem_name().contains("委托代理人"))) {
                    continue;
                }

                String promptText;
                // A non-blank summary is used instead of the form items. Either source then goes
                // through normalizePromptText.
                if (current.getSummary() != null && !current.getSummary().trim().isEmpty()) {
                    promptText = normalizePromptText(current.getSummary());
                } else {
                    promptText = normalizePromptText(buildPromptTextFromFormItems(current.getFormItems()));
                }
                if (promptText == null || promptText.trim().isEmpty()) {
                    continue;
                }
                // In party-information groups, an entry is kept only if it names or identifies
                // someone.
                if (shouldSkipPartyItem(groupName, current, promptText)) {
                    continue;
                }
                sb.append("  - ").append(current.getItem_name()).append("：")
                  .append(promptText).append("\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Flattens form items into fragments joined with the full-width separator "；". Null or empty
     * input gives "".
     */
    private static String buildPromptTextFromFormItems(List<FormItem> formItems) {
        if (formItems == null || formItems.isEmpty()) {
            return "";
        }

        List<String> parts = new ArrayList<>();
        for (FormItem item : formItems) {
            appendFormItemForPrompt(item, parts);
        }
        return String.join("；", parts);
    }

    /**
     * Appends zero or more text fragments for one item, recursing into children. Null items and
     * items with a null type add nothing.
     */
    private static void appendFormItemForPrompt(FormItem item, List<String> parts) {
        if (item == null || item.getType() == null) {
            return;
        }

        String name = normalizeValue(item.getName());
        String content = normalizeValue(item.getContent());

        switch (item.getType()) {
            case Text:
                if (isMeaningfulValue(content)) {
                    // Text gives "name：content", or just the content when the name is blank.
                    parts.add(name.isEmpty() ? content : name + "：" + content);
                }
                break;
            case Options:
            case CheckBoxs:
                // A ticked option contributes its name. Its children's fragments are then folded
                // into that entry, so a ticked "其他" with a child Text "说明" = "X" becomes
                // "其他（说明：X）".
                if ("1".equals(content)) {
                    if (!name.isEmpty()) {
                        parts.add(name);
                    }
                    if (item.getChildren() != null && !item.getChildren().isEmpty()) {
                        List<String> children = new ArrayList<>();
                        for (FormItem child : item.getChildren()) {
                            appendFormItemForPrompt(child, children);
                        }
                        if (!children.isEmpty()) {
                            String childText = String.join("；", children);
                            if (!name.isEmpty() && !parts.isEmpty()) {
                                parts.set(parts.size() - 1, name + "（" + childText + "）");
                            } else {
                                // With a blank name, the joined child fragments are added as one
                                // separate entry.
                                parts.add(childText);
                            }
                        }
                    }
                } else if (isMeaningfulValue(content) && !"0".equals(content)) {
                    parts.add(name.isEmpty() ? content : name + "：" + content);
                }
                break;
            case Group:
                // A group of 0/1 options becomes "name：a、b", listing the ticked names; nothing is
                // added if none are ticked.
                if (isBinaryOptionGroup(item)) {
                    List<String> selectedNames = getSelectedOptionNames(item.getChildren());
                    if (!selectedNames.isEmpty()) {
                        String selectedText = String.join("、", selectedNames);
                        parts.add(name.isEmpty() ? selectedText : name + "：" + selectedText);
                    }
                } else {
                    List<String> children = new ArrayList<>();
                    if (item.getChildren() != null) {
                        for (FormItem child : item.getChildren()) {
                            appendFormItemForPrompt(child, children);
                        }
                    }
                    // A nameless group adds its own content if meaningful, then each child
                    // fragment as its own entry.
                    if (name.isEmpty()) {
                        if (isMeaningfulValue(content)) {
                            parts.add(content);
                        }
                        parts.addAll(children);
                    } else if (isMeaningfulValue(content) && children.isEmpty()) {
                        // A named group gives "name：content", "name：child1；child2", or
                        // "name：content（children）". With neither content nor child fragments it
                        // adds nothing.
                        parts.add(name + "：" + content);
                    } else if (!isMeaningfulValue(content) && !children.isEmpty()) {
                        parts.add(name + "：" + String.join("；", children));
                    } else if (isMeaningfulValue(content)) {
                        parts.add(name + "：" + content + "（" + String.join("；", children) + "）");
                    }
                }
                break;
            default:
                // Any other type behaves like Text.
                if (isMeaningfulValue(content)) {
                    parts.add(name.isEmpty() ? content : name + "：" + content);
                }
                break;
        }
    }

    /**
     * Null or empty text is returned unchanged. Full-width brackets are first turned half-width so
     * one regex handles both forms. All half-width brackets, including ones that were half-width
     * in the input, are turned full-width on the way out.
     */
    private static String normalizePromptText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        String normalized = text.replace('（', '(').replace('）', ')');
        // Matches a gender field that lists both choices as 0/1 flags, for example "性别：(男：0；女：1)",
        // with either semicolon form.
        Pattern pattern = Pattern.compile("性别：[^\\(]*\\(男：([01])\\s*[;；]\\s*女：([01])\\)");
        Matcher matcher = pattern.matcher(normalized);
        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            String male = matcher.group(1);
            String female = matcher.group(2);
            String resolved;
            // Exactly one flag set picks that gender: 男：0 and 女：1 resolve to "性别：女". Both set, or
            // neither, resolves to "性别：无".
            if ("1".equals(male) && !"1".equals(female)) {
                resolved = "性别：男";
            } else if ("1".equals(female) && !"1".equals(male)) {
                resolved = "性别：女";
            } else {
                resolved = "性别：无";
            }
            // quoteReplacement stops any $ or \ in the replacement being read as a group
            // reference.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(resolved));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString().replace('(', '（').replace(')', '）');
    }

    /**
     * True only for a Group whose children, of which there must be at least one, are all non-null
     * Options or CheckBoxs with content empty, "0" or "1" after trimming. A single child of
     * another type or value, such as "2", makes it false.
     */
    private static boolean isBinaryOptionGroup(FormItem formItem) {
        if (formItem == null || formItem.getType() != FieldType.Group
                || formItem.getChildren() == null || formItem.getChildren().isEmpty()) {
            return false;
        }

        for (FormItem child : formItem.getChildren()) {
            if (child == null || child.getType() == null) {
                return false;
            }
            if (child.getType() != FieldType.Options && child.getType() != FieldType.CheckBoxs) {
                return false;
            }
            String content = normalizeValue(child.getContent());
            if (content.isEmpty() || "0".equals(content) || "1".equals(content)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the trimmed names of children whose trimmed content is "1", in their original order,
     * skipping blank names. Empty or null input gives an immutable empty list.
     */
    private static List<String> getSelectedOptionNames(List<FormItem> items) {
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> selectedNames = new ArrayList<>();
        for (FormItem item : items) {
            if (item == null || !"1".equals(normalizeValue(item.getContent()))) {
                continue;
            }
            String name = normalizeValue(item.getName());
            if (!name.isEmpty()) {
                selectedNames.add(name);
            }
        }
        return selectedNames;
    }

    /**
     * Only groups whose name contains 当事人信息 (party information) are filtered; items in any other
     * group are never skipped here.
     */
    private static boolean shouldSkipPartyItem(String groupName, EBDLevel2Item item, String promptText) {
        if (groupName == null || !groupName.contains("当事人信息")) {
            return false;
        }
        return !hasPartyIdentity(item, promptText);
    }

    /**
     * The item's form fields are checked first. The prompt text is checked next, which also covers
     * items that only have a summary.
     */
    private static boolean hasPartyIdentity(EBDLevel2Item item, String promptText) {
        if (item != null && hasPartyIdentityFromFormItems(item.getFormItems())) {
            return true;
        }
        return hasPartyIdentityFromText(promptText);
    }

    /**
     * Searches the fields at any depth for a name label (姓名/名称) or an ID label
     * (证件号码/证件号/身份证号/统一社会信用代码) that has a meaningful value. A placeholder such as "*" does not
     * count, and the search continues.
     */
    private static boolean hasPartyIdentityFromFormItems(List<FormItem> formItems) {
        if (formItems == null || formItems.isEmpty()) {
            return false;
        }

        for (FormItem formItem : formItems) {
            if (formItem == null) {
                continue;
            }

            String name = normalizeValue(formItem.getName());
            if (!name.isEmpty()) {
                boolean isIdentityField = name.contains("姓名") || name.contains("名称");
                boolean isIdNumberField = name.contains("证件号码") || name.contains("证件号")
                        || name.contains("身份证号")
                        || name.contains("统一社会信用代码");
                if ((isIdentityField || isIdNumberField) && isMeaningfulValue(formItem.getContent())) {
                    return true;
                }
            }

            if (formItem.getChildren() != null && !formItem.getChildren().isEmpty()
                    && hasPartyIdentityFromFormItems(formItem.getChildren())) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasPartyIdentityFromText(String promptText) {
        if (promptText == null || promptText.trim().isEmpty()) {
            return false;
        }

        // Full-width semicolons become ";" so that one character class ends each value; only the
        // full-width colon is accepted after the label.
        String normalized = promptText.replace('；', ';');
        Pattern pattern = Pattern.compile("(姓名|名称|证件号码|证件号|身份证号|统一社会信用代码)：([^;\\n]+)");
        Matcher matcher = pattern.matcher(normalized);
        // Example: "性别：男；姓名：X" matches 姓名 with value "X", which is meaningful, so the result is
        // true.
        while (matcher.find()) {
            String value = normalizeValue(matcher.group(2));
            if (isMeaningfulValue(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes "", and anything else is trimmed.
     */
    private static String normalizeValue(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Rejects blank values and these exact placeholders after trimming: 无 (none), 同上 (same as
     * above), 请选择 (please select), *年*月*日 (blank date template) and *. A longer value such as "无业"
     * still counts as meaningful.
     */
    private static boolean isMeaningfulValue(String value) {
        String normalized = normalizeValue(value);
        if (normalized.isEmpty()) {
            return false;
        }
        if ("无".equals(normalized)) {
            return false;
        }
        if ("同上".equals(normalized)) {
            return false;
        }
        if ("请选择".equals(normalized)) {
            return false;
        }
        if ("*年*月*日".equals(normalized)) {
            return false;
        }
        if ("*".equals(normalized)) {
            return false;
        }
        return true;
    }

    /**
     * 解析 AI 输出的 JSON，并写入 Word
     */
    private static void parseTraditionalDocJsonAndWrite(XWPFDocument document, String defaultTitle, String jsonStr) {
        // Expects a reply of the form {"title":…,
        // "sections":[{"subtitle","showSubtitle","content"}]}. Any exception while extracting or
        // reading it appends the fixed failure paragraph. Anything already written, such as the
        // title, stays in the document.
        try {
            // 提取 JSON
            String json = TextHelper.extractJsonFromResponse(jsonStr);
            JSONObject root = JSON.parseObject(json);

            // 文书标题
            String title = root.getString("title");
            // A missing or empty title falls back to the EBD document name.
            if (title == null || title.isEmpty()) {
                title = defaultTitle;
            }

            // 输出文书标题（加粗宋体四号，居中）
            XWPFParagraph titlePara = document.createParagraph();
            titlePara.setAlignment(ParagraphAlignment.CENTER); // 居中
            titlePara.setSpacingBetween(1.5); // 1.5 倍行距

            XWPFRun titleRun = titlePara.createRun();
            titleRun.setFontFamily("宋体");
            // 14pt is the size the comment above calls 四号.
            titleRun.setFontSize(14);  // 四号
            titleRun.setBold(true);    // 加粗
            titleRun.setText(title);

            // === 2. 输出正文部分 ===
            JSONArray sections = root.getJSONArray("sections");
            if (sections != null) {
                for (int i = 0; i < sections.size(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    String subtitle = section.getString("subtitle");
                    // getBooleanValue yields false when the key is absent, so a subtitle appears
                    // only when the reply sets showSubtitle to true.
                    boolean showSubtitle = section.getBooleanValue("showSubtitle");
                    String content = section.getString("content");

                    if (showSubtitle && subtitle != null && !subtitle.isEmpty()) {
                        // 副标题：加粗
                        XWPFParagraph subtitlePara = document.createParagraph();
                        subtitlePara.setAlignment(ParagraphAlignment.LEFT);
                        subtitlePara.setSpacingBetween(1.5);

                        XWPFRun subtitleRun = subtitlePara.createRun();
                        subtitleRun.setFontFamily("宋体");
                        subtitleRun.setFontSize(14);
                        subtitleRun.setBold(true);
                        subtitleRun.setText("　　" + subtitle); // 副标题首段缩进两格
                    }

                    if (content != null && !content.isEmpty()) {
                        // 正文段落（统一 addPartyParagraph）
                        String[] paragraphs = content.split("\\n");
                        for (String p : paragraphs) {
                            p = p.trim();
                            if (p.isEmpty()) continue;
                            
                            addPartyParagraph(document, p);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // JSON 解析失败时，给出固定的生成失败提示
            addPartyParagraph(document, 
                "根据您提供的案件信息，系统未能生成完整的法律文书。请检查输入数据是否完整，或稍后重试。");
        }
        // The closing is written after both the normal path and the failure path.
        writeFixedEnding(document);
    }

    /**
     * 输出固定尾段
     * 结构：
     *   此致
     *   *** 人民法院/仲裁委
     *   （空行）
     *   具状人（签字、盖章）： 
     *   日期：
     */
    private static void writeFixedEnding(XWPFDocument document) {
        // === 此致 ===
        XWPFParagraph p1 = document.createParagraph();
        // 600 twips of space before (30 pt) separates the closing from the body text.
        p1.setAlignment(ParagraphAlignment.LEFT);
        p1.setSpacingBefore(600); // 额外空行分隔
        XWPFRun r1 = p1.createRun();
        r1.setFontFamily(TIMES_NEW_ROMAN);
        r1.setFontSize(14);
        // The break before 此致 adds one empty line. The court line uses a second break in the same
        // run, keeping both lines in one paragraph.
        r1.addBreak();
        r1.setText("　　此致");

        // === *** 人民法院/仲裁委 ===
        r1.addBreak();
        r1.setText("*** 人民法院/仲裁委");

        // === 空行 ===
        XWPFParagraph blank = document.createParagraph();
        XWPFRun rBlank = blank.createRun();
        rBlank.setText("");

        // === 具状人（签字、盖章）： ===
        XWPFParagraph p2 = document.createParagraph();
        p2.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun r2 = p2.createRun();
        r2.setFontFamily(TIMES_NEW_ROMAN);
        r2.setFontSize(14);
        // Non-breaking spaces after the colon leave blank room for a signature.
        r2.setText("具状人（签字、盖章）：\u00a0\u00a0\u00a0\u00a0\u00a0");

        // === 日期： ===
        XWPFParagraph p3 = document.createParagraph();
        p3.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun r3 = p3.createRun();
        r3.setFontFamily(TIMES_NEW_ROMAN);
        r3.setFontSize(14);
        // The date uses the device's current local date with no zero padding: month 3, day 5
        // renders as "3月5日".
        String today = java.time.LocalDate.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy年M月d日"));
        r3.setText("日期：" + today);
    }
}
