/*
 * Validates and decodes an 18-character identity number typed into the screen, and separately
 * estimates age and retirement distance from a loosely written birth date. Input is filtered as it
 * is typed. Parse checks the length, the pattern, the check digit and the calendar date before it
 * splits the number into region, birth and serial fields. If ChinaAreaHelper's region data is not
 * yet loaded, Parse reloads it and calls itself again. The decoded values feed a text report and
 * RenderAgeTags; the birth-date tool shares only baGender with the rest and fills its own result
 * views through ParseLooseBirth and CalcBirthAge.
 */
package com.selvenex.crosscursor.Activity.Function.Query;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 中国大陆 18 位居民身份证解析：前 6 位户籍/发证地（行政区划）、第 7–14 位
 * 出生日期、第 15–17 位顺序码（第 17 位奇偶判定性别）、第 18 位校验码。
 * 另附「按出生日期计算年龄与退休」工具。
 */
public class IdCardParseActivity extends BaseActivity {

    // 加权因子
    private static final int[] WEIGHT_FACTOR = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    // 校验码映射
    private static final char[] CHECK_CODE_MAP = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * Views of the ID-number section, bound once in initChildView; Parse and RenderAgeTags write
     * to them.
     */
    private EditText idInput;
    private TextView lengthIndicator;
    private TextView errorTv;
    private TextView resultInfo;
    private LinearLayout ageTags;
    private EditText baBirth;
    /**
     * Views of the separate birth-date tool; only CalcBirthAge and the gender listener touch them.
     */
    private TextView baMale, baFemale, baAge, baRetireDiff, baRetireDate, baNote;
    private View baResult;
    /**
     * Holds "男" until a gender pill is tapped; only CalcBirthAge reads it, to choose 60 or 55 as
     * the retirement age.
     */
    private String baGender = "男";

    public IdCardParseActivity() {
        super("身份/年龄解析");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_id_card_parse;
    }

    @Override
    protected void onEventBusArrived(Object event) {
    }

