/*
 * Shows the detail of one unpaid order, named by the "id" intent extra, with a countdown to its
 * automatic cancellation and a buy button. onCreate binds the views, builds the list and starts
 * loading through OrderPayment.loadOrderDetail, then starts a timer that calls setHaveExpiredTime
 * on each tick; the first successful load also calls it once. The buy button asks OrderModel for
 * pay info and opens the wallet purchase screen with it. Going back returns to the order list in
 * wait-pay mode instead of just closing.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.task.RepeatTimer;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.OrderModel;
import com.zendarix.ywzz.app.business.OrderPayment;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.base.view.SupplierConversationView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.view.BusinessOrdersWaitPayItem;
import com.zendarix.ywzz.app.view.wallet.WalletBuyActivity;

import java.util.ArrayList;
import java.util.List;

public class BusinessWaitPayActivity extends BaseActivity {

    @FieldIndices TextView textv_buy;
    @FieldIndices TextView textv_cost;
    @FieldIndices TextView textv_info;
    @FieldIndices TextView textv_have_expired_time;
    @FieldIndices LinearLayout ll_header;
    @FieldIndices LinearLayout ll_footer;
    @FieldIndices RelativeLayout rl_root;
    @FieldIndices RecyclerView rv;
    LoadView loadv;
    SupplierConversationView supplierConversationView;
    /**
     * Holds the loaded amount, detail HTML, order rows and remaining time; setHaveExpiredTime
     * counts effectiveTime down in place.
     */
    private OrderPayment BusinessBuyModel = new OrderPayment();
    private OrderModel BusinessOrdersModel = new OrderModel();
    //定时器任务
    private RepeatTimer TimerTask;


    private void initData(){
        // The content stays hidden behind the loading view until the detail arrives, and it is
        // shown again only on success.
        rl_root.setVisibility(View.GONE);
        loadv.showLoad(-1);
        BusinessBuyModel.loadOrderDetail(getIntent().getStringExtra("id"), new OrderPayment.PaymentResultListener() {
            @Override
            public boolean onError(int status_id) {
                // On a request error the retry action runs initData again, which hides the content
                // and restarts the load.
                loadv.showError(-1, new LoadView.OnLoadErrorListener() {
                    @Override
                    public void onRefresh() {
                        initData();
                    }
                });
                return true;
            }

            @Override
            public void onResult(boolean success, String message) {
                if(success){
                    textv_cost.setText(BusinessBuyModel.amount);
                    textv_info.setText(TextUtil.fromHtml(BusinessBuyModel.orderDetailHtml));
                    rv.notifyDataSetChanged();
                    loadv.hide();
                    rl_root.setVisibility(View.VISIBLE);
                    //初始化定时时间
                    setHaveExpiredTime();
                }else{
                    // A load that answers but fails shows the server message as the empty state
                    // and keeps the content hidden.
                    loadv.showNull(-1,message);
                }
            }
        });
    }

    private void initView() {
        loadv = new LoadView(this);
        supplierConversationView=new SupplierConversationView(this);
        ViewEffects.attachFocusEffects(textv_buy);
        init_rv();
    }

    private void init_rv(){
        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
            @Override
            public int getItemCount() {
                return BusinessBuyModel.orders.size();
            }
        });
        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
            @Override
            public void getView(Context context, RelativeLayout view, int position) {
                final KeyValueMap data= BusinessBuyModel.orders.get(position);
                BusinessOrdersWaitPayItem item=BusinessOrdersWaitPayItem.getView(supplierConversationView,position,context,view,data);
                // The row view may be rendered again for another position, so any earlier focus
                // effect is taken off before one is attached again.
                ViewEffects.removeFocusEffect(item.getRootView());
                ViewEffects.attachFocusEffects(item.getRootView());
                item.getRootView().setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClick(View v, long currTime) {
                        Bundle bundle=new Bundle();
                        // Tapping a row opens its detail screen by the row's own id, not by the
                        // order id from the intent.
                        bundle.putString("id",data.getString("id",""));
                        startActivity(BusinessInfoActivity.class,bundle);
                    }
                });
            }
        });
        rv.setAdapter();
        ((ViewGroup)ll_header.getParent()).removeView(ll_header);
        rv.addHeader(ll_header);
        ((ViewGroup)ll_footer.getParent()).removeView(ll_footer);
        rv.addFooter(ll_footer);
    }

    @MethodLabel(label = "textv_buy")
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.textv_buy:
                // The purchase flow runs only when login() returns false.
                if (!login()) {
                    List<String> data_list = new ArrayList<>();
                    List<String> number_list = new ArrayList<>();
                    for (KeyValueMap item : BusinessBuyModel.orders) {
                        data_list.add(item.getString("id", ""));
                        number_list.add(item.getString("num", "1"));
                    }
                    // The lock-screen loader is shown while the pay query runs and is hidden in
                    // both the error and the result callbacks.
                    showLockScreenLoad();
                    BusinessOrdersModel.queryPayResult(getIntent().getStringExtra("id"), new OrderModel.PayQueryCallback() {
                        @Override
                        public boolean onError(int status_id) {
                            hideLockScreenLoad();
                            return true;
                        }

                        @Override
                        public void onResult(boolean success, String order_info, String message) {
                            hideLockScreenLoad();
                            if (success) {
                                Bundle bundle = new Bundle();
                                // On success the wallet screen is opened in mode 2 with the order
                                // info string returned by the query; a failed query only shows its
                                // message.
                                bundle.putInt("mode", 2);
                                bundle.putString("info", order_info);
                                startActivity(WalletBuyActivity.class, bundle);
                            } else {
                                showMessage(message);
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    private void setHaveExpiredTime(){
        if(textv_have_expired_time!=null){
            long time=BusinessBuyModel.effectiveTime;
            // Each call takes one second off effectiveTime before formatting, so the timer ticks
            // and the call after loading all count down the same value. A value of zero or less
            // shows the expired text without changing it.
            if(time<=0){
                textv_have_expired_time.setText("订单已失效");
            }else{
                BusinessBuyModel.effectiveTime=BusinessBuyModel.effectiveTime-1000;
                time=BusinessBuyModel.effectiveTime;
                long one_day=1000*60*60*24;
                long one_hour=1000*60*60;
                long one_minute=1000*60;
                long one_second=1000;
                long day=0;
                long hour=0;
                long minute=0;
                long second=0;
                // The checks use >, so an exact unit falls to the next smaller one: 86,400,000 ms
                // gives 0 days and 24 hours. A remaining 3,724,000 ms gives 1 hour, leaving
                // 124,000, which gives 2 minutes and then 4 seconds.
                if(time>one_day){
                    day=time/one_day;
                    time=time-day*one_day;
                }
                if(time>one_hour){
                    hour=time/one_hour;
                    time=time-hour*one_hour;
                }
                if(time>one_minute){
                    minute=time/one_minute;
                    time=time-minute*one_minute;
                }
                second=time/one_second;
                if(second<0){
                    second=0;
                }
                // An all-zero result counts as expired. Otherwise days show days, hours and
                // minutes; hours show hours and minutes; and minutes show minutes and seconds. So
                // the example above reads 1 hour 2 minutes and drops the seconds.
                if(day==0&&hour==0&&minute==0&&second==0) {
                    textv_have_expired_time.setText("订单已失效");
                }else if(day!=0){
                    textv_have_expired_time.setText("剩"+day+"天"+hour+"小时"+minute+"分钟订单将自动取消");
                }else if(hour!=0){
                    textv_have_expired_time.setText("剩"+hour+"小时"+minute+"分钟订单将自动取消");
                }else if(minute!=0){
                    textv_have_expired_time.setText("剩"+minute+"分钟"+second+"秒订单将自动取消");
                }else{
                    textv_have_expired_time.setText("剩"+second+"秒订单将自动取消");
                }
            }
        }
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_business_wait_pay;
    }

    @Override
    protected View getTitleView() {
        TitleView title_view = new TitleView(this);
        title_view.setTitle("详情");
        return title_view;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open conversation view; otherwise it opens the order list in
        // wait-pay mode and finishes this screen.
        if(supplierConversationView!=null&&supplierConversationView.isShow()){
            supplierConversationView.hide();
        }else{
            Bundle bundle=new Bundle();
            bundle.putInt("mode",BusinessOrdersListFragment.Mode_WaitPay);
            startActivity(BusinessOrdersListActivity.class,bundle);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjector.bindActivity(this);
        initView();
        initData();
        //开启定时器
        TimerTask=new RepeatTimer();
        TimerTask.setListener(new RepeatTimer.TickListener() {
            @Override
            public void onTime(Object param) {
                setHaveExpiredTime();
            }
        });
        TimerTask.start(1000,-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer ends the countdown updates once the activity is destroyed.
        if(TimerTask!=null){
            TimerTask.stop();
        }
    }
}
