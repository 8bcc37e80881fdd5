/*
 * Lists the .wav recordings found under Constant.RECORD_FOLDER and keeps that list growing as new
 * recordings arrive. When the view is set up, it asks for overlay permission, scans the folder
 * tree into recordFiles and binds a GEListAdapter to that same list. Later PostRecordFile events
 * append to the list and refresh the adapter, so the scan and the events feed one shared list.
 */
package com.selvenex.crosscursor.Activity.AutoSoundRecord;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Bean.Function.RecordFileInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AutoSoundRecord extends BaseActivity
{
    /**
     * Inputs prefilled in initChildView with a default start phrase and stop phrase; this class
     * only sets their text.
     */
    private EditText start_record_content_ed,stop_record_content_ed;
    /**
     * Single backing list shared by the folder scan, the adapter and the event handler; items are
     * only appended, never removed here.
     */
    private final List<RecordFileInfo> recordFiles = new ArrayList<>();
    public AutoSoundRecord()
    {
        super("自动化录音");
    }
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_auto_sound_record;
    }

    @Override
    protected void initChildView()
    {
        xlsv = findViewById(R.id.record_rcyview);
        start_record_content_ed = findViewById(R.id.start_record_content_ed);
        stop_record_content_ed = findViewById(R.id.stop_record_content_ed);
        // The defaults are written before the scan so the inputs are filled even if the scan takes
        // time.
        start_record_content_ed.setText("没听清");
        stop_record_content_ed.setText("知道了");
        requestOverlayPermission();
        // The scan, adapter creation and binding run in one runnable, so the adapter is built only
        // after every file found on disk is in recordFiles.
        runOnUiThread(() ->
        {
            pro_bar.setVisibility(View.VISIBLE);
            searchWavFiles(Constant.RECORD_FOLDER);
            xadapter = new GEListAdapter(recordFiles,"RecordFileInfo");
            xlsv.setAdapter(xadapter);
            pro_bar.setVisibility(View.GONE);
        });
    }
    /**
     * Does nothing when overlay drawing is already allowed; otherwise builds a dialog whose
     * confirm button dismisses it and opens the system overlay-permission screen for this package.
     */
    private void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            GEDialog gdg = new GEDialog(0,false,"系统","该功能的正常运行需要悬浮窗授权");
            gdg.setConfirmBt("去授权",v -> {
                gdg.dismiss();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            });
        }
    }
    @Override
    protected void onEventBusArrived(Object obj)
    {
        if (obj instanceof BaseEvent)
        {
            BaseEvent mess = (BaseEvent) obj;
            // Only PostRecordFile events are handled; their payload must be a RecordFileInfo or
            // the cast throws.
            if(mess.getEvent() == EventBusType.PostRecordFile)
            {
                recordFiles.add( (RecordFileInfo) mess.getObj());
                // The adapter may not exist yet if an event arrives before initChildView's
                // runnable has run; the item still lands in recordFiles and shows once the adapter
                // is bound.
                if (this.xadapter != null)
                {
                    this.xadapter.notifyDataSetChanged();
                }
        }
        }
    }
    /**
     * This walks subfolders recursively and collects only names ending in
     * lowercase ".wav", so ".WAV" is skipped. A missing folder or a null listing adds nothing.
     */
    private void searchWavFiles(String folderPath) {

        File folder = new File(folderPath);
        if (folder.exists() && folder.isDirectory()) {

            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        searchWavFiles(file.getPath());
                    } else if(file.getName().endsWith(".wav"))
                    {
                        try
                        {
                            // The stream is opened only to read its size; available() on a freshly
                            // opened local file gives the byte count stored by setSize.
                            FileInputStream fis = new FileInputStream(file);
                            RecordFileInfo recordFile = new RecordFileInfo();
                            recordFile.setFileName(file.getName());
                            recordFile.setFilePath(file.getPath());
                            // The time shown is the file's last-modified time in the TimeHelper
                            // format, not the time of the scan.
                            recordFile.setFileTime(TimeHelper.yyyy_MM_dd_HH_mm.format(new Date(file.lastModified())));
                            recordFile.setSize((long) fis.available());
                            recordFiles.add(recordFile);
                            fis.close();
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
