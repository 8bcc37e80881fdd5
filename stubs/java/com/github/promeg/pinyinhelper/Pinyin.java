/*
 * Stands in for TinyPinyin's com.github.promeg.pinyinhelper.Pinyin (not served by any registry
 * here). It hands on to pinyin4j (com.belerweb:pinyin4j): each Chinese character becomes its first
 * reading in upper case without tone marks, any other character stays as it is, and the pieces are
 * joined with the given separator.
 */
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class Pinyin {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private Pinyin() {
    }

    /**
     * E.g. toPinyin("劳动法", " ") gives "LAO DONG FA"; toPinyin("A股", " ") gives "A GU". A
     * polyphonic character takes its first reading. A null string gives null.
     */
    public static String toPinyin(String str, String separator) {
        if (str == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (i > 0) sb.append(separator);
            sb.append(toPinyin(str.charAt(i)));
        }
        return sb.toString();
    }

    private static String toPinyin(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings != null && readings.length > 0) return readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // the format above is a valid combination, so this is not reached
        }
        return String.valueOf(c);
    }
}
