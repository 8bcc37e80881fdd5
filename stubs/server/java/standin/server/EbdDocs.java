package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer.Reply;

/**
 * Stand-in for the backend's catalogue of element-style documents (要素式文书): Main/GetEBDData,
 * GET (EBDDataManager) or form POST isJson (EBDDocActivity) → a JSON array of
 * {id, name, data_structure}, data_structure being the document's form (EBDData: doc_name,
 * instruction, ebdLevel1Items[{group_name, note, group_subitems[{item_name, note, formItems[{name,
 * type Text|Options|Group|CheckBoxs, note, children}], alternatives}]}]) as a JSON string. The
 * catalogue is ebd.json beside this class (stubs/server/resources): small documents that use
 * every field type (the agent's document writing and the toolbox's catalogue read them).
 */
final class EbdDocs {
    EbdDocs(StandInServer server) {
        JSONArray docs;
        try (InputStream in = EbdDocs.class.getResourceAsStream("ebd.json")) {
            docs = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("ebd.json is not on the class path (stubs/server/resources)", e);
        }
        for (int i = 0; i < docs.size(); i++) {
            docs.getJSONObject(i).put("data_structure", docs.getJSONObject(i).getJSONObject("data_structure").toJSONString());
        }
        String reply = docs.toJSONString();
        server.route(StandInServer.API + "Main/GetEBDData", req -> Reply.json(reply));
    }
}
