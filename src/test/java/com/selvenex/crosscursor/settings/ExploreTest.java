package com.selvenex.crosscursor.settings;

import android.app.Activity;
import android.content.Intent;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Activity.UserManage.*;
import com.selvenex.crosscursor.Activity.Function.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.server.TestHooks;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        String phone = Account.newPhone();
        TestHooks.start();
        Account.register(phone, "pw123456");
        ReApp.UpdateUinfo(Account.call("Login", "phone", phone, "pwd", "pw123456"));
        Class<?>[] cls = {Setting.class, ChangeUserInfo.class, ChangePwd.class, FeedBack.class, ShopActivity.class, RedeemActivity.class,
            AddHotWords.class, AddInstructTemplate.class, AddKnowledge.class, ChooseFileActivity.class, ChooseAudioActivity.class};
        for (Class<?> c : cls) {
            try {
                Activity a = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), c));
                AppHost.idle();
                AppHost.screen(a, "x_" + c.getSimpleName());
                System.out.println("OK " + c.getSimpleName());
            } catch (Throwable t) {
                System.out.println("FAIL " + c.getSimpleName() + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
