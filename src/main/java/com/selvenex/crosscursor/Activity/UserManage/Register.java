/*
 * Creates a new account for the phone number passed in as the "phone" extra. The user requests an
 * SMS code, which disables the request button for a 120-second countdown, then fills password
 * twice, nickname and the four-character code; the confirm button validates these locally before
 * one register request. The timer field links the send button, its countdown callbacks and
 * onDestroy, which cancels any countdown still running.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Encapsulation.MyCount;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Interface.CountIF;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

public class Register extends BaseActivity {
	private EditText pwd_ed, pwd_check_ed, name_ed, sms_ed;
	private Button sms_bt;
	/**
	 * Set once from the intent and not editable on this screen; both the SMS request and the
	 * register request use it.
	 */
	private String phone;
	private View sms_tip;
	private MyCount timer;

	public Register() {
		super("注册");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	protected void initChildView() {
		View shape1View = findViewById(R.id.shape1);
		View shape2View = findViewById(R.id.shape2);
		Animation shape1Anim = AnimationUtils.loadAnimation(this, R.anim.continue_move_down);
		Animation shape2Anim = AnimationUtils.loadAnimation(this, R.anim.continue_move_up);
		shape1View.startAnimation(shape1Anim);
		shape2View.startAnimation(shape2Anim);

		phone = getIntent().getStringExtra("phone");
		pwd_ed = findViewById(R.id.pwd_ed);
		pwd_check_ed = findViewById(R.id.pwd_check_ed);
		sms_ed = findViewById(R.id.sms_ed);
		name_ed = findViewById(R.id.name_ed);
		sms_bt = findViewById(R.id.sms_bt);
		sms_tip = findViewById(R.id.sms_tip);
		// Suggests a nickname: nextInt(size) picks an index from 0 to size-1 in each list, the two
		// picks are joined with a space, and the user may overwrite the result.
		name_ed.setText(Constant.adjs.get(ReApp.random.nextInt(Constant.adjs.size())) + " " + Constant.ns.get(ReApp.random.nextInt(Constant.ns.size())));
		sms_bt.setOnClickListener(view -> {
			// The phone comes only from the intent, so the null check and the same 11-digit
			// pattern used on the entry screen guard against a missing or malformed extra.
			if (phone != null && phone.matches("1\\d{10}")) {
				Encapsulation.MyHttp(Constant.SendSmsCode, new String[]{"phone", phone}, new String[]
						{"Suc", "Err", "frequent_request"}, new HttpIF() {
					@Override
					public void onSuc(int code, String response) {
						// Codes follow the markers Suc, Err and frequent_request in order; for Err
						// the reply text is shown with its "Err:" prefix stripped.
						switch (code) {
							case 0:
								ReApp.showToast("验证码即将送达", ToastType.Suc);
								sms_tip.setVisibility(View.VISIBLE);
								break;
							case 1:
								ReApp.debug("SendSmsCode 响应: " + response);
								ReApp.showToast("短信平台异常:" + response.replace("Err:", ""), ToastType.Err);
								break;
							case 2:
								ReApp.showToast("请求过于频繁，24小时后解除限制!", ToastType.Info);
								break;
						}
					}

					@Override
					public void onErr(String msg) {
						ReApp.showToast("服务器异常", ToastType.Err);
					}
				});
				// Disabled right after the request is issued rather than after its reply, so a
				// second tap cannot start another request or replace timer while a countdown runs.
				sms_bt.setEnabled(false);
				timer = new MyCount(120000, 1000, new CountIF() {
					@Override
					public void onTick(long millisUntilFinished) {
						// Integer division of the remaining milliseconds, so 119400 ms shows as
						// 119 seconds.
						sms_bt.setText((millisUntilFinished / 1000) + "秒");
					}

					@Override
					public void onFinish() {
						sms_bt.setEnabled(true);
						sms_bt.setText("获取验证码");
						sms_tip.setVisibility(View.GONE);
					}
				});
				timer.start();
			} else {
				ReApp.showToast("请输入正确的手机号!", ToastType.Info);
			}
		});

		findViewById(R.id.confirm_bt).setOnClickListener(view -> {
			String pwd = pwd_ed.getText().toString().trim();
			String pwd_check = pwd_check_ed.getText().toString().trim();
			String sms = sms_ed.getText().toString().trim();
			String name = name_ed.getText().toString().trim();
			if (pwd.isEmpty()) {
				ReApp.showToast("请输入密码", ToastType.Info);
				return;
			}
			if (pwd_check.isEmpty()) {
				ReApp.showToast("请再次输入密码", ToastType.Info);
				return;
			}
			if (!pwd.equals(pwd_check)) {
				ReApp.showToast("两次输入密码不一样", ToastType.Info);
				return;
			}
			if (name.isEmpty()) {
				ReApp.showToast("请输入昵称", ToastType.Info);
				return;
			}
			// Checks run in this order and stop at the first failure; passwords are trimmed before
			// comparison, and the SMS code must be exactly four characters after trimming.
			if (sms.length() != 4) {
				ReApp.showToast("请输入完整的验证码" , ToastType.Info);
				return;
			}
			pro_bar.setVisibility(View.VISIBLE);
			Encapsulation.MyHttp(Constant.Register, new String[]{"phone", phone, "pwd", pwd, "name", name, "sms", sms}, new String[]{"isJson", "acc_already_exist", "no_sms_info", "exceeding_the_time_limit", "sms_code_err"}, new HttpIF() {
				@Override
				public void onSuc(int code, String response) {
					pro_bar.setVisibility(View.GONE);
					// Codes follow the marker array: 0 isJson with the new user info, 1 existing
					// account, 2 no_sms_info, 3 expired code, 4 wrong code; the progress bar is
					// hidden before any of them.
					switch (code) {
						case 0:
							ReApp.UpdateUinfo(response);
							GED = new GEDialog(2, false, "系统", "注册成功");
							GED.setConfirmBt("确定", view -> {
								GED.dismiss();
								Encapsulation.MyIntent(MainActivityV2.class);
								finish();
							});
							break;
						case 1:
							ReApp.showToast("该账号已经注册", ToastType.Info);
							break;
						case 2:
							ReApp.showToast("你是hacker吧？", ToastType.Err);
							break;
						case 3:
							ReApp.showToast("验证码已失效", ToastType.Info);
							break;
						case 4:
							ReApp.showToast("验证码错误", ToastType.Err);
							break;
					}
				}

				@Override
				public void onErr(String msg) {
					pro_bar.setVisibility(View.GONE);
					ReApp.showToast("异常 ErrCode:R1", ToastType.Err);
				}
			});
		});
	}

	@Override
	public void onDestroy() {
		// timer stays null until the SMS button first passes the phone check, hence the guard.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onEventBusArrived(Object obj) {
	}
}
