/*
 * Static string helpers for normalising text, formatting counts and sizes, cutting substrings
 * between markers, and extracting JSON from free text. The JSON path runs from
 * extractJsonFromResponse, which gathers fenced blocks and bracketed spans, into tryParseOrRepair,
 * which checks each candidate with fastjson and applies repairJson for up to four passes.
 * repairJson chains regex comma fixes, quote escaping and bracket closing; for arrays of objects
 * and line-separated values, repairJsonArrayByObjects and rebuildJsonl split the text and repair
 * each value on its own. formatLegalArticlesWithId numbers articles from 1, and
 * selectArticlesByIds picks them back by those numbers. No state is shared: every method is static
 * and builds its own tables per call.
 */
package com.selvenex.crosscursor.Helper;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Bean.UserManage.ReUserInfo;
import com.selvenex.crosscursor.ReApp;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextHelper {

    /**
     * Only the plain space character is removed, not tabs or newlines; lowercasing comes before
     * digit mapping, so "A 1b" becomes "a一b".
     */
    public static String transformString(String input) {
        //change arabic  numbers to chinese
        String a=input.replace(" ","");
        String b=a.toLowerCase();
        return replaceArabicNumbersWithChinese(b);
    }

    private static String replaceArabicNumbersWithChinese(String input) {
        String[] chineseNumbers = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        StringBuilder result = new StringBuilder();

        for (char c : input.toCharArray()) {
            // Character.digit yields 0 to 9 for any character that isDigit accepts, so the index
            // stays inside the ten-entry table, including for non-ASCII decimal digits.
            if (Character.isDigit(c)) {
                int digit = Character.digit(c, 10);
                result.append(chineseNumbers[digit]);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Returns one of four outcomes: the literal "永久" passed through unchanged, the text from
     * TimeHelper.fromDeadline while the due date is still ahead, "到期" once it has passed, or an
     * empty string when the stored text does not match the TimeHelper date pattern.
     */
    public static String GetVipRemainDay(ReUserInfo info){
        try {
            String dueTimeStr = info.getVip_stp();
            if (dueTimeStr.equals("永久")){
                return "永久";
            }
            Date vipDueDate = TimeHelper.yyyy_MM_dd_HH_mm.parse(dueTimeStr);
            Date currentDate = new Date();

            if(currentDate.before(vipDueDate)){
                return TimeHelper.fromDeadline(vipDueDate);
            }else{
                return "到期";
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Keeps at most the first 10 characters and marks the cut with two dots, so a 12-character
     * input comes back as 10 characters plus "..". A null input is returned as null.
     */
    public static String getShortenedStr(String inputStr){
        if(inputStr == null || inputStr.length() <= 10){
            return inputStr;
        }else{
            return inputStr.substring(0,10)+"..";
        }
    }

    /**
     * Divides by 1000 until the value drops below 1000, and the number of divisions picks the
     * suffix. For example, 1234567 becomes 1.234567 after two steps and formats as "1.23M". An int
     * can reach at most three steps ("B"). Negative values never enter the loop and print as whole
     * numbers.
     */
    public static String formatNumberStr (int number){
        String[] suffixes = new String[]{"", "k", "M", "B", "T"};
        int magnitude = 0;

        double num_frm=number;
        while (num_frm >= 1000) {
            num_frm /= 1000.0;
            magnitude++;
        }

        if(magnitude == 0){
            return new DecimalFormat("#,##0").format(num_frm);
        }else{
            // Rounding happens after the loop, so 999999 stops at 999.999 with suffix "k" and
            // prints as "1,000.00k" rather than moving up to "M".
            return new DecimalFormat("#,##0.00").format(num_frm)+suffixes[magnitude];
        }

    }

    /**
     * The input is read as already being in kilo units: the first suffix is "K", so 512 prints as
     * "512.00K". Steps are powers of 1000, not 1024.
     */
    public static String formatStorageStr (int number){
        String[] suffixes = new String[]{"K", "M", "G", "T", "P"};
        int magnitude = 0;

        double num_frm=number;
        while (num_frm >= 1000) {
            num_frm /= 1000.0;
            magnitude++;
        }

        return new DecimalFormat("#,##0.00").format(num_frm)+suffixes[magnitude];
    }

    /**
     * Same scaling as the int overload. For example, 1536000 is divided twice to 1.536 and prints
     * as "1.54G".
     */
    public static String formatStorageStr (long number){
        String[] suffixes = new String[]{"K", "M", "G", "T", "P"};
        int magnitude = 0;

        double num_frm=number;
        while (num_frm >= 1000) {
            num_frm /= 1000.0;
            magnitude++;
        }

        return new DecimalFormat("#,##0.00").format(num_frm)+suffixes[magnitude];
    }

    /**
     * Uses org.json, not the fastjson parser that isValidJson uses. It tries an object first, then
     * an array, and answers true if either one parses.
     */
    public static boolean isJson(String JsonStr) {
        try {
            new JSONObject(JsonStr);
        } catch (JSONException e) {
            try {
                new JSONArray(JsonStr);
            } catch (JSONException e1) {
                return false;
            }

        }
        return true;
    }

    /**
     * Two nulls count as equal; one null against a non-null is unequal.
     */
    public static boolean equal(String Astr, String Bstr) {
        if (Astr == null && Bstr == null) {
            return true;
        }
        if (Astr == null) {
            return false;
        }
        if (Bstr == null) {
            return false;
        }

        return Astr.equals(Bstr);
    }

    /**
     * An empty string passes because the loop never runs. Signs, decimal points and spaces fail.
     * Each character checked is also printed to standard output.
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            System.out.println(str.charAt(i));
            if (Character.isDigit(str.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }

    public static String removeCRLF(String input) {
        String re = input.replace("\r", "");
        re = re.replace("\n", "");
        return re;
    }

    /**
     * Only angle brackets are replaced. Newlines are kept, with a "<br>" added after each one. A
     * null input yields the literal text "string is null" instead of an empty result.
     */
    public static String encodeHTML(String input) {
        String re;
        if (input == null) {
            return "string is null";
        }
        try {
            re = input.replace("<", "&lt;");
            re = re.replace(">", "&gt;");
            re = re.replace("\n", "\n<br>");

            return re;
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Counts matches that do not overlap, because each search resumes after the whole previous
     * match. For example, "aaaa" with "aa" gives 2, not 3.
     */
    public static int getTextCount(String sourceStr, String keyword) {
        // Starting one keyword-length before zero makes the first search begin at index 0.
        int i = -keyword.length(), count = 0;
        while (true) {
            i = sourceStr.indexOf(keyword, i + keyword.length());
            if (i < 0)
                break;
            count++;
        }
        return count;
    }

    /**
     * Matches only the exact bare tag "<name>", so a tag carrying attributes is not found. CDATA
     * markers are removed from the inner text, and an absent item yields an empty string instead
     * of null.
     */
    public static String getXmlItem(String source, String itemName) {
        String startKey = "<" + itemName + ">";
        String endKey = "</" + itemName + ">";
        String result = getBetweenOne(source, startKey, endKey);
        if (result == null)
            return "";
        result = result.replace("<![CDATA[", "");
        result = result.replace("]]>", "");
        return result;
    }

    /**
     * Uses the first start marker and then the first end marker after it, so nested items of the
     * same name end at the inner closing tag.
     */
    public static String getBetweenOne(String source, String startKey, String endKey) {
        if (startKey == null || endKey == null || source == null) {
            return null;
        }
        int i1 = source.indexOf(startKey, 0);
        if (i1 < 0)
            return null;
        int i2 = source.indexOf(endKey, i1 + startKey.length());
        if (i2 < 0)
            return null;
        return source.substring(i1 + startKey.length(), i2);
    }

    /**
     * Collects every start-to-end span. It returns null rather than an empty array when nothing
     * matches, and it stops entirely at the first start marker that has no end marker after it.
     */
    public static String[] getBetween(String source, String startKey, String endKey) {
        if (startKey == null || endKey == null || source == null) {
            return null;
        }
        if (startKey.length() == 0 || endKey.length() == 0) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        int i = -1;
        while (true) {
            // The next search resumes one character past the previous start marker, not after its
            // end marker. For example, in "<a><a>x</a>" with markers "<a>" and "</a>", the result
            // is both "<a>x" and "x".
            i++;
            i = source.indexOf(startKey, i);
            if (i < 0) {
                break;
            }
            int j = source.indexOf(endKey, i + startKey.length());
            if (j < 0) {
                break;
            }
            result.add(source.substring(i + startKey.length(), j));
        }
        if (result.size() == 0)
            return null;
        return result.toArray(new String[result.size()]);
    }

    /**
     * A separator is added only once the running result is non-empty, so leading empty strings add
     * no separators: {"", "a"} with "," gives "a". A null element is appended as the text "null".
     */
    public static String join(String[] strings, String seperator) {
        String result = "";
        if (strings == null) {
            return result;
        }
        for (String str : strings) {
            if (result.length() > 0) {
                result += seperator;
            }
            result += str;
        }
        return result;
    }

    /**
     * Returns an empty string when the keyword sits at index 0, and null only when it is absent.
     */
    public static String getBefore(String source, String keyword) {
        int i = source.indexOf(keyword);
        if (i < 0)
            return null;
        String result = source.substring(0, i);
        return result;
    }

    /**
     * Unlike getBefore, this also returns null when the last match is at index 0.
     */
    public static String getBeforeLast(String source, String keyword) {
        int i = source.lastIndexOf(keyword);
        if (i <= 0)
            return null;
        return source.substring(0, i);
    }


    /**
     * Returns an empty string, not null, when the target is absent, and prints a notice to
     * standard output.
     */
    public static String getStrAfterTargetStr(String input,String targetStr){
        String located="";
        int index = input.indexOf(targetStr);
        if (index != -1) {
            located = input.substring(index + targetStr.length());
        } else {
            System.out.println("未找到指定的字符串");
        }
        return located;
    }

    /**
     * Returns null both when the keyword is absent and when it starts the text. Only one character
     * is skipped past the match start, so the result begins right after a one-character keyword:
     * "a=b" with "=" gives "b".
     */
    public static String getAfter(String source, String keyword) {
        int i = source.indexOf(keyword);
        if (i <= 0)
            return null;
        String result = source.substring(i + 1);
        return result;
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz". A trailing dot gives an empty
     * string, and text with no dot gives null.
     */
    public static String getPrefix(String input) {
        int i = input.lastIndexOf(".");
        if (i >= 0)
            return input.substring(i + 1);
        else
            return null;
    }

    /**
     * The second pair of markers is searched only inside the text cut out by the first pair.
     */
    public static String getBetweenTwo(String source, String startKey1, String endKey1, String startKey2, String endKey2) {
        String modified_str = getBetweenOne(source, startKey1, endKey1);
        if (modified_str == null) {
            return null;
        }
        modified_str = getBetweenOne(modified_str, startKey2, endKey2);
        return modified_str;
    }

    /**
     * The value is inserted as given, with no escaping of markup characters.
     */
    public static String createXmlItem(String source, String value) {
        return String.format("<%s>%s</%s>", source, value, source);
    }

    /**
     * Holds only the stack frames, each followed by CRLF. The exception's class and message are
     * not included.
     */
    public static String exceptionToStr(Exception ex) {
        String errMsg = "";
        StackTraceElement[] stacks = ex.getStackTrace();
        for (StackTraceElement stack : stacks) {
            errMsg += stack.toString() + "\r\n";
        }
        return errMsg;
    }

    /**
     * A cursor at or past the last index returns the whole string with an empty second part. For
     * example, "abc" with cursor 1 gives "a" and "bc", and cursor 2 gives "ab" and "c".
     */
    public static String[] splitStringAtCursor(String str, int cursorPos){
        if (str.isEmpty()){
            return new String[] {"",""};
        }else{
            if(cursorPos > str.length()-1){
                return new String[] {str,""};
            }else{
                String first = str.substring(0, cursorPos);
                String second = str.substring(cursorPos);
                return new String[] {first,second};
            }

        }
    }

    /**
     * The reluctant pattern replaces every angle-bracket tag, closing tags included, so
     * "<en>hi</en>" with "fr" becomes "<fr>hi<fr>". Tags that span a newline are not matched,
     * because the dot does not cross line breaks.
     */
    public static String replaceLanguagePlaceholders(String text, String language) {
        Pattern pattern = Pattern.compile("<.*?>");
        Matcher matcher = pattern.matcher(text);
        String result = matcher.replaceAll("<" + language + ">");
        return result;
    }

    /**
     * Works through candidates in a fixed order: ```json blocks first, then plain fenced blocks,
     * each tried as written and then as its bracketed span. After that the whole text is tried,
     * with array and line-separated fallbacks. The first candidate that fastjson accepts, after
     * repair if needed, is returned.
     */
    public static String extractJsonFromResponse(String response) {
        if (response == null || response.trim().isEmpty()) {
            // A blank input returns the four-letter text "null", not a null reference, so callers
            // that parse the result receive a JSON null literal.
            return "null";
        }

        String trimmedResponse = response.trim();

        // 首先尝试查找代码块中的JSON
        List<String> codeBlocks = new ArrayList<>();
        int startIndex = 0;
        
        // 查找所有 ```json 代码块
        while (true) {
            int jsonStart = trimmedResponse.indexOf("```json", startIndex);
            if (jsonStart == -1) {
                break;
            }
            
            // The content starts just past the opening fence. A fence that is never closed takes
            // everything to the end of the text, so truncated output is still tried.
            int contentStart = jsonStart + 7; // 长度为 "```json" 的7个字符
            int jsonEnd = trimmedResponse.indexOf("```", contentStart);
            
            if (jsonEnd != -1) {
                String jsonContent = trimmedResponse.substring(contentStart, jsonEnd).trim();
                codeBlocks.add(jsonContent);
                startIndex = jsonEnd + 3;
            } else {
                // 如果没有找到结束标记，尝试取剩余的所有内容
                String jsonContent = trimmedResponse.substring(contentStart).trim();
                codeBlocks.add(jsonContent);
                break;
            }
        }
        
        // 也查找普通的 ``` 代码块
        startIndex = 0;
        // This second pass over the same text collects plain fences. Its blocks are tried only
        // after all ```json blocks, because they come later in the list.
        while (true) {
            int blockStart = trimmedResponse.indexOf("```", startIndex);
            if (blockStart == -1) {
                break;
            }
            
            // 检查这是否是 ```json 块
            if (trimmedResponse.startsWith("```json", blockStart)) {
                // The whole json block is skipped up to its closing fence, so this loop does not
                // collect that block a second time.
                int jsonClose = trimmedResponse.indexOf("```", blockStart + 7);
                if (jsonClose == -1) {
                    break;
                }
                startIndex = jsonClose + 3;
                continue;
            }
            
            // A plain fence with a language tag such as "```xml" keeps the tag inside the content.
            // The later extractJsonFromText step can still cut out the bracketed part.
            int contentStart = blockStart + 3;
            int blockEnd = trimmedResponse.indexOf("```", contentStart);
            
            if (blockEnd != -1) {
                String blockContent = trimmedResponse.substring(contentStart, blockEnd).trim();
                codeBlocks.add(blockContent);
                startIndex = blockEnd + 3;
            } else {
                String blockContent = trimmedResponse.substring(contentStart).trim();
                codeBlocks.add(blockContent);
                break;
            }
        }

        // 尝试从代码块中提取并验证JSON
        for (String codeBlock : codeBlocks) {
            // 尝试直接解析
            String result = tryParseOrRepair(codeBlock);
            if (result != null) {
                return result;
            }
            
            // 如果直接解析失败，尝试从代码块中提取JSON部分
            String jsonFromBlock = extractJsonFromText(codeBlock);
            if (jsonFromBlock != null) {
                result = tryParseOrRepair(jsonFromBlock);
                if (result != null) {
                    return result;
                }
            }
        }
        
        // 如果代码块中没有找到有效JSON，尝试从整个响应中提取
        String jsonFromText = extractJsonFromText(trimmedResponse);
        if (jsonFromText != null) {
            String result = tryParseOrRepair(jsonFromText);
            if (result != null) {
                return result;
            }
            // Reached when the whole array cannot be repaired. Salvaging the objects one by one
            // keeps the valid elements instead of failing the whole array.
            if (jsonFromText.startsWith("[")) {
                String repaired = repairJsonArrayByObjects(jsonFromText);
                if (repaired != null) {
                    return repaired;
                }
            }
            // Handles several JSON values written one after another, for example one object per
            // line. The fallback below returns the extracted span even though it failed
            // validation.
            String rebuilt = rebuildJsonl(jsonFromText);
            if (rebuilt != null) {
                return rebuilt;
            }

            // 如果所有尝试都失败，返回提取到的JSON（即使可能无效）
            return jsonFromText;
        }
        
        // 如果都提取不到，返回原始响应
        return trimmedResponse;
    }

    /**
     * Requires an outer pair of square brackets. It then lifts out each top-level object, gives it
     * a single repairJson pass, and keeps only those that fastjson accepts. For example, three
     * objects where the second stays invalid come back as an array of the first and third. Bare
     * numbers or strings at the top level are not kept.
     */
    private static String repairJsonArrayByObjects(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        String trimmed = text.trim();
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
            return null;
        }

        List<String> objectBlocks = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;

        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);

            // Characters inside strings are skipped, with a backslash also skipping the character
            // after it, so braces inside text values do not change the depth.
            if (inString) {
                if (c == '\\') {
                    i++;
                    continue;
                }
                if (c == '"') {
                    inString = false;
                }
                continue;
            }

            if (c == '"') {
                inString = true;
                continue;
            }

            // Only braces are counted, so objects inside inner arrays stay part of their enclosing
            // top-level object.
            if (c == '{') {
                if (depth == 0) {
                    start = i;
                }
                depth++;
                continue;
            }

            if (c == '}') {
                depth--;
                if (depth == 0 && start >= 0) {
                    objectBlocks.add(trimmed.substring(start, i + 1));
                    start = -1;
                }
            }
        }

        if (objectBlocks.isEmpty()) {
            return null;
        }

        StringBuilder repaired = new StringBuilder();
        repaired.append("[");
        int validCount = 0;

        // Objects that are still invalid after repair are dropped silently, and commas are
        // inserted only between kept objects. The final array is checked again before it is
        // returned.
        for (String objectBlock : objectBlocks) {
            String repairedObject = repairJson(objectBlock);
            if (isValidJson(repairedObject)) {
                if (validCount > 0) {
                    repaired.append(",");
                }
                repaired.append(repairedObject);
                validCount++;
            }
        }

        repaired.append("]");

        if (validCount == 0) {
            return null;
        }

        String repairedArray = repaired.toString();
        if (isValidJson(repairedArray)) {
            return repairedArray;
        }

        return null;
    }

    /**
     * Scans for each value that starts with "{" or "[", finds its matching close, and requires
     * every value to parse, after repair if needed. A single failure rejects the whole text. For
     * example, a line {"a":1} followed by a line {"b":2} becomes [{"a":1},{"b":2}].
     */
    private static String rebuildJsonl(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        List<String> values = new ArrayList<>();
        int index = 0;
        int length = text.length();

        while (index < length) {
            char current = text.charAt(index);
            // Characters between values, such as newlines, commas or prose, are skipped. A stray
            // opening bracket in that prose still starts a candidate.
            if (current != '{' && current != '[') {
                index++;
                continue;
            }

            int end = findJsonValueEnd(text, index);
            if (end < 0) {
                return null;
            }

            String candidate = text.substring(index, end + 1);
            String parsed = tryParseOrRepair(candidate);
            if (parsed == null) {
                return null;
            }

            values.add(parsed);
            index = end + 1;
        }

        // At least two values are required, because a single value was already tried as a whole by
        // the caller.
        if (values.size() < 2) {
            return null;
        }

        String rebuilt = "[" + String.join(",", values) + "]";
        if (isValidJson(rebuilt)) {
            return rebuilt;
        }

        return null;
    }

    /**
     * Returns the index of the bracket that closes the one at start, or -1 if the text ends first.
     * The caller must pass the position of a "{" or "[".
     */
    private static int findJsonValueEnd(String text, int start) {
        char open = text.charAt(start);
        char close = open == '{' ? '}' : ']';
        int depth = 0;
        boolean inString = false;

        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);

            if (inString) {
                if (c == '\\') {
                    i++;
                    continue;
                }
                if (c == '"') {
                    inString = false;
                }
                continue;
            }

            if (c == '"') {
                inString = true;
                continue;
            }

            // Only the opener's own bracket kind changes the depth, so brackets of the other kind
            // never end the scan early.
            if (c == open) {
                depth++;
                continue;
            }

            if (c == close) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }

        return -1;
    }
    
    /**
     * 从文本中提取JSON部分
     */
    private static String extractJsonFromText(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        
        // 尝试找到JSON的开始和结束位置
        int jsonStart = text.indexOf('{');
        int jsonEnd = text.lastIndexOf('}');
        
        // 也检查数组格式
        int arrayStart = text.indexOf('[');
        int arrayEnd = text.lastIndexOf(']');
        
        // Each span runs from the first opener to the last closer of its kind, and it counts only
        // when the opener comes before the closer.
        boolean hasObject = (jsonStart != -1 && jsonEnd != -1 && jsonStart < jsonEnd);
        boolean hasArray = (arrayStart != -1 && arrayEnd != -1 && arrayStart < arrayEnd);
        boolean arrayOpenWithoutClose = (arrayStart != -1 && arrayEnd == -1);
        boolean objectOpenWithoutClose = (jsonStart != -1 && jsonEnd == -1 && (arrayStart == -1 || jsonStart < arrayStart));

        // An unclosed array takes priority over everything else. An unclosed object is chosen only
        // when its brace comes before any "[". The text from the opener to the end is returned, so
        // repairJson can add the missing closers.
        if (arrayOpenWithoutClose || objectOpenWithoutClose) {
            int repairedStart = arrayOpenWithoutClose ? arrayStart : jsonStart;
            return text.substring(repairedStart).trim();
        }

        // When both kinds are present, the one that opens first wins. For example, in `Result:
        // {"a":[1]}` the brace at index 8 comes before the bracket at index 13, so `{"a":[1]}` is
        // returned.
        if (hasObject && hasArray) {
            // 两种格式都有，取最外层的
            if (jsonStart < arrayStart) {
                return text.substring(jsonStart, jsonEnd + 1).trim();
            } else {
                return text.substring(arrayStart, arrayEnd + 1).trim();
            }
        } else if (hasObject) {
            return text.substring(jsonStart, jsonEnd + 1).trim();
        } else if (hasArray) {
            return text.substring(arrayStart, arrayEnd + 1).trim();
        }
        
        return null;
    }
    
    /**
     * 尝试解析JSON，如果失败则尝试修复
     * @return 成功时返回有效的JSON字符串，失败时返回null
     */
    private static String tryParseOrRepair(String jsonStr) {
        // Tries the trimmed text first, then one repair pass, then up to three further passes, so
        // at most four repairJson calls are made. It stops early once a pass changes nothing, and
        // returns null when no version validates.
        if (jsonStr == null) {
            return null;
        }
        
        // 先清理字符串（去除前后空白）
        String cleaned = jsonStr.trim();
        if (cleaned.isEmpty()) {
            return null;
        }

        if (isValidJson(cleaned)) {
            return cleaned;
        }

        // A repair that changes nothing is not accepted here, because the unchanged text has
        // already failed validation.
        String target = repairJson(cleaned);
        if (!target.equals(cleaned) && isValidJson(target)) {
            return target;
        }

        // 多步修正
        for (int i = 0; i < 3; i++) {
            // Repeated passes help when one fix exposes another; for example, escaping a quote can
            // reveal an unclosed bracket.
            String next = repairJson(target);
            if (next.equals(target)) {
                break; // 无变化 → 停止
            }
            target = next;
            if (isValidJson(target)) {
                return target;
            }
        }

        return null;  // 多次修复无效
    }
    
    /**
     * 验证JSON字符串是否有效（尝试解析）
     */
    private static boolean isValidJson(String jsonStr) {
        // The parser is chosen by the first character alone, so input must be trimmed. With
        // leading whitespace, an array would be sent to parseObject.
        if (jsonStr == null || jsonStr.isEmpty()) {
            return false;
        }
        
        try {
            // 以 [ 开头按数组解析，否则按对象解析
            if (jsonStr.charAt(0) == '[') {
                JSON.parseArray(jsonStr);
            } else {
                JSON.parseObject(jsonStr);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 尝试修复常见的JSON格式错误
     */
    private static String repairJson(String jsonStr) {
        if (jsonStr == null || jsonStr.isEmpty()) {
            return jsonStr;
        }
        
        // The order matters: the comma and missing-comma fixes run first, then quote escaping, and
        // bracket closing runs last so it sees string boundaries that are already escaped.
        String repaired = jsonStr;
        
        // 修复1: 去掉对象或数组末尾多余的逗号
        repaired = repaired.replaceAll(",\\s*([}\\]])", "$1");

        // 修复2: 处理连续逗号
        repaired = repaired.replaceAll(",\\s*,+", ",");

        // 修复3: 处理开头多余的逗号 [, 或 {,
        repaired = repaired.replaceAll("\\[\\s*,", "[");
        // The second trailing-comma pass below is needed because the first pass, on text such as
        // ",,}", only turns it into ",}". Only the later pass then removes the remaining comma.
        repaired = repaired.replaceAll("\\{\\s*,", "{");

        // 修复4: 再次处理对象或数组末尾存在多余逗号的情况
        repaired = repaired.replaceAll(",\\s*([}\\]])", "$1");

        // 修复5: 处理懒人换行导致缺失逗号的情况
        // 字符串或数字紧接着另一个键值对，中间只有空白字符
        repaired = repaired.replaceAll("\"(\\s+)\"(\\s*:)", "\",\"$2");
        // These regexes do not track strings. The first rewrites `"a" "b":` as `"a","b":`,
        // dropping the gap. The second turns `1\n"y":` into `1,\n"y":`.
        repaired = repaired.replaceAll("(\\d|true|false|null)(\\s+)(\"[^\"]+\"\\s*:)", "$1,$2$3");

        // 修复6: 修复字符串内部未转义的双引号
        repaired = repairUnescapedQuotesInStrings(repaired);

        // 修复7: 补全缺失的 } 或 ]
        repaired = repairUnclosedBrackets(repaired);

        return repaired;
    }

    /**
     * 尝试补全缺失的 } 和 ]
     * 通过解析JSON字符串的结构来实现
     */
    private static String repairUnclosedBrackets(String jsonStr) {
        // Tracks open brackets outside strings on a stack. A closer that does not match the top of
        // the stack is left in place and not popped. If anything is left open, it closes an open
        // string, drops a trailing comma, and appends the closers in reverse order.
        if (jsonStr == null || jsonStr.isEmpty()) {
            return jsonStr;
        }
        
        StringBuilder result = new StringBuilder(jsonStr);
        int len = jsonStr.length();
        
        // 用于跟踪括号栈
        ArrayDeque<Character> bracketStack = new ArrayDeque<>();
        boolean inString = false;
        int lastNonWhitespace = -1;
        
        for (int i = 0; i < len; i++) {
            char c = jsonStr.charAt(i);
            
            if (inString) {
                // 在字符串内部
                if (c == '\\') {
                    i++; // 跳过转义字符
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            
            // 不在字符串内
            if (c == '"') {
                inString = true;
                continue;
            }
            
            if (c == '{' || c == '[') {
                bracketStack.push(c);
            } else if (c == '}') {
                // A mismatched closer is ignored for the stack, so text like "[}" still ends up
                // with a "]" appended.
                if (!bracketStack.isEmpty() && bracketStack.peek() == '{') {
                    bracketStack.pop();
                }
            } else if (c == ']') {
                if (!bracketStack.isEmpty() && bracketStack.peek() == '[') {
                    bracketStack.pop();
                }
            }

            if (!Character.isWhitespace(c)) {
                lastNonWhitespace = i;
            }
        }
        
        // 只有当括号栈非空，或者存在未闭合字符串时，才需要补全
        if (!bracketStack.isEmpty() || inString) {
            if (inString) {
                result.append('"'); // 先闭合字符串
            }

            // The trailing comma is removed before the closers are appended. For example,
            // `{"a":[1,2,` has "{" and "[" open, loses its final comma, and becomes `{"a":[1,2]}`.
            int tail = result.length() - 1;
            while (tail >= 0 && Character.isWhitespace(result.charAt(tail))) {
                tail--;
            }

            if (tail >= 0 && result.charAt(tail) == ',') {
                result.setLength(tail);
            }

            // 补全未闭合的括号
            while (!bracketStack.isEmpty()) {
                char openBracket = bracketStack.pop();
                result.append(openBracket == '{' ? '}' : ']');
            }

            return result.toString();
        }

        // Even balanced text loses a final comma, so `{"a":1},` becomes `{"a":1}`.
        if (lastNonWhitespace >= 0 && jsonStr.charAt(lastNonWhitespace) == ',') {
            return jsonStr.substring(0, lastNonWhitespace);
        }

        return jsonStr;
    }

    /**
     * 转义字符串值内部未被转义的双引号
     */
    private static String repairUnescapedQuotesInStrings(String jsonStr) {
        // Rewrites string contents only from the first "{" or "[" onward. A quote inside a string
        // closes it only when the next non-whitespace character is ":", ",", "}", "]" or the end
        // of the text. Any other quote is escaped.
        if (jsonStr == null || jsonStr.isEmpty()) {
            return jsonStr;
        }

        int len = jsonStr.length();
        int jsonStart = -1;
        for (int i = 0; i < len; i++) {
            char ch = jsonStr.charAt(i);
            if (ch == '{' || ch == '[') {
                jsonStart = i;
                break;
            }
        }

        if (jsonStart == -1) {
            return jsonStr;
        }

        StringBuilder repaired = new StringBuilder(len + 32);
        // Text before the first bracket is copied unchanged and is not treated as JSON.
        if (jsonStart > 0) {
            repaired.append(jsonStr, 0, jsonStart);
        }

        boolean inString = false;

        for (int i = jsonStart; i < len; i++) {
            char c = jsonStr.charAt(i);

            if (inString) {
                if (c == '\\') {
                    repaired.append(c);
                    if (i + 1 < len) {
                        repaired.append(jsonStr.charAt(i + 1));
                        i++;
                    }
                    continue;
                }

                // For example, in `{"say":"he said "hi" ok"}` the quotes around hi are followed by
                // "h" and then " o", so both are escaped. The last quote is followed by "}" and
                // closes the string.
                if (c == '"') {
                    int j = i + 1;
                    while (j < len) {
                        char next = jsonStr.charAt(j);
                        if (next == ' ' || next == '\t' || next == '\n' || next == '\r') {
                            j++;
                        } else {
                            break;
                        }
                    }

                    if (j >= len) {
                        repaired.append(c);
                        inString = false;
                        continue;
                    }

                    char following = jsonStr.charAt(j);
                    if (following == ':' || following == ',' || following == '}' || following == ']') {
                        repaired.append(c);
                        inString = false;
                    } else {
                        repaired.append('\\').append('"');
                    }
                    continue;
                }

                // Raw line breaks inside strings become escape sequences, because JSON does not
                // allow them unescaped. Tabs are left as they are.
                if (c == '\n') {
                    repaired.append("\\n");
                } else if (c == '\r') {
                    repaired.append("\\r");
                } else {
                    repaired.append(c);
                }
                continue;
            }

            if (c == '"') {
                repaired.append(c);
                inString = true;
                continue;
            }

            repaired.append(c);
        }

        return repaired.toString();
    }

    /**
     * 将中文数字字符串转换为阿拉伯数字。
     */
    public static int chineseNumberToInt(String chStr) {
        // Reads right to left, multiplying each digit by the most recent unit seen. For example,
        // "三百二十五" gives 5, then 2×10, then 3×100, for 325. "一百零五" gives 105, because zero adds
        // nothing. Characters outside both tables, including 万, are skipped, and an empty string
        // gives 0.
        Map<Character, Integer> digits = new HashMap<>();
        digits.put('零', 0);
        digits.put('〇', 0);
        digits.put('一', 1);
        digits.put('二', 2);
        digits.put('两', 2);
        digits.put('三', 3);
        digits.put('四', 4);
        digits.put('五', 5);
        digits.put('六', 6);
        digits.put('七', 7);
        digits.put('八', 8);
        digits.put('九', 9);

        Map<Character, Integer> units = new HashMap<>();
        units.put('十', 10);
        units.put('百', 100);
        units.put('千', 1000);

        char[] chars = chStr.toCharArray();
        int total = 0;
        int unit = 1;  // "十"、"百"、"千" 的倍数

        // 从右向左遍历字符
        for (int i = chars.length - 1; i >= 0; i--) {
            char current = chars[i];

            // 如果是数字，则加到 total 中
            if (digits.containsKey(current)) {
                total += digits.get(current) * unit;
            }
            // 如果是单位 (十、百、千)
            else if (units.containsKey(current)) {
                // A unit with no digit to its left counts as one of that unit, so "十五" gives 10 +
                // 5 = 15.
                unit = units.get(current);

                // 如果单位前面没有数字，则数字为1
                if (i == 0 || !digits.containsKey(chars[i - 1])) {
                    total += unit;
                }
            }
        }
        return total;
    }

    /**
     * 将JSON数组格式的法律条款字符串转换为List<String>，每个字符串包含ID前缀
     * @param jsonArrayStr JSON数组字符串，格式如 [{"scope":"国家法","timeline":"历史","num":"第六十八条","content":"..."}]
     * @return List<String> 格式化后的条款列表，ID从1开始递增
     */
    public static List<String> formatLegalArticlesWithId(String jsonArrayStr) {
        // Builds one line per array element: the element's position plus one, then its non-blank
        // scope, type, timeline and label joined by "|" in parentheses. Then come the law name in
        // 《》, num, "：" and content. On a parse or element failure, lines already built are kept
        // and the rest are skipped.
        List<String> result = new ArrayList<>();

        try {
            com.alibaba.fastjson.JSONArray jsonArray = JSON.parseArray(jsonArrayStr);
            for (int i = 0; i < jsonArray.size(); i++) {
                com.alibaba.fastjson.JSONObject obj = jsonArray.getJSONObject(i);
                String scope = obj.getString("scope");
                String timeline = obj.getString("timeline");
                String label = obj.getString("label");
                String type = obj.getString("type");
                String lawName = obj.getString("law_name");
                String num = obj.getString("num");
                String content = obj.getString("content");

                StringBuilder sb = new StringBuilder();

                // 处理 scope
                if (scope != null && !scope.trim().isEmpty()) {
                    sb.append(scope.trim());
                }

                // 处理 type
                if (type != null && !type.trim().isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(type.trim());
                }

                // 处理 timeline
                if (timeline != null && !timeline.trim().isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(timeline.trim());
                }

                // 处理 label
                if (label != null && !label.trim().isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    sb.append(label.trim());
                }

                // num and content are added without checks, so a missing field shows as "null".
                // The element in the javadoc example yields "1. (国家法|历史)第六十八条：...".
                String lawNamePart = "";
                if (lawName != null && !lawName.trim().isEmpty()) {
                    lawNamePart = "《" + lawName.trim() + "》";
                }

                // ID从1开始递增
                result.add((i + 1) + ". (" + sb.toString() + ")" + lawNamePart + num + "：" + content);
            }
        } catch (Exception e) {
            // 如果解析失败，返回已格式化的部分
            ReApp.debug("WARN: Failed to format legal articles with ID, error: " + e.getMessage());
        }

        return result;
    }

    /**
     * 根据ID列表从法律条款列表中选择对应的条款
     * @param articlesList 带ID标记的条款列表 (List<String>)
     * @param selectedIds ID字符串，格式如 "[1, 2, 3]" 或 "[1,2,3]" 或 "1,2,3"
     * @return 选中的条款内容，用换行符连接
     */
    public static String selectArticlesByIds(List<String> articlesList, String selectedIds) {
        // The IDs are 1-based positions that match the numbering from formatLegalArticlesWithId.
        // The output follows the list's order, not the order of the IDs. For example, "[3,1]" on
        // four articles returns article 1, then article 3, separated by a blank line. Duplicate or
        // out-of-range IDs add nothing.
        if (articlesList == null || articlesList.isEmpty() || selectedIds == null || selectedIds.trim().isEmpty()) {
            return "";
        }

        try {
            // 解析 selectedIds，支持多种格式: [1, 2, 3] 或 1,2,3 或 1, 2, 3
            List<Integer> ids = parseSelectedIds(selectedIds);

            if (ids.isEmpty()) {
                return "";
            }

            StringBuilder result = new StringBuilder();
            for (int i = 0; i < articlesList.size(); i++) {
                if (ids.contains(i + 1)) { // ID从1开始
                    if (result.length() > 0) {
                        result.append("\n\n");
                    }
                    result.append(articlesList.get(i));
                }
            }

            return result.toString();
        } catch (Exception e) {
            ReApp.debug("WARN: Failed to select articles by IDs, error: " + e.getMessage());
            return "";
        }
    }

    /**
     * 解析选中条目的ID字符串
     * @param selectedIds ID字符串，支持 "[1, 2, 3]" / "1,2,3" / "1 2 3" 等格式
     * @return 解析后的ID列表
     */
    private static List<Integer> parseSelectedIds(String selectedIds) {
        // Strips one outer pair of brackets, then splits on runs of commas, brackets or
        // whitespace. Tokens that are not integers are dropped silently, so "1, two, 3" gives 1
        // and 3, and "1.5" is dropped.
        List<Integer> ids = new ArrayList<>();

        try {
            // 移除方括号和多余空格
            String cleaned = selectedIds.trim();
            if (cleaned.startsWith("[") && cleaned.endsWith("]")) {
                cleaned = cleaned.substring(1, cleaned.length() - 1);
            }

            // 按逗号、方括号或空白分割
            String[] parts = cleaned.split("[,\\[\\]\\s]+");

            for (String part : parts) {
                part = part.trim();
                // Empty tokens come from a leading separator, such as the leading space in " 1 2",
                // and are skipped before parsing.
                if (!part.isEmpty()) {
                    try {
                        int id = Integer.parseInt(part);
                        ids.add(id);
                    } catch (NumberFormatException e) {
                        // 忽略不是数字的部分
                    }
                }
            }
        } catch (Exception e) {
            ReApp.debug("WARN: Failed to parse IDs string: " + selectedIds);
            // 忽略解析错误，返回已解析的ID
        }

        return ids;
    }
}
