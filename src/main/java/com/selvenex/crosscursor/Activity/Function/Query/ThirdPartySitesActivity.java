/*
 * Shows a fixed list of public court, legal and government service websites and opens the tapped
 * one outside the app. BuildSites fills the sites list inside initChildView before the anonymous
 * adapter is attached. The adapter and the click handler both index that same list by position.
 * Rows reuse their views through a Holder kept in each row's tag, so child lookups happen only
 * when a row is first inflated.
 */
package com.selvenex.crosscursor.Activity.Function.Query;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.List;

public class ThirdPartySitesActivity extends BaseActivity {

    public ThirdPartySitesActivity() {
        super("第三方网站");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_third_party_sites;
    }

    @Override
    protected void initChildView() {
        // Filling sites before attaching the adapter means the first layout pass already sees
        // every entry, with no notifyDataSetChanged needed.
        BuildSites();
        ListView listV = findViewById(R.id.ws_list);
        listV.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return sites.size();
            }

            @Override
            public Object getItem(int position) {
                return sites.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // findViewById runs only when a row view is inflated for the first time. A
                // recycled convertView carries its Holder in the tag, so scrolling skips the
                // lookups and only rebinds the data.
                Holder h;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ThirdPartySitesActivity.this).inflate(R.layout.list_item_website, parent, false);
                    h = new Holder();
                    h.icon = convertView.findViewById(R.id.ws_icon);
                    h.name = convertView.findViewById(R.id.ws_name);
                    h.desc = convertView.findViewById(R.id.ws_desc);
                    h.open = convertView.findViewById(R.id.ws_open);
                    convertView.setTag(h);
                } else h = (Holder) convertView.getTag();

                // The Site at this position supplies the drawable id, name and description. Each
                // field is set on every bind, so a recycled row never shows stale text from an
                // earlier position.
                Site s = sites.get(position);
                h.icon.setImageResource(s.iconRes);
                h.name.setText(s.name);
                h.desc.setText(s.desc);
                return convertView;
            }
        });
        // The whole row is the click target. The tapped position maps to the same Site the adapter
        // rendered there.
        listV.setOnItemClickListener((parent, view, position, id) -> OpenInBrowser(sites.get(position)));
    }

    /**
     * Filled only by BuildSites. Although it is declared below initChildView, it is an instance
     * field, so it is initialized during construction, before initChildView can use it.
     */
    private final List<Site> sites = new ArrayList<>();

    // 预设的第三方网站列表
    private void BuildSites() {
        // Clearing first means a repeated call rebuilds the list instead of appending duplicate
        // entries.
        sites.clear();

        // Entries appear in insertion order. Each one holds a display name, a one-line
        // description, a drawable id and the URL to open.
        sites.add(new Site("中国执行信息公开网", "执行案件信息查询", R.drawable.tps_zxgk, "https://zxgk.court.gov.cn/zhzxgk/"));
        sites.add(new Site("人民法院在线服务网", "在线立案、缴费、阅卷", R.drawable.tps_zxfw, "https://zxfw.court.gov.cn/zxfw/#/pagesGrxx/pc/login/index"));
        sites.add(new Site("中国审判流程信息公开网", "案件审判流程查询", R.drawable.tps_splcgk, "https://splcgk.court.gov.cn/gzfwww/"));
        sites.add(new Site("人民法院案例库", "指导性案例和参考案例", R.drawable.tps_rmfyalk, "https://rmfyalk.court.gov.cn/home.html"));
        sites.add(new Site("人民法院调解平台", "在线调解申请", R.drawable.tps_tiaojie, "https://tiaojie.court.gov.cn/"));
        sites.add(new Site("国家法律法规数据库", "法律法规全文检索", R.drawable.tps_flk, "https://flk.npc.gov.cn/index"));
        sites.add(new Site("全国律师执业诚信信息公示平台", "律师执业信息查询", R.drawable.tps_acla, "https://credit.acla.org.cn/"));
        sites.add(new Site("国家企业信用信息公示系统", "企业工商信息查询", R.drawable.tps_gsxt, "https://shiming.gsxt.gov.cn/socialuser-use-rllogin.html"));
        sites.add(new Site("人民法院公告网", "法院公告查询", R.drawable.tps_rmfygg, "https://rmfygg.court.gov.cn/"));
        sites.add(new Site("中华人民共和国最高人民法院", "最高法院官网", R.drawable.tps_court, "https://www.court.gov.cn/index.html"));
        sites.add(new Site("全国标准信息公共服务平台", "国家标准查询", R.drawable.tps_std, "https://std.samr.gov.cn/"));


        sites.add(new Site("国家市场监督管理总局", "市场监管信息", R.drawable.tps_rmfygg, "https://www.samr.gov.cn/"));
        sites.add(new Site("中国裁判文书网", "裁判文书检索", R.drawable.tps_court, "https://wenshu.court.gov.cn"));
        sites.add(new Site("中国商标网", "商标查询、注册", R.drawable.tps_sbj, "https://sbj.cnipa.gov.cn"));
        sites.add(new Site("中国版权保护中心", "著作权登记查询", R.drawable.tps_court, "https://www.ccopyright.com.cn"));
        sites.add(new Site("国家税务总局", "税收政策查询", R.drawable.tps_court, "https://www.chinatax.gov.cn"));
        sites.add(new Site("全国人社政务服务平台", "社保政策、权益记录", R.drawable.tps_court, "http://www.12333.gov.cn"));
        sites.add(new Site("中国国际经济贸易仲裁委员会", "商事仲裁、仲裁规则", R.drawable.tps_court, "http://www.cietac.org.cn"));
        sites.add(new Site("全国企业破产重整案件信息网", "破产重整案件信息", R.drawable.tps_court, "https://pccz.court.gov.cn"));

    }

    private void OpenInBrowser(Site s) {
        try {
            // ACTION_VIEW with a web Uri lets the system pick any installed app that handles such
            // links. Uri.parse does not check the string, so a bad URL surfaces only when
            // startActivity runs.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s.url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ReApp.showToast("未找到可用的浏览器", ToastType.Err);
        } catch (Exception e) {
            // Any other failure is shown with its message run through LlmChatRunner.SafeMsg.
            ReApp.showToast("打开失败：" + LlmChatRunner.SafeMsg(e), ToastType.Err);
        }
    }

    @Override
    protected void onEventBusArrived(Object event) {
    }

    // 第三方网站条目
    private static class Site {
        String name;
        String desc;
        int iconRes;
        String url;

        Site(String name, String desc, int iconRes, String url) {
            this.name = name;
            this.desc = desc;
            this.iconRes = iconRes;
            this.url = url;
        }
    }

    /**
     * Cached child views of one list_item_website row, stored in that row's tag by getView.
     */
    private static class Holder {
        ImageView icon;
        TextView name, desc, open;
    }
}
