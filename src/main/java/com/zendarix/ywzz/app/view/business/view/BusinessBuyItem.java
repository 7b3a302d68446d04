/*
 * Builds and fills one row of a purchase list from a KeyValueMap. The constructor inflates the row
 * layout and binds the annotated view fields. The static getView creates one row per container,
 * caches it in the container's tag, and on every call rebinds the separators, the quantity-editor
 * visibility, and the text and image fields. The setters each write one view and can also be
 * called directly once the object is constructed.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewInjector;
import breeze.view.ImageView;
import breeze.view.RecyclerView;

import com.zendarix.ywzz.R;

import common.image.ImageUrls;

public class BusinessBuyItem {

    /**
     * Root of the inflated row; the annotated fields are looked up inside it.
     */
    private View v_root;

    @FieldIndices ImageView imgv_logo;
    @FieldIndices TextView textv_name;
    @FieldIndices TextView textv_sub_name;
    @FieldIndices TextView textv_cost;
    @FieldIndices public LinearLayout ll_num;
    @FieldIndices View v_num_edit;
    @FieldIndices TextView textv_num;

    public BusinessBuyItem(Context context) {
        v_root = View.inflate(context, R.layout.item_business_buy, null);
        // Fills every FieldIndices field from v_root, so the inflate above must come first and no
        // setter may run before this line.
        ViewInjector.bindView(v_root, this, BusinessBuyItem.class);
    }

    @FieldIndices public View v_line_top;
    @FieldIndices public View v_line_bottom;

    /**
     * rl_root serves as the reusable cell: when its tag is null a new item is inflated, added and
     * stored in the tag, otherwise the cached item is taken back. Because of that reuse,
     * everything that differs between rows has to be reset here on each call.
     */
    public static BusinessBuyItem getView(RecyclerView rv_list, int position, final Context context, RelativeLayout rl_root, final KeyValueMap map, boolean can_edit) {
        BusinessBuyItem v_item;
        if (rl_root.getTag() == null) {
            v_item = new BusinessBuyItem(context);
            rl_root.addView(v_item.getRootView());
            rl_root.setTag(v_item);
        } else {
            v_item = (BusinessBuyItem) rl_root.getTag();
        }
        // Top divider is hidden only on the first row and the bottom divider shown only on the
        // last, so a three-row list shows lines above rows 1 and 2 and below row 2.
        v_item.v_line_top.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        v_item.v_line_bottom.setVisibility(rv_list.isLastPosition(position) ? View.VISIBLE : View.GONE);
        v_item.v_num_edit.setVisibility(can_edit ? View.VISIBLE : View.GONE);
        v_item.setLogo(map.getString("coverImg", ""));
        v_item.setName(map.getString("name", ""));
        v_item.setSubName(map.getString("subName", ""));
        v_item.setCost(map.getString("offerAmount", ""));
        // A map without num falls back to 1 and is shown as x1.
        v_item.setNum(map.getInt("num", 1));
        return v_item;
    }

    public View getRootView() {
        return v_root;
    }

    public void setCost(String cost) {
        textv_cost.setText(cost);
    }

    public void setLogo(String logo) {
        imgv_logo.setCropToSquare(true);
        // The placeholder is set before loading so the view shows it, not the image of an earlier
        // bind, until the new URL arrives.
        imgv_logo.setImageResource(R.drawable.imgv_background);
        // Requests a copy resized for 85dp converted to pixels on this device.
        imgv_logo.setUrl(ImageUrls.resize(logo, DisplayUtils.dpToPx(85, getRootView().getContext()), 95)).load();
    }

    public void setName(String name) {
        textv_name.setText(name);
    }

    public void setNum(int num) {
        textv_num.setText("x" + num);
    }

    public void setSubName(String sub_name) {
        textv_sub_name.setText(sub_name);
    }

}
