/*
 * Shows the list of available document templates. It uses the cached copy from EBDDataManager when
 * that is present and fresh, and otherwise fetches the list from the server and refreshes the
 * cache. The search box filters the full list by name through filterData, and each history chip
 * fills the search box, which runs the same filter. Tapping a row opens DynamicFormActivity with
 * the row's id, name and data structure.
 */
package com.selvenex.crosscursor.Activity.PracticalFunctions;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Bean.EBD.EBDDocInfo;
import com.selvenex.crosscursor.Bean.Law.SearchHistory;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.EBDDataManager;
import com.selvenex.crosscursor.Helper.HistoryUtils;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.SearchBar.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class EBDDocActivity extends BaseActivity {
    protected int getLayoutId() {return R.layout.activity_ebddoc;}
    private TextView no_file_tip_tv;
    /**
     * The full, unfiltered list. filterData always filters from this, while the adapter holds the
     * shown subset.
     */
    private List<EBDDocInfo> datas = new ArrayList<>();

    public EBDDocActivity() {
        super("可用文书");
    }

    @Override
    protected void initChildView() {
        xlsv = findViewById(R.id.ebd_lsv);

        no_file_tip_tv = findViewById(R.id.no_file_tip_tv);

        ClearEditText law_search = findViewById(R.id.law_search_ed);
        law_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is skipped until xadapter is set.
                if (xadapter != null) filterData(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 动态创建历史记录 TextView 并添加到 LinearLayout 中
        LinearLayout historyContainer = findViewById(R.id.history_container);
        historyContainer.removeAllViews(); // 清空原有的视图

        // Each history entry returned for category "ebd" becomes a tappable chip.
        for (SearchHistory history : HistoryUtils.getSearchHistoryByCategory(EBDDocActivity.this, "ebd", 6)) {
            TextView historyTextView = new TextView(EBDDocActivity.this);
            historyTextView.setText(history.name);
            historyTextView.setTextSize(12);
            historyTextView.setPadding(15, 15, 15, 15);
            historyTextView.setBackgroundResource(R.drawable.bg_cover_white_radius);
            historyTextView.setTextColor(getResources().getColor(R.color.gray));
            historyTextView.setClickable(true);
            historyTextView.setFocusable(true);

            // 设置 LayoutParams
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 5, 0, 5);  // 设置上下间距
            historyTextView.setLayoutParams(params);

            // Setting the text fires the search box watcher, so a tap also filters the list.
            historyTextView.setOnClickListener(v -> {
                law_search.setText(history.name);
            });

            // 将 TextView 添加到 LinearLayout
            historyContainer.addView(historyTextView);
        }

        pro_bar.setVisibility(View.VISIBLE);
        List<EBDDocInfo> cachedData = EBDDataManager.getEBDData();

        // 如果缓存存在且未过期则直接使用；否则发起网络请求
        if (!cachedData.isEmpty() && EBDDataManager.isCacheFresh()) {
            pro_bar.setVisibility(View.GONE);
            bindDocList(cachedData);
        } else {
            // initChildView already runs on the UI thread, so this runnable runs at once.
            runOnUiThread(() -> {
                Encapsulation.MyHttp(Constant.GetEBDData, new String[]{"isJson"}, new HttpIF() {
                    @Override
                    public void onSuc(int status, String data) {
                        pro_bar.setVisibility(View.GONE);
                        ReApp.debug(data);
                        // 更新缓存
                        EBDDataManager.setEBDData(data);
                        // The same raw text goes into the cache and into parsing; bindDocList
                        // accepts a null result.
                        bindDocList(Encapsulation.parseJSONArray(data, EBDDocInfo.class));
                    }

                    @Override
                    public void onErr(String msg) {
                        pro_bar.setVisibility(View.GONE);
                        ReApp.showToast("数据获取失败", ToastType.Err);
                    }
                });
            });
        }
    }

    private void bindDocList(List<EBDDocInfo> list) {
        // A null list becomes empty, so neither filterData nor the adapter sees null.
        datas = (list == null) ? new ArrayList<>() : list;
        this.xadapter = new GEListAdapter( datas, "EBDDocInfo");
        xlsv.setAdapter(xadapter);
        xlsv.setOnItemClickListener((parent, view, position, id) -> {
            EBDDocInfo doc = (EBDDocInfo) xadapter.getItem(position); // the row shown, also when filtered
            Object[] params = {
                    "id", doc.getId()+"",
                    "name", doc.getName(),
                    "data_structure", doc.getData_structure()
            };
            // Extras are given as alternating key/value pairs, read back by DynamicFormActivity
            // under the same keys.
            Encapsulation.MyIntentPutExtra(DynamicFormActivity.class, params);
        });
    }

    /**
     * Case-sensitive substring match on the name over the full list; an empty key restores
     * everything. Example: key "ab" keeps "xaby" but not "AB". The no-result tip is shown whenever
     * the result is empty, even when the key is empty.
     */
    private void filterData(String key) {
        List<EBDDocInfo> filteredList = new ArrayList<>();
        if (key.isEmpty()) {
            filteredList.addAll(datas);
            no_file_tip_tv.setVisibility(View.GONE);
        } else {
            for (EBDDocInfo document : datas) {
                if (document.getName().contains(key)) {
                    filteredList.add(document);
                }
            }
        }
        xadapter.updateDatas(filteredList);

        if (filteredList.isEmpty()) no_file_tip_tv.setVisibility(View.VISIBLE);
        else no_file_tip_tv.setVisibility(View.GONE);
    }

    @Override
    protected void onEventBusArrived(Object message) {}
}
