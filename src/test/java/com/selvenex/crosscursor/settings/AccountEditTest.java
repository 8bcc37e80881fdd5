package com.selvenex.crosscursor.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.UserManage.ChangePwd;
import com.selvenex.crosscursor.Activity.UserManage.ChangeUserInfo;
import com.selvenex.crosscursor.Activity.UserManage.FeedBack;
import com.selvenex.crosscursor.Activity.UserManage.IsAccExist;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.TestHooks;

/** Change nickname and avatar, change password, feedback with images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AccountEditTest {

    /**
     * Every account here is registered with this password, and the password test logs in with it
     * again to prove it was replaced.
     */
    private static final String PWD = "pw-edit";

    /** The new nickname goes to the server, then the picked avatar is uploaded under uimg/PHONE. */
    @Test
    public void changeNicknameAndAvatar() throws Exception {
        String phone = Account.newPhone();
        Activity setting = Account.settings(phone, PWD);
        setting.findViewById(R.id.change_uinfo_bt).performClick();
        Activity edit = AppHost.next(setting);
        assertTrue(edit instanceof ChangeUserInfo);
        EditText name = edit.findViewById(R.id.name_ed);
        assertEquals("测试用户", name.getText().toString());
        AppHost.screen(edit, "account_edit");

        // A single space must count as an empty nickname, so the save press is refused with a
        // toast.
        name.setText(" ");
        Account.pressToolbar(edit, 0);
        assertEquals("请填写昵称", AppHost.lastToast());

        // The click makes a permission request; grantAsked answers it, and pick then returns one
        // PNG through the picker.
        edit.findViewById(R.id.uimg).performClick();
        Account.grantAsked(edit);
        Account.pick(edit, Account.picture("avatar.png", "A"));
        // Picking alone already writes the avatar to Constant.BASE_DIR plus the phone, before
        // anything is saved.
        assertTrue(new File(Constant.BASE_DIR + phone).length() > 0);
        name.setText("张律师");
        Account.pressToolbar(edit, 0);
        // The update runs only after this confirm dialog is accepted, and its result dialog comes
        // back asynchronously, hence the wait of up to 10 seconds.
        AppHost.press(AppHost.dialog(), "确认", true);
        assertTrue(AppHost.waitFor(() -> Account.dialogMessage().startsWith("更新成功"), 10000));
        assertTrue(TestHooks.user(phone).contains("张律师"));
        assertEquals("张律师", ReApp.LUInfo.getName());
        // The object under uimg/ must equal the local avatar byte for byte, so the upload sent the
        // very file the picker produced.
        assertArrayEquals(Files.readAllBytes(new File(Constant.BASE_DIR + phone).toPath()), TestHooks.bucketObject("uimg/" + phone));
        AppHost.press(AppHost.dialog(), "确定", true);
        assertTrue(edit.isFinishing());
    }

    /** A wrong old password is refused; the right one changes it and logs out to the account check. */
    @Test
    public void changePasswordThenLoggedOut() {
        String phone = Account.newPhone();
        Activity setting = Account.settings(phone, PWD);
        setting.findViewById(R.id.change_upwd_bt).performClick();
        Activity change = AppHost.next(setting);
        assertTrue(change instanceof ChangePwd);
        ((EditText) change.findViewById(R.id.new_pwd_ed)).setText("new-pw-1");
        ((EditText) change.findViewById(R.id.new_pwd_check_ed)).setText("new-pw-2");
        ((EditText) change.findViewById(R.id.ori_pwd_ed)).setText(PWD);
        // The new password and its repeat differ (new-pw-1 against new-pw-2), so the form is
        // refused at once and no wait is needed.
        Account.pressToolbar(change, 0);
        assertEquals("请正确输入表单", AppHost.lastToast());

        ((EditText) change.findViewById(R.id.new_pwd_check_ed)).setText("new-pw-1");
        ((EditText) change.findViewById(R.id.ori_pwd_ed)).setText("not-my-pw");
        Account.pressToolbar(change, 0);
        // The new passwords now match but the old one is wrong; this refusal comes from the server
        // reply, so it is awaited.
        assertTrue(AppHost.waitFor(() -> "原密码不正确".equals(AppHost.lastToast()), 5000));

        ((EditText) change.findViewById(R.id.ori_pwd_ed)).setText(PWD);
        Account.pressToolbar(change, 0);
        assertTrue(AppHost.waitFor(() -> "密码修改成功".equals(Account.dialogMessage()), 5000));
        AppHost.press(AppHost.dialog(), "确定", true);
        // Accepting the success dialog opens the account check and clears the stored phone, which
        // means the user was logged out.
        assertTrue(AppHost.next(change) instanceof IsAccExist);
        assertEquals("", ReApp.LUInfo.getPhone());
        // Direct logins prove the change: the new password returns a reply containing the phone,
        // and the old one returns pwd_err.
        assertTrue(TestHooks.login(phone, "new-pw-1").contains(phone));
        assertEquals("pwd_err", TestHooks.login(phone, PWD));
    }

    /** Two pictures picked, one removed; the report goes with the other, uploaded under bugImg/. */
    @Test
    public void feedbackWithImage() throws Exception {
        String phone = Account.newPhone();
        Activity setting = Account.settings(phone, PWD);
        setting.findViewById(R.id.feedback_bt).performClick();
        Activity fb = AppHost.next(setting);
        assertTrue(fb instanceof FeedBack);
        Account.pressToolbar(fb, 0);
        // A report with no text is refused before any picture is involved.
        assertEquals("请输入反馈内容", AppHost.lastToast());

        ((EditText) fb.findViewById(R.id.feedack_ed)).setText("识别结果偶尔为空");
        fb.findViewById(R.id.bug_img_bt).performClick();
        Account.grantAsked(fb);
        // Two files make Account.pick answer with ClipData, the multi-select path, and each file
        // becomes one row in bug_img_ls_view.
        Account.pick(fb, Account.picture("bug1.png", "1"), Account.picture("bug2.png", "2"));
        LinearLayout imgs = fb.findViewById(R.id.bug_img_ls_view);
        assertEquals(2, imgs.getChildCount());
        // Removing the first row leaves one picture, so exactly one URL is expected in the report.
        imgs.getChildAt(0).findViewById(R.id.delete_bt).performClick();
        assertEquals(1, imgs.getChildCount());

        Account.pressToolbar(fb, 0);
        assertTrue(AppHost.waitFor(() -> "感谢您的反馈！".equals(AppHost.lastToast()), 5000));
        assertTrue(fb.isFinishing());
        // The FeedBack log is searched by phone, so only this account's report is read even if
        // other requests were recorded.
        JSONObject sent = JSON.parseArray(TestHooks.received("Main/FeedBack")).stream().map(o -> (JSONObject) o)
                .filter(o -> phone.equals(o.getString("phone"))).findFirst().get();
        assertEquals("识别结果偶尔为空", sent.getString("content"));
        assertTrue(sent.getString("deviceInfo").startsWith("Manufacturer: "));
        // The imgs field is itself a JSON string holding an array, so it is parsed a second time.
        JSONArray urls = JSON.parseArray(sent.getString("imgs"));
        assertEquals(1, urls.size());
        String url = urls.getString(0);
        assertTrue(url, url.startsWith(Constant.BosBugImgPath) && url.endsWith(".png"));
        // Cutting off the BosBugImgPath prefix leaves the object key: a URL made of that prefix
        // plus x.png gives key x.png, looked up as bugImg/x.png. The upload can finish after the
        // toast, so the object is awaited.
        String key = url.substring(Constant.BosBugImgPath.length());
        assertTrue(AppHost.waitFor(() -> TestHooks.bucketObject("bugImg/" + key) != null, 5000));
    }
}