    @Override
    protected void initChildView() {
        idInput = findViewById(R.id.icp_id_input);
        lengthIndicator = findViewById(R.id.icp_length_indicator);
        errorTv = findViewById(R.id.icp_error);
        resultInfo = findViewById(R.id.icp_result_info);
        ageTags = findViewById(R.id.icp_age_tags);

        // Parsing runs only on this button, not while typing, so partial input never produces
        // errors.
        findViewById(R.id.icp_parse_btn).setOnClickListener(v -> Parse());
        // Clearing the input also fires the TextWatcher, which resets the length indicator to "0 /
        // 18".
        findViewById(R.id.icp_reset_btn).setOnClickListener(v -> {
            idInput.setText("");
            errorTv.setText("");
            resultInfo.setText("请输入身份证号并点击“开始解析”。");
            ageTags.removeAllViews();
        });

        idInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable e) {
                // Upper-casing turns a typed 'x' into 'X'; every other non-digit is dropped.
                // Nothing caps the length here, so the indicator can exceed 18.
                String cleaned = e.toString().toUpperCase().replaceAll("[^0-9X]", "");
                if (!cleaned.equals(e.toString())) {
                    // Writing the cleaned text fires afterTextChanged again. The return below
                    // skips this stale pass, and the second pass, where cleaned equals the text,
                    // updates the indicator.
                    idInput.setText(cleaned);
                    idInput.setSelection(cleaned.length());
                    return;
                }
                int len = cleaned.length();
                lengthIndicator.setText(len + " / 18");
                // The indicator turns green only at exactly 18 characters; any other length shows
                // grey.
                lengthIndicator.setTextColor(len == 18 ? 0xFF10B981 : 0xFF9CA3AF);
            }
        });

        // 按出生日期计算年龄
        baBirth = findViewById(R.id.icp_ba_birth);
        baMale = findViewById(R.id.icp_ba_gender_male);
        baFemale = findViewById(R.id.icp_ba_gender_female);
        baAge = findViewById(R.id.icp_ba_age);
        baRetireDiff = findViewById(R.id.icp_ba_retire_diff);
        baRetireDate = findViewById(R.id.icp_ba_retire_date);
        baNote = findViewById(R.id.icp_ba_note);
        baResult = findViewById(R.id.icp_ba_result);
        // Both pills share this listener; the tapped view's id picks the gender, and the two pills
        // swap active and normal backgrounds and text colours.
        View.OnClickListener genderListener = v -> {
            baGender = (v.getId() == R.id.icp_ba_gender_male) ? "男" : "女";
            boolean male = "男".equals(baGender);
            baMale.setBackgroundResource(male ? R.drawable.bg_rd_tab_active : R.drawable.bg_rd_pill_normal);
            baMale.setTextColor(male ? 0xFFFFFFFF : 0xFF475569);
            baFemale.setBackgroundResource(male ? R.drawable.bg_rd_pill_normal : R.drawable.bg_rd_tab_active);
            baFemale.setTextColor(male ? 0xFF475569 : 0xFFFFFFFF);
        };
        baMale.setOnClickListener(genderListener);
        baFemale.setOnClickListener(genderListener);
        findViewById(R.id.icp_ba_calc).setOnClickListener(v -> CalcBirthAge());
        findViewById(R.id.icp_ba_reset).setOnClickListener(v -> {
            baBirth.setText("");
            baResult.setVisibility(View.GONE);
        });

        // 异步加载省市区行政区划
        ChinaAreaHelper.Load(this, loaded -> {
            // This early load only warns on failure; Parse checks the loaded state again on its
            // own before it resolves a region.
            if (!loaded) {
                ReApp.showToast("行政区划数据加载失败，户籍地解析不可用", ToastType.Err);
            }
        });
    }

    private void Parse() {
        // The text is upper-cased again here because Parse reads it directly and does not depend
        // on the watcher having run.
        String id = idInput.getText().toString().trim().toUpperCase();
        errorTv.setText("");
        ageTags.removeAllViews();

        if (id.isEmpty()) {
            errorTv.setText("请输入身份证号");
            return;
        }
        if (id.length() != 18) {
            errorTv.setText("身份证号须为 18 位（最后一位可为 X）");
            return;
        }
        // The length was already checked, so this pattern only rejects a non-digit in the first 17
        // positions.
        if (!id.matches("\\d{17}[0-9X]")) {
            errorTv.setText("身份证号格式不正确，前 17 位须为数字");
            return;
        }
        // Runs before any field is decoded, so a mistyped digit stops here rather than producing a
        // wrong birth date.
        if (!IsValidCheckCode(id)) {
            errorTv.setText("身份证校验码不合法，请核对输入");
            return;
        }

        String regionCode = id.substring(0, 6);
        String birthStr = id.substring(6, 14);
        String serialCode = id.substring(14, 17);
        // The third serial digit is the 17th character; odd is male and even is female, so 1 gives
        // "男" and 4 gives "女".
        int sexDigit = Character.getNumericValue(serialCode.charAt(2));
        String sex = sexDigit % 2 == 1 ? "男" : "女";
        int year = Integer.parseInt(birthStr.substring(0, 4));
        int month = Integer.parseInt(birthStr.substring(4, 6));
        int day = Integer.parseInt(birthStr.substring(6, 8));

        // 校验日期合法（处理如 2 月 30 日等无效日期）
        Calendar birth = Calendar.getInstance();
        // Calendar.getInstance() is lenient by default, so month index 1 with day 30 rolls over
        // into March instead of throwing. The check below catches that because the fields read
        // back differ from the ones that were set.
        birth.set(year, month - 1, day, 0, 0, 0);
        birth.set(Calendar.MILLISECOND, 0);
        if (birth.get(Calendar.YEAR) != year
                || birth.get(Calendar.MONTH) != month - 1
                || birth.get(Calendar.DAY_OF_MONTH) != day) {
            errorTv.setText("身份证号中出生日期不合法");
            return;
        }

        // 行政区划需要数据加载；未就绪则等加载完再解析
        if (!ChinaAreaHelper.IsLoaded()) {
            resultInfo.setText("正在加载行政区划数据，请稍候...");
            // On success Parse runs again from the start and re-reads the input box, so an edit
            // made during loading is what gets parsed.
            ChinaAreaHelper.Load(this, ok -> {
                if (ok) {
                    Parse();
                } else {
                    resultInfo.setText("行政区划数据加载失败，无法解析户籍地");
                }
            });
            return;
        }

        Calendar today = Calendar.getInstance();
        // The same birth Calendar that passed the date check is reused, with its time already
        // zeroed.
        int age = ComputeAge(birth, today);
        String regionName = ChinaAreaHelper.ResolveRegion(regionCode);
        ChinaAreaHelper.Area area = ChinaAreaHelper.PostcodeFor(regionCode);

        // The retirement age follows the sex decoded from the serial code: 60 for male, 55 for
        // female.
        int retireAt = "男".equals(sex) ? 60 : 55;
        int distToRetire = retireAt - age;

        // 拼装结果
        String[] weekDays = {"一", "二", "三", "四", "五", "六", "日"};
        StringBuilder sb = new StringBuilder();
        sb.append("户籍地/发证地：").append(regionName).append("（前 6 位 ").append(regionCode).append("）\n");
        sb.append("邮政编码：").append(area == null
                ? "未在离线邮编库中命中" : area.zipCode + "（按 " + area.name + " 匹配）").append("\n");
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and (d+5)%7 shifts it to a Monday-first
        // index: Monday 2 gives 0 ("一"), and Sunday 1 gives 6 ("日").
        sb.append("出生日期：").append(year).append("年").append(month).append("月").append(day).append("日（周")
                .append(weekDays[(birth.get(Calendar.DAY_OF_WEEK) + 5) % 7]).append("）\n");
        sb.append("年龄：").append(age).append(" 岁（按当前日期 ").append(String.format("%tF", today.getTime())).append(" 计算）\n");
        sb.append("性别：").append(sex).append("\n");
        sb.append("生肖：").append(GetZodiac(year)).append("\n");
        sb.append("星座：").append(GetConstellation(month, day)).append("\n");

        String policy = "按" + ("男".equals(sex) ? "男 60" : "女 55") + " 岁退休计算";
        // With a male age of 60 the branches give "还有 3 年", then "今年到达退休年龄", then "已超过 2 年" for
        // ages 57, 60 and 62.
        if (distToRetire > 0) {
            sb.append("距离退休年龄：还有 ").append(distToRetire).append(" 年（").append(policy).append("）\n");
        } else if (distToRetire == 0) {
            sb.append("距离退休年龄：今年到达退休年龄（").append(policy).append("）\n");
        } else {
            sb.append("距离退休年龄：已超过退休年龄 ").append(-distToRetire).append(" 年（").append(policy).append("）\n");
        }
        sb.append("顺序码：").append(serialCode).append("（第 ")
                .append(17)
                .append(" 位用于性别判定）");

        resultInfo.setText(sb.toString());
        // Tags are drawn only after a fully successful parse; every early return leaves ageTags
        // empty because it was cleared at the top.
        RenderAgeTags(age, sex, retireAt);
    }

    /** 根据年龄/性别渲染彩色标签（未成年、成年、青年/中年/老年、适龄劳动力等） */
    private void RenderAgeTags(int age, String sex, int retireAt) {
        // Conditions overlap, so one age yields several tags; a male aged 30 gets 已成年, 适龄劳动力 and
        // 青年, which makes three tags and two rows.
        List<String[]> tags = new ArrayList<>(); // [文本, 颜色hex]
        if (age < 18) tags.add(new String[]{"未成年人（< 18 岁）", "#F59E0B"});
        if (age >= 18) tags.add(new String[]{"已成年（≥ 18 岁）", "#10B981"});
        if (age >= retireAt) tags.add(new String[]{"已达到退休年龄（≥ " + retireAt + " 岁）", "#6366F1"});
        if ("男".equals(sex) && age >= 18 && age < 60) tags.add(new String[]{"适龄劳动力（18-59 岁，男）", "#0EA5E9"});
        if ("女".equals(sex) && age >= 18 && age < 55) tags.add(new String[]{"适龄劳动力（18-54 岁，女）", "#0EA5E9"});
        if (age <= 6) tags.add(new String[]{"儿童（0-6 岁）", "#22C55E"});
        if (age >= 7 && age <= 17) tags.add(new String[]{"少年（7-17 岁）", "#14B8A6"});
        if (age >= 18 && age <= 40) tags.add(new String[]{"青年（18-40 岁）", "#06B6D4"});
        if (age >= 41 && age <= 65) tags.add(new String[]{"中年（41-65 岁）", "#8B5CF6"});
        if (age > 65) tags.add(new String[]{"老年（> 65 岁）", "#EF4444"});

        // Clearing again keeps repeated calls from stacking rows.
        ageTags.removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        int gap = (int) (3 * dp);
        // 每行放两个标签
        for (int i = 0; i < tags.size(); i += 2) {
            // Tags go two to a row. With an odd count the last row holds one tag, and its weight
            // of 1 makes it span the whole row.
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = i; j < Math.min(i + 2, tags.size()); j++) {
                TextView tv = new TextView(this);
                tv.setText(tags.get(j)[0]);
                tv.setTextColor(0xFFFFFFFF);
                tv.setTextSize(10f);
                tv.setSingleLine(true);
                tv.setGravity(android.view.Gravity.CENTER);
                tv.setPadding(gap * 3, gap, gap * 3, gap);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.parseColor(tags.get(j)[1]));
                bg.setCornerRadius(14f * dp);
                tv.setBackground(bg);
                // A width of 0 with weight 1 splits the row evenly between the two tags, whatever
                // their text length.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                lp.setMargins(0, (int) (4 * dp), (int) (6 * dp), 0);
                row.addView(tv, lp);
            }
            ageTags.addView(row);
        }
    }

    /** 精确年龄（按生日是否已过） */
    private int ComputeAge(Calendar birth, Calendar today) {
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int m = today.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // The year difference is reduced by one when this year's birthday has not yet come. For
        // example, a birthday in month 5 on day 20, checked 24 years later on month 5 day 19,
        // gives 24 - 1 = 23.
        if (m < 0 || (m == 0 && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        // Clamped so that a birth later this year can never give a negative age.
        return Math.max(age, 0);
    }

    /** 校验码校验 */
    private boolean IsValidCheckCode(String id) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The caller has already checked that the first 17 characters are digits, so char
            // minus '0' is the digit value.
            sum += (id.charAt(i) - '0') * WEIGHT_FACTOR[i];
        }
        // A weighted sum mod 11 gives an index from 0 to 10 into CHECK_CODE_MAP. The final
        // character is compared case-insensitively, so index 2 expects 'X'.
        char expected = CHECK_CODE_MAP[sum % 11];
        return expected == Character.toUpperCase(id.charAt(17));
    }

    private String GetZodiac(int year) {
        String[] zodiacs = {"猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊"};
        // year % 12 indexes a table that starts at 猴, so a year divisible by 12 maps to 猴.
        return zodiacs[year % 12];
    }

    private String GetConstellation(int month, int day) {
        // Month and day are packed as month*100+day so that ranges compare as integers: month 3
        // day 21 becomes 321, which is 白羊座.
        int d = month * 100 + day;
        if (d >= 120 && d <= 218) return "水瓶座";
        if (d >= 219 && d <= 320) return "双鱼座";
        if (d >= 321 && d <= 419) return "白羊座";
        if (d >= 420 && d <= 520) return "金牛座";
        if (d >= 521 && d <= 621) return "双子座";
        if (d >= 622 && d <= 722) return "巨蟹座";
        if (d >= 723 && d <= 822) return "狮子座";
        if (d >= 823 && d <= 922) return "处女座";
        if (d >= 923 && d <= 1023) return "天秤座";
        if (d >= 1024 && d <= 1122) return "天蝎座";
        if (d >= 1123 && d <= 1221) return "射手座";
        // Anything not matched above, meaning 1222 to 1231 and 101 to 119, falls through to 摩羯座.
        return "摩羯座";
    }

    // ---------- 按出生日期计算年龄与退休 ----------

    /**
     * 宽松解析出生日期，容忍常见写法：1985 / 1985-03 / 1985-03-12、年/月/斜杠/点分隔。
     * 不能晚于今天；返回 {year, month, day} 缺省项=0，失败返回 null。
     */
    private int[] ParseLooseBirth(String raw) {
        // Null is treated as empty input, which then fails the pattern and returns null.
        if (raw == null) raw = "";
        String s = raw.trim()
                .replace("年", "-").replace("月", "-").replace("日", "")
                .replace("/", "-").replace(".", "-");
        // Repeated separators collapse and a trailing one is dropped. For example, "1985年3月"
        // becomes "1985-3-" and then "1985-3".
        s = s.replaceAll("-+", "-").replaceAll("-$", "");
        // A four-digit year is required, with optional one- or two-digit month and day; a day
        // without a month cannot match.
        if (!s.matches("\\d{4}(-\\d{1,2})?(-\\d{1,2})?")) return null;

        String[] parts = s.split("-");
        int year = Integer.parseInt(parts[0]);
        int month = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        int day = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        // A missing month or day is kept as 0, so range checks apply only to parts that were
        // given.
        if (month != 0 && (month < 1 || month > 12)) return null;
        if (day != 0 && (day < 1 || day > 31)) return null;

        // 用 Calendar 校验真实性（如 2 月 30 日非法）
        Calendar c = Calendar.getInstance();
        // Missing parts default to January and day 1, so the date checked is the earliest in the
        // stated range.
        c.set(year, month == 0 ? 0 : month - 1, day == 0 ? 1 : day, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Lenient rollover is detected as in Parse, but only for the parts actually supplied.
        if (c.get(Calendar.YEAR) != year
                || (month != 0 && c.get(Calendar.MONTH) != month - 1)
                || (day != 0 && c.get(Calendar.DAY_OF_MONTH) != day)) {
            return null;
        }
        // Because missing parts default to the earliest date, a bare current year or the current
        // month still passes.
        if (c.after(Calendar.getInstance())) return null; // 不能为未来日期
        return new int[]{year, month, day};
    }

    /** 报告实际计算年龄/退休距离，并标注是否为近似值 */
    private void CalcBirthAge() {
        int[] parsed = ParseLooseBirth(baBirth.getText().toString());
        if (parsed == null) {
            ReApp.showToast("出生日期格式无法识别（不能晚于今天），如 1985、1985-03、1985-03-12",
                    ToastType.Info);
            return;
        }
        int y = parsed[0], m = parsed[1], d = parsed[2];
        // Precision is taken from the most specific part given and drives the estimate, the labels
        // and the "约" prefix.
        String precision = d != 0 ? "day" : (m != 0 ? "month" : "year");
        int retireAt = "男".equals(baGender) ? 60 : 55;
        int retireMonths = retireAt * 12;

        Calendar now = Calendar.getInstance();
        // A year-only birth is assumed to fall in December, which gives the smallest plausible
        // age.
        int birthMonth = m != 0 ? m : 12; // 仅有年份时按当年 12 月估算
        // This counts whole months of age. For example, a birth in month 3 day 12, checked 30
        // years later on month 3 day 10, gives 360 + 0 = 360, and the day rule below makes it 359.
        int months = (now.get(Calendar.YEAR) - y) * 12 + (now.get(Calendar.MONTH) + 1 - birthMonth);
        if ("day".equals(precision) && now.get(Calendar.DAY_OF_MONTH) < d) months -= 1; // 按日精确：未到生日扣一个月
        // Clamped so that a December guess in the current year cannot go negative.
        if (months < 0) months = 0;

        // Continuing the example, 359 / 12 = 29. For a male, 720 - 359 = 361 months, which shows
        // as "还有 30 年 1 个月".
        int ageYears = months / 12;                       // 实际周岁
        int diffMonths = retireMonths - months;
        int absM = Math.abs(diffMonths);
        String diffY = String.valueOf(absM / 12);
        // The month suffix is omitted when the difference is a whole number of years.
        String diffM = (absM % 12) > 0 ? " " + (absM % 12) + " 个月" : "";
        String diffText;
        if (diffMonths > 0) diffText = "还有 " + diffY + " 年" + diffM;
        else if (diffMonths == 0) diffText = "今年到达退休年龄";
        else diffText = "已超过 " + diffY + " 年" + diffM;

        // The retirement year is the birth year plus the threshold; the month is shown only when
        // it is known, and the day is never shown.
        int retireY = y + retireAt;
        String retireDateStr = !"year".equals(precision)
                ? retireY + "年" + String.format("%02d", m) + "月"
                : retireY + "年";
        boolean approx = !"day".equals(precision);

        baAge.setText((approx ? "约" : "") + ageYears + " 岁");
        baRetireDiff.setText(diffText);
        // Green while retirement is still ahead; red once it has been reached or passed.
        baRetireDiff.setTextColor(diffMonths > 0 ? 0xFF059669 : 0xFFDC2626);
        baRetireDate.setText("预计退休：" + retireDateStr);
        String precLabel = precision.equals("day") ? "按完整出生日期精确计算"
                : precision.equals("month") ? "仅出生年月，按当月 1 日估算" : "仅出生年份，按当年 12 月估算（实际年龄可能略小）";
        String birthStr = "day".equals(precision) ? String.format("%d-%02d-%02d", y, m, d)
                : "month".equals(precision) ? String.format("%d-%02d", y, m) : String.valueOf(y);
        baNote.setText("出生日期 " + birthStr + "（" + precLabel + "）；退休按" + ("男".equals(baGender) ? "男 60" : "女 55") + "周岁计算。");
        // The result block stays hidden until the first successful calculation, and the reset
        // button hides it again.
        baResult.setVisibility(View.VISIBLE);
    }
}
