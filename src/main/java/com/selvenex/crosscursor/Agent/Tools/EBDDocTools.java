/*
 * Exposes two LLM tools for form-style legal documents. The first ranks locally stored templates
 * by the cosine similarity between the embedding of each template name and the embedding of the
 * user's request. The second loads a named template, flattens its nested structure into '#'-joined
 * field keys, and waits for the key-point confirmation panel to hand back confirmed points. It
 * then has a DocFillAgent fill the fields one first-level group at a time and writes the answers
 * back into the template. The LLM answers by numeric ID, and each ID is mapped back to the field
 * at that position in the list that was sent, so the list sent and the list read back must stay
 * identical. Template-name embeddings are kept in a static concurrent cache shared by every
 * instance.
 */
package com.selvenex.crosscursor.Agent.Tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocFillAgent;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocGenAgentContext;
import com.selvenex.crosscursor.Agent.LLM.DocGen.FieldFilterAgent;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawSearchTools;
import com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.Bean.ScoredTitle;
import com.selvenex.crosscursor.Bean.EBD.EBDData;
import com.selvenex.crosscursor.Bean.EBD.EBDDocInfo;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel1Item;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel2Item;
import com.selvenex.crosscursor.Bean.EBD.FormItem;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.FieldType;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.Agent.FraAgentChat;
import com.selvenex.crosscursor.Fragment.Agent.Panel.KeyPointConfirmPanel;
import com.selvenex.crosscursor.Helper.EBDDataManager;
import com.selvenex.crosscursor.Helper.EBDDataUpdater;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.store.embedding.CosineSimilarity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Holds the user's text, the file prompt text and the file map for one conversation turn; every
 * DocFillAgent and FieldFilterAgent built here gets a FileTools over the same file map.
 */
public class EBDDocTools {
    /**
     * Raw user input; most prompts below append filePromptInfo directly after it with no
     * separator.
     */
    private final String input_text;
    private final String filePromptInfo;

    // 为 EBD 模板标题缓存 Embedding：key=模板 name, value=Embedding
    private static final Map<String, Embedding> ebdEmbeddingsCache = new java.util.concurrent.ConcurrentHashMap<>();

    // 内部使用的 fileObjectsMap（必传）
    private final Map<String, File> fileObjectsMap;

    /**
     * 构造函数：接受文件对象映射和输入信息
     */
    public EBDDocTools(Map<String, File> fileObjectsMap, String input_text, String filePromptInfo) {
        // The map reference is stored as given, so later FileTools instances see the caller's map.
        this.fileObjectsMap = fileObjectsMap;
        this.input_text = input_text;
        this.filePromptInfo = filePromptInfo;
    }

    /**
     * Returns at most 5 template names, best match first; returns an empty list when no template
     * data exists even after one synchronous fetch.
     */
    @Tool("查询本地可用的要素式法律文书列表。根据用户需求关键词进行向量相似度预筛选，返回最匹配的模板列表。")
    public List<String> listAvailableEBD(String userRequirements) {
        DocGenAgentContext.markToolInvoked();
        ReApp.debug("INFO: Tool Call - listAvailableEBD | userRequirements=" + userRequirements);
        
        // 1. 获取EBD数据
        List<EBDDocInfo> ebdList = EBDDataManager.getEBDData();
        // A sync fetch is tried only when the cached list is missing or empty, and the list is
        // re-read only if the fetch reports success.
        if ((ebdList == null || ebdList.isEmpty()) && EBDDataManager.fetchEBDDataSync()) {
            ebdList = EBDDataManager.getEBDData();
        }
        if (ebdList == null || ebdList.isEmpty()) {
            ReApp.debug("INFO: Tool Result - listAvailableEBD | Empty");
            return new ArrayList<>();
        }
        
        // 2. 向量相似度预筛选：对EBD模板标题进行向量化，与用户请求语义相似度对比
        List<EBDDocInfo> filteredList = filterEBDTemplatesByEmbedding(ebdList, userRequirements, 5);
        
        // 3. 提取 name 字段
        List<String> names = filteredList.stream()
                .map(EBDDocInfo::getName)
                .collect(Collectors.toList());
        
        // Logs the count after filtering against the total number of templates, which shows how
        // much the top-5 cut removed.
        ReApp.debug("INFO: Tool Result - listAvailableEBD | Filtered Count: " + names.size() + " from " + ebdList.size());
        return names;
    }

