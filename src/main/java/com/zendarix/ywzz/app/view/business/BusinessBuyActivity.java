/*
 * Shows a purchase screen for one or more services. It loads the order lines and any preselected
 * coupon through OrderPayment, lists them in a RecyclerView whose footer holds the coupon row and
 * the total, and submits the order. The orders list and ticketId/ticketWorth on the one
 * OrderPayment model are the state every handler reads, and every change to quantities or coupon
 * is followed by setCoupons then setTotalCost so both labels stay in step. A successful submit
 * hands the returned path to WalletBuyActivity and closes this screen, while a stock shortfall
 * clamps quantities in place.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Context;
import android.content.Intent;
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
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.OrderPayment;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.EditBuyNumView;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.view.BusinessBuyItem;
import com.zendarix.ywzz.app.view.user.CouponsListActivity;
import com.zendarix.ywzz.app.view.wallet.WalletBuyActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BusinessBuyActivity extends BaseActivity {

    /**
     * Holds the order lines, the chosen coupon and discountValue; the list adapter, the click
     * handlers and both cost methods read and write this single instance.
     */
    private OrderPayment BusinessBuyModel = new OrderPayment();
    private DecimalFormat CostFormat = new DecimalFormat("#0.00");
    /**
     * Decides whether quantity rows can be edited; initData sets it before the first list refresh,
     * and each row bind reads it.
     */
    private boolean EditNum = true;

    @FieldIndices RelativeLayout rl_root;
    LoadView loadv;
    EditBuyNumView editBuyNumView;
    @FieldIndices RelativeLayout rl_info;
    @FieldIndices TextView textv_cost;
    @FieldIndices TextView textv_buy;
    @FieldIndices RecyclerView rv;
    @FieldIndices LinearLayout ll_footer;
    @FieldIndices LinearLayout ll_coupons_title;
    @FieldIndices TextView textv_coupons_title;
    @FieldIndices RelativeLayout rl_zero;

    @Override
    protected Object getRootView(){
        return R.layout.activity_business_buy;
    }

    @Override
    protected View getTitleView(){
        TitleView titleView = new TitleView(this);
        titleView.setTitle("购买服务");
        return titleView;
    }

    /**
     * The loader and quantity editor are built here rather than bound, and init_rv relies on rv
     * already being bound by ViewInjector in onCreate.
     */
    private void initView(){
        loadv = new LoadView(this);
        editBuyNumView = new EditBuyNumView(this);
        ViewEffects.attachFocusEffects(textv_buy,ll_coupons_title);
        init_rv();
    }

    private void init_rv(){
        rv.setLayoutManagerLinear();
        // The count follows orders.size(), so the list is empty until loadProjects fills orders
        // and onResult calls notifyDataSetChanged.
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider(){
            @Override
            public int getItemCount(){
                return BusinessBuyModel.orders.size();
            }
        });
        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer(){
            @Override
            public void getView(Context context,RelativeLayout rl_content,final int position){
                final KeyValueMap item = BusinessBuyModel.orders.get(position);
                BusinessBuyItem view = BusinessBuyItem.getView(rv,position,context,rl_content,item,EditNum);
                // A tap on a row's quantity opens the editor preset to its num (default 1) and
                // maxNum; confirming writes the new num into that same map, redraws the list and
                // recomputes coupon text and total before hiding the editor.
                if(EditNum){
                    view.ll_num.setOnClickListener(new ThrottledClickListener(){
                        @Override
                        public void onClick(View v,long currTime){
                            editBuyNumView.show(item.getInt("num",1),item.getInt("maxNum",-1),new ThrottledClickListener(){
                                @Override
                                public void onClick(View v,long currTime){
                                    item.put("num",editBuyNumView.getNum());
                                    rv.notifyDataSetChanged();
                                    setCoupons();
                                    setTotalCost();
                                    editBuyNumView.hide();
                                }
                            });
                        }
                    });
                }
            }
        });
        rv.setAdapter();
        ((ViewGroup)ll_footer.getParent()).removeView(ll_footer);
        // ll_footer was detached from its layout parent just above, since Android refuses to add a
        // view that still has a parent; as a footer it scrolls after the last order row.
        rv.addFooter(ll_footer);
    }

    private void initData(){
        // Editing is on when there is no source extra and off when source is "offer"; the same
        // extra, defaulting to "simple", goes to loadProjects here and to submitOrder later.
        EditNum = getIntent().hasExtra("source")? !getIntent().getStringExtra("source").equals("offer") : true;
        // Content stays hidden while loading; both error paths offer a retry that reruns initData,
        // which resets EditNum and shows the loader again.
        rl_root.setVisibility(View.GONE);
        loadv.showLoad(-1);
        BusinessBuyModel.loadProjects(getIntent().getStringExtra("id"),getIntent().hasExtra("source")? getIntent().getStringExtra("source") : "simple",new OrderPayment.OrderInventoryListener(){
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
            public void onResult(boolean result,String errorMessage){
                if(!result){
                    loadv.showError(-1,new LoadView.OnLoadErrorListener(){
                        @Override
                        public void onRefresh(){
                            initData();
                        }
                    });
                    return;
                }
                // An empty ticketId hides the coupon row; otherwise it is shown and can be tapped
                // to pick another coupon.
                ll_coupons_title.setVisibility(BusinessBuyModel.ticketId.equals("")? View.GONE : View.VISIBLE);
                setCoupons();
                setTotalCost();
                rv.notifyDataSetChanged();
                loadv.hide();
                rl_root.setVisibility(View.VISIBLE);
            }

            @Override
            public void onInventoryCountError(){
                // A stock shortage at load time shows the rl_zero panel in place of the order
                // info, with no retry.
                loadv.hide();
                rl_info.setVisibility(View.GONE);
                rl_zero.setVisibility(View.VISIBLE);
                rl_root.setVisibility(View.VISIBLE);
            }
        });
    }

    @MethodLabel(label = "textv_buy,ll_coupons_title")
    private void onClick(View v){
        switch(v.getId()){
        case R.id.ll_coupons_title:
            Bundle bundle = new Bundle();
            // discountValue is the gross total that setTotalCost last computed, so the coupon list
            // gets the undiscounted amount.
            bundle.putLong("money",BusinessBuyModel.discountValue);
            startActivity(CouponsListActivity.class,bundle,Code_GetCoupons);
            break;
        case R.id.textv_buy:
            // If login() returns true the purchase stops here.
            if(login())
                return;
            List<String> serviceIds = new ArrayList<>();
            List<String> buyNums = new ArrayList<>();
            // Ids and quantities are collected in the same order, so the two comma-joined strings
            // line up by position; a missing id is sent as empty and a missing num as 1.
            for(KeyValueMap order : BusinessBuyModel.orders){
                serviceIds.add(order.getString("id",""));
                buyNums.add(order.getString("num","1"));
            }
            // The lock-screen loader is hidden again in every callback below.
            showLockScreenLoad();
            BusinessBuyModel.submitOrder(TextUtil.joinStrings(serviceIds,","),TextUtil.joinStrings(buyNums,","),BusinessBuyModel.ticketId,getIntent().hasExtra("source")? getIntent().getStringExtra("source") : "simple",new OrderPayment.GroupInventoryListener(){
                @Override
                public boolean onError(int errorCode){
                    hideLockScreenLoad();
                    return true;
                }

                @Override
                public void onResult(boolean result,String path,String errorMessage){
                    hideLockScreenLoad();
                    // On success the path goes to WalletBuyActivity with mode 1 and this screen
                    // finishes, so back does not return to the purchase form.
                    if(result){
                        Bundle bundle = new Bundle();
                        bundle.putInt("mode",1);
                        bundle.putString("info",path);
                        startActivity(WalletBuyActivity.class,bundle);
                        finish();
                    }
                    else
                        showMessage(errorMessage);
                }

                @Override
                public void onInventoryCountError(List<KeyValueMap> inventoryList){
                    hideLockScreenLoad();
                    showMessage("手慢啦，库存不足，请重新修改数量");
                    // cap each ordered quantity at the stock the server reports
                    for(KeyValueMap stock : inventoryList)
                        for(KeyValueMap order : BusinessBuyModel.orders)
                            if(stock.getString("id","").equals(order.getString("id",""))){
                                // For example, num 5 with inventoryCount 3 sets maxNum 3 and num
                                // 3, a num within stock is kept, and orders absent from
                                // inventoryList stay as they were; maxNum then bounds the quantity
                                // editor.
                                order.put("maxNum",stock.getInt("inventoryCount",0));
                                if(order.getInt("num",0)>order.getInt("maxNum",0))
                                    order.put("num",order.getInt("maxNum",0));
                            }
                    // The list, coupon text and total are redrawn with the clamped numbers;
                    // nothing is resubmitted, so the user must tap buy again.
                    rv.notifyDataSetChanged();
                    setCoupons();
                    setTotalCost();
                }
            });
            break;
        }
    }

    private void setCoupons(){
        if(!BusinessBuyModel.ticketId.equals("")){
            DecimalFormat df = new DecimalFormat("0.00");
            // ticketWorth is in cents, e.g. 1500 -> "¥ 15.00" and 50 -> "¥ 0.50".
            textv_coupons_title.setText("¥ " + df.format(BusinessBuyModel.ticketWorth / 100D));
        }
        else
            textv_coupons_title.setText("不使用优惠券");
    }

    private void setTotalCost(){
        long amount = 0;
        long offer = 0;
        for(KeyValueMap order : BusinessBuyModel.orders){
            // A missing num or per-unit value counts as 0; amount sums num × amountF and offer
            // sums num × offerAmountF.
            amount += order.getLong("num",0L) * order.getLong("amountF",0L);
            offer += order.getLong("num",0L) * order.getLong("offerAmountF",0L);
        }
        // Stored for the coupon list, which onClick passes as "money".
        BusinessBuyModel.discountValue = amount;
        // Reduces to offer - ticketWorth, e.g. amount 10000, offer 8000, ticket 1000 -> 7000 ->
        // "¥ 70.00". A ticket worth more than offer gives a negative figure.
        long cost = amount - (amount - offer + BusinessBuyModel.ticketWorth);
        textv_cost.setText("¥ " + CostFormat.format(cost / 100D));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Binding must come before initView, which uses the bound views, and initView before
        // initData, which uses loadv.
        super.onCreate(savedInstanceState);
        ViewInjector.bindActivity(this);
        initView();
        initData();
    }// end onCreate

    /**
     * Request code that onActivityResult checks to recognise the coupon list's answer.
     */
    private static final int Code_GetCoupons = 1000;

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only an OK result for Code_GetCoupons changes the coupon, so a cancelled pick keeps the
        // current one; OK without data clears it, e.g. dropping ticketWorth 1000 to 0 raises the
        // total by ¥ 10.00.
        if((resultCode == RESULT_OK) && (requestCode == Code_GetCoupons)){
            if(data == null){
                BusinessBuyModel.ticketId = "";
                BusinessBuyModel.ticketWorth = 0;
            }
            else{
                BusinessBuyModel.ticketId = data.getStringExtra("id");
                BusinessBuyModel.ticketWorth = data.getLongExtra("money",0);
            }
            setCoupons();
            setTotalCost();
        }
    }

    @Override
    public void onBackPressed(){
        // Back first closes an open quantity editor before leaving the screen.
        if((editBuyNumView != null) && editBuyNumView.isShow())
            editBuyNumView.hide();
        else
            super.onBackPressed();
    }

}
