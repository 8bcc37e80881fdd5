/*
 * Writes a Word document to the path given as the first argument: each string in the list becomes
 * one paragraph holding exactly one run set in 宋体. A leading "#" makes the paragraph a centred,
 * bold, 18-point title, a leading ">" makes it right-aligned at 12 points, and any other line
 * stays left-aligned at 12 points. The marker character is removed before the text is set. The
 * {key} placeholders are written as literal text.
 */
import java.io.FileOutputStream;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Makes src/main/assets/template/work_injury_template.docx, the plain template that
 * WorkInjuryHelper.fillTemplate fills: body paragraphs of one run each, with the {key}
 * placeholders of calculateWorkInjureInfo's result. Run (with poi-ooxml on the class path):
 *   java -cp $(cat cp.txt) tools/MakeWorkInjuryTemplate.java src/main/assets/template/work_injury_template.docx
 */
public class MakeWorkInjuryTemplate {
    public static void main(String[] args) throws Exception {
        // Only the first character is checked as a style marker, so a "#" or ">" later in a line
        // is kept as text.
        String[] lines = {
                "#劳动争议仲裁申请书",
                "申请人：{applicant_name}，{applicant_gender}，{applicant_nation}，{applicant_birth}出生，身份证号：{applicant_id}，住址：{applicant_address}，联系电话：{applicant_tel}。",
                "被申请人：{respondent_name}，统一社会信用代码：{respondent_id}，住所地：{respondent_address}，法定代表人：{respondent_legal_representative}，联系电话：{respondent_tel}。",
                "仲裁请求：",
                "{first_claim_str}",
                "{second_claim_str}",
                "事实与理由：",
                "{details}",
                "{ssb_name}于{confirm_stp1}作出{work_injury_id_number}认定工伤决定书，认定申请人所受伤害为工伤。{committee_name}于{confirm_stp2}作出{disability_level_id_number}鉴定结论，申请人伤残等级为{work_injury_lv}级。",
                "请求金额明细：",
                "{cost_breakdown}",
                "以上合计：{total}元。",
                "此致",
                "{commission_name}",
                ">申请人：{applicant_name}",
                ">{today_stp}",
        };
        // With no argument, args[0] throws here before any file is created.
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(args[0])) {
            for (String line : lines) {
                XWPFParagraph p = doc.createParagraph();
                XWPFRun r = p.createRun();
                r.setFontFamily("宋体");
                if (line.startsWith("#")) {
                    p.setAlignment(ParagraphAlignment.CENTER);
                    r.setBold(true);
                    r.setFontSize(18);
                    // For example, "#劳动争议仲裁申请书" is styled as the title and written without the
                    // "#".
                    line = line.substring(1);
                } else if (line.startsWith(">")) {
                    p.setAlignment(ParagraphAlignment.RIGHT);
                    r.setFontSize(12);
                    line = line.substring(1);
                } else {
                    r.setFontSize(12);
                }
                // The whole line goes into the paragraph's single run, so no placeholder is ever
                // split across runs.
                r.setText(line);
            }
            // The document is written while out is still open; try-with-resources closes out first
            // and then doc.
            doc.write(out);
        }
    }
}
