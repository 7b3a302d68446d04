/*
 * Home-screen hot section that shows a two-tile or a three-tile layout depending on how many
 * businesses it receives. The constructors inflate the section, bind its fields and add a focus
 * effect to ll_more through the private init(Context). The public init(List) releases all five
 * images, picks a layout from the list size, and fills each tile's cover and, where present, its
 * name and sub-name. It also sets a click on each tile that opens BusinessInfoActivity with that
 * tile's id. Lists of zero or one item hide the section, exactly two use ll_type_2, and three or
 * more use ll_type_3 and ignore entries after index 2.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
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

import java.util.List;

public class BusinessHomeHotBusinessView extends RelativeLayout {

    /**
     * Two-tile layout: a left and a right tile, each with image, name and sub-name.
     */
    @FieldIndices public LinearLayout ll_type_2;
    @FieldIndices public LinearLayout ll_type_2_left;
    @FieldIndices public LinearLayout ll_type_2_right;
    @FieldIndices public ImageView imgv_type_2_left;
    @FieldIndices public ImageView imgv_type_2_right;
    @FieldIndices public TextView textv_type_2_left_name;
    @FieldIndices public TextView textv_type_2_right_name;
    @FieldIndices public TextView textv_type_2_left_sub_name;
    @FieldIndices public TextView textv_type_2_right_sub_name;

    /**
     * Three-tile layout: an image-only left tile and two right tiles with image, name and
     * sub-name.
     */
    @FieldIndices public LinearLayout ll_type_3;
    @FieldIndices public FrameLayout fl_type_3_left;
    @FieldIndices public ImageView imgv_type_3_left;
    @FieldIndices public LinearLayout ll_type_3_right_top;
    @FieldIndices public ImageView imgv_type_3_right_top;
    @FieldIndices public TextView textv_type_3_right_top_name;
    @FieldIndices public TextView textv_type_3_right_top_sub_name;
    @FieldIndices public LinearLayout ll_type_3_right_bottom;
    @FieldIndices public ImageView imgv_type_3_right_bottom;
    @FieldIndices public TextView textv_type_3_right_bottom_name;
    @FieldIndices public TextView textv_type_3_right_bottom_sub_name;
    @FieldIndices public LinearLayout ll_more;

    public BusinessHomeHotBusinessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BusinessHomeHotBusinessView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called by both constructors; the public init(List) is a separate overload that fills in
     * data.
     */
    private void init(Context context) {
        RelativeLayout rl_view = (RelativeLayout) View.inflate(context, R.layout.view_business_home_hot_business, null);
        ViewInjector.bindView(rl_view, this, BusinessHomeHotBusinessView.class);
        addView(rl_view);
        // ll_more's focus effect does not depend on the data, so it is attached once here.
        ViewEffects.attachFocusEffects(new View[]{
                ll_more
        });
    }

    /**
     * business must not be null, because size() is called with no check. Each call rebinds every
     * visible tile and replaces its click listener.
     */
    public void init(List<KeyValueMap> business) {
        // All five images are recycled before any new URL is loaded, including those in the layout
        // about to be hidden.
        imgv_type_2_left.recycle();
        imgv_type_2_right.recycle();
        imgv_type_3_left.recycle();
        imgv_type_3_right_top.recycle();
        imgv_type_3_right_bottom.recycle();
        final Context context = getContext();
        // Both zero and one entries hide the whole section; a single business gets no layout.
        if (business.size() <= 1) {
            setVisibility(GONE);
        } else if (business.size() == 2) {
            setVisibility(VISIBLE);
            ll_type_3.setVisibility(GONE);
            ll_type_2.setVisibility(VISIBLE);
            // Runs exactly twice here; the switch sends index 0 to the left tile and 1 to the
            // right.
            for (int i = 0; i < business.size(); i++) {
                // Final per iteration so each listener captures its own map and opens that tile's
                // id.
                final KeyValueMap map = business.get(i);
                switch (i) {
                    case 0:
                        textv_type_2_left_name.setText(map.getString("name", ""));
                        textv_type_2_left_sub_name.setText(map.getString("subName", ""));
                        imgv_type_2_left.setImageResource(R.drawable.imgv_background);
                        imgv_type_2_left.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                        // Target width is half the screen minus 20dp; for example, a 1080px screen
                        // at density 3 gives 540 - 60 = 480px.
                        imgv_type_2_left.setCropToSquare(true).setUrl(ImageUrls.resize(map.getString("coverImg", ""), DisplayUtils.getScreenWidth(context) / 2 - DisplayUtils.dpToPx(20, context), 95)).load();
                        ll_type_2_left.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", map.getString("id", ""));
                                ((Activity) BusinessHomeHotBusinessView.this.getContext()).startActivity(BusinessInfoActivity.class, bundle);
                            }
                        });
                        // The focus effect is attached each time init(List) reaches this branch.
                        ViewEffects.attachFocusEffects(new View[]{
                                ll_type_2_left
                        });
                        break;
                    case 1:
                        textv_type_2_right_name.setText(map.getString("name", ""));
                        textv_type_2_right_sub_name.setText(map.getString("subName", ""));
                        imgv_type_2_right.setImageResource(R.drawable.imgv_background);
                        imgv_type_2_right.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                        imgv_type_2_right.setCropToSquare(true).setUrl(ImageUrls.resize(map.getString("coverImg", ""), DisplayUtils.getScreenWidth(context) / 2 - DisplayUtils.dpToPx(20, context), 95)).load();
                        ll_type_2_right.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", map.getString("id", ""));
                                ((Activity) BusinessHomeHotBusinessView.this.getContext()).startActivity(BusinessInfoActivity.class, bundle);
                            }
                        });
                        ViewEffects.attachFocusEffects(new View[]{
                                ll_type_2_right
                        });
                        break;
                }
            }
        } else {
            setVisibility(VISIBLE);
            ll_type_3.setVisibility(VISIBLE);
            ll_type_2.setVisibility(GONE);
            // The bound is 3 rather than the list size; this branch is reached only with at least
            // three entries, so get(i) stays in range and extra entries are never shown.
            for (int i = 0; i < 3; i++) {
                final KeyValueMap map = business.get(i);
                switch (i) {
                    case 0:
                        // The left tile shows only the image; its name and sub-name keys are not
                        // read.
                        imgv_type_3_left.setImageResource(R.drawable.imgv_background);
                        imgv_type_3_left.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                        // The large left tile is sized like the two-tile covers: half the screen
                        // width minus 20dp.
                        imgv_type_3_left.setUrl(ImageUrls.resize(map.getString("coverImg", ""), DisplayUtils.getScreenWidth(context) / 2 - DisplayUtils.dpToPx(20, context), 95)).load();
                        imgv_type_3_left.setCropToSquare(true);
                        // The click goes on the FrameLayout wrapping the image, not on the image
                        // itself.
                        fl_type_3_left.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", map.getString("id", ""));
                                ((Activity) BusinessHomeHotBusinessView.this.getContext()).startActivity(BusinessInfoActivity.class, bundle);
                            }
                        });
                        ViewEffects.attachFocusEffects(new View[]{
                                fl_type_3_left
                        });
                        break;
                    case 1:
                        // Index 1 fills the upper right tile and index 2 the lower one.
                        textv_type_3_right_top_name.setText(map.getString("name", ""));
                        textv_type_3_right_top_sub_name.setText(map.getString("subName", ""));
                        imgv_type_3_right_top.setImageResource(R.drawable.imgv_background);
                        imgv_type_3_right_top.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                        // The right tiles request 50dp images, far smaller than the left tile's
                        // half-screen width.
                        imgv_type_3_right_top.setCropToSquare(true).setUrl(ImageUrls.resize(map.getString("coverImg", ""), DisplayUtils.dpToPx(50, context), 95)).load();
                        ll_type_3_right_top.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", map.getString("id", ""));
                                ((Activity) BusinessHomeHotBusinessView.this.getContext()).startActivity(BusinessInfoActivity.class, bundle);
                            }
                        });
                        ViewEffects.attachFocusEffects(new View[]{
                                ll_type_3_right_top
                        });
                        break;
                    case 2:
                        // The lower right tile repeats the upper one's steps with the third map.
                        textv_type_3_right_bottom_name.setText(map.getString("name", ""));
                        textv_type_3_right_bottom_sub_name.setText(map.getString("subName", ""));
                        imgv_type_3_right_bottom.setImageResource(R.drawable.imgv_background);
                        imgv_type_3_right_bottom.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                        // Same 50dp cover request as the upper right tile.
                        imgv_type_3_right_bottom.setCropToSquare(true).setUrl(ImageUrls.resize(map.getString("coverImg", ""), DisplayUtils.dpToPx(50, context), 95)).load();
                        ll_type_3_right_bottom.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", map.getString("id", ""));
                                ((Activity) BusinessHomeHotBusinessView.this.getContext()).startActivity(BusinessInfoActivity.class, bundle);
                            }
                        });
                        ViewEffects.attachFocusEffects(new View[]{
                                ll_type_3_right_bottom
                        });
                        break;
                }
            }
        }
    }

}
