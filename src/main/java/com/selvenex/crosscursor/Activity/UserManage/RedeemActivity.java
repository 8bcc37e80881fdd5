/*
 * Lets the signed-in user redeem a code: a check item in the toolbar sends the trimmed code
 * together with the phone of ReApp.LUInfo to the redeem endpoint. On success the reply replaces
 * the stored user info, an UpdateUserInfoEvent tells other screens to refresh, and a dialog whose
 * confirm button closes this screen is shown.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

public class RedeemActivity extends BaseActivity {

	public RedeemActivity() {
		super("激活兑换码");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_redeem;
	}

	@Override
	protected void initChildView() {
		EditText redeem_ed = findViewById(R.id.redeem_ed);
		View shape1View = findViewById(R.id.shape1);
		View shape2View = findViewById(R.id.shape2);
		Animation shape1Anim = AnimationUtils.loadAnimation(this, R.anim.move_down);
		Animation shape2Anim = AnimationUtils.loadAnimation(this, R.anim.move_up);
		shape1View.startAnimation(shape1Anim);
		shape2View.startAnimation(shape2Anim);

		// The cast gives the lambda a functional interface type; as a bare element of Object[] it
		// would have no target type and would not compile. The array pairs the toolbar icon with
		// its click handler.
		AddCustomToolBarItem(new Object[]{R.drawable.svg_check_1, (View.OnClickListener) view -> {
			String redeem_code = redeem_ed.getText().toString().trim();
			if (redeem_code.isEmpty()) {
				ReApp.showToast("请输入兑换码", ToastType.Info);
				return;
			}
			pro_bar.setVisibility(View.VISIBLE);
			Encapsulation.MyHttp(Constant.RedeemService, new String[]{"phone", ReApp.LUInfo.getPhone(), "redeem_code", redeem_code}, new String[]{"isJson", "redeemed"}, new HttpIF() {
				@Override
				public void onSuc(int code, String response) {
					// Code 0 matches isJson and carries the updated user info; code 1 matches
					// redeemed, a code already used, and leaves the entry field as it is so
					// another code can be tried.
					switch (code) {
						case 0:
							pro_bar.setVisibility(View.GONE);
							ReApp.UpdateUinfo(response);
							ReApp.eventPost(new BaseEvent(EventBusType.UpdateUserInfoEvent, null));
							GED = new GEDialog(2, false, "系统", "兑换成功");
							GED.setConfirmBt("确定", viewX -> {
								GED.dismiss();
								finish();
							});
							break;
						case 1:
							pro_bar.setVisibility(View.GONE);
							ReApp.showToast("该兑换码已经被使用", ToastType.Info);
							break;
					}
				}

				@Override
				public void onErr(String msg) {
					pro_bar.setVisibility(View.GONE);
					ReApp.showToast("异常 ErrCode:RA1", ToastType.Err);
				}
			});
		}});
	}

	@Override
	protected void onEventBusArrived(Object obj) {
	}
}
