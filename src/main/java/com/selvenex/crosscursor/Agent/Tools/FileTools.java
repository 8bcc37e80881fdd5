/*
 * Exposes a map of uploaded files to an LLM agent as tool methods that return prompt-ready text.
 * The tools are paged reading of each file's OCR text, a hybrid search over overlapping fixed-size
 * chunks, and a full read of one chunk. All text comes from
 * AgentOcrService.getOCRTextAtSavedOCRDir, so every offset is a character offset into that OCR
 * string. Search and chunk reads first call ensureChunkIndex, which lazily builds one flat chunk
 * list for all files and reuses a JSON embedding cache per file when its stored chunk text still
 * matches. Search merges embedding-similarity hits with phrase and 2-gram lexical hits, keeps the
 * five best by score and attaches a preview around the hit.
 */
package com.selvenex.crosscursor.Agent.Tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.Utils.AgentOcrService;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.CosineSimilarity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances hold the chunk index as state, so search results and chunk reads are only consistent
 * within the same FileTools object.
 */
public class FileTools {
    /**
     * Keys are the names the agent must pass to readFileContent and that appear in chunks; values
     * are the files whose OCR text is read.
     */
    public FileTools(Map<String, File> fileObjects) {
        this.fileObjects = fileObjects;
    }

    /**
     * Posts one OCR status event per file and returns a numbered list of one-line previews; null
     * or empty input returns "" without any OCR work.
     */
    public static String buildFilePromptInfoWithFile(List<File> files) {
        if (files == null || files.isEmpty()) {
            return "";
        }

        StringBuilder promptBuilder = new StringBuilder("\n\n【用户上传了以下文件】\n");
        // The 5000-character page budget is split evenly across files with a floor of 200, e.g. 3
        // files give 1666 characters each, 30 files give 166 which is raised to 200.
        int maxLength = Math.max(200, DEFAULT_PAGE_SIZE / files.size());

        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // 发布事件显示正在 OCR
            ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "正在OCR文件：" + file.getName()));

            // 读取 OCR 文本
            String ocr = AgentOcrService.getOCRTextAtSavedOCRDir(file);
            // A null OCR result is treated as empty text, so the length shown is 0 and the
            // placeholder below is used.
            String ocrSafe = ocr == null ? "" : ocr;
            String fileName = file.getName();
            // Newlines are flattened so each file's preview stays on its numbered line.
            String preview = ocrSafe.replace("\n", " ");

            // A truncated preview is maxLength characters plus "...", so the text shown can be
            // three characters longer than the budget.
            if (preview.length() > maxLength) {
                preview = preview.substring(0, maxLength) + "...";
            }

            // This check runs after truncation, so only a file with no OCR text gets the
            // placeholder.
            if (preview.isEmpty()) {
                preview = "(空文件或OCR未识别到内容)";
            }

            // The count reported as shown is clamped to the real OCR length, e.g. 150 OCR
            // characters with maxLength 200 report 150/150, 3000 characters report 200/3000, and
            // empty text reports 0/0 even though the placeholder is displayed.
            int previewLen = Math.min(ocrSafe.length(), preview.length());
            if (ocrSafe.length() > maxLength) {
                previewLen = maxLength;
            }

            promptBuilder.append(String.format(
                    "%d. 文件名：%s \n (预览 %d/%d 字)：%s\n",
                    i + 1,
                    fileName,
                    previewLen,
                    ocrSafe.length(),
                    preview
            ));
        }
        return promptBuilder.toString();
    }

    /**
     * Shared by paged reading and index building; a null map makes reads return an error string
     * and the index empty.
     */
    private final Map<String, File> fileObjects;

    public String readFileContent(String fileName) {
        return readFileContent(fileName, 0, DEFAULT_PAGE_SIZE);
    }

    @Tool({
            "读取指定文件的内容。支持两种调用方式：",
            "  1) readFileContent(fileName) —— 从头读取一页（默认 5000 字），",
            "  2) readFileContent(fileName, start, end) —— 读取 [start, end) 字符范围（end 传 -1 或 0 表示读到末尾）。",
            "【分页机制】文件超过 5000 字时首次调用仅返回前 5000 字，并在返回内容顶部附带【文件元信息】块，",
            "包含总长度、当前范围、剩余字数和下一次调用的建议参数。LLM 应根据剩余字数自主决定是否继续分页续读。",
            "文件 ≤ 5000 字时直接返回全部内容。",
            "参数 fileName 必须完全匹配文件列表中的名称。"
    })

    public String readFileContent(String fileName, Integer start, Integer end) {
        // A null start means 0. With both null, one page is read from the start. Otherwise a null
        // or 0 end becomes -1, which is read below as "to the end of the text".
        int s = start == null ? 0 : start;
        // Worked cases: (null, null) reads [0, 5000); (1000, null) reads from 1000 to the end; (0,
        // 0) also reads to the end because a 0 end becomes -1.
        int e = end == null ? (start == null ? DEFAULT_PAGE_SIZE : -1) : end;
        if (e == 0) e = -1;
        return readFileContentInternal(fileName, s, e);
    }

    /**
     * Serves as the page size, the total preview budget of the prompt list and the step of each
     * suggested next call.
     */
    private static final int DEFAULT_PAGE_SIZE = 5000;

    /**
     * Resolves the name to a file, then returns a metadata header followed by the requested slice;
     * every outcome, including failure, is returned as text rather than thrown.
     */
    private String readFileContentInternal(String fileName, int start, int end) {
        ReApp.debug("INFO: Tool Call - readFileContent | fileName=" + fileName
                + " | start=" + start + " | end=" + end);
        if (fileObjects == null || fileName == null) {
            return "文件列表为空或文件名为空";
        }

        File file = null;

        // 模糊匹配：文件名包含或被包含
        if (!fileObjects.containsKey(fileName)) {
            for (Map.Entry<String, File> entry : fileObjects.entrySet()) {
                String key = entry.getKey();
                if (key.contains(fileName) || fileName.contains(key)) {
                    file = entry.getValue();
                    break;
                }
            }
        } else {
            file = fileObjects.get(fileName);
        }

        if (file == null) {
            ReApp.debug("INFO: Tool Result - readFileContent | File Not Found");
            // Listing the real keys lets the agent retry with an exact name.
            return "未找到文件：" + fileName + "。现有文件列表：" + String.join(", ", fileObjects.keySet());
        }

        try {
            // 获取OCR文本
            String ocrText = AgentOcrService.getOCRTextAtSavedOCRDir(file);
            // Null OCR text gives length 0, which the start >= totalLen check below catches before
            // substring is reached.
            int totalLen = ocrText == null ? 0 : ocrText.length();
            if (start < 0) start = 0;
            // Out-of-range bounds are clamped: a negative start becomes 0, and a negative (to the
            // end) or too large end becomes totalLen.
            if (end < 0 || end > totalLen) end = totalLen;

            // 构建文件元信息头部
            String fileBaseName = file.getName();
            StringBuilder header = new StringBuilder();

            // 越界返回
            if (start >= totalLen) {
                ReApp.debug("INFO: Tool Result - readFileContent | Range Beyond EOF");
                return "【文件元信息】\n"
                        + "文件名: " + fileBaseName + "\n"
                        + "总长度: " + totalLen + " 字\n"
                        + "当前范围: [" + start + ", " + start + ")（超出文件范围）\n"
                        + "剩余: 0 字\n\n"
                        + "【已读完所有内容】\n";
            }

            // 无效范围（end <= start）
            if (end <= start) {
                return "【文件元信息】\n"
                        + "文件名: " + fileBaseName + "\n"
                        + "总长度: " + totalLen + " 字\n"
                        + "当前范围: 无效范围 [start=" + start + ", end=" + end + ")\n"
                        + "剩余: " + (totalLen - start) + " 字\n\n"
                        + "请设置 0 <= start < end <= " + totalLen
                        + "，例如 readFileContent(\"" + fileName + "\", "
                        + start + ", " + Math.min(start + DEFAULT_PAGE_SIZE, totalLen) + ")";
            }

            // 正常区间读取
            String slice = ocrText.substring(start, end);
            int returnedLen = end - start;
            int remaining = totalLen - end;

            header.append("【文件元信息】\n");
            header.append("文件名: ").append(fileBaseName).append("\n");
            header.append("总长度: ").append(totalLen).append(" 字\n");
            header.append("当前范围: [").append(start).append(", ").append(end).append(")\n");
            header.append("本次返回: ").append(returnedLen).append(" 字\n");
            header.append("剩余: ").append(remaining).append(" 字\n");

            // Example: 12000 characters read as [0, 5000) leave 7000, suggest (5000, 10000) next,
            // and offer start 7000 to jump to the last page.
            if (remaining == 0) {
                header.append("\n【已读完所有内容】\n");
            } else {
                int nextStart = end;
                int nextEnd = Math.min(end + DEFAULT_PAGE_SIZE, totalLen);
                header.append("\n【如需继续读取后续内容】\n");
                // The suggestion repeats the name as the caller passed it, not the matched key, so
                // a partial name resolves the same way on the next call.
                header.append("调用 readFileContent(\"").append(fileName).append("\", ")
                        .append(nextStart).append(", ").append(nextEnd).append(")\n");
                header.append("（如想跳到末尾：start=").append(Math.max(0, totalLen - DEFAULT_PAGE_SIZE))
                        .append(", end=").append(totalLen).append("）\n");
            }

            header.append("\n【内容】\n").append(slice);
            ReApp.debug("INFO: Tool Result - readFileContent | Success ("
                    + returnedLen + " of " + totalLen + " chars)");
            return header.toString();

        } catch (Exception e) {
            // Any failure, e.g. from OCR, is turned into an error string so the agent sees the
            // message instead of an exception.
            e.printStackTrace();
            return "读取文件失败：" + e.getMessage();
        }
    }

    // ===== Hybrid Search（embedding + lexical）=====
    // 1. embedding 向量检索（语义近似）
    // 2. lexical 词法检索（短语命中 + 2-gram 近似兜底）
    // 3. 合并去重，按 score 排序，返回 Top5
    // 返回格式：每条包含 score (0~1)、fileId、fileName、chunkIndex、preview（命中前后各~200字）
    // Agent 通过 score 自主判定相关性，通过 preview 判断是否需进一步 readFileContent 深读
    private static final int SEARCH_TOP_K_FINAL = 5;
    private static final int SEARCH_TOP_K_EMB = 10;      // embedding 候选池
    private static final int SEARCH_TOP_K_LEX = 10;      // lexical 候选池
    private static final int CHUNK_SIZE = 500;           // 单个 chunk 字符数
    private static final int CHUNK_OVERLAP = 100;        // chunk 重叠字符数
    /**
     * Chunks are 500 characters long and start every 400, so neighbours share 100; a
     * 1000-character text gives [0,500), [400,900), [800,1000).
     */
    private static final int CHUNK_STEP = CHUNK_SIZE - CHUNK_OVERLAP; // 步进 400
    private static final int PREVIEW_RADIUS = 200;       // 命中位置前后展示字数
    private static final int PREVIEW_FALLBACK_LEN = 400; // 找不到命中时取 chunk 前 N 字
    /**
     * Applied to cosine similarity in embeddingSearch; chunks below it are never returned by the
     * vector path.
     */
    private static final double EMB_MIN_SIMILARITY = 0.30; // embedding 低于该阈值直接丢弃

    /** 扁平 chunk 索引（所有文件的所有 chunk） */
    private volatile List<Chunk> chunkIndex;
    /**
     * Volatile and written only after chunkIndex is assigned, so a reader that sees true also sees
     * the list; no shown code resets it, so files added to the map after the first build are not
     * indexed.
     */
    private volatile boolean indexBuilt = false; // 是否已经尝试过构建索引（含空索引情况）

    /**
     * One window of a file's OCR text covering [startOffset, endOffset); a chunk is identified by
     * fileId plus its per-file chunkIndex.
     */
    private static class Chunk {
        final String fileId;
        final String fileName;
        final int chunkIndex;
        final String content;
        final int startOffset;
        final int endOffset;
        /**
         * Also null when embedding that chunk failed or the loaded cache entry had no vector; such
         * chunks are searchable only lexically.
         */
        Embedding embedding; // 可能为 null（getEmbeddingModel 不可用时）

        Chunk(String fileId, String fileName, int chunkIndex, String content, int startOffset, int endOffset) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.chunkIndex = chunkIndex;
            this.content = content;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }
    }

    /** 单条检索结果 */
    public static class SearchChunkResult {
        final String fileId;
        final String fileName;
        final int chunkIndex;
        /**
         * Cosine similarity for the vector path, 1.0 for an exact phrase, and at most 0.5 for
         * partial term matches; merging keeps the larger.
         */
        double score;              // 0~1，越高越相关
        String source;             // "embedding" / "lexical" / "hybrid"
        int hitOffset;             // 命中位置（chunk 内相对偏移），-1 表示无明确命中
        String preview;

        /**
         * Score and source are left for the search method to fill; hitOffset -1 makes buildPreview
         * fall back to the chunk's opening text.
         */
        SearchChunkResult(Chunk chunk) {
            this.fileId = chunk.fileId;
            this.fileName = chunk.fileName;
            this.chunkIndex = chunk.chunkIndex;
            this.hitOffset = -1;
        }

        public String getFileId() { return fileId; }
        public String getFileName() { return fileName; }
        public int getChunkIndex() { return chunkIndex; }
        public double getScore() { return score; }
        public String getSource() { return source; }
        public int getHitOffset() { return hitOffset; }
        public String getPreview() { return preview; }
    }

    /**
     * Double-checked locking on this instance: the fast path reads the volatile flag, and the
     * second check inside the lock stops two threads from both building.
     */
    private void ensureChunkIndex() {
        if (indexBuilt) return;
        synchronized (this) {
            if (indexBuilt) return;
            List<Chunk> idx = new ArrayList<>();
            // An empty or null map still marks the index as built, so later calls skip straight
            // past.
            if (fileObjects == null || fileObjects.isEmpty()) {
                chunkIndex = idx;
                indexBuilt = true;
                ReApp.debug("INFO: Chunk 索引建立完成，共 " + idx.size() + " 个 chunk");
                return;
            }
            // A failure here leaves embModel null; chunks are then built without vectors and only
            // lexical search can hit them.
            EmbeddingModel embModel = null;
            try {
                embModel = AgentBase.getEmbeddingModel();
            } catch (Exception e) {
                ReApp.debug("WARN: getEmbeddingModel 失败，embedding 检索将禁用: " + e.getMessage());
            }
            ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "正在建立案件材料检索索引..."));
            for (Map.Entry<String, File> entry : fileObjects.entrySet()) {
                String fileName = entry.getKey();
                File file = entry.getValue();
                // Missing files, OCR failures and empty text are skipped individually, so one bad
                // file does not stop the others from being indexed.
                if (file == null || !file.exists()) continue;
                String content;
                try {
                    content = AgentOcrService.getOCRTextAtSavedOCRDir(file);
                } catch (Exception e) {
                    ReApp.debug("WARN: OCR 读取失败 " + fileName + ": " + e.getMessage());
                    continue;
                }
                if (content == null || content.isEmpty()) continue;

                // ===== 1. 尝试从缓存加载 embedding =====
                String fileId = file.getAbsolutePath();
                // A valid cache supplies complete chunks with vectors, skipping all embedding
                // calls for this file.
                List<Chunk> cached = loadEmbeddingCache(file, fileId, fileName, content);
                if (cached != null) {
                    idx.addAll(cached);
                    ReApp.debug("INFO: 从缓存加载 embedding: " + fileName
                            + " (" + cached.size() + " chunks)");
                    continue;
                }

                // ===== 2. 缓存无效：走 embedding 计算流程 =====
                int L = content.length();
                List<Chunk> fileChunks = new ArrayList<>();
                int ci = 0;
                for (int startOffset = 0; startOffset < L; startOffset += CHUNK_STEP) {
                    int endOffset = Math.min(startOffset + CHUNK_SIZE, L);
                    String text = content.substring(startOffset, endOffset);
                    Chunk c = new Chunk(fileId, fileName, ci, text, startOffset, endOffset);
                    if (embModel != null) {
                        try {
                            // A failed embed leaves this chunk's vector null but still indexes it,
                            // so lexical search can find it.
                            c.embedding = embModel.embed(text).content();
                        } catch (Exception e) {
                            ReApp.debug("WARN: embed chunk 失败 (" + fileName + "#" + ci + "): " + e.getMessage());
                        }
                    }
                    fileChunks.add(c);
                    idx.add(c);
                    ci++;
                    // Without this stop a final window lying wholly inside the previous one would
                    // be added, e.g. a 500-character text would also get [400, 500); with the stop
                    // it yields one chunk.
                    if (endOffset >= L) break; // 该块已是末尾
                }

                // ===== 3. 保存 embedding 到缓存 =====
                saveEmbeddingCache(file, fileChunks);
            }
            ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent,
                    "检索索引建立完成，共 " + idx.size() + " 个片段"));
            // The list is published before the flag so readers gated on indexBuilt never see a
            // stale or null list.
            chunkIndex = idx;
            indexBuilt = true;
            ReApp.debug("INFO: Chunk 索引建立完成，共 " + idx.size() + " 个 chunk");
        }
    }

    // ===== Embedding 文件缓存 =====
    // 格式：<OCR 缓存目录>/<ocrHash>.emb.json
    // 命中条件：源文件哈希一致 + 每个 chunk 对应位置的内容完全一致
    private static final String EMBEDDING_CACHE_SUFFIX = ".emb.json";

    /**
     * The cache file is named after the OCR file hash in the OCR cache directory; an empty hash
     * returns null, which disables both loading and saving for that file.
     */
    private static File getEmbeddingCacheFile(File sourceFile) {
        String hash = AgentOcrService.computeOCRFileHash(sourceFile);
        // 无哈希 → 不缓存，直接计算到内存
        if (hash.isEmpty()) return null;
        return new File(AgentOcrService.getOcrCacheDir(), hash + EMBEDDING_CACHE_SUFFIX);
    }

    /** 同步构建 chunk → embedding 索引 */
    public void buildIndex() {
        // Lets a caller pay the OCR and embedding cost before the first search or chunk read.
        ensureChunkIndex();
    }

    /** 获取索引大小 */
    public int getChunkCount() {
        // Reports 0 until a build has finished, even while one is running.
        if (!indexBuilt) return 0;
        return chunkIndex == null ? 0 : chunkIndex.size();
    }

    /**
     * 从缓存加载 embedding 索引。
     * 验证条件：缓存文件存在 + content 字段与对应位置的 OCR 内容一致。
     * 返回带 embedding 的 Chunk 列表或 null（null 表示缓存无效或不存在）。
     */
    private static List<Chunk> loadEmbeddingCache(File sourceFile, String fileId,
                                                  String fileName, String content) {
        // No cache file, or no hash, means null and the caller recomputes.
        File cacheFile = getEmbeddingCacheFile(sourceFile);
        if (cacheFile == null || !cacheFile.exists()) return null;

        try {
            String json = readString(cacheFile);
            JSONArray arr = JSON.parseArray(json);
            List<Chunk> chunks = new ArrayList<>();

            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                int idx = obj.getIntValue("chunkIndex");
                int epos = obj.getIntValue("startOffset");
                int eposEnd = obj.getIntValue("endOffset");

                // 验证：content 位置内容与当前 OCR 读取一致
                if (eposEnd > content.length()) return null;
                String expected = content.substring(epos, Math.min(eposEnd, content.length()));
                String stored = obj.getString("content");
                if (!expected.equals(stored)) return null;

                String chunkContent = obj.getString("content");
                Chunk c = new Chunk(fileId, fileName, idx, chunkContent, epos, eposEnd);

                // 解析 embedding（存在时）
                JSONArray embArr = obj.getJSONArray("embedding");
                if (embArr != null) {
                    float[] vec = new float[embArr.size()];
                    for (int j = 0; j < embArr.size(); j++) {
                        vec[j] = embArr.getFloatValue(j);
                    }
                    c.embedding = new Embedding(vec);
                }
                chunks.add(c);
            }
            return chunks;
        } catch (Exception e) {
            ReApp.debug("WARN: 加载 embedding 缓存失败: " + e.getMessage());
            return null;
        }
    }

    /** 将 chunk 列表（含 embedding）写入缓存文件 */
    private static void saveEmbeddingCache(File sourceFile, List<Chunk> chunks) {
        // Nothing is written for an empty list, so a file that produced no chunks gets no cache
        // file.
        if (chunks == null || chunks.isEmpty()) return;
        File cacheFile = getEmbeddingCacheFile(sourceFile);
        if (cacheFile == null) return;

        try {
            cacheFile.getParentFile().mkdirs();
            JSONArray arr = new JSONArray();
            for (Chunk c : chunks) {
                JSONObject obj = new JSONObject();
                obj.put("chunkIndex", c.chunkIndex);
                obj.put("startOffset", c.startOffset);
                obj.put("endOffset", c.endOffset);
                obj.put("content", c.content);

                // Null vectors are omitted rather than written, matching the optional read in
                // loadEmbeddingCache.
                if (c.embedding != null) {
                    float[] vec = c.embedding.vector();
                    JSONArray embArr = new JSONArray();
                    for (float v : vec) {
                        embArr.add(v);
                    }
                    obj.put("embedding", embArr);
                }
                arr.add(obj);
            }
            writeString(cacheFile, arr.toJSONString());
        } catch (Exception e) {
            ReApp.debug("WARN: 保存 embedding 缓存失败: " + e.getMessage());
        }
    }

    @Tool({
            "在全部案件材料中进行智能检索（Hybrid Search = 向量检索 + 关键词检索），返回最有可能包含目标信息的材料片段。",
            "Agent 只需用自然语言描述想查找的信息（query），例如：\"张三\"、\"被告身份证号码\"、\"借款金额\"、\"微信聊天记录\"、\"鉴定意见\"、\"原告身份信息\"、\"收款账户\"。",
            "返回 Top5 命中片段，每条包含：score（相关度 0~1）、source（来源 embedding/lexical/hybrid）、文件名称、fileId、chunkIndex、preview（命中位置前后约200字，无明确命中则取 chunk 前400字）。",
            "Agent 根据 score / preview / 文件名称 决定下一步：",
            "  - 需完整片段 → readChunk(fileId, chunkIndex)；",
            "  - 需更大范围 → readFileContent(fileName, start, end)。",
            "不要一次读取整个文件。先检索定位，再按需精读。"
    })
    /**
     * Hybrid 检索：embedding 向量检索 + lexical 词法检索。
     * 返回 Top {@value #SEARCH_TOP_K_FINAL} 结果，按 score 降序排列。
     * embedding 不可用（AI 模型未就绪）时自动退化为纯 lexical 检索。
     */
    public String searchCaseMaterial(String query) {
        // Formats the top results of hybrid search as numbered text, each with the exact readChunk
        // call the agent can issue next.
        ReApp.debug("INFO: Tool Call - searchCaseMaterial | query=" + query);
        if (query == null || query.trim().isEmpty()) {
            return "检索词为空，请提供想查找的信息。";
        }

        final String finalQuery = query.trim();
        // The index must exist before the empty check, because chunkIndex is null until the first
        // build.
        ensureChunkIndex();
        if (chunkIndex == null || chunkIndex.isEmpty()) {
            return "案件材料为空或尚未建立索引，无法检索。可直接使用 readFileContent 浏览文件。";
        }

        // 默认 hybrid 检索
        List<SearchChunkResult> results = searchCaseMaterialResults(finalQuery);
        if (results == null || results.isEmpty()) {
            ReApp.debug("INFO: Tool Result - searchCaseMaterial | 无命中 query=" + finalQuery);
            return "未检索到与 \"" + finalQuery + "\" 相关的内容。"
                    + "可尝试更换关键词，或用 readFileContent 直接浏览文件。";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("【检索结果】query=\"").append(finalQuery).append("\"  共 ").append(results.size()).append(" 条\n\n");
        for (int i = 0; i < results.size(); i++) {
            SearchChunkResult r = results.get(i);
            sb.append(String.format("--- 第 %d 条 ---\n", i + 1));
            // Scores are printed with four decimals so the agent can compare relevance across
            // results.
            sb.append("score: ").append(String.format("%.4f", r.score)).append("\n");
            sb.append("source: ").append(r.source).append("\n");
            sb.append("文件名称: ").append(r.fileName).append("\n");
            sb.append("fileId: ").append(r.fileId).append("\n");
            sb.append("chunkIndex: ").append(r.chunkIndex).append("\n");
            sb.append("preview: ").append(r.preview).append("\n");
            sb.append(String.format("如需精读完整片段：readChunk(\"%s\", %d)\n", r.fileId, r.chunkIndex));
            sb.append("\n");
        }
        ReApp.debug("INFO: Tool Result - searchCaseMaterial | 返回 " + results.size() + " 条");
        return sb.toString();
    }

    /**
     * 结构化检索接口（不经过 @Tool 调用链，供 UI 层或测试使用）。
     */
    public List<SearchChunkResult> searchCaseMaterialResults(String query) {
        return searchCaseMaterialResults(query, "hybrid");
    }

    /**
     * Accepts "vector", "exact" or "hybrid"; null or empty means hybrid, and any other value also
     * falls to the hybrid branch; null query returns null, an empty index an empty list.
     */
    public List<SearchChunkResult> searchCaseMaterialResults(String query, String searchType) {
        if (query == null || query.trim().isEmpty()) return null;
        final String finalQuery = query.trim();
        if (searchType == null || searchType.isEmpty()) searchType = "hybrid";
        ensureChunkIndex();
        if (chunkIndex == null || chunkIndex.isEmpty()) return new ArrayList<>();

        // 降级：embedding 不可用时自动用 exact
        EmbeddingModel embModel = AgentBase.getEmbeddingModel();
        // Without a model, both vector and hybrid become exact, so lexical search still answers.
        if (embModel == null && (searchType.equals("vector") || searchType.equals("hybrid"))) {
            ReApp.debug("WARN: embedding 模型不可用，自动降级为精确检索");
            searchType = "exact";
        }

        List<SearchChunkResult> merged;
        switch (searchType) {
            case "vector":
                // Merging with an empty lexical list still deduplicates, trims to five and builds
                // previews.
                merged = mergeResults(embeddingSearch(finalQuery, SEARCH_TOP_K_EMB), new ArrayList<>(), SEARCH_TOP_K_FINAL);
                break;
            case "exact":
                merged = new ArrayList<>();
                List<SearchChunkResult> lexicalExact = lexicalSearch(finalQuery, SEARCH_TOP_K_LEX);
                return mergeResults(merged, lexicalExact, SEARCH_TOP_K_FINAL);
            case "hybrid":
            default:
                List<SearchChunkResult> embResults = embeddingSearch(finalQuery, SEARCH_TOP_K_EMB);
                List<SearchChunkResult> lexResults = lexicalSearch(finalQuery, SEARCH_TOP_K_LEX);
                return mergeResults(embResults, lexResults, SEARCH_TOP_K_FINAL);
        }

        return merged;
    }

    /**
     * 同步获取单个 chunk 的完整内容（供 tool 调用后精读使用）。
     */
    public ChunkInfo getChunkInfo(String fileId, int chunkIndex) {
        // Returns null when no chunk matches the fileId and index.
        ensureChunkIndex();
        Chunk c = findChunk(fileId, chunkIndex);
        if (c == null) return null;
        return new ChunkInfo(c.fileName, c.fileId, c.chunkIndex, c.startOffset, c.endOffset, c.content);
    }

    public static class ChunkInfo {
        public final String fileName;
        public final String fileId;
        public final int chunkIndex;
        public final int startOffset;  // inclusive
        public final int endOffset;    // exclusive
        public final String content;

        public ChunkInfo(String fileName, String fileId, int chunkIndex, int startOffset, int endOffset, String content) {
            this.fileName = fileName;
            this.fileId = fileId;
            this.chunkIndex = chunkIndex;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.content = content;
        }
    }

    @Tool({
            "读取指定文件指定 chunk 的完整内容（用于 searchCaseMaterial 命中后的精读）。",
            "参数：fileId（文件绝对路径，由 searchCaseMaterial 结果提供）、chunkIndex（chunk 序号）。",
            "返回该 chunk 完整正文及元信息。若仍需更大范围，再调用 readFileContent(fileName, start, end)。"
    })
    public String readChunk(String fileId, int chunkIndex) {
        ReApp.debug("INFO: Tool Call - readChunk | fileId=" + fileId + " | chunkIndex=" + chunkIndex);
        ensureChunkIndex();
        // A negative index or an empty index is rejected before searching the chunk list.
        if (chunkIndex < 0 || this.chunkIndex == null || this.chunkIndex.isEmpty()) {
            return "案件材料为空或参数无效。请先使用 searchCaseMaterial(query) 检索。";
        }

        Chunk c = findChunk(fileId, chunkIndex);
        if (c == null) {
            return "未找到 fileId=" + fileId + " chunkIndex=" + chunkIndex
                    + " 的片段。请用 searchCaseMaterial(query) 重新检索。";
        }

        // Returns the whole chunk with its original offsets so the agent can widen the range with
        // readFileContent.
        return "【Chunk 元信息】\n"
                + "文件名称: " + c.fileName + "\n"
                + "fileId: " + c.fileId + "\n"
                + "chunkIndex: " + c.chunkIndex + "\n"
                + "原文范围: [" + c.startOffset + ", " + c.endOffset + ")\n"
                + "chunk长度: " + c.content.length() + " 字\n\n"
                + "【内容】\n" + c.content;
    }

    /**
     * Embedding 向量检索：对 query 做 embedding，与所有 chunk embedding 计算余弦相似度。
     * 若某 chunk 无 embedding（AI 不可用），跳过。
     */
    private List<SearchChunkResult> embeddingSearch(String query, int topK) {
        // Returns an empty list when no model is available or the query cannot be embedded,
        // leaving hybrid results to the lexical path.
        List<SearchChunkResult> results = new ArrayList<>();
        EmbeddingModel embModel = AgentBase.getEmbeddingModel();
        if (embModel == null) {
            ReApp.debug("WARN: embedding 模型不可用，跳过向量检索");
            return results;
        }
        Embedding queryEmb;
        try {
            queryEmb = embModel.embed(query).content();
        } catch (Exception e) {
            ReApp.debug("WARN: embed query 失败: " + e.getMessage());
            return results;
        }
        for (Chunk c : chunkIndex) {
            if (c.embedding == null) continue;
            try {
                // Any exception from the similarity call drops only that chunk.
                double sim = CosineSimilarity.between(queryEmb, c.embedding);
                if (sim < EMB_MIN_SIMILARITY) continue;
                SearchChunkResult r = new SearchChunkResult(c);
                r.score = sim;
                r.source = "embedding";
                results.add(r);
            } catch (Exception ignored) {}
        }
        // Sorted by similarity descending and trimmed to topK; hitOffset stays -1, so previews
        // show the chunk start unless lexical also hits.
        results.sort(Comparator.comparingDouble((SearchChunkResult r) -> r.score).reversed());
        return results.size() > topK ? new ArrayList<>(results.subList(0, topK)) : results;
    }

    /**
     * Lexical 词法检索。
     * 1) 精确短语命中：score = 1.0，hitOffset 记录命中位置。
     * 2) 次级近似：query 拆分为 2-gram + 分隔词，按命中比例算 score（0 ~ 0.5）。
     */
    private List<SearchChunkResult> lexicalSearch(String query, int topK) {
        // Scores each chunk independently: an exact phrase hit scores 1.0, otherwise the share of
        // secondary terms found is scaled into (0, 0.5].
        List<String> secondaryTerms = extractSecondaryTerms(query);
        List<SearchChunkResult> results = new ArrayList<>();
        for (Chunk c : chunkIndex) {
            // Case-sensitive substring search; its position becomes the preview centre.
            int idx = c.content.indexOf(query);
            if (idx >= 0) {
                SearchChunkResult r = new SearchChunkResult(c);
                r.score = 1.0;
                r.source = "lexical";
                r.hitOffset = idx;
                results.add(r);
                continue;
            }
            if (secondaryTerms.isEmpty()) continue;
            int matched = 0;
            int minIdx = -1;
            for (String term : secondaryTerms) {
                int p = c.content.indexOf(term);
                if (p >= 0) {
                    matched++;
                    // The earliest position of any matched term is kept as the preview centre.
                    if (minIdx < 0 || p < minIdx) minIdx = p;
                }
            }
            if (matched == 0) continue;
            // Example: for 借款金额 the terms are 借款, 款金, 金额 and the whole string, four in all; a
            // chunk containing only 借款 and 金额 scores 0.5 * 2/4 = 0.25.
            double score = 0.5 * ((double) matched / secondaryTerms.size());
            SearchChunkResult r = new SearchChunkResult(c);
            r.score = score;
            r.source = "lexical";
            r.hitOffset = minIdx;
            results.add(r);
        }
        results.sort(Comparator.comparingDouble((SearchChunkResult r) -> r.score).reversed());
        return results.size() > topK ? new ArrayList<>(results.subList(0, topK)) : results;
    }

    /** 从 query 提取 2-gram 与分隔短语作为次级近似检索 term。 */
    private List<String> extractSecondaryTerms(String query) {
        // Builds a duplicate-free ordered list of terms from two sources.
        List<String> terms = new ArrayList<>();
        // 2-gram
        String cjk = query.replaceAll("[^\\u4e00-\\u9fa5]", "");
        if (cjk.length() >= 3) {
            for (int i = 0; i + 2 <= cjk.length(); i++) {
                String bg = cjk.substring(i, i + 2);
                if (!terms.contains(bg)) terms.add(bg);
            }
        }
        // 空白/标点分隔的非空段（英文词、数字等）
        String[] segs = query.split("[\\s\\p{Punct}，。；：、！？“”‘’（）【】《》]+");
        for (String s : segs) {
            if (s.length() >= 2 && !terms.contains(s)) terms.add(s);
        }
        return terms;
    }

    /** 合并 embedding + lexical 两路结果，chunk 去重；命中双方取最高 score 并标记 hybrid。 */
    private List<SearchChunkResult> mergeResults(List<SearchChunkResult> emb, List<SearchChunkResult> lex, int topK) {
        // Keys are fileId plus chunkIndex; embedding results go in first, and insertion order is
        // kept by the LinkedHashMap and by the stable sort on equal scores.
        Map<String, SearchChunkResult> map = new LinkedHashMap<>();
        for (SearchChunkResult r : emb) {
            map.put(r.fileId + "|" + r.chunkIndex, r);
        }
        for (SearchChunkResult r : lex) {
            String key = r.fileId + "|" + r.chunkIndex;
            SearchChunkResult exist = map.get(key);
            if (exist == null) {
                map.put(key, r);
            } else {
                // A chunk found by both paths keeps the larger score and takes the lexical hit
                // position, since embedding results never set one.
                exist.source = "hybrid";
                if (r.score > exist.score) exist.score = r.score;
                if (r.hitOffset >= 0) exist.hitOffset = r.hitOffset;
            }
        }
        List<SearchChunkResult> merged = new ArrayList<>(map.values());
        merged.sort(Comparator.comparingDouble((SearchChunkResult r) -> r.score).reversed());
        // Only the top five after sorting get previews, so lower results cost no preview work.
        if (merged.size() > topK) merged = new ArrayList<>(merged.subList(0, topK));
        // 构建 preview
        for (SearchChunkResult r : merged) {
            Chunk c = findChunk(r.fileId, r.chunkIndex);
            r.preview = c == null ? "" : buildPreview(c, r.hitOffset);
        }
        return merged;
    }

    /**
     * 构建 preview：
     * - 有明确命中：取命中位置前后各 PREVIEW_RADIUS 字，前后截断标注 "..."。
     * - 无命中：取 chunk 前 PREVIEW_FALLBACK_LEN 字。
     */
    private String buildPreview(Chunk c, int hitOffset) {
        // Example: a 500-character chunk with hitOffset 300 yields "..." plus [100, 500) and no
        // trailing marker; with hitOffset 50 it yields [0, 250) plus "...".
        String s = c.content;
        int len = s.length();
        // No usable hit position gives the first 400 characters, with "..." only when the chunk is
        // longer.
        if (hitOffset < 0 || hitOffset >= len) {
            return len > PREVIEW_FALLBACK_LEN ? s.substring(0, PREVIEW_FALLBACK_LEN) + "..." : s;
        }
        int start = Math.max(0, hitOffset - PREVIEW_RADIUS);
        int end = Math.min(len, hitOffset + PREVIEW_RADIUS);
        StringBuilder sb = new StringBuilder();
        if (start > 0) sb.append("...");
        sb.append(s.substring(start, end));
        if (end < len) sb.append("...");
        return sb.toString();
    }

    /**
     * Linear scan over all chunks of all files; a negative index or an unbuilt index returns null.
     */
    private Chunk findChunk(String fileId, int chunkIndex) {
        if (chunkIndex < 0 || this.chunkIndex == null) {
            return null;
        }
        for (Chunk c : this.chunkIndex) {
            if (c.fileId.equals(fileId) && c.chunkIndex == chunkIndex) return c;
        }
        return null;
    }

    // ===== IO utility =====
    private static String readString(File f) {
        // Reads the whole file with a single read into a buffer sized to the file length and
        // decodes it as UTF-8; any error returns "".
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int read = fis.read(buf);
            if (read <= 0) return "";
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Errors are swallowed, so a failed cache write only means the embeddings are recomputed on a
     * later build.
     */
    private static void writeString(File f, String content) {
        try {
            if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // silent
        }
    }
}
