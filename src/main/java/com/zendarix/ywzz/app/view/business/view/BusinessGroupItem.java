/*
 * One card in a group-buy list. It shows the cover, name, price, deadline and remaining stock with
 * a proportion bar, and a click opens BusinessInfoActivity with the row's id. The class is used in
 * two ways. getView reuses an item cached in a RelativeLayout's tag and rebinds every field, the
 * focus effect and the click handler on each call. BusinessHomeGroupBusinessView instead creates
 * fresh items and calls the setters itself.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;

import common.image.ImageUrls;

public class BusinessGroupItem {

    private View v_root;

    @FieldIndices public LinearLayout ll_root;
    @FieldIndices public View v_line_top;
    @FieldIndices ImageView imgv_logo;
    @FieldIndices TextView textv_name;
    @FieldIndices TextView textv_cost;
    @FieldIndices TextView textv_buy;
    @FieldIndices TextView textv_deadline;
    @FieldIndices TextView textv_inventory_count;
    @FieldIndices InventoryCountView icv;

    public BusinessGroupItem(Context context) {
        v_root = View.inflate(context, R.layout.item_business_group, null);
        ViewInjector.bindView(v_root, this, BusinessGroupItem.class);
        // Buy button background: 3dp corners in the submitBackground colour, set once per item.
        ViewEffects.setRoundedBackground(textv_buy, (float) DisplayUtils.dpToPx(3, context), ViewEffects.getColor(context, R.color.submitBackground));
    }

    public static BusinessGroupItem getView(int position, final Context context, RelativeLayout rl_root, final KeyValueMap map) {
        BusinessGroupItem v_item;
        if (rl_root.getTag() == null) {
            v_item = new BusinessGroupItem(context);
            v_item.getRootView().setPadding(0, 0, 0, DisplayUtils.dpToPx(7, context));
            rl_root.addView(v_item.getRootView());
            rl_root.setTag(v_item);
        } else {
            v_item = (BusinessGroupItem) rl_root.getTag();
        }
        // This runs on every bind of a cached item, so the focus effect on ll_root is removed
        // before being attached again.
        ViewEffects.removeFocusEffect(v_item.ll_root);
        ViewEffects.attachFocusEffects(new View[]{
                v_item.ll_root
        });
        v_item.v_line_top.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        v_item.setLogo(map.getString("coverImg", ""));
        v_item.setName(map.getString("name", ""));
        v_item.setCost(map.getString("amount", ""));
        v_item.setDeadline(map.getString("deadline", ""));
        // Missing keys default both counts to 0.
        v_item.setInventoryCount(map.getInt("inventoryCount", 0), map.getInt("count", 0));
        // The listener captures this call's map, so a reused item opens the id bound most
        // recently.
        v_item.ll_root.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                Bundle bundle = new Bundle();
                bundle.putString("id", map.getString("id", ""));
                ((Activity) context).startActivity(BusinessInfoActivity.class, bundle);
            }
        });
        return v_item;
    }

    public View getRootView() {
        return v_root;
    }

    public void setCost(String cost) {
        textv_cost.setText(cost);
    }

    public void setDeadline(String deadline) {
        textv_deadline.setText(deadline);
    }

    public void setInventoryCount(int remain, int total) {
        // Float division, e.g. remain 30 and total 120 give 0.25, so the bar receives 0.75. A
        // total of 0 raises no exception: it yields Infinity, or NaN when remain is also 0.
        float proportion = (float) remain / total;
        icv.setProportion(1 - proportion);
        // The label shows the raw remaining count, independent of total.
        textv_inventory_count.setText("剩余" + remain + "份");
    }

    public void setLogo(String logo) {
        imgv_logo.setCropToSquare(true);
        // The placeholder shows until the cover, resized for 85dp in pixels, loads.
        imgv_logo.setImageResource(R.drawable.imgv_background);
        imgv_logo.setUrl(ImageUrls.resize(logo, DisplayUtils.dpToPx(85, getRootView().getContext()), 95)).load();
    }

    public void setName(String name) {
        textv_name.setText(name);
    }

}
