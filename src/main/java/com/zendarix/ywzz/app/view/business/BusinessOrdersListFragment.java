/*
 * Shows one tab of business orders, chosen by Mode, in a paged pull-to-refresh list, and keeps
 * that list in step with order changes posted on the event bus. onCreate calls initEvent, which
 * builds only the subscribers that matter for the current Mode, so Mode has to be set before the
 * fragment is created; Mode_Complete gets none. initWindow then binds the list and loads page 1,
 * and every reload goes through initData into the shared BusinessOrdersModel.orders list that the
 * adapter reads. Handlers edit that list in place, adjust the cached tab counts in UserConfig and
 * post a count refresh; onDestroy removes each subscriber that was built.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import breeze.annotation.FieldIndices;
import breeze.app.Fragment;
import breeze.data.KeyValueMap;
import breeze.events.EventBus;
import breeze.events.EventSubscriber;
import breeze.util.ViewEffects;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.business.OrderModel;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.view.BusinessOrdersItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessOrdersListFragment extends Fragment {

    /**
     * Each subscriber stays null unless initEvent built it for the current Mode, which is why
     * onDestroy null-checks each one before removing it.
     */
    public EventSubscriber CancelEvent;
    public EventSubscriber BuyEvent;
    public EventSubscriber HaveExpiredEvent;
    public EventSubscriber CompleteEvent;

    /**
     * Its orders list is filled by loadOrders through ListController and read directly by the
     * adapter callbacks and the event handlers, so all of them see the same rows.
     */
    public OrderModel BusinessOrdersModel = new OrderModel();

    /**
     * Mode values are passed as-is to loadOrders; the wait-pay detail screen puts Mode_WaitPay in
     * the "mode" extra when it goes back to the list.
     */
    public static final int Mode_WaitPay=1;
    public static final int Mode_WaitConfirm=2;
    public static final int Mode_Complete=4;
    public int Mode=Mode_WaitPay;
    @FieldIndices FrameLayout fl_load;
    LoadView loadv;
    @FieldIndices public RecyclerView rv;
    @FieldIndices SwipeRefreshView srv;

    private void initEvent(){
        if(Mode==Mode_WaitPay){
            BuyEvent = new EventSubscriber() {
                @Override
                public String getCode() {
                    return "Code_BusinessOrders_Buy";
                }

                @Override
                public void onEvent(Object event) {
                    // Events can arrive before initWindow has bound rv, and while rv is null the
                    // change is ignored; the first load then brings current data.
                    if(rv!=null){
                        initData(1);
                    }
                }
            };
        }
        if(Mode==Mode_WaitPay||Mode==Mode_WaitConfirm){
            CancelEvent=new EventSubscriber() {
                @Override
                public String getCode() {
                    return "Code_BusinessOrders_Cancel";
                }

                @Override
                public void onEvent(Object event) {
                    if(rv!=null){
                        // The event carries the order key, out_trade_no in the wait-pay tab and id
                        // in the wait-confirm tab; only the first matching row is removed, and the
                        // loop stops right after it.
                        boolean should_break=false;
                        for(KeyValueMap item:BusinessOrdersModel.orders){
                            switch (Mode){
                                case Mode_WaitPay: {
                                    if (item.getString("out_trade_no", "").equals(event)) {
                                        BusinessOrdersModel.orders.remove(item);
                                        should_break = true;
                                        // refresh and update count
                                        UserConfig.setBusinessWaitPayCount(UserConfig.getBusinessWaitPayCount()-1);
                                        EventBus.post("Code_BusinessOrders_Refresh_Count");
                                    }
                                }
                                break;
                                case Mode_WaitConfirm: {
                                    if (item.getString("id", "").equals(event)) {
                                        BusinessOrdersModel.orders.remove(item);
                                        should_break = true;
                                        // refresh and update count
                                        UserConfig.setBusinessWaitConfirmCount(UserConfig.getBusinessWaitConfirmCount()-1);
                                        EventBus.post("Code_BusinessOrders_Refresh_Count");
                                    }
                                }
                                break;
                            }
                            if(should_break){
                                break;
                            }
                        }
                        // reset page
                        int page=BusinessOrdersModel.orders.size() / 20 - 1;
                        if (page < 0) {
                            page = 0;
                        }
                        rv.setPage(page).setPageCount(page + 1).notifyDataSetChanged();
                        // With the last row gone the tab would be empty, so page 1 is fetched
                        // again to show either new rows or the empty-data message.
                        if(BusinessOrdersModel.orders.size()==0){
                            initData(1);
                        }
                    }
                }
            };
            HaveExpiredEvent = new EventSubscriber() {
                @Override
                public String getCode() {
                    return "Code_BusinessOrders_HaveExpired";
                }

                @Override
                public void onEvent(Object event) {
                    if(rv!=null){
                        for(KeyValueMap item:BusinessOrdersModel.orders){
                            boolean should_break=false;
                            switch (Mode){
                                case Mode_WaitPay: {
                                    // Wait-pay rows are only marked with status "4" and redrawn,
                                    // not removed, so they stay in the list.
                                    if (item.getString("out_trade_no", "").equals(event)) {
                                        item.put("status", "4");
                                        should_break = true;
                                        rv.notifyDataSetChanged();
                                    }
                                }
                                break;
                                case Mode_WaitConfirm: {
                                    if (item.getString("id", "").equals(event)) {
                                        // In the wait-confirm tab only a group order is changed:
                                        // the group JSON, kept as a string, is parsed, its status
                                        // set to "3" and written back. If parsing fails the row is
                                        // left unchanged, but the loop still stops and redraws.
                                        if(item.getString("hasGroup", "0").equals("1")){
                                            try {
                                                JSONObject object = new JSONObject(item.getString("group", "{}"));
                                                object.put("status", "3");
                                                item.put("group", object.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        should_break = true;
                                        rv.notifyDataSetChanged();
                                    }
                                }
                                break;
                            }
                            if(should_break){
                                break;
                            }
                        }
                    }
                }
            };
        }
        if(Mode==Mode_WaitConfirm){
            CompleteEvent=new EventSubscriber() {
                @Override
                public String getCode() {
                    return "Code_BusinessOrders_Complete";
                }

                @Override
                public void onEvent(Object event) {
                    if(rv!=null){
                        for(KeyValueMap item:BusinessOrdersModel.orders){
                            // Completing moves one order out of the wait-confirm tab, so its count
                            // goes down by one and the complete count goes up by one before the
                            // same page reset as cancel.
                            if (item.getString("id", "").equals(event)) {
                                BusinessOrdersModel.orders.remove(item);
                                // refresh and update count
                                UserConfig.setBusinessWaitConfirmCount(UserConfig.getBusinessWaitConfirmCount()-1);
                                UserConfig.setBusinessCompleteCount(UserConfig.getBusinessCompleteCount()+1);
                                EventBus.post("Code_BusinessOrders_Refresh_Count");
                                break;
                            }
                        }
                        // reset page
                        int page=BusinessOrdersModel.orders.size() / 20 - 1;
                        if (page < 0) {
                            page = 0;
                        }
                        rv.setPage(page).setPageCount(page + 1).notifyDataSetChanged();
                        if(BusinessOrdersModel.orders.size()==0){
                            initData(1);
                        }
                    }
                }
            };
        }
    }

    private void initView(){
        // loadv and rv must exist before initData runs, which is why initWindow calls this first.
        loadv = new LoadView(fl_load);
        init_rv();
    }

    private void init_rv(){
        // One list is made per fragment and handed to every row render, so all rows share it.
        final List businessOrdersBusinessItemList = new ArrayList<>();
        rv.initSwipeRefreshView(srv, new RecyclerView.OnSwipeRefreshListener() {
            @Override
            public void onRefresh() {
                initData(1);
            }
        });
        rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoad() {
                // Load-more asks for the page after the one rv reports, and the event handlers may
                // have moved that page back after removals.
                initData(rv.getPage() + 1);
            }
        });
        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
            @Override
            public int getItemCount() {
                return BusinessOrdersModel.orders.size();
            }
        });
        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
            @Override
            public void getView(Context context, RelativeLayout view, int position) {
                // The host activity is cast to BusinessOrdersListActivity, so this fragment must
                // only be shown inside that activity or rendering throws ClassCastException.
                BusinessOrdersItem.getView(position,(BusinessOrdersListActivity)activity(),BusinessOrdersListFragment.this,businessOrdersBusinessItemList,view, BusinessOrdersModel.orders.get(position));
            }
        });
        rv.setAdapter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    public void initData(int page){
        // ListController gets the shared orders list together with the refresh view, the list and
        // the load view. On a load error its retry action reloads from page 1.
        BusinessOrdersModel.loadOrders(page,Mode, new ListController(BusinessOrdersModel.orders, srv, rv, loadv, new LoadView.OnLoadErrorListener() {
            @Override
            public void onRefresh() {
                initData(1);
            }
        }, ViewEffects.getString(activity(), R.string.data_null)));
        // A fresh first page scrolls back to the top; later pages do not scroll.
        if (page == 1) {
            rv.scrollToTop();
        }
    }

    @Override
    protected void initWindow() {
        initView();
        initData(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribers are built here, before any view exists, which is why each handler checks rv
        // first.
        initEvent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(CancelEvent!=null){
            CancelEvent.remove();
        }
        if(BuyEvent!=null){
            BuyEvent.remove();
        }
        if(HaveExpiredEvent!=null){
            HaveExpiredEvent.remove();
        }
        if(CompleteEvent!=null){
            CompleteEvent.remove();
        }
    }
}
