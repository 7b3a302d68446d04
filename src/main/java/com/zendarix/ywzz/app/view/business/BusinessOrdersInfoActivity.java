/*
 * Shows one order, looked up by the "id" intent extra, on a detail screen. It loads the order
 * through OrderDetailModel and then fills in a project row, a supplier row with chat and call
 * actions, a status line and an HTML-styled info block. For status "3" a bottom menu appears, and
 * its button opens an action sheet that calls OrderModel.completeOrder. onCreate runs initEvent,
 * initView and initData in that order; initView has to come before initData because the load
 * callbacks use the loader, action sheet and conversation view it creates. A subscriber on
 * "Code_BusinessOrders_Complete" reloads the screen when its payload equals the loaded order's id.
 * Back presses close any open overlay before leaving.
 */
package com.zendarix.ywzz.app.view.business;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.events.EventSubscriber;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ActionSheet;
import breeze.view.ScrollView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.OrderDetailModel;
import com.zendarix.ywzz.app.business.OrderModel;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.AvatarView;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.SupplierConversationView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.view.BusinessOrdersBusinessItem;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

/**
 * The screen is driven by initData, which can run several times: on create, on error retry and on
 * the completion event. Every step it takes on the views therefore has to tolerate being repeated.
 */
public class BusinessOrdersInfoActivity extends BaseActivity {

    private EventSubscriber CompleteEvent;
    @FieldIndices
    RelativeLayout rl_business;
    @FieldIndices
    RelativeLayout rl_supplier;
    @FieldIndices
    AvatarView avatarv_supplier;
    @FieldIndices
    LinearLayout ll_supplier_conversation;
    @FieldIndices
    LinearLayout ll_supplier_call;
    @FieldIndices
    TextView textv_status;
    @FieldIndices
    TextView textv_info;
    @FieldIndices
    LinearLayout ll_menu;
    @FieldIndices
    TextView textv_submit;
    @FieldIndices
    ScrollView sv;
    @FieldIndices
    TextView textv_supplier_name;

    /**
     * Holds the loaded detail in orderDetail. onDestroy calls cancelAll on it, and the completion
     * subscriber reads its "id" to decide whether an event concerns this order.
     */
    private OrderDetailModel BusinessOrdersInfoModel = new OrderDetailModel();
    /**
     * Used only for the completeOrder call made from the confirm action sheet.
     */
    private OrderModel BusinessOrdersModel = new OrderModel();

    /**
     * Created in initView rather than bound to the layout. initData calls showLoad on it straight
     * away, so initView must already have run.
     */
    LoadView loadv;
    ActionSheet dialogv;
    SupplierConversationView supplierConversationView;

