package standin.server;

import standin.server.Llm.Answer;
import standin.server.Llm.Chat;

/**
 * Stand-in for the LLM's answers to the agent tab's panels where {@link Llm}'s plain rules give no
 * answer of the form the prompt asks for: the contract polish agent (ContractPolishAgent) answers
 * the suggestion itself, the original clause ("原文内容") made firmer; the contract analysis
 * (ContractAnalyzeAgent) picks its type among the offered categories (from its user message). Null: Llm's own rules answer.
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
        return null;
    }
}
