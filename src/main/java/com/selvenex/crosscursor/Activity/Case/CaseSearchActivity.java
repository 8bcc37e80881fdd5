/*
 * Screen that searches for similar cases by keyword and lists the results. The search button
 * passes trimmed, non-empty text to SearchFile. That method sends the URL-encoded query over HTTP
 * and parses the reply as a JSON array of Precedent. It then refills the inherited Datas list and
 * refreshes the adapter and the empty-view state. Tapping a row opens ScanKnowledgeActivity with
 * the chosen Precedent under the extra key "precedent".
 */
package com.selvenex.crosscursor.Activity.Case;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.OnlineDocumentDatas.Precedent;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.List;

public class CaseSearchActivity extends BaseActivity {

    private EditText search_ed; // 搜索框
    private ProgressBar ProBar; // 搜索加载动画

    public CaseSearchActivity()
    {
        super("相似案例检索");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_case_search;
    }

    @Override
    protected void initChildView() {

        xrlsv = findViewById(R.id.file_listview);
        ProBar = findViewById(R.id.file_search_progressbar);
        search_ed = findViewById(R.id.search_ed);

        // 点x清空editText
        search_ed.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of the compound drawables is the right-hand icon. A finger lifted inside
                // its width, measured in from the end padding, clears the text and consumes the
                // touch; any other touch is passed on.
                Drawable drawableRight = search_ed.getCompoundDrawables()[2];
                if (drawableRight != null && event.getX() >= (search_ed.getWidth() - search_ed.getPaddingEnd() - drawableRight.getBounds().width())) {
                    search_ed.setText("");
                    return true;
                }
            }
            return false;
        });

        // 搜索按钮
        findViewById(R.id.search_bt).setOnClickListener(v -> {
            String content = search_ed.getText().toString().trim();
            if(content.isEmpty())
                return;
            SearchFile(content);
        });

        // 列表适配器
        xradapter = new GERecycleListAdapter(Datas,"Precedent");
        // The extra key must match the one ScanKnowledgeActivity reads back, and pos indexes Datas
        // directly.
        xradapter.setOnItemClickListener((view, pos) -> Encapsulation.MyIntentPutExtra(ScanKnowledgeActivity.class,new Object[]{"precedent",Datas.get(pos)}));
        xrlsv.setLayoutManager(new LinearLayoutManager(this));
        xrlsv.setAdapter(xradapter);

        // Sets the empty-state view to match Datas before any search has run.
        VorGEmptyTv();

    }

    private void SearchFile(String content) {
        // The progress bar is hidden again in both the success and the error callback.
        ProBar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(ReApp.longTimeok, Constant.SearchSimilarCase + Uri.encode(content), new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int id, String result) {
                List r_list = Encapsulation.parseJSONArray(result, Precedent.class);
                // Results replace the previous search rather than adding to it. The list is
                // changed in place before the adapter is notified.
                Datas.clear();
                Datas.addAll(r_list);
                xradapter.notifyDataSetChanged();
                VorGEmptyTv();
                ProBar.setVisibility(View.GONE);
            }
            @Override
            public void onErr(String ErrMsg) {
                ProBar.setVisibility(View.GONE);
                // Shows a fixed error code rather than ErrMsg.
                ReApp.showToast("异常 ErrCode:CSA2", ToastType.Err);
            }
        });
    }

    @Override
    protected void onEventBusArrived(Object object) {

    }

}
