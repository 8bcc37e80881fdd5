/*
 * Implements a LangChain4j chat model over a raw OpenAI-style chat completions HTTP call. doChat
 * turns the ChatRequest into ordered JSON with buildRequestBody, then posts it through a blocking
 * OkHttp client derived from the shared ReApp client. parseResponse maps the reply back into an
 * AiMessage with optional tool calls, a finish reason, token usage and the response id. Streaming
 * is switched off and only the first choice is read. HTTP errors, I/O failures and error payloads
 * surface as RuntimeException, which FailoverChatLanguageModel catches to move to its next model.
 */
package com.selvenex.crosscursor.Agent.Utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.json.JsonSchemaElementHelper;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.ChatResponseMetadata;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds one endpoint configuration; its fields are fixed at construction and every request shares
 * the one client built here.
 */
public class OpenAiCompatChatLanguageModel implements ChatLanguageModel {
    private final String baseUrl;
    private final String apiKey;
    private final String modelName;
    /**
     * When null, max_tokens is left out of the request body.
     */
    private final Integer maxTokens;
    private final OkHttpClient client;

    public OpenAiCompatChatLanguageModel(String baseUrl,
                                         String apiKey,
                                         String modelName,
                                         Integer maxTokens,
                                         long readTimeoutMinutes) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.modelName = modelName;
        this.maxTokens = maxTokens;
        // newBuilder keeps the parent client's shared setup and overrides only the timeouts; the
        // read timeout is in minutes since the whole non-streamed reply must arrive within it.
        this.client = ReApp.ok.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(readTimeoutMinutes, TimeUnit.MINUTES)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public ChatRequestParameters defaultRequestParameters() {
        // Only the model name is exposed; maxTokens and tools are applied in buildRequestBody, not
        // through these defaults.
        return ChatRequestParameters.builder()
                .modelName(modelName)
                .build();
    }

