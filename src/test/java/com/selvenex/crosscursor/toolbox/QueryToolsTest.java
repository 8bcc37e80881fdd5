/*
 * Drives the toolbox's look-up screens through the app's own UI under Robolectric and checks what
 * they show, copy to the clipboard and start. Each test logs in a fresh account and opens one tool
 * through Tools.open, which presses that tool's button on the "工具" tab; it then types, clicks and
 * reads views through AppHost. Copies are read back from the clipboard service, messages through
 * AppHost.lastToast, and browser launches from the shadow's next started intent. Expected ages
 * come from ageOn against today's date, so the age assertions hold on whatever day the run falls.
 */
package com.selvenex.crosscursor.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The toolbox's look-ups: third-party sites, phone area codes, postcodes, ID cards and ages. */
@RunWith(RobolectricTestRunner.class)
public class QueryToolsTest {


    /**
     * Reads the first item of the primary clip; String.valueOf turns a null text into the string
     * "null", so a missing copy fails the caller's assertEquals instead of throwing.
     */
    private static String clip(Activity a) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        return String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
    }

    /** The list of 19 sites; a tap opens the site in the browser. */
    @Test
    public void thirdPartySiteOpensInTheBrowser() {
        Activity a = Tools.open(R.id.third_party_sites_bt);
        ListView lv = AppHost.list(a, R.id.ws_list);
        assertEquals(19, lv.getAdapter().getCount());
        assertTrue(AppHost.texts(lv.getChildAt(5)).contains("国家法律法规数据库"));
        // Child index 5 stands for adapter position 5 only while the list is unscrolled, with its
        // first visible row at position 0.
        lv.performItemClick(lv.getChildAt(5), 5, 5);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://flk.npc.gov.cn/index", String.valueOf(view.getData()));
    }

    /** A province pill lists its cities, a code finds its cities, a tap copies the code; the pill toggles off. */
    @Test
    public void phoneAreaCodes() {
        Activity a = Tools.open(R.id.phone_area_code_bt);
        LinearLayout pills = a.findViewById(R.id.pac_province_pills);
        assertEquals("北京", AppHost.texts(pills).get(0));
        // The pill is picked by the index of its label among the pills' texts, which presumes one
        // text per pill in child order.
        View guangdong = pills.getChildAt(AppHost.texts(pills).indexOf("广东"));
        AppHost.click(guangdong);
        assertTrue(AppHost.text(a, R.id.pac_status_tv), AppHost.text(a, R.id.pac_status_tv).startsWith("广东省 · 共 "));
        ListView lv = AppHost.list(a, R.id.pac_result_lv);
        assertEquals("广东省 · 广州", AppHost.texts(lv.getChildAt(0)).get(0));

        // Typing a code replaces the province listing with a reverse look-up by area code.
        AppHost.type(a, R.id.pac_search_input, "0755");
        assertEquals("区号 “0755” 查询到 1 个结果", AppHost.text(a, R.id.pac_status_tv));
        lv = AppHost.list(a, R.id.pac_result_lv);
        assertEquals("广东省 · 深圳", AppHost.texts(lv.getChildAt(0)).get(0));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("0755", clip(a));
        assertEquals("已复制区号：0755", AppHost.lastToast());

        AppHost.type(a, R.id.pac_search_input, "9999");
        assertEquals("未找到区号 “9999” 对应的城市", AppHost.text(a, R.id.pac_status_tv));
        // Clearing the search returns to the still-selected province's full listing; tapping the
        // same pill again deselects it and brings back the prompt.
        AppHost.click(a.findViewById(R.id.pac_clear_btn));
        assertEquals("广东省 · 共 21 个城市区号", AppHost.text(a, R.id.pac_status_tv));
        AppHost.click(guangdong);
        assertEquals("输入区号反查地名，或选择省份查看全部城市区号", AppHost.text(a, R.id.pac_status_tv));
    }

    /** A district name finds its division code and postcode; a tap copies the postcode; nothing found says so. */
    @Test
    public void postcodeLookUp() {
        Activity a = Tools.open(R.id.postcode_lookup_bt);
        AppHost.click(a.findViewById(R.id.pcl_search_btn));
        assertEquals("请输入地区名、行政区划代码或邮编", AppHost.lastToast());
        AppHost.type(a, R.id.pcl_query_input, "海淀");
        AppHost.click(a.findViewById(R.id.pcl_search_btn));
        // The wait's result is not asserted; the assertEquals below reports a timeout as a wrong
        // status text.
        AppHost.waitFor(() -> AppHost.text(a, R.id.pcl_status_tv).startsWith("共找到"), 5000);
        assertEquals("共找到 1 条结果，点击可复制邮编", AppHost.text(a, R.id.pcl_status_tv));
        ListView lv = AppHost.list(a, R.id.pcl_result_lv);
        assertTrue(AppHost.texts(lv.getChildAt(0)).contains("区划代码 110108"));
        assertTrue(AppHost.texts(lv.getChildAt(0)).contains("100080"));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("100080", clip(a));
        AppHost.type(a, R.id.pcl_query_input, "西湖");
        AppHost.click(a.findViewById(R.id.pcl_search_btn));
        // The ListView found earlier is reused: the new search refills the same adapter, so child
        // 0 now holds the 西湖 row.
        assertTrue(AppHost.texts(lv.getChildAt(0)).contains("310000")); // 西湖区 takes 杭州市's postcode

        AppHost.type(a, R.id.pcl_query_input, "不存在的地方");
        AppHost.click(a.findViewById(R.id.pcl_search_btn));
        assertEquals("未找到与“不存在的地方”匹配的邮编记录", AppHost.text(a, R.id.pcl_status_tv));
        AppHost.click(a.findViewById(R.id.pcl_reset_btn));
        // Reset leaves the list with no rows at all.
        assertEquals(0, lv.getAdapter().getCount());
    }

    /** An ID number gives region, postcode, birth date, age, gender and tags; wrong numbers are refused. */
    @Test
    public void idCardIsParsed() {
        Activity a = Tools.open(R.id.id_card_parser_bt);
        AppHost.type(a, R.id.icp_id_input, "11010819900307123x");
        // A lowercase final x is shown in upper case.
        assertEquals("11010819900307123X", AppHost.text(a, R.id.icp_id_input));
        AppHost.type(a, R.id.icp_id_input, "110108199003071239");
        assertEquals("18 / 18", AppHost.text(a, R.id.icp_length_indicator));
        AppHost.click(a.findViewById(R.id.icp_parse_btn));
        // The same first 17 digits with 9 as the last character are refused, while 8 below is
        // accepted.
        assertEquals("身份证校验码不合法，请核对输入", AppHost.text(a, R.id.icp_error));

        AppHost.type(a, R.id.icp_id_input, "110108199003071238");
        AppHost.click(a.findViewById(R.id.icp_parse_btn));
        AppHost.waitFor(() -> AppHost.text(a, R.id.icp_result_info).startsWith("户籍地"), 5000);
        String info = AppHost.text(a, R.id.icp_result_info);
        int age = ageOn(1990, 3, 7);
        assertTrue(info, info.startsWith("户籍地/发证地：北京市 海淀区（前 6 位 110108）\n邮政编码：100080（按 海淀区 匹配）\n出生日期：1990年3月7日（周三）\n年龄：" + age + " 岁"));
        // Years to retirement are derived as 60 minus the age, the man's age of retirement.
        assertTrue(info, info.contains("性别：男\n生肖：马\n星座：双鱼座\n距离退休年龄：还有 " + (60 - age) + " 年"));
        assertTrue(AppHost.texts(a.findViewById(R.id.icp_age_tags)).contains("适龄劳动力（18-59 岁，男）"));
        assertEquals("", AppHost.text(a, R.id.icp_error));
    }

    /** The age calculator by full date and by year only, for a woman (retirement at 55). */
    @Test
    public void ageFromBirthDate() {
        Activity a = Tools.open(R.id.id_card_parser_bt);
        AppHost.click(a.findViewById(R.id.icp_ba_gender_female));
        AppHost.type(a, R.id.icp_ba_birth, "1980-01-01");
        AppHost.click(a.findViewById(R.id.icp_ba_calc));
        assertEquals(View.VISIBLE, a.findViewById(R.id.icp_ba_result).getVisibility());
        int age = ageOn(1980, 1, 1);
        assertEquals(age + " 岁", AppHost.text(a, R.id.icp_ba_age));
        // Birth 1980-01 plus 55 years gives the expected month, 2035-01.
        assertEquals("预计退休：2035年01月", AppHost.text(a, R.id.icp_ba_retire_date));
        assertTrue(AppHost.text(a, R.id.icp_ba_note), AppHost.text(a, R.id.icp_ba_note).endsWith("退休按女 55周岁计算。"));

        AppHost.type(a, R.id.icp_ba_birth, "1960");
        AppHost.click(a.findViewById(R.id.icp_ba_calc));
        // A year alone gives only an approximate age, prefixed 约; 1960 plus 55, or plus 60, is
        // already in the past, hence "已超过".
        assertTrue(AppHost.text(a, R.id.icp_ba_age).startsWith("约"));
        assertTrue(AppHost.text(a, R.id.icp_ba_retire_diff).startsWith("已超过 "));
        AppHost.click(a.findViewById(R.id.icp_ba_reset));
        // Reset hides the whole result block.
        assertEquals(View.GONE, a.findViewById(R.id.icp_ba_result).getVisibility());
    }

    /**
     * Subtracts the birth year from this year, then takes one off if this year's birthday is still
     * to come; Calendar.MONTH is zero-based, hence the +1. On 6 March 2024, birth 1990-03-07 gives
     * 34, then month 3 equals 3 and 6 < 7, so 33.
     */
    private static int ageOn(int y, int m, int d) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - y;
        if (now.get(Calendar.MONTH) + 1 < m || (now.get(Calendar.MONTH) + 1 == m && now.get(Calendar.DAY_OF_MONTH) < d)) age--;
        return age;
    }
}
