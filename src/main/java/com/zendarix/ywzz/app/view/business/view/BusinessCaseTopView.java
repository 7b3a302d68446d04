/*
 * Header card for a business case. The constructor inflates the layout, gives the card a white
 * background with 3dp corners, and gives the top strip its own coloured rounded background.
 * Callers then set the logo, name and buying company through the setters.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;

import common.image.ImageUrls;

public class BusinessCaseTopView {

    private View v_root;

    @FieldIndices RelativeLayout rl_root;
    @FieldIndices View v_top_line;
    @FieldIndices ImageView imgv_logo;
    @FieldIndices TextView textv_name;
    @FieldIndices TextView textv_customer;

    public BusinessCaseTopView(Context context) {
        v_root = View.inflate(context, R.layout.view_business_case_top, null);
        ViewInjector.bindView(v_root, this, BusinessCaseTopView.class);
        // Card background with 3dp corners.
        ViewEffects.setRoundedBackground(rl_root, (float) DisplayUtils.dpToPx(3, context), Color.WHITE);
        // Of the four radii, only the first two get 3dp and the other two are 0.
        ViewEffects.setRoundedBackground(v_top_line, new float[]{DisplayUtils.dpToPx(3, context), DisplayUtils.dpToPx(3, context), 0, 0}, 0xFFFFC21D);
    }

    public View getRootView() {
        return v_root;
    }

    public void setCustomer(String customer) {
        // The label is built by string concatenation, so a null customer shows as the text null.
        textv_customer.setText("购买公司: " + customer);
    }

    public void setLogo(String logo) {
        // Resource 0 clears any earlier image before the new one is requested at 55dp in pixels.
        imgv_logo.setImageResource(0);
        imgv_logo.setUrl(ImageUrls.resize(logo, DisplayUtils.dpToPx(55, imgv_logo.getContext()), 90)).setCropToSquare(true).load();
    }

    public void setName(String text) {
        this.textv_name.setText(text);
    }

}
