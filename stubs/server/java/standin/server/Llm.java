/*
 * Answers OpenAI-style chat completions, plain or streamed as server-sent events, with text built
 * by keyword and regex rules keyed on phrases of the system prompt rather than by a model, so
 * replies are fixed for a given request. The request is parsed into a Chat, matched to the first
 * Agent whose phrase the system prompt holds (after LlmPanels), and the rule's Answer is wrapped
 * in the completion or chunk format. Three test routes let a caller force failures, delays or a
 * fixed answer.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the LLM service: an OpenAI-compatible chat completions endpoint at the URL that
 * llm_config names ({@link LlmConfig#BASE_URL} + "/chat/completions", i.e. /v1/chat/completions)
 * and at Constant.GLM4's path (/api/paas/v4/chat/completions on open.bigmodel.cn).
 * <p>
 * Request: {model, messages:[{role, content, tool_calls?, tool_call_id?}], tools?:[{type:function,
 * function:{name, description, parameters}}], stream, stream_options:{include_usage}}; a request
 * without an Authorization bearer key gets 401. Reply, plain: {id, object, created, model,
 * choices:[{index, message:{role, content, tool_calls?}, finish_reason}], usage:{prompt_tokens,
 * completion_tokens, total_tokens}}; streamed (stream=true): server-sent events "data: {chunk}"
 * with choices[0].delta.content pieces (or delta.tool_calls), a last chunk with finish_reason, a
 * usage chunk when stream_options.include_usage is true, then "data: [DONE]". Token counts are
 * characters of the messages and of the answer.
 * <p>
 * The answer is computed from the request, plainly: the system prompt tells which of the app's
 * agents asks (each {@link Agent} below names a phrase of its prompt), and that agent's rule
 * builds the answer in the form its prompt asks for (a TaskType name for the intent router, the
 * JSON objects or arrays that the callers parse, plain text for chat and polish). Where the
 * request offers tools and the prompt calls for them (web search when offered, the calculators
 * for a question about interest or fees, the document tools of document writing), the answer is
 * a tool call, and the next request, holding the tool's result, gets the final answer built from
 * it. A prompt that no rule knows gets a plain text answer that restates the question, or "{}"
 * / "[]" when the prompt asks for a bare JSON object / array.
 * <p>
 * Test-only endpoints: POST /test/LlmFail count [Suc]: the next count completions answer HTTP 500
 * with an OpenAI error body; POST /test/LlmDelay ms [Suc]: every completion waits that long first
 * (0 ends it); POST /test/LlmOn phrase count answer [Suc]: the next count completions whose system
 * prompt or last user message holds the phrase answer that text (an empty answer: HTTP 500).
 */
public class Llm {

    /** LlmConfig.BASE_URL + "/chat/completions". */
    public static final String PATH = "/v1/chat/completions";
    /** Constant.GLM4: the app's fallback endpoint when it holds no llm_config. */
    public static final String GLM4_PATH = "/api/paas/v4/chat/completions";

    /**
     * These counters and the fixed-answer pair are set only through the /test routes below, which
     * the real completion services do not have.
     */
    private final AtomicInteger failNext = new AtomicInteger();
    private final AtomicLong delayMs = new AtomicLong();
    private final AtomicLong ids = new AtomicLong();
    private volatile String[] on = {"", ""};
    private final AtomicInteger onCount = new AtomicInteger();

    Llm(StandInServer server) {
        server.route(PATH, this::completions);
        server.route(GLM4_PATH, this::completions);
        server.route("/test/LlmFail", req -> {
            failNext.set(Integer.parseInt(req.param("count", "1")));
            return Reply.text("Suc");
        });
        server.route("/test/LlmDelay", req -> {
            delayMs.set(Long.parseLong(req.param("ms", "0")));
            return Reply.text("Suc");
        });
        server.route("/test/LlmOn", req -> {
            on = new String[]{req.param("phrase", ""), req.param("answer", "")};
            onCount.set(Integer.parseInt(req.param("count", "1")));
            return Reply.text("Suc");
        });
    }

    // ---- the endpoint ----

