/*
 * Lets the user add and remove entries in the shared ReApp.hotwords list shown in a RecyclerView.
 * Each add or confirmed removal changes the list, calls DBHelper.SetHotwords and then notifies the
 * adapter, in that order. A global-layout listener on the window's decor view slides the bottom
 * input bar away while the soft keyboard is open.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

public class AddHotWords extends BaseActivity {

    public AddHotWords(){
        super("添加热词");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_hot_words;
    }

    @Override
    protected void initChildView() {
        xrlsv = findViewById(R.id.hotword_lsv);

        EditText hotword_ed = findViewById(R.id.hotword_ed);
        LinearLayout tx_lay=findViewById(R.id.tx_lay);

        View rootView = getWindow().getDecorView();
        // This runs on every layout pass. The keyboard counts as open when the hidden strip below
        // the visible frame is taller than 15% of the root height. For example, a 2000 px root
        // with visible bottom 1200 leaves 800 > 300, so tx_lay slides down.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getHeight();
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) {
                Encapsulation.slideDown(tx_lay);
            } else {
                Encapsulation.slideUp(tx_lay);
            }
        });

        xradapter = new GERecycleListAdapter(ReApp.hotwords, "UnselectLabel");
        xrlsv.setLayoutManager(new LinearLayoutManager(this));
        xrlsv.setAdapter(xradapter);
        xradapter.setOnItemClickListener((v, i) -> {
             GED = new GEDialog(4, true, "系统", "是否移除该热词？");
             GED.setNagativeBt("取消", (v1) -> GED.dismiss());

             GED.setConfirmBt("确认", (v2) -> {
                 GED.dismiss();
                 // remove(Object) drops the first entry equal to the word at position i, so if a
                 // word appears twice the earliest copy is the one removed.
                 ReApp.hotwords.remove(ReApp.hotwords.get(i));
                 DBHelper.SetHotwords();
                 xradapter.notifyDataSetChanged();
             });

        });

        findViewById(R.id.add_hotword_bt).setOnClickListener((v) ->{
            String word=hotword_ed.getText().toString().trim();
            // Input that is empty after trimming is ignored, and a word already in the list is not
            // checked for, so duplicates can be added.
            if(!word.isEmpty()){
                ReApp.hotwords.add(word);
                DBHelper.SetHotwords();
                xradapter.notifyDataSetChanged();
                hotword_ed.setText("");
            }
        });
    }

    @Override
    protected void onEventBusArrived(Object obj) {
    }
}
