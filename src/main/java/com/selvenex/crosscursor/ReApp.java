/*
 * Application subclass that sets up app-wide state at process start and shares it through static
 * fields and helpers used across the app. onCreate first stores the context in c and then opens a
 * per-session log file, because the log, toast, clipboard and model helpers all read c. It then
 * loads user, hotword, instruction and knowledge data from DBHelper and sets up IM, image loading,
 * refresh-layout defaults, object storage and crash reporting. The static helpers show custom
 * toasts, write debug lines to the session log, persist user-info changes and announce them over
 * EventBus, and load the OCR and TorchScript models on demand. The instance also subscribes to
 * EventBus and forwards notification events to the bound CrossCursorService.
 */
package com.selvenex.crosscursor;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.infer.InferConfig;
import com.baidu.ai.edge.core.infer.InferManager;
import com.baidu.ai.edge.core.ocr.OcrInterface;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.baidu.ai.edge.core.util.Util;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.ml.shubham0204.sentence_embeddings.SentenceEmbedding;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.selvenex.crosscursor.ASR.ASRKtUtils;
import com.selvenex.crosscursor.Bean.Function.InstructInfo;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Bean.Function.MediaInfo;
import com.selvenex.crosscursor.Bean.IM.Push;
import com.selvenex.crosscursor.Bean.UserManage.ReUserInfo;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Encapsulation.StreamingClient;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.Helper.LlmConfigHolder;
import com.selvenex.crosscursor.OursIM.IMClientManager;
import com.selvenex.crosscursor.SSL.SSLSocketClient;
import com.selvenex.crosscursor.Service.CrossCursorService;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalDb;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.opencv.android.OpenCVLoader;

public class ReApp extends Application {
    /**
     * One shared instance that pulses alpha from 0.5 to 0.9 over 2000 ms and restarts forever. It
     * is built in SetupAnimation, so it is null until onCreate has run.
     */
    public static AlphaAnimation Ani;
    /**
     * Older logs are pruned before the new session file exists. With 35 old files, the 5 oldest
     * are deleted, leaving 30, and the new session then makes 31.
     */
    private static final int MAX_LOG_FILES = 30;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering the same subscriber twice makes EventBus throw, so registration only happens
        // when it is not already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // This must come first, because getLogDir, the toast helpers, clipboard lookup and
        // InitOCRModel all dereference c.
        ReApp.c = this;
        // Element 0 holds the token counter and element 1 the image-flow counter, as loaded from
        // the database for this launch.
        int[] conf = DBHelper.GetResourceConsume();
        current_launch_tokens_consume = conf[0];
        current_launch_img_flow_consume = conf[1];
        // Until this sets logSessionFileName, appendToFile silently drops every message.
        initLogSession();
        LlmConfigHolder.load();
        ReApp.clipboard = (ClipboardManager) ReApp.c.getSystemService(CLIPBOARD_SERVICE);

        ReApp.LUInfo = DBHelper.GetLocalUserInfo();

        SetUpActivityManager();

        FileHelper.checkFolderIsExist(ReApp.c);
        ReApp.hotwords = DBHelper.GetHotwords(this);
        ReApp.instructInfos = DBHelper.GetInstructInfo(this);
        ReApp.knowledgeInfos = DBHelper.GetKnowledgeInfo(this);
        ReApp.asrKtUtils = new ASRKtUtils(this);
        SetupAnimation();
        InitOursIM();
        SetupImageloaderOpt();
        ReApp.db = FinalDb.create(this);

