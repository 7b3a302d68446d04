/*
 * Shows the user's business orders in three tabs: wait pay, wait confirm and complete. Each tab is
 * backed by a BusinessOrdersListFragment that is created on first use and kept in a three-slot
 * array indexed by mode minus one. initData hides every fragment, recolors the labels, fades the
 * indicator in under the chosen tab, adds or shows that tab's fragment, and then rewrites the tab
 * counts from UserConfig. The tab is chosen by the "mode" intent extra, through onNewIntent (which
 * onCreate also calls), or by label clicks. Mode remembers the current tab, so reselecting it does
 * nothing. A subscriber on "Code_BusinessOrders_Refresh_Count" rewrites the counts.
 */
package com.zendarix.ywzz.app.view.business;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import breeze.annotation.MethodLabel;
import breeze.annotation.FieldIndices;
import breeze.events.EventSubscriber;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ActionSheet;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.home.HomeActivity;

public class BusinessOrdersListActivity extends BaseActivity {
    /**
     * Mode values 1 to 3 map to slots 0 to 2 of the fragment array and to the tab columns from
     * left to right. They are also the values the "mode" intent extra accepts.
     */
    public static final int Mode_WaitPay = 1;
    public static final int Mode_WaitConfirm = 2;
    public static final int Mode_Complete = 3;

    @FieldIndices
    FrameLayout fl;
    @FieldIndices
    TextView textv_wait_pay;
    @FieldIndices
    TextView textv_wait_confirm;
    @FieldIndices
    TextView textv_complete;
    @FieldIndices
    View v_tab_line;
    /**
     * One fragment per tab, created on first selection and then reused by hiding and showing it.
     */
    private BusinessOrdersListFragment[] BusinessOrdersListFragmentArray = new BusinessOrdersListFragment[3];
    /**
     * -1 means no tab is chosen yet, so the first initData call always goes ahead.
     */
    private int Mode = -1;

    public ActionSheet dialogv;
    public EventSubscriber CountEvent;

