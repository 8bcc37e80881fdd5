/*
 * Reads a .docx with Apache POI into numbered text blocks and writes edited copies back to disk.
 * extractDocx walks the body once. It gives each non-blank paragraph or table a consecutive
 * logical id, records that block's position in the body element list, and renders tables as
 * Markdown. exportReviewedDocx reopens the original file and uses that id-to-position map to apply
 * each RiskItem's delete, replace or add action, parsing Markdown back into cell grids for tables.
 * exportDesensitizedDocx and applyReplacementsToText substitute text with one overlap rule and one
 * document-wide occurrence count. The map is only meaningful against the same file it was
 * extracted from.
 */
package com.selvenex.crosscursor.Helper;

import com.selvenex.crosscursor.Agent.Bean.ContractReview.RiskItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;

/**
 * docx 段落提取辅助类
 * 用于合同审查时对文档进行逐段分析，保留段落ID以便后续替换修改
 */
public class DocxParagraphHelper {

    /**
     * Three views of one extraction, all keyed by the same logical id; ids run 0, 1, 2… without
     * gaps because blank blocks are skipped before an id is spent. Example: body [paragraph "A",
     * empty paragraph, table, paragraph "B"] gives paragraphs {0:"A", 1:table Markdown, 2:"B"},
     * bodyIndexes {0:0, 1:2, 2:3} and tableIds {1}.
     */
    public static class DocxContent {
        /** 有效段落内容（只存放有内容的段落，key 为连续的逻辑编号） */
        public final LinkedHashMap<Integer, String> paragraphs = new LinkedHashMap<>();

        /** 段落逻辑编号 -> 原始 IBodyElement 编号的映射（方便最后修改和替换） */
        public final Map<Integer, Integer> bodyIndexes = new HashMap<>();

        /** 标记哪些逻辑编号对应表格 */
        public final Set<Integer> tableIds = new HashSet<>();
    }

    /**
     * 判断段落文本是否为空白（跳过空行）
     */
    public static boolean isBlankParagraph(String text) {
        if (text == null) return true;
        // In Java regex \s matches only ASCII whitespace, so the no-break space and the
        // ideographic space are listed separately; a paragraph holding only those counts as blank,
        // and so does null.
        return text.replaceAll("[\\s\\u00A0\\u3000]", "").isEmpty();
    }

