/*
 * Builds a form for a work-injury compensation claim, checks it, and produces a Word document from
 * a template. Each InputField in inputFields holds the value that its row's listener keeps
 * current. Validation and submission both read that shared list. On confirmation, two LLM
 * questions run in parallel: one finds the arbitration commission from the employer address, the
 * other polishes the case description. Their answers are merged with the raw field values, passed
 * to WorkInjuryHelper.calculateWorkInjureInfo, and the result fills the template. initChildView
 * must run before the button is used, because the row builders seed each field's value from its
 * default.
 */
package com.selvenex.crosscursor.Activity.PracticalFunctions;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.TBD.InputField;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Helper.WorkInjuryHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Screen whose rows are generated from the inputFields list rather than declared in the layout
 * XML, so adding or reordering a field only means editing that list.
 */
public class WorkInjureActivityV2 extends BaseActivity {

    /**
     * Passes the screen's fixed title string to BaseActivity's constructor.
     */
    public WorkInjureActivityV2() {
        super("工伤赔偿诉状生成");
    }

    /**
     * 定义输入字段的列表
     */
    private final List<InputField> inputFields = Arrays.asList(
            // 用于输入申请人姓名
            new InputField(
                    "edit",                     // 控件类型
                    "申请人姓名",               // 显示标签
                    "王五",                             // 默认值
                    "",                                       // 备注信息
                    String.class,
                    "type=String;regex=^.+$;error=申请人姓名不能为空"
            ),
            new InputField(
                    "edit",
                    "申请人身份证",
                    "110101199001011234",
                    "AI将根据身份信息自动推断性别及年龄",
                    String.class,
                    "type=String;regex=^\\d{17}[\\dXx]$;error=身份证号格式不正确"
            ),
            new InputField(
                    "edit",
                    "申请人住址",
                    "示例省示例县示例镇示例村1组",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=申请人住址不能为空"
            ),
            new InputField(
                    "edit",
                    "申请人电话",
                    "13800000000",
                    "",
                    String.class,
                    "type=String;regex=^\\d{11}$;error=联系电话必须是11位数字"
            ),
            new InputField(
                    "edit",
                    "申请人民族",
                    "汉族",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=申请人民族不能为空"
            ),
            new InputField(
                    "edit",
                    "被申请人名称",
                    "示例实业集团",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=被申请人名称不能为空"
            ),
            new InputField(
                    "edit",
                    "被申请人统一社会信用代码",
                    "91000000MA00000000",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=被申请人统一社会信用代码不能为空"
            ),
            new InputField(
                    "edit",
                    "被申请人地址",
                    "示例市示例区示例路1号",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=被申请人地址不能为空"
            ),
            new InputField(
                    "edit",
                    "被申请人电话",
                    "13900000000",
                    "请填写11位手机号",
                    String.class,
                    "type=String;regex=^\\d{11}$;error=联系电话必须是11位数字"
            ),
            new InputField(
                    "edit",
                    "被申请人法定代表人",
                    "李四",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=被申请人法定代表人不能为空"
            ),
            new InputField(
                    "edit",
                    "案情描述",
                    "申请人通过应聘自2022年3月至申请人受伤时即2023年4月11日，一直在被申请人处上班，平常工作地点为被申请人公司位于成都市金堂县阿坝工业集中发展区内的厂区，工作为操作工。2023年4月11日申请人正常上班，上午8时6分许，申请人在公司一号车间二号熔炼炉牵引处进行牵引冷却成型操作时，被溅出的铜渣灼伤左眼，导致左眼受伤。受伤后由被申请人送至附近的淮口二医院、金堂县人民医院住院治疗，后于2023年4月12日转院至四川省人民医院住院治疗，于2023年4月16日出院。申请人的伤情被诊断为左眼角膜烧伤等。",
                    "AI会自行润色",
                    String.class,
                    "type=String;regex=^.+$;error=案情描述不能为空"
            ),
            new InputField(
                    "edit",
                    "认定工伤的社保局名称",
                    "成都市金堂县人力资源和社会保障行政部门",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=认定工伤的社保局名称不能为空"
            ),
            new InputField(
                    "edit",
                    "工伤认定日期",
                    "2023年5月9日",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=工伤认定日期不能为空"
            ),
            new InputField(
                    "edit",
                    "工伤认定编号",
                    "2023川0121工认171号",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=工伤认定编号不能为空"
            ),
            new InputField(
                    "edit",
                    "劳动能力等级鉴定日期",
                    "2023年10月10日",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=劳动能力等级鉴定日期不能为空"
            ),
            new InputField(
                    "edit",
                    "工伤认定等级",
                    "9",
                    "1-10级，由工伤认定书确定",
                    Integer.class,
                    "type=Integer;min=1;max=10;errorRange=工伤等级必须是1-10之间的整数;errorType=工伤等级在1-10之间"
            ),
            new InputField(
                    "edit",
                    "劳动能力等级鉴定书编号",
                    "成都市劳鉴2024年32937号",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=劳动能力等级鉴定书编号不能为空"
            ),
            new InputField(
                    "edit",
                    "劳动能力鉴定委员会名称",
                    "成都市劳动能力鉴定委员会",
                    "",
                    String.class,
                    "type=String;regex=^.+$;error=劳动能力鉴定委员会名称不能为空"
            ),
            new InputField(
                    "edit",
                    "本人工资",
                    "10000",
                    "如果大于省平工资300%，则进行调整为300%,如果小于省平工资60%，则进行调整为60%",
                    Double.class,
                    "type=Double;min=0;errorRange=工资不能为负数;errorType=工资必须是数字"
            ),
            new InputField(
                    "edit",
                    "住院天数",
                    "4",
                    "",
                    Integer.class,
                    "type=Integer;min=0;errorRange=住院天数不能为负数;errorType=住院天数必须是数字"
            ),
            new InputField(
                    "edit",
                    "医嘱休息天数",
                    "15",
                    "",
                    Integer.class,
                    "type=Integer;min=0;errorRange=休息天数不能为负数;errorType=休息天数必须是数字"
            ),
            new InputField(
                    "edit",
                    "自理等级",
                    "-1",
                    "-1 可以自理 " +
                            "1 部分不能自理 " +
                            "2 大部分不能自理 " +
                            "3 完全不能自理",
                    Integer.class,
                    "type=Integer;min=-1;max=3;errorRange=自理等级必须在-1~3之间;errorType=自理等级必须是数字"
            ),
            new InputField(
                    "edit",
                    "生活护理天数",
                    "0",
                    "",
                    Integer.class,
                    "type=Integer;min=0;errorRange=生活护理天数不能为负数;errorType=生活护理天数必须是数字"
            ),
            new InputField(
                    "edit",
                    "医疗费",
                    "5000",
                    "",
                    Double.class,
                    "type=Double;min=0;errorRange=医疗费不能为负数;errorType=医疗费必须是数字"
            ),
            new InputField(
                    "edit",
                    "辅助器具费",
                    "1000",
                    "",
                    Double.class,
                    "type=Double;min=0;errorRange=辅助器具费不能为负数;errorType=辅助器具费必须是数字"
            ),
            new InputField(
                    "edit",
                    "交通费",
                    "800",
                    "",
                    Double.class,
                    "type=Double;min=0;errorRange=交通费不能为负数;errorType=交通费必须是数字"
            ),
            new InputField(
                    "edit",
                    "鉴定费",
                    "1200",
                    "",
                    Double.class,
                    "type=Double;min=0;errorRange=鉴定费不能为负数;errorType=鉴定费必须是数字"
            ),
            new InputField(
                    "checkbox",
                    "是否解除合同",
                    "true",
                    "如果是7-10级则默认是解除合同，如果是5-6级则默认不解除合同；如果不解除合同则将执行《难以安排工作的按月获取残津贴》方案",
                    Boolean.class,
                    "type=Boolean;error=必须选择true或false"
            ),
            // 超参数输入框
            new InputField(
                    "hyper",
                    "住院期间每日护理费",
                    "120.0",
                    "非必要无需修改",
                    Double.class,
                    "type=Double;min=0;errorRange=住院期间每日护理费不能为负数;errorType=住院期间每日护理费必须是数字"
            ),
            new InputField(
                    "hyper",
                    "每日伙食补助费",
                    "40.0",
                    "非必要无需修改",
                    Double.class,
                    "type=Double;min=0;errorRange=每日伙食补助费不能为负数;errorType=每日伙食补助费必须是数字"
            ),
            new InputField(
                    "hyper",
                    "每日营养费",
                    "40.0",
                    "非必要无需修改",
                    Double.class,
                    "type=Double;min=0;errorRange=每日营养费不能为负数;errorType=每日营养费必须是数字"
            ),
            new InputField(
                    "hyper",
                    "所在省最低工资标准",
                    "2100.0",
                    "非必要无需修改",
                    Double.class,
                    "type=Double;min=0;errorRange=所在省最低工资标准不能为负数;errorType=所在省最低工资标准必须是数字"
            ),
            new InputField(
                    "hyper",
                    "所在省年度省平工资",
                    ""+WorkInjuryHelper.getAverageSalaryByYear(LocalDate.now().getYear()-1),
                    "非必要无需修改",
                    Double.class,
                    "type=Double;min=0;errorRange=所在省年度省平工资不能为负数;errorType=所在省年度省平工资必须是数字"
            )
    );

