/*
 * Shopping cart screen that loads the cart, lets the user change quantities, check items, delete
 * them or clear items whose onSheIf is not "1", and shows a running total and a buy button.
 * initWindow builds the views once. After that, initData loads ShoppingCartModel.items, and every
 * change to that list is followed by rv.notifyDataSetChanged, setHaveExpired and setTotalCost so
 * the footer, total and buy button stay in step with the data. Per-row check and quantity state
 * live in each item's KeyValueMap, which the renderer reads and the click handlers update. Network
 * calls cover the screen with baseActivity's lock-screen load until the callback arrives.
 */
package com.zendarix.ywzz.app.view.user;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.Fragment;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.model.member.ShoppingCart;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.EditBuyNumView;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.business.BusinessBuyActivity;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.business.view.BusinessShoppingCartItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车界面
 */
public class ShoppingCartFragment extends Fragment {

    /**
     * Shared quantity editor, reused for every row; delete hides it so it does not stay open after
     * its row is gone.
     */
    public EditBuyNumView editBuyNumView;

    @FieldIndices
    RelativeLayout rl_title;
    @FieldIndices
    public View v_back;
    @FieldIndices
    TextView textv_cost;
    @FieldIndices
    TextView textv_buy;
    @FieldIndices
    RelativeLayout rl_buy;
    @FieldIndices
    RecyclerView rv;
    LoadView loadv;
    @FieldIndices
    RelativeLayout rl_have_expired;
    @FieldIndices
    TextView textv_delete_have_expired;
    @FieldIndices
    FrameLayout fl_load;

    private ShoppingCart ShoppingCartModel = new ShoppingCart();
    /**
     * Set in initView; the delete, quantity and navigation handlers all use it, so they rely on
     * initView having run.
     */
    private BaseActivity baseActivity;
    /**
     * Always prints two decimals with at least one integer digit, for example 0.5 as "0.50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.00");

    /**
     * Takes the ids to delete, sends them to the server joined by commas, and only on success
     * removes the matching rows locally. The list passed in is changed, because matched ids are
     * removed from it.
     */
    private void delete(final List<String> listId) {
        baseActivity.showLockScreenLoad();
        ShoppingCartModel.removeFromCart(
                TextUtil.joinStrings(listId, ","),
                new ShoppingCart.CartRemoveListener() {
                    @Override
                    public void onResult(boolean success, String message) {

                        baseActivity.hideLockScreenLoad();

                        if (success) {
                            List<KeyValueMap> delete_items = new ArrayList<KeyValueMap>();

                            // Each matched id is dropped from listId so it can match only one row,
                            // and the inner loop breaks straight after the removal. Rows are
                            // collected first and removed afterwards so items is not changed while
                            // it is being iterated.
                            for (KeyValueMap map : ShoppingCartModel.items) {
                                for (String id : listId) {
                                    if (map.getString("id", "").equals(id)) {
                                        delete_items.add(map);
                                        listId.remove(id);
                                        break;
                                    }
                                }
                            }

                            for (KeyValueMap map : delete_items) {
                                ShoppingCartModel.items.remove(map);
                            }

                            rv.notifyDataSetChanged();

                            setHaveExpired();
                            setTotalCost();

                            editBuyNumView.hide();

                            // Once the cart is empty, initData reloads from the server, which then
                            // shows the empty-list view and hides the buy bar.
                            if (ShoppingCartModel.items.size() == 0) {
                                initData();
                            }
                        } else {
                            showMessage(message);
                        }
                    }

                    @Override
                    public boolean onError(int errno) {

                        baseActivity.hideLockScreenLoad();
                        return true;
                    }
                }
        );
    }

    private void initView() {

        baseActivity = (BaseActivity) getActivity();

        // The load, empty and error states are drawn inside fl_load rather than over the whole
        // screen.
        loadv = new LoadView(fl_load);

        editBuyNumView = new EditBuyNumView(getActivity());

        ViewEffects.attachFocusEffects(new View[]{
                v_back,
        });

        // A double tap on the title bar scrolls the cart back to the top.
        ViewEffects.setOnDoubleClickListener(rl_title, new ViewEffects.DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {

                rv.scrollToTop();
            }
        });

