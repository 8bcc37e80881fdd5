/*
 * Runs the main screen shown after login. It hosts four tab fragments in a ViewPager and shows the
 * user's avatar and two status lights, one for this phone's connection to the IM server and one
 * for the PC's online state. onCreate registers with EventBus, wires the views, sends the IM login
 * and starts a user-info sync. When the sync reply reports a higher version code, a message goes
 * to the main-thread handler, which builds the update dialog. EventBus push events drive the PC
 * light, purchase re-syncs and consultation alerts, and onResume re-checks the ban time, any
 * pending update and both lights.
 */
package com.selvenex.crosscursor.Activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.google.android.material.tabs.TabLayout;
import com.selvenex.crosscursor.Activity.UserManage.Setting;
import com.selvenex.crosscursor.Bean.IM.Push;
import com.selvenex.crosscursor.Bean.UserManage.AppVersion;
import com.selvenex.crosscursor.Bean.UserManage.SynUserinfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.Agent.FraAgentChat;
import com.selvenex.crosscursor.Fragment.Calendar.FraCalendar;
import com.selvenex.crosscursor.Fragment.FraMain;
import com.selvenex.crosscursor.Fragment.FraToolBox;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.Helper.LlmConfigHolder;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Helper.VoiceHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.SendX2PC;
import com.selvenex.crosscursor.OursIM.IMClientManager;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.zhihu.matisse.Matisse;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityV2 extends AppCompatActivity {

    /**
     * Message code that hd turns into a call to UpdateAPK(); it is sent from the sync reply and
     * from onResume.
     */
    private static final int UpdateAPK = 3;

    /**
     * Static, so it belongs to the class rather than one instance; it is true only during the 2
     * seconds after a first back press.
     */
    private static boolean isExit = false;

    /**
     * Holds the most recently built ban or update dialog; onResume dismisses it before its checks
     * may build a new one.
     */
    public GEDialog GED = null;
    /**
     * Stays null until synUserInfo gets a reply with version data, and both UpdateAPK and onResume
     * skip update checks while it is null.
     */
    private AppVersion versionInfo = null;

    /**
     * Bound to the main looper, so UpdateAPK runs on the UI thread even when the message is sent
     * from an HTTP callback.
     */
    private final Handler hd = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UpdateAPK) {
                UpdateAPK();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v2);
        // EventBus throws if the same subscriber is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        getWindow().setStatusBarColor(getColor(R.color.white));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Must run before setUserInfo, which loads the avatar into the ImageView that findView
        // looks up.
        findView();
        setUserInfo();
        loginOursIm();
        synUserInfo();
        Encapsulation.synResourceConsume();
        Encapsulation.checkStorePermission();
        Handler handle = new Handler(Looper.getMainLooper());
        // Starts the speech model's init on a new background thread 100 ms after onCreate posts
        // it, so the init does not run on the main thread.
        handle.postDelayed(() -> new Thread(() -> ReApp.asrKtUtils.initModel()).start(), 100);
    }


    private ImageView avator;
    private ProgressBar online_info_probar;
    private LinearLayout online_info_lay;
    private ImageView mobile_status_light;
    private ImageView pc_status_light;

    private void findView() {
        TabLayout tbl = findViewById(R.id.main_tbl);
        ViewPager vp = findViewById(R.id.main_vp);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetStartWithNavigation(0);
        online_info_lay = findViewById(R.id.online_info_lay);
        avator = findViewById(R.id.avator_iv);
        avator.setOnClickListener((v) -> Encapsulation.MyIntent(Setting.class));
        online_info_probar = findViewById(R.id.online_info_probar);
        online_info_lay.setOnClickListener((v) -> showOnlieOptPop(online_info_lay));
        mobile_status_light = findViewById(R.id.mobile_status_light);
        pc_status_light = findViewById(R.id.pc_status_light);
        // The array alternates tab title and fragment: chat, assist, collaborate and tools, in
        // that tab order.
        Encapsulation.SetUpViewPagerAndTabLayout(
                tbl,
                vp,
                new Object[]{
                        "对话",
                        new FraAgentChat(),
                        "辅助",
                        new FraMain(),
                        "协作",
                        new FraCalendar(),
                        "工具",
                        new FraToolBox()
                }
                ,
                getSupportFragmentManager(),
                (e) -> {}
        );
    }

    /**
     * Builds a popup below v with a reconnect button and a disconnect button. Both buttons log out
     * of IM, clear the login flag and turn both lights off.
     */
    private void showOnlieOptPop(View v) {
        View view = LayoutInflater.from(v.getContext()).inflate(R.layout.item_reonlie, null);
        // measure(0, 0) measures with UNSPECIFIED specs, giving the content's natural size for the
        // popup's width and height.
        view.measure(0, 0);
        final PopupWindow popupWindow = new PopupWindow(view, view.getMeasuredWidth(), view.getMeasuredHeight(), false);
        view.findViewById(R.id.reonlie_bt).setOnClickListener((e) -> {
            popupWindow.dismiss();
            online_info_probar.setVisibility(View.VISIBLE);
            IMManger.doLogout(ReApp.c);
            ReApp.isLoginIM = false;
            mobile_status_light.setEnabled(false);
            pc_status_light.setEnabled(false);
            // Reconnect sequence: 2 s after logout a new IMClientManager instance re-inits the
            // SDK, and 2 s later the login is sent and the spinner hidden, so the spinner shows
            // for about 4 s.
            new Handler(Looper.getMainLooper())
                    .postDelayed(
                            () -> {
                                IMClientManager.getNewInstance(ReApp.c).initMobileIMSDK();
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(
                                                () -> {
                                                    loginOursIm();
                                                    online_info_probar.setVisibility(View.INVISIBLE);
                                                },
                                                2000
                                        );
                            },
                            2000
                    );
        });
        view.findViewById(R.id.diconnect_bt).setOnClickListener((e) -> {
            popupWindow.dismiss();
            IMManger.doLogout(ReApp.c);
            ReApp.isLoginIM = false;
            mobile_status_light.setEnabled(false);
            pc_status_light.setEnabled(false);
        });
        // An empty background drawable together with outside-touchable lets a tap outside the
        // popup dismiss it.
        ColorDrawable dw = new ColorDrawable();
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Returning false lets every touch reach the popup's own views.
        popupWindow.setTouchInterceptor(
                (view1, motionEvent) -> false
        );
        popupWindow.showAsDropDown(v);
    }

    /**
     * Also called when an UpdateUserInfoEvent arrives, to reload the avatar and VIP flag.
     */
    private void setUserInfo() {
        Encapsulation.AvatorById(ReApp.LUInfo.getPhone(), avator);
        ReApp.is_vip = DBHelper.IsVip();
    }

    /**
     * Points the three IM listeners at this activity and registers an observer that marks IM as
     * logged in when its argument is 0, then sends the login packet asynchronously.
     * fireAfterSendLogin only reports whether the packet was sent; login success arrives through
     * the observer.
     */
    public void loginOursIm() {
        IMClientManager.getInstance(this).getChatMessageListener().setGUI(this);
        IMClientManager.getInstance(this).getChatBaseListener().setGUI(this);
        IMClientManager.getInstance(this).getMessageQoSListener().setGUI(this);
        Observer obs = (observable, o) -> {
            // The cast assumes the observer always receives an Integer.
            if ((int) o == 0) {
                ReApp.isLoginIM = true;
            }
        };
        IMClientManager.getInstance(ReApp.c).getChatBaseListener().setLoginOkForLaunchObserver(obs);
        new LocalDataSender.SendLoginDataAsync(new PLoginInfo(ReApp.LUInfo.getPhone(), "1951", "Android")) {
            @Override
            protected void fireAfterSendLogin(int code) {
                if (code == 0) {
                    ReApp.debug("数据发送成功！登陆/连接信息已成功发出！");
                } else {
                    ReApp.debug("数据发送失败。错误码是：" + code + "！");
                }
            }
        }.execute();
    }

    /**
     * Lets other code refresh the phone light from the SDK's current connection state.
     */
    public void setOnlineState() {
        mobile_status_light.setEnabled(ClientCoreSDK.getInstance().isConnectedToServer());
    }

    public void synUserInfo() {
        // Sends phone, password and platform as name/value pairs. The reply sets versionInfo, the
        // user info and the LLM config.
        Encapsulation.MyHttp(
                Constant.SynUserInfo,
                new String[]{
                        "phone",
                        ReApp.LUInfo.getPhone(),
                        "pwd",
                        ReApp.LUInfo.getPwd(),
                        "platform",
                        "0"
                },
                new String[]{
                        "isJson", "access_denied"
                },
                new HttpIF() {
                    @Override
                    public void onSuc(int code, String msg) {
                        // Code 0 is a successful sync and code 1 asks the user to log in again;
                        // any other code is silently ignored.
                        switch (code) {
                            case 0:
                                SynUserinfo userinfo = JSON.parseObject(msg, SynUserinfo.class);
                                if (userinfo == null) {
                                    ReApp.showToast("出现错误SynUserinfo", ToastType.Err);
                                    return;
                                }
                                versionInfo = userinfo.getCc_app_vrs();
                                if (versionInfo == null) {
                                    ReApp.showToast("出现错误VersionInfo", ToastType.Err);
                                    return;
                                }
                                // For example, installed code 12 and server code 13 posts
                                // UpdateAPK, while equal codes do nothing.
                                if (DBHelper.getVersionCode() < versionInfo.getVrs_code()) {
                                    hd.sendEmptyMessage(UpdateAPK);
                                }
                                ReApp.UpdateUinfo(userinfo.getUinfo());
                                // A null or empty config leaves whatever LlmConfigHolder already
                                // holds.
                                if (userinfo.getLlm_config() != null && !userinfo.getLlm_config().isEmpty()) {
                                    LlmConfigHolder.setFromEncrypted(userinfo.getLlm_config());
                                }
                                DBHelper.SetAppVrInfo(versionInfo);
                                break;
                            case 1:
                                ReApp.showToast("请重新登录以同步信息", ToastType.Err);
                                break;
                        }
                    }

                    @Override
                    public void onErr(String errMsg) {
                        ReApp.showToast("用户信息同步失败", ToastType.Err);
                    }
                }
        );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First press arms the flag and schedules a Timer to clear it after 2000 ms; a second
            // press inside that window finishes the activity.
            if (!isExit) {
                isExit = true;
                ReApp.showToast("再按一次退出应用", ToastType.Info);
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                };
                timer.schedule(task, 2000);
            } else {
                finish();
                return false;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Parses the ban timestamp as yyyy_MM_dd_HH_mm. If that time is still in the future, it builds
     * a dialog whose only button finishes the activity; an unparsable stamp is just logged and no
     * dialog is built.
     */
    private void CheckIsBanned() {
        try {
            Date now = new Date();
            Date ban_stp = TimeHelper.yyyy_MM_dd_HH_mm.parse(ReApp.LUInfo.getBan_stp());
            if (now.before(ban_stp)) {
                GED = new GEDialog(3, false, "您已被封禁！", ReApp.LUInfo.getBan_msg());
                GED.setConfirmBt("退出", (e) -> finish());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits the optional update prompt to once per activity instance; the enforced prompt is
     * built on every call.
     */
    private boolean hasRemainUpdate = false;

    private void UpdateAPK() {
        if (versionInfo != null && DBHelper.getVersionCode() < versionInfo.getVrs_code()) {
            // is_enforce 0 means optional, and cancelling just closes the dialog. Any other value
            // means enforced, and cancelling also finishes the activity.
            if (versionInfo.getIs_enforce() == 0) {//不强制
                if (!hasRemainUpdate) {
                    hasRemainUpdate = true;
                    GED = new GEDialog(0, true, "新版本更新提示", versionInfo.getDescription());
                    GED.setNagativeBt("取消", (e) -> GED.dismiss());
                    GED.setConfirmBt(
                            "去更新", (e) -> {
                                GED.dismiss();
                                // ACTION_VIEW on the download URL hands the download to whichever
                                // app handles the link, such as a browser.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(versionInfo.getDownload_url()));
                                startActivity(intent);
                            }
                    );
                }
            } else {
                GED = new GEDialog(0, false, "新版本更新提示", versionInfo.getDescription());
                GED.setNagativeBt("取消", (e) -> {
                    GED.dismiss();
                    finish();
                });
                GED.setConfirmBt(
                        "去更新", (e) -> {
                            GED.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(versionInfo.getDownload_url()));
                            startActivity(intent);
                        }
                );
            }
        }
    }

    /**
     * Request code 1 returns a Matisse image pick and 3 returns a document path extra. A null
     * result, such as after the user cancels, sends nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 1:
                    List<String> mSelected = Matisse.obtainPathResult(data);
                    // Only the first selected image is compressed and sent to the PC.
                    Encapsulation.sendImg2pc(
                            FileHelper.compressImage(mSelected.get(0)),
                            "手机图像",
                            new SendX2PC() {
                                @Override
                                public void onSuc(String msg) {
                                    ReApp.showToast(msg, ToastType.Suc);
                                }

                                @Override
                                public void onErr(String msg) {
                                    ReApp.showToast(msg, ToastType.Info);
                                }
                            }
                    );
                    break;
                case 3:
                    Encapsulation.sendDoc2pc(
                            data.getStringExtra("wps_file_path"),
                            "手机文档",
                            new SendX2PC() {
                                @Override
                                public void onSuc(String msg) {
                                    ReApp.showToast(msg, ToastType.Suc);
                                }

                                @Override
                                public void onErr(String msg) {
                                    ReApp.showToast(msg, ToastType.Info);
                                }
                            }
                    );
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object object) {
        if (object instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) object;
            switch (baseEvent.getEvent()) {
                case PushMsg:
                    Push push = (Push) baseEvent.getObj();
                    // Payload "equipment_xline" carries the PC's state in the title: one
                    // containing "在线" (online) lights the PC lamp and one containing "离线"
                    // (offline) turns it off.
                    if (push.getPayload().equals("equipment_xline")) {
                        if (push.getTitle().contains("在线")) {
                            pc_status_light.setEnabled(true);
                            ReApp.is_pc_onlie = true;
                        } else if (push.getTitle().contains("离线")) {
                            pc_status_light.setEnabled(false);
                            ReApp.is_pc_onlie = false;
                        }
                    } else if (push.getPayload().equals("purchase_suc")) {
                        synUserInfo();
                        Encapsulation.startVibration();
                    } else if (push.getPayload().startsWith("{")) {
                        JSONObject jo;
                        try {
                            jo = new JSONObject(push.getPayload());
                            if ("new_consult".equals(jo.optString("type"))) {
                                if (ReApp.LUInfo != null && ReApp.LUInfo.isSuperAcc()) {
                                    Encapsulation.startVibration();
                                    VoiceHelper.playMic("audio1.wav");
                                    if (ReApp.isServiceBackground){
                                        ReApp.NoService.updateNotification("有新咨询消息",jo.optString("content"));
                                    }
                                    Encapsulation.startVibration();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case UpdateUserInfoEvent:
                    setUserInfo();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GED != null) {
            GED.dismiss();
        }
        CheckIsBanned();
        if (versionInfo != null) {
            // Any difference here posts UpdateAPK, but UpdateAPK only acts when the server code is
            // higher.
            if (versionInfo.getVrs_code() != DBHelper.getVersionCode()) {
                hd.sendEmptyMessage(UpdateAPK);
            }
        }
        // Re-reads both lights, since their state may have changed while the activity was paused.
        mobile_status_light.setEnabled(ClientCoreSDK.getInstance().isConnectedToServer());
        pc_status_light.setEnabled(ReApp.is_pc_onlie);
    }

    @Override
    protected void onDestroy() {
        // Unregisters so EventBus keeps no reference to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
