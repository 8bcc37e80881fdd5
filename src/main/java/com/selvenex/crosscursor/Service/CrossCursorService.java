/*
 * Keeps the voice assistant alive as a foreground service and joins the overlay button to the
 * speech recogniser through shared state. onCreate creates the channel, posts the notification,
 * registers for EventBus and then adds the button. isListening and heardText live only between an
 * accepted press and its release: startListening sets them, ActiveAsr events fill heardText while
 * isListening holds, and stopListening reads the text and clears the flag. onDestroy undoes the
 * same steps in reverse.
 */
package com.selvenex.crosscursor.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The background voice assistant that FraMain's switch starts (startService + bindService) and
 * stops. While it runs it is a foreground service with one ongoing notification, which
 * updateNotification rewrites for new IM messages and clipboard transfers, and whose 关闭 action
 * posts CloseService so that FraMain unbinds and stops it. When the app may draw over other apps
 * it also shows a floating button: holding it records speech (ASRKtUtils, results as ActiveAsr
 * events), and releasing it hands the recognised text to
 * Encapsulation.voice_assistant_analyze_question, whose OnAIAssistArrive / OnAIAssistFinish
 * events the button shows. As on the main screen's talk button, each press needs VIP and an idle
 * LLM.
 */
public class CrossCursorService extends Service {
    private static final String CHANNEL_ID = "cross_cursor_service";
    /**
     * startForeground and updateNotification share this id, so notify replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * The 关闭 action's PendingIntent sends this action back to onStartCommand.
     */
    private static final String ACTION_CLOSE = "com.selvenex.crosscursor.Service.CLOSE";
    private static final String IDLE_TEXT = "按住说话";

    private final IBinder binder = new LocalBinder();
    private WindowManager windowManager;
    private TextView floatingView;
    /**
     * Gates both stopListening and the ActiveAsr handler, so a press that startListening refused
     * leaves no trace.
     */
    private boolean isListening = false;
    private String heardText = "";

    public class LocalBinder extends Binder {
        public CrossCursorService getService() {
            return CrossCursorService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26+ the channel must exist before startForeground posts a notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "语音助手", NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, buildNotification("语音助手运行中", "按住悬浮按钮说话"));
        // The check stops EventBus from throwing on a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // May return without adding a view, leaving floatingView null; the event handlers check
        // for that.
        showFloatingView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service; only the close action does
        // anything here.
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            // 由 FraMain 负责解绑并停止服务
            ReApp.eventPost(new BaseEvent(EventBusType.CloseService, null));
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Replaces the title and text of the service's notification. Safe from any thread.
     */
    public void updateNotification(String title, String content) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification(title, content));
    }

    private Notification buildNotification(String title, String content) {
        // FLAG_IMMUTABLE exists only from API 23, so older devices pass 0. The service and
        // activity PendingIntents share request code 0 without clashing, since they are of
        // different kinds.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setOngoing(true)
                .addAction(0, "关闭", PendingIntent.getService(this, 0,
                        new Intent(this, CrossCursorService.class).setAction(ACTION_CLOSE), immutable));
        // No launch intent means the notification gets no tap action, only the 关闭 button.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, immutable));
        }
        return builder.build();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showFloatingView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The layout's root must be a TextView for this cast to hold.
        floatingView = (TextView) LayoutInflater.from(this).inflate(R.layout.floating_view, null);
        floatingView.setText(IDLE_TEXT);
        // Every event is consumed, so the button owns the whole gesture: DOWN and the matching UP
        // or CANCEL all arrive here, and moves are ignored.
        floatingView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startListening();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP submits the question; CANCEL only stops and resets the button.
                    stopListening(event.getAction() == MotionEvent.ACTION_UP);
                    return true;
            }
            return true;
        });
        // API 26+ requires TYPE_APPLICATION_OVERLAY for windows over other apps; TYPE_PHONE is
        // used before that.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager.addView(floatingView, params);
    }

    private void startListening() {
        // On any refusal below, isListening stays false, so the following release is ignored by
        // stopListening.
        if (!ReApp.is_vip) {
            ReApp.showToast("VIP功能已停用", ToastType.Info);
            return;
        }
        if (ReApp.is_llm_run) {
            ReApp.showToast("AI正在运行", ToastType.Info);
            return;
        }
        if (ReApp.asrKtUtils == null || !ReApp.asrKtUtils.is_init_finish()) {
            ReApp.showToast("模型正在初始化", ToastType.Info);
            return;
        }
        isListening = true;
        heardText = "";
        floatingView.setText("正在聆听..");
        // 识别结果从空白开始，不插入任何已有文字
        ReApp.asrKtUtils.setLast_word("");
        ReApp.asrKtUtils.setCurrent_content_idx(0);
        // Recognised text returns as ActiveAsr events to onEventMainThread.
        ReApp.asrKtUtils.startAsr(EventBusType.ActiveAsr);
    }

    /**
     * Stops recording; a release (not a cancel) with recognised text starts the analysis.
     */
    private void stopListening(boolean analyze) {
        if (!isListening) return;
        isListening = false;
        // Recording stops before heardText is read; ActiveAsr events that come later are dropped
        // because isListening is already false.
        ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
        String question = heardText.trim();
        // A release with only spaces, e.g. "  ", trims to empty and just resets the button.
        if (analyze && !question.isEmpty()) {
            // The button keeps showing the heard question until an OnAIAssistArrive event replaces
            // it.
            Encapsulation.voice_assistant_analyze_question(question);
        } else {
            floatingView.setText(IDLE_TEXT);
        }
    }

    /**
     * MAIN mode runs the view updates on the UI thread even when ASR or HTTP threads post the
     * events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BaseEvent event) {
        switch (event.getEvent()) {
            case ActiveAsr:
                // 结果只在按住期间收取，每次都是本次识别到的全部文字
                if (isListening && event.getObj() != null) {
                    // The text is replaced rather than appended, since each event carries all the
                    // text heard so far.
                    heardText = (String) event.getObj();
                    if (floatingView != null) floatingView.setText(heardText);
                }
                break;
            case OnAIAssistArrive:
                // String.valueOf shows "null" when the event carries no object.
                if (floatingView != null) floatingView.setText(String.valueOf(event.getObj()));
                break;
            case OnAIAssistFinish:
                if (floatingView != null) floatingView.setText(IDLE_TEXT);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // A press still held when the service stops would otherwise leave the recorder running.
        if (isListening) {
            isListening = false;
            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
        }
        EventBus.getDefault().unregister(this);
        // windowManager is set together with floatingView, so it is non-null whenever the view was
        // added.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }
}
