/*
 * Computes the amounts for a work-injury arbitration claim from a form map and fills a Word
 * template with them. calculateWorkInjureInfo reads the form through the typed getters and derives
 * gender and birth date from the ID number. It looks up month counts by injury level and builds
 * claim and breakdown texts in one of two variants, chosen by level and contract status. It
 * returns a map whose keys match the {key} placeholders that fillTemplate replaces before saving
 * to Downloads and opening the file. The year-based wage table feeds adjustMySalary and
 * getSelfCareDayCost, always for the year before the device's current date.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.os.Environment;

import com.selvenex.crosscursor.Encapsulation.Encapsulation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Holds only static members and no instance state, so every method can be called in any order.
 */
public class WorkInjuryHelper {

    public static final double FOOD_DAY_COST = 40;      // 每日伙食补助 元/天
    public static final double NUTRITION_DAY_COST = 40; // 每日营养费 元/天
    public static final double NURSING_CARE_DAY_COST = 120;// 每日护理费 元/天
    public static final double MINIMUM_WAGE = 2100; // 最低工资标准 元/月

    // 根据身份证号码转换 → {"gender":"男","birthDate":"1990年05月03日"}
    public static Map<String, String> parseIdCard(String idCard) {
        // The result holds either a single "error" entry or both "gender" and "birthDate", never a
        // mix. For example, characters 7-14 of "19900503" become "1990年05月03日".
        Map<String, String> result = new HashMap<>();

        // Only the length is checked, so the date digits are copied as they are without
        // validation.
        if (idCard == null || idCard.length() != 18) {
            result.put("error", "身份证号长度错误");
            return result;
        }
        // 提取出生日期
        String birthDateStr = idCard.substring(6, 10) + "年" + idCard.substring(10, 12) + "月" + idCard.substring(12, 14) + "日";
        // 提取性别码
        char genderCode = idCard.charAt(16);
        // The 17th character decides gender, odd meaning 男: '3' gives 男 and '4' gives 女. A
        // non-digit makes getNumericValue return -1, whose remainder is -1, so it yields 女.
        String gender = Character.getNumericValue(genderCode) % 2 == 1 ? "男" : "女";
        // 将结果存入Map
        result.put("gender", gender);
        result.put("birthDate", birthDateStr);

        return result;
    }

    // 将本人工资限定在上一年度月平均工资的60%到300%之间
    public static double adjustMySalary(double mySalary) {
        // Clamps the salary into [60%, 300%] of last year's monthly average. With the default
        // table value 7518 the range is 4510.8 to 22554, so 3000 becomes 4510.8.
        double curAverageSalary;
        // Depends on the device clock, so the same input can give a different cap after a year
        // change.
        int lastYear = LocalDate.now().getYear() - 1; // 上一年
        curAverageSalary = getAverageSalaryByYear(lastYear); // 上一年度月平均工资

        double maxSalary = curAverageSalary * 3;    // 最高工资
        double minSalary = curAverageSalary * 0.6;  // 最低工资

        // A salary exactly at the cap takes this branch unchanged in value; one exactly at the
        // floor is not below it and is also kept.
        if (mySalary >= maxSalary) {
            mySalary = maxSalary;
        } else if (mySalary < minSalary) {
            mySalary = minSalary;
        }
        return mySalary;
    }

