/*
 * Runs a similarity search over law articles: the query and a user-set result count go to a server
 * endpoint, and the returned articles refill the Datas list shown in the list view. A search
 * starts from the keyboard's search or Enter action or from the search button, and all of them go
 * through SearchFile. Tapping a result opens LawDetails for that article's document, passing its
 * name, its document id and its article number as the 1-based position to highlight.
 */
package com.selvenex.crosscursor.Activity.Law;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Law.LawDetailsInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.List;

public class LawSearchActivity extends BaseActivity {

    public LawSearchActivity() {
        super("法条检索");
    }

    private EditText topk_ed;
    private EditText search_ed;
    private ProgressBar ProBar;
    /**
     * Result count used when the count box is empty or not a number.
     */
    private static final int DEFAULT_TOPK = 10;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_law_search;
    }

    @Override
    protected void initChildView() {
        xrlsv = findViewById(R.id.file_listview);
        ProBar = findViewById(R.id.file_search_progressbar);
        search_ed = findViewById(R.id.search_ed);
        topk_ed = findViewById(R.id.topk_ed);
        // Posting waits until the field is laid out before it takes focus, and the extra 300 ms
        // delay gives the window time to accept the soft keyboard; flag 1 is
        // InputMethodManager.SHOW_IMPLICIT.
        search_ed.post(() -> {
            search_ed.requestFocus();
            search_ed.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(search_ed, 1);
                }
            }, 300);
        });
        search_ed.setOnEditorActionListener((v, actionId, event) -> {
            // Handles both the IME search action and an Enter key-down; the event is reported as
            // handled even for a blank query, which is then ignored.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                String query = search_ed.getText().toString().trim();
                if (!query.isEmpty()) {
                    SearchFile(query);
                }
                return true;
            }
            return false;
        });
        search_ed.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, used as a clear
                // button. A tap counts when it lands within the icon's width plus the end padding,
                // measured from the right edge: a 48 px icon with 16 px padding on a 600 px field
                // clears the text for x ≥ 536.
                Drawable drawableRight = search_ed.getCompoundDrawables()[2];
                if (drawableRight != null) {
                    int clearWidth = drawableRight.getBounds().width() + search_ed.getPaddingEnd();
                    int width = search_ed.getWidth();
                    if (event.getX() >= width - clearWidth) {
                        search_ed.setText("");
                        return true;
                    }
                }
            }
            return false;
        });
        findViewById(R.id.search_bt).setOnClickListener(v -> {
            String q = search_ed.getText().toString().trim();
            if (q.isEmpty()) {
                ReApp.showToast("请输入检索关键字", ToastType.Info);
            } else {
                SearchFile(q);
            }
        });
        // The adapter is created once over Datas. SearchFile refills that list and notifies the
        // adapter, and the click handler reads the tapped item from Datas by position.
        xradapter = new GERecycleListAdapter(Datas, "LawDetailsInfo");

        xradapter.setOnItemClickListener((v, pos) -> {
            // pos_idx is the article number extracted from the item's num, and LawDetails treats
            // it as a 1-based row to highlight and scroll to.
            Encapsulation.MyIntentPutExtra(LawDetails.class, new Object[]{
                    "doc_name", Encapsulation.extractLawAndArticle(((LawDetailsInfo) Datas.get(pos)).getNum()),
                    "doc_id", ((LawDetailsInfo) Datas.get(pos)).getDoc_id(),
                    "pos_idx", Encapsulation.extractArticleNumber(((LawDetailsInfo) Datas.get(pos)).getNum()),
            });
        });
        xrlsv.setLayoutManager(new LinearLayoutManager(this));
        xrlsv.setAdapter(xradapter);
        VorGEmptyTv();
    }

    private void SearchFile(String q) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the field is attached to a window, because hiding it
        // needs the field's window token.
        if (imm != null && search_ed != null && search_ed.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(search_ed.getWindowToken(), 0);
        }
        ProBar.setVisibility(View.VISIBLE);
        // The count falls back to 10 when it cannot be parsed and is clamped to 1..100: "abc"
        // gives 10, "0" gives 1 and "250" gives 100. The same value is sent as the global, local
        // and final top-k.
        int topk = DEFAULT_TOPK;
        try {
            String topkInput = topk_ed.getText().toString().trim();
            topk = Integer.parseInt(topkInput);
        } catch (NumberFormatException e) {
        }
        topk = Math.max(1, Math.min(100, topk));
        // The query is URL-encoded so that spaces and symbols stay inside one parameter value
        // ahead of the appended top-k parameters.
        Encapsulation.MyHttp(ReApp.longTimeok,
                Constant.SearchSimilarLaw + Uri.encode(q) + "&topk_global=" + topk + "&topk_local=" + topk + "&topk_final=" + topk,
                new String[]{"isJson"},
                new HttpIF() {
                    @Override
                    public void onSuc(int data, String pData) {
                        List<LawDetailsInfo> res = Encapsulation.parseJSONArray(pData, LawDetailsInfo.class);
                        // The results replace the previous list instead of adding to it, and the
                        // list scrolls back to the top so the first match is visible.
                        Datas.clear();
                        Datas.addAll(res);
                        xradapter.notifyDataSetChanged();
                        xrlsv.scrollToPosition(0);
                        VorGEmptyTv();
                        ProBar.setVisibility(View.GONE);
                        if (!res.isEmpty()) {
                            ReApp.showToast("找到 " + res.size() + " 条相关法条", ToastType.Suc);
                        } else {
                            ReApp.showToast("未找到匹配的法条，换个关键词试试", ToastType.Info);
                        }
                    }

                    @Override
                    public void onErr(String pErr) {
                        ProBar.setVisibility(View.GONE);
                        ReApp.showToast("网络异常，请稍后重试", ToastType.Err);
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
