/*
 * Edits a tracking event (name, disputed amount, attorney fees and an ordered list of nodes),
 * either a new one or one passed in as JSON through start(). The nodes live in the working list
 * tempNodes. That list is filled from the incoming event, from a chosen template or from the node
 * dialog, and each change is redrawn by renderNodeRows. Templates are fetched from the server and
 * filtered by the type spinner, and the current nodes can be saved back as a firm template. Saving
 * checks the inputs, builds or updates the event and posts it. On success it broadcasts the saved
 * event and closes; on a version conflict it shows a dialog instead.
 */
package com.selvenex.crosscursor.Fragment.Calendar.Tracking;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.Tracking.TrackingEvent;
import com.selvenex.crosscursor.Bean.Tracking.TrackingNode;
import com.selvenex.crosscursor.Bean.Tracking.TrackingTemplate;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 跟踪编辑页
 */
public class TrackingEditActivity extends BaseActivity {

    private EditText nameEd, amountEd, feesEd;
    private Spinner typeSpinner, templateSpinner;
    private LinearLayout nodesContainer;
    private TextView nodesEmptyTv;

    /**
     * Set from the "is_edit" extra. It stays true even if the event JSON fails to parse, so only
     * the pair isEdit and existingEvent != null picks the edit path.
     */
    private boolean isEdit = false;
    /**
     * Parsed event being edited. Its nodes are rebuilt from nodes_json because that string, not
     * the nodes list, carries them here. On save it is changed in place, so its id and other
     * fields go back to the server unchanged.
     */
    private TrackingEvent existingEvent;

    /**
     * Working copy of the node list shown on screen. It holds copies made with copyNode, so
     * reordering or editing nodes does not touch existingEvent's own nodes until confirmSave hands
     * over a copy of this list.
     */
    private final List<TrackingNode> tempNodes = new ArrayList<>();
    private final List<TrackingTemplate> allTemplates = new ArrayList<>();
    /**
     * Mirrors the template spinner position by position: index 0 is a null placeholder for "please
     * choose", and later entries are the templates of the selected type.
     */
    private final List<TrackingTemplate> currentTypeTemplates = new ArrayList<>();

    private ArrayAdapter<String> templateAdapter;

    public TrackingEditActivity() {
        super("新建跟踪");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tracking_edit;
    }

    @Override
    protected void initChildView() {
        isEdit = getIntent().getBooleanExtra("is_edit", false);
        String eventJson = getIntent().getStringExtra("event_json");
        // A parse failure resets existingEvent to null, so the page falls through to the creation
        // branch in confirmSave with empty fields.
        if (isEdit && eventJson != null) {
            try {
                existingEvent = JSON.parseObject(eventJson, TrackingEvent.class);
                if (existingEvent != null && existingEvent.getNodes_json() != null && !existingEvent.getNodes_json().isEmpty())
                    existingEvent.setNodes(JSON.parseArray(existingEvent.getNodes_json(), TrackingNode.class));
            } catch (Exception e) {
                ReApp.debug("编辑跟踪参数解析失败: " + e.getMessage());
                existingEvent = null;
            }
        }

        actionBar.setTitle(isEdit ? "编辑跟踪" : "新建跟踪");

        nameEd = (EditText) findViewById(R.id.tracking_name_ed);
        amountEd = (EditText) findViewById(R.id.tracking_amount_ed);
        feesEd = (EditText) findViewById(R.id.tracking_fees_ed);
        typeSpinner = (Spinner) findViewById(R.id.template_type_spinner);
        templateSpinner = (Spinner) findViewById(R.id.template_list_spinner);
        nodesContainer = (LinearLayout) findViewById(R.id.nodes_container);
        nodesEmptyTv = (TextView) findViewById(R.id.nodes_empty_tv);

        if (isEdit && existingEvent != null) {
            nameEd.setText(existingEvent.getName());
            amountEd.setText(String.valueOf(existingEvent.getAmount_in_dispute()));
            feesEd.setText(String.valueOf(existingEvent.getAttorney_fees()));
            // Nodes are copied one by one, not shared, so later edits in the dialog change only
            // tempNodes.
            if (existingEvent.getNodes() != null)
                for (TrackingNode n : existingEvent.getNodes()) tempNodes.add(copyNode(n));
        }

        AddCustomToolBarItem(new Object[]{R.drawable.svg_save, (View.OnClickListener) v -> confirmSave()});

        // The spinners must get their adapters before loadTemplates, because its callback
        // refreshes templateAdapter and reads typeSpinner.
        initSpinners();
        loadTemplates();

        findViewById(R.id.save_template_bt).setOnClickListener(v -> showSaveTemplateDialog());
        findViewById(R.id.add_node_bt).setOnClickListener(v -> showNodeDialog(null));

        renderNodeRows();
    }

