/*
 * Looks up postal codes in an offline area library held by ChinaAreaHelper. Loading starts when
 * the screen is built. A search made before loading finishes waits for the load and then runs
 * itself again. Matches are copied into the shared results list, which the inner adapter reads for
 * each row, so the list, the status text and notifyDataSetChanged have to change together. Tapping
 * a row puts that area's zipCode on the system clipboard.
 */
package com.selvenex.crosscursor.Activity.Function.Query;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.List;

public class PostcodeQueryActivity extends BaseActivity {
    /**
     * Upper bound passed to ChinaAreaHelper.Search with each keyword, which keeps the ListView to
     * a bounded number of rows.
     */
    private static final int MAX_RESULTS = 80; // 结果上限
    private EditText queryInput;
    private TextView statusTv;
    private ListView listView;
    private final PostcodeAdapter adapter = new PostcodeAdapter();
    /**
     * Backing list shared by the adapter, the row click handler and Search. ListView positions
     * index straight into it.
     */
    private final List<ChinaAreaHelper.Area> results = new ArrayList<>();

    public PostcodeQueryActivity() {
        super("邮编查询");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_postcode_query;
    }

    @Override
    protected void initChildView() {
        queryInput = findViewById(R.id.pcl_query_input);
        statusTv = findViewById(R.id.pcl_status_tv);
        listView = findViewById(R.id.pcl_result_lv);
        listView.setAdapter(adapter);

        findViewById(R.id.pcl_search_btn).setOnClickListener(v -> Search());
        // Reset empties both the input and the results and restores the default status text. The
        // notify call is what makes the ListView drop the old rows.
        findViewById(R.id.pcl_reset_btn).setOnClickListener(v -> {
            queryInput.setText("");
            results.clear();
            statusTv.setText("基于离线行政区划邮编库查询");
            adapter.notifyDataSetChanged();
        });

        // 输入法动作键触发查询
        queryInput.setOnEditorActionListener((v, actionId, event) -> {
            // Any editor action runs the search, whatever its actionId. Returning true consumes
            // the event.
            Search();
            return true;
        });

        // 点击结果行复制该邮编到剪贴板
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position comes from the ListView, which mirrors results through the adapter, so
            // the index matches the list as last notified.
            ChinaAreaHelper.Area a = results.get(position);
            // A failed copy, such as a missing clipboard service causing a null dereference, is
            // reported by a toast instead of crashing the screen.
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("zipcode", a.zipCode));
                ReApp.showToast("已复制邮编：" + a.zipCode, ToastType.Suc);
            } catch (Exception e) {
                ReApp.showToast("复制失败", ToastType.Err);
            }
        });

        // 预先加载离线邮编库
        pro_bar.setVisibility(View.VISIBLE);
        // Starting the load here means the first search usually finds the library ready. Only a
        // failure is reported; success just hides the progress bar.
        ChinaAreaHelper.Load(this, ok -> {
            pro_bar.setVisibility(View.GONE);
            if (!ok) ReApp.showToast("邮编库加载失败", ToastType.Err);
        });
    }

    // 按输入的关键字（地名/区划代码/邮编）检索离线邮编库并展示
    private void Search() {
        String kw = queryInput.getText().toString().trim();
        if (kw.isEmpty()) {
            ReApp.showToast("请输入地区名、行政区划代码或邮编", ToastType.Info);
            return;
        }
        // When the library is not ready, Search defers itself: it starts a load and returns, and
        // the callback calls Search again. That second call rereads the input box, so it uses
        // whatever text is there once loading ends.
        if (!ChinaAreaHelper.IsLoaded()) {
            statusTv.setText("正在加载离线邮编库，请稍候...");
            pro_bar.setVisibility(View.VISIBLE);
            ChinaAreaHelper.Load(this, ok -> {
                pro_bar.setVisibility(View.GONE);
                if (ok) Search(); // 加载好后立刻执行查询
                else statusTv.setText("邮编库加载失败");
            });
            return;
        }
        // Clearing before addAll makes each search replace the previous rows instead of appending
        // to them.
        results.clear();
        results.addAll(ChinaAreaHelper.Search(kw, MAX_RESULTS));
        // For example, 3 matches give "共找到 3 条结果，点击可复制邮编", and no matches echo the trimmed keyword
        // back in the message.
        statusTv.setText(results.isEmpty() ? String.format("未找到与“%s”匹配的邮编记录", kw) : String.format("共找到 %d 条结果，点击可复制邮编", results.size()));
        adapter.notifyDataSetChanged();
        if (results.isEmpty()) ReApp.showToast("未找到匹配的邮编记录", ToastType.Info);
    }

    @Override
    protected void onEventBusArrived(Object event) {
    }

    // 邮编结果适配器：每行展示 省 市 区 / 行政区划代码 | 邮编
    private class PostcodeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PostcodeQueryActivity.this).inflate(R.layout.list_item_postcode, parent, false);
            }
            ChinaAreaHelper.Area a = results.get(position);

            // 拼接 省/市/区(县) 层级名称
            StringBuilder nameSb = new StringBuilder();
            // The city is skipped when it repeats the province or is the placeholder 市辖区 or 县. The
            // name is skipped when the text already contains it as a substring. For example,
            // province 北京市, city 北京市 and name 东城区 give "北京市 东城区".
            if (a.province != null) nameSb.append(a.province);
            if (a.city != null && !a.city.equals(a.province) && !"市辖区".equals(a.city) && !"县".equals(a.city)) {
                nameSb.append(" ").append(a.city);
            }
            if (a.name != null && !nameSb.toString().contains(a.name)) {
                nameSb.append(" ").append(a.name);
            }
            ((TextView) convertView.findViewById(R.id.pcl_row_name)).setText(nameSb.toString());
            ((TextView) convertView.findViewById(R.id.pcl_row_code)).setText("区划代码 " + a.code);
            ((TextView) convertView.findViewById(R.id.pcl_row_zip)).setText(a.zipCode);
            return convertView;
        }
    }
}
