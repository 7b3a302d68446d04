/*
 * Builds and fills one shopping-cart row for a recycler list. getView reuses a holder stored in
 * the parent layout's tag, inflating the row and adding it to the parent only the first time. It
 * then binds the row from a key-value record: cover image, name, sub name, amount, count, an
 * on-shelf flag and the check state. A record whose flag is anything but "1" shows as expired,
 * with a dimmed check area and hidden count. The constructor binds every view field through
 * ViewInjector, and each setter relies on that binding.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.RecyclerView;

import common.image.ImageUrls;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.base.view.CheckView;

public class BusinessShoppingCartItem {

    @FieldIndices
    CheckView checkv;
    @FieldIndices
    public ImageView imgv_delete;
    @FieldIndices
    breeze.view.ImageView imgv_logo;
    @FieldIndices
    public LinearLayout ll_num;
    @FieldIndices
    public LinearLayout ll_root;
    @FieldIndices
    public RelativeLayout rl_check;
    @FieldIndices
    public RelativeLayout rl_have_expired;
    @FieldIndices
    TextView textv_cost;
    @FieldIndices
    TextView textv_have_expired;
    @FieldIndices
    TextView textv_name;
    @FieldIndices
    TextView textv_num;
    @FieldIndices
    TextView textv_sub_name;
    @FieldIndices
    public View v_line_bottom;
    @FieldIndices
    public View v_line_top;
    private View v_root;

    public BusinessShoppingCartItem(Context context) {
        v_root = View.inflate(context, R.layout.item_business_shopping_cart, null);
        ViewInjector.bindView(v_root, this, BusinessShoppingCartItem.class);
        // The expired label gets a grey rounded background with a 2 dp corner radius, converted to
        // pixels for this device.
        ViewEffects.setRoundedBackground(textv_have_expired, (float) DisplayUtils.dpToPx(2, context), 0xFFCCCCCC);
    }

    public static BusinessShoppingCartItem getView(RecyclerView recyclerView, int position, Context context, RelativeLayout parent, KeyValueMap data) {
        BusinessShoppingCartItem holder;
        // The tag caches the holder, so when a parent is reused for another position its existing
        // row is rebound instead of a second row being added.
        if (parent.getTag() == null) {
            holder = new BusinessShoppingCartItem(context);
            parent.addView(holder.getRootView());
            parent.setTag(holder);
        } else {
            holder = (BusinessShoppingCartItem) parent.getTag();
        }

        holder.v_line_top.setVisibility(View.GONE);
        // The top divider is always hidden here, and the bottom divider is hidden only on the last
        // position.
        holder.v_line_bottom.setVisibility(recyclerView.isLastPosition(position) ? View.GONE : View.VISIBLE);

        holder.setLogo(data.getString("coverImg", ""));
        holder.setName(data.getString("name", ""));
        holder.setSubName(data.getString("subName", ""));
        holder.setCost(data.getString("amount", ""));
        holder.setNum(data.getInt("num", 1));
        // A missing "onSheIf" defaults to "1", which counts as not expired; a value such as "0"
        // marks the row expired.
        holder.setHaveExpired(!data.getString("onSheIf", "1").equals("1"));
        // This must run after setHaveExpired, which clears the check box; in the other order the
        // stored check state would be lost.
        holder.check(data.getBoolean("check", false), false);
        return holder;
    }

    public void check(boolean checked, boolean anim) {
        checkv.check(checked, anim);
    }

    public View getRootView() {
        return v_root;
    }

    public boolean isCheck() {
        return checkv.isCheck();
    }

    public void setCost(String text) {
        textv_cost.setText(text);
    }

    public void setHaveExpired(boolean expired) {
        // The check is cleared without animation on every call, whether or not the item is
        // expired.
        checkv.check(false, false);
        if (expired) {
            textv_have_expired.setVisibility(View.VISIBLE);
            ll_num.setVisibility(View.GONE);
            rl_check.setAlpha(0.5f);
            rl_have_expired.setAlpha(0.5f);
        } else {
            textv_have_expired.setVisibility(View.GONE);
            ll_num.setVisibility(View.VISIBLE);
            rl_check.setAlpha(1f);
            rl_have_expired.setAlpha(1f);
        }
    }

    public void setLogo(String url) {
        imgv_logo.setCropToSquare(true);
        // The view is reset to the placeholder before loading, so a reused row does not keep the
        // previous item's picture while the new one arrives.
        imgv_logo.setImageResource(R.drawable.imgv_background);
        // The URL is resized to 85 dp converted to pixels before loading.
        imgv_logo.setUrl(ImageUrls.resize(url, DisplayUtils.dpToPx(85, getRootView().getContext()), 95)).load();
    }

    public void setName(String text) {
        textv_name.setText(text);
    }

    public void setNum(int num) {
        // The count gets an "x" prefix, so 3 shows as "x3".
        textv_num.setText("x" + num);
    }

    public void setSubName(String text) {
        textv_sub_name.setText(text);
    }

}