    /**
     * This layout must contain the ScrollView with id scrollView, which initChildView fills with
     * the generated form.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_work_injure;
    }

    /**
     * Intentionally empty: this screen ignores every event delivered through the base class.
     */
    @Override
    protected void onEventBusArrived(Object ob) {

    }

    /**
     * Creates one row per InputField in list order, followed by the submit button, inside a single
     * vertical LinearLayout. A field whose type is not "edit", "checkbox" or "hyper" matches no
     * case and gets no row. Its value is then never seeded, but it is still validated and sent
     * with the rest.
     */
    @Override
    protected void initChildView() {
        // 获取 ScrollView 控件
        ScrollView scrollView = findViewById(R.id.scrollView);
        // These padding values are raw pixels, unlike the button margins below, which go through
        // ScreenHelper.dp2px.
        scrollView.setPadding(16, 16, 16, 16);

        // A ScrollView takes one direct child, so every generated row and the button are collected
        // in this container first.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // 使用 for 循环生成界面
        for (InputField field : inputFields) {
            switch (field.getType()) {
                case "edit":
                    createLabeledEditText(linearLayout, field);
                    break;
                case "checkbox":
                    createLabeledCheckBox(linearLayout, field);
                    break;
                case "hyper":
                    createHyperParametersLabeledEditText(linearLayout, field);
                    break;
            }
        }

        Button button = new Button(this);
        button.setText("生成文书");

// 设置按钮的布局参数以匹配父容器的宽度，并设置边距
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts dp to pixels so the 5/10/5/5 spacing looks the same across screen densities.
        params.setMargins(ScreenHelper.dp2px(5), ScreenHelper.dp2px(10), ScreenHelper.dp2px(5), ScreenHelper.dp2px(5)); // 设置边距
        button.setLayoutParams(params);
        button.setBackgroundResource(R.drawable.bg_edge_main_color_radius);
        // 将按钮添加到线性布局中
        linearLayout.addView(button);

        // 将线性布局添加到 ScrollView 中
        scrollView.addView(linearLayout);

        // Validation runs before any dialog or LLM call. Only the first failing field's message is
        // shown, and nothing else happens until it is corrected.
        button.setOnClickListener(onClickView -> {
            String validationError = validateInputs();
            if (validationError != null) {
                ReApp.showToast(validationError, ToastType.Err);
                return;
            }

            // The confirmation dialog is kept in the inherited GED field so that both button
            // callbacks can dismiss it.
            GED = new GEDialog(4, true, "系统", "是否生成可交付法律文书？");

            // Cancelling only closes the dialog; field values and the form stay as they are.
            GED.setNagativeBt("取消", view -> GED.dismiss());

            GED.setConfirmBt("确认",
                    view -> {
                        GED.dismiss();
                        // The progress bar stays visible until the template step finishes or an
                        // LLM call reports an error.
                        pro_bar.setVisibility(View.VISIBLE);

                        // Each future is completed only by the success callback of getAnswerByLLM.
                        // If a call fails, its future is never completed, the allOf continuation
                        // below never runs, and no document is produced for that click.
                        CompletableFuture<String> usingPersonAddressFuture = new CompletableFuture<>();
                        CompletableFuture<String> summaryFuture = new CompletableFuture<>();

                        // Asks which arbitration commission has jurisdiction, based on the
                        // employer address. The system prompt supplies the jurisdiction rule and
                        // one worked example so that the answer is just the commission name.
                        getAnswerByLLM(
                                "用人单位地址：\n" + getFieldValueByLabel("被申请人地址") +
                                        "\n请回答：该劳动争议应由哪个劳动争议仲裁委员会管辖？答案仅需提供仲裁委员会的名称。",
                                "根据《劳动争议仲裁法》第二十一条规定，劳动争议由劳动合同履行地或者用人单位所在地的区（县）劳动争议仲裁委员会管辖。" +
                                        "例如，如果用人单位地址位于成都市金牛区，则该劳动争议应由“成都市金牛区劳动争议仲裁委员会”管辖。" +
                                        "请根据提供的用人单位所在地信息，回答该争议应由哪个劳动争议仲裁委员会管辖。"
                                , usingPersonAddressFuture::complete);


                        // Asks the LLM to rewrite the case description in formal wording without
                        // line breaks. The result replaces the user's text in the document
                        // parameters.
                        getAnswerByLLM(
                                "工伤案件描述：\n" + getFieldValueByLabel("案情描述") +
                                        "\n请进行润色和优化，答案仅需提供仲润色后的内容，不要有换行等更改样式的行为。",
                                "请根据以下工伤案件的描述，进行润色和优化，确保语言正式、简洁且清晰，表达上更加专业，以便用于法律文书。"
                                , summaryFuture::complete);

                        // Both futures are completed inside runOnUiThread, and this click handler
                        // is itself on the UI thread. So neither can finish before thenRun is
                        // registered, and the continuation runs on the UI thread in the callback
                        // that completes the second future.
                        CompletableFuture.allOf(usingPersonAddressFuture, summaryFuture)
                                .thenRun(() -> {
                                    // join cannot block here, because allOf has already confirmed
                                    // that both futures are done.
                                    String usingPersonAddress = usingPersonAddressFuture.join();
                                    String summary = summaryFuture.join();
                                    Map<String,Object> paramMap = new HashMap<>();
                                    // Every field goes in under its label as the raw string from
                                    // getValue. Numeric fields such as wage or hospital days are
                                    // therefore passed as text, not as parsed numbers.
                                    for (InputField inputField : inputFields) {
                                        paramMap.put(inputField.getLabel(),inputField.getValue());
                                    }
                                    paramMap.put("仲裁委名称",usingPersonAddress);
                                    // This overwrites the raw description stored by the loop above
                                    // under the same label, so only the polished version reaches
                                    // the calculation.
                                    paramMap.put("案情描述",summary);
                                    paramMap.put("文书日期", TimeHelper.GetCurrentTimeYMDInChinese());
                                    // Computes the compensation figures from the merged map before
                                    // switching back to the UI thread for the template step.
                                    Map<String, Object> res = WorkInjuryHelper.calculateWorkInjureInfo(paramMap);
                                    // The Activity is passed as the context for fillTemplate, and
                                    // the applicant name is read through getFieldValueByLabel;
                                    // that field is String-typed, so no parse exception can come
                                    // from that lookup.
                                    runOnUiThread(() -> {
                                        try {
                                            // Template errors are printed and shown as a toast. The
                                            // spinner below is hidden whether or not filling succeeded.
                                            WorkInjuryHelper.fillTemplate(
                                                    this,
                                                    "template/work_injury_template.docx",
                                                    (String) getFieldValueByLabel("申请人姓名"),
                                                    res
                                            );
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ReApp.showToast("文书生成失败", ToastType.Err);
                                        }
                                        pro_bar.setVisibility(View.GONE);
                                    });
                                });
                    });
        });
    }

