/*
 * Shows the current user's notification messages in a pull-to-refresh list set up by the inherited
 * setup_xlsv_xadapter_refreshLayout helper. The helper receives the local query (rows whose
 * tophone equals the user's phone, highest id first). It also receives the URL and parameters for
 * a full refresh, and a supplier of parameters for loading older pages. isRefresh is raised while
 * a refresh is running, so reload events that arrive in the meantime are dropped.
 */
package com.selvenex.crosscursor.Activity.UserManage.GroupManage;

import android.view.View;

import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.Firm.LinkmanMsg;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Interface.ClickListenerIF;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

public class Notify extends BaseActivity {
    public Notify() {
        super("通知");
    }

    private boolean isRefresh = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notify;
    }

    @Override
    protected void initChildView() {
        setup_xlsv_xadapter_refreshLayout("rcy_lsv", R.id.linkman_msg_lsv, R.id.linkman_msg_refreshlayout,
                LinkmanMsg.class, "tophone=\"" + ReApp.LUInfo.getPhone() + "\"", "id DESC",
                new SucOrErrIF() {
                    @Override
                    public void onErr() {

                    }

                    @Override
                    public void onSuc() {

                    }
                }, new ClickListenerIF() {
                    @Override
                    public void onClick(int position) {

                    }

                    @Override
                    public void onLongClick(int position) {

                    }
                }, Constant.GetLinkmanMsg, new String[]{"phone", ReApp.LUInfo.getPhone()},
                new SucOrErrIF() {
                    // Both outcomes of a refresh clear isRefresh, so the next reload event can
                    // start another refresh.
                    @Override
                    public void onSuc() {
                        isRefresh = false;
                    }

                    @Override
                    public void onErr() {
                        isRefresh = false;
                    }
                }, Constant.GetMoreLinkmanMsg,
                () -> {
                    // Paging continues from the id of the last loaded item, which is sent as
                    // start_at. With no items loaded, the supplier returns null instead of
                    // parameters.
                    if (!Datas.isEmpty()) {
                        return new String[]{"phone", ReApp.LUInfo.getPhone(), "start_at", ((LinkmanMsg) Datas.get(Datas.size() - 1)).getId() + ""};
                    }
                    return null;
                }, new SucOrErrIF() {
                    @Override
                    public void onErr() {

                    }

                    @Override
                    public void onSuc() {

                    }
                }
        );
        // The first load starts right away with the progress bar visible, and isRefresh is raised
        // so a reload event does not start a second refresh alongside it.
        pro_bar.setVisibility(View.VISIBLE);
        SilentRefresh();
        isRefresh = true;
    }

    @Override
    protected void onEventBusArrived(Object o) {
        if (o instanceof BaseEvent) {
            BaseEvent baseEvent = (BaseEvent) o;
            if (baseEvent.getEvent().equals(EventBusType.ReloadLinkmanMsgLsvEvent)) {
                // A reload request that arrives while a refresh is pending is ignored, not queued.
                if (isRefresh) {
                    return;
                }
                pro_bar.setVisibility(View.VISIBLE);
                isRefresh = true;
                SilentRefresh();
            }
        }
    }
}
