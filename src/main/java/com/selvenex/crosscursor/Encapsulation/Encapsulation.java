/*
 * Static helpers for an Android app. They cover several areas: launching Activities with extras
 * given as key/value arrays; OkHttp requests whose replies are sorted by a list of success keys;
 * streaming chat-completion requests that move on to the next configured endpoint when one fails;
 * a voice-assistant flow; view animations and popups; legal-text formatting; an Excel interest
 * export; and OpenCV document-image filters. The voice-assistant flow matches spoken text against
 * a local knowledge list before asking the model, puts the result on the clipboard, and can send
 * text, images or documents to a PC over IM. Many helpers look up the foreground Activity through
 * ActivityManager at call time, so one must exist when they run. Shared state lives in ReApp
 * statics (HTTP and streaming clients, flags, token and file-flow counters), which several methods
 * read and change. The counters are persisted with DBHelper.SetResourceConsume and later uploaded
 * and zeroed by synResourceConsume.
 */
package com.selvenex.crosscursor.Encapsulation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.github.promeg.pinyinhelper.Pinyin;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.selvenex.crosscursor.Adapter.ViewPagerAdapter;
import com.selvenex.crosscursor.Bean.Chat.ChatMsgInfo;
import com.selvenex.crosscursor.Bean.Chat.ChatRequestInfo;
import com.selvenex.crosscursor.Bean.Chat.ChatResponse;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Bean.Interest.MutiplyTwoListRes;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Helper.IMHistoryHelper;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.Helper.LlmConfigHolder;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Helper.VoiceHelper;
import com.selvenex.crosscursor.Interface.ClickIF;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.SendX2PC;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.Interface.TabLayoutIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Has no fields; every method is static and works only on its arguments plus ReApp and
 * ActivityManager state.
 */
public class Encapsulation {
    ////////////////////////////////////////////////////////////// 基础方法封装 ///////////////////////////////////////////////////////////////

