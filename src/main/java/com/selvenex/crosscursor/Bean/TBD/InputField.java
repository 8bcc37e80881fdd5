/*
 * Describes one form input: control type, label, default text, note, expected value type, the
 * user's value and a rule string. The constructor binds a validator that checks input through
 * validateByRule, and setValidator can replace it. A validator returns null when the input passes
 * and an error message otherwise.
 */
package com.selvenex.crosscursor.Bean.TBD;

import java.util.HashMap;
import java.util.Map;

public class InputField {
    // 输入控件类型：如 EditText, Spinner, Checkbox, Switch
    private String type;
    
    // 控件显示名称
    private String label;
    
    // 默认显示值
    private String default_txt;
    
    // 控件注意事项
    private String note;
    
    // 用户输入的值类型：String, Integer, Boolean 等
    private Class<?> valueType;

    // 用户输入的实际内容
    private String value = null;

    private Validator validator = null;
    
    public interface Validator {
        // 返回 null 表示通过，否则返回错误提示
        String validate(String input);
    }

    private String rule;

    /**
     * valueType is only stored; validation is driven by the type key inside rule, not by this
     * Class object.
     */
    public InputField(String type, String label, String default_txt, String note, Class<?> valueType, String rule) {
        this.type = type;
        this.label = label;
        this.default_txt = default_txt;
        this.note = note;
        this.valueType = valueType;
        this.rule = rule;

        // 自动设置 validator
        this.validator = input -> validateByRule(input, rule);
    }    
    
    // Getter and Setter methods
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDefault_txt() {
        return default_txt;
    }

    public void setDefault_txt(String default_txt) {
        this.default_txt = default_txt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    public void setValueType(Class<?> valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Validator getValidator() {
        return validator;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }
    public String getRule() {
        return rule;
    }
    /**
     * Only changes the stored text: the validator built in the constructor captured the rule given
     * there and keeps checking against it, so set a new validator to change validation.
     */
    public void setRule(String rule) {
        this.rule = rule;
    }

    /**
     * Reads the rule as semicolon-separated key=value pairs, splitting each only at its first '='
     * and trimming both sides, so a regex may contain '=' but not ';'. Pieces without '=' are
     * ignored, and a repeated key keeps its last value. For example, with
     * "type=Integer;min=1;max=10;errorRange=out of range", input "12" returns the errorRange text
     * and "5" returns null. A null or blank rule passes everything.
     */
    private String validateByRule(String input, String ruleText) {
        if (ruleText == null || ruleText.trim().isEmpty()) return null;

        Map<String, String> ruleMap = new HashMap<>();
        for (String part : ruleText.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                ruleMap.put(kv[0].trim(), kv[1].trim());
            }
        }

        // A missing type key makes the switch throw, which returns the type error. An unlisted
        // type matches no case and passes.
        String type = ruleMap.get("type");
        try {
            switch (type) {
                case "String":
                    String regex = ruleMap.get("regex");
                    // String.matches needs the whole input to match the regex, not just a part of
                    // it; with no regex key every string passes.
                    if (regex != null && !input.matches(regex)) {
                        return ruleMap.get("error");
                    }
                    break;

                case "Integer":
                    int intVal = Integer.parseInt(input.trim());
                    // Bounds are inclusive and fall back to the int extremes when min or max is
                    // absent; a non-numeric bound throws and yields the type error.
                    int min = ruleMap.containsKey("min") ? Integer.parseInt(ruleMap.get("min")) : Integer.MIN_VALUE;
                    int max = ruleMap.containsKey("max") ? Integer.parseInt(ruleMap.get("max")) : Integer.MAX_VALUE;
                    if (intVal < min || intVal > max) {
                        return ruleMap.get("errorRange");
                    }
                    break;

                case "Double":
                    double dVal = Double.parseDouble(input.trim());
                    double dMin = ruleMap.containsKey("min") ? Double.parseDouble(ruleMap.get("min")) : -Double.MAX_VALUE;
                    double dMax = ruleMap.containsKey("max") ? Double.parseDouble(ruleMap.get("max")) : Double.MAX_VALUE;
                    if (dVal < dMin || dVal > dMax) {
                        return ruleMap.get("errorRange");
                    }
                    break;

                case "Boolean":
                    // Accepts only true or false in any letter case and does not trim, so " true"
                    // fails.
                    if (!input.equalsIgnoreCase("true") && !input.equalsIgnoreCase("false")) {
                        return ruleMap.get("error");
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception, including a null input, returns errorType, or a general message when
            // the rule has none, so that the input never passes.
            return ruleMap.containsKey("errorType") ? ruleMap.get("errorType") : "输入格式不正确"; // 类型转换异常
        }

        return null; // 通过验证
    }    
    
}