    /**
     * 从 .docx 文件提取所有有效段落文本，保留原始段落ID
     * 空段落会被跳过
     *
     * @param docxFile docx 文件
     * @return 段落提取结果（包含文本内容和 ID 映射）
     * @throws Exception 读取异常
     */
    public static DocxContent extractDocx(File docxFile) throws Exception {
        DocxContent result = new DocxContent();

        try (FileInputStream fis = new FileInputStream(docxFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            Iterator<IBodyElement> iter = document.getBodyElements().iterator();
            // index is the logical id and advances only when a block is kept; bodyIndex advances
            // for every body element, including blank paragraphs and element kinds neither branch
            // handles, so it always equals the element's position in getBodyElements().
            int index = 0;
            int bodyIndex = 0;
            while(iter.hasNext()) {
                IBodyElement element = iter.next();
                if(element instanceof XWPFParagraph){
                    XWPFParagraph paraph = (XWPFParagraph)element;
                    String text = paraph.getText();
                    if (!isBlankParagraph(text)) {
                        result.paragraphs.put(index, text);
                        result.bodyIndexes.put(index, bodyIndex);
                        index++;
                    }
                }else if(element instanceof XWPFTable){
                    XWPFTable table = (XWPFTable) element;
                    String tableText = tableToMarkdown(table);
                    // Any table with at least one row renders with pipe characters, so this check
                    // drops only a table that has no rows.
                    if (!isBlankParagraph(tableText)) {
                        result.paragraphs.put(index, tableText);
                        result.bodyIndexes.put(index, bodyIndex);
                        result.tableIds.add(index);
                        index++;
                    }
                }
                // Incremented outside both branches so skipped and unhandled elements still take
                // up a position.
                bodyIndex++;
            }
        }

        return result;
    }

    /**
     * 将 XWPFTable 转换为 Markdown 格式文本
     */
    public static String tableToMarkdown(XWPFTable table) {
        // Builds one Markdown line per row, with a "---" separator after the first row so that row
        // reads as the header. Example: a 2x2 table a,b / c,d becomes "| a | b |", "| --- | ---
        // |", "| c | d |" joined by newlines.
        StringBuilder sb = new StringBuilder();
        int rowCount = table.getNumberOfRows();
        for (int i = 0; i < rowCount; i++) {
            XWPFTableRow row = table.getRow(i);
            List<String> cells = new java.util.ArrayList<>();
            for (XWPFTableCell cell : row.getTableCells()) {
                StringBuilder cellText = new StringBuilder();
                for (XWPFParagraph p : cell.getParagraphs()) {
                    // Paragraphs inside one cell are joined with single spaces so the whole cell
                    // stays on one Markdown line.
                    if (cellText.length() > 0) cellText.append(" ");
                    String pText = p.getText();
                    // Pipes in cell text become the full-width bar so parseMarkdownTable, which
                    // splits on '|', cannot cut the cell in two.
                    if (pText != null) cellText.append(pText.replace("|", "｜")); // 转义竖线
                }
                cells.add(cellText.toString().trim());
            }
            sb.append("| ");
            for (int j = 0; j < cells.size(); j++) {
                 if (j > 0) sb.append(" | ");
                 sb.append(cells.get(j));
            }
            sb.append(" |\n");
            // 在表头后增加 Markdown 表格分隔行
            if (i == 0) {
                 // The separator has as many columns as the first row; later rows with another
                 // cell count are not padded.
                 sb.append("| ");
                 for (int j = 0; j < cells.size(); j++) {
                     if (j > 0) sb.append(" | ");
                     sb.append("---");
                 }
                 sb.append(" |\n");
            }
        }
        // trim removes the final newline.
        return sb.toString().trim();
    }

    /**
     * 解析标准 Markdown 表格文本为二维字符串数组
     */
    public static java.util.List<java.util.List<String>> parseMarkdownTable(String mdText) {
        java.util.List<java.util.List<String>> result = new java.util.ArrayList<>();
        // Null or blank input yields an empty list, which exportReviewedDocx treats as leaving the
        // table alone.
        if (mdText == null || mdText.trim().isEmpty()) return result;
        
        String[] lines = mdText.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // Lines without a pipe are dropped, and the next check also drops any line made only
            // of pipes, dashes, colons and whitespace, which covers the separator row but also a
            // data row whose cells are all empty or all dashes.
            if (!line.contains("|")) continue;
            // Skip the alignment row
            if (line.matches("^\\|?[\\s:|-]+\\|?$")) continue;

            // Outer pipes are stripped first so splitting creates no empty first or last cell.
            // Example: "| a | b |" becomes ["a", "b"]. Rows keep their own lengths; the table
            // writers pad to the widest.
            if (line.startsWith("|")) line = line.substring(1);
            if (line.endsWith("|")) line = line.substring(0, line.length() - 1);
            String[] cellsArr = line.split("\\|");
            java.util.List<String> rowList = new java.util.ArrayList<>();
            for (String cell : cellsArr) {
                rowList.add(cell.trim());
            }
            result.add(rowList);
        }
        return result;
    }