        // The default applies to every SmartRefreshLayout created after this point; the header is
        // a black Material spinner.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            MaterialHeader mh = new MaterialHeader(context);
            mh.setColorSchemeColors(Color.BLACK);
            return mh;
        });

        // The footer uses FixedBehind, so it stays in place behind the content while the content
        // scrolls.
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> {
            ClassicsFooter cf = new ClassicsFooter(context).setSpinnerStyle(SpinnerStyle.FixedBehind);
            return cf;
        });

        // The client is built from static credentials and the bj.bcebos.com endpoint, then kept in
        // the static Bosclient.
        BosClientConfiguration config = new BosClientConfiguration();
        config.setCredentials(new DefaultBceCredentials("YOUR_BCE_ACCESS_KEY_ID", "YOUR_BCE_SECRET_ACCESS_KEY"));
        config.setEndpoint("bj.bcebos.com");
        ReApp.Bosclient = new BosClient(config);
        // The third argument enables Bugly's debug mode.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        FileHelper.searchMediaFile();
    }

    private void SetupAnimation() {
        Ani = new AlphaAnimation(0.5f, 0.90f);
        Ani.setDuration(2000);
        Ani.setRepeatCount(AlphaAnimation.INFINITE);
        Ani.setRepeatMode(AlphaAnimation.RESTART);
        Ani.start();
    }

    /**
     * Built at class load, before onCreate, with the library's default timeouts and the socket
     * factory, trust manager and hostname verifier supplied by SSLSocketClient.
     */
    static public OkHttpClient ok = new OkHttpClient.Builder()
            .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getX509TrustManager())
            .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
            .build();

    /**
     * Same TLS setup as ok, but with 120-second connect and read timeouts for slow responses.
     */
    static public OkHttpClient longTimeok = new OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getX509TrustManager())
            .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
            .build();
    /**
     * Uses the same three TLS pieces as the OkHttp clients.
     */
    public static StreamingClient streamingClient = new StreamingClient(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getX509TrustManager(), SSLSocketClient.getHostnameVerifier());
    static public boolean is_vip = false;
    public static Context c;//Context for sharing, like use getResource
    public static BosClient Bosclient;
    public static ClipboardManager clipboard;
    public static ReUserInfo LUInfo;

    public static DisplayImageOptions options;  //图像loader对应的配置项
    public static DisplayImageOptions optionsRound;  //图像loader对应的配置项
    public static DisplayImageOptions AvatorOptions;  //图像loader对应的配置项

    public static FinalDb db;

    public static boolean isLoginIM = false;
    public static boolean is_pc_onlie = false;
    public static boolean is_send_to_pc = true;

    public static Random random = new Random();


    public static ASRKtUtils asrKtUtils = null;

    public static boolean is_llm_run = false;

    public static int current_prompt_idx = 0;


    /**
     * Both counters are seeded from DBHelper.GetResourceConsume in onCreate.
     */
    public static int current_launch_tokens_consume = 0;
    public static int current_launch_img_flow_consume = 0;

    public static List<KnowledgeInfo> knowledgeInfos = new ArrayList<>();
    public static List<InstructInfo> instructInfos = new ArrayList<>();
    public static List<String> hotwords = new ArrayList<>();
    public static List<MediaInfo> wpsFiles = new ArrayList<>();
    public static boolean isMediaFileSearched = false;

    public static ExecutorService executor;


    public static SentenceEmbedding sentenceEmbedding = new SentenceEmbedding();

    /**
     * Stays null until InitOCRModel succeeds; OCRBitmap checks for null before use.
     */
    public static OcrInterface OcrManager = null;

    public static org.pytorch.Module yolo = null;

    /**
     * Any previous engine is destroyed and nulled before the rebuild, so a failed rebuild leaves
     * OcrManager null instead of stale. Config comes from the "infer" asset folder, with the
     * thread count from Util.getInferCores. On failure the exception is logged and rethrown.
     */
    public static void InitOCRModel() throws BaseException {
        if (ReApp.OcrManager != null) {
            ReApp.OcrManager.destroy();
            ReApp.OcrManager = null;
        }
        try {
            InferConfig config = new InferConfig(ReApp.c.getAssets(), "infer");
            config.setThread(Util.getInferCores());
            ReApp.OcrManager = new InferManager(ReApp.c, config, "");
        } catch (BaseException e) {
            Log.e("InitOCRModel", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * When the engine is not initialised, this shows an info toast and returns an empty list
     * instead of throwing. Otherwise it runs ocr with the fixed value 0.3F and returns the result.
     */
    public static List<OcrResultModel> OCRBitmap(Bitmap bitmap) throws BaseException {
        List<OcrResultModel> ret = new ArrayList<>();
        if (OcrManager == null) {
            ReApp.showToast("模型未初始化", ToastType.Info);
            return ret;
        }
        ret = ReApp.OcrManager.ocr(bitmap, 0.3F);

        return ret;
    }

    public static void InitDocScan() throws IOException {
        // If loading throws IOException, the exception reaches the caller and yolo keeps its
        // previous value.
        yolo = org.pytorch.Module.load(FileHelper.getAssetFilePath(c, "best.torchscript"));
    }

    /**
     * The SDK is initialised first, then the server address and port are written into ConfigEntity
     * from Constant.
     */
    private void InitOursIM() {
        IMClientManager.getInstance(this).initMobileIMSDK();
        ConfigEntity.serverIP = Constant.IP;
        ConfigEntity.serverPort = Constant.IMPort; // IM服务器端口
    }

    private void SetupImageloaderOpt() {
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Default options show a placeholder while loading, for an empty URI and on failure, and
        // cache in memory and on disk. Decoding uses RGB_565 to halve per-pixel memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_placeholder) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.img_placeholder)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.img_placeholder)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new SimpleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();//创建配置过得DisplayImageOption对象
        // This variant sets no placeholders and rounds corners by 20 pixels.
        optionsRound = new DisplayImageOptions.Builder()
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new RoundedBitmapDisplayer(20))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();//创建配置过得DisplayImageOption对象

        // Avatar variant: the logo is the placeholder for all three states and the image is
        // cropped to a circle.
        AvatorOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_logo_avator) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.img_logo_avator)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.img_logo_avator)  //设置图片加载/解码过程中错误时候显示的图片
                .displayer(new CircleBitmapDisplayer())
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .build();//创建配置过得DisplayImageOption对象
    }


    // 存储已绑定的Service对象
    public static CrossCursorService NoService;
    public static boolean isServiceBackground = false;


    // 创建一个用于存储ServiceConnection对象的静态变量
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 当服务成功连接时调用
            CrossCursorService.LocalBinder binder = (CrossCursorService.LocalBinder) service;
            ReApp.NoService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void SetUpActivityManager() {
        // The current activity is recorded on both create and resume, so ActivityManager follows
        // whichever screen came to the front last. Destroyed activities are removed from it.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityManager.getInstance().setCurrentActivity(activity);
                activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityManager.getInstance().DeleteActivity(activity);
                activity.overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
            }
        });
    }

    private final static android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    /** 在主线程显示带图标的自定义 Toast（圆角背景、白字） */
    public static void showToast(final String text, final ToastType type) {
        // Views and Toasts must be created on the main thread, so calls from other threads are
        // posted to mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showSimpleToast(text, type);
        } else {
            mainHandler.post(() -> showSimpleToast(text, type));
        }
    }

    /**
     * Builds a horizontal row: an 18 dp icon (a check for Suc, an error icon for Err, info
     * otherwise), then 14 sp white text, shown centred. Any exception falls back to a plain system
     * Toast with the same text.
     */
    private static void showSimpleToast(String text, ToastType type) {
        try {
            float d = c.getResources().getDisplayMetrics().density;
            android.widget.LinearLayout layout = new android.widget.LinearLayout(c);
            layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            layout.setBackgroundResource(R.drawable.toast_background);
            layout.setPadding(dp(d, 16), dp(d, 10), dp(d, 16), dp(d, 11));

            android.widget.ImageView iv = new android.widget.ImageView(c);
            switch (type) {
                case Suc:
                    iv.setImageResource(R.drawable.svg_toast_check);
                    break;
                case Err:
                    iv.setImageResource(R.drawable.svg_toast_err);
                    break;
                default:
                    iv.setImageResource(R.drawable.svg_info);
                    break;
            }
            android.widget.LinearLayout.LayoutParams ivLp =
                    new android.widget.LinearLayout.LayoutParams(dp(d, 18), dp(d, 18));
            ivLp.rightMargin = dp(d, 8);
            layout.addView(iv, ivLp);

            TextView tv = new TextView(c);
            tv.setText(text);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
            layout.addView(tv, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Toast toast = new Toast(c);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(android.view.Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
        }
    }

    private static int dp(float d, int v) {
        // Rounds to the nearest pixel: at density 2.75, 18 dp gives 49.5 + 0.5 = 50 px, and 16 dp
        // gives 44 + 0.5 = 44.5, which truncates to 44.
        return (int) (v * d + 0.5f);
    }


    /**
     * Serialises appends, so lines written from different threads never interleave inside the
     * session file.
     */
    final private static Object logLock = new Object();
    public static String logSessionFileName = null;

    /**
     * The tag is the simple class name of the current activity, or a row of '=' when there is
     * none. A separator line goes to logcat only, and v + "" turns null into "null".
     */
    public static void debug(Object v) {
        String tag = "=============";
        if (ActivityManager.getInstance().getCurrentActivity() != null) {
            tag = ActivityManager.getInstance().getCurrentActivity().getClass().getSimpleName();
        }
        Log.w(tag, "=======================");
        Log.w(tag, v + "");
        appendToFile(tag, v + "");
    }

    public static void debug(String v, String tag) {
        Log.w(tag, v);
        appendToFile(tag, v);
    }

    public static void eventPost(Object obj) {
        EventBus.getDefault().post(obj);
    }

    /**
     * Prefers the app-specific external files dir and falls back to internal storage when external
     * storage is unavailable, then returns the "log" subfolder.
     */
    private static File getLogDir() {
        File externalDir = c.getExternalFilesDir(null);
        if (externalDir == null) externalDir = c.getFilesDir();
        return new File(externalDir, "log");
    }

    /**
     * The session file is named from local time as log_yyyyMMdd_HHmmss.txt and is created by the
     * first append. Every exception is swallowed, so a failure before the name is set leaves file
     * logging off for the whole run.
     */
    private void initLogSession() {
        try {
            File logDir = getLogDir();
            if (!logDir.exists()) logDir.mkdirs();
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            logSessionFileName = "log_" + ts + ".txt";
            File[] logFiles = logDir.listFiles((dir, name) -> name.startsWith("log_") && name.endsWith(".txt"));
            if (logFiles != null && logFiles.length > MAX_LOG_FILES) {
                Arrays.sort(logFiles, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < logFiles.length - MAX_LOG_FILES; i++) {
                    logFiles[i].delete();
                }
            }
            appendToFile("APP", "======== 应用启动 (会话日志 " + logSessionFileName + ") ========");
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Writes the crash stack to the session file first, then passes the exception to the
            // previous default handler, so normal crash handling still happens.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                appendToFile("CRASH-" + t.getName(), android.util.Log.getStackTraceString(e));
                if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * The file is reopened in append mode for each line, which is written as "MM-dd HH:mm:ss.SSS
     * TAG: msg". Write errors are ignored.
     */
    private static void appendToFile(String tag, String msg) {
        if (logSessionFileName == null) return;
        synchronized (logLock) {
            try {
                File logDir = getLogDir();
                if (!logDir.exists()) logDir.mkdirs();
                File logFile = new File(logDir, logSessionFileName);
                String ts = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
                try (FileWriter fw = new FileWriter(logFile, true)) {
                    fw.write(ts + " " + tag + ": " + msg + "\n");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * LUInfo is replaced before the event is posted, so subscribers that handle
     * UpdateUserInfoEvent read the new value; the new info is also persisted through DBHelper.
     */
    public static void UpdateUinfo(String info) {
        ReApp.LUInfo = JSON.parseObject(info, ReUserInfo.class);
        DBHelper.SetUserInfo(ReApp.LUInfo);
        ReApp.eventPost(new BaseEvent(EventBusType.UpdateUserInfoEvent, null));
    }

    public static void UpdateUinfo(ReUserInfo info) {
        ReApp.LUInfo = info;
        DBHelper.SetUserInfo(info);
        ReApp.eventPost(new BaseEvent(EventBusType.UpdateUserInfoEvent, null));
    }

    /**
     * IM logout uses the current activity when there is one, otherwise the application context.
     * The user info is then reset through the JSON overload, so the empty user is persisted and
     * the update event fires.
     */
    public static void Logout() {
        // 登出 IM
        Context ctx = ActivityManager.getInstance().getCurrentActivity();
        if (ctx == null) ctx = ReApp.c;
        IMManger.doLogout(ctx);
        // 清空本地用户信息
        String emptyUser = JSON.toJSONString(new ReUserInfo());
        ReApp.UpdateUinfo(emptyUser);
    }

    public static void initOpenCV() {
        // The result is only logged; callers cannot tell whether OpenCV loaded.
        if (OpenCVLoader.initLocal()) {
            Log.d("OpenCV", "OpenCV loaded successfully");
        } else {
            Log.e("OpenCV", "Unable to load OpenCV");
        }
    }

    @Subscribe
    public void onEventMainThread(Object event) {
        if (event instanceof BaseEvent) {
            BaseEvent ev = ((BaseEvent) event);
            if (ev.getEvent() == EventBusType.Notification) {
                Push notification = (Push) ev.getObj();
                ReApp.NoService.updateNotification(notification.getTitle(), notification.getContent());
            }
        }
    }


}