        ViewEffects.setFilledStrokeBackground(
                textv_delete_have_expired, dipToPixel(1) / 2, dipToPixel(3), 0, 0xffffc21d
        );

        init_rv();
    }

    private void init_rv() {

        rv.setLayoutManagerLinear();
        rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {
            @Override
            public int getItemCount() {

                return ShoppingCartModel.items.size();
            }
        });

        rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {
            @Override
            public void getView(Context context, RelativeLayout rl_item, int position) {

                final KeyValueMap map = ShoppingCartModel.items.get(position);

                final BusinessShoppingCartItem businessShoppingCartItem = BusinessShoppingCartItem.getView(
                        rv, position, context, rl_item, map
                );

                // The row view may be reused from another position, so any earlier focus effect is
                // cleared before it is attached again.
                ViewEffects.removeFocusEffect(businessShoppingCartItem.ll_root);
                ViewEffects.attachFocusEffects(new View[]{
                        businessShoppingCartItem.ll_root,
                });

                businessShoppingCartItem.ll_num.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClick(View view, long currTime) {

                        // Opens the editor at the row's current "num", or 1 if there is none.
                        // Confirming sends the new count for this item id, and only on success is
                        // that count written into the map and the total recalculated.
                        editBuyNumView.show(map.getInt("num", 1), new ThrottledClickListener() {
                            @Override
                            public void onClick(View view, long currTime) {

                                baseActivity.showLockScreenLoad();
                                ShoppingCartModel.addToCart(
                                        map.getString("id", ""),
                                        editBuyNumView.getNum(),
                                        new ShoppingCart.CartAddListener() {
                                            @Override
                                            public void onResult(boolean success, String message) {

                                                baseActivity.hideLockScreenLoad();

                                                if (success) {
                                                    map.put("num", editBuyNumView.getNum());

                                                    setTotalCost();

                                                    rv.notifyDataSetChanged();
                                                    editBuyNumView.hide();
                                                } else {
                                                    showMessage(message);
                                                }
                                            }

                                            @Override
                                            public boolean onError(int errno) {

                                                baseActivity.hideLockScreenLoad();
                                                return true;
                                            }
                                        }
                                );
                            }
                        });
                    }
                });

                businessShoppingCartItem.imgv_delete.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClick(View view, long currTime) {

                        delete(TextUtil.arrayToList(new String[]{
                                map.getString("id", ""),
                        }));
                    }
                });

                businessShoppingCartItem.rl_check.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClick(View view, long currTime) {

                        // Only rows whose onSheIf is "1" can be checked; a missing key counts as
                        // "1". The check flag is stored in the map so it survives rebinding and is
                        // read by setTotalCost and by the buy button.
                        if (map.getString("onSheIf", "1").equals("1")) {
                            if (map.getBoolean("check", false)) {
                                map.put("check", false);

                                businessShoppingCartItem.check(false, true);
                            } else {
                                map.put("check", true);

                                businessShoppingCartItem.check(true, true);
                            }

                            setTotalCost();
                        }
                    }
                });

                businessShoppingCartItem.ll_root.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClick(View view, long currTime) {

                        // Only rows whose onSheIf is "1" open the detail screen; rows with any
                        // other value ignore the tap.
                        if (map.getString("onSheIf", "1").equals("1")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("id", map.getString("id", ""));
                            baseActivity.startActivity(BusinessInfoActivity.class, bundle);
                        }
                    }
                });
            }
        });

        rv.setAdapter();

        // rl_have_expired is inflated inside the layout, so it is detached from its parent here so
        // that setHaveExpired can add it to the list as a footer. Android does not let a view have
        // two parents.
        ViewGroup parent = (ViewGroup) rl_have_expired.getParent();
        parent.removeView(rl_have_expired);
    }

    /**
     * Does nothing until rv is set, so calling it before initWindow has no effect.
     */
    public void initData() {

        if (null != rv) {

            // The full-screen loading state appears only when the list is empty; a reload over an
            // existing cart keeps the old rows visible until the result arrives.
            if (ShoppingCartModel.items.size() == 0) {
                loadv.showLoad(-1);
                rl_buy.setVisibility(View.GONE);
            }

            ShoppingCartModel.loadCart(
                    new ShoppingCart.CartLoadListener() {

                        @Override
                        public void onResult(boolean success, String message) {

                            loadv.hide();

                            if (success) {
                                rv.notifyDataSetChanged();

                                setHaveExpired();
                                setTotalCost();

                                rl_buy.setVisibility(View.VISIBLE);
                            }

                            // Checked after both success and failure results, so an empty cart
                            // always ends with the empty view and no buy bar.
                            if (ShoppingCartModel.items.size() == 0) {
                                loadv.showNull(-dipToPixel(48), "暂无信息");
                                rl_buy.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public boolean onError(int errno) {

                            loadv.hide();

                            // An error keeps any rows already shown; the error view, which retries
                            // by calling initData again, appears only over an empty cart.
                            if (ShoppingCartModel.items.size() == 0) {
                                loadv.showError(-dipToPixel(48), new LoadView.OnLoadErrorListener() {
                                    @Override
                                    public void onRefresh() {

                                        initData();
                                    }
                                });
                                rl_buy.setVisibility(View.GONE);
                            }

                            return true;
                        }
                    }
            );
        }
    }

    /**
     * Handles the three views named in the label and tells them apart by view id.
     */
    @MethodLabel(label = "v_back,textv_buy,textv_delete_have_expired")
    private void onClick(View v) {

        switch (v.getId()) {
            case R.id.v_back: {
                baseActivity.finish();
                break;
            }
            case R.id.textv_buy: {

                // Collects every row with check set to true and passes their ids joined by commas,
                // with source "car". The button is enabled only when setTotalCost counted at least
                // one checked row whose onSheIf is "1".
                List<String> list = new ArrayList<String>();
                for (KeyValueMap map : ShoppingCartModel.items) {
                    if (map.getBoolean("check", false)) {
                        list.add(map.getString("id", ""));
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putString("id", TextUtil.joinStrings(list, ","));
                bundle.putString("source", "car");
                baseActivity.startActivity(BusinessBuyActivity.class, bundle);

                break;
            }
            case R.id.textv_delete_have_expired: {

                List<String> list = new ArrayList<String>();
                for (KeyValueMap map : ShoppingCartModel.items) {

                    // Uses the same test as setHaveExpired, so this button deletes exactly the
                    // rows that caused the footer to be shown.
                    if (map.getString("onSheIf", "1").equals("1") == false) {
                        list.add(map.getString("id", ""));
                    }
                }

                delete(list);
                break;
            }
        }
    }

    /**
     * 设置失效
     */
    private void setHaveExpired() {

        boolean haveExpired = false;
        // The footer is shown as soon as one row has an onSheIf other than "1"; rows missing the
        // key count as "1".
        for (KeyValueMap m : ShoppingCartModel.items) {
            if (m.getString("onSheIf", "1").equals("1") == false) {
                haveExpired = true;
                break;
            }
        }

        if (haveExpired) {
            rv.addFooter(rl_have_expired);
        } else {
            rv.removeFooter();
        }
    }

    /**
     * 设置总金额
     */
    private void setTotalCost() {

        // Adds num times amountF for each checked row whose onSheIf is "1". The sum is in
        // hundredths of the shown unit; for example, num 3 and amountF 1250 give 3750, shown as "¥
        // 37.50".
        long cost = 0;
        int checkNum = 0;

        for (KeyValueMap map : ShoppingCartModel.items) {
            if (map.getBoolean("check", false) && map.getString("onSheIf", "1").equals("1")) {
                cost += map.getLong("num", 0L) * map.getLong("amountF", 0L);
                checkNum += 1;
            }
        }

        textv_cost.setText("¥ " + decimalFormat.format(cost / 100.0));

        // With nothing counted, the buy button is disabled and dimmed to half opacity.
        if (checkNum == 0) {
            textv_buy.setEnabled(false);
            textv_buy.setAlpha(0.5f);
        } else {
            textv_buy.setEnabled(true);
            textv_buy.setAlpha(1f);
        }
    }

    @Override
    protected int getLayoutId() {

        return R.layout.fragment_shopping_cart;
    }

    @Override
    protected void initWindow() {
        // All view setup runs from here; initData is called separately and only loads once rv is
        // set.
        initView();
    }
}
