package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the backend's similar-case search, Constant.SearchSimilarCase (GET
 * http://IP:8001/query4search?query_text=TEXT), over a small case data set that the server ships
 * (cases.json beside this class on the class path, from stubs/server/resources): each case is a
 * Precedent {content, summary}, its content "case name\ncourt, case number, date\n\nthe judgment"
 * as ScanKnowledgeActivity reads it.
 * <p>
 * Reply: JSON array of the cases that share words with the query text, best first, at most
 * {@link #TOP}; [] when none does.
 */
public class Cases {

    public static final int TOP = 5;

    private final JSONArray cases;

    Cases(StandInServer server) {
        try (InputStream in = Cases.class.getResourceAsStream("cases.json")) {
            if (in == null) throw new IllegalStateException("cases.json is not on the class path (stubs/server/resources)");
            cases = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.route("/query4search", this::search);
    }

    private Reply search(Req req) {
        String q = req.param("query_text", "");
        List<Object[]> scored = new ArrayList<>();
        for (int i = 0; i < cases.size(); i++) {
            JSONObject c = cases.getJSONObject(i);
            double s = Llm.overlap(q, c.getString("content") + c.getString("summary"));
            if (s > 0) scored.add(new Object[]{s, c});
        }
        scored.sort(Comparator.comparingDouble(o -> -(double) o[0]));
        JSONArray out = new JSONArray();
        for (int i = 0; i < scored.size() && i < TOP; i++) out.add(scored.get(i)[1]);
        return Reply.json(out.toJSONString());
    }
}
