/*
 * Shows the outcome of a payment: it loads the group orders for the tradeNo extra through
 * GroupOrderQuery and lists their projects under a header with a status icon and message. On
 * success a group-share overlay appears when the model reports hasGroup, and its buttons lead to
 * ShareView with the model's groupId. A refund result shows an expired-order message instead, and
 * other failures offer a retry that reruns initData. Back closes the topmost open panel first,
 * then moves on to the home screen or the orders list according to the mode extra, and pending
 * queries are cancelled on destroy.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.GroupOrderQuery;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.base.view.ShareView;
import com.zendarix.ywzz.app.view.base.view.SupplierConversationView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.view.BusinessBuySucceedItem;
import com.zendarix.ywzz.app.view.home.HomeActivity;

public class BusinessBuySucceedActivity extends BaseActivity {

    /**
     * Values of the mode extra read in onBackPressed; a missing extra counts as Mode_Business.
     */
    public static final int Mode_Business = 1;
    public static final int Mode_Business_Orders = 2;

    private GroupOrderQuery BusinessBuySucceedModel = new GroupOrderQuery();

    LoadView loadv;
    ShareView shareView;
    @FieldIndices RelativeLayout rl_group_share;
    @FieldIndices LinearLayout ll_group_share;
    @FieldIndices TextView textv_group_share_0;
    @FieldIndices TextView textv_group_share_1;
    @FieldIndices View v_group_share_close;
    SupplierConversationView supplierConversationView;
    @FieldIndices RecyclerView rv;
    @FieldIndices LinearLayout ll_top;
    @FieldIndices View v_icon;
    @FieldIndices TextView textv_info;

    @Override
    protected Object getRootView(){
        return R.layout.activity_business_buy_succeed;
    }

    @Override
    protected View getTitleView(){
        TitleView titleView = new TitleView(this);
        titleView.setTitle("支付成功");
        return titleView;
    }

    private void initView(){
        loadv = new LoadView(this);
        shareView = new ShareView(this);
        supplierConversationView = new SupplierConversationView(this);
        // The share button gets a white rounded background with a 3dp corner radius converted to
        // pixels.
        ViewEffects.setRoundedBackground(textv_group_share_0,(float)dipToPixel(3),Color.WHITE);
        ViewEffects.attachFocusEffects(textv_group_share_0);
        // swallow touches so the overlay blocks the content below
        rl_group_share.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v,MotionEvent event){
                return true;
            }
        });
        ((ViewGroup)rl_group_share.getParent()).removeView(rl_group_share);
        ((FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content)).addView(rl_group_share);
        // By now rl_group_share has been moved from the layout into the window's content frame, so
        // the overlay sits above the title and list, and its touch blocker covers them.
        init_rv();
    }

    private void init_rv(){
        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider(){
            @Override
            public int getItemCount(){
                return BusinessBuySucceedModel.projects.size();
            }
        });
        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer(){
            @Override
            public void getView(Context context,RelativeLayout rl_content,int position){
                // Every row gets the same supplierConversationView instance, the one onBackPressed
                // checks, and each bind sets the row's top line visible.
                BusinessBuySucceedItem view = BusinessBuySucceedItem.getView(position,context,rl_content,BusinessBuySucceedModel.projects.get(position),supplierConversationView);
                view.v_line_top.setVisibility(View.VISIBLE);
            }
        });
        rv.setAdapter();
        ((ViewGroup)ll_top.getParent()).removeView(ll_top);
        // ll_top is detached from its parent above and added as the list header, so the icon and
        // message scroll with the projects.
        rv.addHeader(ll_top);
    }

    private void initData(){
        // The list, including its header, stays hidden until a result or refund message is ready.
        rv.setVisibility(View.GONE);
        loadv.showLoad(-1);
        BusinessBuySucceedModel.loadGroupOrders(getIntent().getStringExtra("tradeNo"),new GroupOrderQuery.GroupOrderListener(){
            @Override
            public boolean onError(int errorCode){
                loadv.showError(-1,new LoadView.OnLoadErrorListener(){
                    @Override
                    public void onRefresh(){
                        initData();
                    }
                });
                return true;
            }

            @Override
            public void onResult(boolean result,boolean refund,String errorMessage){
                if(result){
                    v_icon.setBackgroundResource(R.drawable.ic_business_buy_succeed);
                    textv_info.setText("恭喜您购买业务成功，请尽快与商家取得联系，了解业务的最新动态。");
                    // The overlay and its inner layout both follow hasGroup, so without a group
                    // nothing of the share prompt shows.
                    ll_group_share.setVisibility(BusinessBuySucceedModel.hasGroup ? View.VISIBLE : View.GONE);
                    rl_group_share.setVisibility(BusinessBuySucceedModel.hasGroup ? View.VISIBLE : View.GONE);
                    rv.notifyDataSetChanged();
                    loadv.hide();
                    rv.setVisibility(View.VISIBLE);
                }
                else{
                    // A refund shows the list with the error icon and expiry text rather than a
                    // retry; the model was not refilled, so rows may be absent.
                    if(refund){
                        v_icon.setBackgroundResource(R.drawable.ic_business_buy_error);
                        textv_info.setText("很抱歉，订单已过期，支付金额已返还钱包，请重新购买！");
                        loadv.hide();
                        rv.setVisibility(View.VISIBLE);
                    }
                    else
                        loadv.showError(-1,new LoadView.OnLoadErrorListener(){
                            @Override
                            public void onRefresh(){
                                initData();
                            }
                        });
                }
            }
        });
    }

    @MethodLabel(label = "textv_group_share_0,textv_group_share_1,v_group_share_close")
    private void onClick(View v){
        switch(v.getId()){
        case R.id.textv_group_share_0:
        case R.id.textv_group_share_1:
            // Both share buttons close the overlay before opening ShareView for the group; the
            // close button only hides it.
            rl_group_share.setVisibility(View.GONE);
            shareView.show(this,"1",BusinessBuySucceedModel.groupId);
            break;
        case R.id.v_group_share_close:
            rl_group_share.setVisibility(View.GONE);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ViewInjector.bindActivity(this);
        initView();
        initData();
    }// end onCreate

    @Override
    public void onBackPressed(){
        // Back closes, in order, the conversation panel, the share view, then the group overlay;
        // only when none is open does it navigate.
        if((supplierConversationView != null) && supplierConversationView.isShow())
            supplierConversationView.hide();
        else if((shareView != null) && shareView.isShow())
            shareView.hide();
        else if(rl_group_share.getVisibility() == View.VISIBLE)
            rl_group_share.setVisibility(View.GONE);
        else{
            Bundle bundle = new Bundle();
            // Mode_Business opens HomeActivity with code 1001; Mode_Business_Orders opens
            // BusinessOrdersListActivity with mode 1.
            switch(getIntent().getIntExtra("mode",Mode_Business)){
            case Mode_Business:
                bundle.putInt("code",1001);
                startActivity(HomeActivity.class,bundle);
                break;
            case Mode_Business_Orders:
                bundle.putInt("mode",1);
                startActivity(BusinessOrdersListActivity.class,bundle);
                break;
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cancels the model's pending queries so no callback touches views after the screen is
        // gone.
        BusinessBuySucceedModel.cancelAll();
    }

}
