/*
 * Shows the entries of one law document in a list, fetched by the document id passed in the
 * intent, and can highlight and scroll to one entry given as a 1-based position. The document name
 * from the intent is saved to the "law" search history, which ShowLaw reads back as tappable
 * chips. Once the list has loaded, a jump box lets the user scroll to an entry by typing its
 * number.
 */
package com.selvenex.crosscursor.Activity.Law;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Law.LawDetailsInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.HistoryUtils;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.List;

public class LawDetails extends BaseActivity {

    /**
     * Sent as the doc_id request parameter; it is 0 when the intent carries none.
     */
    private int doc_id = 0;
    private EditText into_ed;

    public LawDetails() {
        super("法规/法条内容");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_law_details;
    }

    @Override
    protected void initChildView() {

        // 1. 获取传递的参数
        doc_id = getIntent().getIntExtra("doc_id", 0);
        // 1-based position of the entry to show; 0 means no entry, so nothing is highlighted or
        // scrolled.
        int pos_idx = getIntent().getIntExtra("pos_idx", 0);

        // 2. 接收并记录搜索历史 (接收 doc_name 并存入 HistoryUtils)
        String docName = getIntent().getStringExtra("doc_name");
        if (docName != null) {
            HistoryUtils.addSearchHistory(this, docName, "law");
        }

        // 3. 初始化视图控件
        into_ed = findViewById(R.id.into_ed);
        xrlsv = findViewById(R.id.law_details_lsv);

        // Does nothing until the request has built the adapter, and also does nothing on empty or
        // non-numeric input; the typed number is 1-based, so entering 12 scrolls to row 11.
        findViewById(R.id.jump_bt).setOnClickListener(v -> {
            String str = into_ed.getText().toString();
            if (str.isEmpty() || xradapter == null)
                return;
            int jumpIndex;
            try {
                jumpIndex = Integer.parseInt(str) - 1;
            } catch (NumberFormatException e) {
                return;
            }
            xrlsv.scrollToPosition(jumpIndex);
        });

        // 4. 网络请求
        pro_bar.setVisibility(View.VISIBLE);
        runOnUiThread(() -> {
            Encapsulation.MyHttp(Constant.GetLawDetails, new String[]{"doc_id", doc_id + ""}, new String[]{"isJson"},
                    new HttpIF() {
                        @Override
                        public void onSuc(int data, String pData) {
                            pro_bar.setVisibility(View.GONE);
                            List<LawDetailsInfo> datas = Encapsulation.parseJSONArray(pData, LawDetailsInfo.class);
                            xradapter = new GERecycleListAdapter(datas, "LawDetailsInfo");
                            // The highlight is set only when the position fits the list: with 20
                            // entries, pos_idx 5 highlights row 4, while pos_idx 25 highlights
                            // nothing.
                            if (pos_idx > 0 && pos_idx <= datas.size()) {
                                xradapter.lawHighlightPosition = pos_idx - 1;
                            }
                            xrlsv.setLayoutManager(new LinearLayoutManager(LawDetails.this));
                            xrlsv.setAdapter(xradapter);
                            // Shows the valid jump range, for example "1~20" for 20 entries.
                            into_ed.setHint("1~" + datas.size());
                            if (pos_idx != 0) {
                                xrlsv.scrollToPosition(pos_idx - 1);
                            }
                        }

                        @Override
                        public void onErr(String pErr) {
                            pro_bar.setVisibility(View.GONE);
                            ReApp.showToast("获取数据失败", ToastType.Err);
                        }
                    }
            );
        });
    }

    /**
     * EventBus事件回调
     */
    @Override
    protected void onEventBusArrived(Object event) {

    }
}
