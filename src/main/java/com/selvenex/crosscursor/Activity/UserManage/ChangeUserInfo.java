/*
 * Lets the signed-in user change their nickname and avatar, and submits the change to the server.
 * The avatar flow runs from the click listener through the permission check to the picker, then
 * onActivityResult resizes the picked picture into a per-phone file and records its path in
 * imgPath. Submitting shows a confirmation dialog and then calls changeUserInfo. changeUserInfo
 * sends the name first and uploads the avatar only when imgPath is non-empty. ShowDialog closes
 * the screen once everything has finished.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FileHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.zhihu.matisse.Matisse;

import java.util.ArrayList;

public class ChangeUserInfo extends BaseActivity {
    private EditText name_ed;
    private ImageView uimg;
    /**
     * Receives the paths from the picker result; only the first entry is previewed and resized.
     */
    private final ArrayList<String>ImgPaths=new ArrayList<>();
    /**
     * An empty string means no new avatar was picked, so changeUserInfo skips the upload branch.
     * onActivityResult sets it to the path of the resized copy.
     */
    private String imgPath="";

    public ChangeUserInfo() {
        super("修改账户信息");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_user_info;
    }

    @Override
    protected void initChildView() {
        name_ed=findViewById(R.id.name_ed);
        uimg=findViewById(R.id.uimg);
        // Shows the current avatar, looked up by the user's phone.
        Encapsulation.AvatorById(ReApp.LUInfo.getPhone(),uimg);
        uimg.setOnClickListener((view)->{
            // If any one permission is missing, the whole array is requested and the click ends
            // here; the picker is then opened from onRequestPermissionsResult instead.
            for (String s : Constant.pickup_img_permissions) {
                if (PermissionChecker.checkSelfPermission(ChangeUserInfo.this, s) != PermissionChecker.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ChangeUserInfo.this,Constant.pickup_img_permissions,Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG);
                    return;
                }
            }
            FileHelper.SelectImg(1);
        });
        name_ed.setText(ReApp.LUInfo.getName());

        //shape1下移，shape2上移
        View shape1 = findViewById(R.id.shape1);
        View shape2 = findViewById(R.id.shape2);
        Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.move_down);
        Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.move_up);
        shape1.startAnimation(slideAnimation);
        shape2.startAnimation(slide_up);
        // Toolbar check button: the trimmed nickname must be non-empty before the confirmation
        // dialog is built.
        AddCustomToolBarItem(new Object[]{R.drawable.svg_check_1,(View.OnClickListener) (View toolbar)->{
            String name=name_ed.getText().toString().trim();
            if (name.isEmpty()){
                ReApp.showToast("请填写昵称", ToastType.Info);
                return;
            }
            // Cancel only dismisses the dialog. Confirm dismisses it and submits the name captured
            // when the toolbar button was tapped.
            GED=new GEDialog(4,false,"系统","是否提交修改？");
            GED.setNagativeBt("取消",(pop)->GED.dismiss());
            GED.setConfirmBt("确认",(pop)->{
                GED.dismiss();
                changeUserInfo(name);
            });
        }});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG){
            // Only the first grant result is consulted before opening the picker.
            if (grantResults.length>0&&grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                FileHelper.SelectImg(1);
            }else {
                ReApp.showToast("权限被拒绝，无法读取本地相册",ToastType.Err);
            }
        }
    }

    @Override
    protected void onEventBusArrived(Object event) {

    }

    /**
     * 修改用户信息
     */
    private void changeUserInfo(String name) {
        pro_bar.setVisibility(View.VISIBLE);
        // Posts the phone and the new nickname, with "isJson" passed as the expected response. The
        // progress bar stays visible until one of the branches below hides it.
        Encapsulation.MyHttp(Constant.ChangeUserInfo,new String[]{"phone",ReApp.LUInfo.getPhone(),"name",name},new String[]{"isJson"},new HttpIF(){
            @Override
            public void onSuc(int result, String response) {
                if (!imgPath.isEmpty()){
                    // Off the UI thread, the disk cache is cleared so the old avatar is not served
                    // again, the stored user info is replaced from the response, and
                    // UpdateUserInfoEvent is posted for other screens. This thread runs alongside
                    // the upload below, with no ordering between them.
                    new Thread(()->{
                        ImageLoader.getInstance().clearDiskCache();
                        ReApp.UpdateUinfo(response);
                        ReApp.eventPost(new BaseEvent(EventBusType.UpdateUserInfoEvent,null));
                    }).start();
                    runOnUiThread(()->{
                        ImageLoader.getInstance().clearMemoryCache();
                        // Uploads to the fixed key "uimg/" plus the phone, so each new avatar
                        // takes the same remote name. The progress bar and the success dialog wait
                        // for this callback.
                        FileHelper.UpFileWithCallable("tcia", imgPath, "uimg/" + ReApp.LUInfo.getPhone(), new SucOrErrIF() {
                            @Override
                            public void onSuc() {
                                pro_bar.setVisibility(View.GONE);
                                ShowDialog();
                            }

                            @Override
                            public void onErr() {
                                pro_bar.setVisibility(View.GONE);
                                ReApp.showToast("资源文件上传失败",ToastType.Err);
                            }
                        });
                    });
                }else {
                    // When no avatar was picked, the user info is updated from the response and
                    // the success dialog is shown at once.
                    ReApp.UpdateUinfo(response);
                    pro_bar.setVisibility(View.GONE);
                    ShowDialog();
                }
            }
            @Override
            public void onErr(String errMsg) {
                // On failure the screen stays open with the typed name kept, so the user can
                // retry.
                pro_bar.setVisibility(View.GONE);
                ReApp.showToast("异常 ErrCode:CU1",ToastType.Err);
            }
        });
    }


    private void ShowDialog(){
        // The dialog's only button closes this activity.
        GED=new GEDialog(2,false,"","更新成功，部分信息将在下次登录时生效");
        GED.setConfirmBt("确定",(view)->{
            GED.dismiss();
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles request code 1 whenever data is present; resultCode is not checked here.
        if (requestCode==1&&data!=null){
            ImgPaths.clear();
            ImgPaths.addAll(Matisse.obtainPathResult(data));
            // The preview uses the original picked file, while the resized copy is written to
            // BASE_DIR plus the phone. Picking again overwrites that same file.
            Encapsulation.AvatorLocally(ImgPaths.get(0),uimg);
            FileHelper.resizeAvator(ImgPaths.get(0),Constant.BASE_DIR+ReApp.LUInfo.getPhone());
            imgPath=Constant.BASE_DIR+ReApp.LUInfo.getPhone();
        }
    }
}
