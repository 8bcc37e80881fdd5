/*
 * Abstract fragment that wraps a subclass's content view in a shared layout with a progress bar
 * and an empty-data hint. It can also drive a list whose rows are first read from ReApp.db and
 * then replaced (pull to refresh) or extended (load more) from HTTP JSON responses. onCreateView
 * calls setLayoutView and then initView, and a subclass then calls
 * setup_xlsv_xadapter_refreshLayout to bind Datas to a ListView or RecyclerView adapter and hook
 * the refresh listeners. Every network result is written to both ReApp.db and Datas, the adapter
 * is notified, finishLoadingOrRefreshing ends the animation and VorGEmptyTv updates the hint.
 * lazyDataLoad runs once, when the fragment is both resumed and visible, and EventBus events reach
 * onEventBusArrived from onCreate until onDestroy.
 */
package com.selvenex.crosscursor.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Bean.Function.ScheduleTask;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Interface.ClickListenerIF;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.LoadMoreIF;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment  {
    /**
     * The subclass content view from setLayoutView; setup looks up the list and the refresh layout
     * inside it, so setup only works after onCreateView.
     */
    private View cv;
    /**
     * Both come from the base layout: pro_bar is hidden by every finishLoadingOrRefreshing call,
     * and empty_data_remain_lay is toggled only by VorGEmptyTv.
     */
    public LinearLayout pro_bar,empty_data_remain_lay;
    /**
     * Rows shown by the adapter that setup creates; every method below that changes it notifies
     * that adapter afterwards.
     */
    public List<Object> Datas = new ArrayList<>();
    /**
     * Setup fills only one pair: xlsv with xadapter for "lsv", or xrlsv with xradapter for
     * "rcy_lsv"; the other pair stays null.
     */
    public RecyclerView xrlsv = null;
    public ListView xlsv=null;
    public GEListAdapter xadapter=null;
    public GERecycleListAdapter xradapter=null;
    /**
     * Set to false to keep the empty-data hint hidden even when the list has no rows.
     */
    public boolean enable_empty_data_remain=true;
    /**
     * Null until setup runs; finishLoadingOrRefreshing checks for that and then only hides the
     * progress bar.
     */
    public RefreshLayout refresh_layout = null;
    public GEDialog GED;
    /**
     * Saved by setup so SilentRefresh can repeat the same request without arguments; str_where
     * also picks the cached rows deleted before a fresh result is stored.
     */
    public Class<?> data_bean_name;
    public String str_where;
    public String refresh_url;
    public String[] refresh_parms;
    public SucOrErrIF refresh_saeif;
    /**
     * Stops lazyDataLoad from running twice; it is never reset, so a recreated view in the same
     * instance does not load again.
     */
    private boolean isDataLoaded=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The isRegistered check on the registration below keeps EventBus from throwing when the
        // same subscriber is registered twice.
        super.onCreate(savedInstanceState);
        //注册EventBus
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.flay_base, container, false);
        pro_bar = view.findViewById(R.id.progress_bar);
        empty_data_remain_lay = view.findViewById(R.id.is_data_empty_tv);
        cv=setLayoutView(inflater, container, savedInstanceState);//先创建内容视图，然后执行initView
        initView(cv);
        ViewGroup base_relative_lay = view.findViewById(R.id.base_relative_lay);
        base_relative_lay.addView(cv);
        // cv was added after the progress bar, so it would draw on top; bringToFront puts the
        // progress bar back above the content.
        pro_bar.bringToFront();
        return view;
    }

    //通过传入的数据模型类型，用通用的方式把对应的数据生成对应的UI。
    //refresh_url是设置默认的下拉刷新的值,LoadMore_url设置默认的加载更多的Http链接
    public void setup_xlsv_xadapter_refreshLayout(String lsv_type, @IdRes int lsv_id, @IdRes int refreshLayout_id, Class<?> data_bean_name, String str_where,String orderByColumn,final SucOrErrIF soeif, final ClickListenerIF clif, final String refresh_url, final String[] refresh_parms, final SucOrErrIF refresh_saeif, final String LoadMore_url, final LoadMoreIF lmif, final SucOrErrIF LoadMore_saeif){
        this.data_bean_name=data_bean_name;
        this.str_where=str_where;
        this.refresh_url=refresh_url;
        this.refresh_parms=refresh_parms;
        this.refresh_saeif=refresh_saeif;
        // Cached rows matching str_where, ordered by orderByColumn, are shown before any request
        // is sent; addAll appends to whatever Datas already holds.
        Datas.addAll(ReApp.db.findAllByWhere(data_bean_name, str_where,orderByColumn));
        refresh_layout= cv.findViewById(refreshLayout_id);
        switch (lsv_type){
            case "lsv":
                xlsv=cv.findViewById(lsv_id);
                xadapter=new GEListAdapter(Datas,data_bean_name.getSimpleName());
                xlsv.setAdapter(xadapter);
                xlsv.setOnItemClickListener((parent, view, position, id) -> clif.onClick(position));
                xlsv.setOnItemLongClickListener((parent, view, position, id) -> {
                    clif.onLongClick(position);
                    // The long press is reported as handled, so the list does not also perform
                    // an item click.
                    return true;
                });
                break;
            case "rcy_lsv":
                xrlsv=cv.findViewById(lsv_id);
                xradapter=new GERecycleListAdapter(Datas,data_bean_name.getSimpleName());
                xradapter.setOnItemClickListener((view, position) -> clif.onClick(position));
                xradapter.setOnItemLongClickListener((view, position) -> clif.onLongClick(position));
                xrlsv.setLayoutManager(new LinearLayoutManager(ActivityManager.getInstance().getCurrentActivity()));
                xrlsv.setAdapter(xradapter);
                break;

            default:
                break;

        }
        // Runs synchronously once the cached rows are bound, before any network request.
        soeif.onSuc();
        //设置RefreshLayout的监听器------------------------------------------------------------------------------------------------------------
        refresh_layout.setOnRefreshListener((layout)-> {
            // Uses the arguments captured at setup, which match the saved fields.
            Refresh(refresh_url, refresh_parms,refresh_saeif);
        });
        refresh_layout.setOnLoadMoreListener((layout) ->{
            // A null result means there are no page parameters, so the full list is reloaded;
            // otherwise the returned parameters request the next page.
            if(lmif.onLoadMore()==null){
                SilentRefresh();
            }else{
                LoadMore(LoadMore_url,lmif.onLoadMore(),LoadMore_saeif);
            }
        });
        // Shows the hint right away when the database held no matching rows.
        VorGEmptyTv();
    }

    /**
     * Repeats the setup request from the saved fields; the caller sees the same result as from
     * Refresh, but errors report code BF1 and are not logged. Calling it before setup leaves the
     * URL and the bean class null.
     */
    public void SilentRefresh(){
        Encapsulation.MyHttp(refresh_url, refresh_parms, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int code, String res) {
                List OD;
                // Each array element becomes an instance of the bean class given to setup.
                OD=Encapsulation.parseJSONArray(res,data_bean_name);
                // Clearing Datas and deleting the matching cached rows before saving makes both
                // mirror the latest server result; an empty array leaves the list empty and shows
                // the hint.
                Datas.clear();
                ReApp.db.deleteByWhere(data_bean_name,str_where);
                for(int i=0;i<OD.size();i++){
                    ReApp.db.save(OD.get(i));
                    Datas.add(OD.get(i));
                }
                // Only ScheduleTask rows are sorted, by end timestamp with earlier ends first; an
                // end text that does not match the formatter makes parse throw inside this
                // callback.
                if(data_bean_name.getSimpleName().equals("ScheduleTask")) Datas.sort(Comparator.comparing(obj -> {
                    if (obj instanceof ScheduleTask) {
                        return LocalDateTime.parse(((ScheduleTask) obj).getEnd_stp(), TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);
                    }
                    return LocalDateTime.MAX; // 其他类型的对象默认放在最后
                }));
                // At most one adapter exists, so only the one that setup built is notified.
                if(xadapter!=null){
                    xadapter.notifyDataSetChanged();
                } else if (xradapter!=null) {
                    xradapter.notifyDataSetChanged();
                }
                // Code 1 ends the running refresh or load animation 2000 ms later and hides the
                // progress bar.
                finishLoadingOrRefreshing(1);
                VorGEmptyTv();
                refresh_saeif.onSuc();
            }

            @Override
            public void onErr(String res) {
                // Code 0 ends the animation as failed; BF1, BF2 and BF3 tell apart the silent
                // refresh, refresh and load-more failures.
                finishLoadingOrRefreshing(0);
                ReApp.showToast("异常 ErrCode:BF1",ToastType.Err);
                refresh_saeif.onErr();
            }
        });
    }

    /**
     * The URL and parameters come from the arguments, but parsing and the cached-row deletion use
     * data_bean_name and str_where, so setup must have run; the saved refresh fields are not
     * changed.
     */
    public void Refresh(String refresh_url,String[] refresh_parms,final SucOrErrIF refresh_saeif){
        Encapsulation.MyHttp(refresh_url, refresh_parms, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int code, String res) {
                List OD;
                OD=Encapsulation.parseJSONArray(res,data_bean_name);
                Datas.clear();
                ReApp.db.deleteByWhere(data_bean_name,str_where);
                for(int i=0;i<OD.size();i++){
                    ReApp.db.save(OD.get(i));
                    Datas.add(OD.get(i));
                }
                if(data_bean_name.getSimpleName().equals("ScheduleTask")) Datas.sort(Comparator.comparing(obj -> {
                    if (obj instanceof ScheduleTask) {
                        return LocalDateTime.parse(((ScheduleTask) obj).getEnd_stp(), TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);
                    }
                    return LocalDateTime.MAX; // 其他类型的对象默认放在最后
                }));
                if(xadapter!=null){
                    xadapter.notifyDataSetChanged();
                } else if (xradapter!=null) {
                    xradapter.notifyDataSetChanged();
                }
                finishLoadingOrRefreshing(1);
                VorGEmptyTv();
                refresh_saeif.onSuc();
            }

            @Override
            public void onErr(String res) {
                // Only this path logs the raw error text before reporting failure.
                ReApp.debug(res);
                finishLoadingOrRefreshing(0);
                ReApp.showToast("异常 ErrCode:BF2",ToastType.Err);
                refresh_saeif.onErr();
            }
        });
    }

    /**
     * Appends one page; its rows are saved without deleting any, so the cache grows with each page
     * until the next refresh replaces it.
     */
    public void LoadMore(String LoadMore_url,String[] LoadMore_parms,final SucOrErrIF LoadMore_saeif){
        Encapsulation.MyHttp(LoadMore_url, LoadMore_parms, new String[]{"isJson"}, new HttpIF() {
            //如果是无数据，得到的List理论上应该是空的数组
            @Override
            public void onSuc(int code, String res) {
                List OD;
                OD=Encapsulation.parseJSONArray(res,data_bean_name);
                // An empty page means the end of the data, so nothing is saved or redrawn.
                if(!OD.isEmpty()){
                    for(int i=0;i<OD.size();i++){
                        ReApp.db.save(OD.get(i));
                        Datas.add(OD.get(i));
                    }
                    if(data_bean_name.getSimpleName().equals("ScheduleTask")) Datas.sort(Comparator.comparing(obj -> {
                        if (obj instanceof ScheduleTask) {
                            return LocalDateTime.parse(((ScheduleTask) obj).getEnd_stp(), TimeHelper.yyyy_MM_dd_HH_mm_ss_dtf);
                        }
                        return LocalDateTime.MAX; // 其他类型的对象默认放在最后
                    }));
                    // The sort above may move any row, so the whole list is redrawn.
                    if(xadapter!=null){
                        xadapter.notifyDataSetChanged();
                    } else if (xradapter!=null) {
                        xradapter.notifyDataSetChanged();
                    }
                    finishLoadingOrRefreshing(1);
                }else{
                    // Code 2 switches the footer into its no-more-data state, so further pull-ups
                    // do not request pages.
                    finishLoadingOrRefreshing(2);
                }
                VorGEmptyTv();
                // Called after an empty page as well; only a request error reaches onErr.
                LoadMore_saeif.onSuc();
            }

            @Override
            public void onErr(String res) {
                finishLoadingOrRefreshing(0);
                ReApp.showToast("异常 ErrCode:BF3", ToastType.Err);
                LoadMore_saeif.onErr();
            }
        });
    }

    //0: 失败, 1: 成功, 2: 没有更多数据
    public void finishLoadingOrRefreshing(int errcode){
        // Each state is checked before it is finished, so only the animation actually in progress
        // ends. For example, code 1 while refreshing calls finishRefresh(2000), and the Loading
        // branch does nothing. Unknown codes only hide the progress bar.
        if(refresh_layout !=null){
            switch (errcode){
                case 0:
                    if(refresh_layout.getState()== RefreshState.Loading){
                        refresh_layout.finishLoadMore(false);
                    }
                    if(refresh_layout.getState()== RefreshState.Refreshing){
                        refresh_layout.finishRefresh(false);
                    }
                    break;
                case 1:
                    if(refresh_layout.getState()== RefreshState.Loading){
                        refresh_layout.finishLoadMore(2000);
                    }
                    if(refresh_layout.getState()== RefreshState.Refreshing){
                        refresh_layout.finishRefresh(2000);
                    }
                    break;
                case 2:
                    if(refresh_layout.getState()== RefreshState.Loading){
                        refresh_layout.finishLoadMoreWithNoMoreData();
                    }
                    if(refresh_layout.getState()== RefreshState.Refreshing){
                        refresh_layout.finishRefreshWithNoMoreData();
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs even when refresh_layout is null, so the first load's progress bar is hidden on any
        // outcome.
        if(pro_bar.getVisibility()==View.VISIBLE) {
            pro_bar.setVisibility(View.GONE);//隐藏进度条
        }
    }

    /**
     * Visible only when the hint is enabled and Datas is empty; the overload below tests a
     * caller's own list instead, for fragments whose rows are not kept in Datas.
     */
    public void VorGEmptyTv(){
        empty_data_remain_lay.setVisibility(enable_empty_data_remain&&Datas.isEmpty() ? View.VISIBLE : View.GONE);
    }
    public <T extends Object> void VorGEmptyTv(List<T> List){
        empty_data_remain_lay.setVisibility(enable_empty_data_remain&&List.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * These insert and delete helpers need the RecyclerView pair, that is setup with "rcy_lsv";
     * they change only the screen list, not ReApp.db.
     */
    public <T extends Object> void InsertItemIntoRecycleViewAtLastPosition(T Data) {
        Datas.add(Data);
        // After add, the new row sits at size - 1: a list of 3 rows gets the new one at index 3.
        xradapter.notifyItemInserted(Datas.size() - 1);
        xrlsv.scrollToPosition(Datas.size() - 1);
        VorGEmptyTv();
    }
    /**
     * Puts the row at the top and scrolls there, so the new item is visible.
     */
    public <T extends Object> void InsertItemIntoRecycleView(T Data) {
        Datas.add(0, Data);
        xradapter.notifyItemInserted(0);
        xrlsv.scrollToPosition(0);
        VorGEmptyTv();
    }

    public void DeleteItemFormDatas(int position){
        // position is an int, so List.remove(int) removes by index rather than by value; it must
        // be in 0..size-1 or remove throws.
        Datas.remove(position);
        xradapter.notifyItemRemoved(position);
        xrlsv.scrollToPosition(position);
        VorGEmptyTv();
    }

    //执行此方法之前会先执行 initView
    public abstract void lazyDataLoad();
    //在setLayoutView之后执行，用于初始化界面
    public abstract void initView(View cv);
    //处理EventBus的事件
    public abstract void onEventBusArrived(Object obj);
    //由子类创建内容视图
    public abstract View setLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onResume() {
        // getUserVisibleHint is true by default, so a fragment outside a ViewPager loads on its
        // first resume.
        super.onResume();
        //如果已经加载过，或viewpager并非正在显示的page，则不执行加载
        if (!isDataLoaded&& getUserVisibleHint()) {
            lazyDataLoad();
            isDataLoaded = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A ViewPager can set the hint before the fragment is resumed; then this branch is skipped
        // and onResume loads instead, so lazyDataLoad runs exactly once either way.
        if (!isDataLoaded&&isVisibleToUser && isResumed()) {
            lazyDataLoad();
            isDataLoaded = true;
        }
        // Fires every time the hint turns true, even after the first load and possibly before the
        // view exists.
        if(isVisibleToUser){
            onVisibleToUser();
        }
    }

    /**
     * Subclass hook for each time the fragment is shown to the user.
     */
    public abstract void onVisibleToUser();


    //在主线程中接收EventBus的事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object obj) {
        // The parameter type is Object, so every object posted to the default bus arrives here on
        // the main thread, and subclasses must filter it themselves, for example by checking for
        // BaseEvent and its EventBusType.
        onEventBusArrived(obj);
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate, so events still arrive between onDestroyView
        // and onDestroy, while the view fields refer to discarded views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