    public static void MyIntent(Class<?> cls, int requestCode) {
        // Starts cls from the current Activity, so the result comes back to that Activity's
        // onActivityResult with the same requestCode; if no Activity is current, the call throws
        // NullPointerException.
        Activity activity= ActivityManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, cls);
        activity.startActivityForResult(intent,requestCode);
    }

    /**
     * Plain launch with no extras and no result expected; the calling Activity stays on the back
     * stack.
     */
    public static void MyIntent(Class<?> cls) {
        Activity activity= ActivityManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, cls);
        activity.startActivity(intent);
    }

    /**
     * finish() runs only after startActivity has queued the new screen, so with if_finish true the
     * old screen leaves the back stack and Back does not return to it.
     */
    public static void MyIntent(Class<?> cls,boolean if_finish) {
        Activity activity= ActivityManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, cls);
        activity.startActivity(intent);
        if(if_finish)
            activity.finish();
    }



    /**
     * params alternate key and value: even indexes must be Strings, odd indexes are the values.
     * For example (X.class, "id", 5, "name", "a") puts extras id=5 and name="a". The loop runs
     * params.length / 2 times, so an unpaired trailing element is ignored. A non-String key throws
     * ClassCastException, and a null value fails at getClass(); neither is caught here.
     */
    public static void MyIntentPutExtra(Class<?> cls, Object... params) {
        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, cls);
        for (int i = 0; i < params.length / 2; i++) {
            String key = (String) params[2 * i];
            Object value = params[2 * i + 1];
            try {
                // The runtime class of the value picks the branch, so boxed numbers, Strings and
                // arrays go through the Serializable overload even when a primitive overload
                // exists.
                Class<?> valueType = value.getClass();
                if (value instanceof Serializable) {
                    // 如果value是Serializable，直接使用putExtra(String, Serializable)
                    intent.putExtra(key, (Serializable) value);
                } else {
                    // 使用反射调用putExtra方法
                    Method putExtraMethod = Intent.class.getMethod("putExtra", String.class, valueType);
                    // getMethod matches parameter types exactly and not by supertype, so the
                    // reflective path only works when Intent declares putExtra for the value's
                    // exact class, such as Bundle. Any other class throws NoSuchMethodException,
                    // which is printed; that pair is skipped and the Activity still starts without
                    // it.
                    putExtraMethod.invoke(intent, key, value);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        activity.startActivity(intent);
    }

    /**
     * Same pair layout and extra handling as the varargs overload, but params is a plain array and
     * the target is started for a result with reCode.
     */
    public static void MyIntentPutExtra(Class<?> cls, Object[] params,int reCode) {
        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, cls);
        for (int i = 0; i < params.length / 2; i++) {
            String key = (String) params[2 * i];
            Object value = params[2 * i + 1];
            try {
                Class<?> valueType = value.getClass();
                if (value instanceof Serializable) {
                    // 如果value是Serializable，直接使用putExtra(String, Serializable)
                    intent.putExtra(key, (Serializable) value);
                } else {
                    // 使用反射调用putExtra方法
                    Method putExtraMethod = Intent.class.getMethod("putExtra", String.class, valueType);
                    putExtraMethod.invoke(intent, key, value);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        activity.startActivityForResult(intent,reCode);
    }


    /**
     * Same pair handling as above; the current Activity is finished after the launch only when
     * if_finish is true.
     */
    public static void MyIntentPutExtra(Class<?> cls, Object[] params,boolean if_finish) {
        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, cls);

        for (int i = 0; i < params.length / 2; i++) {
            String key = (String) params[2 * i];
            Object value = params[2 * i + 1];
            try {
                Class<?> valueType = value.getClass();
                // Serializable values, such as String and Integer, go through putExtra(String,
                // Serializable); other values go through a putExtra overload found by reflection.
                if (value instanceof Serializable) {
                    intent.putExtra(key, (Serializable) value);
                } else {
                    Method putExtraMethod = Intent.class.getMethod("putExtra", String.class, valueType);
                    putExtraMethod.invoke(intent, key, value);
                }
            } catch ( NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        activity.startActivity(intent);
        if(if_finish)
            activity.finish();
    }
    ////////////////////////////////////////////////////////////// 基础方法封装 ///////////////////////////////////////////////////////////////
    public static void MyHttp(String url,String[] params,String[] suc_keys,HttpIF callback){
        // Builds a form body from params, using the same even-key/odd-value layout with every
        // entry a String, and POSTs it with the shared ReApp.ok client. The reply is checked
        // against suc_keys in order. The first match sends its index and the body to
        // callback.onSuc; no match sends the raw body to onErr. Both callbacks are posted to the
        // UI thread of whichever Activity is current when the reply arrives.
        final FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < params.length / 2; i++) {
            String key = params[2 * i];
            String value = params[2 * i + 1];
            builder.add(key, value);
        }
        RequestBody formBody = builder.build();
        Request request = new Request.Builder().url(url).post(formBody).build();
        ReApp.ok.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                e.printStackTrace();
                // Every IOException, including timeouts and unreachable hosts, reaches the caller
                // as the same fixed prefix followed by the exception message.
                ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr("Exceeding response time: " + e.getMessage())); // 请求失败时回调错误方法

            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                // Runs on OkHttp's background thread. string() reads the whole body into memory
                // and can be called only once per response, so the text is captured here and
                // reused below.
                String r=Objects.requireNonNull(response.body()).string();
                int suc_idx = -1;

                for (int i = 0; i < suc_keys.length; i++) {
                    // A key is either a keyword or a substring. "isJson" and "isNumeric" test the
                    // whole body with TextHelper, "isStr" accepts any body, and any other key
                    // matches when the body contains it. The first hit wins, so with {"Err","Suc"}
                    // a body "Suc Err" yields index 0. The HTTP status code is not consulted.
                    if (suc_keys[i].equals("isJson") ? TextHelper.isJson(r) : suc_keys[i].equals("isNumeric") ? TextHelper.isNumeric(r) : suc_keys[i].equals("isStr") ? true : r.contains(suc_keys[i])) {
                        suc_idx = i;
                        break;
                    }
                }
                // finalIdx exists because the lambda needs an effectively final copy of the index
                // found above.
                if (suc_idx!=-1) {
                    // 如果匹配到了建，调用 onSuc 方法，并返回索引
                    int finalIdx = suc_idx;
                    // A JSONException thrown inside the caller's onSuc is caught and printed only,
                    // so it never turns into an onErr call.
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()->{
                        try {
                            callback.onSuc(finalIdx, r);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    });

                } else {
                    // 如果没有匹配到建，调用 onErr 方法，并返回响应体
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr(r));
                }

            }
        });

    }

    /**
     * GET variant on the shared ReApp.ok client with no request body; classification of the reply
     * and UI-thread dispatch are the same as in the form POST.
     */
    public static void MyHttp(String url,String[] suc_keys,HttpIF callback){

        ReApp.ok.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                e.printStackTrace();
                ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr("Exceeding response time: " + e.getMessage()));
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String r = Objects.requireNonNull(response.body()).string();
                int suc_idx = -1;

                for (int i = 0; i < suc_keys.length; i++) {
                    if (suc_keys[i].equals("isJson") ? TextHelper.isJson(r) : suc_keys[i].equals("isNumeric") ? TextHelper.isNumeric(r) : suc_keys[i].equals("isStr") ? true : r.contains(suc_keys[i])) {
                        suc_idx = i;
                        break;
                    }
                }

                if (suc_idx!=-1) {
                    // 如果匹配到了建，调用 onSuc 方法，并返回索引
                    int finalIdx = suc_idx;
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()->{
                        try {
                            callback.onSuc(finalIdx, r);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    });

                } else {
                    // 如果没有匹配到建，调用 onErr 方法，并返回响应体
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr(r));
                }
            }
        });
    }




    /**
     * GET variant on a caller-supplied OkHttpClient, so that client's timeouts and interceptors
     * apply instead of ReApp.ok's.
     */
    public static void MyHttp(OkHttpClient client, String url, String[] suc_keys, HttpIF callback){

        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                e.printStackTrace();
                ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr("Exceeding response time: " + e.getMessage()));
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String r = Objects.requireNonNull(response.body()).string();
                int suc_idx = -1;

                for (int i = 0; i < suc_keys.length; i++) {
                    if (suc_keys[i].equals("isJson") ? TextHelper.isJson(r) : suc_keys[i].equals("isNumeric") ? TextHelper.isNumeric(r) : suc_keys[i].equals("isStr") ? true : r.contains(suc_keys[i])) {
                        suc_idx = i;
                        break;
                    }
                }

                if (suc_idx!=-1) {
                    // 如果匹配到了建，调用 onSuc 方法，并返回索引
                    int finalIdx = suc_idx;
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()->{
                        try {
                            callback.onSuc(finalIdx, r);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    });

                } else {
                    // 如果没有匹配到建，调用 onErr 方法，并返回响应体
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr(r));
                }
            }
        });
    }

    /**
     * Form POST on a caller-supplied client. The params layout and the success-key matching are
     * identical to the ReApp.ok form overload.
     */
    public static void MyHttp(OkHttpClient client, String url, String[] params,String[] suc_keys,HttpIF callback){
        final FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < params.length / 2; i++) {
            String key = params[2 * i];
            String value = params[2 * i + 1];
            builder.add(key, value);
        }
        RequestBody formBody = builder.build();
        Request request = new Request.Builder().url(url).post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                e.printStackTrace();
                ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr("Exceeding response time: " + e.getMessage())); // 请求失败时回调错误方法

            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String r = Objects.requireNonNull(response.body()).string();
                int suc_idx = -1;

                for (int i = 0; i < suc_keys.length; i++) {
                    if (suc_keys[i].equals("isJson") ? TextHelper.isJson(r) : suc_keys[i].equals("isNumeric") ? TextHelper.isNumeric(r) : suc_keys[i].equals("isStr") ? true : r.contains(suc_keys[i])) {
                        suc_idx = i;
                        break;
                    }
                }

                if (suc_idx!=-1) {
                    // 如果匹配到了建，调用 onSuc 方法，并返回索引
                    int finalIdx = suc_idx;
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()->{
                        try {
                            callback.onSuc(finalIdx, r);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    });

                } else {
                    // 如果没有匹配到建，调用 onErr 方法，并返回响应体
                    ActivityManager.getInstance().getCurrentActivity().runOnUiThread(()-> callback.onErr(r));
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////   LLM AI 问答相关  //////////////////////////////////////////////////////////////////////////////////

    /**
     * 使用流式方式从大模型获取答案，并实时拼接
     *
     * @param question question
     * @param promptString 这里可以自由指定
     * @param onAnswerUpdate 每拼接到一部分答案时回调
     * @param onComplete 答案获取完成时回调拼接完成的答案
     * @param onFailure 网络错误等失败异常回调
     */
    public static void AskLLMByStream(String question, String promptString,
                                      Consumer<String> onAnswerUpdate,
                                      Consumer<String> onComplete,
                                      Consumer<IOException> onFailure) {
        // Each endpoint is a {url, model, apiKey} triple. Every LlmConfigHolder config is added in
        // list order, so the first config is tried first. The request carries exactly two
        // messages, the system prompt and then the user question, and the shared index starts at
        // zero.
        List<String[]> endpoints = new ArrayList<>();
        if (LlmConfigHolder.hasConfig()) {
            for (int i = 0; i < LlmConfigHolder.getConfigs().size(); i++) {
                LlmConfigHolder.Config c = LlmConfigHolder.getConfigs().get(i);
                endpoints.add(new String[]{c.getChatCompletionsUrl(), c.getModelName(), c.getApiKey()});
            }
        } else {
            // Used only when LlmConfigHolder has no config: then a single endpoint taken from
            // Constant with a fixed model name and key string is the only one tried.
            endpoints.add(new String[]{Constant.GLM4, "glm-4-flash", "YOUR_API_KEY"});
        }
        ChatRequestInfo reqInfo = new ChatRequestInfo();
        List<ChatMsgInfo> multipleMsgs = new ArrayList<>();
        multipleMsgs.add(new ChatMsgInfo("system", promptString));
        multipleMsgs.add(new ChatMsgInfo("user", question));
        reqInfo.setMessages(multipleMsgs);
        reqInfo.setStream_options(new ChatRequestInfo.StreamOptions(true));
        // The one-element int array acts as a mutable counter that the failure callback can
        // advance, since a lambda or anonymous class cannot reassign a captured local.
        tryNextEndpoint(endpoints, new int[]{0}, reqInfo, onAnswerUpdate, onComplete, onFailure);
    }



    /**
     * Tries endpoints one at a time, never in parallel. A stream failure advances idx[0] and
     * recurses; once every endpoint has failed, onFailure receives a single IOException. For
     * example, with three configs where the first two fail, the log shows attempts 1/3, 2/3 and
     * 3/3, and only the third answer reaches onComplete. A stream that finishes with no content
     * still completes, with an empty string.
     */
    private static void tryNextEndpoint(List<String[]> endpoints, int[] idx, ChatRequestInfo reqInfo,
                                        Consumer<String> onAnswerUpdate, Consumer<String> onComplete, Consumer<IOException> onFailure) {
        // A null list counts as exhausted, so the failure callback fires at once without any
        // request being made.
        if (endpoints == null || idx[0] >= endpoints.size()) {
            if (onFailure != null) onFailure.accept(new IOException("All LLM endpoints failed"));
            return;
        }
        String[] ep = endpoints.get(idx[0]);
        String endpointUrl = ep[0];
        String endpointModel = ep[1];
        String endpointApiKey = ep[2];
        System.out.println("[LLM] 使用模型: " + endpointModel + " @ " + endpointUrl + " (尝试 " + (idx[0] + 1) + "/" + endpoints.size() + ")");
        // reqInfo is shared across attempts and mutated here. If an endpoint's model is null, the
        // model left by the previous attempt stays in the request body.
        if (endpointModel != null) reqInfo.setModel(endpointModel);
        RequestBody requestBody = RequestBody.create(
                JSON.toJSONString(reqInfo),
                MediaType.parse("application/json; charset=utf-8")
        );
        // The text buffer and usage counter are created per attempt, so after a switch
        // onAnswerUpdate starts again from the new endpoint's first chunk.
        StringBuilder sb = new StringBuilder();
        final int[] tokensUsed = new int[]{0};
        ReApp.streamingClient.streamChat(endpointUrl,requestBody,endpointApiKey,new StreamingClient.Callback() {
            @Override
            public void onLineReceived(String line) {
                // Turns each two-character backslash-n sequence in the raw line into a real
                // newline before the JSON is parsed.
                line = line.replace("\\n", "\n");
                // Skips the end-of-stream marker and lines of five characters or fewer.
                // substring(5) drops a five-character prefix, which for a server-sent-events line
                // "data:{...}" is "data:", leaving the JSON; any leading space that remains is
                // ignored by the parser.
                if(!line.trim().contains("[DONE]")&&line.length()>5){
                    // Any failure while parsing one line, including an exception thrown by
                    // onAnswerUpdate, is swallowed, so that chunk is skipped and the stream
                    // continues.
                    try {
                        ChatResponse resp = JSON.parseObject(line.substring(5),ChatResponse.class);
                        if (resp != null && resp.getChoices() != null && !resp.getChoices().isEmpty()) {
                            ChatResponse.Choice choice = resp.getChoices().get(0);
                            if (choice != null && choice.getDelta() != null && choice.getDelta().getContent() != null) {
                                // onAnswerUpdate receives the whole accumulated answer each time,
                                // not the delta. Chunks "Hel" and "lo" produce "Hel" and then
                                // "Hello".
                                sb.append(choice.getDelta().getContent());
                                if (onAnswerUpdate != null) onAnswerUpdate.accept(sb.toString());
                            }
                        }
                        // Every chunk that reports total_tokens above zero adds that amount to
                        // ReApp.current_launch_tokens_consume, and the counter is persisted at
                        // once.
                        if (resp != null && resp.getUsage() != null && resp.getUsage().getTotal_tokens() > 0) {
                            tokensUsed[0] = resp.getUsage().getTotal_tokens();
                            ReApp.current_launch_tokens_consume += tokensUsed[0];
                            DBHelper.SetResourceConsume();
                        }
                    } catch (Throwable ignored) {}
                }
            }

            @Override
            public void onComplete() {
                // When no chunk reported usage but text arrived, the answer's character count is
                // charged instead: a 120-character answer adds 120 to the launch counter.
                if (tokensUsed[0] == 0 && sb.length() > 0) {
                    ReApp.current_launch_tokens_consume += Math.max(1, sb.length());
                    DBHelper.SetResourceConsume();
                }
                if (onComplete != null) onComplete.accept(sb.toString());
            }



            @Override
            public void onFailure(IOException e) {
                // Logs the failed endpoint, then moves to the next one; the prompt and messages
                // stay the same, and only the URL, key and possibly the model change.
                System.out.println("[LLM] 端点失败: " + endpointModel + " @ " + endpointUrl + " - " + e.getMessage());
                idx[0]++;
                tryNextEndpoint(endpoints, idx, reqInfo, onAnswerUpdate, onComplete, onFailure);
            }
        });
    }


    ////////////////////////////////////////////// UI 初始化部分代码  ///////////////////////////////////////////////////////////////

    public static void AvatorById(String phone,ImageView av,ClickIF clickIf){
        // Loads Constant.BosUImgPath followed by phone into av through the global ImageLoader
        // using ReApp.AvatorOptions. The click listener calls clickIf.onClick without passing the
        // view.
        ImageViewAware ima= new ImageViewAware(av,false);
        ImageLoader.getInstance().displayImage(Constant.BosUImgPath+phone, ima, ReApp.AvatorOptions);
        av.setOnClickListener(v -> clickIf.onClick());
    }


    /**
     * Sets a stroked oval of borderWidth pixels in borderColor as the background, and
     * setClipToOutline clips the view to that background's outline, so the image is drawn within
     * the oval.
     */
    public static void setCircularBorder(ImageView imageView, int borderWidth, int borderColor) {
        // 创建一个 ShapeDrawable 对象，其形状是一个圆形
        ShapeDrawable backgroundShape = new ShapeDrawable(new OvalShape());
        // 设置边框颜色、样式和宽度
        backgroundShape.getPaint().setColor(borderColor);
        backgroundShape.getPaint().setStyle(Paint.Style.STROKE);
        backgroundShape.getPaint().setStrokeWidth(borderWidth);
        // 设置 ImageView 的背景为圆形背景
        imageView.setBackground(backgroundShape);

        // 确保 ImageView 支持剪切路径，以正确显示圆形边框
        imageView.setClipToOutline(true);
    }

    /**
     * Same image load as the clickable overload, with no click listener set.
     */
    public static void AvatorById(String phone,ImageView av){
        ImageViewAware ima= new ImageViewAware(av,false);
        ImageLoader.getInstance().displayImage(Constant.BosUImgPath+phone, ima, ReApp.AvatorOptions);
    }

    /**
     * Loads an arbitrary URL with the avatar display options instead of building the path from a
     * phone value.
     */
    public static void AvatorByUrl(String url,ImageView av){
        ImageViewAware ima= new ImageViewAware(av,false);
        ImageLoader.getInstance().displayImage(url, ima, ReApp.AvatorOptions);
    }

    public static void startVibration() {
        // Waveform timings alternate off and on, starting with off: 300 ms silent, 200 ms buzz,
        // 300 ms silent, 200 ms buzz, one second in all. Repeat index -1 plays it once.
        long[] pattern = {300, 200, 300, 200}; // 等待300毫秒后震动200毫秒，共两次
        Vibrator vibrator = (Vibrator) (ActivityManager.getInstance().getCurrentActivity().getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator != null && vibrator.hasVibrator() ) {
            vibrator.vibrate(
                    VibrationEffect.createWaveform(pattern, -1) // -1 表示不重复
            );
        }
    }

    public static void startVibration(int duration) {
        // duration replaces both buzz segments, so duration 500 gives 300 + 500 + 300 + 500 = 1600
        // ms in total.
        long[] pattern = {300, duration, 300, duration}; // 等待300毫秒后震动duration毫秒，共两次
        Vibrator vibrator = (Vibrator) (ActivityManager.getInstance().getCurrentActivity().getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator != null && vibrator.hasVibrator() ) {
            vibrator.vibrate(
                    VibrationEffect.createWaveform(pattern, -1) // -1 表示不重复
            );
        }
    }

    /**
     * Shows "length/max" after each edit, for example "12/200". It does not enforce m, and tv is
     * not set until the first change, so any text already present is not counted until the user
     * edits.
     */
    public static void SetUpCharWatcher(EditText ed, TextView tv, int m){
        ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // s.length() counts UTF-16 chars, so one emoji made of a surrogate pair counts as
                // 2.
                int cl=s.length();
                tv.setText(cl+"/"+m);
            }
        });
    }

    public static void EdHeighAutoAdaptive(EditText newDateTitleEd) {

        // Recomputes the height from the line count on each change. With 1 to 10 lines the height
        // is lineHeight × (lines + 1) plus ScreenHelper.dp2px(5); above 10 it is fixed at 11 line
        // heights; a count of 0 leaves the height alone. With a 40px line height and 3 lines, that
        // is 160 plus the dp2px(5) value.
        newDateTitleEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int lineCount = newDateTitleEd.getLineCount();
                int cnt = newDateTitleEd.getLineHeight();
                // Capping at 11 line heights means text past ten lines scrolls inside the field
                // instead of growing it.
                if (lineCount>10){
                    newDateTitleEd.setHeight(cnt*11);
                }else if(lineCount==0){

                }
                else{
                    newDateTitleEd.setHeight(cnt*(1+lineCount)+ScreenHelper.dp2px(5));
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    public static void setupWebview(WebView wv){
        // Returning true consumes every touch, so the page can be neither scrolled nor tapped.
        wv.setOnTouchListener((v, event) -> {
            return true;
        });
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loads a page bundled in the app's assets; it needs JavaScript, which is enabled above
        // before the load.
        wv.loadUrl("file:///android_asset/" + "web/waveSpcialEffects/" + "wave_bottom.html");
        wv.setVisibility(View.GONE);
        webSettings.setBuiltInZoomControls(false); // 禁用内置缩放控件
        webSettings.setDisplayZoomControls(false); // 如果存在旧版本，禁用控件

        // 0x00000000 is fully transparent ARGB, so views behind the WebView show through.
        // bringToFront raises it above its siblings, and it stays GONE until some caller makes it
        // visible.
        wv.setBackgroundColor(0x00000000);
        wv.bringToFront();

    }

    /**
     * Hides the soft keyboard for the window that v is attached to; v's window token identifies
     * that window.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) ActivityManager.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * toggleSoftInput toggles the keyboard, so if it is already showing this call hides it.
     */
    public static void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) ActivityManager.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    public static void AvatorLocally(String localPath,ImageView av){
        ImageViewAware ima= new ImageViewAware(av,false);
        ImageLoader.getInstance().displayImage("file://"+localPath, ima, ReApp.AvatorOptions);
    }


    ///////////////////////////// json解析部分方法  /////////////////////////////////////////////

    public static <T> List<T> parseJSONArray(String jsonString, Class<T> clazz) {
        // Only fastjson's JSONException is caught. Both a parse failure and a null result become a
        // new empty ArrayList, so callers always get a list they can add to.
        try {
            List<T> result = JSON.parseArray(jsonString, clazz);
            return result != null ? result : new ArrayList<>();
        } catch (com.alibaba.fastjson.JSONException e) {
            ReApp.debug("Error parsing JSON: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * On a fastjson parse error this returns a default-constructed instance rather than null;
     * other runtime exceptions propagate to the caller.
     */
    public static <T> T parseJSONObject(String jsonString, Class<T> clazz) {
        try {
            return JSON.parseObject(jsonString, clazz);
        } catch (com.alibaba.fastjson.JSONException e) {
            System.out.println("Error parsing JSON object: " + e.getMessage());
            return createDefaultInstance(clazz);
        }
    }

    /**
     * Needs an accessible no-argument constructor. A class without one, or an abstract class,
     * makes this return null, which parseJSONObject passes on.
     */
    private static <T> T createDefaultInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException|
                 NoSuchMethodException e) {
            System.out.println("Error creating default instance: " + e.getMessage());
            return null;
        }
    }

    ////////////////////////////// 从右侧滑动文字效果  /////////////////////////////////////////////

    public static void animateTextChange(TextView textView, String newText) {
        // translationX runs from the view's current width down to 0, so the new text slides in
        // from the right by one full width over 300 ms. The width is read now, before the post, so
        // a view not yet laid out has width 0 and shows no slide.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(textView, "translationX", textView.getWidth(), 0);
        slideIn.setDuration(300);

        // Posting to the view's queue runs setText and the animation together on the UI thread, so
        // callers may invoke this from any thread.
        textView.post(() -> {
            textView.setText(newText);
            slideIn.start();
        });
    }

    /////////////////////////// 语音助手AI 相关模块   ///////////////////////////////////////////

    public static void voice_assistant_analyze_question(String raw_voice_to_text){
        // Sets is_llm_run and posts a progress event first. The paths below end by clearing the
        // flag and posting OnAIAssistFinish. Index 0 sends the raw transcript on as is, index 1
        // searches the local knowledge list before the model, and any other index uses the
        // instruction at that index as the system prompt.
        ReApp.is_llm_run=true;
        ReApp.eventPost(new BaseEvent(EventBusType.OnAIAssistArrive, "正在思考.."));
        // current_prompt_idx chooses the handling; only 0 and 1 have special cases.
        switch (ReApp.current_prompt_idx){
            case 0:
                ReApp.is_llm_run=false;
                ReApp.eventPost(new BaseEvent(EventBusType.OnAIAssistFinish,null));
                // No model is called for index 0. The transcript goes straight to the clipboard
                // and, when is_send_to_pc is set, to the PC as text, with tip1 for success and
                // tip2 for a failed send.
                ClipData clipData  = ClipData.newPlainText("edtext", raw_voice_to_text);
                ReApp.clipboard.setPrimaryClip(clipData); // 将文本复制到剪贴板
                if(ReApp.is_send_to_pc)
                    sendTxt2pc(raw_voice_to_text, new SendX2PC() {
                        @Override
                        public void onSuc(String s) {
                            VoiceHelper.playMic("tip1.mp3");
                        }
                        @Override
                        public void onErr(String s) {
                            VoiceHelper.playMic("tip2.mp3");
                        }
                    });
                else
                    VoiceHelper.playMic("tip1.mp3");

                break;
            case 1:
                //先在本地知识库中按标题、逐字和拼音匹配
                String pinyin_ask = Pinyin.toPinyin(raw_voice_to_text, " ");
                String res=null,res_title=null;
                // Each knowledge item is tested three ways and the first item to pass any test
                // wins, so list order settles ties. The tests are: the title is a substring of the
                // question; every character of the title occurs somewhere in the question; or the
                // title's pinyin occurs in the question's pinyin.
                for(KnowledgeInfo knowledgeInfo: ReApp.knowledgeInfos){
                    if(raw_voice_to_text.contains(knowledgeInfo.getKnowledge_title())){
                        res_title = knowledgeInfo.getKnowledge_title();
                        res=knowledgeInfo.getKnowledge_content();
                        break;
                    }
                    // Catches questions whose words are reordered. The title "合同" matches "同意签合约"
                    // because both characters occur in it, even though they are not adjacent.
                    if(isAskContainsAllWords(raw_voice_to_text,knowledgeInfo.getKnowledge_title())){
                        res_title = knowledgeInfo.getKnowledge_title();
                        res=knowledgeInfo.getKnowledge_content();
                        break;
                    }
                    // Catches speech-recognition homophones: a transcript using different
                    // characters with the same pronunciation as a title still produces the same
                    // pinyin.
                    if(pinyin_ask.contains(Pinyin.toPinyin(knowledgeInfo.getKnowledge_title(), " "))){
                        res_title = knowledgeInfo.getKnowledge_title();
                        res=knowledgeInfo.getKnowledge_content();
                        break;
                    }
                }

                if(res_title!=null){
                    voice_assistant_finish_analyze_question(res,res_title);
                }else{
                    // The similarity search is blocking, so it runs on a new thread, and the later
                    // steps run on that thread or on the streaming client's thread. A null result
                    // hands the question to the model with a fixed prompt asking for detailed
                    // answers that also list relevant legal provisions.
                    new Thread(()->{
                        KnowledgeInfo best_knowledgeInfo=ReApp.asrKtUtils.findMostSimilarKnowledgeBlocking(raw_voice_to_text);
                     if(best_knowledgeInfo==null){
                         voice_assistant_ask_llm(raw_voice_to_text,"请提供详细、准确且具有实用价值的回答，如果是法律问题，请同时罗列相关法规条文");
                     }else{
                         voice_assistant_finish_analyze_question(best_knowledgeInfo.getKnowledge_content(),best_knowledgeInfo.getKnowledge_title());
                     }

                    }).start();
                }
                break;
            default:
                // instructInfos is indexed by the same number as the prompt choice, so it must
                // hold at least current_prompt_idx + 1 entries.
                voice_assistant_ask_llm(raw_voice_to_text,ReApp.instructInfos.get(ReApp.current_prompt_idx).getInstruct_content());
                break;
        }
    }


    /**
     * Only a negative token balance stops early, so a balance of exactly 0 still sends the
     * request. The endpoint list is built like AskLLMByStream's, but no stream_options are set and
     * no partial updates are delivered; the final answer goes to the finish step with an empty
     * title.
     */
    private static void voice_assistant_ask_llm(String raw_voice_to_text,String prompt_string){
        //token 额度不足时直接结束
        if(ReApp.LUInfo.getTokens()<0){
            ReApp.is_llm_run=false;
            ReApp.eventPost(new BaseEvent(EventBusType.OnAIAssistFinish,null));
            VoiceHelper.playMic("tip2.mp3");
            return;
        }
        List<String[]> vaEndpoints = new ArrayList<>();
        if (LlmConfigHolder.hasConfig()) {
            for (int i = 0; i < LlmConfigHolder.getConfigs().size(); i++) {
                LlmConfigHolder.Config c = LlmConfigHolder.getConfigs().get(i);
                vaEndpoints.add(new String[]{c.getChatCompletionsUrl(), c.getModelName(), c.getApiKey()});
            }
        } else {
            vaEndpoints.add(new String[]{Constant.GLM4, "glm-4-flash", "YOUR_API_KEY"});
        }
        ChatRequestInfo chatRequestInfo= new ChatRequestInfo();
        List<ChatMsgInfo> multipleMsgs=new ArrayList<>();
        multipleMsgs.add(new ChatMsgInfo("system",prompt_string));
        multipleMsgs.add(new ChatMsgInfo("user",raw_voice_to_text));
        chatRequestInfo.setMessages(multipleMsgs);
        // A null onAnswerUpdate is allowed because tryNextEndpoint checks it before each update.
        // The error path repeats the clean-up of the quota branch so the UI always gets
        // OnAIAssistFinish.
        tryNextEndpoint(vaEndpoints, new int[]{0}, chatRequestInfo, null, answer -> {
            voice_assistant_finish_analyze_question(answer,"");
        }, err -> {
            ReApp.is_llm_run=false;
            ReApp.eventPost(new BaseEvent(EventBusType.OnAIAssistFinish,null));
            VoiceHelper.playMic("tip2.mp3");
        });
    }

    /**
     * Clears the running flag before anything else, so the UI stops waiting even when the send to
     * the PC takes longer.
     */
    private static void voice_assistant_finish_analyze_question(String the_knowledge,String file_title){
        ReApp.is_llm_run=false;
        ReApp.eventPost(new BaseEvent(EventBusType.OnAIAssistFinish,null));
        // An answer counts as a file path when it ends in one of these lowercase extensions.
        // matches() needs the whole string to fit and "." does not cross line breaks, so a
        // multi-line answer whose last line ends in ".pdf" is treated as text.
        if(the_knowledge.matches(".*\\.(jpg|jpeg|png|gif|docx?|xlsx?|pptx?|pdf)$")){
            File file=new File(the_knowledge);
            if(!file.exists()){
                //播放提示音然后结束
                VoiceHelper.playMic("tip2.mp3");
                return;
            }
            Uri theUri=getUriFromFile(file);
            ClipData clipData  = ClipData.newUri(ReApp.c.getContentResolver(),"media",theUri);
            ReApp.clipboard.setPrimaryClip(clipData); // 将文件复制到剪贴板

        }else{
            //复制到剪切板先
            ClipData clipData  = ClipData.newPlainText("edtext", the_knowledge);
            ReApp.clipboard.setPrimaryClip(clipData); // 将文本复制到剪贴板
        }

        // With sending to the PC off, the clipboard copy is the whole result and tip1 plays at
        // once.
        if(ReApp.is_send_to_pc)
            SendMultiContent2PC(the_knowledge,file_title, new SendX2PC() {
                @Override
                public void onSuc(String s) {
                    VoiceHelper.playMic("tip1.mp3");
                }
                @Override
                public void onErr(String s) {
                    // This string equals the missing-file message that sendDoc2pc and sendImg2pc
                    // report; if either text changes, this branch stops matching and only tip2
                    // plays.
                    if(s.equals("该地址的文件已不存在，请检查")){
                        IMManger.SendIMMsg("("+the_knowledge+") 地址的文件已不存在，请检查", ReApp.LUInfo.getPhone()+"_pc",new SucOrErrIF() {
                            @Override public void onSuc() {
                                VoiceHelper.playMic("tip1.mp3");
                            }
                            @Override public void onErr() {
                               VoiceHelper.playMic("tip2.mp3");
                            }
                        });
                    }else
                        VoiceHelper.playMic("tip2.mp3");

                }
            });
        else
            VoiceHelper.playMic("tip1.mp3");

    }

    /**
     * Lowercases the path before matching, so "Scan.JPG" returns true; the other extension checks
     * in this class match the raw string. A null path returns false.
     */
    public static boolean isMediaFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        String lowerCasePath = filePath.toLowerCase();
        return lowerCasePath.matches(".*\\.(docx?|xlsx?|pptx?|pdf|jpg|jpeg|png|gif)$");
    }

    public static void SendMultiContent2PC(String content,String file_title,SendX2PC sendX2PC){
        // "docx?", "xlsx?" and "pptx?" each match both the short and the x form, so doc, docx,
        // xls, xlsx, ppt, pptx and pdf go to sendDoc2pc, and jpg, jpeg, png and gif go to
        // sendImg2pc. Any other text, including paths with other extensions, is sent as plain
        // text.
        if(content.matches(".*\\.(docx?|xlsx?|pptx?|pdf)$")){
            sendDoc2pc(content, file_title,sendX2PC);
        }else if(content.matches(".*\\.(jpg|jpeg|png|gif)$")){
            sendImg2pc(content, file_title,sendX2PC);
        }else{
            sendTxt2pc(content,sendX2PC);
        }

    }

    /**
     * Checks run in a fixed order: file-flow quota above 0, PC online, file present. Each failure
     * reports through sendX2PC on the calling thread and stops. The upload and IM send then run on
     * a worker thread, so the success and later error callbacks arrive off the UI thread.
     * file_title must be non-null because isEmpty() is called on it.
     */
    public static void sendDoc2pc(String content,String file_title,SendX2PC sendX2PC){
        //String content 是一个文件地址
        //需要先检测是否有文档传输流量
        if(ReApp.LUInfo.getImg_flow()<=0){
            sendX2PC.onErr("文件传输流量不足");
            return;
        }
        if(!ReApp.is_pc_onlie){
            sendX2PC.onErr("PC端离线");
            return;
        }
        File f=new File(content);
        if(!f.exists()){
            sendX2PC.onErr("该地址的文件已不存在，请检查");
            return;
        }
        new Thread(()->{
            String fileEndWith= FileHelper.getFileEndWith(f.getName());
            String fileNameWithoutExtension;
            // The current milliseconds make each upload name unique, so sending the same title
            // twice creates two remote files. The suffix is whatever FileHelper.getFileEndWith
            // returns for the local name.
            if(file_title.isEmpty()){
                fileNameWithoutExtension = "手机文档_" + System.currentTimeMillis() + fileEndWith;
            }else{
                fileNameWithoutExtension = file_title+ "_" + System.currentTimeMillis() + fileEndWith;
            }

            String finalFile_id = fileNameWithoutExtension;
            FileHelper.UpFileWithCallable("tcia", content, "wpsFiles/" + fileNameWithoutExtension, new SucOrErrIF() {
                @Override
                public void onSuc() {
                    // The PC receives Constant.BosWpsFilePath plus the uploaded name, addressed to
                    // the user's phone followed by "_pc".
                    IMManger.SendIMMsg(Constant.BosWpsFilePath+ finalFile_id, ReApp.LUInfo.getPhone()+"_pc",new SucOrErrIF() {
                        @Override
                        public void onSuc() {
                            // Quota use and history are recorded only after both the upload and
                            // the IM send have succeeded, so a failed send costs nothing. The
                            // history type argument is 2 for documents, 1 for images and 0 for
                            // text in these three senders.
                            ReApp.current_launch_img_flow_consume+= FileHelper.getFileSizeInKB(content);
                            DBHelper.SetResourceConsume();
                            IMHistoryHelper.addRecord(1,2, finalFile_id,content);
                            sendX2PC.onSuc("已将文档发送至PC");
                        }
                        @Override
                        public void onErr() {
                            sendX2PC.onErr("发送失败 ErrCode:IMErr");
                        }
                    });
                }
                @Override
                public void onErr() {
                    sendX2PC.onErr("发送失败 ErrCode:FileHelperErr");
                }
            });
        }).start();
    }

    /**
     * Same check order and threading as sendDoc2pc, but the image is compressed first and the
     * compressed file is what gets uploaded and charged.
     */
    public static void sendImg2pc(String content,String file_title, SendX2PC callback) {
        if(ReApp.LUInfo.getImg_flow()<=0){
            callback.onErr("文件传输额度不足");
            return;
        }
        if(!ReApp.is_pc_onlie){
            callback.onErr("PC端离线");
            return;
        }
        File f=new File(content);
        if(!f.exists()){
            callback.onErr("该地址的文件已不存在，请检查");
            return;
        }

        new Thread(()->{
            // The compressed copy's path replaces the original for the upload, for the size
            // charged against flow, and for the history record.
            String new_path= FileHelper.compressImage(content);
            String fileNameWithoutExtension;
            // The name always ends in ".png" whatever the source format, and the file is stored
            // under the "scanFileImgs/" prefix.
            if(file_title.isEmpty()){
                fileNameWithoutExtension = "手机图像_" + System.currentTimeMillis() + ".png";
            }else{
                fileNameWithoutExtension = file_title+ "_" + System.currentTimeMillis() + ".png";
            }

            String finalFile_id = fileNameWithoutExtension;
            FileHelper.UpFileWithCallable("tcia", new_path, "scanFileImgs/" + fileNameWithoutExtension, new SucOrErrIF() {
                @Override
                public void onSuc() {
                    IMManger.SendIMMsg(Constant.BosScanFilePath+ finalFile_id, ReApp.LUInfo.getPhone()+"_pc",new SucOrErrIF() {
                        @Override
                        public void onSuc() {
                            ReApp.current_launch_img_flow_consume+= FileHelper.getFileSizeInKB(new_path);
                            DBHelper.SetResourceConsume();
                            IMHistoryHelper.addRecord(1,1, finalFile_id,new_path);
                            callback.onSuc("已将图像发送至PC");
                        }
                        @Override
                        public void onErr() {
                            callback.onErr("发送失败 ErrCode:IMErr");
                        }
                    });
                }
                @Override
                public void onErr() {
                   callback.onErr("发送失败 ErrCode:FileHelperErr");
                }
            });
        }).start();
    }

    /**
     * Text sends check only that the PC is online; there is no flow-quota check and no usage is
     * charged.
     */
    public static void sendTxt2pc(String content,SendX2PC callback) {
        if(!ReApp.is_pc_onlie){
            callback.onErr("PC端离线");
            return;
        }
        IMManger.SendIMMsg(content, ReApp.LUInfo.getPhone()+"_pc", new SucOrErrIF() {
            @Override
            public void onSuc() {
                IMHistoryHelper.addRecord(1,0, content,"");
                callback.onSuc("已将文字发送至PC");
            }
            @Override
            public void onErr() {
              callback.onErr("发送失败 ErrCode:IMErr");
            }
        });
    }

    /**
     * Every character of words must occur somewhere in sentence; order and repeats are ignored. An
     * empty words string splits into one empty piece, which every sentence contains, so it returns
     * true.
     */
    public static boolean isAskContainsAllWords(String sentence, String words) {
        // split("") breaks the string into single chars, and on current Java there is no leading
        // empty element.
        String[] word = words.split("");
        for (String wd : word) {
            if (!sentence.contains(wd)) {
                return false;
            }
        }
        return true;
    }




    //////////////////////////////////// 文件管理相关 ////////////////////////////////////////////////
    public static void openWpsDocument(Context context,String path) {
        // getUriForFile only accepts files inside a path declared for the provider with authority
        // packageName + ".sample.fileprovider"; any other path throws IllegalArgumentException,
        // which is not caught here.
        File file = new File(path);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".sample.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only ".xlsx" gets the spreadsheet MIME type; every other path, including .xls and .pdf,
        // is labeled as a Word document.
        intent.setDataAndType(uri, path.endsWith(".xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "application/msword");
        // setFlags replaces all flags, leaving only the read grant. FLAG_ACTIVITY_NEW_TASK is not
        // set, so context should be an Activity.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未找到可打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Same provider authority as openWpsDocument, but it uses the application context held in
     * ReApp.c.
     */
    public static Uri getUriFromFile(File file) {
        return FileProvider.getUriForFile(ReApp.c, ReApp.c.getPackageName() + ".sample.fileprovider", file);
    }

    /**
     * Does anything only on API 30 and above when all-files access has not been granted. It builds
     * a GEDialog whose confirm button dismisses the dialog and opens the all-files-access settings
     * page for the app's package.
     */
    public static void checkStorePermission(){
        if(Build.VERSION.SDK_INT>=30){
            if (Environment.isExternalStorageManager()) {

            } else {
                Activity activity = ActivityManager.getInstance().getCurrentActivity();
                GEDialog geDialog=new GEDialog(0,false,"系统","程序的正常运行需授权访问SD卡文件");
                geDialog.setConfirmBt("去授权", v -> {
                    geDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:com.selvenex.crosscursor"));
                    activity.startActivity(intent);
                });
            }
        }
    }


    public static void synResourceConsume(){
       // Reads the persisted counters as {tokens, file flow} and skips the upload when both are
       // zero.
       int[] res= DBHelper.GetResourceConsume();
        int tks_consume=res[0];
        int img_flow_consume=res[1];
       if(tks_consume!=0||img_flow_consume!=0){
           // Counts a reply as success only when the body contains "Suc". On error nothing is
           // reset, so the same totals are sent again next time.
           MyHttp(Constant.ResourceConsume, new String[]{"phone", ReApp.LUInfo.getPhone(),"current_launch_tokens_consume", tks_consume+"","current_launch_img_flow_consume", img_flow_consume+""},new String[]{"Suc"}, new HttpIF() {
               @Override
               public void onSuc(int i, String r) {
                   // After a confirmed upload the in-memory counters are zeroed and that zero is
                   // persisted, so the next launch starts counting from nothing.
                   ReApp.current_launch_tokens_consume=0;
                   ReApp.current_launch_img_flow_consume=0;
                   DBHelper.SetResourceConsume();
               }
               @Override
               public void onErr(String r) {

               }
           });
       }

    }

    /**
     * Acts only on a VISIBLE view and sets GONE after 200 ms. Alpha stays 0 afterwards, which is
     * why fadeIn starts from 0; INVISIBLE views are ignored by both methods.
     */
    public static void fadeOut(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            fadeOut.setDuration(200);
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
            fadeOut.start();
        }
    }

    /**
     * Acts only on a GONE view: it becomes visible first, then alpha animates from 0 to 1 over 200
     * ms.
     */
    public static void fadeIn(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            fadeIn.setDuration(200);
            fadeIn.start();
        }
    }

    /**
     * Moves the view down by its own height over 100 ms, then hides it; translationY stays at that
     * height until slideUp resets it.
     */
    public static void slideDown(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0, view.getHeight());
            animator.setDuration(100);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }
    /**
     * Starts the view one height below its place and slides it up over 200 ms. A view that has
     * never been laid out has height 0, so its first appearance shows no slide.
     */
    public static void slideUp(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setTranslationY(view.getHeight());
            view.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0);
            animator.setDuration(200);
            animator.start();
        }
    }

    ////////////////////////// opencv 封装   ////////////////////////////////////////////

    public static Bitmap cropBitmapByNormalizedQuad(Bitmap original, float[] normalizedPoints) {
        // Points are four normalized (x, y) pairs in the order top-left, top-right, bottom-right,
        // bottom-left, each from 0 to 1; that order matches the destination rectangle below.
        if (normalizedPoints == null || normalizedPoints.length != 8) {
            throw new IllegalArgumentException("normalizedPoints must contain 8 values (4 points)");
        }

        int origWidth = original.getWidth();
        int origHeight = original.getHeight();

        // 将归一化坐标转换为原始图像上的点
        PointF[] corners = new PointF[4];
        for (int i = 0; i < 4; i++) {
            // For a 1000×800 bitmap, the points (0.1,0.1), (0.9,0.1), (0.9,0.9), (0.1,0.9) become
            // (100,80), (900,80), (900,720) and (100,720).
            float x = normalizedPoints[i * 2] * origWidth;
            float y = normalizedPoints[i * 2 + 1] * origHeight;
            corners[i] = new PointF(x, y);
        }

        // 计算裁剪区域的宽度和高度
        float width = (float) Math.hypot(corners[1].x - corners[0].x, corners[1].y - corners[0].y);
        // The output width is the top edge length and the height the left edge length; in the
        // example that gives 800 × 640. Values are truncated to int below, and a result under 1
        // makes createBitmap throw IllegalArgumentException.
        float height = (float) Math.hypot(corners[3].x - corners[0].x, corners[3].y - corners[0].y);

        // 获取变换矩阵
        Matrix matrix = new Matrix();
        // With four point pairs, setPolyToPoly builds a full perspective mapping, so a skewed
        // quadrilateral is straightened into the rectangle.
        matrix.setPolyToPoly(
                new float[]{
                        corners[0].x, corners[0].y,
                        corners[1].x, corners[1].y,
                        corners[2].x, corners[2].y,
                        corners[3].x, corners[3].y
                },
                0,
                new float[]{
                        0, 0,
                        width, 0,
                        width, height,
                        0, height
                },
                0,
                4
        );

        // 创建一个透明背景的图像
        Bitmap croppedBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(croppedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 设置圆角矩形裁剪
        Path path = new Path();
        // The 50-pixel corner radius is fixed; pixels outside the rounded rectangle stay
        // transparent because a new ARGB_8888 bitmap starts fully transparent.
        path.addRoundRect(new RectF(0, 0, width, height), 50,50, Path.Direction.CW);
        canvas.clipPath(path);

        // 应用变换矩阵并绘制原始图像
        canvas.drawBitmap(original, matrix, paint);

        return croppedBitmap;
    }




    /**
     * Returns null when either input is null. Both images are stretched to 650×450 without keeping
     * their aspect ratio and stacked on a white 1080×1920 canvas.
     */
    public static Bitmap combineBitmapsOnA4(Bitmap bitmap1, Bitmap bitmap2) {
        if (bitmap1 == null || bitmap2 == null) {
            return null;
        }

        // 定义A4纸张的宽度和高度（以像素为单位）
        int a4Width = 1080;
        int a4Height = 1920;



        // 调整两个Bitmap的尺寸
        int scaledWidth = 650;
        int scaledHeight = 450;
        // Each scaled copy is a new bitmap; the inputs are left untouched.
        Bitmap scaledBitmap1 = Bitmap.createScaledBitmap(bitmap1, scaledWidth, scaledHeight, true);
        Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(bitmap2, scaledWidth, scaledHeight, true);

        // 创建一个与A4纸尺寸相同的新Bitmap
        Bitmap combinedBitmap = Bitmap.createBitmap(a4Width, a4Height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);

        // 填充白色背景
        canvas.drawColor(Color.WHITE);

        // 计算每个Bitmap的绘制位置（水平居中）
        int left1 =Math.round( 215);
        // 215 = (1080 − 650) / 2, which centers both images horizontally. Tops at 255 and 1215
        // leave 255 pixels above, 510 between and 255 below: 1215 + 450 = 1665, and 1920 − 1665 =
        // 255.
        int left2 = Math.round(215);

        // 绘制第一个Bitmap
        canvas.drawBitmap(scaledBitmap1, left1, 255, null);

        // 绘制第二个Bitmap
        canvas.drawBitmap(scaledBitmap2, left2, 1215, null);

        return combinedBitmap;
    }



    /**
     * 根据 LinearLayout 在屏幕上的位置（左上角坐标、宽、高）和 drawable 裁剪原始图，
     * 并考虑 LinearLayout 的 padding，裁剪内容区域（即去除 padding 后的区域），
     * 如果 drawable 不能完全显示在 LinearLayout 内容区域，则会按比例缩放显示区域居中剪切原始图。
     *
     * @param linearLayout LinearLayout 对象，用于获取布局在屏幕上的位置（左上角坐标、宽、高）
     * @param origBitmap 拍照得到的原始图像
     * @param drawable 用于确定 LinearLayout 内容中显示的图片的原始宽高和内容的缩放方式
     * @return 裁剪后的 Bitmap 图像
     */
    public static Bitmap cropIdCardFromBitmap(LinearLayout linearLayout, Bitmap origBitmap, Drawable drawable) {
        // 1. 获取 LinearLayout 在屏幕上的位置和尺寸
        int[] location = new int[2];
        // getLocationOnScreen gives absolute screen pixels; the later scale step relies on the
        // photo being mapped over the whole display.
        linearLayout.getLocationOnScreen(location); // 获取布局左上角在屏幕上的绝对位置
        int abs_x = location[0]; // X 坐标
        int abs_y = location[1]; // Y 坐标

        int viewWidth = linearLayout.getWidth();  // LinearLayout 的宽度
        int viewHeight = linearLayout.getHeight(); // LinearLayout 的高度

        // 2. 获取 drawable 的原始尺寸
        int intrinsicWidth = drawable.getIntrinsicWidth();   // drawable 原始宽度
        int intrinsicHeight = drawable.getIntrinsicHeight(); // drawable 原始高度

        // 1.1 获取 LinearLayout 中 padding 的值，得到内容区域的位置和尺寸
        int paddingLeft = linearLayout.getPaddingLeft();
        int paddingTop = linearLayout.getPaddingTop();
        int paddingRight = linearLayout.getPaddingRight();
        int paddingBottom = linearLayout.getPaddingBottom();

        // 计算 LinearLayout 内部内容可用区域（去除 padding 后的区域）
        int viewContentWidth = viewWidth - paddingLeft - paddingRight;
        int viewContentHeight = viewHeight - paddingTop - paddingBottom;

        // 3. 计算 drawable 在 LinearLayout 内容区域内的实际显示区域（居中显示）
        // 屏幕上显示该区域的尺寸及相对于 LinearLayout 内容区域的初始偏移
        float linearLayoutRatio = (float) viewContentWidth / viewContentHeight;
        // The drawable must report a positive intrinsic size. A drawable without one returns -1,
        // which makes this ratio negative and the fit below meaningless.
        float drawableRatio = (float) intrinsicWidth / intrinsicHeight;
        int displayWidth;   // drawable 显示区域宽度（屏幕上的像素值）
        int displayHeight;  // drawable 显示区域高度（屏幕上的像素值）
        int xOffset = 0;  // drawable 在 LinearLayout 内容区域中的水平居中偏移
        int yOffset = 0;  // drawable 在 LinearLayout 内容区域中的垂直居中偏移

        // Fit-center logic: the ratio decides which side fills the content area. Example: a
        // 1000×600 area (ratio 1.667) and an 856×540 drawable (ratio 1.585): the height fills,
        // displayWidth = (int)(600 × 1.585) = 951, and xOffset = (1000 − 951) / 2 = 24.
        if (drawableRatio > linearLayoutRatio) {
            // drawable 的宽度填满内容区域宽度，按比例缩放高度
            displayWidth = viewContentWidth;
            displayHeight = (int) (displayWidth / drawableRatio);
            yOffset = (viewContentHeight - displayHeight) / 2;
        } else {
            // drawable 的高度填满内容区域高度，按比例缩放宽度
            displayHeight = viewContentHeight;
            displayWidth = (int) (displayHeight * drawableRatio);
            xOffset = (viewContentWidth - displayWidth) / 2;
        }

        // 计算裁剪区域在屏幕上的左上角坐标（考虑 LinearLayout padding 与居中偏移）
        int cropAbs_x = abs_x + xOffset + paddingLeft;  // 加上 padding 左边距
        int cropAbs_y = abs_y + yOffset + paddingTop;   // 加上 padding 上边距
        // 4. 根据原始图像和屏幕显示尺寸的比例，将裁剪区域转换到原始图像坐标系下

        // 获取屏幕尺寸（此处使用 linearLayout 的 context 来获取）
        DisplayMetrics displayMetrics = linearLayout.getContext().getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;   // 屏幕宽度（像素）
        float screenHeight = displayMetrics.heightPixels; // 屏幕高度（像素）

        // 计算缩放因子：原始图像尺寸与屏幕尺寸的比例
        float scaleX = origBitmap.getWidth() / screenWidth;
        // Screen coordinates are scaled to bitmap coordinates separately on each axis. For a
        // 3000×4000 photo on a 1080×1440 display, both factors are about 2.78, so a 951-pixel
        // width becomes about 2642.
        float scaleY = origBitmap.getHeight() / screenHeight;

        // 根据缩放因子，将裁剪区域转换到原始图像坐标系下
        int cropWidth = (int) (displayWidth * scaleX);
        int cropHeight = (int) (displayHeight * scaleY);
        int cropX = (int) (cropAbs_x * scaleX);
        int cropY = (int) (cropAbs_y * scaleY);
        // 防止越界：如果裁剪区域超出图片边界，则调整裁剪区域
        cropX = Math.max(cropX, 0);
        cropY = Math.max(cropY, 0);
        // After the origin is clamped to 0, width and height are cut to fit inside the bitmap. A
        // crop that still comes out at 0 or less makes createBitmap throw.
        cropWidth=Math.min(cropWidth, origBitmap.getWidth() - cropX);
        cropHeight=Math.min(cropHeight, origBitmap.getHeight() - cropY);

        // 5. 按计算得到的区域裁剪原始图像，并返回裁剪后的 Bitmap
        return  Bitmap.createBitmap(origBitmap, cropX, cropY, cropWidth,cropHeight);
    }



    public static void showTipPopupWindow(View view, String tip) {
        // Inflating with a null parent and measuring with UNSPECIFIED gives the layout's natural
        // size, which the PopupWindow then keeps as its fixed size.
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        View popupView = inflater.inflate(R.layout.item_popw_arrow, null);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        popupView.measure(widthSpec, heightSpec);

        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();

        // The popup is created non-focusable; focus and touch settings are applied further down
        // before it is shown.
        final PopupWindow popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, false);
        // The copy action dismisses the popup first, then puts tip on the clipboard and shows an
        // info toast.
        popupView.findViewById(R.id.copy_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                ClipboardManager clipboard = (ClipboardManager) ActivityManager.getInstance().getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("edtext", tip);
                clipboard.setPrimaryClip(clip); // 将文本复制到剪贴板
                ReApp.showToast("已同时复制到剪切板", ToastType.Info);
            }
        });

        popupView.findViewById(R.id.forward_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                ReApp.showToast("暂不支持", ToastType.Info);
            }
        });


        // 布局完成后根据弹窗位置调整箭头
        ViewTreeObserver viewTreeObserver = popupView.getViewTreeObserver();
        // Arrow placement needs real screen positions, which exist only after the popup has been
        // laid out. The listener runs once and then removes itself.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                autoAdjustArrowPos(popupWindow, popupView, view);
                // 移除监听器，避免重复调用
                popupView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // 设置 PopupWindow 的背景
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // 设置 PopupWindow 的外部点击行为
        popupWindow.setOutsideTouchable(true);
        // The background is a default ColorDrawable, which is color 0 and fully transparent, so
        // only the inflated layout is visible. Outside touches, touchability and focus are all
        // enabled so a tap elsewhere closes the popup.
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);

        // 添加一个不拦截触摸事件的 OnTouchListener
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 返回 false 表示不拦截触摸事件
                return false;
            }
        });

        // 显示 PopupWindow，调整位置来自动显示箭头
        popupWindow.showAsDropDown(view); // 紧跟在目标 View 下方或上方

    }


    /**
     * Shows the up arrow when the popup sits below the anchor and the down arrow when it sits
     * above, as isAboveAnchor reports. Both arrows get the same left margin.
     */
    public static void autoAdjustArrowPos(PopupWindow popupWindow, View popupView, View targetView) {
        View upArrow = popupView.findViewById(R.id.up_arrow);
        View downArrow = popupView.findViewById(R.id.down_arrow);

        // 获取 popupView 在屏幕上的位置
        int[] popupViewLocation = new int[2];
        popupView.getLocationOnScreen(popupViewLocation);
        int popupX = popupViewLocation[0];

        // 获取 v 在屏幕上的位置
        int[] vLocation = new int[2];
        targetView.getLocationOnScreen(vLocation);
        // arrowLeft centers the arrow under the anchor, relative to the popup's left edge. With an
        // anchor at x=300 and 200 wide, the popup at x=100 and a 20-pixel arrow: 300 − 100 + 100 −
        // 10 = 290.
        int vX = vLocation[0];

        // 计算 arrowLeft
        int arrowLeft = vX - popupX + targetView.getWidth() / 2 - upArrow.getWidth() / 2;

        // 设置箭头可见性和位置
        upArrow.setVisibility(popupWindow.isAboveAnchor() ? View.INVISIBLE : View.VISIBLE);
        // Both arrows' layout params are cast to LinearLayout.LayoutParams, so their parent in
        // item_popw_arrow must be a LinearLayout or this throws ClassCastException.
        downArrow.setVisibility(popupWindow.isAboveAnchor() ? View.VISIBLE : View.INVISIBLE);
        ((LinearLayout.LayoutParams) upArrow.getLayoutParams()).leftMargin = arrowLeft;
        ((LinearLayout.LayoutParams) downArrow.getLayoutParams()).leftMargin = arrowLeft;

    }

    //////////////////////// 档案文件相关 ////////////////////////////////////////////////
    public static String formatContent(String content) {
        // 如果内容为空或null，直接返回
        if (content == null || content.isEmpty()) {
            return content;
        }

        // 开头补两个全角空格，并在每个两个全角空格（"　　"）前添加一个换行符（"\n"）
        return "　　" + content.replaceAll("　　", "\n　　");
    }
    /**
     * Only Chinese numerals inside 第…条 are recognized; "第12条" with Arabic digits returns -1, as
     * does null input. Only the first match in content is used.
     */
    public static int extractArticleNumber(String content) {
        if (content == null) {
            return -1; // 如果输入字符串为空，返回 -1
        }

        // 正则表达式匹配"第...条"，提取中文数字部分
        Pattern pattern = Pattern.compile("第([一二三四五六七八九十百千零〇两]+)条");
        // find() scans for the first match anywhere in the text, so "依据第三条和第五条" returns 3.
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            String chineseNumber = matcher.group(1); // 提取中文数字部分
            return chineseNumberToInt(chineseNumber); // 将中文数字转换为阿拉伯数字
        }

        return -1; // 如果未找到匹配的条数，返回 -1
    }

    /**
     * Returns only the name before the first article reference; the article number is matched so
     * that the name ends at the right place. The name group cannot cross 《 or 》, and the brackets
     * are optional.
     */
    public static String extractLawAndArticle(String content) {
        if (content == null) {
            return null; // 如果输入字符串为空，返回 null
        }

        // 正则表达式匹配法律名称和条款编号
        Pattern pattern = Pattern.compile("《?([^《》]*?)》?第([一二三四五六七八九十百千零〇两]+)条");
        // Traced: "依据《民法典》第一千条" yields "民法典", because a match cannot start before 《. "根据民法典第一千条"
        // yields "根据民法典", because without brackets the whole run before 第 is captured.
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            // The captured name is trimmed, so spaces between the closing bracket and 第 do not end
            // up in the returned name.
            String lawName = matcher.group(1).trim(); // 提取法律名称
            String articleNumber = matcher.group(2); // 提取条款编号的中文数字
            return lawName;
        }

        return null; // 如果未找到匹配的法律名称和条款编号，返回 null
    }

    /**
     * Covers values below ten thousand. Characters found in neither map are skipped, and an empty
     * string gives 0.
     */
    public static int chineseNumberToInt(String chineseNumber) {
        Map<Character, Integer> numeralMap = new HashMap<>();
        numeralMap.put('零', 0);
        numeralMap.put('〇', 0);
        numeralMap.put('一', 1);
        numeralMap.put('二', 2);
        numeralMap.put('两', 2);
        numeralMap.put('三', 3);
        numeralMap.put('四', 4);
        numeralMap.put('五', 5);
        numeralMap.put('六', 6);
        numeralMap.put('七', 7);
        numeralMap.put('八', 8);
        numeralMap.put('九', 9);

        Map<Character, Integer> unitMap = new HashMap<>();
        unitMap.put('十', 10);
        unitMap.put('百', 100);
        unitMap.put('千', 1000);

        // Reads right to left: unit holds the place value of the last unit character passed, and
        // each digit adds digit × unit.
        int result = 0;
        int unit = 1;

        // Trace for "一百二十三": 三 adds 3; 十 sets unit to 10; 二 adds 20; 百 sets unit to 100; 一 adds
        // 100; the total is 123. "一百零五" gives 5 + 0 + 100 = 105.
        for (int i = chineseNumber.length() - 1; i >= 0; i--) {
            char ch = chineseNumber.charAt(i);

            if (numeralMap.containsKey(ch)) {
                result += numeralMap.get(ch) * unit;
            } else if (unitMap.containsKey(ch)) {
                unit = unitMap.get(ch);

                // A unit with no digit before it counts as one of that unit, so "十二" becomes 2 +
                // 10 = 12 and "一百十" becomes 10 + 100 = 110.
                if (i == 0 || !numeralMap.containsKey(chineseNumber.charAt(i - 1))) {
                    result += unit;
                }
            }
        }

        return result;
    }

    /**
     * Null, empty or whitespace-only input gives "" rather than null.
     */
    public static String formatLegalText(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "";
        }
        // CRLF and lone CR are both normalized to LF first, so the split below sees one kind of
        // line break.
        String s = input.replace("\r\n", "\n").replace("\r", "\n");
        String[] paraHeads = new String[]{
                "案号：", "案由：", "类型：", "审理程序：", "法院：", "地区：", "裁判日期：", "公开日期：",
                "当事人：", "公诉机关", "被告人", "指定辩护人", "辩护人", "为证明上述事实", "本院依法组成",
                "本院认为", "现已审理终结", "现判决如下", "经审理查明", "上述事实", "综上"
        };
        StringBuilder out = new StringBuilder();
        // Blank lines are dropped. Every kept line is followed by an empty line, so each line
        // becomes its own paragraph.
        for (String line : s.split("\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            boolean needIndent = false;
            for (String h : paraHeads) {
                if (t.startsWith(h)) {
                    needIndent = true;
                    break;
                }
            }
            // Lines of 26 or more characters are indented even without a known heading; a line of
            // exactly 25 is not.
            if (!needIndent && t.length() > 25) {
                needIndent = true;
            }
            if (needIndent) {
                out.append("　　");
            }
            out.append(t).append("\n\n");
        }
        // The final trim drops only the trailing blank line; the full-width indent on the first
        // paragraph stays.
        return out.toString().trim();
    }

    /**
     * 格式化时间为 HH:mm:ss 格式
     *
     * @param seconds 秒数
     * @return 格式化后的时间字符串
     */
    public static String formatTime(int seconds) {
        // Hours are not wrapped at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }


    /**
     * 根据 Uri 获取实际文件路径
     *
     * @param context Android 上下文
     * @param uri     音频文件的 Uri
     * @return 文件的实际路径，既不是 file 也不是 content 的 Uri 返回 null
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A null scheme matches neither branch and returns null, as do schemes other than file and
        // content.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是文件 URI
            return uri.getPath();
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是 content URI
            String filePath = null;
            Cursor cursor = null;
            try {
                // Reads MediaStore's DATA column; errors, including a missing column thrown by
                // getColumnIndexOrThrow, are printed and leave filePath null.
                String[] projection = {MediaStore.Audio.Media.DATA};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    filePath = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // 如果 filePath 为 null，尝试将文件复制到本地
            if (filePath == null) {
                // When no path can be resolved, the content is copied into the cache directory and
                // that copy's path is returned instead.
                return copyUriToTempFile(context, uri);
            }
            return filePath;
        }
        return null;
    }

    /**
     * 将 Uri 内容复制到临时文件
     *
     * @param context Android 上下文
     * @param uri     音频文件的 Uri
     * @return 临时文件的路径
     */
    private static String copyUriToTempFile(Context context, Uri uri) {
        // A null stream from openInputStream causes an exception that is caught here, so the
        // method returns null.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            // Each call creates a new uniquely named file in the cache directory, named with the
            // "audio_" prefix and the ".tmp" suffix; this method never deletes it.
            File tempFile = File.createTempFile("audio_", ".tmp", context.getCacheDir());
            try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // Copies in 4 KB chunks until read() returns -1, so the size of the content is not
                // limited by memory.
                byte[] buffer = new byte[4 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            }
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    ///////////////////////////////////// Excel 导出相关 /////////////////////////////////////////////////////
    private static String fmtRateTrim(double pct) {
        // new BigDecimal(double) captures the exact binary value, and rounding to 6 places removes
        // float noise: 0.0385 × 100 is 3.8499999999999996 in double and prints as "3.85". Trailing
        // zeros are stripped, so 4.20 prints "4.2" and 3.0 prints "3".
        BigDecimal b = new BigDecimal(pct);
        b = b.setScale(6, RoundingMode.HALF_UP);
        return b.stripTrailingZeros().toPlainString();
    }

    public static void exportInterestToExcel(Context context, MutiplyTwoListRes mutiplyTwoListRes, double gap, String set_type) {
        // Builds one sheet with a header row, one row per interest segment and a total row, writes
        // it to Downloads, and opens it for viewing. The three lists from mutiplyTwoListRes are
        // parallel and indexed by the same segment number.
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("利息明细");

        Font headFont = workbook.createFont();
        headFont.setColor(IndexedColors.WHITE.getIndex());
        headFont.setBold(true);

        Font bodyFont = workbook.createFont();
        bodyFont.setColor(IndexedColors.BLACK.getIndex());

        CellStyle headStyle = workbook.createCellStyle();
        headStyle.setFillForegroundColor(IndexedColors.DARK_BLUE.getIndex());
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setFont(headFont);
        headStyle.setAlignment(HorizontalAlignment.CENTER);
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        CellStyle rowEvenStyle = workbook.createCellStyle();
        rowEvenStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        rowEvenStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        rowEvenStyle.setFont(bodyFont);
        rowEvenStyle.setAlignment(HorizontalAlignment.CENTER);
        rowEvenStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        CellStyle rowOddStyle = workbook.createCellStyle();
        rowOddStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
        rowOddStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        rowOddStyle.setFont(bodyFont);
        rowOddStyle.setAlignment(HorizontalAlignment.CENTER);
        rowOddStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        CellStyle totalStyle = workbook.createCellStyle();
        totalStyle.setFont(bodyFont);
        totalStyle.setAlignment(HorizontalAlignment.CENTER);
        totalStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        Row headerRow = sheet.createRow(0);
        headerRow.setHeightInPoints(24);
        String[] headers = {"分段", "时间", "天数", set_type + "利率值", "计算公式", "利息（元）"};

        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            cell.setCellStyle(headStyle);
        }

        // The loop runs over daysList, so the rates and dateRanges lists must have at least as
        // many entries or get(i) throws.
        List<Integer> daysList = mutiplyTwoListRes.getList1();

        List<Double> rates = mutiplyTwoListRes.getList2();

        List<String> dateRanges = mutiplyTwoListRes.getDateRanges();

        double totalInterest = 0.0;
        double promotePercent =mutiplyTwoListRes.getPromotePercent();
        List<Double> originRates = mutiplyTwoListRes.getOriginRates();
        // Formula mode applies only when promotePercent is above 0 and there is exactly one origin
        // rate per segment; otherwise the rate column shows a plain percentage with two decimals.
        boolean isLPR=promotePercent>0&&originRates!=null&&originRates.size()==daysList.size();
        for (int i = 0; i < daysList.size(); i++) {
            int days = daysList.get(i);
            double rate = rates.get(i);
            // rate is a fraction per year. For 100 days at 0.0365 with gap 10000: 100 × 0.0001 ×
            // 10000 = 100.00. Each row is rounded only for display, while the total sums unrounded
            // values, so it can differ by a cent from the sum of the shown rows.
            double interest = days * (rate / 365.0) * gap;
            totalInterest += interest;

            Row dataRow = sheet.createRow(i + 1);
            dataRow.setHeightInPoints(20);
            // Data row 0 (sheet row 1) is white and rows then alternate with pale blue.
            CellStyle style = (i % 2 == 0) ? rowEvenStyle : rowOddStyle;
            String rate_running;
            if(isLPR){
                // Example: origin 0.0385, promote 50 and rate 0.05775 print
                // "3.85%×(1+50%)=5.775%". promotePercent is already a percentage, so it is not
                // multiplied by 100.
                rate_running = fmtRateTrim(originRates.get(i)*100f)+"%×(1+"+fmtRateTrim(promotePercent)+"%)="+fmtRateTrim(rate*100f)+"%";
            }else
                rate_running=String.format(Locale.CHINA, "%.2f%%", rate * 100);
            String[] rowData = {
                    "第" + (i + 1) + "段",
                    dateRanges.get(i),
                    String.valueOf(days),
                    rate_running,
                    days + " × (" +fmtRateTrim(rate*100f) + "% ÷ 365) × " + gap,
                    String.format(Locale.CHINA, "%.2f", interest)
            };

            for (int j = 0; j < rowData.length; j++) {
                Cell cell = dataRow.createCell(j);
                cell.setCellValue(rowData[j]);
                cell.setCellStyle(style);
            }
        }

        // 添加合计列
        Row totalRow = sheet.createRow(daysList.size() + 1);
        totalRow.setHeightInPoints(22);

        Cell totalLabel = totalRow.createCell(4);
        totalLabel.setCellValue("合计利息");
        totalLabel.setCellStyle(totalStyle);

        Cell totalValue = totalRow.createCell(5);
        totalValue.setCellValue(String.format(Locale.CHINA, "%.2f", totalInterest));
        totalValue.setCellStyle(totalStyle);

        // 设置列宽
        for (int i = 0; i < headers.length; i++) {
            // setColumnWidth counts in 1/256 of a character width, so 20 × 256 is 20 characters.
            // Column 3 is widened to 32 in formula mode for the longer rate text.
            sheet.setColumnWidth(i, 20 * 256); // 20个字符宽
        }

        if (isLPR) {
            sheet.setColumnWidth(3, 32 * 256);
        }

        // 保存文件
        try {
            // The file name is fixed, so each export overwrites the last one. Writing to public
            // Downloads needs the storage access that checkStorePermission leads to.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "interest_result.xlsx");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                workbook.write(fos);
            } finally {
                workbook.close();
            }
            // The ".xlsx" name makes openWpsDocument choose the spreadsheet MIME type; any write
            // or open failure shows the error toast.
            openWpsDocument(context,file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            ReApp.showToast("导出失败", ToastType.Err);
        }
    }

    ////////////////////////////////////// OpenCV 滤镜相关  //////////////////////////////

    public static Bitmap ours_method_best(Mat origin) {
        //1. 在 YCrCb 空间做色彩增强
        Mat ycrcb= new Mat();
        // Color work is done in YCrCb so that contrast acts on brightness (Y) and saturation on
        // the two chroma channels (Cr, Cb) separately.
        Imgproc.cvtColor(origin, ycrcb, Imgproc.COLOR_BGR2YCrCb);
        List<Mat> channels = new ArrayList<>();
        Core.split(ycrcb, channels);
        Mat yMat = channels.get(0);
        Mat crMat= channels.get(1);
        Mat cbMat=channels.get(2);
        // Each table starts as the identity mapping; calSaturation and calContrast change whatever
        // values a table already holds, so calling them in sequence composes their effects.
        byte[] lutY = new byte[256];
        byte[] lutCr = new byte[256];
        byte[] lutCb = new byte[256];
        for (int i = 0; i < 256; i++) {
            lutY[i] = (byte)i;
            lutCr[i] = (byte)i;
            lutCb[i] = (byte)i;
        }
        //初始化饱和度映射表（作用于两个色度通道）
        calSaturation(lutCr,lutCb,1.6f);
        //初始化亮度映射表
        calBrightness(lutY, 0);
        //初始化对比度映射表
        calContrast(lutY, 1.6f);

        // Each single-channel Mat is remapped in place, and the channels list is merged back
        // afterwards.
        applyTable(yMat,lutY);
        applyTable(crMat,lutCr);
        applyTable(cbMat,lutCb);
        Mat merged_f= new Mat();
        Core.merge(channels, merged_f);
        Imgproc.cvtColor(merged_f, merged_f, Imgproc.COLOR_YCrCb2BGR);
        // The merged image is converted back to the 3-channel layout it started from before being
        // copied into an ARGB_8888 bitmap.
        Bitmap output_bmp_m3 = Bitmap.createBitmap(merged_f.cols(), merged_f.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(merged_f, output_bmp_m3);
        // The final pass whitens non-white pixels within a border of 3% of the shorter side, using
        // the adaptive threshold.
        return  replaceBorderNonWhiteBitmap(output_bmp_m3, 0.03f, true);
    }

    /**
     * Scales each value's distance from 128 by the factor, then clamps to 0–255. With 1.6: 150
     * gives 163, 100 gives 83, and 30 gives −28.8, which clamps to 0. A factor of exactly 1, or 0
     * or less, leaves both tables unchanged.
     */
    private static void calSaturation(byte[] lut,byte lut3[], float catched_float_val) {
        if (catched_float_val != 1.0 && catched_float_val > 0) {
            for (int i = 0; i < 256; i++){
                // & 0xFF reads the signed byte as 0–255 before the math; the clamp keeps the
                // result within one byte.
                lut[i] = (byte) Math.max(0, Math.min(255, (int)(((lut[i] & 0xFF) - 128) * catched_float_val + 128)));
                lut3[i] = (byte) Math.max(0, Math.min(255, (int)(((lut3[i] & 0xFF) - 128) * catched_float_val + 128)));
            }
        }
    }


    /**
     * Same centered stretch as saturation, on a single table. With 1.6, Y=200 becomes 243 and
     * Y=210 becomes 259.2, which clamps to 255.
     */
    private static void calContrast(byte[] lut, float catched_float_val) {
        if (catched_float_val != 1.0 && catched_float_val > 0) {
            for (int i = 0; i < 256; i++)
                lut[i] = (byte)Math.max(0, Math.min(255,(int)(((lut[i] & 0xFF) - 128) * catched_float_val + 128)));
        }
    }

    /**
     * Piecewise brightness shift by v. Shadows (0–39) are stretched linearly onto 0..v+40,
     * midtones (40–209) move by v, and highlights (210–255) rise from min(v+210, 255) toward 256.
     * A value of 0 leaves the table unchanged.
     */
    private static void calBrightness(byte[] lut, int catched_int_val) {
        if (catched_int_val != 0) {
            int lowThreshold = 40;
            int lowTarget = catched_int_val + lowThreshold;
            int highThreshold = 210;
            int highTarget = catched_int_val + highThreshold;
            // 防止目标值过高
            if (highTarget > 255) highTarget = 255;
            // 对于像素值 < lowThreshold，希望映射到 [0, lowTarget]
            float lowSlope = (float) lowTarget / lowThreshold;
            // 对于像素值 >= highThreshold，希望映射到 [highTarget, 255]
            float highSlope = (float) (256 - highTarget) / (256 - highThreshold);
            // 处理阴影部分
            for (int i = 0; i < lowThreshold; i++) {
                // Shadows are computed from the index i, not from the table's current value. With
                // v=20 the slope is 60/40 = 1.5, so 39 maps to 58, which meets midtone 40 at 60.
                int newValue = (int) (lowSlope * i);
                lut[i] = (byte) Math.max(0, Math.min(255, newValue));
            }
            // 处理中间调部分
            for (int i = lowThreshold; i < highThreshold; i++) {
                // Midtones are the only band that adds v to the table's existing value.
                int newValue = (lut[i] & 0xFF) + catched_int_val;
                newValue = Math.max(0, Math.min(255, newValue));
                lut[i] = (byte) newValue;
            }
            // 处理高光部分
            for (int i = highThreshold; i < 256; i++) {
                // With v=20, highTarget is 230 and the slope is 26/46 ≈ 0.565, so 210 maps to 230
                // and 255 maps to 255.4, which clamps to 255.
                int newValue = (int) (highTarget + (i - highThreshold) * highSlope);
                newValue = Math.max(0, Math.min(255, newValue));
                lut[i] = (byte) newValue;
            }

        }
    }

    /**
     * Wraps the 256 entries in a 256×1 8-bit Mat, the form Core.LUT expects. The same Mat serves
     * as input and output, so the image is remapped in place.
     */
    private static void applyTable(Mat rgba_mat, byte[] catched_table) {
        Mat catched_lookUpTable_mat = new Mat(256, 1, CvType.CV_8UC1);
        catched_lookUpTable_mat.put(0,0,catched_table);
        // On a multi-channel Mat, a single-channel table is applied to every channel alike.
        Core.LUT(rgba_mat, catched_lookUpTable_mat, rgba_mat);
    }




    // 方法1：逐步HDR增强
    public static Bitmap ours_method_1(Mat originalMat) {
        // 调整kernelSize计算方式
        int kernelSize = (int) (originalMat.cols() * 0.25f);
        // 确保kernelSize为奇数，因为它通常是底层算法的要求
        if (kernelSize % 2 == 0) {
            // The kernel is a quarter of the width, made odd: 1000 columns give 250, then 251.
            kernelSize += 1;
        }
        // 亮度调整逻辑
        Mat enhancedMat = enhanceImageStepByStep(originalMat, kernelSize);

        // 调用 unifyBlackRegions 统一黑色区域的明暗程度，增强系数设置为 0.8
        enhancedMat = unifyBlackRegions(enhancedMat, 0.8);
        // 调整kernelSize计算方式
        kernelSize = (int) (originalMat.cols() * 0.25f);
        // 确保kernelSize为奇数，因为它通常是底层算法的要求
        if (kernelSize % 2 == 0) {
            kernelSize += 1;
        }
        // Two background-subtraction passes with the same kernel wrap the dark-region step, so the
        // result is a grayscale image of dark strokes on white.
        enhancedMat = enhanceImageStepByStep(enhancedMat, kernelSize);

        // 从Mat创建Bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(enhancedMat.cols(), enhancedMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(enhancedMat, resultBitmap);
        // The border cleanup uses the adaptive threshold with a border of 3% of the shorter side.
        return replaceBorderNonWhiteBitmap(resultBitmap, 0.03f, true);
    }

    // 统一黑色区域的明暗程度
    public static Mat unifyBlackRegions(Mat inputMat,double enhanceFactor) {
        // 转换为灰度图以简化处理
        Mat grayMat = new Mat();
        // The result is always gray: color input is converted to gray, processed, then spread
        // equally over 3 or 4 channels.
        if (inputMat.channels() > 1) {
            Imgproc.cvtColor(inputMat, grayMat, Imgproc.COLOR_BGR2GRAY);
        } else {
            grayMat = inputMat.clone();
        }

        // 二值化，将黑色和非黑色区域分离
        Mat binaryMat = new Mat();
        // With THRESH_OTSU the given threshold 0 is ignored and Otsu's method picks the split
        // between dark (0) and bright (255) pixels; the input must be 8-bit single-channel.
        Imgproc.threshold(grayMat, binaryMat, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

        // 找到黑色区域中的最小亮度值
        double minBlackValue = 255;
        // If no pixel falls in the dark class, the minimum stays at 255 and the loop below changes
        // nothing.
        for (int i = 0; i < grayMat.rows(); i++) {
            for (int j = 0; j < grayMat.cols(); j++) {
                double[] val = binaryMat.get(i, j);
                if (val[0] == 0) {
                    double[] grayVal = grayMat.get(i, j);
                    if (grayVal[0] < minBlackValue) {
                        minBlackValue = grayVal[0];
                    }
                }
            }
        }

        // 创建一个新的 Mat 用于调整亮度
        Mat adjustedMat = grayMat.clone();
        // Reads and writes one pixel at a time through Java calls, making two full passes over the
        // image.
        for (int i = 0; i < grayMat.rows(); i++) {
            for (int j = 0; j < grayMat.cols(); j++) {
                double[] val = binaryMat.get(i, j);
                if (val[0] == 0) {
                    // 计算当前像素与最小黑色亮度值的差值
                    double[] grayVal = grayMat.get(i, j);
                    // Each dark pixel's distance above the darkest one is scaled by the factor:
                    // with minimum 10, pixel 60 and factor 0.8, the result is 10 + 50 × 0.8 = 50.
                    // Bright pixels keep their gray value.
                    double difference = grayVal[0] - minBlackValue;
                    // 按增强系数扩大差值
                    double newLuminance = minBlackValue + difference * enhanceFactor;
                    adjustedMat.put(i, j, new double[]{newLuminance});
                }
            }
        }

        // 如果输入是彩色图像，将处理后的灰度图转换回彩色图像
        if (inputMat.channels() == 3) {
            Mat resultMat = new Mat();
            Imgproc.cvtColor(adjustedMat, resultMat, Imgproc.COLOR_GRAY2RGB);
            adjustedMat = resultMat;
        } else if (inputMat.channels() == 4) {
            Mat resultMat = new Mat();
            Imgproc.cvtColor(adjustedMat, resultMat, Imgproc.COLOR_GRAY2RGBA);
            adjustedMat = resultMat;
        }

        return adjustedMat;
    }



    // 方法2：黑色区域加深
    public static Bitmap ours_method_2(Mat originalMat) {
        // 调整kernelSize计算方式
        int kernelSize = (int) (originalMat.cols() * 0.25f);
        // 确保kernelSize为奇数，因为它通常是底层算法的要求
        if (kernelSize % 2 == 0) {
            // Same odd-kernel rule as method 1: a quarter of the width, plus one when even.
            kernelSize += 1;
        }
        // 亮度调整逻辑
        Mat enhancedMat = enhanceImageStepByStep(originalMat, kernelSize);
        // 调整kernelSize计算方式
        kernelSize = (int) (originalMat.cols() * 0.25f);
        // 确保kernelSize为奇数，因为它通常是底层算法的要求
        if (kernelSize % 2 == 0) {
            kernelSize += 1;
        }
        // After two enhancement passes, pixels whose gray is 100 or less are scaled by 0.85, so 80
        // becomes 68 while 120 is unchanged.
        enhancedMat = enhanceImageStepByStep(enhancedMat, kernelSize);

        // 加深黑色区域
        enhancedMat = deepenDarkRegions(enhancedMat, 100,  0.85);

        // 从Mat创建Bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(enhancedMat.cols(), enhancedMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(enhancedMat, resultBitmap);
        return replaceBorderNonWhiteBitmap(resultBitmap, 0.03f, true);
    }


    // 加深图像中的黑色区域
    public static  Mat deepenDarkRegions(Mat src, int darkThreshold, double deepenFactor) {
        // 将图像转换为灰度图像
        Mat grayImage = new Mat();
        // Only 3-channel input is converted to gray; any other input uses a clone of itself as the
        // gray image.
        if (src.channels() == 3) {
            Imgproc.cvtColor(src, grayImage, Imgproc.COLOR_BGR2GRAY);
        } else {
            grayImage = src.clone();
        }

        // 创建一个掩码，标记黑色区域（像素值小于传入值的区域）
        Mat mask = new Mat();
        // THRESH_BINARY_INV sets the mask to 255 where gray is at or below darkThreshold, so with
        // 100 a value of 100 is included and 101 is not.
        Imgproc.threshold(grayImage, mask, darkThreshold, 255, Imgproc.THRESH_BINARY_INV);

        // 创建一个新的图像，用于存储加深后的结果
        Mat result = src.clone();

        // 创建一个加深后的图像
        Mat deepenedImage = new Mat();
        // convertTo scales every channel by deepenFactor with saturation, but only masked pixels
        // are copied into result.
        src.convertTo(deepenedImage, -1, deepenFactor, 0);

        // 将加深后的图像复制到原始图像中，只在黑色区域
        deepenedImage.copyTo(result, mask);

        return result;
    }


    // Helper method for step-by-step HDR processing
    public static  Mat enhanceImageStepByStep(Mat image, int k) {
        // The structuring element is a k×k rectangle; a larger k treats wider dark features as
        // detail rather than background.
        Mat structuringElement = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(k, k));

        // Apply closing operation (first dilation, then erosion) to estimate the background
        Mat closing = new Mat();
        // Closing (dilate, then erode) fills dark features narrower than the kernel, leaving an
        // estimate of the page background.
        Imgproc.morphologyEx(image, closing, Imgproc.MORPH_CLOSE, structuringElement);

        // Subtract the closed image from the original image to get the detail components
        Mat details = new Mat();
        // The absolute difference is large where a pixel is much darker than its background. With
        // background 200 and a text pixel at 60 the difference is 140; a plain background pixel
        // gives 0.
        Core.absdiff(image, closing, details);

        // Invert the details for further contrast adjustment
        Core.bitwise_not(details, details);

        // Stretch the values to the full 0-255 range
        Mat normalized = new Mat();
        // After inversion, text is 115 (255 − 140) and background is 255; NORM_MINMAX then
        // stretches the darkest value to 0 and the brightest to 255.
        Core.normalize(details, normalized, 0, 255, Core.NORM_MINMAX);

        // Slightly boost the contrast
        Mat result = new Mat();
        // Multiplies by 1.05 with saturation, so values above about 242 clip to 255 and a light
        // background becomes pure white.
        normalized.convertTo(result, -1, 1.05, 0);

        return result;
    }





    // 方法3：混合增强方法
    public static Bitmap ours_method_3(Mat origin) {
        // The kernel grows with image area: for 1000×1500, sqrt(1,500,000)/32 ≈ 38.3, so size is
        // 38 and the kernel 2 × 39 + 1 = 79, which is always odd.
        int rows = origin.rows();
        int cols = origin.cols();
        double baseSize = Math.sqrt(rows * cols) / 32.0;
        int size = (int) baseSize;
        // The +1 inside keeps the kernel at least 3 even for tiny images.
        int kernelSize = 2 * (size + 1) + 1; // Kernel size must be odd.

        // Apply Gaussian blur to the image with dynamically adjusted kernel size
        Mat blurred = new Mat();
        // A sigma of 0 tells OpenCV to derive sigma from the kernel size.
        Imgproc.GaussianBlur(origin, blurred, new Size(kernelSize, kernelSize), 0);

        // Create a new image to hold the enhanced result
        Mat enhancedImage = origin.clone();

        // Enhance the image using the core operation
        Encapsulation.enhanceCore(enhancedImage, blurred);

        // Convert the Mat to a Bitmap for display
        Bitmap resultBitmap = Bitmap.createBitmap(enhancedImage.cols(), enhancedImage.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(enhancedImage, resultBitmap);
        return replaceBorderNonWhiteBitmap(resultBitmap, 0.03f, true);
    }



    /**
     * Divides each channel by its local blurred mean and scales by 255, in place. A pixel at 100
     * with mean 200 becomes 127.5; anything at or above its mean clips to 255. Fully opaque alpha
     * stays 255 because its blurred value is also 255.
     */
    private static void enhanceCore(Mat imgData, Mat blurredData) {

        int channels = imgData.channels();

        for (int y = 0; y < imgData.rows(); y++) {

            for (int x = 0; x < imgData.cols(); x++) {

                double[] blurredPixel = blurredData.get(y, x);

                double[] pixel = imgData.get(y, x);

                for (int c = 0; c < channels; c++) {

                    double blurred = blurredPixel[c];

                    // A blurred value of 0 sets the output to 0 instead of dividing by zero.
                    if (blurred == 0) {

                        pixel[c] = 0;

                    } else {

                        pixel[c] = Math.min(255, Math.max(0, (pixel[c] / blurred) * 255));

                    }

                }

                imgData.put(y, x,  pixel);

            }

        }

    }



    public static Mat perspective_transform(Bitmap bitmap, float[] points) {
        // Returns a 4-channel RGBA Mat, as produced by Utils.bitmapToMat, straightened to the quad
        // given by normalized points.
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // 1. 宽度超过1440时按比例缩放到1440
        int maxSize = 1440;
        // Only width is limited: 4000×3000 becomes 1440×1080 with the ratio kept. Narrower bitmaps
        // are used as they are.
        Bitmap resizedBitmap = originalWidth > maxSize
                ? Bitmap.createScaledBitmap(bitmap, maxSize, Math.round(originalHeight * ((float) maxSize / originalWidth)), true) : bitmap;

        // 2. 转换为OpenCV Mat
        Mat src = new Mat();
        Utils.bitmapToMat(resizedBitmap, src);

        // 获取缩放后图像的宽度和高度
        int scaledWidth = src.width();
        int scaledHeight = src.height();

        // 3. 将归一化坐标转换为绝对坐标
        Point[] inputPoints = new Point[4];
        // Points are normalized, so scaling the bitmap first leaves them valid; they are
        // multiplied by the scaled size here.
        inputPoints[0] = new Point(points[0] * scaledWidth, points[1] * scaledHeight);
        inputPoints[1] = new Point(points[2] * scaledWidth, points[3] * scaledHeight);
        inputPoints[2] = new Point(points[4] * scaledWidth, points[5] * scaledHeight);
        inputPoints[3] = new Point(points[6] * scaledWidth, points[7] * scaledHeight);

        // 识别左上角、右上角、左下角和右下角
        Point topLeft = null, topRight = null, bottomLeft = null, bottomRight = null;
        // Top-left has the smallest x+y, bottom-right the largest x+y, top-right the largest x−y,
        // and bottom-left the smallest x−y. For (100,100), (900,120), (880,700), (120,680) that
        // picks them in that order. For a quad rotated near 45° two picks can land on the same
        // point, so input should be roughly upright.
        for (Point point : inputPoints) {
            if (topLeft == null || point.x + point.y < topLeft.x + topLeft.y) {
                topLeft = point;
            }
            if (topRight == null || point.x - point.y > topRight.x - topRight.y) {
                topRight = point;
            }
            if (bottomLeft == null || point.x - point.y < bottomLeft.x - bottomLeft.y) {
                bottomLeft = point;
            }
            if (bottomRight == null || point.x + point.y > bottomRight.x + bottomRight.y) {
                bottomRight = point;
            }
        }

        // 计算上下左右边的距离
        double topEdge = Math.hypot(topRight.x - topLeft.x, topRight.y - topLeft.y);
        // Opposite edges can differ in a perspective photo, so the longer of each pair sets the
        // output size.
        double bottomEdge = Math.hypot(bottomRight.x - bottomLeft.x, bottomRight.y - bottomLeft.y);
        double leftEdge = Math.hypot(bottomLeft.x - topLeft.x, bottomLeft.y - topLeft.y);
        double rightEdge = Math.hypot(bottomRight.x - topRight.x, bottomRight.y - topRight.y);

        // 取最长边作为参考
        double maxWidth = Math.max(topEdge, bottomEdge);
        double maxHeight = Math.max(leftEdge, rightEdge);
        double maxDimension = Math.max(maxWidth, maxHeight);

        // 如果最长边大于1440px，则进行缩放
        double scaleFactor = 1.0;
        // Caps the longest side at 1440: edges of 1800 × 1200 give a factor of 0.8 and an output
        // of 1440 × 960.
        if (maxDimension > 1440) {
            scaleFactor = 1440.0 / maxDimension;
        }

        // 应用缩放系数到目标尺寸
        int scaledTargetWidth = Math.max(1, (int) Math.round(maxWidth * scaleFactor));
        // Math.max(1, …) keeps the output at least 1 pixel each way even when the points coincide.
        int scaledTargetHeight = Math.max(1, (int) Math.round(maxHeight * scaleFactor));
        Size dsize = new Size(scaledTargetWidth, scaledTargetHeight);

        Point[] outputPoints = new Point[4];
        outputPoints[0] = new Point(0, 0);  // 左上
        outputPoints[1] = new Point(dsize.width, 0);  // 右上
        outputPoints[2] = new Point(dsize.width, dsize.height);  // 右下
        outputPoints[3] = new Point(0, dsize.height);  // 左下

        // 定义源图像和目标图像的四个角点
        Mat srcPoint = new Mat(4, 1, CvType.CV_32FC2);
        // The source corners are stored in the order TL, TR, BR, BL to match the destination
        // corners, one (x, y) pair per row of a CV_32FC2 Mat.
        srcPoint.put(0, 0, topLeft.x, topLeft.y);
        srcPoint.put(1, 0, topRight.x, topRight.y);
        srcPoint.put(2, 0, bottomRight.x, bottomRight.y);
        srcPoint.put(3, 0, bottomLeft.x, bottomLeft.y);

        Mat dstPoint = new Mat(4, 1, CvType.CV_32FC2);
        dstPoint.put(0, 0, outputPoints[0].x, outputPoints[0].y);
        dstPoint.put(1, 0, outputPoints[1].x, outputPoints[1].y);
        dstPoint.put(2, 0, outputPoints[2].x, outputPoints[2].y);
        dstPoint.put(3, 0, outputPoints[3].x, outputPoints[3].y);

        // 计算透视变换矩阵
        Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPoint, dstPoint);

        // 应用透视变换
        Mat out = new Mat();
        // Pixels outside the quad are dropped, and dsize fixes the output size.
        Imgproc.warpPerspective(src, out, perspectiveMatrix, dsize);
        return out;
    }





    /**
     * Converts the bitmap to a Mat, runs the Mat version and converts back to a new ARGB_8888
     * bitmap; the input bitmap is not changed.
     */
    public static Bitmap replaceBorderNonWhiteBitmap(Bitmap bitmap, float borderWidthRatio, boolean ifStrengthEnhance) {
        // Step 1: 将 Bitmap 转换为 Mat
        Mat srcMat = new Mat();
        Utils.bitmapToMat(bitmap, srcMat);

        // Step 2: 调用 replaceBorderNonWhiteMat 方法
        Mat resultMat = replaceBorderNonWhiteMat(srcMat, borderWidthRatio, ifStrengthEnhance);

        // Step 3: 将 Mat 转换回 Bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resultMat, resultBitmap);

        return resultBitmap;
    }

    /**
     * Works on a clone, so the input Mat is left unchanged.
     */
    public static Mat replaceBorderNonWhiteMat(Mat bitmap, float borderWidthRatio, boolean ifStrengthEnhance) {
        //边界宽度为图像短边的 borderWidthRatio 倍，至少 1 像素
        // Create a mutable copy of the original Mat
        Mat modifiedMat = bitmap.clone();
        int width = modifiedMat.cols();
        int height = modifiedMat.rows();
        // The border is the ratio times the shorter side, at least 1 pixel: 1080×1440 at 0.03
        // gives 32 pixels.
        int borderWidth = Math.max(1, (int) (Math.min(width, height) * borderWidthRatio));

        // Convert Mat to grayscale
        Mat grayMat = new Mat();
        if (modifiedMat.channels() == 4) {
            Imgproc.cvtColor(modifiedMat, grayMat, Imgproc.COLOR_RGBA2GRAY);
        } else if (modifiedMat.channels() == 3) {
            Imgproc.cvtColor(modifiedMat, grayMat, Imgproc.COLOR_BGR2GRAY);
        } else {
            grayMat = modifiedMat.clone();
        }

        // Create a mask for the border region
        Mat mask = Mat.zeros(height, width, CvType.CV_8UC1);
        // A thickness of −1 fills each rectangle, so the mask is 255 on all four border strips and
        // 0 inside.
        Imgproc.rectangle(mask, new Point(0, 0), new Point(width - 1, borderWidth - 1), new Scalar(255), -1); // Top border
        Imgproc.rectangle(mask, new Point(0, height - borderWidth), new Point(width - 1, height - 1), new Scalar(255), -1); // Bottom border
        Imgproc.rectangle(mask, new Point(0, 0), new Point(borderWidth - 1, height - 1), new Scalar(255), -1); // Left border
        Imgproc.rectangle(mask, new Point(width - borderWidth, 0), new Point(width - 1, height - 1), new Scalar(255), -1); // Right border

        // Determine the threshold for non-white pixels in the border
        int threshold;
        // In adaptive mode a gray histogram of the border strips finds the intensity that 95% of
        // border pixels stay at or below. The threshold is that value minus 8, never below 200. A
        // 95% point of 250 gives 242; 180 gives 172, which is raised to 200. The fixed mode uses
        // 240.
        if (ifStrengthEnhance) {
            // Calculate a more accurate histogram of the border region
            Mat hist = new Mat();
            List<Mat> histList = Arrays.asList(grayMat);
            MatOfInt channels = new MatOfInt(0);
            MatOfInt histSize = new MatOfInt(256);
            MatOfFloat ranges = new MatOfFloat(0, 256);
            Imgproc.calcHist(histList, channels, mask, hist, histSize, ranges);
            float[] histData = new float[(int) (hist.total() * hist.channels())];
            hist.get(0, 0, histData);

            // Find the intensity below which 95% of the border pixels lie
            double totalPixels = 0;
            for (float v : histData) {
                totalPixels += v;
            }
            double accumulator = 0;
            int intensity;
            for (intensity = 0; intensity < 256; intensity++) {
                accumulator += histData[intensity];
                if (accumulator >= totalPixels * 0.95) { // Capture 95% of the border pixels
                    break;
                }
            }
            // Subtracting 8 puts the cut slightly below the common border brightness, so the
            // paper's own near-white tone is not flagged.
            threshold = intensity-8;

            // Ensure the threshold is high enough to be considered non-white
            threshold = Math.max(200, threshold); // Adjust this as needed
        } else {
            // Use a fixed threshold
            threshold = 240; // You can adjust this value as needed
        }

        // Create a mask for non-white pixels in the border
        Mat nonWhiteMask = new Mat();
        // THRESH_BINARY_INV marks pixels at or below the threshold as non-white (255). The AND
        // below limits them to the border strips, and closing joins gaps up to 3×3.
        Imgproc.threshold(grayMat, nonWhiteMask, threshold, 255, Imgproc.THRESH_BINARY_INV);

        // Combine the mask with the border mask
        Core.bitwise_and(nonWhiteMask, mask, nonWhiteMask);

        // Apply morphological closing
        Imgproc.morphologyEx(nonWhiteMask, nonWhiteMask, Imgproc.MORPH_CLOSE, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        // Set non-white pixels in the border to opaque white
        if (modifiedMat.channels() == 4) {
            // The fill is 255 in all four channels, which is opaque white for RGBA, and it is
            // written only where the mask is set.
            Mat transparentMat = new Mat(modifiedMat.size(), modifiedMat.type(), new Scalar(255, 255, 255, 255));
            transparentMat.copyTo(modifiedMat, nonWhiteMask);
        } else if (modifiedMat.channels() == 3) {
            Mat whiteMat = new Mat(modifiedMat.size(), modifiedMat.type(), new Scalar(255, 255, 255));
            whiteMat.copyTo(modifiedMat, nonWhiteMask);
        } else {
            // For single-channel images, set non-white pixels to white
            modifiedMat.setTo(new Scalar(255), nonWhiteMask);
        }

        return modifiedMat;
    }


    /**
     * params alternate tab title (String) and Fragment, so tab i and page i refer to the same
     * pair; an unpaired trailing element is ignored. Tabs fill the width in scrollable mode.
     */
    public static void SetUpViewPagerAndTabLayout(TabLayout TbL, ViewPager VP, Object[] params, FragmentManager fm) {
        List<Fragment> Fra = new ArrayList<>();

        // Tabs are added before any listener exists, so TabLayout's automatic selection of the
        // first added tab triggers no callback.
        for (int i = 0; i < params.length / 2; i++) {
            TabLayout.Tab tab = TbL.newTab();
            String tabName = (String) params[2 * i];
            TbL.addTab(tab.setText(tabName));
            Fragment fragment = (Fragment) params[2 * i + 1];
            Fra.add(fragment);
        }

        TbL.setTabGravity(TabLayout.GRAVITY_FILL);
        // Two listeners keep the tabs and pages in step: choosing a tab moves the pager, and a
        // page change selects the matching tab.
        TbL.setTabMode(TabLayout.MODE_SCROLLABLE);

        TbL.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                VP.setCurrentItem(position);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        VP.setAdapter(new ViewPagerAdapter(fm, Fra));
        // The offscreen limit equals the page count, so every fragment stays created while the
        // pager exists.
        VP.setOffscreenPageLimit(params.length / 2);
        VP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // requireNonNull throws if the pager has more pages than there are tabs;
                // setUserVisibleHint(true) tells the fragment that its page is showing.
                Objects.requireNonNull(TbL.getTabAt(position)).select();
                Fra.get(position).setUserVisibleHint(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opens on page 0. A fresh pager is already at 0, so this call does not make
        // onPageSelected fire.
        VP.setCurrentItem(0);
    }

    //重载方法
    public static void SetUpViewPagerAndTabLayout(TabLayout TbL, ViewPager VP, Object[] params, FragmentManager fm,TabLayoutIF tif) {
        // Same pairing as the other overload, but tabs are centered and tif receives each selected
        // position after the pager moves. Swipes reach tif too, because selecting a tab from
        // onPageSelected fires onTabSelected. The first tab's automatic selection happens before
        // the listener is added, so tif is not told about position 0 at setup.
        List<Fragment> Fra = new ArrayList<>();

        for (int i = 0; i < params.length / 2; i++) {
            TabLayout.Tab tab = TbL.newTab();
            String tabName = (String) params[2 * i];
            TbL.addTab(tab.setText(tabName));
            Fragment fragment = (Fragment) params[2 * i + 1];
            Fra.add(fragment);
        }

        TbL.setTabGravity(TabLayout.GRAVITY_CENTER);

        TbL.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                VP.setCurrentItem(position);
                tif.onTabSelected(position);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        VP.setAdapter(new ViewPagerAdapter(fm, Fra));
        VP.setOffscreenPageLimit(params.length / 2);
        VP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Objects.requireNonNull(TbL.getTabAt(position)).select();
                Fra.get(position).setUserVisibleHint(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        VP.setCurrentItem(0);
    }
    /**
     * Null becomes "", and anything longer than 15 chars is cut to its first 15 UTF-16 chars with
     * no ellipsis added.
     */
    public static String getShortContent(String content) {
        // 如果内容为空返回空串，长度小于等于15直接返回原内容
        if (content == null) {
            return "";
        }
        if (content.length() <= 15) {
            return content;
        }
        // 截取前15个字符
        return content.substring(0, 15);
    }

    /**
     * shang true makes v visible and plays slide_up; false plays slide_down and sets GONE when it
     * ends. These are view animations, so v's layout position never changes.
     */
    public static void LayVG(View v,boolean shang){
        Activity activity = ActivityManager.getInstance().getCurrentActivity();
        if(shang){
            //适用于弹出ViewGroup从下到上
            v.setVisibility(View.VISIBLE);
            // The current Activity is used only to load the animation resource.
            Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
            // 开始动画
            v.startAnimation(slideUp);
        }else{
            // 适用于隐藏VG从上到下，这里结束动画后修改可见性为隐藏
            Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
            v.startAnimation(slideDown);
            // The listener is attached right after startAnimation in the same call, before the
            // next frame is drawn, so the end callback is still delivered.
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 动画结束后隐藏视图
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }



}