    /**
     * 使用向量相似度预筛选 EBD 模板（仅对标题进行向量化，不解析 struct-json）
     * @param ebdList 所有 EBD 模板列表
     * @param userRequirements 用户请求关键词
     * @param topK 返回前 K 个最相似的模板
     * @return 按相似度排序的前 K 个模板
     */
    private List<EBDDocInfo> filterEBDTemplatesByEmbedding(List<EBDDocInfo> ebdList, String userRequirements, int topK) {
        // Outcomes: an empty input gives an empty list; a blank request, a missing embedding model
        // or any failure outside the per-template loop gives the first topK templates in stored
        // order; otherwise it gives up to topK templates ranked by descending cosine similarity of
        // their names.
        if (ebdList == null || ebdList.isEmpty()) {
            return new ArrayList<>();
        }
        // A blank request gives nothing to compare against, so no embedding call is made and the
        // stored order is kept.
        if (userRequirements == null || userRequirements.trim().isEmpty()) {
            return ebdList.stream().limit(topK).collect(Collectors.toList());
        }

        try {
            // 1. 获取 Embedding 模型
            EmbeddingModel embeddingModel = AgentBase.getEmbeddingModel();
            // With no model configured, the result still has the requested size limit, so callers
            // see the same shape of result.
            if (embeddingModel == null) {
                ReApp.debug("WARN: Embedding model not available, returning first " + topK + " templates");
                return ebdList.stream().limit(topK).collect(Collectors.toList());
            }

            // 2. 对用户请求文本进行向量化
            Embedding userEmbedding = embeddingModel.embed(userRequirements).content();

            // 3. 计算每个 EBD 模板标题的余弦相似度
            List<ScoredTitle> scored = new ArrayList<>();
            for (EBDDocInfo item : ebdList) {
                try {
                    // Embeddings are cached by template name across calls and instances, so each
                    // name is embedded once per process; a name whose embedding throws is not
                    // cached and is tried again on the next call. A null name makes
                    // ConcurrentHashMap throw, and the inner catch skips that entry.
                    Embedding titleEmbedding = ebdEmbeddingsCache.get(item.getName());
                    if (titleEmbedding == null) {
                        titleEmbedding = embeddingModel.embed(item.getName()).content();
                        ebdEmbeddingsCache.put(item.getName(), titleEmbedding);
                    }
                    // Scores fall in [-1, 1]. Sorting below puts the highest score first, and
                    // equal scores keep list order because List.sort is stable.
                    double score = CosineSimilarity.between(userEmbedding, titleEmbedding);
                    scored.add(new ScoredTitle(item.getName(), score));
                } catch (Exception e) {
                    ReApp.debug("WARN: Failed to embed EBD template: " + item.getName() + ", error: " + e.getMessage());
                    // 跳过无法向量化的条目
                }
            }

            // 4. 按相似度降序排序
            scored.sort((a, b) -> Double.compare(b.score, a.score));

            // 5. 构建名称到模板的映射
            Map<String, EBDDocInfo> nameToTemplate = new HashMap<>();
            // If two templates share a name, the later one wins here, so every score for that name
            // resolves to the same template object.
            for (EBDDocInfo item : ebdList) {
                nameToTemplate.put(item.getName(), item);
            }

            // 6. 返回前 K 个模板
            List<EBDDocInfo> result = new ArrayList<>();
            // Example: with topK=5 and only 3 templates scored (others failed to embed), the loop
            // runs 3 times and returns 3 templates.
            for (int i = 0; i < Math.min(topK, scored.size()); i++) {
                EBDDocInfo template = nameToTemplate.get(scored.get(i).title);
                if (template != null) {
                    result.add(template);
                }
            }

            return result;

        } catch (Exception e) {
            // Reached when embedding the user's request itself fails; the caller then gets the
            // first topK templates, unranked.
            e.printStackTrace();
            // 如果向量化失败，返回前 K 个模板
            return ebdList.stream().limit(topK).collect(Collectors.toList());
        }
    }

