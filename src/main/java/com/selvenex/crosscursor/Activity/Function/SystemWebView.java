/*
 * Shows web content in a WebView, either loaded from the "Url" extra or built locally from the
 * "HtmlContent" extra, which takes priority when it is non-empty. WebChromeClient callbacks drive
 * the progress bar and the action bar title. A toolbar button asks for confirmation and then opens
 * url in an external browser. A static weak reference to the most recently initialised instance
 * lets PushMsg events whose JSON payload has type "new_consult" call the page's
 * window.onNewConsultPush. The back key steps back through WebView history before it finishes the
 * activity.
 */
package com.selvenex.crosscursor.Activity.Function;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.IM.Push;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemWebView extends BaseActivity {

    private WebView webView;
    private ProgressBar pb;
    private String url;
    // ★ 专家咨询的 HTML 内容（App 本地构建）
    private String htmlContent;
    // ★ 持有当前活跃实例的弱引用，供 EventBus 事件使用
    private static WeakReference<SystemWebView> activeRef;

    public SystemWebView() {
        super("正在打开...");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_system_web_view;
    }

    @Override
    protected void initChildView() {
        webView = findViewById(R.id.webview);
        pb = findViewById(R.id.pb);
        pb.setMax(100);

        url = getIntent().getStringExtra("Url");
        // ★ 读取本地 HTML 内容
        htmlContent = getIntent().getStringExtra("HtmlContent");
        // ★ 如果有本地 HTML，修改标题提示用户
        if (htmlContent != null && !htmlContent.isEmpty()) {
            actionBar.setTitle("超管咨询");
        } else {
            // A temporary title that onReceivedTitle replaces once the page reports its own title.
            actionBar.setTitle(url); // 初始为原URL，后续加载完成后会后替换
        }

        WebSettings settings = webView.getSettings();
        // Every load goes to the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        //设置webView缩放
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        // ★★★ 开启JS
        settings.setJavaScriptEnabled(true);
        // ★ 允许页面脚本在用户无操作时触发播放
        settings.setMediaPlaybackRequiresUserGesture(false);

        //JS回调
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String u, Bitmap favicon) {
                super.onPageStarted(view, u, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String u) {
                //页面加载完成后，将页面源码回传给JS回调
                view.loadUrl("javascript:window.java_obj.getSource('<head>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                super.onPageFinished(view, u);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                //链接在本地的webView打开
                view.loadUrl(u);
                // Returning true tells the WebView not to handle the navigation itself, because it
                // was already loaded into this same view.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //加载进度
                pb.setProgress(newProgress);
                // Hides the bar when progress reaches 100; nothing shown here makes it visible
                // again.
                if (newProgress == 100)
                    pb.setVisibility(View.GONE);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                //标题设置
                super.onReceivedTitle(view, title);
                actionBar.setTitle(title);
            }
        });

        AddCustomToolBarItem(new Object[]{R.drawable.svg_web, (View.OnClickListener) v -> {
            GED = new GEDialog(4, true, "系统", "打开外部浏览器");
            GED.setNagativeBt("取消", view -> {
                GED.dismiss();
            });
            GED.setConfirmBt("确认", view -> {
                GED.dismiss();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                // resolveActivity checks that some app can view the uri before startActivity,
                // which would otherwise throw.
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
                else {
                    ReApp.showToast("暂无可用的浏览器", ToastType.Info);
                }
            });
        }});


        // ★ 加载内容：有本地 HTML 用 loadDataWithBaseURL
        if (htmlContent != null && !htmlContent.isEmpty()) {
            //服务器资源根路径作为 baseUrl
            webView.loadDataWithBaseURL(
                    "https://backend.example/cross_cursor_server/public/",
                    htmlContent,
                    "text/html",
                    "UTF-8",
                    null
            );
        } else {
            webView.loadUrl(url);
        }

        // ★ 注册为当前活跃实例
        activeRef = new WeakReference<>(this);
    }

    @Override
    protected void onEventBusArrived(Object obj) {
        // ★ 监听 Push 事件：收到新咨询时通知页面 JS
        if (obj instanceof BaseEvent) {
            BaseEvent event = (BaseEvent) obj;
            if (event.getEvent() == EventBusType.PushMsg
                    && event.getObj() instanceof Push) {
                Push remoteMessage = (Push) event.getObj();
                // Parses only payloads that start with "{"; other payloads are ignored, and
                // malformed JSON is only logged.
                if (remoteMessage.getPayload() != null
                        && remoteMessage.getPayload().startsWith("{")) {
                    try {
                        org.json.JSONObject json = new org.json.JSONObject(remoteMessage.getPayload());
                        if ("new_consult".equals(json.optString("type"))) {
                            // ★ 使用静态引用找到当前活跃实例
                            SystemWebView active = activeRef != null ? activeRef.get() : null;
                            if (active != null && active.webView != null) {
                                // The script checks that the handler exists before calling it, so
                                // pages without it do nothing; the null callback discards the
                                // result.
                                active.webView.evaluateJavascript("if(window.onNewConsultPush){window.onNewConsultPush();}", null);
                            }
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // ★ 清除活跃引用，避免内存泄漏
        if (activeRef != null && activeRef.get() == this) {
            activeRef = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下键盘上返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) webView.goBack();
            else finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void getSource(String html) {

        }
    }
}