    /**
     * Wraps Encapsulation.AskLLMByStream with a question and a system prompt, passing null as the
     * third argument. A success result is charged to the token counter, persisted, and then handed
     * to func on the UI thread. A failure hides the progress bar and shows a fixed error toast
     * without ever calling func. When func completes a CompletableFuture, any later results are
     * ignored, because complete has no effect on an already completed future.
     */
    private void getAnswerByLLM(String message, String systemRole, Consumer<String> func) {
        Encapsulation.AskLLMByStream(
                message,
                systemRole,
                null,
                result -> {
                    // The charge is estimated as the answer length plus a flat 1000. For example,
                    // a 250-character answer adds 1250 to current_launch_tokens_consume before
                    // DBHelper.SetResourceConsume saves it.
                    ReApp.current_launch_tokens_consume += result.length() + 1000;
                    DBHelper.SetResourceConsume();
                    runOnUiThread(() -> {
                        func.accept(result);
                    });
                },
                throwable -> {
                    runOnUiThread(() -> {
                        // The bar is hidden only if it is still showing. If both parallel calls
                        // fail, the second failure finds it already gone, but each failure still
                        // shows its own toast.
                        if (pro_bar.getVisibility() == View.VISIBLE) {
                            pro_bar.setVisibility(View.GONE);
                        }
                        ReApp.showToast("异常 ErrCode:WIA1", ToastType.Err);
                    });
                }
        );
    }


