/*
 * Shows the shared statute list from AolMain in a ListView and lets the user shuffle it in place.
 * After a shuffle it posts a "Cut" event so AolMain goes back to index 0 and marks its save as
 * pending. Reload events from the edit popup are written into the same shared list and the view is
 * refreshed.
 */
package com.selvenex.crosscursor.Activity.Aol;

import android.widget.ListView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.AolAdapter;
import com.selvenex.crosscursor.EventBus.XToUi;
import com.selvenex.crosscursor.R;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class ReciteAol extends BaseActivity {
    private AolAdapter adapter;
    public ReciteAol() {
        super("记忆");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recite;
    }

    @Override
    protected void initChildView() {
        ListView listview = findViewById(R.id.listview);
        adapter = new AolAdapter(this);
        listview.setAdapter(adapter);
        findViewById(R.id.shuffle_bt).setOnClickListener(v->{
            // Reorders AolMain's static list itself, not a copy, so the main screen's order and
            // saved "fallible" text follow it.
            Collections.shuffle(AolMain.GlobalAoLowStringList);
            adapter.notifyDataSetChanged();
            EventBus.getDefault().post(new XToUi("Cut",0));
        });
        findViewById(R.id.back).setOnClickListener(v->finish());
    }

    @Override
    protected void onEventBusArrived(Object o) {
        if (o instanceof XToUi) {
            XToUi mes = (XToUi) o;
            if ("Reload".equals(mes.getMsg())) {
                // AolMain handles the same event and sets the same slot, so both screens show the
                // edited line.
                AolMain.GlobalAoLowStringList.set(mes.getIndex(), AolMain.CurrentEdString);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
