package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.server.StandInServer.Reply;

/**
 * Stand-in for the backend's data endpoints of the calculators and statistics screens
 * (Activity/Calculate: CalculateLPR and LPRInquiry), the Constant.java URLs GetLPRData and
 * GetRelevantData. Both are GETs that the app reads as JSON ("isJson"); the data ships inline.
 * <ul>
 *   <li>GetLPRData → [{date "yyyy-MM-dd", one_year, five_year}], oldest first (the app reverses
 *   it). The rates are plain percent numbers ("3.45"): LPRInquiry appends "%" and CalculateLPR
 *   strips any "%". The rows are the published loan prime rates from the first one of the
 *   reformed LPR (2019-08-20) to 2025-12.</li>
 *   <li>GetRelevantData → {code: 0, data: {average_salary: {year: {region: 元/月}},
 *   income_expenditure: {year: {region: {income, expenditure}}} (per capita, 元/年),
 *   national_disposable_income: {year: 元/年}}}. The national figures are the published ones;
 *   the regional rows are sample figures of the same kind, for the screens to show.</li>
 * </ul>
 */
public class CalcData {

    /** date, one_year, five_year: one row a published LPR, oldest first. */
    static final String LPR_ROWS = """
            2019-08-20 4.25 4.85
            2019-09-20 4.20 4.85
            2019-10-21 4.20 4.85
            2019-11-20 4.15 4.80
            2019-12-20 4.15 4.80
            2020-01-20 4.15 4.80
            2020-02-20 4.05 4.75
            2020-03-20 4.05 4.75
            2020-04-20 3.85 4.65
            2020-05-20 3.85 4.65
            2020-06-22 3.85 4.65
            2020-07-20 3.85 4.65
            2020-08-20 3.85 4.65
            2020-09-21 3.85 4.65
            2020-10-20 3.85 4.65
            2020-11-20 3.85 4.65
            2020-12-21 3.85 4.65
            2021-01-20 3.85 4.65
            2021-02-20 3.85 4.65
            2021-03-22 3.85 4.65
            2021-04-20 3.85 4.65
            2021-05-20 3.85 4.65
            2021-06-21 3.85 4.65
            2021-07-20 3.85 4.65
            2021-08-20 3.85 4.65
            2021-09-22 3.85 4.65
            2021-10-20 3.85 4.65
            2021-11-22 3.85 4.65
            2021-12-20 3.80 4.65
            2022-01-20 3.70 4.60
            2022-02-21 3.70 4.60
            2022-03-21 3.70 4.60
            2022-04-20 3.70 4.60
            2022-05-20 3.70 4.45
            2022-06-20 3.70 4.45
            2022-07-20 3.70 4.45
            2022-08-22 3.65 4.30
            2022-09-20 3.65 4.30
            2022-10-20 3.65 4.30
            2022-11-21 3.65 4.30
            2022-12-20 3.65 4.30
            2023-01-20 3.65 4.30
            2023-02-20 3.65 4.30
            2023-03-20 3.65 4.30
            2023-04-20 3.65 4.30
            2023-05-22 3.65 4.30
            2023-06-20 3.55 4.20
            2023-07-20 3.55 4.20
            2023-08-21 3.45 4.20
            2023-09-20 3.45 4.20
            2023-10-20 3.45 4.20
            2023-11-20 3.45 4.20
            2023-12-20 3.45 4.20
            2024-01-22 3.45 4.20
            2024-02-20 3.45 3.95
            2024-03-20 3.45 3.95
            2024-04-22 3.45 3.95
            2024-05-20 3.45 3.95
            2024-06-20 3.45 3.95
            2024-07-22 3.35 3.85
            2024-08-20 3.35 3.85
            2024-09-20 3.35 3.85
            2024-10-21 3.10 3.60
            2024-11-20 3.10 3.60
            2024-12-20 3.10 3.60
            2025-01-20 3.10 3.60
            2025-02-20 3.10 3.60
            2025-03-20 3.10 3.60
            2025-04-21 3.10 3.60
            2025-05-20 3.00 3.50
            2025-06-20 3.00 3.50
            2025-07-21 3.00 3.50
            2025-08-20 3.00 3.50
            2025-09-22 3.00 3.50
            2025-10-20 3.00 3.50
            2025-11-20 3.00 3.50
            2025-12-22 3.00 3.50
            """;

    /** year region 月平均工资(元/月) */
    static final String SALARY_ROWS = """
            2022 北京 16056
            2022 上海 15245
            2022 广东 9992
            2022 浙江 10304
            2022 四川 8414
            2023 北京 16940
            2023 上海 16021
            2023 广东 10430
            2023 浙江 10821
            2023 四川 8812
            """;

    /** year region 人均可支配收入 人均消费支出 (元/年); 全国 rows are the published ones */
    static final String INCOME_ROWS = """
            2022 全国 36883 24538
            2022 北京 77415 42683
            2022 上海 79610 46045
            2022 广东 47065 32169
            2022 四川 30679 22302
            2023 全国 39218 26796
            2023 北京 81752 47586
            2023 上海 84834 52508
            2023 广东 49327 34083
            2023 四川 32514 24206
            """;

    /** year 全国居民人均可支配收入 (元/年) */
    static final String NATIONAL_ROWS = """
            2019 30733
            2020 32189
            2021 35128
            2022 36883
            2023 39218
            2024 41314
            """;

    CalcData(StandInServer server) {
        String main = StandInServer.API + "Main/";
        server.route(main + "GetLPRData", req -> Reply.json(lpr()));
        server.route(main + "GetRelevantData", req -> Reply.json(relevant()));
    }

    static JSONArray lpr() {
        JSONArray rows = new JSONArray();
        for (String[] f : rows(LPR_ROWS)) {
            JSONObject o = new JSONObject(true);
            o.put("date", f[0]);
            o.put("one_year", f[1]);
            o.put("five_year", f[2]);
            rows.add(o);
        }
        return rows;
    }

    static JSONObject relevant() {
        JSONObject salary = new JSONObject(true);
        for (String[] f : rows(SALARY_ROWS)) {
            year(salary, f[0]).put(f[1], Integer.parseInt(f[2]));
        }
        JSONObject income = new JSONObject(true);
        for (String[] f : rows(INCOME_ROWS)) {
            JSONObject o = new JSONObject(true);
            o.put("income", Integer.parseInt(f[2]));
            o.put("expenditure", Integer.parseInt(f[3]));
            year(income, f[0]).put(f[1], o);
        }
        JSONObject national = new JSONObject(true);
        for (String[] f : rows(NATIONAL_ROWS)) {
            national.put(f[0], Integer.parseInt(f[1]));
        }
        JSONObject data = new JSONObject(true);
        data.put("average_salary", salary);
        data.put("income_expenditure", income);
        data.put("national_disposable_income", national);
        JSONObject reply = new JSONObject(true);
        reply.put("code", 0);
        reply.put("data", data);
        return reply;
    }

    private static JSONObject year(JSONObject byYear, String year) {
        JSONObject o = byYear.getJSONObject(year);
        if (o == null) {
            o = new JSONObject(true);
            byYear.put(year, o);
        }
        return o;
    }

    private static java.util.List<String[]> rows(String text) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isBlank()) out.add(line.trim().split("\\s+"));
        }
        return out;
    }
}
