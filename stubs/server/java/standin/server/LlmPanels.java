package standin.server;

import standin.server.Llm.Answer;
import standin.server.Llm.Chat;

/**
 * Stand-in for the LLM's answers to the agent tab's panels where {@link Llm}'s plain rules give no
 * answer of the form the prompt asks for: the contract polish agent (ContractPolishAgent) answers
 * the suggestion itself, the original clause ("原文内容") made firmer; the contract analysis
 * (ContractAnalyzeAgent) picks its type among the offered categories (from its user message); the sensitive-information
 * extraction (DesensitizationAgent) answers {items:[{original, type}]} under the panel's own
 * category names, custom ones too; the document field filler (DocFillAgent) fills a field
 * from the key point of its name; the local template choice (NormalLegalDocTools) answers
 * the number of the template whose name shares most with the need; the document content
 * (NormalLegalDocContentGenAgent) lists the confirmed key points as the panel sends them. Null: Llm's own rules answer.
 */
final class LlmPanels {
    private LlmPanels() {
    }

    static Answer answer(Chat chat) {
        if (chat.asks("合同审查修改建议润色")) {
            String clause = Llm.section(chat.user, "- 原文内容：").split("\n")[0].trim();
            return Answer.text(clause.replaceAll("[。；;]$", "") + "。双方另有书面约定的，从其约定。");
        }
        if (chat.asks("合同分析专家")) {
            // the type: the first offered category whose name the contract text holds
            com.alibaba.fastjson.JSONObject o = com.alibaba.fastjson.JSON.parseObject(Llm.analyzeContract(chat).text);
            String text = chat.user.substring(chat.user.indexOf("合同内容：") + 5);
            o.put("contractType", "其他");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^\\s*\\d+\\. ([^\\n]+?)( - .*)?$")
                    .matcher(Llm.section(chat.user, "可选的合同类型："));
            while (m.find()) {
                if (text.contains(m.group(1).trim())) {
                    o.put("contractType", m.group(1).trim());
                    break;
                }
            }
            return Answer.text(o.toJSONString());
        }
        if (chat.asks("敏感信息提取专家")) {
            // the panel's categories ("- 名称: 说明" lines); a category without a pattern here: the value after "名称："
            com.alibaba.fastjson.JSONArray items = new com.alibaba.fastjson.JSONArray();
            java.util.regex.Matcher cat = java.util.regex.Pattern.compile("(?m)^- ([^:\\n]+)").matcher(chat.system);
            while (cat.find()) {
                String k = cat.group(1).trim();
                String re = java.util.Map.of("姓名", "(?<=(?:姓名|原告|被告|甲方|乙方|联系人)[：:])[\\u4e00-\\u9fa5]{2,4}",
                        "电话号码", "(?<!\\d)1[3-9]\\d{9}(?!\\d)", "身份证号码", "(?<!\\d)\\d{17}[\\dXx]").getOrDefault(k,
                        "(?<=" + java.util.regex.Pattern.quote(k) + "[：:])[^，,。；;\\s]+");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(re).matcher(chat.user);
                while (m.find()) items.add(new com.alibaba.fastjson.JSONObject(java.util.Map.of("original", m.group(), "type", k)));
            }
            return Answer.text(new com.alibaba.fastjson.JSONObject(java.util.Map.of("items", items)).toJSONString());
        }
        if (chat.asks("法律文书字段填充工具")) {
            // a text field named like a confirmed key point ("原告：张三"; 姓名 under its party) gets its value
            com.alibaba.fastjson.JSONArray out = com.alibaba.fastjson.JSON.parseArray(Llm.fillFields(chat).text);
            java.util.regex.Matcher f = java.util.regex.Pattern.compile("(?m)^\\s*\\[(\\d+)\\]\\s*([^|\\n]+)\\|").matcher(chat.user);
            for (int i = 0; f.find() && i < out.size(); i++) {
                String[] path = f.group(2).trim().split("#");
                String key = path[path.length - 1].equals("姓名") && path.length > 1 ? path[path.length - 2] : path[path.length - 1];
                java.util.regex.Matcher v = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(key)
                        + "\"?\\s*[：:]\\s*\"?([^\\n，,。；;\"}]+)").matcher(chat.user);
                if (out.getJSONObject(i).getString("value").startsWith("【待填】") && v.find()) out.getJSONObject(i).put("value", v.group(1).trim());
            }
            return Answer.text(out.toJSONString());
        }
        if (chat.asks("本地传统式文档模板列表中")) {
            // the number of the template whose name shares most with the need
            String need = Llm.section(chat.user, "【用户需求】");
            java.util.regex.Matcher t = java.util.regex.Pattern.compile("【模板(\\d+)】\\n名称: ([^\\n]+)").matcher(chat.user);
            String best = "0";
            double score = -1;
            while (t.find()) {
                double o = Llm.overlap(t.group(2), need);
                if (o > score) { score = o; best = t.group(1); }
            }
            return Answer.text(best);
        }
        if (chat.asks("专业的法律文书撰写助手") && chat.user.contains("{\"keyPoints\"")) {
            // the confirmed key points come as {"keyPoints":[{k, v}]}: one line each
            String text = Llm.documentContent(chat).text;
            StringBuilder sb = new StringBuilder("## 当事人信息\n\n");
            String json = chat.user.substring(chat.user.indexOf("{\"keyPoints\""));
            com.alibaba.fastjson.JSONArray kp = com.alibaba.fastjson.JSON.parseObject(json.substring(0, json.indexOf("]}") + 2)).getJSONArray("keyPoints");
            for (int i = 0; i < kp.size(); i++) {
                sb.append("**").append(kp.getJSONObject(i).getString("k")).append("**：").append(kp.getJSONObject(i).getString("v")).append("\n\n");
            }
            return Answer.text(sb + text.substring(text.indexOf("## 请求事项")));
        }
        return null;
    }
}