    // 根据身份证中的年龄和性别计算就业补助金折扣 → {折扣, 折扣百分数}
    public static double[] getDiscountById(String idNumber) {
        // No length check is done here. A short ID throws StringIndexOutOfBoundsException,
        // non-digits throw NumberFormatException, and an impossible date makes LocalDate.of throw.
        // calculateWorkInjureInfo calls this for every form, so such an ID aborts the whole
        // calculation, unlike parseIdCard's error entry.
        int birthYear = Integer.parseInt(idNumber.substring(6, 10));
        int birthMonth = Integer.parseInt(idNumber.substring(10, 12));
        int birthDay = Integer.parseInt(idNumber.substring(12, 14));
        char genderChar = idNumber.charAt(16);
        LocalDate birthDate = LocalDate.of(birthYear, birthMonth, birthDay);
        LocalDate today = LocalDate.now();
        // Counts only completed years, so someone a day short of a birthday is still a year
        // younger.
        int age = Period.between(birthDate, today).getYears();
        double discount = 0.0;
        double reductionOfDiscount = 0.0;

        // The cutoff is 60 for men and 50 for women, and the second value is always the first
        // times 100. For a man aged 56, diff is 3, giving {0.6, 60}; at 50 the diff of 9 is capped
        // at 5, giving {1.0, 100}; at 59 the result is {0.1, 10}.
        if (Character.getNumericValue(genderChar) % 2 == 1) {
            // 男
            if (age >= 60) {
                discount = 0.0;
                reductionOfDiscount = 0.0;
            } else if (age == 59) {
                discount = 0.1;
                reductionOfDiscount = 10 * discount * 10;
            } else {
                int diff = 59 - age;
                discount = Math.min(diff, 5) * 0.2;
                reductionOfDiscount = Math.min(diff, 5) * 20;
            }
        } else {
            // 女
            if (age >= 50) {
                discount = 0.0;
                reductionOfDiscount = 0.0;
            } else if (age == 49) {
                discount = 0.1;
                reductionOfDiscount = 10 * discount * 10;
            } else {
                int diff = 49 - age;
                discount = Math.min(diff, 5) * 0.2;
                reductionOfDiscount = Math.min(diff, 5) * 20;
            }
        }
        return new double[]{discount, reductionOfDiscount};
    }


    // 根据自理等级计算每日生活护理费
    public static double getSelfCareDayCost(int selfCareLv){
        // Returns a daily amount: last year's monthly average times a rate for the level, divided
        // by 30. With base 7518 and level 1 this is 7518 × 0.3 / 30 = 75.18. Levels other than 1-3
        // give rate 0 and therefore 0.
        double curAverageSalary;
        int lastYear = LocalDate.now().getYear() - 1; // 上一年
        curAverageSalary = getAverageSalaryByYear(lastYear); // 上一年度月平均工资

        double selfCareDayRate;
        double selfCareDayCost;

        switch (selfCareLv){
            case 1:selfCareDayRate = 0.3;break;
            case 2:selfCareDayRate = 0.4;break;
            case 3:selfCareDayRate = 0.5;break;
            default:selfCareDayRate = 0;
        }
        selfCareDayCost = (curAverageSalary * selfCareDayRate) / 30;
        return selfCareDayCost;
    }


    /**
     * 根据工伤等级计算每月伤残津贴
     *
     * @param baseSalary    月工资基数 (元)
     * @param workInjuryGrade 工伤等级 (1-10)
     * @param minimumWage   当地最低工资标准 (元, 低于此值按最低工资计算)
     * @return 每月伤残津贴支付金额 (元)
     */
    public static double getDisabilityAllowanceMonthByWorkInjuryLv(double baseSalary, int workInjuryGrade, double minimumWage) {
        // Grades 1-6 take a percentage of baseSalary; every other grade, including out-of-range
        // values, pays minimumWage directly.
        double calculatedAllowance;

        // 根据工伤等级按对应比例计算
        switch (workInjuryGrade) {
            // Grade 1 with a base of 5000 gives 4500. Grade 6 with 3000 gives 1800, which the
            // final comparison raises to a minimum wage of 2100.
            case 1: calculatedAllowance = baseSalary * 0.90; break;
            case 2: calculatedAllowance = baseSalary * 0.85; break;
            case 3: calculatedAllowance = baseSalary * 0.80; break;
            case 4: calculatedAllowance = baseSalary * 0.75; break;
            case 5: calculatedAllowance = baseSalary * 0.70; break;
            case 6: calculatedAllowance = baseSalary * 0.60; break;
            default:
                // 其他等级按最低工资标准计
                calculatedAllowance = minimumWage;
                break;
        }

        // 保留一位小数
        calculatedAllowance = Math.round(calculatedAllowance * 10.0) / 10.0;

        // 与最低工资比较，取较高值
        return calculatedAllowance < minimumWage ? minimumWage : calculatedAllowance;
    }

