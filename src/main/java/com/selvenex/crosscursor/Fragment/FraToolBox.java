/*
 * Builds a tab whose only work happens once, when the layout is built: initView looks up each tool
 * button in flay_toolbox, by id or by tag, and setupToolBt gives it a click listener that passes
 * the target screen's class to Encapsulation.MyIntent. The tab keeps no state between calls and
 * needs no data, so the data-loading, visibility and event hooks it must override from
 * BaseFragment are left empty. Adding a tool means adding its button to the layout and one
 * setupToolBt line here.
 */
package com.selvenex.crosscursor.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvenex.crosscursor.Activity.Aol.AolMain;
import com.selvenex.crosscursor.Activity.AutoSoundRecord.AutoSoundRecord;
import com.selvenex.crosscursor.Activity.Calculate.CalclutaeIndiviInterest;
import com.selvenex.crosscursor.Activity.Calculate.CalculateBenchmark;
import com.selvenex.crosscursor.Activity.Calculate.CalculateLPR;
import com.selvenex.crosscursor.Activity.Calculate.CalculationRiskAgentFee;
import com.selvenex.crosscursor.Activity.Calculate.CalculationWebViewActivity;
import com.selvenex.crosscursor.Activity.Calculate.DayCount;
import com.selvenex.crosscursor.Activity.Calculate.LPRInquiry;
import com.selvenex.crosscursor.Activity.Case.CaseSearchActivity;
import com.selvenex.crosscursor.Activity.Document.DocumentTemplate;
import com.selvenex.crosscursor.Activity.Function.IMConversationActivity;
import com.selvenex.crosscursor.Activity.Function.Query.IdCardParseActivity;
import com.selvenex.crosscursor.Activity.Function.Query.PhoneAreaCodeActivity;
import com.selvenex.crosscursor.Activity.Function.Query.PostcodeQueryActivity;
import com.selvenex.crosscursor.Activity.Function.Query.ThirdPartySitesActivity;
import com.selvenex.crosscursor.Activity.Law.ShowLaw;
import com.selvenex.crosscursor.Activity.PracticalFunctions.EBDDocActivity;
import com.selvenex.crosscursor.Activity.PracticalFunctions.FileMaterialPhoto;
import com.selvenex.crosscursor.Activity.PracticalFunctions.WorkInjureActivityV2;
import com.selvenex.crosscursor.Activity.UserManage.GroupManage.GroupManage;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.R;

/**
 * The '工具' tab: one button for each tool screen, which opens that screen. The screens need no
 * extras; CalculationWebViewActivity without a calc_id opens its calculator page at the start.
 */
public class FraToolBox extends BaseFragment {

    /**
     * BaseFragment hook that supplies the tab's root view; the view is inflated without a parent,
     * so it is not attached here.
     */
    @Override
    public View setLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the root's XML layout params, so fill-parent params
        // are set explicitly.
        View view = inflater.inflate(R.layout.flay_toolbox, null);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * 初始化视图布局
     */
    @Override
    public void initView(View cv) {
        //查询
        setupToolBt(cv.findViewById(R.id.third_party_sites_bt), ThirdPartySitesActivity.class);
        // Every lookup in this method must find a view, because setupToolBt calls
        // setOnClickListener on it at once; an id or tag missing from the layout throws
        // NullPointerException while the tab is being built.
        setupToolBt(cv.findViewById(R.id.phone_area_code_bt), PhoneAreaCodeActivity.class);
        setupToolBt(cv.findViewById(R.id.postcode_lookup_bt), PostcodeQueryActivity.class);
        setupToolBt(cv.findViewById(R.id.id_card_parser_bt), IdCardParseActivity.class);
        setupToolBt(cv.findViewById(R.id.law_bt), ShowLaw.class);
        setupToolBt(cv.findViewById(R.id.case_action_query_bt), CaseSearchActivity.class);
        //计算
        setupToolBt(cv.findViewById(R.id.lpr_calculate_bt), CalculateLPR.class);
        setupToolBt(cv.findViewById(R.id.benchmark_calculate_bt), CalculateBenchmark.class);
        setupToolBt(cv.findViewById(R.id.indiv_calculate_bt), CalclutaeIndiviInterest.class);
        setupToolBt(cv.findViewById(R.id.lpr_quiry_bt), LPRInquiry.class);
        // These two buttons have no id in R.java; the layout gives them a tag instead.
        setupToolBt(cv.findViewWithTag("day_count_bt"), DayCount.class);
        // findViewWithTag returns the first matching view in the tree, so each tag must be unique
        // in the layout for the right button to be wired.
        setupToolBt(cv.findViewWithTag("risk_agent_fee_bt"), CalculationRiskAgentFee.class);
        setupToolBt(cv.findViewById(R.id.calculation_web_bt), CalculationWebViewActivity.class);
        //文书与材料
        setupToolBt(cv.findViewById(R.id.document_template_bt), DocumentTemplate.class);
        setupToolBt(cv.findViewById(R.id.ebd_doc), EBDDocActivity.class);
        setupToolBt(cv.findViewById(R.id.workinjure_bt), WorkInjureActivityV2.class);
        setupToolBt(cv.findViewById(R.id.file_material_sequence_shoot_bt), FileMaterialPhoto.class);
        //协作与其他
        setupToolBt(cv.findViewById(R.id.im_msg_bt), IMConversationActivity.class);
        setupToolBt(cv.findViewById(R.id.group_manage_bt), GroupManage.class);
        setupToolBt(cv.findViewById(R.id.aoto_sound_record_bt), AutoSoundRecord.class);
        setupToolBt(cv.findViewById(R.id.memory_bt), AolMain.class);
    }

    /**
     * The lambda captures cls, and nothing else from the fragment, so a click only forwards the
     * class to Encapsulation.MyIntent; a button tapped twice starts the screen twice.
     */
    private void setupToolBt(View bt, Class<?> cls) {
        bt.setOnClickListener(v -> Encapsulation.MyIntent(cls));
    }

    /**
     * Left empty because the buttons need no loaded data.
     */
    @Override
    public void lazyDataLoad() {

    }

    /**
     * Nothing on this tab changes when it becomes visible, so there is nothing to refresh.
     */
    @Override
    public void onVisibleToUser() {

    }

    /**
     * The tab reacts to no EventBus event; every event is ignored.
     */
    @Override
    public void onEventBusArrived(Object event) {

    }
}