    /**
     * animate picks a 300 ms or 0 ms fade for the indicator. If the requested tab is already
     * current, the method returns before commit, so the queued hides are dropped and the visible
     * fragment stays.
     */
    private void initData(int mode, boolean animate) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (BusinessOrdersListFragment fragment : BusinessOrdersListFragmentArray) {
            if (fragment != null) {
                ft.hide(fragment);
            }
        }
        textv_wait_pay.setTextColor(ViewEffects.getColor(this, R.color.textMain));
        textv_wait_confirm.setTextColor(ViewEffects.getColor(this, R.color.textMain));
        textv_complete.setTextColor(ViewEffects.getColor(this, R.color.textMain));
        // Each tab takes a third of the display width, and x centers a 55dp indicator inside a
        // column. With a 1080px display and dipToPixel(55) returning 165, width is 360 and x is
        // (360 - 165) / 2 = 97, giving offsets 97, 457 and 817 for the three tabs.
        int width = getDisplayWidth() / 3;
        int x = (width - dipToPixel(55)) / 2;
        switch (mode) {
            case Mode_WaitPay:
                textv_wait_pay.setTextColor(0xffd6a41d);
                if (Mode != Mode_WaitPay) {
                    Mode = mode;
                    // The indicator jumps to its new offset at zero alpha and fades in rather than
                    // sliding across.
                    v_tab_line.setAlpha(0f);
                    v_tab_line.setTranslationX(x);
                    v_tab_line.animate().alpha(1f).setDuration(animate ? 300 : 0).start();
                    // A new fragment gets its Mode before it is added and is not sent initData
                    // here. An existing fragment is shown and then has initData(1) called on it
                    // after the commit.
                    if (BusinessOrdersListFragmentArray[0] == null) {
                        (BusinessOrdersListFragmentArray[0] = new BusinessOrdersListFragment()).Mode = Mode_WaitPay;
                        ft.add(fl.getId(), BusinessOrdersListFragmentArray[0]);
                        ft.commit();
                    } else {
                        ft.show(BusinessOrdersListFragmentArray[0]);
                        ft.commit();
                        BusinessOrdersListFragmentArray[0].initData(1);
                    }
                } else {
                    return;
                }
                break;

            case Mode_WaitConfirm:
                textv_wait_confirm.setTextColor(0xffd6a41d);
                if (Mode != Mode_WaitConfirm) {
                    Mode = mode;
                    v_tab_line.setAlpha(0f);
                    v_tab_line.setTranslationX(width + x);
                    v_tab_line.animate().alpha(1f).setDuration(animate ? 300 : 0).start();
                    if (BusinessOrdersListFragmentArray[1] == null) {
                        (BusinessOrdersListFragmentArray[1] = new BusinessOrdersListFragment()).Mode = Mode_WaitConfirm;
                        ft.add(fl.getId(), BusinessOrdersListFragmentArray[1]);
                        ft.commit();
                    } else {
                        ft.show(BusinessOrdersListFragmentArray[1]);
                        ft.commit();
                        BusinessOrdersListFragmentArray[1].initData(1);
                    }
                } else {
                    return;
                }
                break;

            case Mode_Complete:
                textv_complete.setTextColor(0xffd6a41d);
                if (Mode != Mode_Complete) {
                    Mode = mode;
                    v_tab_line.setAlpha(0f);
                    v_tab_line.setTranslationX(width * 2 + x);
                    v_tab_line.animate().alpha(1f).setDuration(animate ? 300 : 0).start();
                    if (BusinessOrdersListFragmentArray[2] == null) {
                        (BusinessOrdersListFragmentArray[2] = new BusinessOrdersListFragment()).Mode = BusinessOrdersListFragment.Mode_Complete;
                        ft.add(fl.getId(), BusinessOrdersListFragmentArray[2]);
                        ft.commit();
                    } else {
                        ft.show(BusinessOrdersListFragmentArray[2]);
                        ft.commit();
                        BusinessOrdersListFragmentArray[2].initData(1);
                    }
                } else {
                    return;
                }
                break;
        }
        // Counts are rewritten after every real tab switch but not on a reselect, since that path
        // returned earlier.
        setCount();
    }

    private void initEvent() {
        // Any event with this code rewrites the three labels from UserConfig; the payload is
        // ignored.
        CountEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_BusinessOrders_Refresh_Count";
            }

            @Override
            public void onEvent(Object object) {
                setCount();
            }
        };
    }

    private void initView() {
        ViewEffects.attachFocusEffects(new View[]{textv_wait_pay, textv_wait_confirm, textv_complete});
        dialogv = new ActionSheet(this);
        ViewEffects.setRoundedBackground(v_tab_line, 1.5f, 0xffd6a41d);
    }

    /**
     * Each label click switches tabs with animation.
     */
    @MethodLabel(label = "textv_wait_pay, textv_wait_confirm, textv_complete")
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.textv_wait_pay:
                initData(Mode_WaitPay, true);
                break;

            case R.id.textv_wait_confirm:
                initData(Mode_WaitConfirm, true);
                break;

            case R.id.textv_complete:
                initData(Mode_Complete, true);
                break;
        }
    }

    /**
     * Each label is reset to its bare text and then has its count appended. Counts above 99 show
     * as "99+", so 120 pending payments read "待付款 99+".
     */
    private void setCount() {
        textv_wait_pay.setText("待付款 ");
        textv_wait_confirm.setText("待确定 ");
        textv_complete.setText("已完成 ");
        textv_wait_pay.append(UserConfig.getBusinessWaitPayCount() > 99 ? "99+" : String.valueOf(UserConfig.getBusinessWaitPayCount()));
        textv_wait_confirm.append(UserConfig.getBusinessWaitConfirmCount() > 99 ? "99+" : String.valueOf(UserConfig.getBusinessWaitConfirmCount()));
        textv_complete.append(UserConfig.getBusinessCompleteCount() > 99 ? "99+" : String.valueOf(UserConfig.getBusinessCompleteCount()));
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_business_orders_list;
    }

    @Override
    protected View getTitleView() {
        TitleView view;
        (view = new TitleView(this)).setTitle("我的订单");
        // Double-clicking the title scrolls every created fragment's list to the top, skipping
        // fragments whose rv is still null.
        ViewEffects.setOnDoubleClickListener(view, new ViewEffects.DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                for (BusinessOrdersListFragment fragment : BusinessOrdersListFragmentArray) {
                    if (fragment != null && fragment.rv != null) {
                        fragment.rv.scrollToTop();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Unless the action sheet is open, back starts HomeActivity with the int extra "code" set to
     * 1002 instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (dialogv != null && dialogv.isShown()) {
            dialogv.dismiss();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("code", 1002);
            startActivity(HomeActivity.class, bundle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjector.bindActivity(this);
        initEvent();
        initView();
        // Routing the launch intent through onNewIntent makes the first start and later intents
        // pick the tab the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because CountEvent is assigned only in initEvent.
        if (CountEvent != null) {
            CountEvent.remove();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        switch (intent.getIntExtra("mode", Mode_WaitPay)) {
            case Mode_WaitPay:
                initData(Mode_WaitPay, false);
                break;

            case Mode_WaitConfirm:
                initData(Mode_WaitConfirm, false);
                break;

            case Mode_Complete:
                initData(Mode_Complete, false);
                break;
        }
    }

}
