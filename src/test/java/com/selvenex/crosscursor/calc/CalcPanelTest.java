package com.selvenex.crosscursor.calc;

import static com.selvenex.crosscursor.calc.CalcScreens.openTool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.icu.util.ChineseCalendar;
import android.icu.util.TimeZone;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvenex.crosscursor.Activity.Calculate.CalculationWebViewActivity;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.NativeObject;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlDateInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The HTML calculator panel. Robolectric's WebView runs no page, so the page that the
 * activity loads (its URL, with file:///android_asset/ read from src/main/assets) runs in HtmlUnit,
 * with the activity's java_obj bridge reachable from it as a WebView makes it: the
 * {@literal @}JavascriptInterface methods of the object the activity registered.
 */
@RunWith(RobolectricTestRunner.class)
public class CalcPanelTest {

    private final WebClient browser = new WebClient(BrowserVersion.CHROME);

    @After
    public void close() {
        browser.close();
    }

    /**
     * From the toolbox: the page lists the 21 calculators; the litigation fee of 1,000,000 is
     * 50 + 90,000 × 2.5% + 100,000 × 2% + 300,000 × 1.5% + 500,000 × 1% = 13,800.00, halved under
     * the simple procedure. Back returns to the list, and back again closes the screen.
     */
    @Test
    public void toolboxPanelComputesAndBackCloses() throws Exception {
        Activity a = openTool(R.id.calculation_web_bt, null);
        assertTrue(a instanceof CalculationWebViewActivity);
        WebView wv = a.findViewById(R.id.webview);
        assertEquals("file:///android_asset/calculation_view.html", shadowOf(wv).getLastLoadedUrl());
        HtmlPage page = load(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getJavascriptInterface("java_obj"));
        assertEquals(21, page.getElementById("menu").getChildElementCount());

        click(page, "open_litigation_cost");
        assertEquals("诉讼费计算", page.getElementById("panel_title").asNormalizedText());
        assertEquals("[案件受理费（元）：13800.00]", calc(page, "amount", "1000000").toString());
        assertEquals("[案件受理费（元）：6900.00]", calc(page, "procedure", "simple").toString());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runLoaded(page, wv);
        assertTrue(page.getElementById("menu").isDisplayed());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runLoaded(page, wv);
        assertTrue(a.isFinishing());
    }

    /**
     * Each calculator on hand-worked input, opened as the agent chat opens one: calc_id, and for
     * private_lending a prefill in the agent's form. The chat's way there (its calculator chip,
     * from the LLM's tool call) is the agent area's: AgentActionsTest#calculatorChipOpensTheCalculator
     * checks the intent that the chip starts; this test starts such an intent, as the chip would,
     * rather than going through the chat again for each calculator.
     */
    @Test
    public void everyCalculatorByItsRules() throws Exception {
        // agent chat → CalculationWebViewActivity: 100,000 lent 2024-01-01..2025-01-01 (366 days) at
        // 15%, capped at 4 × LPR 3.1 = 12.4%: 12,400 × 366 / 365 = 12,433.97
        Intent agent = new Intent(RuntimeEnvironment.getApplication(), CalculationWebViewActivity.class)
                .putExtra("calc_id", "private_lending").putExtra("calc_name", "个人借贷计算")
                .putExtra("prefill", "{\"regime\":\"4lpr\",\"lpr_value\":3.1,\"loans\":[{\"amount\":100000,"
                        + "\"loanDate\":\"2024-01-01\",\"endDate\":\"2025-01-01\",\"jqnRate\":15,\"jqnType\":\"yearrate\"}],\"repays\":[]}");
        Activity a = AppHost.start(agent);
        WebView wv = a.findViewById(R.id.webview);
        HtmlPage page = load(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getJavascriptInterface("java_obj"));
        assertEquals("[计息天数：366, 保护上限（年利率%）：12.4, 适用年利率（%）：12.4, 利息（元）：12433.97]", calc(page).toString());
        // opened with a calc_id, back closes at once
        page.executeJavaScript("goBack()");
        assertTrue(a.isFinishing());

        String[][] cases = {
                // 700,000 at 3.6%/12 over 360 months: 700,000 × r(1+r)^360 / ((1+r)^360 − 1)
                {"house_loan", "price=1000000 rate=3.6",
                        "[贷款金额（元）：700000.00, 首月月供（元）：3182.52, 总利息（元）：445706.28, 还款总额（元）：1145706.28]"},
                // equal principal: 10,000 + 120,000 × 0.5%; interest 120,000 × 0.5% × 13 / 2
                {"loan", "amount=120000 rate=6 months=12 method=principal",
                        "[首月月供（元）：10600.00, 总利息（元）：3900.00, 还款总额（元）：123900.00]"},
                // 20,000 − 5,000 − 2,000 − 1,000 = 12,000 → 10% − 210
                {"individual_income_tax", "salary=20000 insurance=2000 special=1000",
                        "[应纳税所得额（元）：12000.00, 税率：10%, 速算扣除数：210, 应纳税额（元）：990.00, 税后收入（元）：17010.00]"},
                {"liquidated_damages", "amount=100000 days=30", "[违约金（元）：1500.00]"},
                {"interest_rate", "rate=3.65", "[年利率（%）：3.65, 月利率（‰）：3.0417, 日利率（‱）：1]"},
                // 10 days × 1.75‱ × 100,000
                {"delayed_interest", "amount=100000 start=2024-01-01 end=2024-01-10", "[迟延履行天数：10, 加倍部分债务利息（元）：175.00]"},
                {"inheritance_dispute", "personal=300000 joint=400000 heirs=3",
                        "[配偶先分得共同财产（元）：200000.00, 遗产总额（元）：500000.00, 每位继承人应继承（元）：166666.67]"},
                // 3 months from 2024-01-31: April has no 31st
                {"review_period", "filed=2024-01-31 procedure=simple", "[审理期限：3个月, 届满日期：2024-04-30]"},
                {"sentence_calc", "start=2024-03-01 years=1", "[刑期：2024-03-01 至 2025-02-28, 刑期天数：365]"},
                {"uppercase_amount", "amount=100500.05", "[大写：壹拾万零伍佰元零伍分]"},
                // 10,000 × (1.025³ − 1) = 768.90625
                {"deposit", "amount=10000 rate=2.5 years=3 mode=compound", "[利息（元）：768.91, 本息合计（元）：10768.91]"},
                {"unit_converter", "value=2 unit=mu", "[平方米：1333.33, 亩：2, 公顷：0.1333]"},
                {"day_count", "start=2024-01-01 end=2024-12-31", "[相差天数：365, 含首尾天数：366]"},
                {"property_service", "area=100 price=2.5 months=12", "[物业费（元）：3000.00]"},
                {"demolition_compensation", "area=80 price=30000 moving=5000 temp=20 months=6",
                        "[房屋价值补偿（元）：2400000.00, 临时安置费（元）：9600.00, 补偿合计（元）：2414600.00]"},
                {"land_expropriation", "area=10 price=50000 attach=20000 social=100000", "[土地补偿（元）：500000.00, 补偿合计（元）：620000.00]"},
                // 春节 2024 and 中秋 2025
                {"lunar_converter", "date=2024-02-10", "[农历：甲辰年（龙）正月初一]"},
                {"lunar_converter", "date=2025-10-06", "[农历：乙巳年（蛇）八月十五]"},
                {"risk_agent_fee", "amount=6000000", "[风险代理费（元）：900000.00]"},
                // a monthly 5‰ is 6% a year: 10,000 × 6% × 91 / 365
                {"custom_interest", "amount=10000 rate=5 period=month unit=‰ days=91", "[利息（元）：149.59]"},
                {"litigation_cost", "amount=5000", "[案件受理费（元）：50.00]"},
                {"day_count", "start=2024-02-01 end=2024-01-01", "[结束日期不能早于开始日期]"},
                {"loan", "amount=abc rate=6 months=12", "[请正确填写：贷款金额（元）]"},
        };
        for (String[] c : cases) {
            HtmlPage p = load("file:///android_asset/calculation_view.html?calc_id=" + c[0], null);
            assertEquals(c[0] + " " + c[1], c[2], calc(p, c[1].split("[ =]")).toString());
        }
    }

    /** The page's lunar dates against ICU's Chinese calendar, every 47th day from 1950 to 2050. */
    @Test
    public void lunarCalendarAgreesWithIcu() throws Exception {
        HtmlPage p = load("file:///android_asset/calculation_view.html?calc_id=lunar_converter", null);
        long from = java.util.Date.UTC(50, 0, 1, 0, 0, 0), to = java.util.Date.UTC(150, 11, 31, 0, 0, 0), step = 47 * 86400000L;
        String page = p.executeJavaScript("(function(){var o=[];for(var t=" + from + ";t<=" + to + ";t+=" + step
                + "){var l=solarToLunar(t);o.push(l.year+'-'+l.month+'-'+l.day+(l.leap?'L':''));}return o.join(',');})()")
                .getJavaScriptResult().toString();
        ChineseCalendar icu = new ChineseCalendar(TimeZone.getTimeZone("UTC"));
        StringBuilder expected = new StringBuilder();
        for (long t = from; t <= to; t += step) {
            icu.setTimeInMillis(t);
            if (expected.length() > 0) expected.append(',');
            expected.append(icu.get(ChineseCalendar.EXTENDED_YEAR) - 2637).append('-').append(icu.get(ChineseCalendar.MONTH) + 1)
                    .append('-').append(icu.get(ChineseCalendar.DAY_OF_MONTH)).append(icu.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "L" : "");
        }
        assertEquals(expected.toString(), page);
    }

    /** The page at the WebView's URL, with the bridge object (if any) as window.java_obj. */
    private HtmlPage load(String url, Object bridge) throws Exception {
        String assets = new File("src/main/assets").getAbsoluteFile().toURI().toString();
        HtmlPage page = browser.getPage(url.replace("file:///android_asset/", assets));
        if (bridge != null) {
            ScriptableObject window = page.getEnclosingWindow().getScriptableObject();
            NativeObject obj = new NativeObject();
            for (Method m : bridge.getClass().getMethods()) {
                if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
                m.setAccessible(true);
                ScriptableObject.putProperty(obj, m.getName(), new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        Object[] values = new Object[m.getParameterCount()];
                        for (int i = 0; i < values.length && i < args.length; i++) values[i] = Context.toString(args[i]);
                        try {
                            m.invoke(bridge, values);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        return Undefined.instance;
                    }
                });
            }
            ScriptableObject.putProperty(window, "java_obj", obj);
        }
        return page;
    }

    /** Runs the javascript: URL that the activity last asked its WebView to load. */
    private static void runLoaded(HtmlPage page, WebView wv) {
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:"));
        page.executeJavaScript(url.substring("javascript:".length()));
    }

    private static void click(HtmlPage page, String id) throws Exception {
        ((HtmlElement) page.getElementById(id)).click();
    }

    /** Types each key's value into its field (f_KEY), presses 计算 and returns the result lines. */
    private static List<String> calc(HtmlPage page, String... keyValues) throws Exception {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            DomElement el = page.getElementById("f_" + keyValues[i]);
            if (el instanceof HtmlSelect) {
                ((HtmlSelect) el).setSelectedAttribute(keyValues[i + 1], true);
            } else if (el instanceof HtmlDateInput) {
                ((HtmlDateInput) el).setValue(keyValues[i + 1]);
            } else {
                ((HtmlInput) el).setValue("");
                ((HtmlInput) el).type(keyValues[i + 1]);
            }
        }
        click(page, "calc_bt");
        List<String> lines = new ArrayList<>();
        for (DomElement p : page.getElementById("result").getChildElements()) lines.add(p.asNormalizedText());
        return lines;
    }
}
