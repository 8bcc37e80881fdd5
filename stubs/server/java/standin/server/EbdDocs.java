package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.server.StandInServer.Reply;

/**
 * Stand-in for the backend's structured-document catalogue (Activity/PracticalFunctions:
 * EBDDocActivity, Helper/EBDDataManager), the Constant.java URL GetEBDData: a GET that the app
 * reads as JSON ("isJson") → [{id, name, data_structure}], where data_structure is an EBDData as a
 * JSON string {doc_name, instruction, stp, ebdLevel1Items:[{group_name, summary?, note,
 * group_subitems:[EBDLevel2Item{item_name, summary?, note, alternatives, is_extendable,
 * formItems:[{name, type: Text|Options|Group|CheckBoxs, content, note, children}]}]}]}.
 * The data set ships inline: two small documents that use every field type.
 */
public class EbdDocs {

    static final String COMPLAINT = """
            {"doc_name":"民事起诉状（要素式）","instruction":"请按要素逐项填写，不涉及的可不填。","ebdLevel1Items":[
             {"group_name":"当事人信息","note":"","group_subitems":[
               {"item_name":"原告","is_extendable":true,"formItems":[
                 {"name":"姓名","type":"Text","content":"","note":""},
                 {"name":"身份证号","type":"Text","content":"","note":"18 位"}]},
               {"item_name":"被告","alternatives":[
                 {"item_name":"自然人","formItems":[{"name":"姓名","type":"Text","content":"","note":""}]},
                 {"item_name":"法人（非法人组织）","formItems":[
                   {"name":"名称","type":"Text","content":"","note":""},
                   {"name":"统一社会信用代码","type":"Text","content":"","note":""}]}]}]},
             {"group_name":"诉讼请求","summary":"","note":"简要写明诉讼请求","group_subitems":[
               {"item_name":"本金","formItems":[{"name":"金额（元）","type":"Text","content":"","note":""}]},
               {"item_name":"利息","formItems":[
                 {"name":"主张利息","type":"CheckBoxs","content":"0","children":[
                   {"name":"计算方式","type":"Group","children":[
                     {"name":"按合同约定","type":"Options","content":"1"},
                     {"name":"按 LPR","type":"Options","content":"0","children":[
                       {"name":"起算日","type":"Text","content":"","note":""}]}]}]}]}]},
             {"group_name":"事实与理由","group_subitems":[
               {"item_name":"事实与理由","summary":"","note":"写明合同签订、履行及违约情况"}]}]}
            """;

    static final String ARBITRATION = """
            {"doc_name":"劳动人事争议仲裁申请书","instruction":"请如实填写。","ebdLevel1Items":[
             {"group_name":"申请人","group_subitems":[
               {"item_name":"申请人","formItems":[
                 {"name":"姓名","type":"Text","content":"","note":""},
                 {"name":"联系电话","type":"Text","content":"","note":""}]}]},
             {"group_name":"仲裁请求","summary":"","note":"逐项写明请求","group_subitems":[]}]}
            """;

    EbdDocs(StandInServer server) {
        server.route(StandInServer.API + "Main/GetEBDData", req -> Reply.json(docs()));
    }

    static JSONArray docs() {
        JSONArray out = new JSONArray();
        String[][] docs = {{"民事起诉状（要素式）", COMPLAINT}, {"劳动人事争议仲裁申请书", ARBITRATION}};
        for (int i = 0; i < docs.length; i++) {
            JSONObject o = new JSONObject(true);
            o.put("id", i + 1);
            o.put("name", docs[i][0]);
            o.put("data_structure", JSONObject.parseObject(docs[i][1]).toJSONString());
            out.add(o);
        }
        return out;
    }
}