    /**
     * Blocks the calling tool thread until the confirmation panel's callback finishes the whole
     * fill, then returns a message for the chat; template lookup failure returns a hint listing up
     * to 8 known names instead.
     */
    @Tool("撰写要素式法律文书。参数 docType 为文书名称（如'民事起诉状（民间借贷纠纷）'），userRequirements为用户需求。")
    public String writeEBDDoc(String docType) {
        DocGenAgentContext.markToolInvoked();
        ReApp.debug("INFO: Tool Result - writeEBDDoc ");
        postStatus("正在加载文书模板...");

        // 1. 根据 EBD 名称获取完整结构
        EBDData ebdStruct = EBDDataManager.getEBDByName(docType);

        // Handles a template list that has not loaded yet: one synchronous fetch, then a second
        // lookup by the same name.
        if (ebdStruct == null) {
            // 尝试重新拉取一次（可能在 Tool 执行时刚好未加载）
            postStatus("模板未找到，正在从服务器获取...");
            if (EBDDataManager.fetchEBDDataSync()) {
                ebdStruct = EBDDataManager.getEBDByName(docType);
            }
        }

        // Candidates come from the current template list in stored order and skip null names; the
        // message tells the model whether any template exists at all.
        if (ebdStruct == null) {
            postStatus("Template not found");
            ReApp.debug("INFO: Tool Result - writeEBDDoc | Template not found: " + docType);
            // 返回带有候选模板提示的错误信息，帮助前端或上层决策
            List<String> candidates = EBDDataManager.getEBDData().stream()
                    .map(EBDDocInfo::getName)
                    .filter(Objects::nonNull)
                    .limit(8)
                    .collect(Collectors.toList());
            StringBuilder builder = new StringBuilder();
            builder.append("未找到该文书模板：").append(docType).append("。请确认文书名称是否正确。");
            if (candidates.isEmpty()) {
                builder.append("（当前本地无可用模板数据）");
            } else {
                builder.append("当前可用模板示例：").append(String.join("、", candidates));
            }
            return builder.toString();
        }

        // 2.每个字段：key = xxx#yyy(类型),value=zzzzzzzzzzzz
        // 2.1 解析 EBD 完整结构，得到所有字段推荐（key+类型）
        postStatus("正在解析文书字段结构...");
        // Field keys are computed before the panel opens and captured by the callback, so the fill
        // uses the structure as it was at this point.
        List<FieldInfo> allFields = generateFieldInfoListFromEBD(ebdStruct);

        // 3. 提取并确认关键要点
        postStatus("正在分析并提取要点...");
        // The future bridges the panel's asynchronous callback to this method's synchronous
        // return; get() below has no timeout, so the tool returns only after the callback
        // completes it.
        CompletableFuture<String> future = new CompletableFuture<>();
        // A final copy is needed because ebdStruct is reassigned above and the lambda can only
        // capture effectively final locals.
        final EBDData resolvedStruct = ebdStruct;

        // 调用 KeyPointConfirmPanel，通过回调获取生成的 JSON（格式：{"keyPoints":[...]}）
        KeyPointConfirmPanel.showKeyPointConfirmPanel(input_text + filePromptInfo, fileObjectsMap, generatedJson -> {
            try {
                // generatedJson 是 KeyPointConfirmPanel 生成的 JSON 格式：{"keyPoints":[{"k":"...","v":"..."}]}
                // 将 JSON 格式转换为文本格式
                String listOfKeyPoint = formatKeyPointsToText(generatedJson);

                // 4. 预填充各相关表单项内容（dataMap）
                Map<String, String> dataMap = fillDataMapWithLLM(docType, input_text, filePromptInfo, listOfKeyPoint, allFields);

                postStatus("正在组装文书内容...");
                // 5. 结构化填充
                EBDDataUpdater.applyResultMapToEBDData(resolvedStruct, dataMap);

                String ebd_result = "已为您打开 '" + docType + "' 文书填写窗口。请您在窗口中核对并完善细节，最后点击生成文书。";
                ReApp.debug("INFO: Tool Result - writeEBDDoc | Success");
                
                // The filled structure is serialized into a static field on AgentBase, so the last
                // generated document stays reachable after this call returns.
                AgentBase.lastEBDData = JSON.toJSONString(resolvedStruct);
                
                // Completing here releases the future.get() call that is blocking the tool thread.
                future.complete(ebd_result);
            } catch (Exception e) {
                // Any failure inside the callback still completes the future with an error text,
                // so the waiting tool thread is released instead of blocking.
                e.printStackTrace();
                postStatus("文书生成失败");
                future.complete("文书生成失败: " + e.getMessage());
            }
        });

        try {
            // Waits for the callback; an interrupt or execution exception falls to the catch and
            // becomes the returned error text.
            String finalResult = future.get();
            ReApp.debug("INFO: Tool Result - writeEBDDoc | Result: " + finalResult);
            return finalResult;
        } catch (Exception e) {
            e.printStackTrace();
            return "执行出错：" + e.getMessage();
        }
    }

