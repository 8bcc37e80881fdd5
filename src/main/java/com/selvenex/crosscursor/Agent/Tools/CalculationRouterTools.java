/*
 * Exposes two agent tools that route a legal-calculation request to a web panel. findCalculation
 * asks CalculationRegistry for up to three candidates and formats them as text, flagging which ids
 * appear in SUPPORTED_VIEWS. openCalcWebview then checks a chosen id, extracts prefill values from
 * the user's message and stores a JSON payload in the static AgentBase.lastCalcWebview for other
 * code to pick up. The tools are meant to be called in that order, with the id copied from the
 * first tool's bracketed output. Both turn errors into readable reply text instead of throwing.
 */
package com.selvenex.crosscursor.Agent.Tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;

import dev.langchain4j.agent.tool.Tool;

/**
 * 法律计算路由工具：提供计算项查找和Web面板打开两个工具，供Agent调用。
 * 使用方式：
 * 1. Agent 调用 findCalculation(query) → 返回候选计算项清单
 * 2. Agent 调用 openCalcWebview(calcId, userMessage) → 准备Web面板数据
 */
public class CalculationRouterTools {

    // 支持 Web 面板的 calc_id 列表
    private static final java.util.List<String> SUPPORTED_VIEWS = java.util.Arrays.asList(
        "custom_interest",
        "private_lending",
        "delayed_interest",
        "risk_agent_fee",
        "litigation_cost",
        "review_period",
        "inheritance_dispute",
        "demolition_compensation",
        "land_expropriation",
        "property_service",
        "liquidated_damages",
        "individual_income_tax",
        "sentence_calc"
    );

    // ===================================================
    // 工具方法
    // ===================================================