    private void loadTemplates() {
        // Without a logged-in user there is no firm id to query, so no templates load and the
        // template spinner keeps its empty adapter.
        if (ReApp.LUInfo == null) return;
        Encapsulation.MyHttp(Constant.GetTrackingTemplates,
                new String[]{"firm_id", String.valueOf(ReApp.LUInfo.getFirm_id())},
                new String[]{"isJson"}, new HttpIF() {
                    @Override
                    public void onSuc(int code, String json) {
                        // The list is cleared before parsing, so on a parse error it stays empty
                        // and the spinner shows only the placeholder.
                        allTemplates.clear();
                        try {
                            allTemplates.addAll(JSON.parseArray(json, TrackingTemplate.class));
                        } catch (Exception e) {
                            ReApp.debug("模板解析失败: " + e.getMessage());
                        }
                        // The spinner refresh is posted to the UI thread because it changes the
                        // adapter and the selection.
                        runOnUiThread(() -> refreshTemplateSpinner());
                    }

                    @Override
                    public void onErr(String msg) {
                        ReApp.showToast("获取模板失败", ToastType.Err);
                    }
                });
    }

    private void initSpinners() {
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"官方模板", "律所模板"});
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Each type change rebuilds the template list for that type and resets the
                // selection to the placeholder.
                refreshTemplateSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        templateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        templateSpinner.setAdapter(templateAdapter);
        templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Position 0 is the placeholder, and refreshTemplateSpinner always selects it.
                // Ignoring it keeps a type change or a refresh from wiping the current nodes.
                if (pos <= 0 || pos >= currentTypeTemplates.size()) return;
                TrackingTemplate selected = currentTypeTemplates.get(pos);
                if (selected == null) return;
                // trackingTemplateInfo 是 TrackingNode JSON 数组，直接解析为 List<TrackingNode>
                try {
                    List<TrackingNode> sourceNodes = JSON.parseArray(selected.getTrackingTemplateInfo(), TrackingNode.class);
                    // Applying a template replaces every current node instead of appending. The
                    // nodes are copied, so the template's parsed list is not kept.
                    tempNodes.clear();
                    if (sourceNodes != null)
                        for (TrackingNode n : sourceNodes) tempNodes.add(copyNode(n));
                    renderNodeRows();
                } catch (Exception e) {
                    ReApp.showToast("模板加载失败", ToastType.Err);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
    }

    private void refreshTemplateSpinner() {
        currentTypeTemplates.clear();
        currentTypeTemplates.add(null); // 占位"请选择"

        // If nothing is selected yet, the code falls back to the official type.
        String typeName = typeSpinner.getSelectedItem() != null ? typeSpinner.getSelectedItem().toString() : "官方模板";
        // Official templates are those with belongTo 0; firm templates match the user's firm id.
        // For example, with firm id 12 the firm option shows templates whose belongTo is 12. With
        // no logged-in user both options show belongTo 0.
        int targetBelongTo = typeName.equals("官方模板") ? 0 :
                (ReApp.LUInfo != null ? ReApp.LUInfo.getFirm_id() : 0);

        for (TrackingTemplate t : allTemplates)
            if (t.getBelongTo() == targetBelongTo) currentTypeTemplates.add(t);

        List<String> names = new ArrayList<>();
        for (TrackingTemplate t : currentTypeTemplates)
            names.add(t == null ? "请选择模板" : (t.getName() != null ? t.getName() : "未命名模板"));

        templateAdapter.clear();
        templateAdapter.addAll(names);
        templateAdapter.notifyDataSetChanged();
        // Passing false selects the placeholder without animation. The selection listener ignores
        // position 0, so the nodes on screen are kept.
        templateSpinner.setSelection(0, false);
    }

    private void showSaveTemplateDialog() {
        // A template with no nodes is refused before the name dialog opens.
        if (tempNodes.isEmpty()) {
            ReApp.showToast("节点列表为空，无法保存", ToastType.Err);
            return;
        }
        GED = new GEDialog(5, true, "系统", "保存模板");
        GED.setEdite("请输入模板名称", "text");
        GED.setNagativeBt("取消", v -> GED.dismiss());
        GED.setConfirmBt("确认", v -> {
            // The entered name is read before the dialog is dismissed.
            String name = GED.getEDString();
            GED.dismiss();
            if (name == null || name.trim().isEmpty()) {
                ReApp.showToast("模板名称不能为空", ToastType.Err);
                return;
            }
            // 保存结构：生成新 id，清空 time/finished/im_info，仅保留 name/remark
            TrackingTemplate tpl = new TrackingTemplate();
            tpl.setName(name.trim());
            List<TrackingNode> strippedNodes = new ArrayList<>();
            for (TrackingNode n : tempNodes) {
                TrackingNode sn = new TrackingNode();
                // Each template node gets a fresh id, so nodes later created from the template do
                // not share ids with the event they were copied from.
                sn.setId(UUID.randomUUID().toString());
                sn.setName(n.getName());
                sn.setTime("");
                sn.setRemark(n.getRemark());
                sn.setFinished(false);
                sn.setIm_info("");
                strippedNodes.add(sn);
            }
            // 存储为 TrackingNode JSON 数组（结构与案件节点一致，仅名称/备注有效）
            tpl.setTrackingTemplateInfo(JSON.toJSONString(strippedNodes));
            // The template is saved under the user's firm id, so it later appears under the firm
            // type in refreshTemplateSpinner.
            tpl.setBelongTo(ReApp.LUInfo.getFirm_id());
            Encapsulation.MyHttp(Constant.SaveTrackingTemplate,
                    new String[]{"template_data", JSON.toJSONString(tpl)},
                    new String[]{"isJson"}, new HttpIF() {
                        @Override
                        public void onSuc(int code, String j) {
                            ReApp.showToast("模板保存成功", ToastType.Suc);
                            // Reloading after a successful save lets the new template appear in
                            // the spinner.
                            loadTemplates();
                        }

                        @Override
                        public void onErr(String msg) {
                            ReApp.showToast("模板保存失败", ToastType.Err);
                        }
                    });
        });
    }

    private void renderNodeRows() {
        // The whole list is rebuilt on each change. Every row's captured idx therefore matches the
        // node's current position in tempNodes.
        nodesContainer.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);

        for (int i = 0; i < tempNodes.size(); i++) {
            TrackingNode node = tempNodes.get(i);
            // The row index is captured for the button handlers. It stays valid because each
            // handler that moves or removes a node calls renderNodeRows again.
            final int idx = i;

            View row = inf.inflate(R.layout.item_tracking_edit_node_row, nodesContainer, false);
            TextView idxTv = row.findViewById(R.id.node_idx_tv);
            TextView nameTv = row.findViewById(R.id.node_name_tv);
            TextView timeTv = row.findViewById(R.id.node_time_tv);
            TextView remarkTv = row.findViewById(R.id.node_remark_tv);
            idxTv.setText(String.valueOf(i + 1));
            nameTv.setText(node.getName());
            timeTv.setText(node.getTime() == null ? "" : node.getTime());
            remarkTv.setText(node.getRemark() == null ? "" : node.getRemark());

            row.findViewById(R.id.node_up_bt).setOnClickListener(v -> {
                // Moving up swaps with the previous node by removing and reinserting. For [A, B,
                // C], pressing up on B (idx 1) removes it to give [A, C], then inserts it at 0 to
                // give [B, A, C]. The first row does nothing.
                if (idx > 0) {
                    TrackingNode tmp = tempNodes.remove(idx);
                    tempNodes.add(idx - 1, tmp);
                    renderNodeRows();
                }
            });
            row.findViewById(R.id.node_down_bt).setOnClickListener(v -> {
                // The last row cannot move down. For any other row the node is reinserted one slot
                // later.
                if (idx < tempNodes.size() - 1) {
                    TrackingNode tmp = tempNodes.remove(idx);
                    tempNodes.add(idx + 1, tmp);
                    renderNodeRows();
                }
            });
            // The node object inside tempNodes is passed in, so the dialog edits it in place.
            row.findViewById(R.id.node_edit_bt).setOnClickListener(v -> showNodeDialog(tempNodes.get(idx)));
            row.findViewById(R.id.node_del_bt).setOnClickListener(v -> {
                tempNodes.remove(idx);
                renderNodeRows();
            });

            nodesContainer.addView(row);
        }
        // The empty-state text shows only when no rows were added.
        nodesEmptyTv.setVisibility(tempNodes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showNodeDialog(TrackingNode existing) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_tracking_node_edit, null, false);
        dialog.setContentView(v);

        ((TextView) v.findViewById(R.id.node_edit_title_tv)).setText(existing == null ? "添加节点" : "编辑节点");
        EditText nameEd2 = v.findViewById(R.id.node_name_ed);
        EditText dateEd = v.findViewById(R.id.node_date_ed);
        EditText hourEd = v.findViewById(R.id.node_hour_ed);
        EditText minEd = v.findViewById(R.id.node_minute_ed);
        EditText secEd = v.findViewById(R.id.node_second_ed);
        EditText remarkEd = v.findViewById(R.id.node_remark_ed);

        // An existing time is expected as "date hh:mm:ss", split on one space and then on colons.
        // A value in any other shape leaves the date and time fields blank.
        if (existing != null) {
            nameEd2.setText(existing.getName());
            remarkEd.setText(existing.getRemark());
            String time = existing.getTime();
            if (time != null && !time.isEmpty()) {
                String[] parts = time.split(" ");
                if (parts.length == 2) {
                    dateEd.setText(parts[0]);
                    String[] hms = parts[1].split(":");
                    if (hms.length >= 3) {
                        hourEd.setText(hms[0]);
                        minEd.setText(hms[1]);
                        secEd.setText(hms[2]);
                    }
                }
            }
        }

        dateEd.setOnClickListener(dv -> showDatePicker(dateEd));

        v.findViewById(R.id.node_cancel_bt).setOnClickListener(cv -> dialog.dismiss());
        v.findViewById(R.id.node_save_bt).setOnClickListener(sv -> {
            String nodeName = nameEd2.getText().toString().trim();
            // The name is trimmed before the check, so a name of only spaces is rejected.
            if (nodeName.isEmpty()) {
                ReApp.showToast("节点名称不能为空", ToastType.Err);
                return;
            }
            // The limit counts Java chars after trimming, so a name of 10 characters is accepted
            // and 11 is rejected.
            if (nodeName.length() > 10) {
                ReApp.showToast("节点名称不能超过10个字", ToastType.Err);
                return;
            }
            String timeStr = buildTimeStr(dateEd, hourEd, minEd, secEd);
            // An existing node keeps its id, finished flag and im_info; only its name, time and
            // remark change. A new node gets a random id, is unfinished and is appended to the
            // end.
            if (existing != null) {
                existing.setName(nodeName);
                existing.setTime(timeStr);
                existing.setRemark(remarkEd.getText().toString());
            } else {
                TrackingNode n = new TrackingNode();
                n.setId(UUID.randomUUID().toString());
                n.setName(nodeName);
                n.setTime(timeStr);
                n.setRemark(remarkEd.getText().toString());
                n.setFinished(false);
                n.setIm_info("");
                tempNodes.add(n);
            }
            dialog.dismiss();
            renderNodeRows();
        });

        dialog.show();
    }

    /**
     * The picker opens on the date already in the field when it looks like yyyy-MM-dd; otherwise
     * it opens on today.
     */
    private void showDatePicker(EditText target) {
        Calendar cal = Calendar.getInstance();
        String cur = target.getText().toString().trim();
        if (cur.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                // If the text matches the pattern but fails to parse, the calendar keeps today's
                // date.
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(cur));
            } catch (ParseException ignored) {
            }
        }
        // DatePickerDialog uses months counted from 0, so one is added back when the date is
        // written to the field.
        new DatePickerDialog(this, (view, year, month, day) ->
                target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    /**
     * With no date the time parts are dropped and the node gets an empty time. Otherwise each part
     * is clamped and padded. For example, hour "25", minute "abc" and second "7" give "23:00:07"
     * after the date and a space.
     */
    private String buildTimeStr(EditText dateEd, EditText hourEd, EditText minEd, EditText secEd) {
        String date = dateEd.getText().toString().trim();
        if (date.isEmpty()) return "";
        int h = clampTimeValue(hourEd, 0, 23);
        int m = clampTimeValue(minEd, 0, 59);
        int s = clampTimeValue(secEd, 0, 59);
        return date + " " + String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Returns the field's integer, held within [min, max]. Empty or non-numeric text, or a number
     * too large for int, counts as 0. Negative input clamps up to min.
     */
    private int clampTimeValue(EditText ed, int min, int max) {
        String text = ed.getText().toString().trim();
        int value = 0;
        try {
            value = Integer.parseInt(text.isEmpty() ? "0" : text);
        } catch (NumberFormatException ignored) {
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Makes a field-by-field copy of a node, keeping its id, so the copy can be changed without
     * affecting the source list.
     */
    private TrackingNode copyNode(TrackingNode src) {
        TrackingNode n = new TrackingNode();
        n.setId(src.getId());
        n.setName(src.getName());
        n.setTime(src.getTime());
        n.setRemark(src.getRemark());
        n.setFinished(src.isFinished());
        n.setIm_info(src.getIm_info());
        return n;
    }

    private void confirmSave() {
        Encapsulation.hideKeyboard(nameEd);
        String name = nameEd.getText().toString().trim();
        if (name.isEmpty()) {
            ReApp.showToast("跟踪名称不能为空", ToastType.Err);
            return;
        }
        // Empty amount or fee fields are saved as 0.
        double amount = 0, fees = 0;
        try {
            String as = amountEd.getText().toString().trim();
            if (!as.isEmpty()) {
                // Text that passes isValidAmount can still fail to parse; "." is one such case.
                // The NumberFormatException catch below turns that into an error toast.
                if (!isValidAmount(as)) {
                    ReApp.showToast("标的额无效（最多2位小数，最多11位）", ToastType.Err);
                    return;
                }
                amount = Double.parseDouble(as);
            }
            String fs = feesEd.getText().toString().trim();
            if (!fs.isEmpty()) {
                if (!isValidAmount(fs)) {
                    ReApp.showToast("律师费无效（最多2位小数，最多11位）", ToastType.Err);
                    return;
                }
                fees = Double.parseDouble(fs);
            }
        } catch (NumberFormatException e) {
            ReApp.showToast("标的额或律师费输入无效", ToastType.Err);
            return;
        }
        TrackingEvent toSave;
        if (isEdit && existingEvent != null) {
            existingEvent.setName(name);
            existingEvent.setAmount_in_dispute(amount);
            existingEvent.setAttorney_fees(fees);
            // The event gets its own copy of the node list, so later changes to the list in
            // tempNodes do not reach it. The node objects themselves are shared.
            existingEvent.setNodes(new ArrayList<>(tempNodes));
            existingEvent.setNodes_json(JSON.toJSONString(tempNodes));
            toSave = existingEvent;
        } else {
            toSave = new TrackingEvent();
            toSave.setName(name);
            toSave.setAmount_in_dispute(amount);
            toSave.setAttorney_fees(fees);
            // A new event takes its firm, creator id and creator name from the logged-in user.
            toSave.setFirm_id(ReApp.LUInfo.getFirm_id());
            toSave.setCreator_id(ReApp.LUInfo.getPhone());
            toSave.setCreator_name(ReApp.LUInfo.getName());
            toSave.setNodes(new ArrayList<>(tempNodes));
            toSave.setNodes_json(JSON.toJSONString(tempNodes));
        }
        saveEvent(toSave);
    }

    private boolean isValidAmount(String val) {
        // Allows up to 9 integer digits and up to 2 decimals, with at most 11 characters in all.
        // For example, "123456789.1" (11 characters) is accepted, but "123456789.12" (12
        // characters) is rejected by the length check even though it matches the pattern.
        return val.matches("^\\d{0,9}(\\.\\d{0,2})?$") && val.length() <= 11;
    }

    private void saveEvent(TrackingEvent event) {
        // Every save stamps the current user as updater and rebuilds nodes_json from the event's
        // node list, so the string sent matches the nodes.
        event.setUpdater_id(ReApp.LUInfo.getPhone());
        event.setUpdater_name(ReApp.LUInfo.getName());
        event.setNodes_json(JSON.toJSONString(event.getNodes()));
        String body = JSON.toJSONString(event);
        // An event with a null or empty id counts as a creation. This only picks the wording of
        // the toasts; the same endpoint is called in both cases.
        boolean isCreate = (event.getId() == null || event.getId().isEmpty());

        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(Constant.SaveTrackingEvent,
                new String[]{"event_data", body}, new String[]{"isJson"},
                new HttpIF() {
                    @Override
                    public void onSuc(int code, String json) {
                        runOnUiThread(() -> {
                            pro_bar.setVisibility(View.GONE);
                            try {
                                JSONObject resp = JSON.parseObject(json);
                                // A response whose code is "VERSION_CONFLICT" is checked before
                                // anything else, so its data is never parsed as a saved event.
                                if (resp != null && "VERSION_CONFLICT".equals(resp.getString("code"))) {
                                    handleVersionConflict(resp.getJSONObject("data"));
                                    return;
                                }
                                TrackingEvent saved = JSON.parseObject(json, TrackingEvent.class);
                                // The returned event carries its nodes as a JSON string. They are
                                // expanded into the nodes list for subscribers, and a bad string
                                // yields an empty list rather than failing the save.
                                if (saved != null && saved.getNodes_json() != null && !saved.getNodes_json().isEmpty()) {
                                    try {
                                        saved.setNodes(JSON.parseArray(saved.getNodes_json(), TrackingNode.class));
                                    } catch (Exception e) {
                                        saved.setNodes(new ArrayList<>());
                                    }
                                }
                                // The saved event is broadcast before the page closes, so
                                // subscribers get the server's version of the event.
                                ReApp.eventPost(new BaseEvent(EventBusType.TrackingSavedEvent, saved));
                                ReApp.showToast(isCreate ? "创建成功" : "更新成功", ToastType.Suc);
                                finish();
                            } catch (Exception e) {
                                ReApp.debug("保存跟踪解析失败: " + e.getMessage());
                                ReApp.showToast("解析失败", ToastType.Err);
                            }
                        });
                    }

                    @Override
                    public void onErr(String msg) {
                        runOnUiThread(() -> {
                            pro_bar.setVisibility(View.GONE);
                            ReApp.showToast((isCreate ? "创建" : "更新") + "失败", ToastType.Err);
                        });
                    }
                });
    }

    private void handleVersionConflict(JSONObject conflictData) {
        // Missing conflict data or fields fall back to "其他用户" for the updater and an empty time.
        String updaterName = conflictData == null ? null : conflictData.getString("updater_name");
        String updateStp = conflictData == null ? null : conflictData.getString("update_stp");
        String message = "数据已被 " + (updaterName == null ? "其他用户" : updaterName)
                + "于（ " + (updateStp == null ? "" : updateStp) + "）修改，请在最新数据上操作";
        GED = new GEDialog(0, true, "版本冲突", message);
        // Confirming closes the page without saving, so the user has to reopen the event to work
        // on the latest data.
        GED.setConfirmBt("知道了", v -> {
            GED.dismiss();
            finish();
        });
    }

    /**
     * A null event opens the page in create mode. Otherwise the event is passed as JSON and parsed
     * back in initChildView.
     */
    public static void start(Context context, TrackingEvent event) {
        Intent it = new Intent(context, TrackingEditActivity.class);
        if (event != null) {
            it.putExtra("is_edit", true);
            it.putExtra("event_json", JSON.toJSONString(event));
        }
        context.startActivity(it);
    }

    @Override
    protected void onEventBusArrived(Object msg) {
    }
}
