/*
 * Holds the model endpoint settings for two tiers in static lists. They are filled either from
 * JSON saved in SharedPreferences by load(), or from a server string that setFromEncrypted()
 * decrypts, parses and then saves. Both paths use the same parser, which turns each tier array
 * into Config entries and sorts them by the current recommended-time tier and then by weight.
 * Readers call getConfigs or getConfig afterwards. Until a fill method succeeds, both lists are
 * empty and hasConfig() is false.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 解析服务器返回的加密大模型配置（AES 解密即得 JSON 明文），存入 SharedPreferences 持久化。
 * This class parses the encrypted configuration returned by the server
 * (decrypted content is the JSON) and stores it in SharedPreferences for persistence.<br>
 * JSON 格式示例 / JSON format example:<br>
 *   - {"basic":[{"model_name":"...","api_url":"https://...","key":"...","weight":1,"recommend_use_time":"..."},...],
 *   "advanced":[{"model_name":"...","api_url":"https://...","key":"...","weight":0}]}
 */
public class LlmConfigHolder {

    /**
     * Preference file and key under which the decrypted JSON text is stored; load() reads the same
     * key that setFromEncrypted() writes.
     */
    private static final String PREFS_NAME = "llm_config_prefs";
    private static final String KEY_CONFIG_JSON = "synced_llm_config_json";

    /** 「basic」数组解析出的配置 */
    private static List<Config> basicConfigs = new ArrayList<>();

    /**
     * Entries from the "advanced" array, kept in the same sorted order as the basic list; replaced
     * as a whole on each successful parse rather than edited in place.
     */
    private static List<Config> advancedConfigs = new ArrayList<>();

    /**
     * 从 SharedPreferences 加载已保存的配置。
     * 若本地有已保存的 JSON 则解析并填入 basicConfigs / advancedConfigs。
     */
    public static void load() {
        try {
            SharedPreferences prefs = ReApp.c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // An absent key yields the empty default, so a first run leaves both lists empty
            // instead of parsing.
            @Nullable String json = prefs.getString(KEY_CONFIG_JSON, "");
            if (json != null && !json.isEmpty()) {
                parseAndSet(json);
            }
        } catch (Exception e) {
            // Unparseable saved JSON is only printed, and nothing is rethrown to the caller.
            e.printStackTrace();
        }
    }

    /**
     * 从服务器返回的加密字符串解密并解析，写入 basic/advanced，并持久化到 SharedPreferences。
     * Decrypt and parse configuration returned by server, populate basic/advanced lists, persist JSON
     */
    public static void setFromEncrypted(String encrypted) {
        // Null or empty input returns before any state or storage changes.
        if (encrypted == null || encrypted.isEmpty()) {
            return;
        }
        try {
            String json = AESHelper.decrypt(encrypted);
            // Parsing happens before the write, so if decryption or parsing throws, the saved JSON
            // is not replaced.
            parseAndSet(json);
            SharedPreferences prefs = ReApp.c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The decrypted plain JSON is persisted, not the encrypted string, which is why load()
            // can parse it without decrypting.
            prefs.edit().putString(KEY_CONFIG_JSON, json).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseAndSet(String json) {
        // A null root, or a missing tier key, produces an empty list for that tier rather than an
        // error.
        JSONObject root = JSON.parseObject(json);
        basicConfigs = parseTierArray(root, "basic");
        advancedConfigs = parseTierArray(root, "advanced");
    }

    /** 解析 root 下的 tier 数组 ("basic" 或 "advanced")；按推荐时段档位升序、权重降序排序 */
    private static List<Config> parseTierArray(@Nullable JSONObject root, String tierKey) {
        List<Config> list = new ArrayList<>();
        JSONArray arr = root == null ? null : root.getJSONArray(tierKey);
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Null array elements are skipped; missing string fields stay null in the Config.
                if (obj == null) continue;
                String baseUrl = obj.getString("api_url");
                String modelName = obj.getString("model_name");
                String apiKey = obj.getString("key");
                Config config = new Config(baseUrl, modelName, apiKey);
                Integer w = obj.getInteger("weight");
                // A missing weight counts as 0.
                config.setWeight(w != null ? w : 0);
                config.setRecommendUseTime(obj.getString("recommend_use_time"));
                list.add(config);
            }
        }
        // Key one is RecommendTimeRule.tierOf ascending (0 recommended now, 1 no rule, 2 not
        // recommended now); key two is weight descending. Example: A weight 1 with no rule, B
        // weight 5 inside an avoid window now, and C weight 0 recommended now sort as C, A, B. The
        // clock is read only here, so the order reflects the moment of parsing, and the stable
        // sort keeps JSON order for full ties.
        Collections.sort(list, Comparator
                .comparingInt((Config c) -> RecommendTimeRule.tierOf(c.getRecommendUseTime()))
                .thenComparing(Comparator.comparingInt(Config::getWeight).reversed()));
        return list;
    }

    /** 是否已有解析后的可用配置（basic 或 advanced 任一非空） */
    public static boolean hasConfig() {
        return (basicConfigs != null && !basicConfigs.isEmpty())
                || (advancedConfigs != null && !advancedConfigs.isEmpty());
    }

    /** 获取可用的大模型配置列表（等同于 getConfigs(BASIC)） */
    public static List<Config> getConfigs() {
        // The no-argument form always means the basic tier.
        return getConfigs(ModelTier.BASIC);
    }

    /** 获取指定档位的配置列表 */
    public static List<Config> getConfigs(ModelTier tier) {
        // Any tier other than ADVANCED, including null, selects the basic list; the stored list
        // itself is returned.
        List<Config> list = (tier == ModelTier.ADVANCED) ? advancedConfigs : basicConfigs;
        return list != null ? list : Collections.emptyList();
    }

    /** 根据序号获取单个 basic 配置，不存在返回 null */
    @Nullable
    public static Config getConfig(int index) {
        // Indexes into the sorted basic list only, so index 0 is the top-ranked basic entry.
        if (basicConfigs == null || index < 0 || index >= basicConfigs.size()) return null;
        return basicConfigs.get(index);
    }

    /** 单条大模型配置 */
    public static class Config {
        /**
         * Base URL, model name and key are fixed at construction; weight and the time rule are set
         * afterwards by the parser.
         */
        private final String baseUrl;
        private final String modelName;
        private final String apiKey;
        private int weight;
        /** 推荐使用时间规则（JSON，由 RecommendTimeRule 解析），用于排序 */
        private String recommendUseTime;

        public Config(String baseUrl, String modelName, String apiKey) {
            this.baseUrl = baseUrl;
            this.modelName = modelName;
            this.apiKey = apiKey;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getModelName() {
            return modelName;
        }

        public String getApiKey() {
            return apiKey;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }
        public String getRecommendUseTime() {
            return recommendUseTime;
        }

        public void setRecommendUseTime(String recommendUseTime) {
            this.recommendUseTime = recommendUseTime;
        }

        /**
         * 得到完整的 chat/completions 请求地址
         */
        public String getChatCompletionsUrl() {
            if (baseUrl == null) return null;
            if (baseUrl.endsWith("/")) return baseUrl + "chat/completions";
            return baseUrl + "/chat/completions";
        }
    }
}
