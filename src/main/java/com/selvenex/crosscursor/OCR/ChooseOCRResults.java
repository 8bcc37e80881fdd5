/*
 * Screen where the user assembles text from OCR results and then sends it on. It reads a JSON
 * array of OcrResultModel and the image size from the launching Intent. It shows the results
 * either as tappable boxes over the image (OCRViewSelect) or as a list (GERecycleListAdapter), and
 * each tap inserts that result's label at the cursor of an edit box. The assembled text can be
 * sent over IM to the "_pc" id, posted back through the event bus, or copied to the clipboard. A
 * layout listener slides the button row away while the soft keyboard is open.
 */
package com.selvenex.crosscursor.OCR;

import android.content.ClipData;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.List;

public class ChooseOCRResults extends BaseActivity {

    public ChooseOCRResults(){
        super("选择结果");
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_ocrresults;
    }

    private LinearLayout opt_lay;
    /**
     * Holds the parsed results; the list adapter, the select-all action and item taps all index
     * into this same list.
     */
    private List<OcrResultModel> ocr_res_ls = new ArrayList<>();
    @Override
    protected void initChildView() {
        // Replaces the empty initial list, so the Intent must carry a "datas" JSON array; when the
        // image size extras are absent they fall back to 480 x 640.
        ocr_res_ls = JSON.parseArray(getIntent().getStringExtra("datas"), OcrResultModel.class);
        int imageWidth = getIntent().getIntExtra("imageWidth", 480);
        int imageHight = getIntent().getIntExtra("imageHight", 640);
        opt_lay = findViewById(R.id.opt_lay);
        xrlsv = (RecyclerView) findViewById(R.id.ocr_res_lsv);
        EditText current_choose_ed = findViewById(R.id.current_choose_ed);
        OCRViewSelect ocr_view_select = findViewById(R.id.ocr_view_select);
        // The view scales each result's points from this image size to its own size, so these
        // values must be the size of the image the OCR ran on.
        ocr_view_select.setOcrResults(ocr_res_ls, imageWidth, imageHight);
        ocr_view_select.setOnOcrResultSelectedListener(selectedText -> {
            // When there is a cursor, the label goes in at the cursor start; for example, a cursor
            // at 3 in "abcdef" inserts the label after "abc".
            int currentPosition = current_choose_ed.getSelectionStart();
            if (currentPosition == -1) {  // -1 表示没有焦点或未放置光标
                currentPosition = current_choose_ed.getText().length();
            }
            current_choose_ed.getText().insert(currentPosition, selectedText);
        });
        findViewById(R.id.send_directly_bt).setOnClickListener(v -> {
            String c_value = current_choose_ed.getText().toString().trim();
            // Send, return and copy each ignore text that is empty or only whitespace.
            if (c_value.isEmpty()) return;
            // Sending is refused up front while the PC is flagged offline.
            if (!ReApp.is_pc_onlie) {
                ReApp.showToast("PC端离线", ToastType.Info);
                return;
            }
            // The recipient id is the logged-in user's phone number with "_pc" appended.
            IMManger.SendIMMsg(c_value, ReApp.LUInfo.getPhone() + "_pc", new SucOrErrIF() {
                @Override
                public void onSuc() {
                    ReApp.showToast("内容已发送至PC端", ToastType.Suc);
                    // Cleared only once sent, so a failed send leaves the text in the box.
                    current_choose_ed.setText("");
                }

                @Override
                public void onErr() {
                    ReApp.showToast("发送失败，请检查IM连接", ToastType.Err);
                }
            });
        });
        findViewById(R.id.back_res_bt).setOnClickListener(v -> {
            String c_value = current_choose_ed.getText().toString().trim();
            if (c_value.isEmpty()) return;
            // Posts the text as an OCRResult event, then posts a FinishTakePhotoOCRActivity event,
            // and finally closes this screen.
            ReApp.eventPost(new BaseEvent(EventBusType.OCRResult, c_value));
            ReApp.eventPost(new BaseEvent(EventBusType.FinishTakePhotoOCRActivity, null));
            finish();
        });
        findViewById(R.id.copy_bt).setOnClickListener(v -> {
            String c_value = current_choose_ed.getText().toString().trim();
            if (c_value.isEmpty()) return;
           ClipData cd = ClipData.newPlainText("edtext", c_value);
            ReApp.clipboard.setPrimaryClip(cd);
            ReApp.showToast("已复制到剪切板", ToastType.Suc);
            // Unlike send, copying clears the box at once.
            current_choose_ed.setText("");
        });
        findViewById(R.id.delete_bt).setOnClickListener(v -> current_choose_ed.setText(""));
        View rootView = getWindow().getDecorView();
        // Runs on every layout pass; the root height minus the visible frame's bottom gives the
        // keyboard height. For example, a root of 2000 with a visible bottom of 1200 gives 800,
        // which is above 300 (15% of 2000), so the option row slides down.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getHeight();
            int keypadHeight = screenHeight - r.bottom;
            // 动态调整布局
            if (keypadHeight > screenHeight * 0.15) { // 键盘弹起
                Encapsulation.slideDown(opt_lay);
            } else {
                Encapsulation.slideUp(opt_lay);
            }
        });
        // Two toolbar items, passed as drawable and listener pairs: the first swaps between the
        // list and the image overlay, and the second fills the box with every label.
        AddCustomToolBarItem(new Object[]{R.drawable.svg_form, (View.OnClickListener) v -> {
            if (xrlsv.getVisibility() == View.VISIBLE) {
                xrlsv.setVisibility(View.GONE);
                ocr_view_select.setVisibility(View.VISIBLE);
            } else {
                xrlsv.setVisibility(View.VISIBLE);
                ocr_view_select.setVisibility(View.GONE);
            }
        }, R.drawable.svg_choose_all, (View.OnClickListener) v -> {
            // Replaces the box contents rather than inserting; labels are joined with no
            // separator, so "ab" and "cd" give "abcd".
            String strRet = "";
            for (OcrResultModel ocrResultModel : ocr_res_ls) {
                strRet += ocrResultModel.getLabel();
            }
            current_choose_ed.setText(strRet);
        }});

        xradapter = new GERecycleListAdapter(ocr_res_ls, "OCRResult");
        xrlsv.setLayoutManager(new LinearLayoutManager(this));
        xrlsv.setAdapter(xradapter);
        // Same cursor-insert rule as an overlay tap, using the label at the tapped list position.
        xradapter.setOnItemClickListener((view, position) -> {
            int currentPosition = current_choose_ed.getSelectionStart();
            if (currentPosition == -1) {  // -1 表示没有焦点或未放置光标
                currentPosition = current_choose_ed.getText().length();
            }
            current_choose_ed.getText().insert(currentPosition, ocr_res_ls.get(position).getLabel());
        });
        // The screen opens on the image overlay; the list appears only through the toolbar toggle.
        xrlsv.setVisibility(View.GONE);
        ocr_view_select.setVisibility(View.VISIBLE);
    }

    /**
     * No events are handled here.
     */
    @Override
    protected void onEventBusArrived(Object Event) {

    }
}
