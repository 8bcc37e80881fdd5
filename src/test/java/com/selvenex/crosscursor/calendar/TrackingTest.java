package com.selvenex.crosscursor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.Fragment.Calendar.Tracking.FraTracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.server.TestHooks;

/** The '协作' tab's case tracking pane (jobs J9-J17 of the calendar survey). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TrackingTest {

    static int firm(String phone) {
        return JSON.parseObject(TestHooks.user(phone)).getIntValue("firm_id");
    }

    static JSONObject node(String name, boolean finished, String time, String remark) {
        JSONObject n = new JSONObject(true);
        n.put("id", java.util.UUID.randomUUID().toString());
        n.put("name", name);
        n.put("time", time);
        n.put("remark", remark);
        n.put("finished", finished);
        n.put("im_info", "");
        return n;
    }

    /** Stores a tracking of the firm on the server. */
    static JSONObject track(int firm, String name, int status, String creator, JSONObject... nodes) {
        JSONObject t = new JSONObject(true);
        t.put("name", name);
        t.put("amount_in_dispute", 120000.5);
        t.put("attorney_fees", 8000);
        t.put("firm_id", firm);
        t.put("status", status);
        t.put("creator_id", "13800000000");
        t.put("creator_name", creator);
        t.put("create_time", "2026-01-05 09:00:00");
        t.put("update_stp", "2026-01-05 09:00:00");
        t.put("nodes_json", JSON.toJSONString(nodes));
        return JSON.parseObject(TestHooks.putTrackingEvent(t.toJSONString()));
    }

    /** Opens the tracking side tab of the '协作' tab; returns FraTracking's view. */
    static View openTracking(FragmentActivity main) {
        View cal = Collab.calendar(main).getView();
        Collab.click(cal, R.id.tab_tracking);
        for (Fragment f : Collab.calendar(main).getChildFragmentManager().getFragments()) {
            if (f instanceof FraTracking) {
                AppHost.waitFor(() -> f.getView() != null, 5000);
                return f.getView();
            }
        }
        throw new AssertionError("no FraTracking");
    }

    static List<String> names(RecyclerView list) {
        return Collab.texts(list, R.id.event_name_tv);
    }

    static View sheet() {
        return Collab.dialog().getWindow().getDecorView();
    }

    @Test
    public void trackingTabListsOngoingAndFinishedWithPaging() throws Exception {
        String phone = Collab.newAccount("张律师");
        int firm = firm(phone);
        for (int i = 1; i <= 12; i++) {
            track(firm, "案件" + i, 0, "张律师", node("立案", true, "", ""), node("开庭", false, "", ""));
        }
        track(firm, "已结案件", 1, "张律师", node("立案", true, "", ""));
        FragmentActivity main = Collab.openTab(phone);
        View cal = Collab.calendar(main).getView();
        View tab = openTracking(main);
        assertEquals(View.GONE, cal.findViewById(R.id.calendar_content_container).getVisibility());
        assertEquals(View.VISIBLE, cal.findViewById(R.id.tracking_actions_lay).getVisibility());

        RecyclerView list = tab.findViewById(R.id.tracking_event_lsv);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10, 5000);
        assertEquals("案件12", names(list).get(0));
        View card = Collab.rowAt(list, 0);
        assertEquals("进度 1/2", ((TextView) card.findViewById(R.id.event_progress_tv)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.event_creator_tv)).getText().toString().startsWith("by 张律师"));
        AppHost.screen(main, "tracking_list");

        Collab.later(2500);
        Collab.loadMore(list, tab.findViewById(R.id.tracking_refreshlayout));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12, 5000);
        assertEquals(names(list).get(9), "案件3");
        assertEquals("3", Collab.received("Main/GetMoreTrackingEvents", 1).getJSONObject(0).getString("last_id"));

        Collab.click(tab, R.id.tab_finished);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        assertEquals(Collections.singletonList("已结案件"), names(list));

        Collab.click(cal, R.id.tab_calendar);
        assertEquals(View.VISIBLE, cal.findViewById(R.id.calendar_content_container).getVisibility());
        assertEquals(View.GONE, cal.findViewById(R.id.tracking_container).getVisibility());
    }
}
