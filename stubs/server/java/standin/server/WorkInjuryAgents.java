package standin.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LLM stand-in's answers (see {@link Llm}) to the two questions of the work-injury claim
 * (Activity/PracticalFunctions/WorkInjureActivityV2), computed from the request:
 * <ul>
 *   <li>the arbitration committee ("劳动争议仲裁委员会管辖"): the user message holds the employer's
 *   address after "用人单位地址："; the answer is the committee of its city and district or county,
 *   "X市Y区劳动争议仲裁委员会" (of the city alone when no district or county is named).</li>
 *   <li>the polished case summary ("工伤案件的描述"): the description after "工伤案件描述：" on one
 *   line, without blanks, ending with "。".</li>
 * </ul>
 */
final class WorkInjuryAgents {

    private WorkInjuryAgents() {
    }

    private static final Pattern PLACE = Pattern.compile("^(?:.+?省|.+?自治区)?(.+?[市州盟])(.+?[区县旗])?");

    static Llm.Answer committee(Llm.Chat chat) {
        String address = after(chat.user, "用人单位地址：");
        Matcher m = PLACE.matcher(address);
        String place = m.find() ? m.group(1) + (m.group(2) == null ? "" : m.group(2)) : address;
        return Llm.Answer.text(place + "劳动争议仲裁委员会");
    }

    static Llm.Answer summary(Llm.Chat chat) {
        String s = after(chat.user, "工伤案件描述：").replaceAll("\\s+", "");
        return Llm.Answer.text(s.endsWith("。") ? s : s + "。");
    }

    /** The first line after the label (the text up to the question that follows it). */
    private static String after(String text, String label) {
        int i = text.indexOf(label);
        String rest = i < 0 ? text : text.substring(i + label.length());
        rest = rest.replaceFirst("^\\s+", "");
        int end = rest.indexOf("\n请");
        return (end < 0 ? rest : rest.substring(0, end)).trim();
    }
}
