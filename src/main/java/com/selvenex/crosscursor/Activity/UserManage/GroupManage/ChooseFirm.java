/*
 * Lists the teams the server returns and lets the user apply to move into one of them. GetFirmInfo
 * fetches the list, parses it into FirmInfo items and binds them to the ListView. Tapping a team
 * runs local checks, then opens a confirmation dialog whose note and chosen firm id go to
 * ApplyChangeFirm, which reacts to the server's result code. The progress bar is shown before each
 * request and hidden in both callbacks of each request.
 */
package com.selvenex.crosscursor.Activity.UserManage.GroupManage;

import android.view.View;
import android.widget.ListView;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Bean.Firm.FirmInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.util.List;

public class ChooseFirm extends BaseActivity {
    private ListView ls;
    public ChooseFirm() {
        super("更换所属团队");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_firm;
    }

    @Override
    protected void initChildView() {
        ls = findViewById(R.id.firm_listview);
        GetFirmInfo();
    }

    /**
     * The request sends no parameters, only the option array {"isJson"}, and the success body is
     * parsed as a JSON array of FirmInfo.
     */
    private void GetFirmInfo(){
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(Constant.ShowALLFirmInfo,
                new String[]{"isJson"},
                new HttpIF() {
                    @Override
                    public void onSuc(int Code, String Msg) {
                        List<FirmInfo> firmInfoList = Encapsulation.parseJSONArray(Msg,FirmInfo.class);
                        GEListAdapter adapter =new GEListAdapter(firmInfoList,"ChooseFirm");
                        ls.setAdapter(adapter);
                        // The click handler closes over firmInfoList, so position i indexes the
                        // same list the adapter was built from.
                        ls.setOnItemClickListener((adapterView, view, i, l) -> {
                            // Tapping the user's own team, or a team whose capacity is zero or
                            // below, only shows a toast; no dialog opens and no request is sent.
                            if(firmInfoList.get(i).getFirm_id() == ReApp.LUInfo.getFirm_id()){
                                ReApp.showToast("您已是该团队成员！", ToastType.Info);
                                return;
                            }
                            if(firmInfoList.get(i).getCapacity() <= 0){
                                ReApp.showToast("该团队已达最大人员承载数量！",ToastType.Info);
                                return;
                            }
                            String s=firmInfoList.get(i).getFirm_name();
                            // Each tap assigns a new dialog to the inherited GED field, replacing
                            // the previous reference.
                            GED = new GEDialog(4,false,"系统","是否申请加入 "+s+" ？");
                            GED.setEdite("申请备注","text");
                            GED.setNagativeBt("取消",v->{
                                GED.dismiss();
                            });
                            GED.setConfirmBt("确定",v->{
                                // The note is read from the dialog's edit field after dismissing
                                // it, then sent with the firm id of the tapped row.
                                GED.dismiss();
                                ApplyChangeFirm(firmInfoList.get(i).getFirm_id(), GED.getEDString());
                            });
                        });
                        pro_bar.setVisibility(View.GONE);
                    }
                    @Override
                    public void onErr(String Err) {
                        pro_bar.setVisibility(View.GONE);
                        ReApp.showToast("异常 ErrCode:CF2", ToastType.Err);
                    }
        });
    }
    /**
     * Sends the user's phone, the target firm id as to_firm_id and the note as sword. Code 0
     * passes the response to ReApp.UpdateUinfo and closes the screen after confirmation. Code 1
     * only shows a toast. Codes 2 and 3 show a dialog whose confirm button closes the screen. Any
     * other code just hides the progress bar.
     */
    private void ApplyChangeFirm(int new_firm_id,String applyNote){
        pro_bar.setVisibility(View.VISIBLE);
        Encapsulation.MyHttp(Constant.ApplyChangeFirm,
                new String[]{"phone",ReApp.LUInfo.getPhone(),"to_firm_id",new_firm_id+"","sword",applyNote},
                new String[]{"isJson","capacity==0","Suc","AreadyApply"},
                new HttpIF() {
                    @Override
                    public void onSuc(int Code, String Msg) {
                        pro_bar.setVisibility(View.GONE);
                        if(Code==0){
                            // Msg is handed to UpdateUinfo before the success dialog opens, so the
                            // stored user info changes even if the dialog is never confirmed.
                            ReApp.UpdateUinfo(Msg);
                            GED = new GEDialog(2,false,"系统","加入成功");
                            GED.setConfirmBt("确定",v->{
                                GED.dismiss();
                                finish();
                            });
                        }
                        else if(Code==1){
                            ReApp.showToast("该律所已达最大人员承载数量！",ToastType.Info);
                        }
                        else if(Code==2){
                            GED = new GEDialog(2,false,"系统","已经向律所管理员提交申请");
                            GED.setConfirmBt("确定",v->{
                                GED.dismiss();
                                finish();
                            });
                        }
                        else if (Code==3){
                            GED = new GEDialog(0,false,"系统","请勿重复申请");
                            GED.setConfirmBt("确定",v->{
                                GED.dismiss();
                                finish();
                            });
                        }
                    }
                    @Override
                    public void onErr(String Err) {
                        pro_bar.setVisibility(View.GONE);
                        ReApp.showToast("异常 ErrCode:CF3", ToastType.Err);
                    }
                });
    }

    @Override
    protected void onEventBusArrived(Object o) {

    }
}
