package com.selvenex.crosscursor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.selvenex.crosscursor.Activity.Function.SystemWebView;
import com.selvenex.crosscursor.Activity.UserManage.IsAccExist;
import com.selvenex.crosscursor.Activity.UserManage.RedeemActivity;
import com.selvenex.crosscursor.Activity.UserManage.ShopActivity;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.TestHooks;

/** The Settings screen, About us in the in-app web page, buying a plan, redeeming a code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsTest {

    /**
     * Every account in this class is registered with this password through Account.settings.
     */
    private static final String PWD = "pw-settings";

    /** The profile card shows what the server holds for the account (its avatar too); logout goes back to the account check. */
    @Test
    public void profileCardThenLogout() throws Exception {
        String phone = Account.newPhone();
        Account.register(phone, PWD);
        // VIP days, tokens and an avatar object are all set up before login, so the card shows
        // them on first display.
        TestHooks.makeVip(phone, 30);
        TestHooks.grantTokens(phone, 1500, 2048);
        TestHooks.putBucketObject("uimg/" + phone, java.nio.file.Files.readAllBytes(Account.picture("head.png", "A").toPath()));
        Activity setting = Account.settings(phone, PWD);
        ImageView head = setting.findViewById(R.id.head_iv);
        // The avatar loads asynchronously; once it is shown it has been drawn through
        // CircleBitmapDisplayer.
        assertTrue(AppHost.waitFor(() -> head.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable, 10000));
        AppHost.screen(setting, "settings_profile");
        // The token amounts are shown in millions with two decimals: 1500 reads as 1.50M, and 2048
        // as 2.05M (2.048 rounded).
        assertEquals("1.50M", text(setting, R.id.token_tv));
        assertEquals("2.05M", text(setting, R.id.sync_flow_tv));
        // Either 29 or 30 is accepted, since the remaining count from 30 granted days may come out
        // one lower.
        assertTrue(text(setting, R.id.vip_tv), text(setting, R.id.vip_tv).matches(".*(29|30).*"));
        assertTrue(text(setting, R.id.copyright_lay).contains("Vr 1.0"));

        setting.findViewById(R.id.logout_bt).performClick();
        assertEquals("是否注销登录", Account.dialogMessage());
        // Confirming logout finishes Settings, opens the account check and clears the stored
        // phone.
        AppHost.press(AppHost.dialog(), "确定", true);
        Activity check = AppHost.next(setting);
        assertTrue(String.valueOf(check), check instanceof IsAccExist);
        assertTrue(setting.isFinishing());
        assertEquals("", ReApp.LUInfo.getPhone());
    }

    /** About us opens the server's page in the in-app web view, and from there in the browser. */
    @Test
    public void aboutUsInWebViewThenBrowser() throws Exception {
        Activity setting = Account.settings(Account.newPhone(), PWD);
        setting.findViewById(R.id.about_us_bt).performClick();
        Activity web = AppHost.next(setting);
        assertTrue(web instanceof SystemWebView);
        WebView wv = web.findViewById(R.id.webview);
        // The web view must load Constant.AboutUs exactly.
        assertEquals(Constant.AboutUs, shadowOf(wv).getLastLoadedUrl());
        AppHost.screen(web, "web_page");

        Account.pressToolbar(web, 0);
        assertEquals("打开外部浏览器", Account.dialogMessage());
        AppHost.press(AppHost.dialog(), "确认", true);
        // With no browser known to the package manager, the external open is refused with a toast.
        assertEquals("暂无可用的浏览器", AppHost.lastToast());

        // A browser activity with an http/https VIEW filter is registered, so the same press now
        // starts an ACTION_VIEW intent for the page.
        Account.browserInstalled();
        Account.pressToolbar(web, 0);
        AppHost.press(AppHost.dialog(), "确认", true);
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(Constant.AboutUs), opened.getData());
    }

    /** The plans come from the app version info; buying opens the payment page, which stays unpaid. */
    @Test
    public void buyPlanStaysUnpaid() {
        String phone = Account.newPhone();
        Activity setting = Account.settings(phone, PWD);
        Account.browserInstalled();
        setting.findViewById(R.id.shop_bt).performClick();
        Activity shop = AppHost.next(setting);
        assertTrue(shop instanceof ShopActivity);
        LinearLayout plans = shop.findViewById(R.id.service_item_container);
        // Three plans are listed, and the second one's title and price are checked.
        assertEquals(3, plans.getChildCount());
        assertEquals("年度会员", ((TextView) plans.getChildAt(1).findViewById(R.id.title_txt)).getText().toString());
        assertEquals("298¥", ((TextView) plans.getChildAt(1).findViewById(R.id.price_txt)).getText().toString());

        plans.getChildAt(1).findViewById(R.id.buy_button).performClick();
        AppHost.press(AppHost.dialog(), "确认", true);
        Uri pay = shadowOf(shop).getNextStartedActivity().getData();
        // Without its query the payment URI must equal Constant.BuyService.
        assertEquals(Constant.BuyService, pay.buildUpon().clearQuery().build().toString());
        // The trade number is 14 digits, then the phone, then 02, which matches the type
        // parameter; for example 14 digits, 13712345678 and 02.
        assertTrue(pay.getQueryParameter("WIDout_trade_no"), pay.getQueryParameter("WIDout_trade_no").matches("\\d{14}" + phone + "02"));
        assertEquals("02", pay.getQueryParameter("type"));

        // the browser's part: it loads the page; the stand-in answers unpaid
        String page = Account.get(pay.getPath() + "?" + pay.getEncodedQuery());
        assertTrue(page, page.contains("未支付"));
        // After the unpaid page the user record is checked on the server, and ReApp.is_vip must
        // still be false.
        assertTrue(TestHooks.user(phone).contains("1970-01-01"));
        assertFalse(ReApp.is_vip);
    }

    /** An unknown code is refused; a code that a test made adds VIP days once; using it again is refused. */
    @Test
    public void redeemCode() {
        String phone = Account.newPhone();
        Activity setting = Account.settings(phone, PWD);
        setting.findViewById(R.id.redeem_bt).performClick();
        Activity redeem = AppHost.next(setting);
        assertTrue(redeem instanceof RedeemActivity);
        EditText code = redeem.findViewById(R.id.redeem_ed);

        code.setText("NO-SUCH-CODE");
        Account.pressToolbar(redeem, 0);
        // An unknown code gets error code RA1 from the server, which is awaited.
        assertTrue(AppHost.waitFor(() -> "异常 ErrCode:RA1".equals(AppHost.lastToast()), 5000));

        String made = "R" + phone;
        // The code is built from the phone, so it is unique in the JVM; it grants 30 days and 500
        // tokens.
        TestHooks.redeemCode(made, 30, 500, 0);
        code.setText(made);
        Account.pressToolbar(redeem, 0);
        assertTrue(AppHost.waitFor(() -> "兑换成功".equals(Account.dialogMessage()), 5000));
        // The VIP stamp is compared as a string; it must sort after 2000.
        assertTrue(ReApp.LUInfo.getVip_stp().compareTo("2000") > 0);
        assertEquals(500, ReApp.LUInfo.getTokens());
        assertTrue(ReApp.is_vip);
        // The Settings screen behind is refreshed too, showing the new VIP days.
        assertTrue(text(setting, R.id.vip_tv).matches(".*(29|30).*"));
        // The second recorded RedeemService request is expected to carry the made code, after the
        // NO-SUCH-CODE attempt.
        assertEquals(made, JSON.parseArray(TestHooks.received("Main/RedeemService")).getJSONObject(1).getString("redeem_code"));

        AppHost.press(AppHost.dialog(), "确定", true);
        assertTrue(redeem.isFinishing());
        setting.findViewById(R.id.redeem_bt).performClick();
        Activity again = AppHost.next(setting);
        ((EditText) again.findViewById(R.id.redeem_ed)).setText(made);
        Account.pressToolbar(again, 0);
        // Using the same code again is refused by the server, so each code works only once.
        assertTrue(AppHost.waitFor(() -> "该兑换码已经被使用".equals(AppHost.lastToast()), 5000));
    }

    /**
     * Reads the text of a TextView on the given activity.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