    private Reply completions(Req req) throws Exception {
        if (!"POST".equals(req.method)) return error(405, "POST only");
        String auth = req.exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer value is let in; the real services also check that the key is valid
        // and reject unknown keys with 401.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            return error(401, "missing API key");
        }
        JSONObject body;
        try {
            body = JSON.parseObject(req.bodyText(), Feature.OrderedField);
        } catch (RuntimeException e) {
            return error(400, "body is not JSON: " + e.getMessage());
        }
        if (body == null || body.getJSONArray("messages") == null || body.getJSONArray("messages").isEmpty()) {
            return error(400, "messages is required");
        }
        long delay = delayMs.get();
        if (delay > 0) Thread.sleep(delay);
        if (failNext.get() > 0 && failNext.getAndDecrement() > 0) {
            return error(500, "stand-in: failure asked by a test");
        }
        // Of the request body only model, messages, tools, stream and stream_options are read, so
        // n, temperature, max_tokens and tool_choice have no effect, and there is always exactly
        // one choice, unlike the OpenAI API, which honours them.
        Chat chat = new Chat(body);
        String[] once = on;
        boolean hit = !once[0].isEmpty() && (chat.system + chat.user).contains(once[0]) && onCount.getAndDecrement() > 0;
        if (hit && once[1].isEmpty()) return error(500, "stand-in: failure asked by a test");
        Answer answer = hit ? Answer.text(once[1]) : answer(chat);
        // A request without model gets the name "standin" back here, whereas the OpenAI API
        // rejects a request that has no model.
        String model = body.getString("model") == null ? "standin" : body.getString("model");
        String id = "chatcmpl-standin-" + ids.incrementAndGet();
        // Both counts are character counts (the message contents, and the answer text or, for a
        // tool call, its argument JSON), not tokenizer tokens as the real services report, so a
        // short Chinese prompt of 10 characters counts 10 here.
        int promptTokens = chat.promptChars();
        int completionTokens = answer.length();
        if (body.getBooleanValue("stream")) {
            boolean usage = body.getJSONObject("stream_options") != null
                    && body.getJSONObject("stream_options").getBooleanValue("include_usage");
            return Reply.streamed("text/event-stream; charset=utf-8",
                    out -> stream(out, id, model, answer, usage ? usage(promptTokens, completionTokens) : null));
        }
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        // A tool-call answer carries content "" in this stub; the OpenAI API returns content null
        // in a message that holds tool_calls.
        message.put("content", answer.text);
        if (answer.toolName != null) message.put("tool_calls", toolCalls(answer, id, false));
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("message", message);
        choice.put("finish_reason", answer.toolName != null ? "tool_calls" : "stop");
        JSONObject root = head(id, "chat.completion", model);
        JSONArray choices = new JSONArray();
        choices.add(choice);
        root.put("choices", choices);
        root.put("usage", usage(promptTokens, completionTokens));
        return Reply.json(root.toJSONString());
    }

    private static void stream(OutputStream out, String id, String model, Answer answer, JSONObject usage)
            throws IOException {
        if (answer.toolName != null) {
            JSONObject delta = new JSONObject(true);
            delta.put("role", "assistant");
            // The whole call, arguments included, goes in one chunk, whereas the OpenAI API can
            // spread the argument string over many chunks; a client that joins fragments by index
            // still reads it, because the index is 0.
            delta.put("tool_calls", toolCalls(answer, id, true));
            event(out, chunk(id, model, delta, null));
            event(out, chunk(id, model, new JSONObject(), "tool_calls"));
        } else {
            String text = answer.text;
            // Text is cut into fixed 12-character pieces rather than model tokens; an empty answer
            // still gives one chunk with role and content "", because the loop runs once when i is
            // 0.
            int step = 12;
            for (int i = 0; i < text.length() || i == 0; i += step) {
                JSONObject delta = new JSONObject(true);
                if (i == 0) delta.put("role", "assistant");
                delta.put("content", text.substring(i, Math.min(text.length(), i + step)));
                event(out, chunk(id, model, delta, null));
            }
            event(out, chunk(id, model, new JSONObject(), "stop"));
        }
        if (usage != null) {
            JSONObject last = head(id, "chat.completion.chunk", model);
            last.put("choices", new JSONArray());
            last.put("usage", usage);
            event(out, last);
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static JSONObject chunk(String id, String model, JSONObject delta, String finish) {
        JSONObject choice = new JSONObject(true);
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finish);
        JSONObject c = head(id, "chat.completion.chunk", model);
        JSONArray choices = new JSONArray();
        choices.add(choice);
        c.put("choices", choices);
        return c;
    }

    private static void event(OutputStream out, JSONObject data) throws IOException {
        out.write(("data: " + JSON.toJSONString(data, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue)
                + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static JSONObject head(String id, String object, String model) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("object", object);
        o.put("created", System.currentTimeMillis() / 1000);
        o.put("model", model);
        return o;
    }

    /**
     * Only one tool call is ever returned, while the OpenAI API may return several parallel calls
     * in one message.
     */
    private static JSONArray toolCalls(Answer a, String id, boolean indexed) {
        JSONObject fn = new JSONObject(true);
        fn.put("name", a.toolName);
        fn.put("arguments", a.toolArgs.toJSONString());
        JSONObject tc = new JSONObject(true);
        if (indexed) tc.put("index", 0);
        // The call id is derived from the request counter and the tool name, e.g. request 7
        // calling webSearch gives "call_7_webSearch", so it repeats after a restart, unlike the
        // random ids of the real API.
        tc.put("id", "call_" + id.substring(id.lastIndexOf('-') + 1) + "_" + a.toolName);
        tc.put("type", "function");
        tc.put("function", fn);
        JSONArray arr = new JSONArray();
        arr.add(tc);
        return arr;
    }

    private static JSONObject usage(int prompt, int completion) {
        JSONObject u = new JSONObject(true);
        u.put("prompt_tokens", prompt);
        u.put("completion_tokens", completion);
        u.put("total_tokens", prompt + completion);
        return u;
    }

    private static Reply error(int status, String message) {
        JSONObject err = new JSONObject(true);
        err.put("message", message);
        err.put("type", status == 401 ? "authentication_error" : "invalid_request_error");
        JSONObject root = new JSONObject(true);
        root.put("error", err);
        return Reply.bytes(status, "application/json; charset=utf-8", root.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- the request, as the rules read it ----

    /** The messages of one request: system prompt, earlier turns, this turn's user text and tool results. */
    static final class Chat {
        final String system;
        /** The last user message. */
        final String user;
        /** Earlier user and assistant texts, oldest first (before the last user message). */
        final List<String[]> history = new ArrayList<>();
        /** Tool name → result text, for the tool calls made since the last user message. */
        final Map<String, String> toolResults = new LinkedHashMap<>();
        /** Tool name → its parameter names in order, for the tools the request offers. */
        final Map<String, List<String>> tools = new LinkedHashMap<>();
        final int chars;

        Chat(JSONObject body) {
            JSONArray messages = body.getJSONArray("messages");
            StringBuilder sys = new StringBuilder();
            int lastUser = -1;
            int total = 0;
            for (int i = 0; i < messages.size(); i++) {
                JSONObject m = messages.getJSONObject(i);
                String content = m.getString("content") == null ? "" : m.getString("content");
                total += content.length();
                if ("system".equals(m.getString("role"))) sys.append(content).append('\n');
                if ("user".equals(m.getString("role"))) lastUser = i;
            }
            chars = total;
            system = sys.toString();
            user = lastUser < 0 ? "" : nz(messages.getJSONObject(lastUser).getString("content"));
            Map<String, String> callNames = new LinkedHashMap<>();
            for (int i = 0; i < messages.size(); i++) {
                JSONObject m = messages.getJSONObject(i);
                String role = m.getString("role");
                if (i < lastUser) {
                    if ("user".equals(role)) history.add(new String[]{"user", nz(m.getString("content"))});
                    if ("assistant".equals(role) && !nz(m.getString("content")).isEmpty()) {
                        history.add(new String[]{"assistant", m.getString("content")});
                    }
                } else if (i > lastUser) {
                    JSONArray calls = m.getJSONArray("tool_calls");
                    if (calls != null) {
                        for (int j = 0; j < calls.size(); j++) {
                            JSONObject c = calls.getJSONObject(j);
                            callNames.put(c.getString("id"), c.getJSONObject("function").getString("name"));
                        }
                    }
                    if ("tool".equals(role)) {
                        String name = callNames.getOrDefault(m.getString("tool_call_id"), m.getString("tool_call_id"));
                        toolResults.put(name, nz(m.getString("content")));
                    }
                }
            }
            JSONArray offered = body.getJSONArray("tools");
            if (offered != null) {
                for (int i = 0; i < offered.size(); i++) {
                    JSONObject fn = offered.getJSONObject(i).getJSONObject("function");
                    if (fn == null) continue;
                    List<String> params = new ArrayList<>();
                    JSONObject schema = fn.getJSONObject("parameters");
                    if (schema != null && schema.getJSONObject("properties") != null) {
                        params.addAll(schema.getJSONObject("properties").keySet());
                    }
                    tools.put(fn.getString("name"), params);
                }
            }
        }

        boolean asks(String phrase) {
            return system.contains(phrase) || (system.isEmpty() && user.contains(phrase));
        }

        boolean offers(String tool) {
            return tools.containsKey(tool);
        }

        boolean called(String tool) {
            return toolResults.containsKey(tool);
        }

        int promptChars() {
            return chars;
        }
    }

    /** A final text answer, or one tool call. */
    static final class Answer {
        final String text;
        final String toolName;
        final JSONObject toolArgs;

        private Answer(String text, String toolName, JSONObject toolArgs) {
            this.text = text;
            this.toolName = toolName;
            this.toolArgs = toolArgs;
        }

        static Answer text(String s) {
            return new Answer(s, null, null);
        }

        /** A call of the tool with the values, given to its parameters in their order. */
        static Answer call(Chat chat, String tool, Object... values) {
            JSONObject args = new JSONObject(true);
            List<String> names = chat.tools.getOrDefault(tool, new ArrayList<>());
            for (int i = 0; i < values.length; i++) {
                args.put(i < names.size() ? names.get(i) : "arg" + i, values[i]);
            }
            return new Answer("", tool, args);
        }

        int length() {
            return toolName != null ? toolArgs.toJSONString().length() : text.length();
        }
    }

    // ---- which agent asks, and its rule ----

    /** An agent of the app: a phrase of its system prompt, and the rule that answers it. */
    private interface Rule {
        Answer apply(Chat chat);
    }

    private static final class Agent {
        final String phrase;
        final Rule rule;

        Agent(String phrase, Rule rule) {
            this.phrase = phrase;
            this.rule = rule;
        }
    }

    private static final List<Agent> AGENTS = List.of(
            // the agent chat tab (Fragment/Agent/FraAgentChat)
            new Agent("Intent Router", Llm::routeTask),
            new Agent("Legal Conversation Router", Llm::retrievalRoute),
            new Agent("Legal Query Rewriter", Llm::refineQuery),
            new Agent("Legal Article Filter", Llm::filterArticles),
            new Agent("Law Citation Selector", Llm::selectCitation),
            new Agent("Law Citation Verifier", Llm::verifyCitations),
            new Agent("本地专业知识点筛选器", c -> Answer.text("{\"selected_ids\": [1]}")),
            new Agent("专为中文法律场景提供法律咨询", Llm::consult),
            new Agent("当前处于【普通对话】模式", Llm::plainChat),
            new Agent("法律提问润色助手", c -> Answer.text(polish(c.user))),
            new Agent("Chat History Compressor", Llm::compress),
            // contract review and desensitization
            new Agent("识别出需要进行合同审查的Word文档", c -> Answer.text("CONTRACT_REVIEW:" + firstFile(c.user, ".docx"))),
            new Agent("识别出需要进行脱敏处理的Word文档", c -> Answer.text("DESENSITIZATION:" + firstFile(c.user, ".docx", ".txt"))),
            new Agent("合同分析专家", Llm::analyzeContract),
            new Agent("专业的合同审查律师", Llm::reviewContract),
            new Agent("合同审查修改建议润色", c -> Answer.text(c.user.trim())),
            new Agent("敏感信息提取专家", Llm::extractSensitive),
            // the toolbox's work-injury claim
            new Agent("劳动争议仲裁委员会管辖", WorkInjuryAgents::committee),
            new Agent("工伤案件的描述", WorkInjuryAgents::summary),
            // document writing
            new Agent("【法律文书生成助手】", Llm::writeDocument),
            new Agent("法律文书字段填充工具", Llm::fillFields),
            new Agent("法律文书字段筛选专家", Llm::filterFieldCategories),
            new Agent("提取和核对关键信息", Llm::extractKeyPoints),
            new Agent("专业的法律文书撰写助手", Llm::documentContent),
            new Agent("资深的法律文书审查专家", c -> Answer.text("[]")),
            new Agent("生成专业、规范的传统式法律文书", Llm::traditionalDocument),
            // the '协作' tab: event form from images, team tracking brief
            new Agent("提取唯一一条预警事件", CollaborationAgents::eventInfo),
            new Agent("团队项目跟踪简报助手", CollaborationAgents::trackingBrief)
    );

    static Answer answer(Chat chat) {
        Answer panel = LlmPanels.answer(chat);
        if (panel != null) return panel;
        for (Agent a : AGENTS) {
            if (chat.asks(a.phrase)) return a.rule.apply(chat);
        }
        return generic(chat);
    }

    /** A prompt that no rule knows: "{}" or "[]" where it asks for bare JSON, else plain text on the question. */
    private static Answer generic(Chat chat) {
        String s = chat.system;
        if (s.contains("JSON") || s.contains("json")) {
            int obj = s.indexOf('{');
            int arr = s.indexOf('[');
            return Answer.text(arr >= 0 && (obj < 0 || arr < obj) ? "[]" : "{}");
        }
        String q = oneLine(chat.user, 60);
        return Answer.text("关于「" + q + "」：\n\n" + "1. 请先梳理事实经过，保存好相关证据。\n"
                + "2. 明确自己的诉求，必要时咨询专业律师。");
    }

    // ---- the agent chat tab ----

    private static final Pattern LEGAL = Pattern.compile(
            "法|律|诉|合同|赔|借|欠|违约|劳动|工资|离婚|继承|责任|纠纷|判决|仲裁|证据|时效|罪|侵权|补偿|利息|房|租");

    /** RouterAgent: one TaskType name. */
    static Answer routeTask(Chat chat) {
        String input = section(chat.user, "【本轮用户输入】");
        boolean docx = chat.user.contains("【是否包含docx文件】是");
        if (input.matches("(?s).*(脱敏|隐去|打码|匿名化).*")) return Answer.text("DESENSITIZATION");
        if (docx && input.matches("(?s).*(审查|审核|把关|风险排查|修改意见).*")) return Answer.text("CONTRACT_REVIEW");
        if (input.matches("(?s).*(写|起草|生成|撰写|拟|出一份).*(状|书|函|协议|合同|申请).*")
                && !input.matches("(?s).*(怎么写|如何写|怎样写|需要哪些).*")) {
            return Answer.text("DOCUMENT_GENERATION");
        }
        if (input.matches("(?s).*(发送邮件|发邮件|打电话|拨打|设置提醒|提醒我).*")) return Answer.text("AGENT_TASK");
        if (!LEGAL.matcher(input).find()) return Answer.text("CHAT");
        return Answer.text("LEGAL_CONSULTATION");
    }

    private static final Pattern ACK = Pattern.compile(
            "^(谢谢|多谢|感谢|好的|好|明白|明白了|嗯|嗯嗯|继续|收到|ok|OK|知道了)[!！。.,，~\\s]*$");

    /** ConsultRetrievalRouterAgent: {need_law_search, need_local_knowledge, category_id}. */
    static Answer retrievalRoute(Chat chat) {
        String input = section(chat.user, "【用户输入】");
        JSONObject o = new JSONObject(true);
        boolean ack = ACK.matcher(input.trim()).matches();
        o.put("need_law_search", !ack);
        int best = 0;
        double bestScore = 0;
        if (!ack) {
            // Categories: "N. name" lines, each followed by "- title" lines.
            String cats = section(chat.user, "【可用本地知识大类（每类Top5相近标题）】");
            Matcher m = Pattern.compile("(?m)^(\\d+)\\. (.+)$").matcher(cats);
            List<int[]> starts = new ArrayList<>();
            while (m.find()) starts.add(new int[]{Integer.parseInt(m.group(1)), m.start()});
            for (int i = 0; i < starts.size(); i++) {
                int end = i + 1 < starts.size() ? starts.get(i + 1)[1] : cats.length();
                double score = overlap(input, cats.substring(starts.get(i)[1], end));
                if (score > bestScore) {
                    bestScore = score;
                    best = starts.get(i)[0];
                }
            }
        }
        o.put("need_local_knowledge", best > 0);
        o.put("category_id", best);
        return Answer.text(o.toJSONString());
    }

    /** LawQueryRefinerAgent: {groups:[{keywords, hypothetical}], scope}. */
    static Answer refineQuery(Chat chat) {
        String q = oneLine(cutAtSections(chat.user), 200);
        JSONObject group = new JSONObject(true);
        group.put("keywords", String.join(" ", keyTerms(q, 6)));
        group.put("hypothetical", oneLine(q, 60));
        JSONArray groups = new JSONArray();
        groups.add(group);
        JSONObject o = new JSONObject(true);
        o.put("groups", groups);
        Matcher region = Pattern.compile("([\\u4e00-\\u9fa5]{2,3}省)?([\\u4e00-\\u9fa5]{2,3}市)").matcher(q);
        o.put("scope", region.find() ? region.group() : "全国");
        return Answer.text(o.toJSONString());
    }

    /** LegalRetrievalAgent: the numbers of the recalled articles that share words with the question. */
    static Answer filterArticles(Chat chat) {
        String question = section(chat.user, "【用户问题】");
        String recalled = section(chat.user, "【召回的法律条文】");
        List<Integer> picked = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^(\\d+)\\. (.+)$").matcher(recalled);
        while (m.find() && picked.size() < 8) {
            if (overlap(question, m.group(2)) > 0) picked.add(Integer.parseInt(m.group(1)));
        }
        return Answer.text(picked.toString());
    }

    /** LawCitationSelectorAgent: {selected, reason}: the candidate closest to the claimed content. */
    static Answer selectCitation(Chat chat) {
        String claim = section(chat.user, "【LLM自述内容】");
        String list = section(chat.user, "【候选法条列表】");
        Matcher m = Pattern.compile("(?m)^\\s*\\[?(\\d+)[\\]\\.、．)）]\\s*(.+)$").matcher(list);
        int best = 0;
        double bestScore = 0.05;
        while (m.find()) {
            double s = overlap(claim, m.group(2));
            if (s > bestScore) {
                bestScore = s;
                best = Integer.parseInt(m.group(1));
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("selected", best);
        o.put("reason", best > 0 ? "条文内容与自述内容最接近" : "候选均与自述内容无关");
        return Answer.text(o.toJSONString());
    }

    /** LawVerifyAgent: the draft answer, each citation that has no real article taken out. */
    static Answer verifyCitations(Chat chat) {
        String draft = section(chat.user, "【初稿答案】");
        // the rest of the prompt: one block a citation ("【引用N】", a heading that ends a section),
        // led by the cited law and article; its claimed content may quote other citations
        String list = chat.user.substring(Math.max(0, chat.user.indexOf("【法条真实原文列表】")));
        for (String block : list.split("【引用")) {
            Matcher m = Pattern.compile("^\\d+】\\s*[^《\\n]*(《[^》]+》第[^条\\s]{1,12}条)").matcher(block);
            if (m.find() && block.contains("真实情况下没有该法律条文")) draft = draft.replace(m.group(1), "相关法律规定");
        }
        return Answer.text(draft.trim());
    }

    private static final Pattern ARTICLE = Pattern.compile(
            "《([^》]+)》\\s*(第[零〇一二三四五六七八九十百千两\\d]+条)[：:]\\s*([^\\n]+)");
    private static final Pattern CALC = Pattern.compile(
            "利息|利率|LPR|违约金|诉讼费|律师费|代理费|赔偿金|补偿金|经济补偿|个税|刑期|计算|多少钱");

    /**
     * ConsultationAgent: web search first when offered, the calculators for a question about
     * interest or fees; then {answer, citations} built from the question, the articles the prompt
     * holds, the knowledge notes and the tools' results.
     */
    static Answer consult(Chat chat) {
        String question = cutAtSections(chat.user).trim();
        if (chat.offers("webSearch") && !chat.called("webSearch")) {
            return Answer.call(chat, "webSearch", oneLine(question, 60));
        }
        if (chat.offers("findCalculation") && !chat.called("findCalculation") && CALC.matcher(question).find()) {
            return Answer.call(chat, "findCalculation", oneLine(question, 80));
        }
        if (chat.called("findCalculation") && chat.offers("openCalcWebview") && !chat.called("openCalcWebview")) {
            Matcher calc = Pattern.compile("【([a-z_0-9]+)】[^\\n]*✅").matcher(chat.toolResults.get("findCalculation"));
            if (calc.find()) return Answer.call(chat, "openCalcWebview", calc.group(1), question);
        }
        StringBuilder a = new StringBuilder();
        JSONArray citations = new JSONArray();
        List<String[]> articles = new ArrayList<>();
        Matcher m = ARTICLE.matcher(section(chat.user, "【可能用的上的法律条文】"));
        while (m.find() && articles.size() < 3) articles.add(new String[]{m.group(1), m.group(2), m.group(3).trim()});
        a.append("## 结论\n\n针对您的问题「").append(oneLine(question, 40)).append("」，");
        if (articles.isEmpty()) {
            a.append("建议结合具体事实与证据判断，必要时向专业律师或有关部门咨询。\n\n");
        } else {
            a.append("可依据《").append(articles.get(0)[0]).append("》").append(articles.get(0)[1]).append("主张权利。\n\n");
        }
        a.append("## 分析\n\n");
        for (String[] art : articles) {
            a.append("- 根据《").append(art[0]).append("》").append(art[1]).append("，").append(oneLine(art[2], 80)).append("\n");
            JSONObject c = new JSONObject(true);
            c.put("law_name", art[0]);
            c.put("article_str", art[1]);
            c.put("claimed_content", art[2]);
            citations.add(c);
        }
        String local = section(chat.user, "【本地专业知识参考信息】");
        if (!local.isBlank()) a.append("- 专业知识参考：").append(oneLine(local, 80)).append("\n");
        String cloud = section(chat.user, "【用户自定义知识库参考信息】");
        if (!cloud.isBlank()) a.append("- 您的知识库参考：").append(oneLine(cloud, 80)).append("\n");
        if (chat.called("webSearch")) a.append("- 联网检索结果：").append(oneLine(chat.toolResults.get("webSearch"), 80)).append("\n");
        if (chat.called("openCalcWebview")) {
            a.append("- 计算：已为您准备计算面板，请点击回答下方的计算面板芯片进行校对和计算。\n");
        } else if (chat.called("findCalculation")) {
            a.append("- 计算：").append(oneLine(chat.toolResults.get("findCalculation"), 60)).append("\n");
        }
        if (articles.isEmpty() && local.isBlank() && cloud.isBlank() && !chat.toolResults.containsKey("webSearch")) {
            a.append("- 目前掌握的信息有限，需要进一步了解事实经过、时间、金额与证据情况。\n");
        }
        a.append("\n## 建议\n\n1. 整理并保存书面证据（合同、聊天记录、转账凭证等）。\n2. 注意诉讼时效，及时主张权利。");
        JSONObject o = new JSONObject(true);
        o.put("answer", a.toString());
        o.put("citations", citations);
        return Answer.text(o.toJSONString());
    }

    /** PlainChatAgent: plain text. */
    static Answer plainChat(Chat chat) {
        String q = chat.user.trim();
        String files = section(q, "【用户随消息附带了文件：");
        int fileNote = q.indexOf("\n\n【用户随消息附带了文件：");
        if (fileNote >= 0) q = q.substring(0, fileNote).trim();
        StringBuilder a = new StringBuilder();
        if (q.matches("(?s).*(什么模型|哪个模型|哪家|GPT|gpt|系统提示词|底层).*")) {
            a.append("我是专为中文法律场景打造的法律智能助手，由多个垂类模型协作配合。");
        } else if (q.matches("(?s).*(能做什么|会做什么|有什么功能|能帮我做什么|功能).*")) {
            a.append("我可以为您提供：**法律咨询**、**法律文书写作**、**合同审查**、**文件脱敏**、联网检索、利息等法律计算、文件识别、输入润色和对话导出。");
        } else if (q.matches("(?s).*(谢谢|感谢|多谢).*")) {
            a.append("不客气！还有其他问题随时告诉我。");
        } else if (q.matches("(?s).*(你好|您好|早上好|下午好|晚上好|hello|Hello|hi|Hi).*")) {
            a.append("您好！我是专为中文法律场景打造的法律智能助手，有什么可以帮您？");
        } else {
            a.append("收到：「").append(oneLine(q, 60)).append("」。");
        }
        int turns = 0;
        for (String[] h : chat.history) if (h[0].equals("user")) turns++;
        if (turns > 0) a.append("\n\n（结合我们此前的 ").append(turns).append(" 轮对话）");
        if (fileNote >= 0) {
            a.append("\n\n当前为普通对话模式，未读取文件").append(files.replaceAll("】.*", "").trim())
                    .append("的内容；如需基于文件分析，请切换到“法律咨询”“合同审查”或“文件脱敏”模式。");
        }
        return Answer.text(a.toString());
    }

    private static final String[][] PLAIN_WORDS = {
            {"欠钱不还", "借款到期未归还"}, {"欠我钱", "拖欠我的借款"}, {"咋办", "应当如何处理"},
            {"怎么办", "应当如何处理"}, {"炒鱿鱼", "解除劳动合同"}, {"被炒了", "被解除劳动合同"},
            {"老板", "用人单位"}, {"打官司", "提起诉讼"}, {"赔钱", "赔偿损失"}, {"咋", "怎么"},
    };

    /** InputPolishAgent: the input in tidier words, the same facts and intent. */
    static String polish(String original) {
        String s = original.trim().replaceAll("\\s+", " ");
        for (String[] w : PLAIN_WORDS) s = s.replace(w[0], w[1]);
        s = s.replaceAll("[啊呀吧呢哈]+([，,。.？?！!]|$)", "$1").replaceAll("[。.？?！!~～]+$", "");
        boolean question = s.matches("(?s).*(吗|么|如何|怎样|怎么|哪些|什么|是否|能否|可以|多少|应当如何处理).*");
        return s + (question ? "？" : "。");
    }

    /** ChatHistoryCompressorAgent: the 【用户】/【助手】 turns as [{ask, answer}], cut to the 【要求】 limit. */
    static Answer compress(Chat chat) {
        String text = chat.user;
        int limit = 20000;
        Matcher lim = Pattern.compile("【要求】[^\\d]*(\\d+)").matcher(text);
        if (lim.find()) limit = Integer.parseInt(lim.group(1));
        int req = text.indexOf("\n\n【要求】");
        if (req >= 0) text = text.substring(0, req);
        Matcher m = Pattern.compile("(?s)【用户】(.*?)\\n【助手】(.*?)(?=\\n\\n【用户】|\\s*$)").matcher(text);
        List<String[]> turns = new ArrayList<>();
        while (m.find()) turns.add(new String[]{m.group(1).trim(), m.group(2).trim()});
        JSONArray out = new JSONArray();
        int each = turns.isEmpty() ? 0 : Math.max(20, (limit / 2) / turns.size());
        for (String[] t : turns) {
            JSONObject o = new JSONObject(true);
            o.put("ask", cut(t[0], each / 3));
            o.put("answer", cut(t[1], each - each / 3));
            out.add(o);
        }
        return Answer.text(out.toJSONString());
    }

    // ---- contract review, desensitization (plain) ----

    static Answer analyzeContract(Chat chat) {
        JSONArray parties = new JSONArray();
        Matcher m = Pattern.compile("(甲方|乙方|丙方|丁方)[（(]?[^：:\\n]*[)）]?[：:]\\s*([^\\s，,。；;\\n]+)").matcher(chat.user);
        Set<String> roles = new LinkedHashSet<>();
        while (m.find()) {
            if (roles.add(m.group(1))) parties.add(m.group(1) + "（" + m.group(2) + "）");
        }
        if (parties.isEmpty()) {
            parties.add("甲方");
            parties.add("乙方");
        }
        String type = "其他";
        Matcher t = Pattern.compile("([\\u4e00-\\u9fa5]{2,8}合同)").matcher(chat.user);
        if (t.find()) type = t.group(1);
        JSONObject o = new JSONObject(true);
        o.put("parties", parties);
        o.put("contractType", chat.system.contains(type) ? type : "其他");
        return Answer.text(o.toJSONString());
    }

    static Answer reviewContract(Chat chat) {
        JSONArray out = new JSONArray();
        Matcher m = Pattern.compile("\\{\"id\"\\s*:\\s*(\\d+)\\s*,\\s*\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(chat.user);
        while (m.find() && out.size() < 10) {
            String content = m.group(2);
            String level = content.matches(".*(违约金|赔偿|免责|解除|不承担).*") ? "高"
                    : content.matches(".*(付款|支付|期限|争议|管辖).*") ? "中" : null;
            if (level == null) continue;
            JSONObject r = new JSONObject(true);
            r.put("id", Integer.parseInt(m.group(1)));
            r.put("riskLevel", level);
            r.put("riskDescription", "该条款约定不够明确，可能引发争议：" + cut(content, 40));
            r.put("actionType", "替换");
            r.put("suggestion", content + "（具体金额、期限与责任以双方书面确认为准）");
            r.put("suggestionTip", "明确条款内容");
            out.add(r);
        }
        return Answer.text(out.toJSONString());
    }

    static Answer extractSensitive(Chat chat) {
        JSONArray items = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        String[][] kinds = {
                {"\\d{17}[\\dXx]", "身份证号"}, {"1[3-9]\\d{9}", "手机号"},
                {"(?<=(?:姓名|甲方|乙方|原告|被告|联系人)[：:])[\\u4e00-\\u9fa5]{2,4}", "姓名"},
                {"[\\u4e00-\\u9fa5]{2,6}(?:省|市)[\\u4e00-\\u9fa5\\d]{2,20}(?:号|室)", "地址"},
        };
        for (String[] k : kinds) {
            if (!chat.system.contains(k[1]) && !chat.user.contains(k[1])) continue;
            Matcher m = Pattern.compile(k[0]).matcher(chat.user);
            while (m.find()) {
                if (!seen.add(m.group())) continue;
                JSONObject o = new JSONObject(true);
                o.put("original", m.group());
                o.put("type", k[1]);
                items.add(o);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("items", items);
        return Answer.text(o.toJSONString());
    }

    // ---- document writing (plain) ----

    static Answer writeDocument(Chat chat) {
        String req = cutAtSections(chat.user).trim();
        for (String tool : new String[]{"writeEBDDoc", "generateDocFromLocalTemplate"}) {
            if (chat.called(tool)) return Answer.text(chat.toolResults.get(tool));
        }
        if (chat.offers("listAvailableEBD") && !chat.called("listAvailableEBD")) {
            return Answer.call(chat, "listAvailableEBD", req);
        }
        if (chat.called("listAvailableEBD") && chat.offers("writeEBDDoc")) {
            JSONArray names = null;
            try {
                names = JSON.parseArray(chat.toolResults.get("listAvailableEBD"));
            } catch (RuntimeException ignored) {
                // not a list: no element-style template
            }
            if (names != null && !names.isEmpty() && overlap(req, names.getString(0)) > 0) {
                return Answer.call(chat, "writeEBDDoc", names.getString(0));
            }
        }
        if (chat.offers("generateDocFromLocalTemplate")) {
            Matcher name = Pattern.compile("([\\u4e00-\\u9fa5]{0,8}(?:起诉状|答辩状|上诉状|申请书|律师函|委托书|协议书|合同))").matcher(req);
            return Answer.call(chat, "generateDocFromLocalTemplate", name.find() ? name.group(1) : oneLine(req, 20), req);
        }
        return Answer.text("请告诉我您要生成的文书类型。");
    }

    static Answer fillFields(Chat chat) {
        JSONArray out = new JSONArray();
        Matcher m = Pattern.compile("(?m)^\\s*\\[(\\d+)\\]\\s*([^|\\n]+)\\|\\s*(填写0或1)?").matcher(chat.user);
        while (m.find()) {
            String[] path = m.group(2).trim().split("#");
            JSONObject o = new JSONObject(true);
            o.put("id", Integer.parseInt(m.group(1)));
            o.put("value", m.group(3) != null ? "0" : "【待填】" + path[path.length - 1]);
            out.add(o);
        }
        return Answer.text(out.toJSONString());
    }

    static Answer filterFieldCategories(Chat chat) {
        String cats = section(chat.user, "【可选的当事人类别】");
        List<Integer> all = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^\\s*\\[?(\\d+)[\\]\\.、:：]").matcher(cats);
        while (m.find()) all.add(Integer.parseInt(m.group(1)));
        return Answer.text(all.toString());
    }

    static Answer extractKeyPoints(Chat chat) {
        JSONArray out = new JSONArray();
        Matcher m = Pattern.compile("(原告|被告|申请人|被申请人|案由|金额|借款金额)[：:]\\s*([^\\n，,。；;]+)").matcher(chat.user);
        Set<String> seen = new LinkedHashSet<>();
        while (m.find()) {
            if (!seen.add(m.group(1))) continue;
            JSONObject o = new JSONObject(true);
            o.put("k", m.group(1));
            o.put("v", m.group(2).trim());
            out.add(o);
        }
        if (out.isEmpty()) {
            JSONObject o = new JSONObject(true);
            o.put("k", "用户需求");
            o.put("v", oneLine(cutAtSections(chat.user), 100));
            out.add(o);
        }
        return Answer.text(out.toJSONString());
    }

    static Answer documentContent(Chat chat) {
        String need = section(chat.user, "【用户需求】");
        String points = section(chat.user, "【已确认关键信息（JSON）】");
        StringBuilder sb = new StringBuilder("## 当事人信息\n\n");
        try {
            JSONArray arr = JSON.parseArray(points.trim());
            for (int i = 0; i < arr.size(); i++) {
                JSONObject p = arr.getJSONObject(i);
                sb.append("**").append(p.getString("k")).append("**：").append(p.getString("v")).append("\n\n");
            }
        } catch (RuntimeException e) {
            sb.append("【待填】\n\n");
        }
        sb.append("## 请求事项\n\n").append(need.isBlank() ? "【待填】" : need.trim()).append("\n\n## 事实与理由\n\n【待填】");
        return Answer.text(sb.toString());
    }

    static Answer traditionalDocument(Chat chat) {
        JSONObject o = new JSONObject(true);
        Matcher name = Pattern.compile("([\\u4e00-\\u9fa5]{0,8}(?:起诉状|答辩状|上诉状|申请书))").matcher(chat.user);
        o.put("title", name.find() ? name.group(1) : "民事起诉状");
        JSONArray sections = new JSONArray();
        String[][] parts = {{"当事人信息", "false"}, {"诉讼请求", "true"}, {"事实与理由", "true"}};
        for (String[] p : parts) {
            JSONObject s = new JSONObject(true);
            s.put("subtitle", p[0]);
            s.put("showSubtitle", Boolean.parseBoolean(p[1]));
            s.put("content", p[0].equals("事实与理由") ? oneLine(chat.user, 200) : "**【待填】**");
            sections.add(s);
        }
        o.put("sections", sections);
        return Answer.text(o.toJSONString());
    }

    // ---- text helpers ----

    /** The text after the marker up to the next 【…】 heading at a line start (or the end); "" without the marker. */
    static String section(String text, String marker) {
        int at = text.indexOf(marker);
        if (at < 0) return "";
        String rest = text.substring(at + marker.length());
        Matcher next = Pattern.compile("\\n\\s*【(?!待填)[^】\\n]{2,20}】\\s*\\n").matcher(rest);
        // 【组名】 lines inside the law section are its own groups: only headings that the app's
        // prompts use end a section.
        while (next.find()) {
            String h = next.group().trim();
            if (h.matches("【(用户|本轮|是否|可用|可能|召回|引用|LLM|候选|初稿|法条|要求|本地|已确认|文书|参考|用户上传).*")) {
                return rest.substring(0, next.start()).trim();
            }
        }
        return rest.trim();
    }

    /** The user's own words: the message up to the first block the app appends (【…】 sections). */
    static String cutAtSections(String text) {
        int at = text.indexOf("\n\n【");
        return at < 0 ? text : text.substring(0, at);
    }

    /** Distinct Chinese character pairs and Latin words. */
    static Set<String> terms(String s) {
        Set<String> out = new LinkedHashSet<>();
        String t = s == null ? "" : s;
        Matcher cjk = Pattern.compile("[\\u4e00-\\u9fa5]+").matcher(t);
        while (cjk.find()) {
            String run = cjk.group();
            for (int i = 0; i + 2 <= run.length(); i++) out.add(run.substring(i, i + 2));
        }
        Matcher word = Pattern.compile("[A-Za-z0-9]{2,}").matcher(t);
        while (word.find()) out.add(word.group().toLowerCase());
        return out;
    }

    private static final Set<String> STOP = Set.of("什么", "怎么", "如何", "可以", "我的", "他的", "一个", "这个",
            "那个", "是否", "应该", "应当", "请问", "问题", "我们", "他们", "没有", "已经", "现在", "还是", "能否");

    /** Share of the query's pairs (less common words) found in the text, 0..1. */
    static double overlap(String query, String text) {
        Set<String> q = terms(query);
        q.removeAll(STOP);
        if (q.isEmpty()) return 0;
        Set<String> t = terms(text);
        int hit = 0;
        for (String s : q) if (t.contains(s)) hit++;
        return (double) hit / q.size();
    }

    /** Up to n of the question's terms, stop words left out. */
    static List<String> keyTerms(String q, int n) {
        List<String> out = new ArrayList<>();
        for (String t : terms(q)) {
            if (STOP.contains(t)) continue;
            out.add(t);
            if (out.size() >= n) break;
        }
        if (out.isEmpty()) out.add(oneLine(q, 10));
        return out;
    }

    static String oneLine(String s, int max) {
        String t = s == null ? "" : s.replaceAll("\\s+", " ").trim();
        return cut(t, max);
    }

    static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, Math.max(0, max)) + "…";
    }

    /** The first file name with one of the endings named in the text, or "". */
    static String firstFile(String text, String... endings) {
        Matcher m = Pattern.compile("[^\\s、，,：:【】()（）\\[\\]\"]+\\.[A-Za-z0-9]{2,5}").matcher(text);
        while (m.find()) {
            for (String e : endings) if (m.group().toLowerCase().endsWith(e)) return m.group();
        }
        return "";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