    /**
     * Each call first resets the screen to a loading state. The scroll content reappears only on a
     * successful result, and the bottom menu only for status "3".
     */
    private void initData() {
        sv.setVisibility(View.GONE);
        ll_menu.setVisibility(View.GONE);
        loadv.showLoad(-1);
        // The callback answers through onResult with a success flag and a message, or through
        // onError with a code.
        BusinessOrdersInfoModel.loadOrderDetail(getIntent().getStringExtra("id"), new OrderDetailModel.OrderDetailCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                if (success) {
                    loadv.hide();
                    sv.setVisibility(View.VISIBLE);
                    // project and owner arrive as JSON strings nested inside the detail map, so
                    // each is parsed into its own map. The click listeners capture these maps, and
                    // a reload replaces the listeners with ones bound to the new maps.
                    final KeyValueMap map = BusinessOrdersInfoModel.orderDetail;
                    final KeyValueMap project = TextUtil.jsonStringToMap(map.getString("project", ""));
                    // 项目
                    rl_business.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View view, long currTime) {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", project.getString("id", ""));
                            startActivity(BusinessInfoActivity.class, bundle);
                        }
                    });
                    // Clearing first keeps repeated loads from stacking a second project item
                    // inside rl_business.
                    rl_business.removeAllViews();
                    BusinessOrdersBusinessItem item;
                    rl_business.addView((item = new BusinessOrdersBusinessItem(BusinessOrdersInfoActivity.this)).getRootView());
                    item.v_line_top.setVisibility(View.GONE);
                    item.v_line_bottom.setVisibility(View.GONE);
                    item.setLogo(project.getString("coverImg", ""));
                    item.setName(project.getString("name", ""));
                    item.setSubName(project.getString("subName", ""));
                    item.setCost(project.getString("amount", ""));
                    // The quantity falls back to 1 when the detail has no "num".
                    item.setNum(map.getInt("num", 1));
                    // 供应商
                    final KeyValueMap owner = TextUtil.jsonStringToMap(map.getString("owner", ""));
                    rl_supplier.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View view, long currTime) {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", owner.getString("id", ""));
                            startActivity(SupplierInfoActivity.class, bundle);
                        }
                    });
                    avatarv_supplier.setUrl(owner.getString("avatar", "")).setType("3");
                    textv_supplier_name.setText(owner.getString("name", ""));
                    ll_supplier_conversation.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View view, long currTime) {
                            // Passes the owner's wechat and qq values, each "" when absent.
                            supplierConversationView.show(BusinessOrdersInfoActivity.this, owner.getString("wechat", ""), owner.getString("qq", ""));
                        }
                    });
                    ll_supplier_call.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View view, long currTime) {
                            startActivityCall(owner.getString("phone", ""));
                        }
                    });

                    // sb collects HTML rows that fromHtml turns into styled text; each label is
                    // grey and followed by a non-breaking space.
                    StringBuilder sb = new StringBuilder();
                    // A missing status is treated as "3". Only "3" and "9" fill sb; any other
                    // status leaves it empty, so textv_info is cleared and textv_status keeps its
                    // previous text.
                    switch (map.getString("status", "3")) {
                        case "3":
                            String status = "待确定";
                            // Group orders refine the label. With hasGroup "1" and group status
                            // "1" it becomes "拼团中", and with "3" it becomes "拼团失败"; in both cases
                            // the submit button is disabled and dimmed to half opacity. Any other
                            // group status keeps "待确定" and leaves the button as it was.
                            if (map.getString("hasGroup", "0").equals("1")) {
                                // The group entry is itself a JSON string, and its status defaults
                                // to "0".
                                switch (TextUtil.jsonStringToMap(map.getString("group", "{}")).getString("status", "0")) {
                                    case "1":
                                        status = "拼团中";
                                        textv_submit.setEnabled(false);
                                        textv_submit.setAlpha(0.5f);
                                        break;
                                    case "3":
                                        status = "拼团失败";
                                        textv_submit.setEnabled(false);
                                        textv_submit.setAlpha(0.5f);
                                        break;
                                }
                            }
                            textv_status.setText("订单状态: " + status);
                            sb.append("<p><font color='#999999'>订单状态:&nbsp</font>");
                            sb.append(status + "</p>");
                            sb.append("<p><font color='#999999'>优惠金额:&nbsp</font>");
                            sb.append(map.getString("ordersOfferAmount", "") + "</p>");
                            sb.append("<p><font color='#999999'>应付金额:&nbsp</font>");
                            sb.append(map.getString("ordersAmount", "") + "</p>");
                            sb.append("<p><font color='#999999'>订单编号:&nbsp</font>");
                            sb.append(map.getString("orderNo", "") + "</p>");
                            sb.append("<p><font color='#999999'>交易编号:&nbsp</font>");
                            sb.append(map.getString("out_trade_no", "") + "</p>");
                            // This last row has no paragraph wrapper, so no paragraph spacing
                            // follows it.
                            sb.append("<font color='#999999'>支付时间:&nbsp</font>");
                            sb.append(map.getString("payTime", ""));
                            // Only this branch shows the bottom menu and wires the submit button;
                            // for status "9" the menu stays hidden from the reset at the top of
                            // initData.
                            ll_menu.setVisibility(View.VISIBLE);
                            textv_submit.setText("确认完成");
                            textv_submit.setOnClickListener(new ThrottledClickListener() {
                                @Override
                                public void onClick(View view, long currTime) {
                                    // The one shared action sheet is reconfigured on every tap:
                                    // the title is cleared, the message is set, and
                                    // clearCancelActions runs before "取消" and "确认完成" are added.
                                    dialogv.setTitle(null);
                                    dialogv.setMessage(ViewEffects.getString(BusinessOrdersInfoActivity.this, R.string.business_complete));
                                    dialogv.clearCancelActions().addCancelAction("取消", ViewEffects.getColor(BusinessOrdersInfoActivity.this, R.color.textHint), new ThrottledClickListener() {
                                        @Override
                                        public void onClick(View view, long currTime) {
                                            dialogv.dismiss();
                                        }
                                    }).addCancelAction("确认完成", new ThrottledClickListener() {
                                        @Override
                                        public void onClick(View view, long currTime) {
                                            // The lock-screen loader stays up until completeOrder
                                            // answers; both onError and onResult hide it.
                                            showLockScreenLoad();
                                            BusinessOrdersModel.completeOrder(map.getString("id", ""), new OrderModel.CompleteCallback() {
                                                @Override
                                                public boolean onError(int code) {
                                                    hideLockScreenLoad();
                                                    return true;
                                                }

                                                @Override
                                                public void onResult(boolean success, String msg) {
                                                    hideLockScreenLoad();
                                                    // On success this callback only dismisses the sheet
                                                    // and does not call initData itself.
                                                    if (success) {
                                                        dialogv.dismiss();
                                                    }
                                                }
                                            });
                                        }
                                    }).show();
                                }
                            });
                            break;

                        case "9":
                            // Completed orders read the discount from "offerAmount" and add a
                            // completion-time row from "successTime".
                            textv_status.setText("订单状态: " + "已完成");
                            sb.append("<p><font color='#999999'>订单状态:&nbsp</font>");
                            sb.append("已完成</p>");
                            sb.append("<p><font color='#999999'>优惠金额:&nbsp</font>");
                            sb.append(map.getString("offerAmount", "") + "</p>");
                            sb.append("<p><font color='#999999'>应付金额:&nbsp</font>");
                            sb.append(map.getString("ordersAmount", "") + "</p>");
                            sb.append("<p><font color='#999999'>订单编号:&nbsp</font>");
                            sb.append(map.getString("orderNo", "") + "</p>");
                            sb.append("<p><font color='#999999'>交易编号:&nbsp</font>");
                            sb.append(map.getString("out_trade_no", "") + "</p>");
                            sb.append("<p><font color='#999999'>支付时间:&nbsp</font>");
                            sb.append(map.getString("payTime", "") + "</p>");
                            sb.append("<font color='#999999'>完成时间:&nbsp</font>");
                            sb.append(map.getString("successTime", ""));
                            break;

                    }
                    textv_info.setText(TextUtil.fromHtml(sb.toString()));

                } else {
                    // A failed result shows the empty state with msg.
                    loadv.showNull(-1, msg);
                }
            }

            @Override
            public boolean onError(int errorCode) {
                // Retrying from the error view simply calls initData again with the same intent
                // id.
                loadv.showError(-1, new LoadView.OnLoadErrorListener() {
                    @Override
                    public void onRefresh() {
                        initData();
                    }
                });
                return true;
            }
        });
    }

    /**
     * Only builds the subscriber. onEvent compares the loaded "id" with the payload using
     * String.equals, so an event for another order or a non-String payload does not reload.
     */
    private void initEvent() {
        CompleteEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_BusinessOrders_Complete";
            }

            @Override
            public void onEvent(Object object) {
                if (BusinessOrdersInfoModel.orderDetail.getString("id", "").equals(object)) {
                    initData();
                }
            }
        };
    }

    /**
     * Sizes the avatar at 45dp and gives the submit button a 4dp rounded background and a focus
     * effect.
     */
    private void initView() {
        loadv = new LoadView(this);
        dialogv = new ActionSheet(this);
        supplierConversationView = new SupplierConversationView(this);
        avatarv_supplier.init(dipToPixel(45));
        ViewEffects.attachFocusEffects(new View[]{rl_business, rl_supplier});
        ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(textv_submit, (float) dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_business_orders_info;
    }

    @Override
    protected View getTitleView() {
        TitleView view;
        (view = new TitleView(this)).setTitle("详情");
        return view;
    }

    /**
     * Back closes the action sheet first, then the conversation view, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (dialogv != null && dialogv.isShown()) {
            dialogv.dismiss();
        } else if (supplierConversationView != null && supplierConversationView.isShow()) {
            supplierConversationView.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjector.bindActivity(this);
        initEvent();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusinessOrdersInfoModel.cancelAll();
        // Guarded because CompleteEvent is assigned only in initEvent.
        if (CompleteEvent != null) {
            CompleteEvent.remove();
        }
    }

}
