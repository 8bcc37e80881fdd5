/*
 * Drives the collaboration tab's case-tracking pane through its UI and checks both the screen and
 * what the server stored or received. Each test makes a fresh account in a firm of its own through
 * Collab, seeds trackings with track and node through TestHooks, then calls Collab.openTab before
 * openTracking. The helpers cover the recurring steps: reading list rows, opening the detail
 * timeline of the single ongoing card, opening a named node's action sheet, and reading a stored
 * tracking's nodes back from the server. Requests are picked out of the shared server log by a
 * marker, so other tests' traffic does not disturb the checks.
 */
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
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.Fragment.Calendar.Tracking.FraTracking;
import com.selvenex.crosscursor.im.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.server.TestHooks;

/** The '协作' tab's case tracking pane. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TrackingTest {

    /**
     * The firm_id that the server's user record holds for the phone, which is the firm newAccount
     * gave the account.
     */
    static int firm(String phone) {
        return JSON.parseObject(TestHooks.user(phone)).getIntValue("firm_id");
    }

    static JSONObject node(String name, boolean finished, String time, String remark) {
        // An ordered fastjson object keeps the fields in insertion order; the random UUID keeps
        // every node distinct even when names repeat, and an empty im_info means the node holds no
        // messages.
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
        // Only name, status, creator name, firm and nodes vary; the nodes go in as one JSON string
        // in nodes_json (an empty varargs gives "[]"), and the returned object is the server's
        // stored copy, whose id later steps use.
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
        // The side tab sits in the calendar fragment's view, but the pane is a child fragment of
        // it, found only after the click has been processed.
        View cal = Collab.calendar(main).getView();
        Collab.click(cal, R.id.tab_tracking);
        for (Fragment f : Collab.calendar(main).getChildFragmentManager().getFragments()) {
            if (f instanceof FraTracking) {
                // Waits up to 5 s for the child fragment's view, which can appear after the click
                // returns.
                AppHost.waitFor(() -> f.getView() != null, 5000);
                return f.getView();
            }
        }
        // Reached only when no child fragment is a FraTracking.
        throw new AssertionError("no FraTracking");
    }

    static List<String> names(RecyclerView list) {
        // One entry per laid-out row; a row without event_name_tv gives null.
        return Collab.texts(list, R.id.event_name_tv);
    }

    static View sheet() {
        // Whatever dialog AppHost reports as showing, bottom sheet or confirm dialog alike, so
        // call it right after the action that opens the one expected.
        return AppHost.dialog().getWindow().getDecorView();
    }

    @Test
    public void trackingTabListsOngoingAndFinishedWithPaging() throws Exception {
        // Twelve ongoing trackings are made so the list needs two pages, plus one finished one for
        // the other tab.
        String phone = Collab.newAccount("张律师");
        int firm = firm(phone);
        List<JSONObject> seeded = new java.util.ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // Created from 1 to 12, so the newest, shown first, is "案件12".
            seeded.add(track(firm, "案件" + i, 0, "张律师", node("立案", true, "", ""), node("开庭", false, "", "")));
        }
        track(firm, "已结案件", 1, "张律师", node("立案", true, "", ""));
        FragmentActivity main = Collab.openTab(phone);
        View cal = Collab.calendar(main).getView();
        View tab = openTracking(main);
        // Opening the pane hides the calendar content and shows the tracking actions in its place.
        assertEquals(View.GONE, cal.findViewById(R.id.calendar_content_container).getVisibility());
        assertEquals(View.VISIBLE, cal.findViewById(R.id.tracking_actions_lay).getVisibility());

        RecyclerView list = tab.findViewById(R.id.tracking_event_lsv);
        // Ten of the twelve ongoing trackings fill the first page.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10, 5000);
        assertEquals("案件12", names(list).get(0));
        View card = Collab.rowAt(list, 0);
        // Progress is finished nodes over all nodes: "立案" finished and "开庭" not gives "进度 1/2".
        assertEquals("进度 1/2", ((TextView) card.findViewById(R.id.event_progress_tv)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.event_creator_tv)).getText().toString().startsWith("by 张律师"));
        AppHost.screen(main, "tracking_list");

        // Runs the main looper's clock 2.5 s past the first load before the drag for more.
        Collab.later(2500);
        Collab.loadMore(list, tab.findViewById(R.id.tracking_refreshlayout));
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12, 5000);
        // Newest first: the first page is 案件12 down to 案件3 at positions 0 to 9, and the second
        // page adds 案件2 and 案件1 after it.
        assertEquals(names(list).get(9), "案件3");
        // The paging request sends the id of the last shown tracking; seeded.get(2) is 案件3, the
        // tenth and last card of the first page.
        assertEquals(seeded.get(2).getString("id"), Collab.received("Main/GetMoreTrackingEvents", "\"firm_id\":\"" + firm + "\"", 1).getJSONObject(0).getString("last_id"));

        // The finished tab lists only the status 1 tracking.
        Collab.click(tab, R.id.tab_finished);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        assertEquals(Collections.singletonList("已结案件"), names(list));

        // Going back to the calendar side tab reverses the visibility switch made by openTracking.
        Collab.click(cal, R.id.tab_calendar);
        assertEquals(View.VISIBLE, cal.findViewById(R.id.calendar_content_container).getVisibility());
        assertEquals(View.GONE, cal.findViewById(R.id.tracking_container).getVisibility());
    }

    /**
     * setText writes the field directly, which still fires any TextWatcher the screen attached.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Sets the node form's date through the picker its date field opens (the field takes no typing). */
    static void pickDate(View nodeForm, int year, int month, int day) {
        // The date field opens a DatePickerDialog instead of taking keys.
        Collab.click(nodeForm, R.id.node_date_ed);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) AppHost.dialog();
        // The month argument is 1-based and DatePicker's is 0-based: pickDate(form, 2027, 3, 1)
        // calls updateDate(2027, 2, 1), which is March.
        picker.updateDate(year, month - 1, day);
        // Pressing the positive button, as a user would, is what hands the date to the form's
        // listener.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void newTrackingFromATemplateSaveTheTemplateThenEdit() throws Exception {
        String phone = Collab.newAccount("张律师");
        int firm = firm(phone);
        FragmentActivity main = Collab.openTab(phone);
        View cal = Collab.calendar(main).getView();
        View tab = openTracking(main);
        Collab.click(cal, R.id.side_new_tracking);
        // The click starts the tracking editor; AppHost.next returns that new activity.
        Activity edit = AppHost.next(main);
        View form = edit.getWindow().getDecorView();

        type(form, R.id.tracking_name_ed, "孙七诉周八借款纠纷");
        type(form, R.id.tracking_amount_ed, "250000.50");
        Spinner templates = edit.findViewById(R.id.template_list_spinner);
        // The list is loaded from the server; waiting for three entries avoids selecting before it
        // arrives, and index 1 is the first real template.
        AppHost.waitFor(() -> templates.getCount() == 3, 5000);  // 请选择模板, 民事诉讼, 劳动仲裁
        templates.setSelection(1);
        AppHost.idle();
        ViewGroup rows = edit.findViewById(R.id.nodes_container);
        // The chosen template fills in five node rows.
        assertEquals(5, rows.getChildCount());
        // the last node moved up one place
        rows.getChildAt(4).findViewById(R.id.node_up_bt).performClick();
        AppHost.idle();
        // After the move, the former last row sits at index 3.
        assertEquals("执行", ((TextView) rows.getChildAt(3).findViewById(R.id.node_name_tv)).getText().toString());
        Collab.click(form, R.id.add_node_bt);
        View nodeForm = sheet();
        type(nodeForm, R.id.node_name_ed, "结案归档");
        pickDate(nodeForm, 2027, 3, 1);
        type(nodeForm, R.id.node_hour_ed, "9");
        Collab.click(nodeForm, R.id.node_save_bt);
        // The new node goes in as the sixth row; date 2027-03-01 with hour "9" is stored as
        // "2027-03-01 09:00:00", hour padded to two digits and minutes and seconds zero.
        assertEquals("2027-03-01 09:00:00", ((TextView) rows.getChildAt(5).findViewById(R.id.node_time_tv)).getText().toString());
        AppHost.screen(edit, "tracking_edit");

        // Saving a template first asks for its name in a dialog.
        Collab.click(form, R.id.save_template_bt);
        android.app.Dialog named = AppHost.dialog();
        ((EditText) named.findViewById(R.id.dialog_ed)).setText("借贷案件模板");
        AppHost.clickText(named.getWindow().getDecorView(), "确认", false);
        // template_data is a JSON string inside the request; it names the firm in belongTo and
        // carries all six node rows.
        JSONObject tpl = JSON.parseObject(Collab.received("Main/SaveTrackingTemplate", "借贷案件模板", 1).getJSONObject(0).getString("template_data"));
        assertEquals(firm, tpl.getIntValue("belongTo"));
        assertEquals(6, JSON.parseArray(tpl.getString("trackingTemplateInfo")).size());
        JSONArray firmTemplates = JSON.parseArray(AppHost.post("Main/GetTrackingTemplates", "firm_id", "" + firm));
        // The server's template list for the firm now holds the saved template at index 2.
        assertEquals("借贷案件模板", firmTemplates.getJSONObject(2).getString("name"));

        ViewGroup bar = edit.findViewById(R.id.toolbar_linlay);
        // The last child of the toolbar is the save action.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        JSONObject sent = JSON.parseObject(Collab.received("Main/SaveTrackingEvent", "孙七诉周八借款纠纷", 1).getJSONObject(0).getString("event_data"));
        assertEquals(firm, sent.getIntValue("firm_id"));
        // "250000.50" typed into the form reaches the server as the number 250000.5.
        assertEquals(250000.5, sent.getDoubleValue("amount_in_dispute"), 0.001);
        // Saving closes the editor, and the ongoing list reloads with the new tracking.
        AppHost.waitFor(edit::isFinishing, 5000);
        RecyclerView list = tab.findViewById(R.id.tracking_event_lsv);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        assertEquals(Collections.singletonList("孙七诉周八借款纠纷"), names(list));

        // edit through the long-press sheet
        Collab.rowAt(list, 0).performLongClick();
        // A long press selects the card and opens its action sheet; the edit action opens the
        // editor on that tracking.
        Collab.click(sheet(), R.id.action_edit);
        Activity edit2 = AppHost.next(main);
        // The amount returns as 250000.5, because it was stored as a number and the typed trailing
        // zero is gone.
        assertEquals("250000.5", ((TextView) edit2.findViewById(R.id.tracking_amount_ed)).getText().toString());
        assertEquals(6, ((ViewGroup) edit2.findViewById(R.id.nodes_container)).getChildCount());
        ((Spinner) edit2.findViewById(R.id.template_type_spinner)).setSelection(1);   // the firm's own templates
        AppHost.idle();
        Spinner firmTpl = edit2.findViewById(R.id.template_list_spinner);
        // The firm's own list holds one entry before the saved template, which therefore sits at
        // index 1.
        assertTrue(AppHost.waitFor(() -> firmTpl.getCount() == 2 && "借贷案件模板".equals(firmTpl.getItemAtPosition(1)), 5000));
        ((ViewGroup) edit2.findViewById(R.id.nodes_container)).getChildAt(5).findViewById(R.id.node_del_bt).performClick();
        type(edit2.getWindow().getDecorView(), R.id.tracking_name_ed, "孙七诉周八民间借贷纠纷");
        ViewGroup bar2 = edit2.findViewById(R.id.toolbar_linlay);
        bar2.getChildAt(bar2.getChildCount() - 1).performClick();
        AppHost.waitFor(edit2::isFinishing, 5000);
        // The list shows the new name only after the save's reload, so the check waits instead of
        // asserting at once.
        AppHost.waitFor(() -> names(list).equals(Collections.singletonList("孙七诉周八民间借贷纠纷")), 5000);
        assertEquals("孙七诉周八民间借贷纠纷", JSON.parseObject(TestHooks.trackingEvent(firmFirstId(firm))).getString("name"));
        assertEquals(5, storedNodes(firmFirstId(firm), "name").size());
    }

    static String firmFirstId(int firm) {
        // The first tracking of the firm's ongoing list (type 0); with a single tracking that is
        // the one edited.
        return JSON.parseArray(AppHost.post("Main/GetTrackingEvents", "firm_id", "" + firm, "type", "0")).getJSONObject(0).getString("id");
    }

    @Test
    public void finishRestoreAndDeleteATracking() throws Exception {
        String phone = Collab.newAccount("张律师");
        int firm = firm(phone);
        // A file message (type 2) on the node points into the bucket at imFile/t<phone>.pdf;
        // seeding that object lets the test see it removed with the tracking.
        JSONObject filed = node("立案", false, "", "");
        filed.put("im_info", "[{\"send_id\":\"" + phone + "\",\"send_name\":\"张律师\",\"type\":2,\"note\":\"起诉状.pdf\","
                + "\"content\":\"" + Constant.BosIMFilePath + "t" + phone + ".pdf\",\"time\":\"2026-01-05 09:00:00\"}]");
        TestHooks.putBucketObject("imFile/t" + phone + ".pdf", new byte[]{1});
        JSONObject t = track(firm, "王五合同纠纷", 0, "张律师", filed);
        FragmentActivity main = Collab.openTab(phone);
        View cal = Collab.calendar(main).getView();
        View tab = openTracking(main);
        RecyclerView list = tab.findViewById(R.id.tracking_event_lsv);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);

        Collab.rowAt(list, 0).performLongClick();
        // For an ongoing tracking the sheet's finish action offers to mark it finished.
        assertEquals("标记为已完成", ((TextView) sheet().findViewById(R.id.action_finish_tv)).getText().toString());
        Collab.click(sheet(), R.id.action_finish);
        // Finishing takes the card off the ongoing list and stores status 1.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0, 5000);
        assertEquals(1, JSON.parseObject(TestHooks.trackingEvent(t.getString("id"))).getIntValue("status"));

        Collab.click(tab, R.id.tab_finished);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        Collab.click(cal, R.id.side_finish_tracking);   // the selection is kept: restores it
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0, 5000);
        // Restoring stores status 0 and takes the card off the finished list.
        assertEquals(0, JSON.parseObject(TestHooks.trackingEvent(t.getString("id"))).getIntValue("status"));

        Collab.click(tab, R.id.tab_ongoing);
        // The refresh reloads the ongoing list so the restored tracking is back and can be
        // selected again.
        Collab.click(tab, R.id.bt_refresh);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        // Deleting asks for confirmation; afterwards the server answers "not_found" for the id.
        Collab.click(cal, R.id.side_delete_tracking);
        AppHost.clickText(sheet(), "确认", false);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0, 5000);
        assertEquals("not_found", TestHooks.trackingEvent(t.getString("id")));
        assertTrue(AppHost.waitFor(() -> TestHooks.bucketObject("imFile/t" + phone + ".pdf") == null, 10000));   // the node's file goes too
    }

    @Test
    public void searchTrackingsByNameOrCreator() throws Exception {
        String phone = Collab.newAccount("张律师");
        int firm = firm(phone);
        // The keyword "合同" matches two names, one ongoing and one finished; the creator "王律师"
        // matches only the first tracking.
        track(firm, "张三诉李四借款纠纷", 0, "王律师");
        track(firm, "王五合同纠纷", 0, "张律师");
        track(firm, "赵六合同纠纷", 1, "张律师");
        FragmentActivity main = Collab.openTab(phone);
        View tab = openTracking(main);
        Collab.click(tab, R.id.tab_search);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.search_tab_content).getVisibility());
        RecyclerView results = tab.findViewById(R.id.search_result_lsv);

        type(tab, R.id.search_keyword_ed, "合同");
        Collab.click(tab, R.id.bt_search);
        // With the status filter left at index 0 only the ongoing match comes back.
        AppHost.waitFor(() -> results.getAdapter().getItemCount() == 1, 5000);
        assertEquals(Collections.singletonList("王五合同纠纷"), names(results));
        AppHost.screen(main, "tracking_search");

        ((Spinner) tab.findViewById(R.id.search_status_spinner)).setSelection(1);
        // Status index 1 searches finished trackings, so only "赵六合同纠纷" matches.
        Collab.click(tab, R.id.bt_search);
        AppHost.waitFor(() -> names(results).equals(Collections.singletonList("赵六合同纠纷")), 5000);

        ((Spinner) tab.findViewById(R.id.search_status_spinner)).setSelection(0);
        ((Spinner) tab.findViewById(R.id.search_field_spinner)).setSelection(1);
        // Field index 1 searches by creator; the request carries it as field "creator_name".
        type(tab, R.id.search_keyword_ed, "王律师");
        ((TextView) tab.findViewById(R.id.search_keyword_ed)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action runs the same search as the button.
        AppHost.waitFor(() -> names(results).equals(Collections.singletonList("张三诉李四借款纠纷")), 5000);
        // The keyword serves as marker, picking this request out of the shared log.
        JSONObject sent = Collab.received("Main/SearchTrackingEvents", "王律师", 1).getJSONObject(0);
        assertEquals("creator_name", sent.getString("field"));

        // Clearing empties both the results and the keyword field.
        Collab.click(tab, R.id.bt_search_clear);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals("", ((TextView) tab.findViewById(R.id.search_keyword_ed)).getText().toString());
    }

    /** Opens the detail of the first card of the ongoing list; returns the timeline. */
    static RecyclerView openDetail(View tab) {
        // Expects exactly one ongoing card; tapping it opens the detail screen inside the same
        // pane instead of a new activity.
        RecyclerView list = tab.findViewById(R.id.tracking_event_lsv);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        Collab.rowAt(list, 0).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tracking_detail_screen).getVisibility());
        return tab.findViewById(R.id.timeline_lsv);
    }

    /** Long-presses the timeline's node row of that name: its action sheet opens. */
    static View nodeSheet(RecyclerView timeline, String name) {
        // Every laid-out row yields an entry, null where it lacks node_name_tv, so the index of
        // the name is its row's position; a name not shown gives -1 and rowAt then fails.
        List<String> rows = Collab.texts(timeline, R.id.node_name_tv);
        Collab.rowAt(timeline, rows.indexOf(name)).performLongClick();
        return sheet();
    }

    /**
     * Reads the server's stored copy, not the screen; booleans come back as "true"/"false" and an
     * empty message list as "[]".
     */
    static List<String> storedNodes(String id, String field) {
        List<String> out = new java.util.ArrayList<>();
        JSONObject t = JSON.parseObject(TestHooks.trackingEvent(id));
        for (Object n : JSON.parseArray(t.getString("nodes_json"))) out.add(((JSONObject) n).getString(field));
        return out;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailTimelineNodesSearchAndVersionConflict() throws Exception {
        String phone = Collab.newAccount("张律师");
        // One of three nodes is finished, and only "开庭" carries a remark, which the timeline
        // search below looks for.
        JSONObject t = track(firm(phone), "张三诉李四借款纠纷", 0, "张律师",
                node("立案", true, "2026-01-05 09:00:00", ""), node("开庭", false, "2027-02-01 09:30:00", "带证据原件"),
                node("判决", false, "", ""));
        String id = t.getString("id");
        FragmentActivity main = Collab.openTab(phone);
        View tab = openTracking(main);
        RecyclerView timeline = openDetail(tab);
        assertEquals("张三诉李四借款纠纷", text(tab, R.id.detail_title_tv));
        assertEquals("进度 1/3", text(tab, R.id.detail_progress_tv));
        assertEquals(Arrays.asList("立案", "开庭", "判决"), Collab.texts(timeline, R.id.node_name_tv));
        // The finished node, the first unfinished node, and a later unfinished node each get their
        // own status label.
        assertEquals(Arrays.asList("√ 已完成", "！ 进行中", "？ 未开始"), Collab.texts(timeline, R.id.node_status_tv));
        AppHost.screen(main, "tracking_detail");

        // A node added from a node's sheet goes in right after that node: "调解" lands between "开庭"
        // and "判决".
        Collab.click(nodeSheet(timeline, "开庭"), R.id.action_add_node);
        View nodeForm = sheet();
        type(nodeForm, R.id.node_name_ed, "调解");
        Collab.click(nodeForm, R.id.node_save_bt);
        AppHost.waitFor(() -> storedNodes(id, "name").size() == 4, 5000);
        assertEquals(Arrays.asList("立案", "开庭", "调解", "判决"), storedNodes(id, "name"));

        Collab.click(nodeSheet(timeline, "开庭"), R.id.action_finish_node);
        // Finishing "开庭" makes the stored flags true, true, false, false, and progress becomes 2
        // of 4.
        AppHost.waitFor(() -> storedNodes(id, "finished").equals(Arrays.asList("true", "true", "false", "false")), 5000);
        assertEquals("进度 2/4", text(tab, R.id.detail_progress_tv));

        // Deleting needs the confirm press, after which three nodes remain.
        Collab.click(nodeSheet(timeline, "调解"), R.id.action_delete_node);
        AppHost.clickText(sheet(), "确认", false);
        AppHost.waitFor(() -> storedNodes(id, "name").size() == 3, 5000);

        Collab.click(nodeSheet(timeline, "判决"), R.id.action_edit_node);
        View editForm = sheet();
        // The edit form opens filled with the node's current name.
        assertEquals("判决", text(editForm, R.id.node_name_ed));
        type(editForm, R.id.node_name_ed, "一审判决");
        pickDate(editForm, 2027, 4, 1);
        type(editForm, R.id.node_hour_ed, "10");
        Collab.click(editForm, R.id.node_save_bt);
        AppHost.waitFor(() -> storedNodes(id, "name").contains("一审判决"), 5000);
        // The edited node is third in storage, with date 2027-04-01 and hour "10" stored as
        // "2027-04-01 10:00:00".
        assertEquals("2027-04-01 10:00:00", storedNodes(id, "time").get(2));

        type(tab, R.id.timeline_search_ed, "证据");
        Collab.click(tab, R.id.bt_timeline_search);
        // The remark "带证据原件" holds "证据" and sits on "开庭", reported as the 2nd node, counting from
        // 1.
        assertEquals("找到备注，位于第2个节点", text(tab, R.id.timeline_search_result_tv));

        // another member renames the case meanwhile: this save is refused, the server's copy shown
        JSONObject theirs = JSON.parseObject(TestHooks.trackingEvent(id));
        theirs.put("name", "张三诉李四民间借贷纠纷");
        theirs.put("updater_name", "李律师");
        // The server's copy now carries a later update time than the copy the app has, so the
        // app's next save is refused.
        theirs.put("update_stp", "2026-12-31 08:00:00");
        TestHooks.putTrackingEvent(theirs.toJSONString());
        Collab.click(nodeSheet(timeline, "一审判决"), R.id.action_finish_node);
        android.app.Dialog conflict = AppHost.dialog();
        // The conflict dialog names the updater and time taken from the server's copy.
        assertTrue(text(conflict.getWindow().getDecorView(), R.id.remaininfotxt).startsWith("数据已被 李律师于（ 2026-12-31 08:00:00）修改"));
        AppHost.clickText(conflict.getWindow().getDecorView(), "确定", false);
        // After the acknowledgement the detail shows the server's copy: the node's finish was not
        // stored, so progress stays at 2 of 3.
        assertEquals("进度 2/3", text(tab, R.id.detail_progress_tv));
        assertEquals(Arrays.asList("true", "true", "false"), storedNodes(id, "finished"));
        Collab.click(tab, R.id.bt_detail_back);
        // Going back, the list shows the name from the server's copy.
        assertEquals(Collections.singletonList("张三诉李四民间借贷纠纷"), names(tab.findViewById(R.id.tracking_event_lsv)));
    }

    @Test
    public void textMessagesOnTheCurrentNode() throws Exception {
        String phone = Collab.newAccount("张律师");
        JSONObject t = track(firm(phone), "王五合同纠纷", 0, "张律师", node("立案", true, "", ""), node("开庭", false, "", ""));
        FragmentActivity main = Collab.openTab(phone);
        View tab = openTracking(main);
        RecyclerView timeline = openDetail(tab);

        type(tab, R.id.message_input_ed, "请带齐证据原件");
        Collab.click(tab, R.id.bt_send_message);
        // The message goes on the first unfinished node, "开庭" at index 1.
        AppHost.waitFor(() -> storedNodes(t.getString("id"), "im_info").get(1).contains("请带齐证据原件"), 5000);
        JSONObject msg = JSON.parseArray(storedNodes(t.getString("id"), "im_info").get(1)).getJSONObject(0);
        assertEquals(phone, msg.getString("send_id"));
        assertEquals("张律师", msg.getString("send_name"));
        // A text message is type 0, sent under the logged-in account's phone and name, and the
        // input is cleared after sending.
        assertEquals(0, msg.getIntValue("type"));
        assertEquals("", text(tab, R.id.message_input_ed));
        // The message row is the first row whose sender name reads "张律师"; node rows give null
        // there.
        int row = Collab.texts(timeline, R.id.msg_name_tv).indexOf("张律师");
        View bubble = Collab.rowAt(timeline, row).findViewById(R.id.msg_bubble);
        // The bubble's first child holds the message text.
        assertEquals("请带齐证据原件", ((TextView) ((ViewGroup) bubble).getChildAt(0)).getText().toString());

        bubble.performLongClick();
        AppHost.clickText(sheet(), "复制文本", false);
        android.content.ClipboardManager cb = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copy action puts the message text on the clipboard.
        assertEquals("请带齐证据原件", cb.getPrimaryClip().getItemAt(0).getText().toString());

        Collab.rowAt(timeline, row).findViewById(R.id.msg_bubble).performLongClick();
        AppHost.clickText(sheet(), "删除", false);
        AppHost.clickText(sheet(), "确认", false);
        // Deleting needs the confirm press and leaves the node's message list as "[]".
        AppHost.waitFor(() -> storedNodes(t.getString("id"), "im_info").get(1).equals("[]"), 5000);
    }

    @Test
    public void nodeAddedToTheCalendarAsAWarningEvent() throws Exception {
        String phone = Collab.newAccount("张律师");
        // Five days from the run date at 14:30, so the node always lies in the future.
        String when = java.time.LocalDate.now().plusDays(5) + " 14:30:00";
        track(firm(phone), "王五合同纠纷", 0, "张律师", node("开庭", false, when, ""));
        FragmentActivity main = Collab.openTab(phone);
        View cal = Collab.calendar(main).getView();
        View tab = openTracking(main);
        RecyclerView timeline = openDetail(tab);

        Collab.click(nodeSheet(timeline, "开庭"), R.id.action_add_calendar);
        View form = sheet();
        // The form is filled from the node: "[case name] node name" as content, and the node's
        // hour, 14, as end hour.
        assertEquals("[王五合同纠纷] 开庭", text(form, R.id.cal_content_ed));
        assertEquals("14", text(form, R.id.cal_end_hour_ed));
        type(form, R.id.cal_end_hour_ed, "9");      // typed as one digit: still a time the calendar reads
        type(form, R.id.cal_warning_hour_ed, "8");
        Collab.click(form, R.id.cal_create_bt);
        JSONObject sent = Collab.received("archive/CreateEvent", phone, 1).getJSONObject(0);
        // Hours are padded to two digits: "9" becomes " 09:" and "8" becomes " 08:", with the
        // node's date and minutes kept.
        assertEquals(when.replace(" 14:", " 09:"), sent.getString("end_stp"));
        assertEquals(when.replace(" 14:", " 08:"), sent.getString("warning_stp"));
        // No images were attached, so imgs is an empty JSON array.
        assertEquals("[]", sent.getString("imgs"));

        // Waits for a second GetEvent from this account: the first is the initial load, the second
        // the reload after the create.
        Collab.received("archive/GetEvent", phone, 2);   // the calendar reloads
        Collab.click(cal, R.id.tab_calendar);
        Collab.click(cal, R.id.side_switch1);
        RecyclerView events = cal.findViewById(R.id.event_lsv1);
        AppHost.waitFor(() -> events.getAdapter().getItemCount() == 1, 5000);
        // side_switch1 shows the event list, where the one created event appears with the
        // prefilled content.
        assertEquals(Collections.singletonList("[王五合同纠纷] 开庭"), Collab.texts(events, R.id.event_content));
    }

    @Test
    public void imageAndFileMessagesGoThroughTheBucket() throws Exception {
        String phone = Collab.newAccount("张律师");
        // Gallery.install is done before the app starts so that saved pictures can be read back.
        Gallery gallery = Gallery.install();
        JSONObject t = track(firm(phone), "王五合同纠纷", 0, "张律师", node("举证", false, "", ""));
        String id = t.getString("id");
        FragmentActivity main = Collab.openTab(phone);
        View tab = openTracking(main);
        RecyclerView timeline = openDetail(tab);

        // Granting the picker permissions up front lets the image button start the picker without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constant.pickup_img_permissions);
        Collab.click(tab, R.id.bt_send_img);
        java.io.File photo = Collab.png("receipt.png", "转账凭证");
        Collab.answerPicker(main, photo);
        // The upload to the bucket comes before the message is stored, so the waits allow up to 10
        // s.
        AppHost.waitFor(() -> storedNodes(id, "im_info").get(0).contains("imFile/"), 10000);
        JSONObject img = JSON.parseArray(storedNodes(id, "im_info").get(0)).getJSONObject(0);
        // An image message is type 1, noted with the file name and holding the object's URL.
        assertEquals(1, img.getIntValue("type"));
        assertEquals("receipt.png", img.getString("note"));
        String url = img.getString("content");
        assertTrue(url, url.startsWith(Constant.BosIMFilePath));
        // The bucket key is the URL's tail from "imFile/" on, whose stored bytes must equal the
        // photo's.
        String key = url.substring(url.indexOf("imFile/"));
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), TestHooks.bucketObject(key)));

        java.io.File pdf = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "起诉状.pdf");
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 起诉状".getBytes("UTF-8"));
        Collab.click(tab, R.id.bt_send_file);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChooseFileActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser returns the file's path under "wps_file_path"; the file becomes a second
        // message of type 2, noted with its name.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new android.content.Intent().putExtra("wps_file_path", pdf.getPath()));
        AppHost.waitFor(() -> JSON.parseArray(storedNodes(id, "im_info").get(0)).size() == 2, 10000);
        JSONObject file = JSON.parseArray(storedNodes(id, "im_info").get(0)).getJSONObject(1);
        assertEquals(2, file.getIntValue("type"));
        assertEquals("起诉状.pdf", file.getString("note"));

        // the file opens in a viewer after its download
        List<String> names = Collab.texts(timeline, R.id.msg_name_tv);
        // Both messages are from "张律师": lastIndexOf picks the later file row and indexOf the
        // earlier image row.
        Collab.rowAt(timeline, names.lastIndexOf("张律师")).findViewById(R.id.msg_bubble).performLongClick();
        AppHost.clickText(sheet(), "下载并打开", false);
        android.content.Intent[] view = new android.content.Intent[1];
        assertTrue(AppHost.waitFor(() -> {
            // Drains every activity started so far, keeping the last ACTION_VIEW, and waits until
            // one appears after the download.
            for (android.content.Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (android.content.Intent.ACTION_VIEW.equals(i.getAction())) view[0] = i;   // the pickers started before it
            }
            return view[0] != null;
        }, 10000));
        assertEquals(android.content.Intent.ACTION_VIEW, view[0].getAction());
        // The viewer intent's type is "application/pdf", taken from the ".pdf" file.
        assertEquals("application/pdf", view[0].getType());

        // the picture opens in the picture browser; its sheet saves it to the gallery
        View picture = Collab.rowAt(timeline, names.indexOf("张律师")).findViewById(R.id.msg_bubble);
        ((ViewGroup) picture).getChildAt(0).performClick();
        // Tapping the image opens the picture browser with a one-element list holding the
        // message's URL.
        android.content.Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(Collections.singletonList(url), browse.getStringArrayListExtra("img_paths"));
        picture.performLongClick();
        AppHost.clickText(sheet(), "保存到相册", false);
        assertTrue(AppHost.waitFor(() -> "已保存到相册".equals(AppHost.lastToast()), 10000));
        // The file written to the gallery holds the same bytes as the photo uploaded.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), java.nio.file.Files.readAllBytes(gallery.files().get(0).toPath())));

        // the image message deleted: its object goes once the save is through
        Collab.rowAt(timeline, names.indexOf("张律师")).findViewById(R.id.msg_bubble).performLongClick();
        AppHost.clickText(sheet(), "删除", false);
        AppHost.clickText(sheet(), "确认", false);
        // Deleting the image message removes its bucket object, and the file message remains.
        assertTrue(AppHost.waitFor(() -> TestHooks.bucketObject(key) == null, 10000));
        assertEquals(1, JSON.parseArray(storedNodes(id, "im_info").get(0)).size());
    }

    @Test
    public void actionsNeedASelectionAndNodeNamesMessagesAndSearchWordsAreChecked() throws Exception {
        String phone = Collab.newAccount("张律师");
        int firm = firm(phone);
        JSONObject t = track(firm, "王五合同纠纷", 0, "张律师", node("立案", false, "", ""));
        FragmentActivity main = Collab.openTab(phone);
        View cal = Collab.calendar(main).getView();
        View tab = openTracking(main);
        RecyclerView list = tab.findViewById(R.id.tracking_event_lsv);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000);
        // No card has been long-pressed yet, so the action only toasts and the stored status stays
        // 0.
        Collab.click(cal, R.id.side_finish_tracking);      // nothing long-pressed yet
        assertEquals("请先长按选择一个跟踪", AppHost.lastToast());
        assertEquals(0, JSON.parseObject(TestHooks.trackingEvent(t.getString("id"))).getIntValue("status"));

        RecyclerView timeline = openDetail(tab);
        Collab.click(tab, R.id.bt_send_message);
        // An empty message is refused with a toast, and nothing is sent.
        assertEquals("请输入消息内容", AppHost.lastToast());
        Collab.click(nodeSheet(timeline, "立案"), R.id.action_add_node);
        View nodeForm = sheet();
        // The name has eleven characters, one over the ten allowed.
        type(nodeForm, R.id.node_name_ed, "申请财产保全并提交担保");
        Collab.click(nodeForm, R.id.node_save_bt);
        assertEquals("节点名称不能超过10个字", AppHost.lastToast());
        type(nodeForm, R.id.node_name_ed, " ");
        Collab.click(nodeForm, R.id.node_save_bt);
        // A name of only a space counts as empty; neither name reached the server, which still
        // holds the one node.
        assertEquals("节点名称不能为空", AppHost.lastToast());
        assertEquals(Collections.singletonList("立案"), storedNodes(t.getString("id"), "name"));

        Collab.click(tab, R.id.bt_detail_back);
        Collab.click(tab, R.id.tab_search);
        Collab.click(tab, R.id.bt_search);
        // An empty keyword is refused with a toast before any request.
        assertEquals("请输入检索关键字", AppHost.lastToast());
        // With n of 0 the wait succeeds at its first check, so this sees only the requests logged
        // up to now.
        assertTrue(Collab.received("Main/SearchTrackingEvents", "\"firm_id\":\"" + firm + "\"", 0).isEmpty());
    }

    @Test
    public void teamBriefFromTheLlm() throws Exception {
        Gallery gallery = Gallery.install();
        String phone = Collab.newAccount("张律师");
        int firm = firm(phone);
        // Thirty hours ahead with no fraction of a second, and the date-time separator T replaced
        // by a space.
        String soon = java.time.LocalDateTime.now().plusHours(30).withNano(0).toString().replace('T', ' ');
        track(firm, "张三诉李四借款纠纷", 0, "张律师", node("立案", true, "", ""), node("开庭", false, soon, ""));
        // A node time already past makes this case's "举证" appear as overdue in the brief.
        track(firm, "王五合同纠纷", 0, "王律师", node("举证", false, "2026-01-01 09:00:00", "等待对方提交证据"));
        FragmentActivity main = Collab.openTab(phone);
        View cal = Collab.calendar(main).getView();
        openTracking(main);

        Collab.click(cal, R.id.side_brief);
        View brief = sheet();
        // The brief comes from a chat completion, so the wait allows up to 60 s.
        assertTrue(AppHost.waitFor(() -> text(brief, R.id.brief_status_tv).equals("简报已生成"), 60000));
        String shown = text(brief, R.id.brief_content_tv);
        assertTrue(shown, shown.contains("1. 最近截止的紧急事件") && shown.contains("张三诉李四借款纠纷：当前阶段「开庭」"));
        assertTrue(shown, shown.contains("王五合同纠纷：「举证」已逾期"));
        // The request is found by text of its prompt, and its body carries the trackings' names.
        JSONObject asked = Collab.received("chat/completions", "团队项目跟踪简报助手", 1).getJSONObject(0);
        assertTrue(asked.getString("_body").contains("王五合同纠纷"));

        Collab.click(brief, R.id.brief_copy_bt);
        android.content.ClipboardManager cb = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The copy action puts the brief, starting with its heading, on the clipboard.
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().startsWith("# 团队跟踪简报"));
        Collab.click(brief, R.id.brief_save_bt);
        assertTrue(AppHost.waitFor(() -> "简报图片已保存到相册".equals(AppHost.lastToast()), 20000));
        // Saving renders the brief as a JPEG named brief_ plus digits and writes it, non-empty, to
        // the gallery.
        assertTrue(gallery.files().get(0).getName().matches("brief_\\d+\\.jpg") && gallery.files().get(0).length() > 0);
        AppHost.screen(main, "tracking_brief");
    }
}
