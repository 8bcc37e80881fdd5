package com.selvenex.crosscursor.Widget.SearchBar;

import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.selvenex.crosscursor.Bean.UserManage.ColleagueInfo;
import com.selvenex.crosscursor.Bean.UserManage.FriendInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pinyin ordering and the floating section header of the A–Z people lists (colleagues, friends).
 * characterParser spells a name in lower-case pinyin, ColleaguepinyinComparator orders colleagues
 * by that spelling, and SetUpScrollBar keeps a header above a list showing the sort letter of the
 * topmost row.
 */
public class ScrollBar {

    public static final CharacterParser characterParser = new CharacterParser();

    /**
     * Names are spelled one after another in lower-case pinyin with nothing between syllables;
     * characters that have no pinyin (Latin letters, digits, signs) are kept, lower-cased. So
     * "张三" gives "zhangsan" and "Amy" gives "amy". null gives "".
     */
    public static class CharacterParser {
        public String getSelling(String chs) {
            if (chs == null) return "";
            return Pinyin.toPinyin(chs, "").toLowerCase(Locale.ROOT);
        }
    }

    /**
     * By pinyin spelling of the name, a to z; names whose spelling does not start with a letter
     * (the # group) come after all of them.
     */
    public static final Comparator<ColleagueInfo> ColleaguepinyinComparator = (o1, o2) -> {
        String s1 = characterParser.getSelling(o1.getName());
        String s2 = characterParser.getSelling(o2.getName());
        boolean l1 = !s1.isEmpty() && s1.charAt(0) >= 'a' && s1.charAt(0) <= 'z';
        boolean l2 = !s2.isEmpty() && s2.charAt(0) >= 'a' && s2.charAt(0) <= 'z';
        if (l1 != l2) return l1 ? -1 : 1;
        return s1.compareTo(s2);
    };

    /**
     * datas must be the sorted list that lsv's adapter shows and type its element class
     * ("ColleagueInfo" or "FriendInfo"). On every scroll, titleLayout shows the sort letter of the
     * top row in tvLetter, and is pushed up by the next section's first row as that row reaches
     * it. While the adapter shows another list than datas (a filter is active), the header is left
     * as the caller set it; an empty list hides it.
     */
    public static void SetUpScrollBar(ListView lsv, LinearLayout titleLayout, TextView tvLetter, List<?> datas, String type) {
        lsv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (datas.isEmpty()) {
                    titleLayout.setVisibility(View.GONE);
                    return;
                }
                if (view.getAdapter() == null || view.getAdapter().getCount() != datas.size()
                        || firstVisibleItem < 0 || firstVisibleItem >= datas.size()) {
                    return;
                }
                String section = getSortLetter(datas.get(firstVisibleItem), type);
                titleLayout.setVisibility(View.VISIBLE);
                tvLetter.setText(section);
                float offset = 0;
                if (firstVisibleItem + 1 < datas.size()
                        && !section.equals(getSortLetter(datas.get(firstVisibleItem + 1), type))) {
                    // 下一分组的首行顶上来时，把悬浮标题往上推
                    View child = view.getChildAt(0);
                    int titleHeight = titleLayout.getHeight();
                    if (child != null && child.getBottom() < titleHeight) {
                        offset = child.getBottom() - titleHeight;
                    }
                }
                titleLayout.setTranslationY(offset);
            }
        });
    }

    private static String getSortLetter(Object item, String type) {
        String letters = null;
        switch (type) {
            case "ColleagueInfo":
                letters = ((ColleagueInfo) item).getSortLetters();
                break;
            case "FriendInfo":
                letters = ((FriendInfo) item).getSortLetters();
                break;
        }
        return letters == null || letters.isEmpty() ? "#" : letters.substring(0, 1).toUpperCase(Locale.ROOT);
    }
}
