/*
 * Launch screen that makes sure the permission set for the device's SDK level is granted, then
 * opens the account check or the main screen and finishes itself.
 */
package com.selvenex.crosscursor.Activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.selvenex.crosscursor.Activity.UserManage.IsAccExist;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

public class Welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        RequestPermission();
    }

    private void RequestPermission() {
        String[] permissions;
        // API 28 and above uses a different permission list.
        if (Build.VERSION.SDK_INT >= 28) {
            permissions = Constant.permissions_above_28;
        } else {
            permissions = Constant.permissions_below_28;
        }
        // The first missing permission triggers a request for the whole list, and navigation then
        // waits for onRequestPermissionsResult.
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        Build.VERSION.SDK_INT >= 28 ? Constant.permissions_above_28 : Constant.permissions_below_28,
                        Constant.REQUEST_PERMISSION
                );
                return;
            }
        }
        StartActivity();
    }

    private void StartActivity() {
        // An empty stored phone means no saved login, so IsAccExist opens; otherwise the main
        // screen opens.
        Encapsulation.MyIntent(ReApp.LUInfo.getPhone().isEmpty() ? IsAccExist.class : MainActivityV2.class);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constant.REQUEST_PERMISSION:
                // Any denial shows one toast, but navigation proceeds regardless of the grant
                // results.
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        ReApp.showToast("有部分权限未授权", ToastType.Info);
                        break;
                    }
                }
                StartActivity();
                break;
        }
    }

}