    /**
     * 工伤赔偿金计算方法
     * 1-4级，或未解除劳动关系的5-6级：请求保留劳动关系并按月支付伤残津贴
     * 其余情况：请求解除劳动关系，并加计一次性工伤医疗补助金和一次性伤残就业补助金
     */
    public static Map<String, Object> calculateWorkInjureInfo(Map<String, Object> formData) {
        // === 从 formData 中取出所有数据 ===
        String applicantName = getString(formData, "申请人姓名");
        // Missing keys fall back to "", 0 or false through the helper getters, so an absent field
        // silently counts as zero.
        String applicantIdCard = getString(formData, "申请人身份证");
        String applicantAddress = getString(formData, "申请人住址");
        String applicantTel = getString(formData, "申请人电话");
        String applicantNation = getString(formData, "申请人民族");

        String defendantName = getString(formData, "被申请人名称");
        String defendantCreditCode = getString(formData, "被申请人统一社会信用代码");
        String defendantAddress = getString(formData, "被申请人地址");
        String defendantTel = getString(formData, "被申请人电话");
        String defendantLegalRep = getString(formData, "被申请人法定代表人");

        String caseDetails = getString(formData, "案情描述");

        String confirmOrg = getString(formData, "认定工伤的社保局名称");
        String confirmStp1 = getString(formData, "工伤认定日期");
        String workInjuryIdNumber = getString(formData, "工伤认定编号");
        String gradeOrg = getString(formData, "劳动能力鉴定委员会名称");
        String confirmStp2 = getString(formData, "劳动能力等级鉴定日期");
        // The level drives every table lookup below and chooses the claim branch.
        int workInjuryLv = getInt(formData, "工伤认定等级");
        String diabilityLevelIdNumber = getString(formData, "劳动能力等级鉴定书编号");
        String arbitrationCommittee = getString(formData, "仲裁委名称");
        String stpTime = getString(formData, "文书日期");

        double mySalary = getDouble(formData, "本人工资");
        int hospitalizedDayCount = getInt(formData, "住院天数");
        int injuredTimeOff = getInt(formData, "医嘱休息天数");
        int selfCareLv = getInt(formData, "自理等级");
        int injuredCareTimeOff = getInt(formData, "生活护理天数");
        boolean isResolveContract = getBoolean(formData, "是否解除合同");
        double medicalExpenses = getDouble(formData, "医疗费");
        double assistiveDeviceExpenses = getDouble(formData, "辅助器具费");
        double transportationExpenses = getDouble(formData, "交通费");
        double appraisalExpenses = getDouble(formData, "鉴定费");
        double avgSalary = getDouble(formData, "所在省年度省平工资");
        double myNursingExpenses = getDouble(formData, "住院期间每日护理费");
        double foodSubsidy = getDouble(formData, "每日伙食补助费");
        double nutritionExpenses = getDouble(formData, "每日营养费");
        double minimumWage = getDouble(formData, "所在省最低工资标准");

        // === 结果Map ===
        Map<String, Object> mappedData = new HashMap<>();

        // === 计算逻辑 START ===
        // 身份信息处理
        Map<String, String> parseIdCardMap = parseIdCard(applicantIdCard);
        // When parseIdCard reports an error these two are null; fillTemplate writes null values as
        // empty text.
        String applicantGender = parseIdCardMap.get("gender");
        String applicantBirthDate = parseIdCardMap.get("birthDate");

        // 生活护理费
        double curSelfCareExpenses = getSelfCareDayCost(selfCareLv); // 每日生活护理费
        // Multiplies the daily care cost by the care days: 75.18 × 30 days = 2255.4.
        curSelfCareExpenses = injuredCareTimeOff * curSelfCareExpenses;
        // Rounds to one decimal through Math.round's long result and division by 10.0.
        curSelfCareExpenses = Math.round(curSelfCareExpenses * 10) / 10.0; // 保留一位小数四舍五入

        // 医疗期间护理费
        StringBuilder nursingExpenseStrBuild = new StringBuilder();
        // Despite its name this is the hospital-nursing total, using the daily rate supplied in
        // the form. For example, 150 × 20 days = 3000.0.
        double curNursingDayCost = hospitalizedDayCount * myNursingExpenses;
        nursingExpenseStrBuild.append("医疗期间护理费：").append(myNursingExpenses).append("(元/天)")
                .append(" × ").append(hospitalizedDayCount).append("(天)").append(" = ").append(curNursingDayCost)
                .append("元；");
        // The care line is omitted when there are no care days. Its daily figure is recomputed
        // unrounded, while the total shown next to it is the rounded value.
        if (injuredCareTimeOff != 0) {
            nursingExpenseStrBuild.append("生活护理费：").append(getSelfCareDayCost(selfCareLv)).append("(元/天)")
                    .append(" × ").append(injuredCareTimeOff).append("(天)").append(" = ").append(curSelfCareExpenses)
                    .append("元；");
        }

        double curFoodSubsidy = foodSubsidy * hospitalizedDayCount; // 伙食补助费
        double curNutritionExpenses = nutritionExpenses * hospitalizedDayCount; // 营养费
        // The claim's single nursing figure combines hospital nursing with self-care.
        double curNursingExpenses = curNursingDayCost + curSelfCareExpenses;  // 护理费
        int curDisabilityAllowanceMonth = getDisabilityMonthByLv(workInjuryLv); // 一次性伤残补助金 月数
        // Level 9 with a salary of 5000 gives 9 × 5000 = 45000.0.
        double curDisabilityAllowance = curDisabilityAllowanceMonth * mySalary;  // 一次性伤残补助金
        int curMedicalSubMonth = getMedicalMonthByLv(workInjuryLv); // 一次性工伤医疗补助金 月数
        double[] curDiscountById = getDiscountById(applicantIdCard); // 按年龄和性别的折扣
        // Uses the provincial average from the form, not the year table.
        double curMedicalSubsidy = curMedicalSubMonth * avgSalary; // 一次性工伤医疗补助金
        double curDiscount = curDiscountById[0]; // 一次性伤残就业补助金折扣
        // The result is a month count for the employment subsidy. At level 7 it is 26 months, so
        // an average of 7000 with discount 1.0 yields 182000.0.
        int workInjury5710Lv = getEmploymentMonthByLv(workInjuryLv);
        double curEmploymentSubsidy = workInjury5710Lv * avgSalary * curDiscount; // 一次性伤残就业补助金
        // Hospital and rest days are converted to months at 30 days each and rounded to one
        // decimal. 60 days gives 2.0, 45 gives 1.5 and 50 gives 1.7.
        double curStopWorkWaitingSalary = Math.round(((hospitalizedDayCount + injuredTimeOff) / 30.0) * 10.0) / 10.0; // 停工留薪期月数 保留一位小数
        double curStopWorkWaitingSalaryExpenses = curStopWorkWaitingSalary * mySalary;
        // Computed for every level but printed only in the branch that keeps the employment
        // relationship.
        double curDisabilityAllowanceMonthByWorkInjuryLv = getDisabilityAllowanceMonthByWorkInjuryLv(mySalary, workInjuryLv, minimumWage);

        double totalRequestedAmount = 0; //最终申请总费用
        String secondClaimString = ""; //最终请求字符串
        String costBreakdown = ""; //费用明细
        String firstClaimString = "";

        // 获取赔偿字符串 赔偿总钱数
        if ((workInjuryLv >= 1 && workInjuryLv <= 4) || ((workInjuryLv == 5 || workInjuryLv == 6) && !isResolveContract)) {
            // 1-4级 或 未解除劳动合同的5-6级：保留劳动关系，按月支付伤残津贴
            firstClaimString = "请求裁决确认申请人保留劳动关系，退出工作岗位，由被申请人按月支付申请人的伤残津贴"
                    + curDisabilityAllowanceMonthByWorkInjuryLv + "元，并按照规定为其缴纳相应社会保险费；";

            // 逐项拼接申请金额
            StringBuilder secondClaim = new StringBuilder();
            // Taken for levels 1-4 always and for levels 5-6 unless the contract is ended. Levels
            // 7-10, or any out-of-range level such as 0, go to the other branch.
            secondClaim.append("请求裁决被申请人向申请人一次性支付以下费用：");
            secondClaim.append("医疗费").append(medicalExpenses).append("元");
            secondClaim.append("、护理费").append(curNursingExpenses).append("元");
            secondClaim.append("、伙食补助费").append(curFoodSubsidy).append("元");
            secondClaim.append("、营养费").append(curNutritionExpenses).append("元");
            secondClaim.append("、交通费、食宿费").append(transportationExpenses).append("元");
            secondClaim.append("、一次性伤残补助金").append(curDisabilityAllowance).append("元");
            secondClaim.append("、停工留薪期待遇").append(curStopWorkWaitingSalaryExpenses).append("元");
            secondClaim.append("、工伤鉴定费及鉴定检测费").append(appraisalExpenses).append("元");
            // The device fee is listed only when positive, but it is always added to the total,
            // where zero contributes nothing.
            if (assistiveDeviceExpenses > 0) {
                secondClaim.append("、辅助器具费").append(assistiveDeviceExpenses).append("元");
            }

            // 总额统计
            totalRequestedAmount = medicalExpenses + assistiveDeviceExpenses + curNursingExpenses + curFoodSubsidy + curNutritionExpenses + transportationExpenses + curDisabilityAllowance + curStopWorkWaitingSalaryExpenses + appraisalExpenses;
            // Doubles print through Double.toString, so 45000 shows as "45000.0", and values of
            // 10,000,000 or more use E notation.
            secondClaim.append("。共计：").append(totalRequestedAmount).append("元(具体详见赔偿清单)。");
            secondClaimString = secondClaim.toString();

            // 赔偿总费用详细解释
            StringBuilder costCalBuild = new StringBuilder();
            // The breakdown starts with the medical line without a number prefix; numbering begins
            // at "2、". The nursing text, with its optional care line, forms item 2.
            costCalBuild.append("医疗费：").append(medicalExpenses).append("元；").append("\n2、").append(nursingExpenseStrBuild)
                    .append("\n3、伙食补助费：").append(foodSubsidy).append("(元/天)×").append(hospitalizedDayCount).append("(天) = ").append(curFoodSubsidy).append("(元)；")
                    .append("\n4、营养费：").append(nutritionExpenses).append("(元/天)×").append(hospitalizedDayCount).append("(天) = ").append(curNutritionExpenses).append("(元)；")
                    .append("\n5、交通费、食宿费：").append(transportationExpenses).append("元；")
                    .append("\n6、一次性伤残补助金：").append(mySalary).append("(元/月)×").append(curDisabilityAllowanceMonth).append("(月) = ").append(curDisabilityAllowance).append("(元)；")
                    .append("\n7、停工留薪期待遇：").append(mySalary).append("(元/月)×").append(curStopWorkWaitingSalary).append("(月) = ").append(curStopWorkWaitingSalaryExpenses).append("(元)；")
                    .append("\n8、工伤鉴定费及鉴定检测费：").append(appraisalExpenses).append("元");
            // 辅助器具费为0则不显示
            if (assistiveDeviceExpenses > 0) {
                // This branch has eight numbered items, so the device fee becomes item 9.
                costCalBuild.append("；\n9、辅助器具费：").append(assistiveDeviceExpenses).append("元");
            }
            costBreakdown = costCalBuild.toString();

        } else {
            // 其余情况：解除劳动关系

            // 逐项拼接申请金额
            StringBuilder secondClaim = new StringBuilder();
            secondClaim.append("请求裁决被申请人向申请人一次性支付以下费用：");
            secondClaim.append("医疗费").append(medicalExpenses).append("元");
            secondClaim.append("、护理费").append(curNursingExpenses).append("元");
            secondClaim.append("、伙食补助费").append(curFoodSubsidy).append("元");
            secondClaim.append("、营养费").append(curNutritionExpenses).append("元");
            secondClaim.append("、交通费、食宿费").append(transportationExpenses).append("元");
            secondClaim.append("、一次性伤残补助金").append(curDisabilityAllowance).append("元");
            secondClaim.append("、一次性工伤医疗补助金").append(curMedicalSubsidy).append("元");
            secondClaim.append("、一次性伤残就业补助金").append(curEmploymentSubsidy).append("元");
            secondClaim.append("、停工留薪期待遇").append(curStopWorkWaitingSalaryExpenses).append("元");
            secondClaim.append("、工伤鉴定费及鉴定检测费").append(appraisalExpenses).append("元");
            if (assistiveDeviceExpenses > 0) {
                secondClaim.append("、辅助器具费").append(assistiveDeviceExpenses).append("元");
            }
            // Unlike the other branch, this total adds the one-time medical subsidy and the
            // employment subsidy.
            totalRequestedAmount = medicalExpenses + assistiveDeviceExpenses + curNursingExpenses + curFoodSubsidy + curNutritionExpenses + transportationExpenses + curDisabilityAllowance + curStopWorkWaitingSalaryExpenses + appraisalExpenses + curMedicalSubsidy + curEmploymentSubsidy;
            secondClaim.append("。共计：").append(totalRequestedAmount).append("元(具体详见赔偿清单)。");
            secondClaimString = secondClaim.toString();

            // 赔偿总费用详细解释
            StringBuilder costCalBuild = new StringBuilder();
            // In this branch the items run to 10, or to 11 with a device fee. The employment line
            // prints the percentage from getDiscountById, for example "100.0%".
            costCalBuild.append("医疗费：").append(medicalExpenses).append("元；").append("\n2、").append(nursingExpenseStrBuild)
                    .append("\n3、伙食补助费：").append(foodSubsidy).append("(元/天)×").append(hospitalizedDayCount).append("(天) = ").append(curFoodSubsidy).append("(元)；")
                    .append("\n4、营养费：").append(nutritionExpenses).append("(元/天)×").append(hospitalizedDayCount).append("(天) = ").append(curNutritionExpenses).append("(元)；")
                    .append("\n5、交通费、食宿费：").append(transportationExpenses).append("元；")
                    .append("\n6、一次性伤残补助金：").append(mySalary).append("(元/月)×").append(curDisabilityAllowanceMonth).append("(月) = ").append(curDisabilityAllowance).append("(元)；")
                    .append("\n7、一次性工伤医疗补助金：").append(avgSalary).append("(元/月)×").append(curMedicalSubMonth).append("(月) = ").append(curMedicalSubsidy).append("(元)；")
                    .append("\n8、一次性伤残就业补助金：").append(avgSalary).append("(元/月)×").append(workInjury5710Lv).append("(月)×").append(curDiscountById[1]).append("% = ").append(curEmploymentSubsidy).append("(元)；")
                    .append("\n9、停工留薪期待遇：").append(mySalary).append("(元/月)×").append(curStopWorkWaitingSalary).append("(月) = ").append(curStopWorkWaitingSalaryExpenses).append("(元)；")
                    .append("\n10、工伤鉴定费及鉴定检测费：").append(appraisalExpenses).append("元");
            // 辅助器具费为0则不显示
            if (assistiveDeviceExpenses > 0) {
                costCalBuild.append("；\n11、辅助器具费：").append(assistiveDeviceExpenses).append("元");
            }
            // The first claim here only asks for the relationship to be ended; no monthly
            // allowance is included.
            costBreakdown = costCalBuild.toString();
            // 解除合同
            firstClaimString = "请求裁决确认申请人与被申请人劳动关系解除；";
        }

        // === 返回结果，方便后续 Word 填充使用 ===
        mappedData.put("applicant_name", applicantName);
        // Each key here must appear in the template as {key} for fillTemplate to replace it;
        // values are written with toString.
        mappedData.put("applicant_gender", applicantGender);
        mappedData.put("applicant_nation", applicantNation);
        mappedData.put("applicant_birth", applicantBirthDate);
        mappedData.put("applicant_id", applicantIdCard);
        mappedData.put("applicant_address", applicantAddress);
        mappedData.put("applicant_tel", applicantTel);
        mappedData.put("respondent_name", defendantName);
        mappedData.put("respondent_id", defendantCreditCode);
        mappedData.put("respondent_address", defendantAddress);
        mappedData.put("respondent_legal_representative", defendantLegalRep);
        mappedData.put("respondent_tel", defendantTel);
        mappedData.put("first_claim_str", firstClaimString);
        mappedData.put("second_claim_str", secondClaimString);
        mappedData.put("details", caseDetails);
        mappedData.put("ssb_name",confirmOrg );
        mappedData.put("confirm_stp1", confirmStp1);
        mappedData.put("work_injury_id_number", workInjuryIdNumber);
        mappedData.put("committee_name", gradeOrg);
        mappedData.put("confirm_stp2", confirmStp2);
        // Stored as an Integer, so the template shows a plain number such as "7".
        mappedData.put("work_injury_lv", workInjuryLv);
        mappedData.put("disability_level_id_number", diabilityLevelIdNumber);
        mappedData.put("commission_name", arbitrationCommittee);
        mappedData.put("today_stp", stpTime);
        mappedData.put("cost_breakdown",costBreakdown );
        // Stored as a Double and printed with a trailing ".0" for whole amounts.
        mappedData.put("total", totalRequestedAmount);

        return mappedData;
    }

