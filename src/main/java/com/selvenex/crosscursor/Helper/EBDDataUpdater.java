/*
 * Writes form results from a flat map back onto an EBDData tree, mutating it in place. Keys are
 * '#'-joined paths. A bare group name sets that level-1 summary, and group#item sets a level-2
 * summary. Longer paths pick a form item, optionally through a named alternative first, then
 * nested children by name. Keys that match nothing are ignored.
 */
package com.selvenex.crosscursor.Helper;

import com.selvenex.crosscursor.Bean.EBD.EBDData;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel1Item;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel2Item;
import com.selvenex.crosscursor.Bean.EBD.FormItem;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 根据表单结果Map更新EBDData中的summary字段
 */
public class EBDDataUpdater {

    /**
     * 根据表单结果map更新EBDData中的summary字段
     * 支持多级key："测试需求" / "测试需求#pageName" / "测试需求#pageName#分类#formItem名"
     */
    public static void applyResultMapToEBDData(EBDData root, Map<String, String> resultMap) {
        if (root == null || resultMap == null) return;

        // For each level-1 group, every '#' key triggers a full applyResultMapToLevel2 pass over
        // all items and all keys. The same writes therefore repeat once per '#' key, which gives
        // the same result because each write just sets a value.
        for (EBDLevel1Item level1 : root.getEbdLevel1Items()) {
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (!key.contains("#")) {
                    // 一级摘要：key==一级测试项名
                    if (key.equals(level1.getGroup_name()))
                        level1.setSummary(value);
                } else {
                    // 二级摘要及二级表单项内容
                    for (EBDLevel2Item difficulty : level1.getGroup_subitems()) {
                        applyResultMapToLevel2(difficulty, resultMap, level1.getGroup_name());
                    }
                }
            }
        }
    }

    /**
     * Only keys whose first two parts equal level1Name and this item's name apply. For "G#I" the
     * summary is set. For "G#I#Hard#Depth", if an alternative is named "Hard", then "Depth" is
     * looked up in that alternative's form items. Otherwise "Hard" is a top-level form item of
     * this item and "Depth" one of its children.
     */
    private static void applyResultMapToLevel2(EBDLevel2Item item, Map<String, String> resultMap, String level1Name) {
        if (item == null) return;

        // 二级summary和所有formItem
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // split drops trailing empty strings, so "G#" yields one part and is skipped.
            String[] parts = key.split("#");
            if (parts.length < 2) continue;
            if (!parts[0].equals(level1Name)) continue;
            if (!parts[1].equals(item.getItem_name())) continue;

            // 恰好两级时为summary
            if (parts.length == 2) {
                item.setSummary(value);
                continue;
            }

            // #多级才认为是formItem内容
            List<String> subPathParts = Arrays.asList(parts).subList(2, parts.length); // 分类#...#formName

            // 若有alternatives，寻找名称匹配的难度对象 (key格式: 难度#formItem名)
            boolean applied = false;
            // Only the first alternative whose name equals the first sub-part is used. If the path
            // stops there (e.g. "G#I#Hard"), the remaining path is empty and nothing is written.
            if (item.getAlternatives() != null && !item.getAlternatives().isEmpty() && subPathParts.size() > 0) {
                for (EBDLevel2Item alt : item.getAlternatives()) {
                    if (alt.getItem_name().equals(subPathParts.get(0))) {
                        applyToFormItems(alt.getFormItems(), subPathParts.subList(1, subPathParts.size()), value);
                        applied = true;
                        break;
                    }
                }
            }
            if (!applied) {
                // 否则直接applyToFormItems
                applyToFormItems(item.getFormItems(), subPathParts, value);
            }
        }

        // alternatives 递归应用所有key
        if (item.getAlternatives() != null) {
            for (EBDLevel2Item alt : item.getAlternatives())
                applyResultMapToLevel2(alt, resultMap, level1Name);
        }
    }

    /**
     * Every form item with the target name at a level is visited, not just the first, so duplicate
     * names all receive the value. An empty path writes nothing.
     */
    private static void applyToFormItems(List<FormItem> formItems, List<String> fieldPath, String value) {
        if (formItems == null || fieldPath.isEmpty()) return;

        String targetName = fieldPath.get(0);
        for (FormItem item : formItems) {
            if (!targetName.equals(item.getName())) continue;

            if (fieldPath.size() == 1)
                item.setContent(value);
            else
                applyToFormItems(item.getChildren(), fieldPath.subList(1, fieldPath.size()), value);
        }
    }
}