    /**
     * Checks fields in list order and returns the first validator message found. It returns null
     * when every validator passes, and a field with no validator is skipped. It reads each field's
     * current string value, so it depends on the rows having been built first.
     */
    private String validateInputs() {
        for (InputField field : inputFields) {
            if (field.getValidator() != null) {
                String error = field.getValidator().validate(field.getValue());
                if (error != null) {
                    return error;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first field with an exactly matching label and converts its string value to the
     * field's declared type. Numeric and boolean text is trimmed first. Boolean.parseBoolean
     * yields false for anything other than "true", ignoring case, so it never throws. A failed
     * Integer or Double parse is rethrown as IllegalArgumentException carrying the label and raw
     * text. An unknown label returns null.
     */
    private Object getFieldValueByLabel(String label) {
        for (InputField field : inputFields) {
            if (field.getLabel().equals(label)) {
                String valueStr = field.getValue();
                Class<?> valueType = field.getValueType();

                try {
                    if (valueType == String.class) {
                        return valueStr;
                    } else if (valueType == Integer.class) {
                        return Integer.parseInt(valueStr.trim());
                    } else if (valueType == Double.class) {
                        return Double.parseDouble(valueStr.trim());
                    } else if (valueType == Boolean.class) {
                        return Boolean.parseBoolean(valueStr.trim());
                    } else {
                        // 默认作为字符串处理
                        return valueStr;
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("字段 " + label + " 的值解析失败: " + valueStr, e);
                }
            }
        }
        return null;
    }


    /**
     * Inflates one labelled text row and hides the note area when the field has no note. It seeds
     * the field's value from its default and keeps that value in sync on every text change. The
     * returned EditText is the row's input box.
     */
    private EditText createLabeledEditText(LinearLayout parent, InputField field) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View itemView = inflater.inflate(R.layout.item_labeled_edittext, parent, false);

        TextView label = itemView.findViewById(R.id.label);
        EditText editText = itemView.findViewById(R.id.edit_text);
        TextView note = itemView.findViewById(R.id.note);
        LinearLayout note_lay = itemView.findViewById(R.id.note_lay);

        // An empty note hides the whole note container instead of leaving a blank line under the
        // input.
        if (field.getNote().isEmpty()) {
            note_lay.setVisibility(View.GONE);
        } else {
            note_lay.setVisibility(View.VISIBLE);
            note.setText(field.getNote());
        }
        label.setText(field.getLabel());
        editText.setText(field.getDefault_txt());
        // The watcher is attached only after setText, so setText does not update the field. This
        // explicit call makes an untouched row still validate and submit its default.
        field.setValue(field.getDefault_txt());

        // 添加TextWatcher监听输入变化
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ReApp.debug(s.toString());
                // Runs on every keystroke, so the field always holds the box's full current text,
                // including an empty string after clearing.
                field.setValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        parent.addView(itemView);
        return editText;
    }

    /**
     * Same row as createLabeledEditText, but for parameters that are normally left alone. The
     * input stays disabled until its switch is turned on. An untouched row keeps the seeded
     * default, for example 120.0 for daily hospital care or last year's provincial average wage
     * computed when the Activity was created.
     */
    private EditText createHyperParametersLabeledEditText(LinearLayout parent, InputField field) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View itemView = inflater.inflate(R.layout.item_hyper_params_labeled_edittext, parent, false);

        TextView label = itemView.findViewById(R.id.label);
        EditText editText = itemView.findViewById(R.id.edit_text);
        TextView note = itemView.findViewById(R.id.note);
        LinearLayout note_lay = itemView.findViewById(R.id.note_lay);
        SwitchButton swc_bt = itemView.findViewById(R.id.switch_bt1);

        // 初始化 EditText 禁止编辑
        swc_bt.setChecked(false); // 默认关闭
        // Editing starts disabled to match the switch's initial off state.
        editText.setEnabled(false); // EditText 默认禁止编辑

        // 设置开关状态监听器
        swc_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the switch back off only disables the box again; any value already typed
            // stays in the field and is still submitted.
            editText.setEnabled(isChecked); // 根据开关状态启用或禁用 EditText
        });

        if (field.getNote().isEmpty()) {
            note_lay.setVisibility(View.GONE);
        } else {
            note_lay.setVisibility(View.VISIBLE);
            note.setText(field.getNote());
        }
        label.setText(field.getLabel());

        editText.setText(field.getDefault_txt());
        // As in the plain edit row, this seeding is needed because the watcher is added afterwards
        // and setText does not reach it.
        field.setValue(field.getDefault_txt());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                field.setValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        parent.addView(itemView);
        return editText;
    }


    /**
     * Builds a labelled checkbox row whose field value is stored as the string "true" or "false".
     * This matches how getFieldValueByLabel and the parameter map treat every value as text.
     */
    private CheckBox createLabeledCheckBox(LinearLayout parent, InputField field) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View itemView = inflater.inflate(R.layout.item_labeled_checkbox, parent, false);

        TextView label = itemView.findViewById(R.id.label);
        CheckBox checkBox = itemView.findViewById(R.id.check_box);
        TextView note = itemView.findViewById(R.id.note);
        LinearLayout note_lay = itemView.findViewById(R.id.note_lay);

        label.setText(field.getLabel());

        // Any default other than "true", ignoring case, starts the box unchecked; the shipped
        // default "true" starts it checked.
        boolean isChecked = Boolean.parseBoolean(field.getDefault_txt());
        checkBox.setChecked(isChecked);

        if (field.getNote().isEmpty()) {
            note_lay.setVisibility(View.GONE);
        } else {
            note_lay.setVisibility(View.VISIBLE);
            note.setText(field.getNote());
        }
        // The value is normalised to "true" or "false" rather than the raw default, so later
        // parsing never sees other spellings.
        field.setValue(isChecked ? "true" : "false");

        checkBox.setOnCheckedChangeListener((buttonView, isChecked1) -> {
            // Each toggle overwrites the value right away, so validation and submission see the
            // box's current state.
            field.setValue(isChecked1 ? "true" : "false");
        });

        parent.addView(itemView);
        return checkBox;
    }
}