    @Override
    public ChatResponse doChat(ChatRequest request) {
        JSONObject requestBody = buildRequestBody(request);

        // baseUrl is used as the complete endpoint URL; no path is appended.
        Request httpRequest = new Request.Builder()
                .url(baseUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + (apiKey == null ? "" : apiKey))
                .post(RequestBody.create(
                        requestBody.toJSONString(),
                        MediaType.parse("application/json; charset=utf-8")))
                .build();

        // try-with-resources closes the response on every path, including the thrown HTTP error.
        try (Response response = client.newCall(httpRequest).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // Only the first 500 characters of an error body go into the message, so a
                // 2,000-character error page is cut to 500.
                String head = body.length() > 500 ? body.substring(0, 500) : body;
                throw new RuntimeException("LLM HTTP " + response.code() + ": " + head);
            }
            return parseResponse(body, modelName);
        } catch (IOException e) {
            // IOExceptions are wrapped unchecked because doChat declares no checked exceptions.
            throw new RuntimeException("LLM 请求失败: " + e.getMessage(), e);
        }
    }

    /**
     * OpenAI-compat 请求 body 全局有序：
     *  最外层 { "model": ..., "messages": [...], "tools": [...], "max_tokens": ..., "stream": false }
     *  messages[*]: 同样有序字段 { "role": ..., "content": ..., "tool_calls"?: [...], "tool_call_id"?: ... }
     *  tools: OpenAI 标准 function description 数组
     */
    private JSONObject buildRequestBody(ChatRequest request) {
        // JSONObject(true) makes fastjson keep insertion order, which produces the field order
        // described above.
        JSONObject body = new JSONObject(true);
        body.put("model", modelName);

        JSONArray messages = new JSONArray();
        for (ChatMessage m : request.messages()) {
            JSONObject msg = new JSONObject(true);
            if (m instanceof SystemMessage sm) {
                msg.put("role", "system");
                msg.put("content", sm.text());
            } else if (m instanceof UserMessage um) {
                msg.put("role", "user");
                // 只取文本部分
                msg.put("content", um.singleText());
            } else if (m instanceof AiMessage am) {
                msg.put("role", "assistant");
                // Null assistant text becomes an empty string, so content is always present
                // alongside any tool_calls.
                msg.put("content", am.text() == null ? "" : am.text());
                if (am.hasToolExecutionRequests()) {
                    JSONArray toolCalls = new JSONArray();
                    for (ToolExecutionRequest req : am.toolExecutionRequests()) {
                        JSONObject tc = new JSONObject(true);
                        // This id must match the tool_call_id of the later tool message so the
                        // server can pair the call with its result.
                        tc.put("id", req.id());
                        tc.put("type", "function");
                        JSONObject fn = new JSONObject(true);
                        fn.put("name", req.name());
                        // Null arguments are sent as "{}", since the arguments field carries a
                        // JSON string.
                        fn.put("arguments", req.arguments() == null ? "{}" : req.arguments());
                        tc.put("function", fn);
                        toolCalls.add(tc);
                    }
                    msg.put("tool_calls", toolCalls);
                }
            } else if (m instanceof ToolExecutionResultMessage trm) {
                msg.put("role", "tool");
                // The id links this result to the assistant tool call that carried the same id.
                msg.put("tool_call_id", trm.id());
                msg.put("content", trm.text() == null ? "" : trm.text());
            } else {
                // 自定义消息类型, 兜底为user
                msg.put("role", "user");
                // The message's toString output, not an extracted text, becomes the content.
                msg.put("content", m.toString());
            }
            messages.add(msg);
        }
        body.put("messages", messages);

        ChatRequestParameters p = request.parameters();
        // Tools come only from the request parameters; with null parameters or an empty list, the
        // tools key is left out entirely.
        List<ToolSpecification> tools = p == null ? null : p.toolSpecifications();
        if (tools != null && !tools.isEmpty()) {
            JSONArray toolArr = new JSONArray();
            for (ToolSpecification t : tools) {
                JSONObject fn = new JSONObject(true);
                fn.put("name", t.name());
                fn.put("description", t.description() == null ? "" : t.description());
                if (t.parameters() != null) {
                    // JsonObjectSchema → Map 后由 fastjson 序列化为 OpenAI 标准 schema
                    fn.put("parameters", JsonSchemaElementHelper.toMap(t.parameters()));
                }
                JSONObject toolObj = new JSONObject(true);
                toolObj.put("type", "function");
                toolObj.put("function", fn);
                toolArr.add(toolObj);
            }
            body.put("tools", toolArr);
        }

        if (maxTokens != null) {
            body.put("max_tokens", maxTokens);
        }
        // 关闭流式
        body.put("stream", false);
        return body;
    }

    private ChatResponse parseResponse(String body, String defaultModel) {
        JSONObject root = JSON.parseObject(body);
        JSONArray choices = root.getJSONArray("choices");
        if (choices == null || choices.isEmpty()) {
            // With no choices, the server's error.message is used when present, otherwise a
            // generic message.
            String msg = root.getJSONObject("error") == null
                    ? "LLM 返回空 choices"
                    : root.getJSONObject("error").getString("message");
            throw new RuntimeException(msg);
        }
        // Only the first choice is read; any further choices are ignored.
        JSONObject choice = choices.getJSONObject(0);
        JSONObject msg = choice.getJSONObject("message");
        String finishReasonStr = choice.getString("finish_reason");

        AiMessage aiMessage;
        String content = msg == null ? null : msg.getString("content");
        // A missing, null or empty tool_calls array leads to a plain text message instead.
        if (msg != null && msg.containsKey("tool_calls") && msg.getJSONArray("tool_calls") != null
                && !msg.getJSONArray("tool_calls").isEmpty()) {
            List<ToolExecutionRequest> reqs = new ArrayList<>();
            for (int i = 0; i < msg.getJSONArray("tool_calls").size(); i++) {
                JSONObject tc = msg.getJSONArray("tool_calls").getJSONObject(i);
                JSONObject fn = tc.getJSONObject("function");
                // A tool call without a function object gets a null name and null arguments rather
                // than failing.
                reqs.add(ToolExecutionRequest.builder()
                        .id(tc.getString("id"))
                        .name(fn == null ? null : fn.getString("name"))
                        .arguments(fn == null ? null : fn.getString("arguments"))
                        .build());
            }
            aiMessage = AiMessage.builder()
                    .text(content)
                    .toolExecutionRequests(reqs)
                    .build();
        } else {
            // A plain reply with null content becomes an empty-text message.
            aiMessage = AiMessage.from(content == null ? "" : content);
        }

        FinishReason finishReason;
        // Both "tool_calls" and "function_call" map to TOOL_EXECUTION; comparisons ignore case,
        // and null or unknown values fall through to STOP.
        if ("tool_calls".equalsIgnoreCase(finishReasonStr)
                || "function_call".equalsIgnoreCase(finishReasonStr)) {
            finishReason = FinishReason.TOOL_EXECUTION;
        } else if ("length".equalsIgnoreCase(finishReasonStr)) {
            finishReason = FinishReason.LENGTH;
        } else if ("content_filter".equalsIgnoreCase(finishReasonStr)) {
            finishReason = FinishReason.CONTENT_FILTER;
        } else {
            finishReason = FinishReason.STOP;
        }

        ChatResponseMetadata.Builder metaB = ChatResponseMetadata.builder()
                .modelName(root.getString("model") != null ? root.getString("model") : defaultModel)
                .finishReason(finishReason);

        JSONObject usage = root.getJSONObject("usage");
        // Usage is recorded when at least one count is present, so prompt_tokens 12 with no
        // completion_tokens gives TokenUsage(12, null).
        if (usage != null && (usage.getInteger("prompt_tokens") != null
                || usage.getInteger("completion_tokens") != null)) {
            metaB.tokenUsage(new TokenUsage(
                    usage.getInteger("prompt_tokens"),
                    usage.getInteger("completion_tokens")));
        }
        String rid = root.getString("id");
        // The response id is set only when the server sends one.
        if (rid != null) metaB.id(rid);

        return ChatResponse.builder()
                .aiMessage(aiMessage)
                .metadata(metaB.build())
                .build();
    }
}
