/*
 * Password sign-in for an account already found to exist, taking "phone" and "name" extras from
 * the previous screen. It shows that name and the avatar for that phone, links to the service and
 * privacy pages, and on the login button checks agreement and a non-empty password before posting
 * phone and password to the server. A successful reply is stored as the current user info, the
 * main screen opens, and a FinishIsAccExistActivity event is posted so the number-entry screen
 * behind closes along with this one.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Function.SystemWebView;
import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

public class Login extends BaseActivity {
	private EditText pwd_ed;

	public Login() {
		super("登录");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	protected void initChildView() {
		String phone = getIntent().getStringExtra("phone");
		View shape1View = findViewById(R.id.shape1);
		View shape2View = findViewById(R.id.shape2);
		Animation shape1Anim = AnimationUtils.loadAnimation(this, R.anim.continue_move_down);
		Animation shape2Anim = AnimationUtils.loadAnimation(this, R.anim.continue_move_up);
		shape1View.startAnimation(shape1Anim);
		shape2View.startAnimation(shape2Anim);
		pwd_ed = findViewById(R.id.pwd_ed);
		ImageView avator_img = findViewById(R.id.avator);
		TextView ramin_tv = findViewById(R.id.ramin_tv);
		ramin_tv.setText("即将登录 " + getIntent().getStringExtra("name"));
		Encapsulation.AvatorById(phone, avator_img);
		findViewById(R.id.service_legals).setOnClickListener(view -> {
			Encapsulation.MyIntentPutExtra(SystemWebView.class, new String[]{"Url", Constant.ServiceLegals});
		});
		findViewById(R.id.privacy_legals).setOnClickListener(view -> {
			Encapsulation.MyIntentPutExtra(SystemWebView.class, new String[]{"Url", Constant.PrivacyLegals});
		});
		CheckBox chk = findViewById(R.id.agree_cb);
		findViewById(R.id.login_bt).setOnClickListener(view -> {
			// The agreement box is checked first, so an unchecked box blocks login even with a
			// password typed; the password is trimmed, so whitespace-only input counts as empty.
			if (!chk.isChecked()) {
				ReApp.showToast("请先阅读并同意《律衡服务协议》和《隐私协议》", ToastType.Info);
				return;
			}
			String pwd = pwd_ed.getText().toString().trim();
			if (pwd.isEmpty()) {
				ReApp.showToast("请输入密码", ToastType.Info);
				return;
			}
			pro_bar.setVisibility(View.VISIBLE);
			Encapsulation.MyHttp(Constant.Login, new String[]{"phone", phone, "pwd", pwd}, new String[]{"isJson", "pwd_err"}, new HttpIF() {
				@Override
				public void onSuc(int code, String response) {
					// Code 0 matches isJson, a successful login whose body is handed to
					// UpdateUinfo; code 1 matches pwd_err and keeps the screen open for another
					// try.
					switch (code) {
						case 0:
							pro_bar.setVisibility(View.GONE);
							ReApp.UpdateUinfo(response);
							Encapsulation.MyIntent(MainActivityV2.class);
							// Posted before finish so the IsAccExist screen still on the back
							// stack closes itself, leaving the main screen on top.
							ReApp.eventPost(new BaseEvent(EventBusType.FinishIsAccExistActivity, null));
							finish();
							break;
						case 1:
							pro_bar.setVisibility(View.GONE);
							ReApp.showToast("密码错误！", ToastType.Info);
							break;
					}
				}

				@Override
				public void onErr(String msg) {
					pro_bar.setVisibility(View.GONE);
					ReApp.showToast("异常 ErrCode:L1", ToastType.Err);
				}
			});
		});

		findViewById(R.id.forget_pwd_lay).setOnClickListener(view -> {
			// Forwards the same phone extra this screen received, so the reset screen works on
			// that account.
			Encapsulation.MyIntentPutExtra(ForgetPwdAcitivty.class, new String[]{"phone", phone});
		});
	}

	@Override
	protected void onEventBusArrived(Object obj) {
	}
}
