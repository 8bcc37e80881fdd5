/*
 * Resets a password by SMS code for the phone number passed in the intent. The SMS button
 * validates that number, requests a code and locks itself behind a 120-second countdown. The
 * commit button checks both password fields and the code, then posts them and maps the server's
 * answers to toasts. onDestroy cancels the countdown.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Encapsulation.MyCount;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Interface.CountIF;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

public class ForgetPwdAcitivty extends BaseActivity {
    private EditText new_pwd_ed,pwd_check_ed,sms_ed;
    private Button sms_bt;
    /**
     * Read from the "phone" intent extra; this screen has no field for entering it.
     */
    private String phone;
    /**
     * Kept as a field so onDestroy can cancel a countdown still running.
     */
    private MyCount timer;
    public ForgetPwdAcitivty() {
        super("找回密码");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_pwd_acitivty;
    }

    @Override
    protected void initChildView() {
        phone=getIntent().getStringExtra("phone");
        new_pwd_ed=findViewById(R.id.new_pwd_ed);
        pwd_check_ed=findViewById(R.id.new_pwd_check_ed);
        sms_ed=findViewById(R.id.sms_ed);
        sms_bt=findViewById(R.id.sms_bt);

        //shape1下移，shape2上移
        View shape1 = findViewById(R.id.shape1);
        View shape2 = findViewById(R.id.shape2);
        Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.move_down);
        Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.move_up);
        shape1.startAnimation(slideAnimation);
        shape2.startAnimation(slide_up);
        sms_bt.setOnClickListener((view)->{
            // Accepts exactly 11 digits starting with 1. A null or malformed number only shows a
            // toast.
            if (phone!=null&&phone.matches("1\\d{10}")){
                Encapsulation.MyHttp(Constant.SendSmsCode, new String[]{"phone", phone}, new String[]{"Suc", "Err", "frequent_request"}, new HttpIF() {
                    @Override
                    public void onSuc(int result, String response) {
                        // The cases line up with the three expected entries "Suc", "Err" and
                        // "frequent_request"; any other result shows nothing.
                        switch (result) {
                            case 0 -> ReApp.showToast("验证码即将送达", ToastType.Suc);
                            case 1 -> {
                                ReApp.debug("SendSmsCode 响应: " + response);
                                // Shows the response with its "Err:" prefix stripped.
                                ReApp.showToast("短信平台异常:" + response.replace("Err:", ""), ToastType.Err);
                            }
                            case 2 -> ReApp.showToast("请求过于频繁，24小时后解除限制!", ToastType.Info);
                        }
                    }

                    @Override
                    public void onErr(String errMsg) {
                        ReApp.showToast("服务器异常", ToastType.Err);
                    }
                });
                // The button is locked and the countdown started right after the request is sent,
                // without waiting for the reply, so a failed request still locks it.
                sms_bt.setEnabled(false);
                // Counts down 120 s in 1 s steps, and onTick shows whole seconds: for example,
                // 119400 ms remaining shows "119秒". onFinish restores the button.
                timer = new MyCount(1000L * 120, 1000L, new CountIF() {
                    @Override
                    public void onTick(long TimeRemaining) {
                        sms_bt.setText((TimeRemaining / 1000) + "秒");
                    }

                    @Override
                    public void onFinish() {
                        sms_bt.setEnabled(true);
                        sms_bt.setText("获取验证码");
                    }
                });
                timer.start();
            }else {
                ReApp.showToast("请输入正确的手机号!", ToastType.Info);
            }
        });
        findViewById(R.id.commit_bt).setOnClickListener((view)->{
            // Checks run in order: new password, its repeat, equality, then a code of exactly 4
            // characters. The first failure shows its toast and stops.
            String p1=new_pwd_ed.getText().toString().trim(),p2=pwd_check_ed.getText().toString().trim(),sms=sms_ed.getText().toString().trim();
            if (p1.isEmpty()){
                ReApp.showToast("请输入新密码", ToastType.Info);
                return;
            }
            if (p2.isEmpty()){
                ReApp.showToast("请再次输入新密码",  ToastType.Info);
                return;
            }
            if (!p1.equals(p2)){
                ReApp.showToast("两次输入密码不一样",  ToastType.Info);
                return;
            }
            if (sms.length()!=4){
                ReApp.showToast("请输入完整的验证码",  ToastType.Info);
                return;
            }
            pro_bar.setVisibility(View.VISIBLE);
            Encapsulation.MyHttp(Constant.ChangePwdBySmsCode, new String[]{"phone", phone, "new_pwd", p1, "sms", sms}, new String[]{"Suc", "sms_code_incorrect", "exceeding_the_time_limit"}, new HttpIF() {
                @Override
                public void onSuc(int result, String response) {
                    pro_bar.setVisibility(View.GONE);
                    // The cases match "Suc", "sms_code_incorrect" and "exceeding_the_time_limit".
                    // Only success closes the screen, and any other result just hides the progress
                    // bar.
                    switch (result) {
                        case 0 -> {
                            ReApp.showToast("密码修改成功！", ToastType.Suc);
                            finish();
                        }
                        case 1 -> {
                            ReApp.showToast("验证码错误", ToastType.Err);
                        }
                        case 2 -> {
                            ReApp.showToast("验证码已失效", ToastType.Err);
                        }
                    }
                }

                @Override
                public void onErr(String errMsg) {
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("异常 ErrCode:FPA2", ToastType.Err);
                }
            });
        });
    }
    @Override
    public void onDestroy() {
        // Cancelled before destruction so pending ticks stop updating the button of a destroyed
        // screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onEventBusArrived(Object event) {

    }
}