    /**
     * Status lines go out as AgentStatusEvent on the app event bus, so the UI can show progress
     * without a direct reference.
     */
    private static void postStatus(String message) {
        ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, message));
    }

    /**
     * Flattens the template into '#'-joined keys: level 1 "G", level 2 "G#I", alternative "G#I#A",
     * form items appended below either, e.g. "G#I#A#F". Entries are collected in a TreeMap, so the
     * returned list is in sorted key order, and a parent key always sorts before its children.
     */
    public List<FieldInfo> generateFieldInfoListFromEBD(EBDData ebdData) {
        List<FieldInfo> allKeyList = new ArrayList<>();
        // A TreeMap also means a later put with the same key replaces the earlier FieldInfo.
        Map<String, FieldInfo> all_map = new TreeMap<>(); // 使用 TreeMap 保证 key 有序

        for (EBDLevel1Item num1Obj : ebdData.getEbdLevel1Items()) {
            String groupKey = num1Obj.getGroup_name();

            // 存储 1 级字段
            String desc = num1Obj.getNote();
            // Only level-1 entries can carry the required marker, set when the item has a summary;
            // the filter below detects it by text.
            if (num1Obj.getSummary() != null) desc += "[*必填]";
            
            // This group and all its subitems are left out of the field list, so the LLM is never
            // asked to fill them.
            if ("对纠纷解决方式的意愿".equals(groupKey)){
                continue;
            }
            
            // Level-1 and level-2 entries are always typed Text here, whatever their children look
            // like.
            all_map.put(groupKey, new FieldInfo(groupKey, FieldType.Text, desc));

            for (EBDLevel2Item num2Obj : num1Obj.getGroup_subitems()) {
                String subkey = num2Obj.getItem_name();
                // Level-2 keys are prefixed with the group name so that identical item names in
                // different groups stay distinct.
                String fullSubKey = String.format("%s#%s", groupKey, subkey);

                // 存储 2 级字段
                all_map.put(fullSubKey, new FieldInfo(fullSubKey, FieldType.Text, num2Obj.getNote()));

                // 处理 alternatives
                if (num2Obj.getAlternatives() != null && !num2Obj.getAlternatives().isEmpty()) {
                    // Each alternative becomes an Options field, so it is kept by the filter below
                    // even when it has children; its form items hang under the alternative's own
                    // key.
                    for (EBDLevel2Item sub_num2_obj : num2Obj.getAlternatives()) {
                        String alt_subkey = sub_num2_obj.getItem_name();
                        String alt_full_subkey = String.format("%s#%s", fullSubKey, alt_subkey);
                        all_map.put(alt_full_subkey, new FieldInfo(alt_full_subkey, FieldType.Options, sub_num2_obj.getNote()));
                        // 递归添加该选项下的所有子级字段（form_items 树）
                        collectFormItems(all_map, alt_full_subkey, sub_num2_obj.getFormItems());
                    }
                }

                // 递归添加该二级下的所有子级字段（form_items 树）
                collectFormItems(all_map, fullSubKey, num2Obj.getFormItems());
            }
        }

        // 过滤掉有子级、但既非必填又非选项/复选框类型的字段
        for (Map.Entry<String, FieldInfo> entry : all_map.entrySet()) {
            // Keeps a field unless it has descendants and is neither required nor an
            // option/checkbox; containers whose only job is grouping are dropped so the LLM is
            // asked about leaves.
            String key = entry.getKey();
            FieldInfo fi = entry.getValue();

            boolean hasSubField = false;
            for (String otherKey : all_map.keySet()) {
                // The "#" suffix stops a key "AB" from counting as a child of "A"; the scan over
                // all keys makes this check quadratic in the number of fields.
                if (!key.equals(otherKey) && otherKey.startsWith(key + "#")) {
                    hasSubField = true;
                    break;
                }
            }

            // 判断必填标签
            boolean isRequired = fi.note != null && fi.note.contains("[*必填]");
            // 特殊类型始终保留
            boolean isSpecialType = fi.type == FieldType.Options || fi.type == FieldType.CheckBoxs;

            // 保留条件：无子字段 或 必填 或 是选项/复选框类型
            if (!hasSubField || isRequired || isSpecialType) {
                // Added in TreeMap order, which is the order later used for section grouping and
                // prompt IDs.
                allKeyList.add(fi);
            }
        }

        return allKeyList;
    }

    /**
     * 递归收集 EBD.FormItem 树中的三级字段（包括 group/checkboxs 子项）
     */
    private void collectFormItems(Map<String, FieldInfo> all_map, String parentKey, List<FormItem> formItems) {
        // Recurses through form items depth-first; a null or empty list ends that branch.
        if (formItems == null || formItems.isEmpty()) return;
        for (FormItem fi : formItems) {
            String subKey = String.format("%s#%s", parentKey, fi.getName());
            FieldType t = fi.getType();
            // Text items are leaves here: any children they carry are not visited.
            if (t == FieldType.Text) {
                all_map.put(subKey, new FieldInfo(subKey, t, fi.getNote()));
            } else if (t == FieldType.Options || t == FieldType.CheckBoxs) {
                all_map.put(subKey, new FieldInfo(subKey, t, fi.getNote()));
                if (fi.getChildren() != null && !fi.getChildren().isEmpty()) {
                    collectFormItems(all_map, subKey, fi.getChildren());
                }
            } else if (t == FieldType.Group) {
                // Group items are stored with their own type and recursed into; having children
                // and not being Options/CheckBoxs, they are usually dropped by the filter unless
                // required. Unknown types fall through to the branch below and are stored as Text.
                all_map.put(subKey, new FieldInfo(subKey, t, fi.getNote()));
                if (fi.getChildren() != null && !fi.getChildren().isEmpty()) {
                    collectFormItems(all_map, subKey, fi.getChildren());
                }
            } else {
                // 其他类型尽量原样添加为文本字段
                all_map.put(subKey, new FieldInfo(subKey, FieldType.Text, fi.getNote()));
            }
        }
    }

    /**
     * Builds the instruction shown after each field ID: Options and CheckBoxs expect "1" or "0",
     * any other type expects free text; a non-blank note is appended trimmed in full-width
     * parentheses.
     */
    private String getTypeDescription(FieldType type, String note) {
        String desc;
        switch (type) {
            case Options:
            case CheckBoxs:
                desc = "1选中，0不选";
                break;
            case Text:
            default:
                desc = "填写文本";
        }

        if (note != null && !note.trim().isEmpty()) {
            desc += "（" + note.trim() + "）";
        }
        return desc;
    }

    /**
     * 使用 LLM 填充 data_map 中所有字段
     *  @param docType 文书类型
     * @param input_text 用户自己的输入信息
     * @param listOfKeyPoint 关键要点列表
     * @param listOfTreeKey 带类型的字段列表（FieldInfo）
     *
     * @return 填充后的 data_map
     */
    public Map<String, String> fillDataMapWithLLM(String docType, String input_text, String filePromptInfo, String listOfKeyPoint, List<FieldInfo> listOfTreeKey) {
        // Defaults to stopping when the chat agent is no longer running.
        return fillDataMapWithLLM(docType, input_text, filePromptInfo, listOfKeyPoint, listOfTreeKey, true);
    }

    /**
     * 使用 LLM 填充 data_map 中所有字段
     *  @param docType 文书类型
     * @param input_text 用户自己的输入信息
     * @param listOfKeyPoint 关键要点列表
     * @param listOfTreeKey 带类型的字段列表（FieldInfo）
     * @param checkAgentRunning 是否在执行过程中检查 AI 是否中断（true=检查，false=不检查）
     *
     * @return 填充后的 data_map
     */
    public Map<String, String> fillDataMapWithLLM(String docType, String input_text, String filePromptInfo, String listOfKeyPoint, List<FieldInfo> listOfTreeKey, boolean checkAgentRunning) {
        // Result keys are full field keys; a TreeMap keeps them sorted, and a field with no usable
        // answer is simply absent.
        Map<String, String> data_map2 = new TreeMap<>();

        // Without confirmed key points no LLM call is made and the map comes back empty.
        if (listOfKeyPoint == null || listOfKeyPoint.trim().isEmpty()) {
            return data_map2;
        }


        // One DocFillAgent on the advanced model tier serves every section, with file-reading
        // tools over the same file map.
        try {
            // 创建 DocFillAgent 实例（包含文件工具）
            DocFillAgent docFillAgent = AiServices.builder(DocFillAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                    .tools(new FileTools(fileObjectsMap))
                    .build();

            // --- 按一级字段分多次调用 LLM 填写 ---

            // 收集所有的一级字段（取 key 中第一个#之前的部分）
            Set<String> level1Fields = new LinkedHashSet<>();
            // The section name is the text before the first '#'; a key with no '#' is its own
            // section, and a key starting with '#' also stays whole because idx must be above 0.
            // First-seen order is kept, which follows the sorted field list.
            for (FieldInfo fi : listOfTreeKey) {
                String k = fi.key;
                int idx = k.indexOf('#');
                String level1Key = idx>0? k.substring(0, idx) : k;
                level1Fields.add(level1Key);
            }

            // 分一级字段多次调用
            int totalSections = level1Fields.size();
            int currentSection = 0;
            for (String level1Key : level1Fields) {
                // 检查是否已停止（仅当 checkAgentRunning=true 时）
                if (checkAgentRunning && !FraAgentChat.isAgentRunning) {
                    // Checked before each section, so a stop returns the values already filled for
                    // earlier sections.
                    postStatus("已停止（用户中断文书填写）");
                    return data_map2;
                }
                
                currentSection++;
                postStatus("正在分析填写第 " + currentSection + "/" + totalSections + " 部分：" + level1Key + "...");
                
                // 筛选该一级字段下的所有子项
                List<FieldInfo> sectionFields = new ArrayList<>();
                // Takes the section key itself and every key under "section#"; the '#' keeps
                // section "A" from taking "AB#x".
                for (FieldInfo fi : listOfTreeKey) {
                    if (fi.key.startsWith(level1Key + "#") || fi.key.equals(level1Key)) {
                        sectionFields.add(fi);
                    }
                }
                
                // 构建该部分的 LLM 请求
                StringBuilder sectionReq = new StringBuilder();
                sectionReq.append("【文书类型】\n").append(docType).append("\n\n");
                
                // 针对当事人信息，筛选与本案相关的当事人字段
                if (level1Key.contains("当事人信息")) {
                    // The party filter replaces the section list, so the IDs in the prompt and the
                    // ID-to-key mapping below both use the filtered list.
                    List<FieldInfo> filteredFields = filterPartyFields(sectionFields, docType, listOfKeyPoint, input_text+filePromptInfo);
                    sectionFields = filteredFields;
                }
                
                // 针对理由字段，提前进行法条搜索并补充进提示词
                if (level1Key.contains("理由")) {
                    // Law search runs once for each section whose name contains the reasoning
                    // word, using the user text plus the file prompt.
                    sectionReq.append("\n【可能用到的法律条文】\n");
                    String lawResults = LawSearchTools.searchLawAuto(input_text+filePromptInfo);
                    sectionReq.append(lawResults).append("\n\n");
                }
                
                // Prompt order: document type, optional law text, confirmed key points, raw user
                // input, then the numbered field list the answers must reference.
                sectionReq.append("【用户已经确认正确的关键要点】\n")
                        .append(listOfKeyPoint).append("\n\n")
                        .append("【用户输入信息】\n")
                        .append(input_text).append(filePromptInfo).append("\n\n")
                        .append("【待填写字段列表（ID映射）】\n")
                        .append(formatFieldList(sectionFields)).append("\n\n")
                ;

                // 调用 LLM 填充该部分
                String doc_result = docFillAgent.handle(sectionReq.toString());

                // 解析输出结果并更新 data_map2
                try {
                    // 尝试从 LLM 响应中提取 JSON 内容
                    String jsonStr = TextHelper.extractJsonFromResponse(doc_result);
                    
                    // An empty extraction means no JSON was found, and this section adds nothing
                    // to the map.
                    if (!jsonStr.isEmpty()) {
                        JSONArray resultList = JSON.parseArray(jsonStr);
                        Map<Integer, String> idValueMap = parseIdValueResponse(resultList);

                        // 将 ID-value 映射转换为字段 key 映射表
                        for (int i = 0; i < sectionFields.size(); i++) {
                            // ID i refers to sectionFields.get(i). Example: fields [G, G#I] and
                            // reply [{"id":1,"value":" x "}] give G#I="x" and a warning for ID 0;
                            // IDs outside the list are never read.
                            String key = sectionFields.get(i).key;
                            String value = idValueMap.get(i);
                            if (value != null) {
                                data_map2.put(key, value.trim());
                            } else {
                                ReApp.debug("WARN: No value found for field ID " + i + ", field: " + key);
                            }
                        }
                    } else {
                        ReApp.debug("WARN: No valid JSON found in response for category: " + level1Key);
                    }
                } catch (Exception ex) {
                    // A bad reply only loses this section; the loop continues with the next one.
                    ReApp.debug("WARN: Failed to parse DocFillAgent response as JSON for category " + level1Key + ", error: " + ex.getMessage());
                    ReApp.debug("WARN: Raw response: " + doc_result);
                    // 继续处理下一个分类，不中断
                }
            }

        } catch (Exception e) {
            // Failures outside the per-section parse, such as building the agent or calling the
            // LLM, stop the loop and return what was filled so far.
            e.printStackTrace();
            ReApp.debug("WARN: DocFillAgent fill dataMap failed, error: " + e.getMessage());
        }

        return data_map2;
    }

    /**
     * 解析 LLM 返回的 ID-value 格式响应
     * 预期格式: [{"id": 0, "value": "..."}, {"id": 1, "value": "1"}, ...]
     * 返回 Map<idx, value>
     */
    private Map<Integer, String> parseIdValueResponse(com.alibaba.fastjson.JSONArray resultList) {
        // Each element needs "id" and "value"; fastjson's getIntValue yields 0 for a missing id,
        // and a repeated id keeps the last value. Elements that are not objects throw and are
        // skipped.
        Map<Integer, String> idValueMap = new HashMap<>();
        if (resultList == null) { return idValueMap; }
        
        for (int i = 0; i < resultList.size(); i++) {
            try {
                JSONObject item = resultList.getJSONObject(i);
                int id = item.getIntValue("id");
                String value = item.getString("value");
                idValueMap.put(id, value);
            } catch (Exception ex) {
                ReApp.debug("WARN: Failed to parse ID-value item at index " + i + ", error: " + ex.getMessage());
                // 继续处理下一项，不中断
            }
        }
        return idValueMap;
    }

    /**
     * 将 KeyPointConfirmPanel 生成的 JSON 格式转换为文本格式
     * JSON 格式: {"keyPoints":[{"k":"key","v":"value"},...]}
     * 文本格式: key：value
     */
    private String formatKeyPointsToText(String jsonStr) {
        // Example: {"keyPoints":[{"k":"a","v":"1"},{"k":"b","v":"2"}]} becomes "a：1\nb：2" with no
        // trailing newline; any parse error, including a missing keyPoints array, returns the
        // input unchanged.
        try {
            JSONObject obj = JSON.parseObject(jsonStr);
            com.alibaba.fastjson.JSONArray keyPointsArray = obj.getJSONArray("keyPoints");
            
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < keyPointsArray.size(); i++) {
                JSONObject kp = keyPointsArray.getJSONObject(i);
                String key = kp.getString("k");
                String value = kp.getString("v");
                sb.append(key).append("：").append(value);
                if (i < keyPointsArray.size() - 1) {
                    sb.append("\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            ReApp.debug("WARN: Failed to format keyPoints, error: " + e.getMessage());
            return jsonStr; // 如果解析失败，返回原始 JSON
        }
    }



    /**
     * Lets an LLM choose which third-level party categories ("section#party#role") apply, then
     * keeps only fields inside or above the chosen categories. Any failure, an empty reply or no
     * valid index returns the list unfiltered.
     */
    private List<FieldInfo> filterPartyFields(List<FieldInfo> sectionFields, String docType, String listOfKeyPoint, String input_text) {
        try {
            // 从字段列表中提取含两个#符号的字段作为类别
            Set<String> categories = new LinkedHashSet<>();
            for (FieldInfo field : sectionFields) {
                String key = field.key;
                // 检查key中#的个数，确保是含两个#的字段
                if (key.length() - key.replace("#", "").length() == 2) {
                    categories.add(key);
                }
            }
            
            if (categories.isEmpty()) {
                return sectionFields; // 如果没有找到任何类别，返回原始字段列表
            }
            
            // 构建类别列表字符串，带索引（每行一个）
            StringBuilder categoryListBuilder = new StringBuilder();
            // The list fixes index order, so "[i]" in the prompt and categoryArray.get(i) below
            // refer to the same category.
            List<String> categoryArray = new ArrayList<>(categories);
            for (int i = 0; i < categoryArray.size(); i++) {
                categoryListBuilder.append("[").append(i).append("] ").append(categoryArray.get(i)).append("\n");
            }
            String categoryList = categoryListBuilder.toString();
            
            ReApp.debug("INFO: FieldFilterAgent - Categories to select:\n" + categoryList);
            
            // 创建 FieldFilterAgent 实例（包含文件工具）
            FieldFilterAgent fieldFilterAgent = AiServices.builder(FieldFilterAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                    .tools(new FileTools(fileObjectsMap))
                    .build();
            
            // 提示词包含文书类型、已确认要点和输入信息，类别列表单独传入
            String filterPrompt = "文书类型：" + docType + "\n\n" +
                    "用户已经确认的要点：" + listOfKeyPoint + "\n\n" +
                    "输入信息：" + input_text;
            
            // The category list goes as a separate argument from the case prompt; the reply is
            // expected to be a JSON array of indices.
            String llmResponse = fieldFilterAgent.selectFields(filterPrompt, categoryList) ;
            ReApp.debug("INFO: FieldFilterAgent - Result: " + llmResponse);
            
            // 直接解析为类别索引 List<Integer>，并保持返回顺序
            Set<Integer> includeIndices = new LinkedHashSet<>();
            // If the reply is not a JSON array, the fallback splits on ASCII or full-width commas;
            // tokens that do not parse as integers, such as "[0", are dropped.
            if (llmResponse != null && !llmResponse.trim().isEmpty()) {
                try {
                    String jsonStr = TextHelper.extractJsonFromResponse(llmResponse);
                    com.alibaba.fastjson.JSONArray indexArray = com.alibaba.fastjson.JSONArray.parseArray(jsonStr);
                    for (int i = 0; i < indexArray.size(); i++) {
                        Integer idx = indexArray.getInteger(i);
                        if (idx != null) { includeIndices.add(idx); }
                    }
                } catch (Exception e) {
                    ReApp.debug("WARN: FieldFilterAgent JSON parse failed, trying comma format: " + e.getMessage());
                    for (String token : llmResponse.split("[,，]")) {
                        try { includeIndices.add(Integer.parseInt(token.trim())); } catch (NumberFormatException ignore) {}
                    }
                }
            }
            // 规范化：仅保留在合法范围内的索引（保持顺序）
            final int categoryCount = categories.size();
            // Drops indices outside 0..count-1 while keeping the model's order, which also keeps
            // normalizeSelectedThirdLevelIndices from reading past categoryArray.
            includeIndices = includeIndices.stream()
                    .filter(i -> i != null && i >= 0 && i < categoryCount)
                    .collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
            
            if (includeIndices.isEmpty()) {
                ReApp.debug("WARN: FieldFilterAgent - No valid included indices, keep all fields.");
                return sectionFields;
            }

            // 将 includeIndices 规范化：修正明显的类别重叠/矛盾（例如身份证 vs 统一社会信用代码、委托代理人 有/无 等）
            includeIndices = normalizeSelectedThirdLevelIndices(includeIndices, categoryArray, filterPrompt);
            if (includeIndices.isEmpty()) {
                ReApp.debug("WARN: FieldFilterAgent - No indices after normalization, keep all fields.");
                return sectionFields;
            }
            
            // 根据被选中的索引，映射为选中的类别 keys（保持顺序）
            final List<String> finalCategoryArray = categoryArray;
            // Indices are turned back into category keys in selection order; selectedCategory
            // values below are always exactly two-'#' keys.
            Set<String> includedCategoryKeys = includeIndices.stream()
                    .map(finalCategoryArray::get)
                    .collect(java.util.stream.Collectors.toCollection(java.util.LinkedHashSet::new));
            
            ReApp.debug("INFO: FieldFilterAgent - Included fields count: " + includedCategoryKeys.size());
            
            // 根据选中的类别过滤字段列表
            return sectionFields.stream()
                    .filter(field -> {
                        String fieldKey = field.key;
                        
                        // 检查是否在选中的类别中
                        for (String selectedCategory : includedCategoryKeys) {
                            // 完全匹配：直接选择
                            if (fieldKey.equals(selectedCategory)) {
                                return true;
                            }
                            
                            // 前缀匹配：如果该字段是选中类别的子项，则选中（例如选"原告#自然人"时，包含"原告#自然人#姓名"）
                            if (fieldKey.startsWith(selectedCategory + "#")) {
                                // Descendants of a selected category are kept, e.g. choosing
                                // "S#P#R" keeps "S#P#R#F".
                                return true;
                            }
                            
                            // 反向匹配：如果该字段是选中类别的父级，则选中
                            if (selectedCategory.startsWith(fieldKey + "#")) {
                                // Ancestors are kept as well, so "S" and "S#P" survive when
                                // "S#P#R" is chosen; fields under unchosen categories, and
                                // two-level keys of other parties, are dropped.
                                return true;
                            }
                        }
                        return false;
                    })
                    .collect(java.util.stream.Collectors.toList());
            
        } catch (Exception e) {
            // Any exception leaves the party section unfiltered rather than empty.
            ReApp.debug("WARN: FieldFilterAgent failed, error: " + e.getMessage());
            return sectionFields; // 发生错误时返回原始字段列表
        }
    }

    /**
     * 对 FieldFilterAgent 返回的第三级索引选择进行规范化，修复常见的逻辑冲突。
     * - 文本中未出现 第三人 时，移除所有 第三人 类别。
     * - 同一当事人同时选中 自然人 与 法人 类别时，按文本线索保留其一（无明确线索时保留自然人）。
     * - 委托诉讼代理人 的 有/无 同时选中时，按文本是否提及代理人保留其一。
     */
    private Set<Integer> normalizeSelectedThirdLevelIndices(Set<Integer> includeIndices, List<String> categoryArray, String input_text) {
        // Works on a copy in the incoming order; every index has already been range-checked, so
        // categoryArray.get is in bounds.
        Set<Integer> adjusted = new java.util.LinkedHashSet<>(includeIndices);
        if (input_text != null) {
            // Without the third-party word anywhere in the text, every "#第三人#" category is removed
            // even if the model chose it.
            if (!input_text.contains("第三人")) {
                // user is not declaring third party involvement — ensure we don't select any 第三人 categories
                ArrayList<Integer> toRemoveThird = new ArrayList<>();
                for (Integer idx : adjusted) {
                    String category = categoryArray.get(idx);
                    if (category.contains("#第三人#")) toRemoveThird.add(idx);
                }
                toRemoveThird.forEach(adjusted::remove);
            }
            // build maps for party-level selections
            Map<String, Integer> partyCompanyMap = new HashMap<>();
            Map<String, Integer> partyNaturalMap = new HashMap<>();
            Integer agentHas = null;
            Integer agentHasNot = null;
            for (Integer idx : adjusted) {
                String cat = categoryArray.get(idx);
                // With limit -1 trailing empty parts are kept, so a key like "S#P#" still splits
                // into 3 parts; categories always have two '#', so the length check passes for
                // them.
                String[] parts = cat.split("#", -1);
                if (parts.length != 3) continue; // only handle third-level categories
                String party = parts[1];
                String role = parts[2];
                if ("委托诉讼代理人".equals(party)) {
                    if ("有".equals(role)) agentHas = idx;
                    else if ("无".equals(role)) agentHasNot = idx;
                } else {
                    // The natural-person test runs first, so a role naming both kinds counts as
                    // natural; a later index of the same kind for a party overwrites the earlier
                    // one, so only one per kind is tracked.
                    if (role.contains("自然人")) partyNaturalMap.put(party, idx);
                    else if (role.contains("法人")) partyCompanyMap.put(party, idx);
                }
            }

            // For each party, if both natural and company selected, decide based on party section content or prefer natural person
            for (String party : new java.util.HashSet<>(partyNaturalMap.keySet())) {
                Integer nat = partyNaturalMap.get(party);
                Integer comp = partyCompanyMap.get(party);
                if (nat != null && comp != null) {
                    // Clues are searched only in this party's labelled part of the text, falling
                    // back to the whole text when no label is found.
                    String partySection = extractPartySection(input_text, party);
                    boolean hasNaturalClue = containsAny(partySection,
                            "身份证", "公民身份号码", "出生", "性别", "民族", "身份证号");
                    boolean hasCompanyClue = containsAny(partySection,
                            "统一社会信用代码", "法定代表人", "营业执照", "注册号", "组织机构代码",
                            "公司", "有限公司", "有限责任公司", "股份", "集团", "企业");
                    // Decision table: only natural-person clues drop the company category; only
                    // company clues drop the natural one; both or neither drop the company
                    // category.
                    if (hasNaturalClue && !hasCompanyClue) {
                        adjusted.remove(comp);
                    } else if (hasCompanyClue && !hasNaturalClue) {
                        adjusted.remove(nat);
                    } else {
                        // 无明确信息，默认保留自然人
                        adjusted.remove(comp);
                    }
                }
            }

            // 委托诉讼代理人：有/无同时存在时按文本中是否提及委托代理人反推
            if (agentHas != null && agentHasNot != null) {
                // When both agent options are chosen, an agent header or the agent term in the
                // text keeps "有" and drops "无"; otherwise "有" is dropped.
                boolean hasEntrustedAgent = input_text.contains("【代理人信息】") || input_text.contains("委托诉讼代理人");
                if (!hasEntrustedAgent) {
                    // 无委托代理人时，移除“有”
                    adjusted.remove(agentHas);
                } else {
                    // 有委托代理人时，移除“无”
                    adjusted.remove(agentHasNot);
                }
            }
        }

        return adjusted;
    }

    /**
     * Returns true on the first keyword found; null text or a null keyword array gives false, and
     * null or empty keywords are skipped.
     */
    private boolean containsAny(String text, String... keywords) {
        if (text == null || keywords == null) { return false; }
        for (String keyword : keywords) {
            if (keyword == null || keyword.isEmpty()) { continue; }
            if (text.contains(keyword)) { return true; }
        }
        return false;
    }

    /**
     * Returns the text from "party：" or "party:" up to the nearest following label from the fixed
     * list. Example: "原告：X，身份证… 被告：Y公司" with party 原告 yields "原告：X，身份证… ". With no label for the
     * party, the whole text comes back.
     */
    private String extractPartySection(String input_text, String party) {
        if (input_text == null || party == null || party.isEmpty()) { return input_text; }
        int start = input_text.indexOf(party + "：");
        if (start < 0) { start = input_text.indexOf(party + ":"); }
        if (start < 0) { return input_text; }
        int end = input_text.length();
        String[] markers = new String[] {
            "原告：", "原告:", "被告：", "被告:", "第三人：", "第三人:",
            "案由：", "案由:", "借款金额：", "借款金额:", "借款期限：", "借款期限:",
            "还款日期：", "还款日期:", "利息：", "利息:", "借款方式：", "借款方式:",
            "转账记录：", "转账记录:"
        };
        for (String marker : markers) {
            // Labels beginning with the party name are skipped so the party's own label cannot end
            // its section.
            if (marker.startsWith(party)) { continue; }
            // The search starts just past the label, party length plus one for the colon, and end
            // keeps the smallest match position.
            int idx = input_text.indexOf(marker, start + party.length() + 1);
            if (idx >= 0 && idx < end) { end = idx; }
        }
        return input_text.substring(start, end);
    }

    /**
     * 将字段列表格式化为 ID 映射格式
     */
    private String formatFieldList(List<FieldInfo> fields) {
        // Produces lines "[i] key | instruction", where i is the ID the LLM must echo; the final
        // trim removes the trailing newline.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            FieldInfo fi = fields.get(i);
            String key = fi.key;
            FieldType type = fi.type;
            String note = fi.note;
            String typeDesc = getTypeDescription(type, note);
            sb.append("[").append(i).append("] ").append(key);
            if (!typeDesc.isEmpty()) {
                sb.append(" | ").append(typeDesc);
            }
            sb.append("\n");
        }
        return sb.toString().trim();
    }


    /**
     * 字段信息结构体
     */
    public static class FieldInfo {
        /**
         * Immutable field record: key is the '#'-joined path, type decides the 1/0 versus text
         * instruction, and note may carry the required marker.
         */
        public final String key;
        public final FieldType type;
        public final String note;

        public FieldInfo(String key, FieldType type, String note) {
            this.key = key;
            this.type = type;
            this.note = note;
        }
    }
}
