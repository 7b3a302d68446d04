/*
 * Shows the wallet balance and a paged list of bill entries, reloading from page one in five
 * cases: on create, on swipe-refresh, on the "Code_Wallet_Refresh" event, on a load-error retry,
 * and on a successful return from UserAuthActivity. Every load goes through initData. It hands
 * Wallet.loadBills a ListController tied to the model's bills list, plus an account callback that
 * fills the balance and minimum labels and decides where the withdraw row leads. The recycler's
 * count and row renderer read that same bills list. The draw and push rows start disabled and are
 * enabled only once the account callback has run.
 */
package com.zendarix.ywzz.app.view.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.data.KeyValueMap;
import breeze.events.EventSubscriber;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.model.wallet.Wallet;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.user.UserAuthActivity;
import com.zendarix.ywzz.app.view.wallet.view.WalletTradeItem;

public class WalletActivity extends BaseActivity {
    /**
     * Request code for UserAuthActivity; onActivityResult reloads only when this code comes back
     * with RESULT_OK.
     */
    private static final int Code_Auth = 1000;
    /**
     * Created in initEvent and removed in onDestroy; it reloads page one whenever the
     * "Code_Wallet_Refresh" event is delivered.
     */
    private EventSubscriber RefreshEvent;
    @FieldIndices
    FrameLayout fl_load;
    @FieldIndices
    LinearLayout ll_draw;
    @FieldIndices
    LinearLayout ll_push;
    LoadView loadv;
    @FieldIndices
    RecyclerView rv;
    @FieldIndices
    SwipeRefreshView srv;
    @FieldIndices
    TextView textv_auth;
    @FieldIndices
    TextView textv_min_draw_money;
    @FieldIndices
    TextView textv_money;
    @FieldIndices
    View v_back;
    /**
     * Holds the bills list read by the ListController and by the recycler's count and row
     * callbacks; its pending requests are cancelled in onDestroy.
     */
    private Wallet WalletModel = new Wallet();

    /**
     * Requests one page of bills: page 1 on every refresh path, rv.getPage() + 1 on load-more. The
     * ListController gets the list, the refresh view, the recycler, the load view, a 48dp value, a
     * retry that restarts at page 1, and the data_null text.
     */
    private void initData(int page) {
        this.WalletModel.loadBills(page, new ListController(this.WalletModel.bills, this.srv, this.rv, this.loadv, dipToPixel(48), new LoadView.OnLoadErrorListener() {
            @Override
            public void onRefresh() {
                WalletActivity.this.initData(1);
            }
        }, ViewEffects.getString(this, R.string.data_null)), new Wallet.AccountInfoListener() {
            @Override
            public void onResult(String balance, String min_withdraw, String real_status) {
                // Hides the auth notice up front so that only the fallback branch below shows it
                // again.
                WalletActivity.this.textv_auth.setVisibility(View.GONE);
                // Status "9" opens WalletDrawActivity, "0" or "2" opens UserAuthActivity for a
                // result under Code_Auth, and any other value disables the row and shows the auth
                // notice.
                if (real_status.equals("9")) {
                    WalletActivity.this.ll_draw.setEnabled(true);
                    WalletActivity.this.ll_draw.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WalletActivity.this.startActivity(WalletDrawActivity.class);
                        }
                    });
                } else if (real_status.equals("0") || real_status.equals("2")) {
                    WalletActivity.this.ll_draw.setEnabled(true);
                    WalletActivity.this.ll_draw.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WalletActivity.this.startActivity(UserAuthActivity.class, WalletActivity.Code_Auth);
                        }
                    });
                } else {
                    WalletActivity.this.ll_draw.setEnabled(false);
                    WalletActivity.this.textv_auth.setVisibility(View.VISIBLE);
                }
                WalletActivity.this.ll_push.setEnabled(true);
                WalletActivity.this.textv_money.setText(balance);
                // Built from the reported minimum, e.g. "10" gives 提现金额最低10元起.
                WalletActivity.this.textv_min_draw_money.setText("提现金额最低" + min_withdraw + "元起");
                // A non-numeric minimum leaves the label's visibility unchanged
                try {
                    // A minimum of "0" hides the label; e.g. "10" shows it.
                    WalletActivity.this.textv_min_draw_money.setVisibility(Integer.valueOf(min_withdraw).intValue() != 0 ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                }
            }
        });
    }

    private void initEvent() {
        this.RefreshEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_Wallet_Refresh";
            }

            @Override
            public void onEvent(Object o) {
                WalletActivity.this.initData(1);
            }
        };
    }

    private void initView() {
        // The load view wraps fl_load and has to exist before initData passes it to the
        // ListController.
        this.loadv = new LoadView(this.fl_load);
        ViewEffects.attachFocusEffects(new View[]{this.v_back});
        init_rv();
        this.ll_draw.setEnabled(false);
        this.ll_push.setEnabled(false);
    }

    private void init_rv() {
        this.rv.initSwipeRefreshView(this.srv, new RecyclerView.OnSwipeRefreshListener() {
            @Override
            public void onRefresh() {
                WalletActivity.this.initData(1);
            }
        });
        this.rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoad() {
                // Asks for the page after the recycler's current one, e.g. with page 2 loaded this
                // calls initData(3).
                WalletActivity.this.initData(WalletActivity.this.rv.getPage() + 1);
            }
        });
        this.rv.setLayoutManagerLinear();
        this.rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
            @Override
            public int getItemCount() {
                return WalletActivity.this.WalletModel.bills.size();
            }
        });
        this.rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
            @Override
            public void getView(Context context, RelativeLayout rl, int position) {
                WalletTradeItem item;
                // Rows are recycled: the first bind creates a WalletTradeItem and stores it as the
                // layout's tag, and later binds reuse that item.
                if (rl.getTag() == null) {
                    item = new WalletTradeItem(context);
                    rl.addView(item.getRootView());
                    rl.setTag(item);
                } else {
                    item = (WalletTradeItem) rl.getTag();
                }
                KeyValueMap map = WalletActivity.this.WalletModel.bills.get(position);
                item.setName(map.getString("title", ""));
                item.setTime(map.getString("time", ""));
                // A missing tradeType defaults to "+", so false is passed as the second argument
                // only for a value other than "+".
                item.setMoney(map.getString("money", ""), map.getString("tradeType", "+").equals("+"));
            }
        });
        this.rv.setAdapter();
    }

    /**
     * Bound through the label to v_back and ll_push; ll_draw gets its listener in the account
     * callback instead.
     */
    @MethodLabel(label = "v_back,ll_push")
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_push:
                startActivity(WalletPushActivity.class);
                return;
            case R.id.v_back:
                onBackPressed();
                return;
            default:
                return;
        }
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_wallet;
    }

    @Override
    protected View getTitleView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the auth screen triggers a page-one reload; any other
        // result leaves the list as it is.
        if (Code_Auth == requestCode && resultCode == RESULT_OK) {
            initData(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding comes first because initView and initData use the annotated view fields.
        ViewInjector.bindActivity(this);
        setStatusBarColor(ViewEffects.getColor(this, R.color.walletBackground));
        initEvent();
        initView();
        initData(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending model requests and unsubscribes the refresh event, so later results and
        // refresh events are not handled by this screen.
        this.WalletModel.cancelAll();
        if (this.RefreshEvent != null) {
            this.RefreshEvent.remove();
        }
    }
}
