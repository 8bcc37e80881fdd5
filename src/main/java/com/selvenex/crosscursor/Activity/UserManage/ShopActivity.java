/*
 * Builds the purchase screen from service offers stored as a JSON array in the app version record.
 * Each offer becomes an inflated card showing its title, descriptions and price. Tapping the card
 * or its button asks for confirmation, then opens a browser on the purchase URL. The order number
 * in that URL is built from the current time, the user's phone and the offer's position.
 */
package com.selvenex.crosscursor.Activity.UserManage;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Bean.Function.BuyServiceInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.util.Date;
import java.util.List;

public class ShopActivity extends BaseActivity {
    public ShopActivity() {
        super("购买服务");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shop;
    }

    @Override
    protected void initChildView() {
        LinearLayout container = findViewById(R.id.service_item_container);
        List<BuyServiceInfo> infoList = JSON.parseArray(DBHelper.GetAppVrInfo().getBuy_service_info(), BuyServiceInfo.class);
        // Existing children are removed only when at least one offer was parsed; if the parse
        // gives null or an empty list, the container keeps its layout content.
        if (infoList != null && !infoList.isEmpty()) {
            container.removeAllViews();
            for (int i=0;i<infoList.size();i++) {
                // Inflating with attachToRoot false gives the card the container's layout params
                // without adding it; addView below adds the card once it is set up.
                View itemView = LayoutInflater.from(this).inflate(R.layout.item_buy_service, container, false);

                TextView titleTxt = itemView.findViewById(R.id.title_txt);
                TextView mainTxt = itemView.findViewById(R.id.main_txt);
                TextView secondTxt = itemView.findViewById(R.id.second_txt);
                TextView priceTxt = itemView.findViewById(R.id.price_txt);
                Button buyBt = itemView.findViewById(R.id.buy_button);

                titleTxt.setText(infoList.get(i).getTitle());
                mainTxt.setText(infoList.get(i).getMain_description());
                secondTxt.setText(infoList.get(i).getSecond_description());
                priceTxt.setText(infoList.get(i).getPrice()+"¥");

                // finalI copies the loop index so the click lambda can capture it.
                int finalI = i;
                View.OnClickListener Go2ShopListener=v->{
                    GED = new GEDialog(4, true, "系统", "是否跳转到购买界面？");
                    GED.setNagativeBt("取消",vv->{
                        GED.dismiss();
                    });
                    GED.setConfirmBt("确认",vv->{
                        GED.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Positions are 1-based in the URL. For the first offer (i is 0), the
                        // order number is the yyyyMMddHHmmss time, then the phone, then "01", and
                        // the query continues with "&type=01".
                        intent.setData(Uri.parse(Constant.BuyService + "?WIDout_trade_no="
                                + TimeHelper.yyyyMMddHHmmss.format(new Date(System.currentTimeMillis())) + ReApp.LUInfo.getPhone()+"0"+((finalI +1)+"&type=0")+((finalI +1))));
                        // resolveActivity checks that some app can open the link before starting
                        // it; if none can, a toast is shown instead.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }else{
                            ReApp.showToast("暂无可用的浏览器",ToastType.Info);
                        }
                    });
                };
                itemView.setOnClickListener(Go2ShopListener);
                buyBt.setOnClickListener(Go2ShopListener);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.shop_item_enter);
                // Each card's entry animation is delayed by 100 ms per position, so the third card
                // (i is 2) starts after 200 ms and the cards appear one after another.
                animation.setStartOffset(i * 100L);
                itemView.startAnimation(animation);
                container.addView(itemView);
            }
        }
    }

    @Override
    protected void onEventBusArrived(Object o) {

    }
}
