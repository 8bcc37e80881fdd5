/*
 * Shows a calculator page bundled as a local HTML asset inside a WebView, choosing the calculator
 * through query parameters built from the launching intent. initChildView configures the WebView,
 * exposes CalcJsInterface to page scripts as java_obj, drives the progress bar from load progress,
 * optionally replaces the action bar title with calc_name and loads the URL. Back presses are
 * handed to the page through a javascript: call, and the page closes the activity by calling
 * onCalcExit on the bridge.
 */
package com.selvenex.crosscursor.Activity.Calculate;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.R;

import java.net.URLEncoder;

public class CalculationWebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar pb;

    public CalculationWebViewActivity() {
        super("计算工具");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_calculation_web_view;
    }

    @Override
    protected void initChildView() {
        webView = findViewById(R.id.webview);
        pb = findViewById(R.id.pb);
        // Matches the 0 to 100 scale that onProgressChanged reports.
        pb.setMax(100);

        WebSettings ws = webView.getSettings();
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(false);
        // Required both for the java_obj bridge and for the javascript:goBack() call in onKeyDown.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach this object as java_obj; only methods marked @JavascriptInterface are
        // callable from the page.
        webView.addJavascriptInterface(new CalcJsInterface(), "java_obj");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Every navigation is loaded in this same WebView, and returning true keeps the system
            // from handing the URL to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pb.setProgress(newProgress);
                // The bar is hidden once loading reaches 100; nothing in this class shows it
                // again.
                if (newProgress == 100) {
                    pb.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        String calcId = getIntent().getStringExtra("calc_id");
        String calcName = getIntent().getStringExtra("calc_name");
        String prefill = getIntent().getStringExtra("prefill");

        String url = "file:///android_asset/calculation_view.html";
        // Without a calc_id the bare page loads with no query string, and prefill is ignored even
        // when present.
        if (calcId != null && !calcId.isEmpty()) {
            try {
                StringBuilder sb = new StringBuilder();
                // URLEncoder applies form encoding, so a space becomes + and non-ASCII text
                // becomes UTF-8 percent escapes.
                sb.append("file:///android_asset/calculation_view.html?calc_id=")
                        .append(URLEncoder.encode(calcId, "UTF-8"));
                // The literal text "null", in any letter case, is treated like a missing prefill
                // and not passed to the page.
                if (prefill != null && !prefill.isEmpty() && !"null".equalsIgnoreCase(prefill)) {
                    sb.append("&prefill=").append(URLEncoder.encode(prefill, "UTF-8"));
                }
                // url is assigned only after the builder is complete, so if encoding throws, the
                // plain asset path is loaded instead.
                url = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (calcName != null && !calcName.isEmpty() && actionBar != null) {
            actionBar.setTitle(calcName);
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means back never finishes the activity by itself; leaving relies
        // on the page calling onCalcExit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.loadUrl("javascript:goBack()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String getPanelTitle(String calcId) {
        if (calcId == null) return "计算工具";
        switch (calcId) {
            case "private_lending":
                return "个人借贷计算";
            case "house_loan":
                return "房贷计算器";
            case "loan":
                return "贷款计算器";
            case "individual_income_tax":
                return "个人所得税计算";
            case "liquidated_damages":
                return "违约金计算";
            case "interest_rate":
                return "利率计算";
            case "delayed_interest":
                return "延期付款利息计算";
            case "inheritance_dispute":
                return "继承纠纷计算";
            case "review_period":
                return "审理期限计算";
            case "sentence_calc":
                return "刑期计算";
            case "uppercase_amount":
                return "金额大写转换";
            case "deposit":
                return "存款计算";
            case "unit_converter":
                return "单位转换";
            case "day_count":
                return "天数计算";
            case "property_service":
                return "物业费计算";
            case "demolition_compensation":
                return "征收拆迁补偿计算";
            case "land_expropriation":
                return "土地征收补偿计算";
            case "lunar_converter":
                return "农历转换";
            case "risk_agent_fee":
                return "风险代理费计算";
            case "custom_interest":
                return "自定义利率计算";
            case "litigation_cost":
                return "诉讼费计算";
            default:
                return "计算工具";
        }
    }

    @Override
    protected void onEventBusArrived(Object event) {

    }

    private class CalcJsInterface {
        @JavascriptInterface
        public void onPanelChanged(String title) {}

        @JavascriptInterface
        public void onCalcExit() {
            // Called from page script through the bridge to close this activity.
            finish();
        }
    }
}
