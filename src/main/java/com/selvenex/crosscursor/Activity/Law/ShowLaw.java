/*
 * Lists law titles with paged loading and a live keyword search that replaces the list while the
 * user types. Three request paths share the adapter and two flags: loadDefaultLaws fills the list
 * on start, searchLawsFromServer runs after a 400 ms pause in typing, and reloadDefaultLaws
 * restores the default list when the search box is cleared. isSearchMode and currentSearchKeyword
 * let late responses from a superseded request be dropped, and paging is turned off while a search
 * is shown. Recent "law" history entries appear as chips that refill the search box, and a toolbar
 * button opens LawSearchActivity.
 */
package com.selvenex.crosscursor.Activity.Law;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Law.LawInfo;
import com.selvenex.crosscursor.Bean.Law.SearchHistory;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.HistoryUtils;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.SearchBar.ClearEditText;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ShowLaw extends BaseActivity {

    /**
     * Holds the default, non-search list. Search results go to the adapter but never replace this
     * list, so its last doc_id stays a valid paging cursor.
     */
    private List<LawInfo> datas = new ArrayList<>();
    /**
     * True from the start of a keyword search until the box is cleared; default-list responses
     * that arrive while it is true are discarded.
     */
    private boolean isSearchMode = false;
    private SmartRefreshLayout law_refreshlayout;
    private TextView no_file_tip_tv;
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingSearchRunnable;
    /**
     * The keyword of the newest search. A search response is applied only if its keyword still
     * equals this value, and clearing the box sets it to null so any search still in flight is
     * ignored.
     */
    private String currentSearchKeyword = null;
    private static final long SEARCH_DEBOUNCE_MS = 400;

    public ShowLaw() {
        super("法规/法条/司法解释");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_show_law;
    }

    @Override
    protected void initChildView() {
        xrlsv = findViewById(R.id.law_lsv);
        no_file_tip_tv = findViewById(R.id.no_file_tip_tv);
        law_refreshlayout = findViewById(R.id.law_refreshlayout);
        // Paging does nothing in search mode. Otherwise the doc_id of the last loaded item is sent
        // as start_at and the next page is appended; an empty list has no cursor, so loading just
        // finishes.
        law_refreshlayout.setOnLoadMoreListener(refreshLayout -> {
            if (isSearchMode) {
                law_refreshlayout.finishLoadMore();
                return;
            }
            if (!datas.isEmpty()) {
                Encapsulation.MyHttp(Constant.ShowhLawTitleMore,
                        new String[]{"start_at", datas.get(datas.size() - 1).getDoc_id() + ""},
                        new String[]{"isJson"}, new HttpIF() {
                            @Override
                            public void onSuc(int data, String pData) {
                                List<LawInfo> tempList = Encapsulation.parseJSONArray(pData, LawInfo.class);
                                datas.addAll(tempList);
                                xradapter.notifyDataSetChanged();
                                // On success, load-more ends after a 2000 ms delay; on failure it
                                // ends at once in a failed state and a toast is shown.
                                law_refreshlayout.finishLoadMore(2000);
                            }

                            @Override
                            public void onErr(String pErr) {
                                law_refreshlayout.finishLoadMore(false);
                                ReApp.showToast("异常 ErrCode:BF4", ToastType.Err);
                            }
                        });
            } else {
                law_refreshlayout.finishLoadMore(2000);
            }
        });
        ClearEditText law_search_ed = findViewById(R.id.law_search_ed);
        law_search_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending search and schedules a new one, so typing
                // "contract law" quickly sends only one request, 400 ms after the last change.
                String keyword = s.toString().trim();
                if (pendingSearchRunnable != null) {
                    searchHandler.removeCallbacks(pendingSearchRunnable);
                }
                // A blank box stops searching at once; the default list is reloaded only if a
                // search had replaced it.
                if (keyword.isEmpty()) {
                    currentSearchKeyword = null;
                    if (isSearchMode) {
                        reloadDefaultLaws();
                    }
                    return;
                }
                pendingSearchRunnable = () -> searchLawsFromServer(keyword);
                searchHandler.postDelayed(pendingSearchRunnable, SEARCH_DEBOUNCE_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        LinearLayout container = findViewById(R.id.history_container);
        container.removeAllViews();
        // Up to 6 entries from the "law" history category become tappable chips; LawDetails adds
        // to that category, and so do searches that find results.
        List<SearchHistory> history = HistoryUtils.getSearchHistoryByCategory(this, "law", 6);
        for (SearchHistory item : history) {
            TextView tv = new TextView(this);
            tv.setText(item.name);
            tv.setTextSize(12);
            tv.setPadding(15, 15, 15, 15);
            tv.setBackgroundResource(R.drawable.bg_cover_white_radius);
            tv.setTextColor(getResources().getColor(R.color.gray));
            tv.setClickable(true);
            tv.setFocusable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 5, 0, 5);
            tv.setLayoutParams(params);
            // Setting the text fires the TextWatcher, so a tap starts a debounced search for that
            // entry, and the cursor moves to the end of the text.
            tv.setOnClickListener(v -> {
                law_search_ed.setText(item.name);
                law_search_ed.setSelection(item.name.length());
            });
            container.addView(tv);
        }
        pro_bar.setVisibility(View.VISIBLE);
        AddCustomToolBarItem(new Object[]{R.drawable.svg_search1,
                (View.OnClickListener) v -> {
                    Encapsulation.MyIntent(LawSearchActivity.class);
        }});
        loadDefaultLaws();
    }

    /**
     * Used for the first load only. It shows the progress bar, and on success it replaces datas
     * and builds a new adapter and layout manager over it.
     */
    private void loadDefaultLaws() {
        isSearchMode = false;
        currentSearchKeyword = null;
        if (law_refreshlayout != null) {
            law_refreshlayout.setEnableLoadMore(true);
        }
        no_file_tip_tv.setVisibility(View.GONE);
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(Constant.ShowhLawTitle, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int data, String pData) {
                // A keyword search began while this request was pending, so these results must not
                // overwrite the search results.
                if (isSearchMode) {
                    return;
                }
                pro_bar.setVisibility(View.GONE);
                datas = Encapsulation.parseJSONArray(pData, LawInfo.class);
                xradapter = new GERecycleListAdapter(datas, "LawInfo");
                xrlsv.setLayoutManager(new LinearLayoutManager(ShowLaw.this));
                xrlsv.setAdapter(xradapter);
                if (datas.isEmpty()) {
                    no_file_tip_tv.setText("暂无法律文书");
                    no_file_tip_tv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErr(String pErr) {
                pro_bar.setVisibility(View.GONE);
                ReApp.showToast("数据获取失败", ToastType.Err);
            }
        });
    }

    /**
     * Restores the default list after the search box is cleared. Unlike loadDefaultLaws, it hides
     * the progress bar, reuses the adapter through updateDatas when one exists, and on failure
     * only shows a toast.
     */
    private void reloadDefaultLaws() {
        isSearchMode = false;
        pro_bar.setVisibility(View.GONE);
        currentSearchKeyword = null;
        if (law_refreshlayout != null) {
            law_refreshlayout.setEnableLoadMore(true);
        }
        Encapsulation.MyHttp(Constant.ShowhLawTitle, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int data, String pData) {
                if (isSearchMode) {
                    return;
                }
                List<LawInfo> newDatas = Encapsulation.parseJSONArray(pData, LawInfo.class);
                datas = newDatas;
                if (xradapter == null) {
                    xradapter = new GERecycleListAdapter(datas, "LawInfo");
                    xrlsv.setLayoutManager(new LinearLayoutManager(ShowLaw.this));
                    xrlsv.setAdapter(xradapter);
                } else {
                    xradapter.updateDatas(datas);
                }
                // Here the empty tip reports no matching files, and it is hidden again once the
                // list has items.
                no_file_tip_tv.setText("没有匹配的法律文件");
                no_file_tip_tv.setVisibility(datas.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onErr(String pErr) {
                ReApp.showToast("数据获取失败", ToastType.Err);
            }
        });
    }

    private void searchLawsFromServer(String keywords) {
        if (keywords == null || keywords.trim().isEmpty()) {
            return;
        }
        // Set before the request so that any pending default-list response is discarded and paging
        // stays off while search results are shown.
        isSearchMode = true;
        currentSearchKeyword = keywords;
        if (law_refreshlayout != null) {
            law_refreshlayout.setEnableLoadMore(false);
        }
        no_file_tip_tv.setVisibility(View.GONE);
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(Constant.SearchhLawTitle,
                new String[]{"isJson", "true", "keywords", keywords},
                new String[]{"isJson"},
                new HttpIF() {
                    @Override
                    public void onSuc(int data, String pData) {
                        // A result for an older keyword, or one that arrives after the box was
                        // cleared, is dropped so it cannot replace newer results.
                        if (!keywords.equals(currentSearchKeyword)) {
                            return;
                        }
                        pro_bar.setVisibility(View.GONE);
                        List<LawInfo> searchResults = Encapsulation.parseJSONArray(pData, LawInfo.class);
                        if (xradapter == null) {
                            xradapter = new GERecycleListAdapter(searchResults, "LawInfo");
                            xrlsv.setLayoutManager(new LinearLayoutManager(ShowLaw.this));
                            xrlsv.setAdapter(xradapter);
                        } else {
                            xradapter.updateDatas(searchResults);
                        }
                        no_file_tip_tv.setText("未检索到相关文书");
                        no_file_tip_tv.setVisibility(searchResults.isEmpty() ? View.VISIBLE : View.GONE);
                        // Only keywords that found something are added to the "law" history that
                        // is shown as chips.
                        if (!searchResults.isEmpty()) {
                            HistoryUtils.addSearchHistory(ShowLaw.this, keywords, "law");
                            ReApp.showToast("找到 " + searchResults.size() + " 条相关文书", ToastType.Suc);
                        } else {
                            ReApp.showToast("未检索到相关文书，换个关键词试试", ToastType.Info);
                        }
                    }

                    @Override
                    public void onErr(String pErr) {
                        // Applies the same staleness check as on success, so errors from
                        // superseded searches show no toast.
                        if (!keywords.equals(currentSearchKeyword)) {
                            return;
                        }
                        pro_bar.setVisibility(View.GONE);
                        ReApp.showToast("检索失败，请稍后重试", ToastType.Err);
                    }
                });
    }

    /**
     * EventBus事件回调
     */
    @Override
    protected void onEventBusArrived(Object event) {

    }
}