    private static String getString(Map<String, Object> data, String key) {
        // A missing key or null value gives "", not null.
        Object val = data.get(key);
        return val != null ? val.toString() : "";
    }

    private static int getInt(Map<String, Object> data, String key) {
        Object val = data.get(key);
        // Numbers are truncated, so 3.7 becomes 3. The string "3.0" is not a valid int and throws
        // NumberFormatException.
        if (val instanceof Number) return ((Number) val).intValue();
        if (val != null) return Integer.parseInt(val.toString());
        return 0;
    }

    private static double getDouble(Map<String, Object> data, String key) {
        Object val = data.get(key);
        // Accepts both numeric objects and numeric strings; any other text throws
        // NumberFormatException.
        if (val instanceof Number) return ((Number) val).doubleValue();
        if (val != null) return Double.parseDouble(val.toString());
        return 0;
    }

    private static boolean getBoolean(Map<String, Object> data, String key) {
        Object val = data.get(key);
        // Only the text "true", in any letter case, parses to true; any other string, such as "是",
        // gives false.
        if (val instanceof Boolean) return (Boolean) val;
        if (val != null) return Boolean.parseBoolean(val.toString());
        return false;
    }


    // 入参 assets目录下模板名，生成文档名，用于替换的map
    public static void fillTemplate(Context context, String docName,String docFriendlyName, Map<String, Object> mappedData) throws Exception {

        // The template is read from the app's assets. Try-with-resources closes the stream and
        // document even if writing or opening fails.
        try (InputStream is = context.getAssets().open(docName);
             XWPFDocument document = new XWPFDocument(is)) {

        // 替换段落中的 {key} 占位符
        for (XWPFParagraph p : document.getParagraphs()) {
            // Only body paragraphs are scanned, and each run's first text segment is the only one
            // read and written. A placeholder must therefore sit inside one run outside tables,
            // headers and footers to be replaced.
            List<XWPFRun> runs = p.getRuns();
            for (XWPFRun run : runs) {
                if (run == null) continue;
                String text = run.getText(0);
                if (text != null) {
                    for (Map.Entry<String, Object> entry : mappedData.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (text.contains("{" + key + "}")) {
                            // Replaces every occurrence of that placeholder in the run; null
                            // values become empty text.
                            text = text.replace("{" + key + "}", value == null ? "" : value.toString());
                        }
                    }
                    // The run is rewritten even when nothing matched, which leaves its text
                    // unchanged.
                    run.setText(text, 0);
                }
            }
        }

        // The file name is the friendly name plus a fixed suffix in the public Downloads folder;
        // an existing file of that name is overwritten.
        File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                docFriendlyName + "劳动争议仲裁申请书.docx");

        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            // The document must be fully written and the stream closed before the viewer is asked
            // to open the path.
            document.write(out);
        }
        // 调起WPS打开
        Encapsulation.openWpsDocument(context,outputFile.getPath());
        }
    }

    // 按年份返回职工月平均工资
    public static double getAverageSalaryByYear(int year){
        // Any year other than the two listed falls back to the default, so 2023 returns 7518.
        double avgSalary;
        switch (year) {
            case 2024: avgSalary = 7646;break;
            case 2022: avgSalary = 7076;break;
            default: avgSalary = 7518;break;
        }
        return avgSalary;
    }

    // 根据工伤等级获取一次性伤残补助金对应月数
    public static int getDisabilityMonthByLv(int workInjuryLv){
        // Level 10, like 0 or any out-of-range value, takes the default of 7 months.
        return switch (workInjuryLv) {
            case 1 -> 27;
            case 2 -> 25;
            case 3 -> 23;
            case 4 -> 21;
            case 5 -> 18;
            case 6 -> 16;
            case 7 -> 13;
            case 8 -> 11;
            case 9 -> 9;
            default -> 7;
        };
    }

    // 根据工伤等级获取一次性医疗补助金对应月数
    public static int getMedicalMonthByLv(int workInjuryLv){
        // Levels 1-4 and 10, as well as out-of-range values, all return 4. In practice levels 1-4
        // never reach the branch that uses this value.
        return switch (workInjuryLv) {
            case 5 -> 14;
            case 6 -> 12;
            case 7 -> 10;
            case 8 -> 8;
            case 9 -> 6;
            default -> 4;
        };
    }

    // 根据工伤等级获取伤残就业补助金对应月数
    public static int getEmploymentMonthByLv(int workInjuryLv){
        // Level 10 gives 6, while levels 1-4 and out-of-range values fall to the default of 7.
        return switch(workInjuryLv){
            case 5 -> 60;
            case 6 -> 48;
            case 7 -> 26;
            case 8 -> 18;
            case 9 -> 10;
            case 10 -> 6;
            default -> 7;
        };
    }



}
