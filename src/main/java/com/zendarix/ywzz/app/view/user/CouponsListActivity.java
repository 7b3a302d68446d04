/*
 * Shows a paged, pull-to-refresh list of coupons. When started with a positive "money" extra, it
 * lets the user pick one coupon whose worthF is below that amount and returns the choice as the
 * activity result. onCreate binds the views, builds the list through initView and init_rv, then
 * loads page 1 through initData. Refresh and load-more both re-enter initData with page 1 or the
 * next page, and the ListController they pass fills CouponsListModel.items, which the renderer
 * reads. Money is shared between initData, which sets it, and the renderer, which decides each
 * row's state from it.
 */
package com.zendarix.ywzz.app.view.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.model.member.PagedListLoader;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.user.view.CouponsItem;

public class CouponsListActivity extends BaseActivity {

    @FieldIndices
    RecyclerView rv;
    @FieldIndices
    SwipeRefreshView srv;
    LoadView loadv;

    /**
     * Holds the loaded coupon rows; the item count and the row renderer both read its items list.
     */
    private PagedListLoader CouponsListModel = new PagedListLoader();
    /**
     * Stays 0 when no "money" extra is passed, which turns off both the cancel button and coupon
     * selection.
     */
    private long Money = 0;
    @FieldIndices
    TextView textv_cancel;

    /**
     * 初始化数据
     */
    private void initData(int page) {

        // The extra is read again on every load, including refreshes and later pages, so Money
        // always matches the launching intent.
        if (getIntent().hasExtra("money")) {
            Money = getIntent().getLongExtra("money", 0);
        }

        // Cancel returns RESULT_OK with no data, so a caller can tell "no coupon" from a pick only
        // by the missing "id" extra.
        textv_cancel.setVisibility(Money > 0 ? View.VISIBLE : View.GONE);
        textv_cancel.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View view, long currTime) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // The ListController is built with loadv and srv, so initView must have run first or loadv
        // would still be null here.
        CouponsListModel.loadPage(page, new ListController(
                CouponsListModel.items, srv, rv, loadv, dipToPixel(196), new LoadView.OnLoadErrorListener() {
            @Override
            public void onRefresh() {
                initData(1);
            }
        }, ViewEffects.getString(this, R.string.data_null)));
    }

    /**
     * 初始化界面
     */
    private void initView() {

        loadv = new LoadView(this);

        ViewEffects.attachFocusEffects(new View[]{
                textv_cancel,
        });

        init_rv();
    }

    private void init_rv() {

        rv.initSwipeRefreshView(srv, new RecyclerView.OnSwipeRefreshListener() {
            @Override
            public void onRefresh() {
                initData(1);
            }
        });

        rv.setOnLoadMoreListener(new RecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoad() {
                // Asks for the page after the one the list reports as current, for example page 3
                // after pages 1 and 2.
                initData(rv.getPage() + 1);
            }
        });

        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
            @Override
            public int getItemCount() {

                return CouponsListModel.items.size();
            }
        });

        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
            @Override
            public void getView(Context context, final RelativeLayout rl_item, int position) {

                final KeyValueMap map = CouponsListModel.items.get(position);
                CouponsItem couponsItem = CouponsItem.getView(
                        context, rl_item, map, position
                );

                // With Money at 0, rows get no enabled state and no click listener, so the list is
                // display-only.
                if (Money > 0) {
                    // A coupon worth as much as the amount or more is dimmed and disabled; for
                    // example, with Money 5000, a worthF of 5000 is disabled and 2000 is
                    // selectable.
                    if (map.getLong("worthF", 0L) >= Money) {
                        couponsItem.rl_root.setEnabled(false);
                        couponsItem.rl_root.setAlpha(0.5f);
                    } else {
                        // Both branches set enabled and alpha explicitly, because rows are reused
                        // and could otherwise keep another coupon's dimmed state.
                        couponsItem.rl_root.setEnabled(true);
                        couponsItem.rl_root.setAlpha(1f);

                        couponsItem.rl_root.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View view, long currTime) {
                                Intent intent = new Intent();
                                // The caller gets back the coupon id and its worthF under the same
                                // "money" key it passed in.
                                intent.putExtra("id", map.getString("id", ""));
                                intent.putExtra("money", map.getLong("worthF", 0L));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                }
            }
        });

        rv.setAdapter();
    }

    @Override
    protected Object getRootView() {

        return R.layout.activity_coupons_list;
    }

    @Override
    protected View getTitleView() {

        TitleView v = new TitleView(this);
        v.setTitle("优惠券");
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fields must be bound before initView and initData touch textv_cancel, rv and srv.
        ViewInjector.bindActivity(this);

        initView();

        initData(1);
    }
}
