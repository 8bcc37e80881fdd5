package com.selvenex.crosscursor.assist;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.Fragment.FraMain;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.TestHooks;

/**
 * The way into the assist tab for the tests: an account registered on the stand-in server as the
 * app registers one (SendSmsCode, then Register with the code), stored as the app stores a logged-in
 * user (ReApp.UpdateUinfo), then the app's start (Welcome goes on to MainActivityV2, which syncs the
 * user) and the "辅助" tab.
 */
public final class AssistTab {
    static final String PWD = "pw123456";
    private static final AtomicInteger SEQ = new AtomicInteger();

    public final String phone;
    public final FragmentActivity main;
    public final FraMain fra;

    private AssistTab(String phone, FragmentActivity main, FraMain fra) {
        this.phone = phone;
        this.main = main;
        this.fra = fra;
    }

    /** A phone number of no account yet. */
    static String newPhone() {
        return String.format("139%04d%04d", (int) (System.nanoTime() / 1000 % 10000), SEQ.incrementAndGet());
    }

    /** A new account (VIP for 30 days when vip; with the tokens and image flow given) on the assist tab. */
    public static AssistTab open(boolean vip, long tokens, long imgFlow) {
        return open(newPhone(), vip, tokens, imgFlow, () -> { });
    }

    /** The same, with what else the test's own calls set up on the server (as) before the app's start. */
    static AssistTab open(String phone, boolean vip, long tokens, long imgFlow, Runnable as) {
        TestHooks.start();
        String user = TestHooks.signUp(phone, PWD, "助手测试");
        ReApp.UpdateUinfo(user);
        if (vip) TestHooks.makeVip(phone, 30);
        if (tokens != 0 || imgFlow != 0) TestHooks.grantTokens(phone, tokens, imgFlow);
        as.run();
        FragmentActivity main = (FragmentActivity) AppHost.launch(true);
        // the app's own sync at the start hands over VIP, tokens and flow
        assertTrue(AppHost.waitFor(() -> TestHooks.received("Main/SynUserInfo").contains(phone)
                && ReApp.LUInfo.getTokens() == tokens && ReApp.LUInfo.getImg_flow() == imgFlow && ReApp.is_vip == vip, 10000));
        ((ViewPager) main.findViewById(R.id.main_vp)).setCurrentItem(1);
        AppHost.idle();
        FraMain fra = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FraMain) fra = (FraMain) f;
        }
        while (shadowOf(main).getNextStartedActivity() != null) ; // Welcome's permission request
        return new AssistTab(phone, main, fra).withAsr();
    }

    /**
     * Waits for the speech and embedding models (MainActivityV2 loads them at the start; the tab
     * shows the talk button then); a JVM that ends while ONNX Runtime is loading may crash.
     */
    private AssistTab withAsr() {
        assertTrue(AppHost.waitFor(() -> view(R.id.asr_bt).getVisibility() == View.VISIBLE, 600000));
        return this;
    }

    /** The paired PC (a test IM client logged in as PHONE_pc) comes on line; the main screen's PC light follows. */
    AssistTab pcOnline() {
        assertTrue(AppHost.waitFor(() -> ReApp.isLoginIM, 10000));
        TestHooks.imLogin(phone + "_pc");
        assertTrue(AppHost.waitFor(() -> ReApp.is_pc_onlie && main.findViewById(R.id.pc_status_light).isEnabled(), 10000));
        return this;
    }

    /** The last text that the paired PC has received from the phone over IM, once there (or null after 10 s). */
    String pcReceived() {
        String[] got = new String[1];
        AppHost.waitFor(() -> {
            for (Object o : JSON.parseArray(TestHooks.imInbox(phone + "_pc"))) {
                JSONObject line = (JSONObject) o;
                if ("data".equals(line.getString("type")) && phone.equals(line.getString("from"))) got[0] = line.getString("data");
            }
            return got[0] != null;
        }, 10000);
        return got[0];
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) fra.getView().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        AppHost.idle();
    }

    public String input() {
        return ((TextView) view(R.id.user_input_ed)).getText().toString();
    }

    /** The user grants the permissions (as in the system's dialog, earlier). */
    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The user answers the permission dialog that the app opened last (the system hands the answer
     * back to the activity, which passes it to the fragment that asked); returns what was asked.
     */
    String[] answerPermissions(boolean grant) {
        Intent asked = shadowOf(main).getNextStartedActivity();
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) grant(names);
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        AppHost.idle();
        return names;
    }

    /** The app's state that outlives a test's app (statics) back as a new process has it. */
    public void close() {
        ReApp.is_pc_onlie = false;
        ReApp.current_prompt_idx = 0;
    }

    /** The body of the last chat completions request that the stand-in LLM received. */
    static JSONObject lastLlmRequest() {
        JSONArray all = JSON.parseArray(TestHooks.received("v1/chat/completions"));
        return JSON.parseObject(all.getJSONObject(all.size() - 1).getString("_body"));
    }

    /** The stand-in LLM's answer to the request, asked again unstreamed. */
    static String llmAnswer(JSONObject request, String key) throws Exception {
        request.put("stream", false);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/v1/chat/completions").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + key);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }
}
