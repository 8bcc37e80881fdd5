/*
 * Provides an abstract activity shell. onCreate sets a white status bar with dark icons and loads
 * the shared activity_base layout with its toolbar, progress overlay and empty-data indicator. It
 * then inflates the subclass layout from getLayoutId() into that layout and calls initChildView().
 * Each instance registers with the default EventBus and passes every event, on the main thread, to
 * onEventBusArrived(). List screens call setup_xlsv_xadapter_refreshLayout, which fills Datas from
 * rows cached in ReApp.db, binds them to a RecyclerView or ListView adapter and wires
 * pull-to-refresh and load-more to HTTP requests. Refresh and SilentRefresh replace Datas and the
 * matching cached rows, LoadMore appends to both, and all three finish through
 * finishLoadingOrRefreshing.
 */
package com.selvenex.crosscursor.Activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvenex.crosscursor.Adapter.GEListAdapter;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.ScreenHelper;
import com.selvenex.crosscursor.Interface.ClickListenerIF;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.Interface.LoadMoreIF;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
    public ActionBar actionBar;
    public Toolbar toolbar;
    public BaseActivity() {

    }
    /**
     * initParentView reads the title and back flag during onCreate. Field initializers run before
     * this constructor body, so the values passed here win even though the fields are declared
     * further down.
     */
    public BaseActivity(String title) {
        this.title = title;
    }
    public BaseActivity(String title, boolean is_show_back) {
        this.title = title;
        this.is_show_back = is_show_back;
    }
    private String title = "";
    private boolean is_show_back = true;

    // 子类实现此方法返回 layout 资源 id
    protected abstract int getLayoutId();

    /**
     * Called once from onCreate after the subclass layout is inflated, so findViewById can reach
     * the child's views here.
     */
    protected abstract void initChildView();

    /**
     * Nothing is filtered before this call, so implementations must handle or ignore events of any
     * type.
     */
    protected abstract void onEventBusArrived(Object obj);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        getWindow().setStatusBarColor(getColor(R.color.white));
        // The light-status-bar flag draws dark status icons so they stay visible on the white bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.setContentView(R.layout.activity_base);
        initParentView();
        LinearLayout linearLayout = this.findViewById(R.id.base_relative_lay);

        // Inflated without a root, so the layout_width and layout_height of the child's root
        // element are not applied. The child is added after the base views already in this
        // LinearLayout.
        linearLayout.addView(LayoutInflater.from(this).inflate(getLayoutId(), null));
        initChildView();
        // Runs after the child is inflated. It moves the overlay to the end of its parent's child
        // order so it draws over its siblings.
        pro_bar.bringToFront();

    }

    /**
     * Backing list shared by whichever adapter gets created; the methods below change it in place
     * and then notify that adapter.
     */
    public List<Object> Datas = new ArrayList<>();
    public GEListAdapter xadapter;
    public GERecycleListAdapter xradapter;
    public RecyclerView xrlsv = null;
    public LinearLayout tool_bar_lay;

    /**
     * Must run after setContentView and before any subclass code touches pro_bar, toolbar or the
     * empty indicator.
     */
    private void initParentView() {
        empty_data_remain_lay = this.findViewById(R.id.is_data_empty_tv);
        tool_bar_lay = this.findViewById(R.id.toolbar_linlay);
        pro_bar = this.findViewById(R.id.progress_bar);
        toolbar = this.findViewById(R.id.rea_toolbar);
        // The toolbar becomes the support action bar, which supplies the title and the home arrow
        // handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        actionBar = this.getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(is_show_back);
    }

        /**
         * Subclasses can set this to false to keep the empty-data indicator hidden whatever the
         * list holds.
         */
        public boolean enable_empty_data_remain = true;
    /**
     * Shows the indicator only when it is enabled and Datas has no items; the generic overload
     * runs the same test on a list it is given.
     */
    public void VorGEmptyTv() {
        empty_data_remain_lay.setVisibility(enable_empty_data_remain && Datas.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public <T> void VorGEmptyTv(List<T> datas) {
        empty_data_remain_lay.setVisibility(enable_empty_data_remain && datas.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public LinearLayout pro_bar;
    public LinearLayout empty_data_remain_lay;
    /**
     * Stays null until the list setup runs; finishLoadingOrRefreshing checks it for that case.
     */
    public RefreshLayout refresh_layout = null;
    /**
     * Entity class used both to parse JSON and to query the cache; str_where selects the cached
     * rows that a refresh deletes and replaces.
     */
    public Class<?> data_bean_name;
    public String str_where;
    public String refresh_url;
    public String[] refresh_parms;
    public SucOrErrIF refresh_saeif;

    public GEDialog GED;
    /**
     * type must be "rcy_lsv" or "lsv". With any other value no adapter is created, but Datas is
     * still loaded, initdata_suc still fires and the refresh listeners are still set. Both ids are
     * resolved with findViewById, so the views must already exist, for example when called from
     * initChildView.
     */
    public void setup_xlsv_xadapter_refreshLayout(
            String type,
            int xlsv_id,
            int refreshLayout_id,
            Class<?> dba_data_bean_name,
            String data_bean_str_where,
            String data_bean_order,
            SucOrErrIF initdata_suc,
            ClickListenerIF clklif,
            String refresh_url,
            String[] refresh_parms,
            SucOrErrIF refresh_saeif,
            String loadmore_url,
            LoadMoreIF loadmoreif,
            SucOrErrIF loadmore_saeif
    ) {

        // Stored so that SilentRefresh and the response handlers can reuse these values without
        // taking arguments.
        data_bean_name = dba_data_bean_name;
        str_where = data_bean_str_where;
        this.refresh_url = refresh_url;
        this.refresh_parms = refresh_parms;
        this.refresh_saeif = refresh_saeif;
        // Cached rows are loaded before any network call, so the list first shows what the last
        // refresh saved.
        Datas.addAll(ReApp.db.findAllByWhere(data_bean_name, data_bean_str_where, data_bean_order));

        refresh_layout = this.findViewById(refreshLayout_id);
        switch (type) {
            case "rcy_lsv":
                xrlsv = this.findViewById(xlsv_id);
                // Each adapter receives the shared list together with the entity's simple class
                // name.
                xradapter = new GERecycleListAdapter(Datas,data_bean_name.getSimpleName());

                xradapter.setOnItemClickListener((view, pos) -> {
                    clklif.onClick(pos);
                });
                xradapter.setOnItemLongClickListener((view, pos) -> {
                    clklif.onLongClick(pos);
                });
                // The layout manager takes its context from ActivityManager's current activity
                // rather than from this instance.
                xrlsv.setLayoutManager(new LinearLayoutManager(ActivityManager.getInstance().getCurrentActivity()));
                xrlsv.setAdapter(xradapter);

                break;
            case "lsv":
                xlsv = this.findViewById(xlsv_id);
                xadapter = new GEListAdapter(Datas,data_bean_name.getSimpleName());

                xlsv.setAdapter(xadapter);
                xlsv.setOnItemClickListener((parent, view, position, id) -> {
                    clklif.onClick(position);
                });

                xlsv.setOnItemLongClickListener((parent, view, position, id) -> {
                    clklif.onLongClick(position);
                    // Returning true consumes the long press.
                    return true;
                });
                break;
        }
        // Fires once, after the adapter is bound and before any network request.
        initdata_suc.onSuc();


        // The lambda captures the method's parameters, which shadow the fields, so later changes
        // to the fields do not change what pull-to-refresh sends.
        refresh_layout.setOnRefreshListener(refreshlayout -> {
            Refresh(refresh_url, refresh_parms, refresh_saeif);

        });

        refresh_layout.setOnLoadMoreListener(refreshLayout -> {
            // onLoadMore() supplies the next page's parameters and is invoked twice per gesture:
            // once for this test and once for the request. A null result reloads the first page
            // with the stored refresh values instead.
            if (loadmoreif.onLoadMore() == null) {
                SilentRefresh();
                return;
            }
            LoadMore(loadmore_url, loadmoreif.onLoadMore(), loadmore_saeif);
        });


        // Sets the empty indicator from the cached rows before any response arrives.
        VorGEmptyTv();

    }

    public ListView xlsv = null;

    /**
     * On success the response replaces the list: Datas is cleared, cached rows matching str_where
     * are deleted, and each parsed item is saved and added in order. On failure Datas and the
     * cache stay as they were.
     */
    public void Refresh(String url, String[] parms, SucOrErrIF sf) {
        Encapsulation.MyHttp(url, parms, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int code, String body) {
                List<?> parsed = Encapsulation.parseJSONArray(body, data_bean_name);
                Datas.clear();
                ReApp.db.deleteByWhere(data_bean_name, str_where);
                for (int i = 0; i < parsed.size(); i++) {
                    ReApp.db.save(parsed.get(i));
                    Datas.add(parsed.get(i));
                }
                // Setup creates at most one adapter, so only that one is notified.
                if (xadapter != null) {
                    xadapter.notifyDataSetChanged();
                } else if (xradapter != null) {
                    xradapter.notifyDataSetChanged();
                }
                // Mode 1 ends the refresh animation as successful; it runs before sf.onSuc, so the
                // callback sees the finished state.
                finishLoadingOrRefreshing(1);
                VorGEmptyTv();
                sf.onSuc();
            }

            @Override
            public void onErr(String err_msg) {
                finishLoadingOrRefreshing(0);
                ReApp.showToast("异常 ErrCode:BA1", ToastType.Err);
                sf.onErr();
            }
        });
    }

    /**
     * Performs the same replacement as Refresh, but takes the url, parameters and callback from
     * the fields stored during setup. When it is reached from load-more, mode 1 below ends the
     * loading state.
     */
    public void SilentRefresh() {
        Encapsulation.MyHttp(refresh_url, refresh_parms, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int code, String body) {
                List<?> parsed = Encapsulation.parseJSONArray(body, data_bean_name);
                Datas.clear();
                ReApp.db.deleteByWhere(data_bean_name, str_where);
                for (int i = 0; i < parsed.size(); i++) {
                    ReApp.db.save(parsed.get(i));
                    Datas.add(parsed.get(i));
                }
                if (xadapter != null) {
                    xadapter.notifyDataSetChanged();
                } else if (xradapter != null) {
                    xradapter.notifyDataSetChanged();
                }
                finishLoadingOrRefreshing(1);
                VorGEmptyTv();
                refresh_saeif.onSuc();
            }

            @Override
            public void onErr(String err_msg) {
                finishLoadingOrRefreshing(0);
                ReApp.showToast("异常 ErrCode:BA2", ToastType.Err);
                refresh_saeif.onErr();
            }
        });
    }

    /**
     * Appends a page without deleting any cached rows. A non-empty page is saved and added after
     * the existing items; an empty one marks the list as having no more data.
     */
    public void LoadMore(String url, String[] parms, SucOrErrIF suc) {
        Encapsulation.MyHttp(url, parms, new String[]{"isJson"}, new HttpIF() {
            @Override
            public void onSuc(int code, String body) {
                List<?> parsed = Encapsulation.parseJSONArray(body, data_bean_name);

                if (!parsed.isEmpty()) {
                    // Position of the first new item. For example, with 20 items and a 10-item
                    // page the RecyclerView adapter gets notifyItemRangeInserted(20, 10), while
                    // the ListView adapter is fully refreshed.
                    int start = Datas.size();
                    for (int i = 0; i < parsed.size(); i++) {
                        ReApp.db.save(parsed.get(i));
                        Datas.add(parsed.get(i));
                    }
                    if (xadapter != null) {
                        xadapter.notifyDataSetChanged();
                    } else if (xradapter != null) {
                        xradapter.notifyItemRangeInserted(start, parsed.size());
                    }
                    finishLoadingOrRefreshing(1);
                } else {
                    finishLoadingOrRefreshing(2);
                }
                // Runs after both branches, and suc.onSuc fires even when the page was empty.
                VorGEmptyTv();
                suc.onSuc();
            }

            @Override
            public void onErr(String err_msg) {
                finishLoadingOrRefreshing(0);
                ReApp.showToast("异常 ErrCode:BA3", ToastType.Err);
                suc.onErr();
            }
        });
    }

    /**
     * pos selects the outcome: 0 for failure, 1 for success with the indicator held for 2000 ms, 2
     * for no more data. Any other value only hides the progress overlay. Loading and refreshing
     * are checked separately, so whichever gesture is active gets ended.
     */
    public void finishLoadingOrRefreshing(int pos) {
        if (refresh_layout != null) {
            switch (pos) {
                case 0://isSuc:false
                    if (refresh_layout.getState() == RefreshState.Loading) {
                        refresh_layout.finishLoadMore(false);
                    }
                    if (refresh_layout.getState() == RefreshState.Refreshing) {
                        refresh_layout.finishRefresh(false);
                    }
                    break;
                case 1://isSuc:true
                    if (refresh_layout.getState() == RefreshState.Loading) {
                        refresh_layout.finishLoadMore(2000);
                    }
                    if (refresh_layout.getState() == RefreshState.Refreshing) {
                        refresh_layout.finishRefresh(2000);
                    }
                    break;
                case 2:
                    if (refresh_layout.getState() == RefreshState.Loading) {
                        refresh_layout.finishLoadMoreWithNoMoreData();

                    }
                    if (refresh_layout.getState() == RefreshState.Refreshing) {
                        refresh_layout.finishRefreshWithNoMoreData();

                    }
                    break;
            }
        }
        // The progress overlay is hidden in every case, even when no refresh layout was set up.
        if (pro_bar.getVisibility() == View.VISIBLE) {
            pro_bar.setVisibility(View.GONE);
        }
    }


    /**
     * Because the parameter type is Object, this subscriber receives every event posted to the
     * default bus, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object obj) {
        onEventBusArrived(obj);
    }

    @Override
    public void onDestroy() {
        // Pairs with the guarded registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's up arrow, enabled by is_show_back; it acts like the back
        // button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 添加自定义工具栏图标
     */
    public void AddCustomToolBarItem(Object... icon_id_listener_group) {
        // The context comes from ActivityManager's current activity, which is not necessarily this
        // instance.
        Activity act = ActivityManager.getInstance().getCurrentActivity();
        int size = ScreenHelper.dp2px(36);  // 转换为 px
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // One LayoutParams object is shared by every icon added in this call: 36 dp square with 4,
        // 6, 8 and 6 dp margins.
        params.setMargins(ScreenHelper.dp2px(4), ScreenHelper.dp2px(6), ScreenHelper.dp2px(8), ScreenHelper.dp2px(6));
        params.gravity = Gravity.CENTER_VERTICAL;

        // --- 圆形背景设置 ---
        GradientDrawable rippleDrawable = new GradientDrawable();
        rippleDrawable.setShape(GradientDrawable.OVAL);

        int primaryColor = ContextCompat.getColor(act, R.color.colorPrimary);
        // The AND keeps the primary colour's RGB and limits its alpha byte to the bits of 0x15.
        // With an opaque primary the fill alpha is 0x15 of 0xFF, about 8 %, and the stroke below
        // gets 0x30, about 19 %.
        rippleDrawable.setColor(primaryColor & 0x15FFFFFF); // 低透明度填充
        rippleDrawable.setStroke(ScreenHelper.dp2px(1), primaryColor & 0x30FFFFFF); // 1dp 细线

        // Arguments are read as pairs of a drawable resource id and a View.OnClickListener.
        // Integer division drops an odd trailing element, so five arguments give two icons. A
        // wrong type in either slot throws ClassCastException.
        for (int i = 0; i < icon_id_listener_group.length / 2; i++) {
            ImageView iv = new ImageView(act);

            iv.setImageResource((int) icon_id_listener_group[i * 2]);
            iv.setColorFilter(ContextCompat.getColor(act, R.color.colorPrimary));
            iv.setOnClickListener((View.OnClickListener) icon_id_listener_group[i * 2 + 1]);
            iv.setLayoutParams(params);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(
                    ScreenHelper.dp2px(6),
                    ScreenHelper.dp2px(6),
                    ScreenHelper.dp2px(6),
                    ScreenHelper.dp2px(6)
            );
            // 每个图标克隆一个独立的背景 drawable
            Drawable bg;
            // Each icon gets its own mutated copy, so a state change on one icon's background does
            // not affect the others.
            if (rippleDrawable.getConstantState() != null) {
                bg = rippleDrawable.getConstantState().newDrawable().mutate();
            } else {
                // 兜底：拿不到 state 时使用一个新的空 drawable
                bg = new GradientDrawable();
            }
            iv.setBackground(bg);
            // Icons are appended in argument order after whatever tool_bar_lay already holds, so
            // each call adds more.
            tool_bar_lay.addView(iv);
        }
    }


}
