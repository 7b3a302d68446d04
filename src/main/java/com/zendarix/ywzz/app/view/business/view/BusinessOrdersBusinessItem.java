/*
 * Holds the views of one business line in an order, inflated from item_business_orders_business
 * and bound by ViewInjector in the constructor. Its setters fill in the logo, name, sub-name, cost
 * and quantity, and toggle an expired badge. It has no click handling or reuse logic, so the
 * caller adds getRootView to its layout itself.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.util.DisplayUtils;
import breeze.util.ViewInjector;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;

import common.image.ImageUrls;

public class BusinessOrdersBusinessItem
{
  private View v_root;

  @FieldIndices
  ImageView imgv_logo;
  @FieldIndices
  public LinearLayout ll_num;
  @FieldIndices
  TextView textv_cost;
  @FieldIndices
  TextView textv_name;
  @FieldIndices
  TextView textv_num;
  @FieldIndices
  TextView textv_sub_name;
  @FieldIndices
  View v_have_expired;
  @FieldIndices
  public View v_line_bottom;
  @FieldIndices
  public View v_line_top;


  public BusinessOrdersBusinessItem(Context context)
  {
    v_root = View.inflate(context, R.layout.item_business_orders_business, null);


    ViewInjector.bindView(v_root, this, BusinessOrdersBusinessItem.class);
  }


  public View getRootView()
  {
    return v_root;
  }


  public void setCost(String cost)
  {
    textv_cost.setText(cost);
  }


  public void setLogo(String url)
  {
    imgv_logo.setCropToSquare(true);
    imgv_logo.setImageResource(R.drawable.imgv_background);
    // The placeholder shows first, then the square-cropped logo loads at 85dp.
    imgv_logo.setUrl(ImageUrls.resize(url, DisplayUtils.dpToPx(85, getRootView().getContext()), 95)).load();
  }


  public void setName(String name)
  {
    textv_name.setText(name);
  }


  public void setNum(int num)
  {
    // For example, a quantity of 3 is shown as "x3".
    textv_num.setText("x" + num);
  }


  public void setSubName(String subName)
  {
    textv_sub_name.setText(subName);
  }


  public void showHaveExpired(boolean show)
  {
    if (show)
    {
      v_have_expired.setVisibility(View.VISIBLE);
      v_have_expired.setBackgroundResource(R.drawable.ic_business_orders_have_expired);
    }
    else
    {
      v_have_expired.setVisibility(View.GONE);
      // Hiding the badge also clears its background, because resource id 0 removes the drawable.
      v_have_expired.setBackgroundResource(0);
    }
  }
}
