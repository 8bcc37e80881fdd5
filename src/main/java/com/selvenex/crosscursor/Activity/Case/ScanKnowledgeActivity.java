/*
 * Shows one Precedent passed in the intent extra "precedent". Its content is split into a case
 * name, case info and a body, and its summary sits in a collapsible panel. The name is the text
 * before the first newline and also appears in the action bar inside 《》. The info lies between
 * that newline and the first blank line, and the body follows the blank line with a line break
 * added after each 。. Long-pressing either text shows a popup with the raw content or summary, and
 * the summary button toggles the panel with slide animations.
 */
package com.selvenex.crosscursor.Activity.Case;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.OnlineDocumentDatas.Precedent;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;

import java.util.Objects;

public class ScanKnowledgeActivity extends BaseActivity {

    private TextView aol_txt_content,aol_txt_summary;
    private Precedent p;
    private LinearLayout summary_lay;
    private ImageButton summary_bt;
    /**
     * Starts false, so the first tap on the summary button expands the panel.
     */
    private boolean is_vg = false; // 是否展开

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan_aol_txt;
    }

    @Override
    protected void initChildView() {
        // The activity must be started with extras that hold a Precedent under "precedent";
        // otherwise this line throws.
        p = (Precedent)getIntent().getExtras().getSerializable("precedent");
        summary_lay = findViewById(R.id.summary_lay);
        summary_bt = findViewById(R.id.summary_bt);
        actionBar.setTitle("《" + TextHelper.getBefore(p.getContent(), "\n") + "》");
        aol_txt_content = findViewById(R.id.aol_txt_content);
        aol_txt_summary = findViewById(R.id.aol_txt_summary);
        TextView case_name; // 案件名称
        TextView case_info; // 案件信息
        case_name = findViewById(R.id.case_name_tv);
        case_info = findViewById(R.id.case_info_tv);
        case_name.setText(TextHelper.getBefore(p.getContent(), "\n"));
        case_info.setText(TextHelper.getBetweenOne(p.getContent(), "\n", "\n\n"));
        // requireNonNull throws NullPointerException if getAfter returns null for this content.
        String content = Objects.requireNonNull(TextHelper.getAfter(p.getContent(), "\n\n")).replace("。", "。\n");
        aol_txt_content.setText(Encapsulation.formatLegalText(content));
        aol_txt_content.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(aol_txt_content,p.getContent());
            // Returning false leaves the long press unconsumed.
            return false;
        });

        aol_txt_summary.setText(Encapsulation.formatLegalText(p.getSummary()));
        aol_txt_summary.setOnLongClickListener(v -> {
            Encapsulation.showTipPopupWindow(aol_txt_summary,p.getSummary());
            return false;
        });

        // The flag, panel and icon change together: the expanded panel shows the down arrow and
        // the collapsed panel the up arrow.
        summary_bt.setOnClickListener(v->{
            if(is_vg){
                is_vg = false;
                LayVG(false);
                summary_bt.setImageResource(R.drawable.svg_arrow_up_1);
            }else{
                is_vg = true;
                LayVG(true);
                summary_bt.setImageResource(R.drawable.svg_arrow_down_1);
            }
        });
    }

    private void LayVG(boolean _visionability){
        Animation animation;
        if(_visionability){
            summary_lay.setVisibility(View.VISIBLE);
            animation = AnimationUtils.loadAnimation(this,R.anim.slide_up);
            summary_lay.startAnimation(animation);
        }else{
            // On collapse the panel stays visible while slide_down plays. It is set to GONE only
            // when the animation ends, so the slide can be seen.
            animation = AnimationUtils.loadAnimation(this,R.anim.slide_down);
            summary_lay.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    summary_lay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    protected void onEventBusArrived(Object object) {

    }
}