    /**
     * 从给定的 docx 文件提取所有段落纯文本（无ID）
     * 用于文本比对功能
     *
     * @param docxFile docx 文件
     * @return 全部文本，每段一行
     * @throws Exception 读取异常
     */
    public static String readDocxText(File docxFile) throws Exception {
        // Each non-blank paragraph becomes one line and each table row one line with cells joined
        // by spaces; unlike the Markdown form, paragraphs within a cell are concatenated with no
        // separator and pipes stay as they are.
        StringBuilder fullText = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(docxFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph paragraph = (XWPFParagraph) element;
                    String text = paragraph.getText();
                    // This test uses trim, which keeps no-break and ideographic spaces, so a
                    // paragraph of only those is emitted here although extractDocx skips it.
                    if (text != null && !text.trim().isEmpty()) {
                        fullText.append(text).append("\n");
                    }
                } else if (element instanceof XWPFTable) {
                    XWPFTable table = (XWPFTable) element;
                    for (int i = 0; i < table.getNumberOfRows(); i++) {
                        List<String> rowTexts = new java.util.ArrayList<>();
                        for (XWPFTableCell cell : table.getRow(i).getTableCells()) {
                            StringBuilder cellText = new StringBuilder();
                            for (XWPFParagraph p : cell.getParagraphs()) {
                                String pText = p.getText();
                                if (pText != null) {
                                    cellText.append(pText);
                                }
                            }
                            rowTexts.add(cellText.toString().trim());
                        }
                        // 将表格一行按空格拼接成一行文本
                        fullText.append(String.join(" ", rowTexts)).append("\n");
                    }
                }
            }
        }
        // Trimming drops the last newline and any leading or trailing whitespace of the whole
        // text.
        return fullText.toString().trim();
    }

    /**
     * 从给定的 txt 文件提取所有纯文本
     *
     * @param txtFile txt 文件
     * @return 文本字符串
     * @throws Exception 读取异常
     */
    public static String readTxtText(File txtFile) throws Exception {
        // Bytes are always decoded as UTF-8; this String constructor replaces malformed sequences
        // instead of throwing.
        return new String(Files.readAllBytes(txtFile.toPath()), StandardCharsets.UTF_8);
    }
    
    private static XWPFRun getFormatTemplateRun(XWPFParagraph paragraph) {
        // Returns the first run that carries its own run properties (rPr), else the first run,
        // else null for a paragraph without runs.
        for (XWPFRun r : paragraph.getRuns()) {
            if (r.getCTR().isSetRPr()) return r;
        }
        return paragraph.getRuns().isEmpty() ? null : paragraph.getRuns().get(0);
    }

    /**
     * Removes every text element of the run except the first one.
     */
    private static void removeExtraText(XWPFRun run) {
        // After setText(..., 0) overwrites a run's first text element, any further ones would
        // still render; they are removed from the last down to index 1 so the indices still to be
        // removed do not shift.
        for (int t = run.getCTR().sizeOfTArray() - 1; t > 0; t--) {
            run.getCTR().removeT(t);
        }
    }

    /**
     * 从给定的原始 docx 文件，应用 RiskItem 列表中的修改建议，生成修改后的 docx 文件
     * 支持替换、删除、增加三种操作
     *
     * @param originalDocx 原始 docx 文件
     * @param outputDocx 修改后输出 docx 文件
     * @param risks 风险项列表
     * @param docxContent 提取时得到的段落 ID 映射
     * @throws Exception 修改/写入异常
     */
    public static void exportReviewedDocx(File originalDocx, File outputDocx, List<RiskItem> risks, DocxContent docxContent) throws Exception {
        try (FileInputStream fis = new FileInputStream(originalDocx);
             XWPFDocument document = new XWPFDocument(fis);
             FileOutputStream fos = new FileOutputStream(outputDocx)) {

            // Risks are split by whether their id was extracted as a table. With a null
            // docxContent everything lands in paragraphRisks, where the missing bodyIndex makes
            // each one a no-op. tableRisks then stays empty, so the later comparator and loop
            // never read the null map.
            List<RiskItem> paragraphRisks = new ArrayList<>();
            List<RiskItem> tableRisks = new ArrayList<>();
            
            for (RiskItem risk : risks) {
                if (risk == null) continue;
                if (docxContent != null && docxContent.tableIds.contains(risk.id)) {
                    tableRisks.add(risk);
                } else {
                    paragraphRisks.add(risk);
                }
            }

            // 1. 处理普通段落修改
            for (RiskItem risk : paragraphRisks) {
                // Paragraphs are edited first. These edits never add or remove body elements, so
                // every stored bodyIndex still matches the document before any table deletion or
                // insertion shifts positions.
                Integer bodyIndex = (docxContent != null) ? docxContent.bodyIndexes.get(risk.id) : null;
                // Ids that are unknown, out of range or now point at a non-paragraph element are
                // skipped without error.
                if (bodyIndex != null && bodyIndex >= 0 && bodyIndex < document.getBodyElements().size()) {
                    IBodyElement element = document.getBodyElements().get(bodyIndex);
                    if (!(element instanceof XWPFParagraph)) continue;
                    XWPFParagraph paragraph = (XWPFParagraph) element;
                    String text = risk.suggestion != null ? risk.suggestion : "";
                    // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""] and
                    // produces a final empty line; a null suggestion becomes [""].
                    String[] newLines = text.split("\n", -1);
                    
                    // actionType must equal one of the three literal strings exactly; any other
                    // value leaves the element unchanged.
                    if ("删除".equals(risk.actionType)) {
                        // 删除段落：清空所有 run 的文本，保留段落对象本身
                        List<XWPFRun> runs = paragraph.getRuns();
                        // The paragraph element stays, so a deleted paragraph remains as an empty
                        // line and body positions do not move.
                        for (XWPFRun run : runs) {
                            run.setText("", 0); // 完全清空原有文本
                            removeExtraText(run);
                        }
                    } else if ("替换".equals(risk.actionType)) {
                        // 替换段落：首个 run 设置新文本，并多余 runs 清空
                        XWPFRun firstRun = getFormatTemplateRun(paragraph);
                        List<XWPFRun> runs = paragraph.getRuns();
                        if (runs.isEmpty()) {
                            firstRun = paragraph.createRun();
                        } else {
                            firstRun = runs.get(0);
                        }
                        // Example: suggestion "x\ny" over runs [r0, r1] leaves r0 holding "x",
                        // empties r1, and appends a run with a break followed by "y".
                        firstRun.setText(newLines[0], 0);
                        removeExtraText(firstRun);
                        
                        List<XWPFRun> runsCopy = new ArrayList<>(runs);
                        for (int k = 1; k < runsCopy.size(); k++) {
                            runsCopy.get(k).setText("", 0);
                            removeExtraText(runsCopy.get(k));
                        }
                        
                        // Each further line becomes its own run in the same paragraph, after a
                        // line break.
                        for (int j = 1; j < newLines.length; j++) {
                            XWPFRun newRun = paragraph.createRun();
                            newRun.addBreak();
                            newRun.setText(newLines[j]);
                        }
                    } else if ("增加".equals(risk.actionType)) {
                        // 在段落末尾追加新内容
                        XWPFRun anchorRun = getFormatTemplateRun(paragraph);
                        
                        // Every line, including the first, starts with a break, so added text
                        // begins on a new line after the existing content; an empty suggestion
                        // still appends one break.
                        for (String line : newLines) {
                            XWPFRun newRun = paragraph.createRun();
                            newRun.addBreak();
                            newRun.setText(line);
                        }
                    }
                }
            }
            
            // 2. 处理表格修改：按正文位置倒序处理，删除或插入不会影响尚未处理的表格索引
            tableRisks.sort((r1, r2) -> {
                // Risks with no stored position sort as -1, so they come last and the range check
                // below then skips them.
                Integer idx1 = docxContent.bodyIndexes.get(r1.id);
                Integer idx2 = docxContent.bodyIndexes.get(r2.id);
                int val1 = idx1 != null ? idx1 : -1;
                int val2 = idx2 != null ? idx2 : -1;
                return Integer.compare(val2, val1); // 倒序处理，防止高索引下调导致低索引错位
            });
            // Example: tables at positions 3 and 7, both deleted. Removing 7 first leaves 3 in
            // place; ascending order would move the other table to 6 and the stored 7 would miss
            // it. Inserting after 7 likewise leaves 3 untouched.
            for (RiskItem risk : tableRisks) {
                Integer bodyIndex = docxContent.bodyIndexes.get(risk.id);
                 if (bodyIndex != null && bodyIndex >= 0 && bodyIndex < document.getBodyElements().size()) {
                    IBodyElement element = document.getBodyElements().get(bodyIndex);
                    // The type check skips an id that no longer lands on a table.
                    if (!(element instanceof XWPFTable)) continue;
                    XWPFTable table = (XWPFTable) element;
                    
                    if ("删除".equals(risk.actionType)) {
                        // Removes the whole table from the body, unlike paragraph deletion, which
                        // keeps an empty element.
                        document.removeBodyElement(bodyIndex);
                     
                    } else if ("替换".equals(risk.actionType)) {
                        // The suggestion is read as a Markdown table; if it yields no rows the
                        // table is left unchanged.
                        List<List<String>> grid = parseMarkdownTable(risk.suggestion);
                        if (!grid.isEmpty()) {
                            replaceTableContent(table, grid);
                        }
                    } else if ("增加".equals(risk.actionType)) {
                        List<List<String>> grid = parseMarkdownTable(risk.suggestion);
                        if (!grid.isEmpty()) {
                            // The new table goes directly after the reviewed one, which is kept.
                            insertNewTableAfter(document, table, grid);
                        }
                    }
                }
            }

            // Nothing is written until every risk has been applied.
            document.write(fos);
        }
    }

    // ============ 修订表格专属排版辅助方法 ============

    private static void replaceTableContent(XWPFTable table, List<List<String>> grid) {
        // The width is the widest grid row, so shorter rows are padded with empty cells; if every
        // row is empty (maxCols 0) the old rows are kept.
        int maxCols = 0;
        for (List<String> row : grid) maxCols = Math.max(maxCols, row.size());
        if (maxCols == 0) return;

        // 移除所有旧行
        int rowCount = table.getNumberOfRows();
        // Rows are removed from the last index down so each removal leaves the indices still to be
        // removed unchanged.
        for (int i = rowCount - 1; i >= 0; i--) {
            table.removeRow(i);
        }

        for (List<String> gridRow : grid) {
            // Each grid row becomes a new row, topped up with cells until it has maxCols, and each
            // cell's text is set through setCellText.
            XWPFTableRow row = table.createRow();
            while (row.getTableCells().size() < maxCols) row.addNewTableCell();
            for (int j = 0; j < maxCols; j++) {
                setCellText(row.getCell(j), j < gridRow.size() ? gridRow.get(j) : "");
            }
        }
    }

    private static void insertNewTableAfter(XWPFDocument document, XWPFTable oldTable, List<List<String>> grid) {
        try {
            // The cursor starts at the old table's XML element and moves to the next sibling, so
            // insertNewTbl places the new table right after it; the cursor is disposed once the
            // table exists.
            XmlCursor cursor = oldTable.getCTTbl().newCursor();
            cursor.toNextSibling();
            XWPFTable newTable = document.insertNewTbl(cursor);
            cursor.dispose();

            // Same width rule as replaceTableContent: each row is padded to the widest grid row
            // with empty strings.
            int maxCols = 0;
            for (List<String> row : grid) maxCols = Math.max(maxCols, row.size());
            if (maxCols == 0) return;

            for (int i = 0; i < grid.size(); i++) {
                XWPFTableRow row;
                if (i == 0) {
                    // The new table's first row is reused instead of creating another, so the grid
                    // fills from row 0 with no leading empty row.
                    row = newTable.getRow(0);
                } else {
                    row = newTable.createRow();
                }
                // 新建表格的首行可能没有单元格
                if (i == 0 && row.getTableCells().isEmpty()) {
                    row.addNewTableCell();
                }
                while (row.getTableCells().size() < maxCols) row.addNewTableCell();
                
                for (int j = 0; j < maxCols; j++) {
                    setCellText(row.getCell(j), j < grid.get(i).size() ? grid.get(i).get(j) : "");
                }
            }
        } catch (Throwable t) {
            // A failure is printed and swallowed, so one bad insertion does not stop the remaining
            // risks or the final write.
            t.printStackTrace();
        }
    }



    private static void setCellText(XWPFTableCell cell, String text) {
        // A null cell is ignored.
        if(cell == null) return;
        try {
            XWPFParagraph p;
            if(cell.getParagraphs().isEmpty()){
                p = cell.addParagraph();
            }else{
                p = cell.getParagraphs().get(0);
            }
            // All runs of the cell's first paragraph are removed, last first, and replaced by one
            // run holding the text; further paragraphs in the cell keep their content.
            for(int k = p.getRuns().size()-1; k >=0; k--) p.removeRun(k);
            p.createRun().setText(text != null ? text : "");
        } catch (Throwable t) {
            // Failures are printed and swallowed, as in insertNewTableAfter.
            t.printStackTrace();
        }
    }

    // =====================================================================
    // 将原始文档进行输出前脱敏处理
    // =====================================================================

    public static void exportDesensitizedDocx(File originalDocx, File outputDocx, java.util.Map<String, String> replacements, java.util.Map<String, java.util.Set<Integer>> allowedOccurrences) throws Exception {
        try (FileInputStream fis = new FileInputStream(originalDocx);
             XWPFDocument document = new XWPFDocument(fis);
             FileOutputStream fos = new FileOutputStream(outputDocx)) {
            // Counts, per replacement key, the occurrences in all paragraphs visited so far. It is
            // shared by body paragraphs and table-cell paragraphs in document order, which lets
            // replaceParagraphText turn document-wide occurrence indices into per-paragraph ones.
            Map<String, Integer> seen = new HashMap<>();

            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    replaceParagraphText((XWPFParagraph) element, replacements, allowedOccurrences, seen);
                } else if (element instanceof XWPFTable) {
                    XWPFTable table = (XWPFTable) element;
                    // Cells are walked row by row and cell by cell, the same order readDocxText
                    // uses for the plain-text export.
                    for (int rIdx = 0; rIdx < table.getNumberOfRows(); rIdx++) {
                        XWPFTableRow row = table.getRow(rIdx);
                        for (XWPFTableCell cell : row.getTableCells()) {
                            for (XWPFParagraph p : cell.getParagraphs()) {
                                replaceParagraphText(p, replacements, allowedOccurrences, seen);
                            }
                        }
                    }
                }
            }

            document.write(fos);
        }
    }

    private static void replaceParagraphText(XWPFParagraph paragraph, java.util.Map<String, String> replacements, java.util.Map<String, java.util.Set<Integer>> allowedOccurrences, Map<String, Integer> seen) {
        String text = paragraph.getText();
        // An empty paragraph has no occurrences, so returning before seen is updated loses
        // nothing.
        if (text == null || text.isEmpty()) return;

        // Occurrence indices count across the whole document, as in the plain-text export, so each
        // key's selection is shifted by its occurrences in earlier paragraphs. -1 keeps a set
        // non-empty when none of its occurrences lies in this paragraph (an empty set means all).
        Map<String, Set<Integer>> allowed = new HashMap<>();
        for (String key : replacements.keySet()) {
            int before = seen.getOrDefault(key, 0), n = 0;
            // Occurrences are counted without overlap, stepping past each match as
            // applyReplacementsToText does. Example: key K with selection {1,3} and two K's in the
            // first paragraph: before=0, local {-1,1,3}, so the second K is replaced. In the next
            // paragraph before=2, local {-1,1}, so its second K (global index 3) is replaced.
            for (int i = text.indexOf(key); i != -1; i = text.indexOf(key, i + key.length())) n++;
            seen.put(key, before + n);
            Set<Integer> all = allowedOccurrences != null ? allowedOccurrences.get(key) : null;
            // Keys with no selection or an empty set stay out of allowed, which
            // applyReplacementsToText reads as replacing every occurrence.
            if (all == null || all.isEmpty()) continue;
            Set<Integer> local = new HashSet<>();
            local.add(-1);
            for (int i : all) if (i >= before) local.add(i - before);
            allowed.put(key, local);
        }
        // Overlapping keys are resolved as in the plain-text export.
        String newText = applyReplacementsToText(text, replacements, allowed);

        // Only changed paragraphs are rewritten. The whole new text goes into the first run and
        // every other run is emptied, so all of the paragraph's text ends up in the first run; a
        // paragraph without runs gets a new one.
        if (!newText.equals(text)) {
            java.util.List<XWPFRun> runs = paragraph.getRuns();
            if (runs.isEmpty()) {
                paragraph.createRun().setText(newText);
            } else {
                getFormatTemplateRun(paragraph);
                runs.get(0).setText(newText, 0);
                removeExtraText(runs.get(0));
                for (int i = 1; i < runs.size(); i++) {
                    runs.get(i).setText("", 0);
                    removeExtraText(runs.get(i));
                }
            }
        }
    }

    /**
     * 将替换逻辑应用于文本（txt/纯文本）。可选传入 allowedOccurrences
     * map: secretText -> set of occurrence indices (0-based) 要被替换；为 null 或空集合表示替换所有出现。
     */
    public static String applyReplacementsToText(String text, java.util.Map<String, String> replacements, java.util.Map<String, java.util.Set<Integer>> allowedOccurrences) {
        // 收集所有匹配的 (startPos,endPos) 及对应替换文本
        java.util.List<int[]> matches = new java.util.ArrayList<>();
        // Parallel lists: entry i is a [start, end) span of text and the string that replaces it.
        java.util.List<String> repls = new java.util.ArrayList<>();

        for (java.util.Map.Entry<String, String> entry : replacements.entrySet()) {
            String key = entry.getKey();
            java.util.Set<Integer> allowed = allowedOccurrences != null ? allowedOccurrences.get(key) : null;
            int idx = 0;
            int occurrence = 0;
            // Each key is scanned left to right without overlap, numbering its occurrences from 0.
            // A span is recorded only when the selection is null or empty, or when it contains
            // that number.
            while ((idx = text.indexOf(key, idx)) != -1) {
                if (allowed == null || allowed.isEmpty() || allowed.contains(occurrence)) {
                    matches.add(new int[]{idx, idx + key.length()});
                    repls.add(entry.getValue());
                }
                idx = idx + key.length();
                occurrence++;
            }
        }

        // 按起始位置排序
        for (int i = 0; i < matches.size(); i++) {
            // An exchange sort on start position that swaps both lists together, so each span
            // keeps its replacement.
            for (int j = i + 1; j < matches.size(); j++) {
                if (matches.get(j)[0] < matches.get(i)[0]) {
                    int[] tmp = matches.get(i);
                    matches.set(i, matches.get(j));
                    matches.set(j, tmp);
                    String ts = repls.get(i);
                    repls.set(i, repls.get(j));
                    repls.set(j, ts);
                }
            }
        }

        // 重叠的匹配只保留起始最早的一个，起始相同时保留较长的一个
        boolean[] keep = new boolean[matches.size()];
        // A span starting at or after the end of the last kept span is kept. One with the same
        // start but a later end replaces it, and any other overlap is dropped. Example: "ABCD"
        // with keys AB, ABC and CD gives spans [0,2], [0,3], [2,4]. ABC beats AB, and CD starts
        // inside ABC so it is dropped. The result is ABC's replacement followed by "D".
        int keptEnd = -1;
        int lastKept = -1;
        for (int i = 0; i < matches.size(); i++) {
            int[] m = matches.get(i);
            if (m[0] >= keptEnd) {
                keep[i] = true;
                keptEnd = m[1];
                lastKept = i;
            } else if (m[0] == matches.get(lastKept)[0] && m[1] > keptEnd) {
                keep[lastKept] = false;
                keep[i] = true;
                keptEnd = m[1];
                lastKept = i;
            }
        }

        // 从后往前替换，前面的位置不受替换文本长度变化影响
        StringBuilder sb = new StringBuilder(text);
        // Kept spans never overlap, so replacing from the highest start down leaves each earlier
        // span's positions valid even when replacement lengths differ.
        for (int i = matches.size() - 1; i >= 0; i--) {
            int[] m = matches.get(i);
            if (keep[i] && m[1] <= sb.length()) {
                sb.replace(m[0], m[1], repls.get(i));
            }
        }

        return sb.toString();
    }
}
