/*
 * Shows the grouped documents in ReApp.wpsFiles as an expandable list and lets the user pick one.
 * Tapping a file opens a dialog. Its negative button previews the file in an external app, and its
 * confirm button returns the path under "wps_file_path" with result code 3 and closes the screen.
 * As with the media screens, the list waits on ReApp's file scan and fills when the update event
 * arrives.
 */
package com.selvenex.crosscursor.Activity.Function;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GEExpandedAdapter;
import com.selvenex.crosscursor.Bean.Function.MediaFileInfo;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

public class ChooseFileActivity extends BaseActivity {
    private ExpandableListView lsv;
    public ChooseFileActivity() {
        super("选取文件");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_file;
    }

    @Override
    protected void initChildView() {
        lsv = findViewById(R.id.choose_file_list);
        if (ReApp.isMediaFileSearched) {
            SetData();
        } else {
            // 文件仍在扫描，显示进度条
            pro_bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onEventBusArrived(Object Event) {
        if (Event instanceof BaseEvent) {
            if (((BaseEvent) Event).getEvent().equals(EventBusType.MediaFilesUpdateEvent)) {
                SetData();
            }
        }
    }

    private void SetData() {
        // A new adapter is built on every call; each group's getData() holds that group's files.
        GEExpandedAdapter gep_adapter = new GEExpandedAdapter(ReApp.wpsFiles,"WPSFile");
        lsv.setAdapter(gep_adapter);
        lsv.setOnChildClickListener((expandableListView, view, groupid, childid, l) -> {
            GED =new GEDialog(4,false,"系统","是否选择该文件\n(建议先预览)");
            GED.setNagativeBt("外部预览",view1 -> {
                GED.dismiss();
                // The group and child indexes look up the path in the same list the adapter shows;
                // preview leaves this screen open.
                Encapsulation.openWpsDocument(this,ReApp.wpsFiles.get(groupid).getData().get(childid).getPath());
            });
            GED.setConfirmBt("确定",view1 -> {
                GED.dismiss();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("wps_file_path",ReApp.wpsFiles.get(groupid).getData().get(childid).getPath());
                // The result code is 3 rather than RESULT_OK, so a caller must check for 3.
                setResult(3, resultIntent);
                finish();
            });
            // Returning false leaves the click unconsumed by this listener.
            return false;
        });
        if (pro_bar.getVisibility() == View.VISIBLE) {
            pro_bar.setVisibility(View.GONE);
        }
    }
}
