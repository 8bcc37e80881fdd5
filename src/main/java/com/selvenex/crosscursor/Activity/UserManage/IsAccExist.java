/*
 * Entry screen of the phone-number flow: it asks the server whether an account exists for the
 * entered number and routes to Login or Register accordingly. initChildView plays the entry
 * animations, prefills the number from an optional "phone" extra and wires the continue button to
 * the lookup. The screen stays open behind the next one and closes itself when an event bus
 * message of type FinishIsAccExistActivity arrives, which Login posts after a successful sign-in.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import org.json.JSONException;
import org.json.JSONObject;

public class IsAccExist extends BaseActivity {
	/**
	 * Holds only the optional incoming extra used to prefill the field; the click handler reads
	 * the edited text into its own local of the same name instead.
	 */
	private String phone;

	public IsAccExist() {
		super("欢迎", false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_is_acc_exist;
	}

	@Override
	protected void initChildView() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		phone = getIntent().getStringExtra("phone");
		View shape1View = findViewById(R.id.shape1);
		View shape2View = findViewById(R.id.shape2);
		Animation shape1Anim = AnimationUtils.loadAnimation(this, R.anim.move_down);
		Animation shape2Anim = AnimationUtils.loadAnimation(this, R.anim.move_up);
		shape1View.startAnimation(shape1Anim);
		shape2View.startAnimation(shape2Anim);
		ImageView watermarkImg = findViewById(R.id.scale_watermark);
		Animation watermarkAnim = AnimationUtils.loadAnimation(this, R.anim.watermark_fade_in);
		watermarkImg.startAnimation(watermarkAnim);
		EditText acc = findViewById(R.id.acc_ed);
		if (phone != null) {
			acc.setText(phone);
		}

		findViewById(R.id.continue_bt).setOnClickListener(view -> {
			String phone = acc.getText().toString().trim();
			// matches requires the whole trimmed text to be a 1 followed by exactly ten digits, 11
			// in total; a ten-digit entry or one starting with another digit stops here with a
			// toast and no request.
			if (!phone.matches("1\\d{10}")) {
				ReApp.showToast("请输入正确的11位手机号!", ToastType.Info);
				return;
			}
			pro_bar.setVisibility(View.VISIBLE);
			Encapsulation.MyHttp(Constant.IsExistUser, new String[]{"phone", phone}, new String[]{"isJson", "account_does_not_exist"}, new HttpIF() {
				@Override
				public void onSuc(int code, String response) throws JSONException {
					pro_bar.setVisibility(View.GONE);
					// Codes line up with the marker array above: 0 (isJson) means the account
					// exists and the JSON reply supplies phone and name for Login; 1
					// (account_does_not_exist) sends the typed number to Register.
					switch (code) {
						case 0:
							JSONObject obj = new JSONObject(response);
							Encapsulation.MyIntentPutExtra(Login.class, new String[]{"phone", obj.getString("phone"),
									"name", obj.getString("name")});
							break;
						case 1:
							Encapsulation.MyIntentPutExtra(Register.class, new String[]{"phone", phone});
							break;
					}
				}

				@Override
				public void onErr(String msg) {
					ReApp.debug(msg);
					pro_bar.setVisibility(View.GONE);
					ReApp.showToast("异常 ErrCode:IAE1", ToastType.Err);
				}
			});
		});
	}

	@Override
	protected void onEventBusArrived(Object obj) {
		if (obj instanceof BaseEvent) {
			BaseEvent baseEvent = (BaseEvent) obj;
			if (baseEvent.getEvent() == EventBusType.FinishIsAccExistActivity) {
				finish();
			}
		}
	}
}
