/*
 * Generates the body text of a legal document in several steps. The user first confirms key points
 * in a panel. Then a bundled text template is chosen by embedding similarity or, failing that, by
 * name substring, and an LLM picks among up to five candidates. An advanced model writes the
 * content, and a reviewer model, which can call law search and file tools, rewrites individual
 * lines chunk by chunk. Templates are read once into a static cache shared by all instances. The
 * result is stored as title/content JSON in AgentBase.lastLLMBaseDocContent, and the tool returns
 * a status message.
 */
package com.selvenex.crosscursor.Agent.Tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocGenAgentContext;
import com.selvenex.crosscursor.Agent.LLM.DocGen.NormalLegalDocContentGenAgent;
import com.selvenex.crosscursor.Agent.LLM.DocGen.NormalLegalDocReviewAgent;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawSearchTools;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.Agent.Panel.KeyPointConfirmPanel;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.store.embedding.CosineSimilarity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class NormalLegalDocTools {

    /**
     * Asset folder scanned for templates; only entries ending in ".txt" become templates.
     */
    private static final String LEGAL_DOCS_ASSET_DIR = "knowledge/legal_docs";
    /**
     * Null means not yet loaded. After a load, even a failed one, it holds a list, possibly empty,
     * so loading is never retried.
     */
    private static List<LocalDocTemplate> localDocTemplatesCache;

    /**
     * Passed both to the key-point panel and to the FileTools given to the review agent.
     */
    private final Map<String, File> fileObjectsMap;
    /**
     * input_text and filePromptInfo are concatenated with no separator to form the text shown in
     * the key-point panel.
     */
    private final String input_text, filePromptInfo;

    public NormalLegalDocTools(Map<String, File> fileObjectsMap, String input_text, String filePromptInfo) {
        this.fileObjectsMap = fileObjectsMap;
        this.input_text = input_text;
        this.filePromptInfo = filePromptInfo;
    }

    /**
     * 搜索本地传统式文档，并让LLM参考本地传统式文档内容生成普通的DOCX文档
     * @param docName 文档名称
     * @param requirements 用户的具体需求描述
     * @return 生成结果
     */
    @Tool("搜索本地传统式文档，并让LLM参考本地传统式文档内容生成普通的DOCX文档。")
    public String generateDocFromLocalTemplate(String docName, String requirements) {
        DocGenAgentContext.markToolInvoked();
        ReApp.debug("采用普通文书生成方法");
        // Bridges the asynchronous panel callback back to this synchronous tool method. The
        // template-failure return, the success path and the catch block each complete it once.
        CompletableFuture<String> future = new CompletableFuture<>();
        // userInputResolved carries the confirmed key points; null is passed on as an empty string
        // to both generation and review.
        KeyPointConfirmPanel.showKeyPointConfirmPanel(input_text+filePromptInfo, fileObjectsMap, (userInputResolved) -> {
            try {
                String templateName = "";
                String templateContent = "";
                // The document name, not the requirements, is the search query, and at most five
                // candidates are kept.
                List<LocalDocTemplate> matchedTemplates = searchLocalTemplatesByEmbedding(docName, 5);
                // With no match, templateName and templateContent stay empty and the content is
                // generated without a template.
                if (!matchedTemplates.isEmpty()) {
                    LocalDocTemplate bestTemplate = selectBestTemplate(matchedTemplates, requirements);
                    templateContent = bestTemplate.content;
                    templateName = bestTemplate.name;

                    // A template whose asset read failed has empty content because readAssetText
                    // returns "", so the whole tool call ends with a failure message.
                    if (templateContent == null || templateContent.isEmpty()) {
                        ReApp.debug("INFO: Tool Result - generateDocFromLocalTemplate | Result: 读取模板内容失败");
                        future.complete("读取模板内容失败。");
                        return;
                    }
                    ReApp.debug("INFO: Selected template: " + templateName);
                }
                postStatus("正在生成文档内容...");
                // Caps the template sent to the model at 20000 characters; a 25000-character
                // template is cut to its first 20000.
                String finalTemplate = templateContent.length() > 20000 ? templateContent.substring(0, 20000) : templateContent;
                ReApp.debug(
                        "INFO: Generating document content | docName=" + docName
                                + " | templateName=" + templateName
                                + " | templateChars=" + finalTemplate.length()
                                + " | requirementsChars=" + (requirements == null ? 0 : requirements.length())
                                + " | keyPointsChars=" + (userInputResolved == null ? 0 : userInputResolved.length())
                );
                // A fresh generation service is built on each call using the ADVANCED model tier.
                NormalLegalDocContentGenAgent generator = AiServices.builder(NormalLegalDocContentGenAgent.class)
                        .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                        .build();
                String generatedContent = generator.generateContent(
                        docName, templateName, finalTemplate, requirements == null ? "" : requirements, userInputResolved == null ? "" : userInputResolved);
                ReApp.debug("INFO: LLM Generated Content Length: " + generatedContent.length());
                // Review returns the input unchanged when it finds nothing to change or fails, so
                // this line never drops the generated text.
                generatedContent = reviewAndPolishContent(generatedContent, docName, requirements == null ? "" : requirements, userInputResolved == null ? "" : userInputResolved);
                JSONObject jo = new JSONObject();
                jo.put("title", docName);
                jo.put("content", generatedContent);
                // Stored as {"title": docName, "content": ...} in a static field shared across the
                // agent; the success message points the user to an export card.
                AgentBase.lastLLMBaseDocContent = jo.toJSONString();
                String msg;
                // The wording mentions the template only when one was actually used.
                if (templateName == null || templateName.trim().isEmpty()) {
                    msg = "文档生成成功！已生成《"+docName+"》，点击下方卡片即可导出。";
                }else{
                    msg = "文档生成成功！已参考模板《"+templateName+"》生成《"+docName+"》，点击下方卡片即可导出。";
                }
                future.complete(msg);
            } catch (Exception e) {
                e.printStackTrace();
                future.complete("生成文档失败："+e.getMessage());
            }
        });
        // Blocks the calling thread until the panel callback completes the future; an interrupted
        // or failed wait becomes an error message instead of an exception.
        try {
            String result = future.get();
            ReApp.debug("INFO: Tool Result - generateDocFromLocalTemplate | Result: " + result);
            return result;
        }catch (Exception e) {
            e.printStackTrace();
            return "执行出错："+e.getMessage();
        }
    }

    /**
     * Splits content into lines keyed by their index and sends non-blank lines to the reviewer in
     * chunks of about 3000 characters. It collects replacement lines by key and writes them back
     * into the same positions. Joining with "\n" keeps the line count and order, and any exception
     * returns the original text.
     */
    private String reviewAndPolishContent(String content, String docName, String requirements, String keyPointsJson) {
        try {
            if (content == null || content.trim().isEmpty()) {
                return content;
            }
            // Limit -1 keeps trailing empty strings, so "a\n\nb\n" gives keys 0 to 3 with values
            // "a", "", "b", "". Rejoining without replacements restores the exact input.
            String[] rawLines = content.split("\n", -1);
            Map<String, String> paragraphs = new LinkedHashMap<>();
            for (int i = 0; i < rawLines.length; i++) {
                paragraphs.put(String.valueOf(i), rawLines[i]);
            }
            List<Map<String, String>> chunks = splitParagraphsToChunks(paragraphs, 3000);
            // Empty only when every line is blank, since blank lines are skipped during chunking.
            if (chunks.isEmpty()) {
                return content;
            }
            ReApp.debug("INFO: Doc review chunks=" + chunks.size() + " | totalLines=" + rawLines.length);
            // One review agent serves every chunk; its tools let the reviewer search laws and read
            // the user's files while checking a chunk.
            NormalLegalDocReviewAgent reviewAgent = AiServices.builder(NormalLegalDocReviewAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                    .tools(
                            new LawSearchToolAdapter(),
                            new FileTools(fileObjectsMap)
                    )
                    .build();
            Map<String, String> allReplacements = new LinkedHashMap<>();
            int chunkIndex = 0;
            int totalChunks = chunks.size();
            for (Map<String, String> chunk : chunks) {
                chunkIndex++;
                postStatus("正在审查文书内容 第" + chunkIndex + "/" + totalChunks + "段 ...");
                String chunkJson = buildChunkJson(chunk);
                String userMsg = buildReviewPrompt(chunkJson, docName, requirements, keyPointsJson);
                // Retries run from 0 to maxRetries, so a chunk gets at most three review calls. A
                // chunk that fails all three is skipped and its lines keep their original text.
                int maxRetries = 2;
                for (int retry = 0; retry <= maxRetries; retry++) {
                    try {
                        String currentPrompt = userMsg;
                        if (retry > 0) {
                            // Later attempts append strict JSON-format instructions to the same
                            // prompt, because an exception here usually comes from an unparsable
                            // reply.
                            currentPrompt += "\n\n【重要提醒 - 重新输出】\n你上一次的输出无法被解析为合法JSON。请严格按以下要求重新输出：\n1) 必须且只能输出一个标准JSON数组（以 [ 开头，以 ] 结尾），不要包含任何额外文字、解释或Markdown代码块标记；\n2) 数组中每个对象之间必须用英文逗号分隔；\n3) 数组末尾最后一个对象后面不能有逗号；\n4) 字符串值中如需引用双引号必须使用 \\\" 转义；\n5) 字符串值中如需换行必须用 \\n 转义；\n6) 所有键名必须用双引号包围。";
                            ReApp.debug("第" + chunkIndex + "段审查JSON解析失败，使用更严格提示词重试 (第" + retry + "次)");
                        }
                        String response = reviewAgent.review(currentPrompt);
                        parseReviewReplacements(response, allReplacements);
                        // Leaves the retry loop after the first reply whose JSON parsed, including
                        // an empty array.
                        break;
                    } catch (Exception e) {
                        ReApp.debug("第" + chunkIndex + "段审查JSON解析失败: " + e.getMessage() + (retry < maxRetries ? "，准备重试" : "，已达最大重试次数，跳过该段"));
                    }
                }
            }
            if (allReplacements.isEmpty()) {
                ReApp.debug("INFO: Doc review - no replacements needed");
                postStatus("文书审查完成，无需修改");
                return content;
            }
            // Replacement ids that match no line, such as 999 in a 50-line document, are ignored.
            for (Map.Entry<String, String> rep : allReplacements.entrySet()) {
                if (paragraphs.containsKey(rep.getKey())) {
                    paragraphs.put(rep.getKey(), rep.getValue());
                }
            }
            StringBuilder polished = new StringBuilder();
            boolean firstKept = true;
            // The LinkedHashMap still iterates in original index order, so replaced lines land in
            // their original positions.
            for (Map.Entry<String, String> entry : paragraphs.entrySet()) {
                if (!firstKept) {
                    polished.append("\n");
                }
                polished.append(entry.getValue());
                firstKept = false;
            }
            ReApp.debug("INFO: Doc review applied " + allReplacements.size() + " replacements");
            postStatus("文书审查完成，已优化 " + allReplacements.size() + " 处");
            return polished.toString();
        } catch (Exception e) {
            e.printStackTrace();
            ReApp.debug("WARN: Doc review failed, returning original content: " + e.getMessage());
            return content;
        }
    }

    /**
     * Sorts entries by numeric key, skips blank contents and starts a new chunk when adding an
     * entry would pass maxChunkSize. An entry is never split, so a single oversized line gets a
     * chunk to itself.
     */
    private List<Map<String, String>> splitParagraphsToChunks(Map<String, String> paragraphs, int maxChunkSize) {
        List<Map<String, String>> chunks = new ArrayList<>();
        Map<String, String> currentChunk = new LinkedHashMap<>();
        int currentSize = 0;

        List<Map.Entry<String, String>> entries = new ArrayList<>(paragraphs.entrySet());
        // Numeric order matters because string order would put "10" before "2"; keys that are not
        // integers fall back to string order.
        entries.sort((a, b) -> {
            try {
                int idA = Integer.parseInt(a.getKey());
                int idB = Integer.parseInt(b.getKey());
                return idA - idB;
            } catch (NumberFormatException e) {
                return a.getKey().compareTo(b.getKey());
            }
        });
        for (Map.Entry<String, String> entry : entries) {
            String content = entry.getValue() != null ? entry.getValue() : "";
            if (content.trim().isEmpty()) {
                continue;
            }
            // Each entry is sized as content plus key plus 10 for the JSON wrapping; a
            // 100-character line with key "12" counts as 112.
            int entrySize = content.length() + entry.getKey().length() + 10;
            // The non-empty check stops an empty chunk from being emitted when the first entry
            // alone is over the limit.
            if (currentSize + entrySize > maxChunkSize && !currentChunk.isEmpty()) {
                // A copy is stored because currentChunk is cleared and reused for the next chunk.
                chunks.add(new LinkedHashMap<>(currentChunk));
                currentChunk.clear();
                currentSize = 0;
            }
            currentChunk.put(entry.getKey(), content);
            currentSize += entrySize;
        }
        if (!currentChunk.isEmpty()) {
            chunks.add(new LinkedHashMap<>(currentChunk));
        }
        return chunks;
    }

    /**
     * Produces one JSON object per line, separated by newlines, not a JSON array. The id is
     * written unquoted as a number, matching the integer the reviewer's ids are parsed back as.
     */
    private String buildChunkJson(Map<String, String> chunk) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : chunk.entrySet()) {
            String content = entry.getValue();
            if (content == null || content.trim().isEmpty()) continue;
            // Carriage returns and tabs become spaces before trimming. The lines come from a split
            // on "\n", so escaping mainly has to deal with backslashes and quotes.
            String escaped = content.replace('\r', ' ').replace('\t', ' ').trim();
            sb.append("{\"id\": ").append(entry.getKey());
            sb.append(", \"content\": \"").append(escapeJsonString(escaped)).append("\"}");
            sb.append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * Backslashes are replaced first so the backslashes added by the later replacements are not
     * doubled; C:\x becomes C:\\x and "hi" becomes \"hi\".
     */
    private String escapeJsonString(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * Requirements and key points are left out entirely when null or empty. The closing sentence
     * asks for [] when nothing needs changing, which the parser accepts as zero replacements.
     */
    private String buildReviewPrompt(String chunkJson, String docName, String requirements, String keyPointsJson) {
        StringBuilder sb = new StringBuilder();
        sb.append("【文书名称】\n").append(docName).append("\n\n");
        if (requirements != null && !requirements.isEmpty()) {
            sb.append("【用户需求】\n").append(requirements).append("\n\n");
        }
        if (keyPointsJson != null && !keyPointsJson.isEmpty()) {
            sb.append("【已确认关键信息（JSON）】\n").append(keyPointsJson).append("\n\n");
        }
        // Tells the model that ids are identifiers, since the keys are line indexes and could be
        // mistaken for clause numbers.
        sb.append("【段落列表】（按原文顺序排列，id 为标识符，绝非章节编号）\n").append(chunkJson).append("\n\n");
        sb.append("请审查以上段落，只返回JSON数组（含需要替换的段落）。如无需修改返回 []。");
        return sb.toString();
    }

    /**
     * Throws when the extracted text is not a JSON array or cannot be parsed, which is what makes
     * the caller retry. Each item's id is read as an int and turned back into the string key form
     * used for lines. Items with blank content are skipped, so the reviewer cannot empty a line,
     * and a later item with the same id overwrites an earlier one.
     */
    private void parseReviewReplacements(String response, Map<String, String> replacements) {
        if (response == null) response = "";
        response = response.trim();
        String json = TextHelper.extractJsonFromResponse(response);
        if (json == null || !json.startsWith("[")) {
            throw new RuntimeException("提取的JSON不是数组格式");
        }
        JSONArray items = JSON.parseArray(json);
        if (items == null) {
            throw new RuntimeException("JSON.parseArray 返回 null");
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject obj = items.getJSONObject(i);
            String id = String.valueOf(obj.getIntValue("id"));
            String content = obj.getString("content");
            if (content != null && !content.trim().isEmpty()) {
                replacements.put(id, content);
            }
        }
    }

    /**
     * Both the instance monitor and the class monitor are taken; the class lock is what guards the
     * static cache against instances loading it at the same time.
     */
    private synchronized void initLocalDocTemplateIndex() {
        synchronized (NormalLegalDocTools.class) {
            if (localDocTemplatesCache != null) {
                return;
            }
            List<LocalDocTemplate> templates = new ArrayList<>();
            try {
                String[] files = ReApp.c.getAssets().list(LEGAL_DOCS_ASSET_DIR);
                // A missing or empty folder caches an empty list, so later searches return nothing
                // without rescanning.
                if (files == null || files.length == 0) {
                    ReApp.debug("WARN: Local legal_docs assets not found: " + LEGAL_DOCS_ASSET_DIR);
                    localDocTemplatesCache = templates;
                    return;
                }

                // 读取模板
                for (String fileName : files) {
                    if (fileName.endsWith(".txt")) {
                        String filePath = LEGAL_DOCS_ASSET_DIR + "/" + fileName;
                        String fullContent = readAssetText(filePath);
                        // The template name is the file name with ".txt" removed, and it is the
                        // only text embedded.
                        String title = fileName.replace(".txt", "");
                        templates.add(new LocalDocTemplate(title, filePath, fullContent));
                    }
                }
                ReApp.debug("INFO: Loaded " + templates.size() + " local doc templates");
                EmbeddingModel embeddingModel = AgentBase.getEmbeddingModel();
                if (embeddingModel != null) {
                    // Only template names are embedded. A template whose embedding fails keeps a
                    // null embedding, so embedding search skips it, but keyword fallback can still
                    // find it.
                    for (LocalDocTemplate template : templates) {
                        try {
                            Embedding embedding = embeddingModel.embed(template.name).content();
                            template.embedding = embedding;
                        } catch (Exception e) {
                            ReApp.debug("WARN: Failed to embed template: " + template.name + ", error: " + e.getMessage());
                        }
                    }
                }
                localDocTemplatesCache = templates;

            } catch (Exception e) {
                e.printStackTrace();
                localDocTemplatesCache = new ArrayList<>();
            }
        }
    }

    /**
     * Reads a whole asset as UTF-8 and returns "" on any failure, which the caller treats as
     * unusable template content.
     */
    private static String readAssetText(String filePath) {
        try (InputStream is = ReApp.c.getAssets().open(filePath); BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * name, path and content are fixed at load; embedding is set afterwards during indexing and
     * stays null if embedding failed or no model was available.
     */
    public static class LocalDocTemplate {
        public final String name;
        public final String path;
        public final String content;
        public Embedding embedding;

        public LocalDocTemplate(String name, String path, String content) {
            this.name = name;
            this.path = path;
            this.content = content;
        }
    }

    /**
     * Ranks cached templates by cosine similarity between the query embedding and each
     * template-name embedding and returns the top maxResults. Without an embedding model, or on an
     * exception, it uses substring matching instead. If every template lacks an embedding, the
     * result is empty.
     */
    private List<LocalDocTemplate> searchLocalTemplatesByEmbedding(String query, int maxResults) {
        initLocalDocTemplateIndex();
        if (localDocTemplatesCache == null || localDocTemplatesCache.isEmpty()) {
            return new ArrayList<>();
        }
        List<LocalDocTemplate> results = new ArrayList<>();
        try {
            EmbeddingModel embeddingModel = AgentBase.getEmbeddingModel();
            if (embeddingModel == null) {
                ReApp.debug("WARN: Embedding model not available, falling back to keyword match");
                return fallbackKeywordSearch(query, maxResults);
            }
            Embedding queryEmbedding = embeddingModel.embed(query).content();
            localDocTemplatesCache.stream()
                    .filter(template -> template.embedding != null)
                    .sorted((t1, t2) -> {
                        double sim1 = CosineSimilarity.between(queryEmbedding, t1.embedding);
                        double sim2 = CosineSimilarity.between(queryEmbedding, t2.embedding);
                        // Comparing sim2 to sim1 sorts in descending order, so a 0.8 match comes
                        // before a 0.6 match. Similarities are recomputed on every comparison.
                        return Double.compare(sim2, sim1);
                    })
                    .limit(maxResults)
                    .forEach(results::add);
        } catch (Exception e) {
            e.printStackTrace();
            return fallbackKeywordSearch(query, maxResults);
        }
        return results;
    }

    /**
     * Matches when either string contains the other: template "起诉状" matches query "民事起诉状" and the
     * reverse. It returns the first maxResults matches in asset listing order.
     */
    private List<LocalDocTemplate> fallbackKeywordSearch(String query, int maxResults) {
        List<LocalDocTemplate> results = new ArrayList<>();
        if (localDocTemplatesCache == null) {
            return results;
        }
        for (LocalDocTemplate template : localDocTemplatesCache) {
            if (template.name.contains(query) || query.contains(template.name)) {
                results.add(template);
                if (results.size() >= maxResults) {
                    break;
                }
            }
        }
        return results;
    }

    private LocalDocTemplate selectBestTemplate(List<LocalDocTemplate> matchedTemplates, String userQuery) {
        if (matchedTemplates == null || matchedTemplates.isEmpty()) return null;
        // A single candidate skips the model call.
        if (matchedTemplates.size() == 1) return matchedTemplates.get(0);

        try {
            StringBuilder promptBuilder = new StringBuilder();
            promptBuilder.append("你是一个专业的法律助手，你的任务是从下面的本地传统式文档模板列表中，根据用户的需求选择一个最合适的文书模板。\n\n");
            promptBuilder.append("【用户需求】\n").append(userQuery).append("\n\n");
            promptBuilder.append("【候选模板列表】\n");

            // Each candidate shows its name and at most the first 200 characters of content, under
            // the same zero-based index it has in the list.
            for (int i = 0; i < matchedTemplates.size(); i++) {
                LocalDocTemplate t = matchedTemplates.get(i);
                String preview = t.content;
                if (preview != null && preview.length() > 200) {
                    preview = preview.substring(0, 200) + "...";
                } else if (preview == null) {
                    preview = "(内容预览不可用)";
                }
                promptBuilder.append("---\n");
                promptBuilder.append("【模板").append(i).append("】\n");
                promptBuilder.append("名称: ").append(t.name).append("\n");
                promptBuilder.append("内容预览: ").append(preview).append("\n");
            }
            promptBuilder.append("\n---\n");
            promptBuilder.append("【任务】\n");
            promptBuilder.append("请仔细阅读以上信息，分析哪个本地传统式文档模板最符合用户的需求。\n");
            promptBuilder.append("你必须只返回最合适本地传统式文档模板的数字索引（例如，如果选择【模板0】，则返回 0）。不要返回任何其他解释或文字。");

            final String finalPrompt = promptBuilder.toString();
            postStatus("正在载入专业知识");

            ReApp.debug("INFO: AI Local Template Selection Prompt: \n" + finalPrompt);
            // Uses the BASIC tier. The reply must be a bare integer, or parseInt throws and the
            // first candidate is used.
            String aiResponse = AgentBase.getAgentLlm(ModelTier.BASIC).chat(finalPrompt);
            ReApp.debug("INFO: AI Local Template Selection Response: " + aiResponse);
            int selectedIndex = Integer.parseInt(aiResponse.trim());
            // An index outside the list also falls through to the first candidate, which is the
            // top embedding match or the first keyword match.
            if (selectedIndex >= 0 && selectedIndex < matchedTemplates.size()) {
                ReApp.debug("INFO: AI selected local template index: " + selectedIndex);
                return matchedTemplates.get(selectedIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ReApp.debug("WARN: AI local template selection failed. Falling back to the first template. Error: " + e.getMessage());
        }
        return matchedTemplates.get(0);
    }

    /**
     * Exposes the static LawSearchTools.searchLaws as an instance method, so it can be registered
     * with the review agent's tools alongside FileTools.
     */
    public static class LawSearchToolAdapter {
        @dev.langchain4j.agent.tool.Tool("法律条文语义检索：根据问题或关键词检索相关的法律法规条文。\n" +
                "参数说明：\n" +
                "  - keywords: (必填) 检索关键词或自然语言描述\n" +
                "  - scope: (必填) 用户所在地区，如\"四川省成都市\"。不确定或涉及全国时必须传\"全国\"\n"
        )
        public String searchLaws(String keywords, String scope) {
            return LawSearchTools.searchLaws(keywords, scope);
        }
    }

    /**
     * Publishes progress text as an AgentStatusEvent on the app event bus; generation and review
     * steps call it before long model calls.
     */
    private static void postStatus(String status) {
        ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, status));
    }

}
