/*
 * Builds an editable form from the JSON document structure passed in the intent, and exports it to
 * a document file on demand. initChildView parses the structure into ebdData.
 * renderEBDDataAdvanced then walks the first-level groups, and renderLevel2Item draws each
 * second-level item as a table row whose right side renderRightContent and
 * renderFormItemWithCustomLayout fill recursively. Every input writes its value straight back into
 * the same ebdData objects, and the '+' and '-' buttons add or remove copies in the model lists.
 * The two export buttons therefore read the edited state from ebdData directly, with no separate
 * collect step.
 */
package com.selvenex.crosscursor.Activity.PracticalFunctions;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.EBD.EBDData;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel1Item;
import com.selvenex.crosscursor.Bean.EBD.EBDLevel2Item;
import com.selvenex.crosscursor.Bean.EBD.FormItem;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Helper.EBDDocExportHelper;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class DynamicFormActivity extends BaseActivity {
    /**
     * Parsed document model shared by the renderers, every input listener and both export threads.
     * Inputs mutate its objects in place, so it holds the current edits rather than a snapshot.
     */
    private EBDData ebdData = null;
    protected int getLayoutId() {return R.layout.activity_dynamic_form;}
    public DynamicFormActivity(){
        super("动态文书生成");
    }

    @Override
    protected void initChildView() {
        String name = getIntent().getStringExtra("name");
        String data_structure = getIntent().getStringExtra("data_structure");

        TableLayout contentContainer = findViewById(R.id.ebd_content_container);

        // Replaces the fixed title given to the base constructor with the document name from the
        // intent.
        actionBar.setTitle(name);

        // The structure comes from the "data_structure" extra set by the list screen; it must be
        // parsed here, before rendering, because every renderer reads and binds to these objects.
        ebdData = Encapsulation.parseJSONObject(data_structure, EBDData.class);
        // Rendering appends to contentContainer first, so the button row added at the end sits
        // below all groups.
        renderEBDDataAdvanced(contentContainer, ebdData);

        // 生成文书按钮
        Button genLandscapeBtn = createActionButton("生成文书", v -> {
            pro_bar.setVisibility(View.VISIBLE);
            // The export runs off the UI thread. The progress bar is hidden on the UI thread
            // whether the export succeeds or throws; a failure is also shown as a toast. ebdData
            // already holds the user's edits, because every input writes into it as it changes.
            new Thread(() -> {
                try {
                    // 调用导出工具类
                    EBDDocExportHelper.exportEBDToDocx(DynamicFormActivity.this, ebdData);

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(DynamicFormActivity.this, "生成失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }

                // Reached after both the success and the failure path, because the catch block
                // does not return.
                runOnUiThread(() -> pro_bar.setVisibility(View.GONE));
            }).start();
        });

        // Same flow as the button above, but calls the traditional-layout export on the same
        // ebdData.
        Button genPortraitBtn = createActionButton("生成传统式文书", v -> {
            pro_bar.setVisibility(View.VISIBLE);
            new Thread(() -> {
                try {
                    // 调用导出工具类
                    EBDDocExportHelper.exportTraditionalDocx(DynamicFormActivity.this, ebdData);

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(DynamicFormActivity.this, "生成失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }

                runOnUiThread(() -> pro_bar.setVisibility(View.GONE));
            }).start();
        });

        // 布局参数：水平等分
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(ScreenHelper.dp2px(10), ScreenHelper.dp2px(10), ScreenHelper.dp2px(10), ScreenHelper.dp2px(10));

        // 让按钮占满一半，左右各有少许间距
        LinearLayout.LayoutParams btnParams1 = new LinearLayout.LayoutParams(0, ScreenHelper.dp2px(44), 1);
        btnParams1.setMarginEnd(ScreenHelper.dp2px(5));
        genLandscapeBtn.setLayoutParams(btnParams1);

        LinearLayout.LayoutParams btnParams2 = new LinearLayout.LayoutParams(0, ScreenHelper.dp2px(44), 1);
        btnParams2.setMarginStart(ScreenHelper.dp2px(5));
        genPortraitBtn.setLayoutParams(btnParams2);

        btnRow.addView(genLandscapeBtn);
        btnRow.addView(genPortraitBtn);

        // 确保它占满整行
        btnRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        contentContainer.addView(btnRow);

    }

    /**
     * Renders each first-level group as a centred title, then an optional summary editor bound to
     * that group, then one row per second-level item, then a closing divider. A null summary gets
     * no editor, while an empty string still gets one.
     */
    private void renderEBDDataAdvanced(TableLayout parent, EBDData data) {
        // Stays false for every item listed in the data, so each extendable top-level item gets
        // its '+'/'-' buttons; only copies made by '+' are drawn as final.
        boolean is_final_level = false;
        for (EBDLevel1Item item : data.getEbdLevel1Items()) {
            //分组名称
            TextView groupName = new TextView(this);
            groupName.setText(item.getGroup_name());
            groupName.setTextSize(18);
            groupName.setGravity(Gravity.CENTER);
            groupName.setPadding(0, 20, 0, 20);
            parent.addView(groupName);

            //概略
            if (item.getSummary()!=null) {
                parent.addView(createDivider(1));
                LinearLayout summaryContainer = new LinearLayout(this);
                summaryContainer.setOrientation(LinearLayout.VERTICAL);
                summaryContainer.setBackgroundColor(Color.WHITE);
                parent.addView(summaryContainer);
                // The lambda captures this group, so each keystroke updates its own summary.
                createSummaryEditTextWithBinding(summaryContainer, item.getNote(), item.getSummary(), s -> item.setSummary(s));
            }

            // This walks the live subitem list; '+' inserts into the same list later, after this
            // loop has finished, so the loop only sees the items as parsed.
            for (EBDLevel2Item subItem : item.getGroup_subitems()) {
                is_final_level = false;
                renderLevel2Item(parent, subItem, is_final_level, item);
            }

            parent.addView(createDivider(1));
        }
    }

    /**
     * Appends a divider and a white row with a fixed 120dp left column (name or alternative
     * picker), a vertical divider and a right column taking the remaining width. Extendable items
     * also get a container that collects added copies, plus '+'/'-' buttons unless is_final_level
     * is set.
     */
    private void renderLevel2Item(TableLayout parent, EBDLevel2Item sub_group_item, boolean is_final_level, EBDLevel1Item parent_item) {
        parent.addView(createDivider(1));

        // 创建Item布局
        TableRow item_row = new TableRow(this);
        item_row.setBackgroundColor(Color.WHITE);
        parent.addView(item_row);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        left.setLayoutParams(new TableRow.LayoutParams(ScreenHelper.dp2px(120), TableRow.LayoutParams.WRAP_CONTENT));

        View divider = createDivider(1);
        // The divider's TableLayout params are replaced with TableRow params, so it is 1dp wide
        // and stretches to the row height.
        divider.setLayoutParams(new TableRow.LayoutParams(ScreenHelper.dp2px(1), TableRow.LayoutParams.MATCH_PARENT));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));

        List<EBDLevel2Item> alternatives = sub_group_item.getAlternatives();
        // An item with a non-empty alternatives list is shown as a spinner that chooses which
        // alternative fills the right column; otherwise the item itself is shown.
        if (alternatives != null && !sub_group_item.getAlternatives().isEmpty()) {
            List<String> spinner_items = new ArrayList<>();

            for (EBDLevel2Item ebd_level2_item : sub_group_item.getAlternatives()) {
                String item_name = ebd_level2_item.getItem_name() == null ? "" : ebd_level2_item.getItem_name();

                // 在非开头的左括号（半角或全角）前插入换行符
                item_name = item_name.replaceAll("(?<=.)[(（]", "\n$0");
                spinner_items.add(item_name);
            }

            Spinner spinner = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_multiline, spinner_items);
            spinner.setAdapter(adapter);
            left.addView(spinner);

            // 1. 手动渲染第一个 alternative 的内容
            EBDLevel2Item firstItem = sub_group_item.getAlternatives().get(0);
            renderRightContent(right, firstItem); // 这里会读取预填值（如果有）

            // 2. 记录当前渲染的是第一个 alternative
            sub_group_item.setCurrent_render_idx(0);

            // A Spinner reports its initial selection once laid out, which rebuilds position 0
            // from its model. Since each alternative keeps its own bound values, switching back
            // redraws what was entered before.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    right.removeAllViews();

                    // 1. 取出当前选中的选项
                    EBDLevel2Item selectedItem = sub_group_item.getAlternatives().get(position);

                    // 2. 渲染新选中的替代项
                    renderRightContent(right, selectedItem);

                    // 3. 记录当前选中的是第几个
                    sub_group_item.setCurrent_render_idx(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        } else {
            TextView left_group_name = new TextView(this);
            left_group_name.setTextColor(Color.BLACK);
            left_group_name.setText(sub_group_item.getItem_name() != null ? sub_group_item.getItem_name() : ""); // 左侧项名称
            left_group_name.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            left_group_name.setTextSize(12);
            left_group_name.setTypeface(left_group_name.getTypeface(), Typeface.BOLD);
            left_group_name.setPadding(ScreenHelper.dp2px(10), ScreenHelper.dp2px(10), ScreenHelper.dp2px(10), ScreenHelper.dp2px(10));

            left.addView(left_group_name);

            // 渲染单一配置项
            renderRightContent(right, sub_group_item);
        }
        item_row.addView(left);
        item_row.addView(divider);
        item_row.addView(right);

        // Only extendable items get the extra container; its TableLayout currentInstanceView
        // collects the rows of every copy made with '+'.
        if (sub_group_item.isIs_extendable()) {
            LinearLayout combinedContainer = new LinearLayout(this);
            combinedContainer.setOrientation(LinearLayout.VERTICAL);
            combinedContainer.setBackgroundColor(Color.WHITE);

            // 2. 正文区域
            TableLayout currentInstanceView = new TableLayout(this);
            currentInstanceView.setOrientation(LinearLayout.VERTICAL);
            combinedContainer.addView(currentInstanceView);

            if (!is_final_level) {
                // 分割线 (1dp)
                combinedContainer.addView(createDivider(1));

                // 3. 按钮行区域
                LinearLayout btnRow = new LinearLayout(this);
                btnRow.setOrientation(LinearLayout.HORIZONTAL);
                btnRow.setGravity(Gravity.END); // 按钮靠右对齐
                btnRow.setPadding(ScreenHelper.dp2px(5), ScreenHelper.dp2px(5), ScreenHelper.dp2px(5), ScreenHelper.dp2px(5));

                Button addBtn = createButton("+", v -> {
                    // Deep-copies the item by a fastjson serialise/parse round trip. The copy
                    // starts with the original's current values but is a separate object tree,
                    // edited independently.
                    EBDLevel2Item newItem = JSON.parseObject(JSON.toJSONString(sub_group_item), EBDLevel2Item.class);
                    // The copy goes directly after the original in the parent's list, so the
                    // newest copy is always at index current_index + 1. If the original is not
                    // found (-1), the copy is still drawn but not added to the model.
                    int current_index = parent_item.getGroup_subitems().indexOf(sub_group_item);
                    if (current_index >= 0) {
                        parent_item.getGroup_subitems().add(current_index + 1, newItem);
                    }
                    // Copies are drawn with is_final_level true, so they get no buttons of their
                    // own. Being extendable like the original, each copy adds exactly three views
                    // here: a divider, its row and an empty container.
                    renderLevel2Item(currentInstanceView, newItem, true, parent_item);
                });

                Button deleteBtn = createButton("-", v -> {
                    // Removes the three views of the last-drawn copy; with fewer children it
                    // removes what is left, and with none it stops before touching the model.
                    int childrenCount = Math.min(3, currentInstanceView.getChildCount());
                    for (int i = 0; i < childrenCount; i++) {
                        currentInstanceView.removeViewAt(currentInstanceView.getChildCount() - 1);
                    }
                    if (childrenCount == 0) return;

                    // Searches from the end for the original and removes the entry right after it,
                    // which is the newest copy, matching the views just removed from the end.
                    // Example: after two '+' clicks the list holds original, copy2, copy1, and '-'
                    // removes copy2 from both.
                    for (int i = parent_item.getGroup_subitems().size() - 1; i >= 0; i--) {
                        if (parent_item.getGroup_subitems().get(i).equals(sub_group_item)) {
                            if (i + 1 < parent_item.getGroup_subitems().size()) {
                                parent_item.getGroup_subitems().remove(i + 1);
                            }
                            break;
                        }
                    }

                });

                // One params object is shared by both buttons; this 40dp square replaces the 20dp
                // height set by createButton.
                LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(ScreenHelper.dp2px(40), ScreenHelper.dp2px(40));
                btnParam.setMarginStart(ScreenHelper.dp2px(5));
                btnParam.setMarginEnd(ScreenHelper.dp2px(5));
                addBtn.setLayoutParams(btnParam);
                deleteBtn.setLayoutParams(btnParam);

                // Added in this order so '-' sits left of '+' in the right-aligned row.
                btnRow.addView(deleteBtn);
                btnRow.addView(addBtn);
                combinedContainer.addView(btnRow);
            }

            // 5. 将合并好的容器添加到父级
            parent.addView(combinedContainer);
        }
    }

    /**
     * Clears the column first, so a spinner change replaces the content rather than appending. A
     * non-null summary takes precedence over form items; an item with neither leaves the column
     * empty. The 15 passed on is the dp indent applied at each nested level.
     */
    private void renderRightContent(LinearLayout container, EBDLevel2Item ebd_level2_item) {
        container.removeAllViews();

        if (ebd_level2_item.getSummary() != null ){
            createSummaryEditTextWithBinding(container, ebd_level2_item.getNote(), ebd_level2_item.getSummary(), s -> ebd_level2_item.setSummary(s));

        } else if (ebd_level2_item.getFormItems() != null && !ebd_level2_item.getFormItems().isEmpty()) {
            renderFormItemWithCustomLayout(container, ebd_level2_item.getFormItems(), 15);
        }
    }

    /**
     * Renders a list of form items into container and recurses into children with the same
     * left_ml, so each nesting level adds another left_ml dp of indent. Items with a null or
     * unhandled type are skipped. Options items at this level are gathered into one RadioGroup
     * that is inserted at index 0 after the loop. They therefore appear above this level's other
     * items, whatever their order in the list.
     */
    private void renderFormItemWithCustomLayout(LinearLayout container, List<FormItem> formItems, int left_ml){
        if (formItems == null || formItems.isEmpty()) return;

        // One group per call, so mutual exclusion covers only options in the same list, not
        // options in child or parent lists.
        RadioGroup tempRadioGroup = new RadioGroup(this);
        tempRadioGroup.setOrientation(LinearLayout.VERTICAL);
        boolean hasOptions = false;

        for (FormItem formItem : formItems) {
            if (formItem.getType() == null) continue;

            switch (formItem.getType()) {
                case Text:
                    createLabeledEditTextWithBinding(container, formItem);
                    break;

                case CheckBoxs:
                    CheckBox cb = new CheckBox(this);
                    cb.setText(formItem.getName());
                    // Content "1" means checked; anything else, including null, starts unchecked,
                    // and toggling writes "1" or "0" back.
                    cb.setChecked("1".equals(formItem.getContent()));
                    cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    container.addView(cb);

                    if (formItem.getChildren() == null || formItem.getChildren().isEmpty()) {
                        cb.setOnCheckedChangeListener((buttonView, isChecked) -> formItem.setContent(isChecked ? "1" : "0"));
                    } else {
                        LinearLayout childLayout = new LinearLayout(this);
                        childLayout.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(ScreenHelper.dp2px(left_ml), 0, 0, 0);
                        childLayout.setLayoutParams(params);
                        // Children are built even while hidden, so their bound inputs keep their
                        // values and reappear when the box is checked again.
                        childLayout.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
                        container.addView(childLayout);

                        renderFormItemWithCustomLayout(childLayout, formItem.getChildren(), left_ml);

                        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            formItem.setContent(isChecked ? "1" : "0");
                            childLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        });
                    }
                    break;

                case Options:
                    // 选项列：将 RadioButton 垂直布局
                    LinearLayout parent = new LinearLayout(this);
                    parent.setOrientation(LinearLayout.VERTICAL);
                    parent.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    RadioButton rb = new RadioButton(this);
                    rb.setText(formItem.getName());
                    rb.setChecked("1".equals(formItem.getContent()));
                    rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    parent.addView(rb);

                    // 子项集合：垂直排列
                    LinearLayout childLayout = new LinearLayout(this);
                    childLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(ScreenHelper.dp2px(left_ml), 0, 0, 0);
                    childLayout.setLayoutParams(params);
                    childLayout.setVisibility(rb.isChecked() ? View.VISIBLE : View.GONE);
                    parent.addView(childLayout);

                    if (formItem.getChildren() != null) {
                        renderFormItemWithCustomLayout(childLayout, formItem.getChildren(), left_ml);
                    }

                    // RadioGroup only enforces exclusivity among its direct RadioButton children,
                    // and these buttons are wrapped in columns, so exclusivity is done here by
                    // hand.
                    rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        String newValue = isChecked ? "1" : "0";
                        formItem.setContent(newValue);
                        childLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                        if (isChecked) {
                            // 遍历所有兄弟列
                            for (int j = 0; j < tempRadioGroup.getChildCount(); j++) {
                                View childCol = tempRadioGroup.getChildAt(j);
                                if (childCol instanceof LinearLayout) {
                                    LinearLayout parentLayout = (LinearLayout) childCol;
                                    // parentLayout 第一个子项是 RadioButton，第二个是 childLayout
                                    RadioButton peerRb = (RadioButton) parentLayout.getChildAt(0);
                                    LinearLayout peerSub = (LinearLayout) parentLayout.getChildAt(1);

                                    if (peerRb != buttonView) {
                                        // 隐藏兄弟子项
                                        peerSub.setVisibility(View.GONE);
                                        // Unchecking a peer fires its own listener with false,
                                        // which writes "0" into its item and hides its children.
                                        peerRb.setChecked(false); // 确保 UI 互斥
                                    }
                                }
                            }
                        }
                    });

                    tempRadioGroup.addView(parent);
                    hasOptions = true;
                    break;

                case Group:
                    TextView titleTview = new TextView(this);
                    titleTview.setText(formItem.getName());
                    titleTview.setTextSize(12);
                    titleTview.setPadding(ScreenHelper.dp2px(10), ScreenHelper.dp2px(5), ScreenHelper.dp2px(10), ScreenHelper.dp2px(5));
                    titleTview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    titleTview.setTextColor(Color.BLACK);
                    container.addView(titleTview);

                    // A null children list leaves just the title.
                    if (formItem.getChildren() != null) {
                        LinearLayout groupLayout = new LinearLayout(this);
                        groupLayout.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        groupParams.setMargins(ScreenHelper.dp2px(left_ml), 0, 0, 0);
                        groupLayout.setLayoutParams(groupParams);
                        container.addView(groupLayout);
                        renderFormItemWithCustomLayout(groupLayout, formItem.getChildren(), left_ml);
                    }
                    break;

                default:
                    break;
            }
        }

        // Added only after the loop, so every option column of this level is already in the group;
        // a group with no options is not added at all.
        if (hasOptions) {
            tempRadioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            container.addView(tempRadioGroup, 0);
        }
    }

    // 拼装标签和EditText并绑定到FormItem
    private void createLabeledEditTextWithBinding(LinearLayout container, FormItem itemData) {
        // Inflated without attaching, so the view is added to container only once, at the end.
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_labeled_edittext, container, false);

        TextView label = itemView.findViewById(R.id.label);
        label.setText(itemData.getName());

        EditText editText = itemView.findViewById(R.id.edit_text);
        // 初始化时，读取已存储的 Content 到 EditText
        editText.setText(itemData.getContent());

        LinearLayout noteLay = itemView.findViewById(R.id.note_lay);
        TextView note = itemView.findViewById(R.id.note);
        // A null or empty note hides the whole note area.
        if (itemData.getNote()!=null && !itemData.getNote().isEmpty()) {
            noteLay.setVisibility(View.VISIBLE);
            note.setText(itemData.getNote());
        } else {
            noteLay.setVisibility(View.GONE);
        }

        // Each change stores the full current text as the item's content.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当用户输入时，动态更新到对应的 item 中
                itemData.setContent(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        container.addView(itemView);
    }

    /**
     * Uses the same layout as the labelled editor but hides the label. The caller's Consumer
     * decides which object receives each change, so this serves both group and item summaries.
     */
    private void createSummaryEditTextWithBinding(LinearLayout container, String note, String summary, Consumer<String> onTextChanged) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_labeled_edittext, container, false);

        TextView label = itemView.findViewById(R.id.label);
        label.setVisibility(View.GONE);

        EditText editText = itemView.findViewById(R.id.edit_text);
        // 初始化时，读取已存储的 Content 到 EditText
        editText.setText(summary);

        LinearLayout noteLay = itemView.findViewById(R.id.note_lay);
        TextView noteTextView = itemView.findViewById(R.id.note);
        if (note!=null && !note.isEmpty()) {
            noteLay.setVisibility(View.VISIBLE);
            noteTextView.setText(note);
        } else {
            noteLay.setVisibility(View.GONE);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当用户输入时，动态更新到对应的 item 中
                onTextChanged.accept(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        container.addView(itemView);
    }

    /**
     * Returns a full-width grey line heightDp dp tall with TableLayout params; a caller placing it
     * inside a TableRow must replace those params.
     */
    private View createDivider(int heightDp) {
        View divider = new View(this);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, ScreenHelper.dp2px(heightDp));
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.LTGRAY);
        return divider;
    }

    /**
     * Small bordered button used for '+' and '-'; the caller replaces its layout params.
     */
    private Button createButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setBackgroundResource(R.drawable.bg_edge_black_radius_fine);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setLayoutParams(new ViewGroup.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, ScreenHelper.dp2px(20)
        ));

        return button;
    }

    /**
     * No layout params are set here; the caller assigns the weighted params of the bottom row.
     */
    private Button createActionButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setBackgroundResource(R.drawable.bg_btn_blue_border);
        button.setTextColor(0xFF2563EB);
        button.setAllCaps(false); // 去掉全大写
        button.setTextSize(15); // 调整字体大小

        button.setText(text);
        button.setOnClickListener(listener);

        return button;
    }

    /**
     * Writes json to a fixed file name in Constant.FILE_FOLDER, creating the folder if needed and
     * overwriting any earlier file. Success or failure is reported by a toast.
     */
    private void saveJsonToExternalFile(String json) {
        try {
            File dir = new File(Constant.FILE_FOLDER);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(dir, "EBD_JSON.txt");

            try (FileOutputStream fos = new FileOutputStream(file)) {
                // getBytes() encodes with the platform default charset.
                fos.write(json.getBytes());
            }

            Toast.makeText(this, "已保存到 " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Event-bus messages are ignored on this screen.
     */
    @Override
    protected void onEventBusArrived(Object message) {}
}
