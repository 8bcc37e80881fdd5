/*
 * Shows the text stored under the "original" preferences key on a screen, with a blank line after
 * each stored line, and offers a full-screen popup editor for that text. The popup can search for
 * a string, step through the matches, widen the selection one character at a time, and cut and
 * paste. On confirm it stores the trimmed text in preferences and in a file, then posts an
 * "AllReload" event so the activity rereads and redisplays it. GetInfo fills the shared field
 * original, and the edit button hands that value to the popup.
 */
package com.selvenex.crosscursor.Activity.Aol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.XToUi;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AllAol extends BaseActivity {

    /**
     * Display form built by GetInfo, where each stored line is followed by two newlines.
     */
    private String ForAllAolString = "";
    private TextView aolAllTv;
    /**
     * Raw stored text exactly as read, passed unchanged into the editor popup.
     */
    private String original;


    public AllAol() {
        super("全文");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_all;
    }

    @Override
    protected void initChildView() {

        aolAllTv = findViewById(R.id.aol_all);
        // Must run before the setText below; when nothing is stored it shows a toast and leaves
        // the display string empty.
        GetInfo();

        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.edit).setOnClickListener(v -> {
            // The popup starts from original as of the last GetInfo call, which the AllReload
            // event refreshes after each save.
            new InputWindows4All(this, original).show();
        });

        aolAllTv.setText(ForAllAolString);
    }

    @Override
    protected void onEventBusArrived(Object event) {
        if (event instanceof XToUi) {
            // Posted by the popup's confirm button; rereading preferences updates both the display
            // string and original.
            if ("AllReload".equals(((XToUi) event).getMsg())) {
                GetInfo();
                aolAllTv.setText(ForAllAolString);
            }
        }
    }

    private void GetInfo() {
        // Cleared first so a reload does not append to the old text, and so an empty store shows
        // an empty view.
        ForAllAolString = "";

        SharedPreferences sharedPreferences = getSharedPreferences("original", MODE_PRIVATE);
        original = sharedPreferences.getString("original", "");
        if (original.equals("")) {
            Toast.makeText(this, "本地无记录！", Toast.LENGTH_SHORT).show();
            return;
        }

        // readLine splits on \n, \r or \r\n, so "a\nb" is displayed as "a\n\nb\n\n".
        ByteArrayInputStream is = new ByteArrayInputStream(original.getBytes());
        InputStreamReader streamReader = new InputStreamReader(is, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(streamReader);

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                ForAllAolString = ForAllAolString + line + "\n\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ix4copyf (inclusive) and ix4copyl (exclusive) bound the range that cut removes, idxlist
     * holds match start offsets, and ix is the current match.
     */
    public static class InputWindows4All {
        private final Activity mContext;
        private final PopupWindow popupWindow;
        private final EditText ed4all;
        private String CurrentEdString = "", querString = "", cutString = "";
        private List<Integer> idxlist = new ArrayList<>();
        /**
         * The initial range of 0 to 1 means that a cut before any search removes the first
         * character of non-empty text.
         */
        private int ix = 0, ix4copyf = 0, ix4copyl = 1;

        public InputWindows4All(Activity context, String original) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mContext = context;
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.item_popw_input4all, null);

            ed4all = view.findViewById(R.id.ed4all);
            SearchView searchView = view.findViewById(R.id.searchview);

            ed4all.setText(original);

            view.findViewById(R.id.backindex).setOnClickListener(v -> {
                // Moves the range start one character left, growing the selection backwards, and
                // stops at 0.
                if (ix4copyf > 0 && ix4copyf < ix4copyl) {
                    ix4copyf--;
                    ed4all.setSelection(ix4copyf, ix4copyl);
                }
            });
            view.findViewById(R.id.nextindex).setOnClickListener(v -> {
                // Extends the range end one character right, up to the text length; after a cut
                // ix4copyl equals ix4copyf, so this does nothing until a search sets a new range.
                if (ix4copyl > 1 && ix4copyl > ix4copyf && ix4copyl < ed4all.length()) {
                    ix4copyl++;
                    ed4all.setSelection(ix4copyf, ix4copyl);
                }
            });

            view.findViewById(R.id.cut).setOnClickListener(v -> {
                String cur = ed4all.getText().toString();
                // Rejects a stale or empty range, for instance when the text was shortened after
                // the range was set.
                if (ix4copyl > cur.length() || ix4copyf >= ix4copyl) {
                    return;
                }
                cutString = cur.substring(ix4copyf, ix4copyl);
                cur = cur.substring(0, ix4copyf) + cur.substring(ix4copyl);
                ed4all.setText(cur);
                ed4all.setSelection(ix4copyf);
                // Collapses the range to the cut point, so a second cut is refused by the guard
                // above.
                ix4copyl = ix4copyf;
                ReApp.showToast("已剪切：" + cutString, ToastType.Suc);
                // Match offsets move after text is removed, so they are recomputed, which also
                // resets ix to 0.
                UpdateIndex();
            });
            view.findViewById(R.id.paste).setOnClickListener(v -> {
                String cur = ed4all.getText().toString();
                // Pastes at the cursor rather than at ix4copyf; before any cut cutString is empty,
                // so the text stays the same.
                int idx = ed4all.getSelectionStart();
                cur = cur.substring(0, idx) + cutString + cur.substring(idx);
                ed4all.setText(cur);
                ed4all.setSelection(idx, idx + cutString.length());
                UpdateIndex();
            });


            // Consuming the long click keeps the system selection menu from appearing, so
            // selection changes go through the buttons.
            ed4all.setOnLongClickListener(v -> true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    querString = s;
                    UpdateIndex();
                    if (idxlist.isEmpty()) {
                        ReApp.showToast("无结果！", ToastType.Err);
                    } else {
                        ReApp.showToast("共搜寻到" + idxlist.size() + "条结果！", ToastType.Info);
                        ed4all.requestFocus();
                        // For query "ab" in "xabyab", idxlist is [1, 4] and the selected range
                        // becomes 1 to 3.
                        ix4copyf = idxlist.get(0);
                        ix4copyl = idxlist.get(0) + querString.length();
                        ed4all.setSelection(idxlist.get(0), idxlist.get(0) + querString.length());
                    }
                    // Returning false leaves the SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });

            searchView.setSubmitButtonEnabled(true);


            view.findViewById(R.id.next).setOnClickListener(v -> {
                // Also taken when there are no matches, because ix + 1 >= 0 holds for an empty
                // list.
                if (ix + 1 >= idxlist.size()) {
                    ReApp.showToast("已是最后一个结果！", ToastType.Suc);
                } else {
                    ix4copyf = idxlist.get(++ix);
                    ix4copyl = idxlist.get(ix) + querString.length();
                    ed4all.setSelection(idxlist.get(ix), idxlist.get(ix) + querString.length());
                }
            });

            view.findViewById(R.id.last).setOnClickListener(v -> {
                // With an empty match list ix is 0, so this reports the first result instead of
                // indexing the list.
                if (ix == 0) {
                    Toast.makeText(mContext, "已是第一个结果！", Toast.LENGTH_SHORT).show();
                } else {
                    ix--;
                    ix4copyf = idxlist.get(ix);
                    ix4copyl = idxlist.get(ix) + querString.length();
                    ed4all.setSelection(idxlist.get(ix), idxlist.get(ix) + querString.length());
                }
            });

            view.findViewById(R.id.confirm_bt).setOnClickListener(v -> {
                // Trimming makes whitespace-only text count as empty, and the trimmed form is what
                // gets stored.
                CurrentEdString = ed4all.getText().toString().trim();
                if (CurrentEdString.equals("")) {
                    ReApp.showToast("修改后内容不能为空！", ToastType.Err);
                    return;
                }
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("original", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("original", CurrentEdString);
                // Preferences are saved even if the file write then fails, and the reload event is
                // posted in either case.
                editor.apply();
                if (Strng2Txt(CurrentEdString)) ReApp.showToast("编辑成功！", ToastType.Suc);
                else ReApp.showToast("本地文件写入失败！", ToastType.Err);
                ReApp.eventPost(new XToUi("AllReload", -1));
                DismissAsk();

            });

            view.findViewById(R.id.cancel_bt).setOnClickListener(v -> {
                DismissAsk();
            });

            // A focusable popup lets the EditText take keyboard input.
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            // 设置点击外部可取消
            popupWindow.setOutsideTouchable(true);

        }

        private void UpdateIndex() {
            idxlist = new ArrayList<>();
            // start so that the first search begins at index 0; an empty query would never advance
            int offset = -querString.length(), pos = 0;
            // Each search starts where the previous match ends, so matches do not overlap; for
            // "aa" in "aaaa" the searches start at 0, 2 and 4, giving [0, 2].
            while (!querString.isEmpty()) {
                pos = ed4all.getText().toString().indexOf(querString, offset + querString.length());
                if (pos == -1)
                    break;
                idxlist.add(pos);
                offset = pos;
            }
            // Resets navigation so next and last count from the first match.
            ix = 0;
        }


        /**
         * Replaces the file's contents with text, creating the folder if needed. Returns false
         * when that fails.
         */
        public boolean Strng2Txt(String text) {
            try {
                File dir = new File(Constant.FILE_FOLDER);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(AolMain.LocalDocURL);
                if (file.exists()) {
                    // Deleting and recreating the file makes the write replace the old contents
                    // instead of appending.
                    file.delete();
                }
                file.createNewFile();
                // Closing the writer at the end of this block writes the text out; an exception at
                // any step returns false.
                try (FileWriter fw = new FileWriter(AolMain.LocalDocURL)) {
                    fw.flush();
                    fw.write(text);//写入本地
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }


        public void show() {
            // 显示PopupWindow
            View rootview = ((ViewGroup) mContext.findViewById(android.R.id.content)).getChildAt(0);
            popupWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);
        }


        private void DismissAsk() {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }

    }
}
