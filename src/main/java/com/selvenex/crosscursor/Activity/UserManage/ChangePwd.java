/*
 * Lets a logged-in user change the account password. The toolbar check button reads three fields,
 * validates them locally, then sends the old and new passwords with the user's phone number. A
 * reply with mark 1 is shown as a wrong original password. Mark 0 opens a dialog whose confirm
 * button logs out, opens IsAccExist and finishes this activity.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

public class ChangePwd extends BaseActivity {
    public ChangePwd() {
        super("更改账户密码");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_pwd;
    }

    @Override
    protected void initChildView() {
        EditText ori_pwd_ed=findViewById(R.id.ori_pwd_ed);
        EditText new_pwd_ed=findViewById(R.id.new_pwd_ed);
        EditText new_check_pwd_ed=findViewById(R.id.new_pwd_check_ed);

        // Starts two entrance animations, move_down and move_up, once during setup.
        View shape1=findViewById(R.id.shape1);
        View shape2=findViewById(R.id.shape2);
        Animation shape1_down = AnimationUtils.loadAnimation(this, R.anim.move_down);
        Animation shape2_up = AnimationUtils.loadAnimation(this, R.anim.move_up);
        shape1.startAnimation(shape1_down);
        shape2.startAnimation(shape2_up);
        /*ToolBar*/
        AddCustomToolBarItem(
                R.drawable.svg_check_1, (View.OnClickListener) view -> {
                    String ori_pwd=ori_pwd_ed.getText().toString().trim();
                    String new_pwd=new_pwd_ed.getText().toString().trim();
                    String new_check_pwd=new_check_pwd_ed.getText().toString().trim();
                    // All three fields are trimmed. The request is sent only when the new password
                    // and its confirmation match and neither the original nor the new one is
                    // empty, so two matching blank fields are rejected. Every other case shows the
                    // same generic form message.
                    if (new_pwd.equals(new_check_pwd) && !ori_pwd.isEmpty() && !new_pwd.isEmpty()) {
                            pro_bar.setVisibility(View.VISIBLE);
                            Encapsulation.MyHttp(Constant.ChangeUserPwd,new String[]{"phone",ReApp.LUInfo.getPhone(),"old_pwd",ori_pwd,"new_pwd",new_pwd}, new String[]{"Suc","pwd_err"}, new HttpIF() {
                                @Override
                                public void onSuc(int mark,String body) {
                                    // The progress bar is hidden in both branches, and also in
                                    // onErr, so each reply clears it.
                                    switch (mark) {
                                        case 1:
                                            pro_bar.setVisibility(View.GONE);
                                            ReApp.showToast("原密码不正确",ToastType.Info);
                                            break;
                                        case 0:
                                            pro_bar.setVisibility(View.GONE);
                                            GED=new GEDialog(2,false,"系统","密码修改成功");
                                            GED.setConfirmBt("确定",view1 -> {
                                                GED.dismiss();
                                                // On confirm, the session is ended through
                                                // ReApp.Logout before IsAccExist opens and this
                                                // activity finishes.
                                                ReApp.Logout();
                                                Encapsulation.MyIntent(IsAccExist.class);
                                                finish();
                                            });
                                            break;
                                    }
                                }
                                @Override
                                public void onErr(String body) {
                                    pro_bar.setVisibility(View.GONE);
                                    ReApp.showToast("异常 ErrCode:CP1",ToastType.Err);
                                }
                            });
                    }
                    else
                        ReApp.showToast("请正确输入表单",ToastType.Info);
                }
        );
    }
    @Override
    protected void onEventBusArrived(Object eventType) {}
}
