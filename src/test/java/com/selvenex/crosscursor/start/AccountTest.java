/*
 * Drives the app's account screens end to end: AppHost types into fields, clicks buttons and reads
 * toasts, Ui.waitNext returns the activity a screen started, and TestHooks sets up and inspects
 * server-side accounts and SMS codes. Each flow starts at the account check with permissions
 * granted and goes on to Login, Register or the password reset. Results are checked on both sides:
 * the device's stored user (DBHelper, ReApp.LUInfo) and the account JSON that TestHooks.user
 * returns. TestHooks.start must run before signUp so the signed-up account exists when the app
 * checks the number.
 */
package com.selvenex.crosscursor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Activity.Function.SystemWebView;
import com.selvenex.crosscursor.Activity.UserManage.ForgetPwdAcitivty;
import com.selvenex.crosscursor.Activity.UserManage.IsAccExist;
import com.selvenex.crosscursor.Activity.UserManage.Login;
import com.selvenex.crosscursor.Activity.UserManage.Register;
import com.selvenex.crosscursor.Helper.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.server.TestHooks;

/** The account screens from the app's start: account check, login, register, password reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** IsAccExist: a known phone goes on to Login (with the account's name), an unknown one to Register. */
    @Test
    public void accountCheckByPhone() {
        // Only `known` is signed up below, so the server has no account for `unknown`, and the two
        // numbers lead to different screens.
        String known = Ui.newPhone(), unknown = Ui.newPhone();
        TestHooks.start();
        TestHooks.signUp(known, "pw-1", "老张");
        // Passing true grants the permissions, so Welcome goes straight on to the account check
        // with no toast.
        Activity check = AppHost.launch(true);
        assertTrue(check instanceof IsAccExist);

        // These are ten digits, one short of a phone number, so the app refuses the input locally
        // and the toast is there at once without waiting.
        AppHost.type(check, R.id.acc_ed, "1380013800");
        AppHost.click(check, R.id.continue_bt);
        assertEquals("请输入正确的11位手机号!", AppHost.lastToast());

        AppHost.type(check, R.id.acc_ed, known);
        AppHost.click(check, R.id.continue_bt);
        // The check screen stays open after starting Login, which is why it is typed into again
        // below; waitNext returns whatever it started last.
        Activity login = Ui.waitNext(check);
        assertTrue(String.valueOf(login), login instanceof Login);
        // The greeting carries the name given to signUp, which shows the check fetched the
        // account's details from the server.
        assertEquals("即将登录 老张", ((TextView) login.findViewById(R.id.ramin_tv)).getText().toString());

        AppHost.type(check, R.id.acc_ed, unknown);
        AppHost.click(check, R.id.continue_bt);
        Activity register = Ui.waitNext(check);
        assertTrue(String.valueOf(register), register instanceof Register);
        // The typed number is handed to Register as the "phone" extra, so the user need not enter
        // it again.
        assertEquals(unknown, register.getIntent().getStringExtra("phone"));
    }

    /** Login: a wrong password is refused; the right one stores the user and opens the main screen with its four tabs. */
    @Test
    public void loginLeadsToTheMainScreen() {
        String phone = Ui.newPhone();
        TestHooks.start();
        TestHooks.signUp(phone, "right-pw", "老李");
        Activity check = AppHost.launch(true);
        AppHost.type(check, R.id.acc_ed, phone);
        AppHost.click(check, R.id.continue_bt);
        Activity login = Ui.waitNext(check);

        // The terms link is checked through the started intent only; getNextStartedActivity reads
        // it without running SystemWebView.
        AppHost.click(login, R.id.service_legals);
        Intent legal = shadowOf(login).getNextStartedActivity();
        assertEquals(SystemWebView.class.getName(), legal.getComponent().getClassName());
        assertEquals(Constant.ServiceLegals, legal.getStringExtra("Url"));

        AppHost.type(login, R.id.pwd_ed, "right-pw");
        AppHost.click(login, R.id.login_bt);
        // Without the agreement box ticked, login is blocked before any request, even with the
        // right password.
        assertTrue(AppHost.lastToast(), AppHost.lastToast().startsWith("请先阅读并同意"));
        // The tick stays set for both attempts that follow.
        AppHost.click(login, R.id.agree_cb);
        AppHost.type(login, R.id.pwd_ed, "wrong-pw");
        AppHost.click(login, R.id.login_bt);
        // A wrong password needs a server round trip, so the test waits for the toast instead of
        // reading the last one.
        assertTrue(AppHost.lastToast(), AppHost.waitToast("密码错误"));
        // A refused login stores no user: the local phone stays empty.
        assertEquals("", DBHelper.GetLocalUserInfo().getPhone());

        AppHost.type(login, R.id.pwd_ed, "right-pw");
        AppHost.click(login, R.id.login_bt);
        Activity main = Ui.waitNext(login);
        assertTrue(String.valueOf(main), main instanceof MainActivityV2);
        // Login and the check screen both finish, so back from the main screen cannot return to
        // them.
        assertTrue(login.isFinishing());
        assertTrue(check.isFinishing());
        assertEquals(phone, DBHelper.GetLocalUserInfo().getPhone());
        assertEquals("老李", ReApp.LUInfo.getName());
        // The same tab check as MainScreenTest, run on the screen reached through a real login.
        MainScreenTest.assertFourTabs((MainActivityV2) main);
    }

    /** Register: the SMS code goes out; a wrong code is refused, the right one makes the account and opens the main screen. */
    @Test
    public void registerWithTheSmsCode() {
        String phone = Ui.newPhone();
        Activity register = toRegister(phone);
        // Register fills in a name itself; the test only requires it to contain a space and later
        // expects the server to store it unchanged.
        String name = ((TextView) register.findViewById(R.id.name_ed)).getText().toString();
        assertTrue(name, name.contains(" "));

        AppHost.click(register, R.id.sms_bt);
        assertTrue(AppHost.waitToast("验证码即将送达"));
        // Sending a code disables the button at once; smsButtonWaitsAndSendsAreLimited covers how
        // long it stays locked.
        assertTrue(!register.findViewById(R.id.sms_bt).isEnabled());
        String code = TestHooks.smsCode(phone);
        // The wrong code must differ from the real one: for a real code of 4821 this gives 0000,
        // and only a real 0000 gives 1111.
        String wrong = code.equals("0000") ? "1111" : "0000";

        AppHost.type(register, R.id.pwd_ed, "new-pw");
        AppHost.type(register, R.id.pwd_check_ed, "new-pw");
        AppHost.type(register, R.id.sms_ed, wrong);
        AppHost.click(register, R.id.confirm_bt);
        assertTrue(AppHost.lastToast(), AppHost.waitToast("验证码错误"));
        // A refused code creates no account; the server still answers with its not-found marker.
        assertEquals("account_does_not_exist", TestHooks.user(phone));

        AppHost.type(register, R.id.sms_ed, code);
        AppHost.click(register, R.id.confirm_bt);
        // The success dialog appears only after the request returns, so the test polls for up to
        // 10000 ms.
        assertTrue(AppHost.waitFor(() -> Ui.dialog("注册成功") != null, 10000));
        JSONObject stored = JSON.parseObject(TestHooks.user(phone));
        assertEquals("new-pw", stored.getString("pwd"));
        assertEquals(name, stored.getString("name"));
        // The logged-in user is set before the dialog is dismissed; pressing its button is what
        // moves on to the main screen.
        assertEquals(phone, ReApp.LUInfo.getPhone());

        AppHost.press(Ui.dialog("注册成功"), "确定", false);
        Activity main = Ui.waitNext(register);
        assertTrue(String.valueOf(main), main instanceof MainActivityV2);
        assertTrue(register.isFinishing());
    }

    /** Register's checks before the request, and an SMS code past its time. */
    @Test
    public void registerRefusesBadInput() {
        String phone = Ui.newPhone();
        Activity register = toRegister(phone);
        AppHost.type(register, R.id.pwd_ed, "a-pw");
        AppHost.type(register, R.id.pwd_check_ed, "b-pw");
        AppHost.type(register, R.id.sms_ed, "1234");
        AppHost.click(register, R.id.confirm_bt);
        // The passwords differ here, and the test expects the mismatch toast, with no request
        // sent.
        assertEquals("两次输入密码不一样", AppHost.lastToast());

        AppHost.type(register, R.id.pwd_check_ed, "a-pw");
        // With matching passwords, a three-character code is refused locally as incomplete.
        AppHost.type(register, R.id.sms_ed, "123");
        AppHost.click(register, R.id.confirm_bt);
        assertEquals("请输入完整的验证码", AppHost.lastToast());

        AppHost.click(register, R.id.sms_bt);
        assertTrue(AppHost.waitToast("验证码即将送达"));
        String code = TestHooks.smsCode(phone);
        // The code itself stays right but is marked as out of time on the server, so only the
        // expiry check can refuse it.
        TestHooks.expireSmsCode(phone);
        AppHost.type(register, R.id.sms_ed, code);
        AppHost.click(register, R.id.confirm_bt);
        assertTrue(AppHost.lastToast(), AppHost.waitToast("验证码已失效"));
        // An expired code creates no account either.
        assertEquals("account_does_not_exist", TestHooks.user(phone));
    }

    /** Forgotten password (from Login): a wrong SMS code is refused; the right one sets the new password. */
    @Test
    public void resetThePasswordBySms() {
        String phone = Ui.newPhone();
        TestHooks.start();
        TestHooks.signUp(phone, "old-pw", "老王");
        Activity check = AppHost.launch(true);
        AppHost.type(check, R.id.acc_ed, phone);
        AppHost.click(check, R.id.continue_bt);
        Activity login = Ui.waitNext(check);
        // The reset screen is opened from Login, not from the check screen.
        AppHost.click(login, R.id.forget_pwd_lay);
        Activity forget = Ui.waitNext(login);
        assertTrue(String.valueOf(forget), forget instanceof ForgetPwdAcitivty);

        AppHost.click(forget, R.id.sms_bt);
        assertTrue(AppHost.waitToast("验证码即将送达"));
        String code = TestHooks.smsCode(phone);
        AppHost.type(forget, R.id.new_pwd_ed, "fresh-pw");
        AppHost.type(forget, R.id.new_pwd_check_ed, "fresh-pw");
        AppHost.type(forget, R.id.sms_ed, code.equals("0000") ? "1111" : "0000");
        AppHost.click(forget, R.id.commit_bt);
        assertTrue(AppHost.lastToast(), AppHost.waitToast("验证码错误"));
        // After a refused code the server still holds the old password.
        assertEquals("old-pw", JSON.parseObject(TestHooks.user(phone)).getString("pwd"));

        AppHost.type(forget, R.id.sms_ed, code);
        AppHost.click(forget, R.id.commit_bt);
        assertTrue(AppHost.lastToast(), AppHost.waitToast("密码修改成功"));
        // On success the reset screen finishes itself and returns to Login.
        assertTrue(forget.isFinishing());
        assertEquals("fresh-pw", JSON.parseObject(TestHooks.user(phone)).getString("pwd"));
    }

    /** The SMS button stays locked for 120 s after a send; the server refuses the 11th code of a day, and the screen says so. */
    @Test
    public void smsButtonWaitsAndSendsAreLimited() {
        String phone = Ui.newPhone();
        Activity register = toRegister(phone);
        TextView sms = register.findViewById(R.id.sms_bt);
        for (int i = 0; i < 10; i++) {
            // The toast record is cleared on each round so that waitToast sees this send's toast
            // and not the one from the previous round.
            ShadowToast.reset();
            AppHost.click(register, R.id.sms_bt);
            assertTrue(AppHost.waitToast("验证码即将送达"));
            // At 119 s the button is still locked; two more seconds make 121 s, past the 120 s
            // lock, so it is enabled again with its original label.
            ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
            assertFalse(sms.isEnabled());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(sms.isEnabled());
            assertEquals("获取验证码", sms.getText().toString());
        }
        // This is the eleventh send; the ten above were each accepted, and the server refuses this
        // one with the 24-hour limit message.
        AppHost.click(register, R.id.sms_bt);
        assertTrue(AppHost.lastToast(), AppHost.waitToast("请求过于频繁，24小时后解除限制!"));
    }

    /**
     * Walks from a fresh launch to Register with a number that has no account; it does not call
     * TestHooks.start itself.
     */
    private static Activity toRegister(String phone) {
        Activity check = AppHost.launch(true);
        AppHost.type(check, R.id.acc_ed, phone);
        AppHost.click(check, R.id.continue_bt);
        Activity register = Ui.waitNext(check);
        assertTrue(String.valueOf(register), register instanceof Register);
        return register;
    }
}
