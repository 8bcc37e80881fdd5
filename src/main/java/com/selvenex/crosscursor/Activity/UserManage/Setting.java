/*
 * Hosts the account settings menu: each button opens another screen, logout asks for confirmation
 * first, and the footer shows the installed version name. setUserInfo fills the avatar, the
 * GetVipRemainDay text and the token and image-flow figures from the logged-in user in
 * ReApp.LUInfo. It runs at start-up and again whenever an UpdateUserInfoEvent arrives on the main
 * thread.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Function.SystemWebView;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Setting extends BaseActivity {
    private TextView vip_tv;
    private TextView token_tv;
    private ImageView head_iv;
    private TextView sync_flow_tv;

    public Setting() {
        super("设置");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initChildView() {
        head_iv = findViewById(R.id.head_iv);
        vip_tv = findViewById(R.id.vip_tv);
        token_tv = findViewById(R.id.token_tv);
        sync_flow_tv = findViewById(R.id.sync_flow_tv);
        findViewById(R.id.change_uinfo_bt).setOnClickListener((View v) -> {
            Encapsulation.MyIntent(ChangeUserInfo.class);
        });
        findViewById(R.id.change_upwd_bt).setOnClickListener((View v) -> {
            Encapsulation.MyIntent(ChangePwd.class);
        });
        findViewById(R.id.feedback_bt).setOnClickListener((View v) -> {
            Encapsulation.MyIntent(FeedBack.class);
        });
        findViewById(R.id.about_us_bt).setOnClickListener((View v) -> {
            Encapsulation.MyIntentPutExtra(SystemWebView.class, new Object[]{"Url", Constant.AboutUs});
        });
        findViewById(R.id.logout_bt).setOnClickListener((View v) -> {
            // Confirming calls ReApp.Logout, opens IsAccExist and finishes this activity, so it is
            // removed from the back stack.
            GED = new GEDialog(4, true, "系统", "是否注销登录");
            GED.setNagativeBt("取消", (View vv) -> {
                GED.dismiss();
            });
            GED.setConfirmBt("确定", (View vv) -> {
                GED.dismiss();
                ReApp.Logout();
                Encapsulation.MyIntent(IsAccExist.class);
                finish();
            });
        });
        findViewById(R.id.shop_bt).setOnClickListener(v -> {
            Encapsulation.MyIntent(ShopActivity.class);
        });
        findViewById(R.id.redeem_bt).setOnClickListener(v -> {
            Encapsulation.MyIntent(RedeemActivity.class);
        });
        findViewById(R.id.change_hotword_bt).setOnClickListener(v -> {
            Encapsulation.MyIntent(AddHotWords.class);
        });
        findViewById(R.id.add_template_bt).setOnClickListener(v -> {
            Encapsulation.MyIntent(AddInstructTemplate.class);
        });
        findViewById(R.id.add_knowledge_bt).setOnClickListener(v -> {
            Encapsulation.MyIntent(AddKnowledge.class);
        });
        TextView copyright_lay = findViewById(R.id.copyright_lay);
        // The version comes from this package's own PackageInfo; if that lookup throws, the stack
        // trace is printed and the footer keeps its layout text.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            copyright_lay.setText("律衡 Vr " + versionName + " | © 示例公司 2023-2026");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setUserInfo();
    }

    /**
     * Every value is read from ReApp.LUInfo at call time, so each event-driven call shows the user
     * record that is current then.
     */
    private void setUserInfo() {
        Encapsulation.AvatorById(ReApp.LUInfo.getPhone(), head_iv);
        vip_tv.setText(TextHelper.GetVipRemainDay(ReApp.LUInfo));
        // Token and image-flow counts both pass through formatStorageStr before display.
        token_tv.setText(TextHelper.formatStorageStr(ReApp.LUInfo.getTokens()));
        sync_flow_tv.setText(TextHelper.formatStorageStr(ReApp.LUInfo.getImg_flow()));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) event;
            switch (baseEvent.getEvent()) {
                case UpdateUserInfoEvent:
                    setUserInfo();
                    break;
            }
        }
    }

    @Override
    protected void onEventBusArrived(Object o) {

    }
}