    @Tool("查找法律计算工具：根据用户问题语义匹配，返回最相关的 3 个候选计算项。\n" +
          "功能：在法律计算工具库（17 项，覆盖利息/费用/日期/赔偿/税费/刑事等）中查找匹配项。\n" +
          "何时调用：\n" +
          "  - 用户问到利息、利率、LPR、借贷利息、逾期利息、迟延履行利息时\n" +
          "  - 用户问到诉讼费、律师费、风险代理费、违约金时\n" +
          "  - 用户问到赔偿、补偿、人损、拆迁、征地、继承、社保时\n" +
          "  - 用户问到审理期限、开庭日期、公告期、答辩期、举证期时\n" +
          "  - 用户问到刑期、个税等需要量化计算的法律问题时\n" +
          "参数：\n" +
          "  - query: 用户问题中与\"计算\"相关的核心表述（自然语言，例如\"民间借贷利息 4倍LPR\"）\n" +
          "返回值：\n" +
          "  String - top 3 候选计算项的清单（每项含 id、名称、简述、法律依据），供下一步调用 openCalcWebview。\n")
    public String findCalculation(String query) {
        // Any exception from the registry lookup or the formatting becomes a text reply, so the
        // agent always gets a string back.
        try {
            java.util.List<CalculationRegistry.CalcMeta> results =
                CalculationRegistry.findByQuery(query, 3);

            // An empty result tells the agent to answer from its own knowledge instead of opening
            // a panel.
            if (results.isEmpty()) {
                return "未找到匹配的法律计算工具。你可以基于法律知识直接回答用户，或建议用户具体描述需要计算的场景。";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("找到 ").append(results.size()).append(" 个匹配的法律计算工具：\n\n");
            for (int i = 0; i < results.size(); i++) {
                CalculationRegistry.CalcMeta c = results.get(i);
                // Numbering starts at 1, and the id sits inside 【】 because that bracketed value is
                // what openCalcWebview expects as calc_id.
                sb.append(i + 1).append(". 【").append(c.id).append("】 ").append(c.name)
                  .append(isPanelAvailable(c.id) ? " ✅面板可用" : " ⚠️面板开发中").append("\n");
                // Description and legal basis are cut to 100 characters each to keep the tool
                // reply short; a null field prints as an empty string.
                sb.append("   简述：").append(truncate(c.description, 100)).append("\n");
                sb.append("   法律依据：").append(truncate(c.legalBasis, 100)).append("\n\n");
            }
            sb.append("下一步：优先选择带 ✅ 标记的计算项，调用 openCalcWebview(calc_id, user_message) 为用户打开面板。")
              .append("若无 ✅ 项，请基于法律知识直接为用户计算结果。");
            return sb.toString();
        } catch (Exception e) {
            return "查找失败：" + e.getMessage();
        }
    }

    /**
     * 为指定的 calc_id 准备并打开 Web 面板（参数自动注入）。
     * 系统会自动从传入的用户消息中提取参数并预填。
     */
    @Tool("打开法律计算面板：在回答下方以功能芯片形式为用户提供对应计算的 Web 面板入口，并自动从用户消息中提取参数预填到面板上。\n" +
          "功能：系统会自动从 user_message 中提取借款金额、日期、利率等信息并预填到面板，用户只需校对/补全后点击\"计算\"按钮。\n" +
          "何时调用：\n" +
          "  - 已通过 findCalculation 找到匹配计算项后\n" +
          "  - 必须传入用户的原始消息（系统会自动提取参数）\n" +
          "参数：\n" +
          "  - calc_id: 计算项 id（来自 findCalculation 返回的【】内的值，例如 \"private_lending\"）\n" +
          "  - user_message: 用户的原始消息全文（必须传入，系统会从中自动提取借款金额、日期、利率等参数预填到面板）\n" +
          "返回值：\n" +
          "  String - 操作结果简述，请告诉用户点击回答下方的计算面板芯片即可进入面板校对/计算。\n")
    public String openCalcWebview(String calcId, String userMessage) {
        try {
            // findById gives null for an unknown id, which is answered with a hint to call
            // findCalculation first.
            CalculationRegistry.CalcMeta calc = CalculationRegistry.findById(calcId);
            if (calc == null) {
                return "无效的计算项 id: " + calcId + "。请先调用 findCalculation 获取有效的 calc_id。";
            }

            // A registered id that is missing from SUPPORTED_VIEWS stores no payload, so
            // lastCalcWebview keeps whatever an earlier call left there.
            if (!isPanelAvailable(calcId)) {
                return "该计算项（" + calc.name + "）的可视化面板尚未实现。" +
                       "请基于你的法律知识直接为用户计算结果，在回复中展示计算过程和最终数值。";
            }

            // 从用户消息中提取参数
            JSONObject prefillData = extractPrefillFromMessage(calcId, userMessage);

            // ★ 调试：输出提取结果
            System.out.println("[openCalcWebview] calc_id=" + calcId + ", user_message=" + userMessage);
            System.out.println("[openCalcWebview] 提取到 prefillJson=" + (prefillData != null ? prefillData.toJSONString() : "null"));

            // 构造面板 payload 并保存到 AgentBase.lastCalcWebview
            JSONObject payload = new JSONObject();
            payload.put("calc_id", calcId);
            payload.put("calc_name", calc.name);
            // The prefill is stored as a JSON string nested inside the payload, so a reader must
            // parse it a second time; it is null when nothing was extracted.
            payload.put("prefill", prefillData != null ? prefillData.toJSONString() : null);

            // The static field is overwritten on every successful call and shared by all callers,
            // so only the most recent panel survives.
            AgentBase.lastCalcWebview = JSON.toJSONString(payload);

            StringBuilder sb = new StringBuilder();
            sb.append("已为用户准备「").append(calc.name).append("」计算面板。");

            // Only the private_lending extractor builds a loans array, and it always holds one
            // loan, so this count is 1 whenever it appears.
            if (prefillData != null && prefillData.getJSONArray("loans") != null) {
                int loanCount = prefillData.getJSONArray("loans").size();
                sb.append("已从用户消息中自动提取并预填 ").append(loanCount).append(" 笔借款信息。");
            }

            sb.append("请告诉用户：点击回答下方的计算面板芯片即可打开面板，校对/补全字段后点击「计算」按钮得到结果。");
            return sb.toString();
        } catch (Exception e) {
            return "打开计算面板失败：" + e.getMessage();
        }
    }

    // ===================================================
    // 参数提取
    // ===================================================

    private static JSONObject extractPrefillFromMessage(String calcId, String userMessage) {
        // A null or empty message yields no prefill, and every id other than private_lending also
        // gets null, so those panels open empty.
        if (userMessage == null || userMessage.isEmpty()) return null;
        if ("private_lending".equals(calcId)) {
            return extractPrivateLendingParams(userMessage);
        }
        return null;
    }

    /**
     * 从用户自然语言中提取民间借贷参数。
     * 自动提取：金额(万元/元)、日期、年利率、逾期利率、利率基准(LPR/24%/36%)。
     * 未提取到任何有效信息时返回 null。
     */
    private static JSONObject extractPrivateLendingParams(String s) {
        // Each step fills either the task object or its single loan object, and hasData records
        // whether any real value was found in the text.
        try {
            JSONObject task = new JSONObject();
            JSONObject loan = new JSONObject();
            boolean hasData = false;

            // 1. 利率基准
            if (s.contains("4倍LPR") || s.contains("4倍") || s.contains("四倍LPR")) {
                // The first matching check wins, so a message containing both "4倍" and "24%" gets
                // 4lpr. The default 4lpr does not set hasData.
                task.put("regime", "4lpr"); hasData = true;
            } else if (s.contains("24%") || s.contains("24％")) {
                task.put("regime", "24"); hasData = true;
            } else if (s.contains("36%") || s.contains("36％")) {
                task.put("regime", "36"); hasData = true;
            } else {
                task.put("regime", "4lpr");
            }

            // 2. LPR
            java.util.regex.Matcher lprM = java.util.regex.Pattern.compile(
                "LPR\\s*(?:利率)?\\s*[:：为是=（(]?\\s*([0-9]+\\.?[0-9]*)").matcher(s);
            // This takes the number right after "LPR", so "LPR 3.1" gives 3.1. If no number
            // follows "LPR", 3.45 is used. If parsing fails, lpr_value is left out. Neither case
            // counts as data.
            if (lprM.find()) {
                try { task.put("lpr_value", Double.parseDouble(lprM.group(1))); } catch (NumberFormatException ignored) {}
            } else {
                task.put("lpr_value", 3.45);
            }

            // 3. 本金（万元 / 元）
            java.util.regex.Matcher wanM = java.util.regex.Pattern.compile(
                "([0-9]+(?:\\.\\d+)?)\\s*万").matcher(s);
            // Only the first "N万" is used; "1.5万" becomes 15000, and the cast to long drops any
            // fraction of a yuan.
            if (wanM.find()) {
                loan.put("amount", (long)(Double.parseDouble(wanM.group(1)) * 10000));
                hasData = true;
            } else {
                // This falls back to the first run of four or more digits after "借款" that is not a date's year, and
                // after that to four or more digits followed by "元".
                java.util.regex.Matcher yuanM = java.util.regex.Pattern.compile(
                    "借款.*?(?<![0-9])([0-9]{4,})(?![0-9]|\\s*[年\\-/])").matcher(s);
                // For "借款20000元" this yields 20000; a digit run followed by 年, - or / is skipped
                // so a year is not taken as the amount.
                if (yuanM.find()) {
                    loan.put("amount", Long.parseLong(yuanM.group(1))); hasData = true;
                } else {
                    java.util.regex.Matcher bigM = java.util.regex.Pattern.compile(
                        "([0-9]{4,})\\s*元").matcher(s);
                    if (bigM.find()) {
                        loan.put("amount", Long.parseLong(bigM.group(1))); hasData = true;
                    }
                }
            }

            // 4. 日期
            java.util.regex.Matcher dateM = java.util.regex.Pattern.compile(
                "(\\d{4})[-年](\\d{1,2})[-月](\\d{1,2})").matcher(s);
            java.util.List<String> dates = new java.util.ArrayList<>();
            // Every year-month-day match is kept in message order, with a one-digit month or day
            // padded, so "YYYY年3月5" becomes "YYYY-03-05"; the separators may be mixed.
            while (dateM.find()) {
                String m = dateM.group(2).length() < 2 ? "0" + dateM.group(2) : dateM.group(2);
                String d = dateM.group(3).length() < 2 ? "0" + dateM.group(3) : dateM.group(3);
                dates.add(dateM.group(1) + "-" + m + "-" + d);
            }
            // The first date found is the loan date and the second the end date; any later dates
            // are ignored.
            if (dates.size() >= 1) { loan.put("loanDate", dates.get(0)); hasData = true; }
            if (dates.size() >= 2) { loan.put("endDate", dates.get(1)); hasData = true; }

            // 5. 年利率
            java.util.regex.Matcher rateM = java.util.regex.Pattern.compile(
                "(?<!逾期)(?:年利率|借期内利率|约定利率)\\s*([0-9]+\\.?[0-9]*)\\s*[%％]").matcher(s);
            // "年利率15%" gives jqnRate 15.0; the lookbehind stops a rate written right after 逾期 from
            // being read as the in-term rate.
            if (rateM.find()) {
                loan.put("jqnRate", Double.parseDouble(rateM.group(1)));
                loan.put("jqnType", "yearrate"); hasData = true;
            } else {
                // The fallback accepts a bare 利率 followed by a percentage, again excluding one
                // that directly follows 逾期.
                java.util.regex.Matcher rate2M = java.util.regex.Pattern.compile(
                    "(?<!逾期)利率\\s*([0-9]+\\.?[0-9]*)\\s*[%％]").matcher(s);
                if (rate2M.find()) {
                    loan.put("jqnRate", Double.parseDouble(rate2M.group(1)));
                    loan.put("jqnType", "yearrate"); hasData = true;
                }
            }

            // 6. 逾期利率
            java.util.regex.Matcher yqM = java.util.regex.Pattern.compile(
                "(?:逾期|逾期利率|逾期利息)\\s*([0-9]+\\.?[0-9]*)\\s*[%％]").matcher(s);
            // "逾期利率18%" gives yqRate 18.0; the overdue rate is matched independently of the
            // in-term rate, so both can be set.
            if (yqM.find()) {
                loan.put("yqRate", Double.parseDouble(yqM.group(1)));
                loan.put("yqType", "yearrate"); hasData = true;
            }

            // 7. 固定值
            loan.put("method", "xxhb");
            loan.put("convert", "365");
            loan.put("penalty", 0);
            if (!loan.containsKey("jqnType")) loan.put("jqnType", "yearrate");
            if (!loan.containsKey("yqType")) loan.put("yqType", "yearrate");

            // When no value was found, the task is dropped and null returned even though regime
            // and lpr_value were already set.
            if (hasData) {
                java.util.List<JSONObject> loans = new java.util.ArrayList<>();
                loans.add(loan);
                task.put("loans", loans);
                task.put("repays", new java.util.ArrayList<JSONObject>());
                return task;
            }
        } catch (Exception e) {
            // Errors are only logged, and the method returns null, so openCalcWebview still opens
            // the panel without prefill.
            System.err.println("[extractPrivateLendingParams] error: " + e.getMessage());
        }
        return null;
    }

    // ===================================================
    // 辅助方法
    // ===================================================

    private static String truncate(String s, int max) {
        // For example, a 150-character text with max 100 becomes its first 100 characters plus
        // "...", 103 characters in all.
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }

    private static boolean isPanelAvailable(String calcId) {
        // Availability is an exact, case-sensitive match against SUPPORTED_VIEWS; a null id is
        // simply not found.
        return SUPPORTED_VIEWS.contains(calcId);
    }
}
