/*
 * Holds the views of one business row inflated from item_business: logo, name, sub-name, trading
 * and favourite counts, cost, and an optional check mark. getView keeps the holder in the parent's
 * tag. A parent RelativeLayout therefore inflates and adds the row only on its first bind, and
 * later binds just refresh the text, image and click target. The two volume setters shorten counts
 * longer than four characters into units of ten thousand (万).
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
import com.zendarix.ywzz.app.view.base.view.CheckView;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;

import java.text.DecimalFormat;

import common.image.ImageUrls;

public class BusinessItem
{
  private View v_root;

  @FieldIndices
  CheckView checkv;
  @FieldIndices
  ImageView imgv_logo;
  @FieldIndices
  public LinearLayout ll_root;
  @FieldIndices
  TextView textv_collection_volume;
  @FieldIndices
  TextView textv_cost;
  @FieldIndices
  TextView textv_name;
  @FieldIndices
  TextView textv_sub_name;
  @FieldIndices
  TextView textv_trading_volume;
  @FieldIndices
  public View v_line_top;


  public BusinessItem(Context context)
  {
    v_root = View.inflate(context, R.layout.item_business, null);

    // Fills every @FieldIndices field from the inflated layout. Each setter dereferences these
    // fields, so this must run before any of them.
    ViewInjector.bindView(v_root, this, BusinessItem.class);
  }


  public static BusinessItem getView(int position, final Context context, RelativeLayout parent, final KeyValueMap map)
  {
    BusinessItem item;


    // On the first bind, inflate a row, give it 7dp of bottom spacing and keep it in the tag.
    // Later binds reuse that instance.
    if (null == parent.getTag())
    {
      item = new BusinessItem(context);
      item.getRootView().setPadding(0, 0, 0, DisplayUtils.dpToPx(7, context));
      parent.addView(item.getRootView());
      parent.setTag(item);
    }
    else
    {
      item = (BusinessItem) parent.getTag();
    }


    // A reused row already had the effect attached on an earlier bind, so it is removed before
    // being attached again.
    ViewEffects.removeFocusEffect(item.ll_root);
    ViewEffects.attachFocusEffects(item.ll_root);

    // Only the first row hides its top divider.
    item.v_line_top.setVisibility(0 == position ? View.GONE : View.VISIBLE);

    item.setLogo(map.getString("coverImg", ""));
    item.setCollectionVolume(map.getString("favnum", ""));
    item.setName(map.getString("name", ""));
    item.setSubName(map.getString("subName", ""));
    item.setTradingVolume(map.getString("vol", ""));
    item.setCost(map.getString("amount", ""));

    // The listener captures this bind's map, so each rebind replaces it and the tap opens the
    // current business id.
    item.ll_root.setOnClickListener(new ThrottledClickListener()
    {
      @Override
      public void onClick(View v, long currTime)
      {
        Bundle bundle = new Bundle();
        bundle.putString("id", map.getString("id", ""));

        ((Activity) context).startActivity(BusinessInfoActivity.class, bundle);
      }
    });

    return item;
  }


  public void check(boolean check, boolean anim)
  {
    checkv.check(check, anim);
  }


  public View getRootView()
  {
    return v_root;
  }


  public boolean isCheck()
  {
    return checkv.isCheck();
  }


  /**
   * For example, "123456" becomes 12.3456, shown as "12.3万". "1234" has four characters and stays
   * unchanged. A non-numeric value such as "abcde" fails Long.valueOf and is shown raw.
   */
  public void setCollectionVolume(String num)
  {
    if (num.length() > 4)
    {
      try
      {
        num = new DecimalFormat("#0.0").format(Long.valueOf(num) / 10000.0f) + "万";
      }
      catch (Exception e)
      {
        // not a number: show the raw value
      }
    }
    textv_collection_volume.setText(num);
  }


  public void setCost(String cost)
  {
    textv_cost.setText(cost);
  }


  public void setLogo(String url)
  {
    imgv_logo.setCropToSquare(true);
    imgv_logo.setImageResource(R.drawable.imgv_background);
    imgv_logo.setUrl(ImageUrls.resize(url, DisplayUtils.dpToPx(85, getRootView().getContext()), 95)).load();
  }


  public void setName(String name)
  {
    Context context = getRootView().getContext();
    // getMeasuredWidth is 0 until the count view has been measured, so on a fresh row the limit is
    // screen width minus 170dp. On a 1080 px screen at density 3 that is 1080 - 450 - 60 = 570 px.
    int width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(150, context) - DisplayUtils.dpToPx(20, context) + textv_collection_volume.getMeasuredWidth();

    textv_name.setText(name);
    textv_name.setMaxWidth(width);
  }


  public void setSubName(String subName)
  {
    textv_sub_name.setText(subName);
  }


  public void setTradingVolume(String trading)
  {
    if (trading.length() > 4)
    {
      try
      {
        trading = new DecimalFormat("#0.0").format(Long.valueOf(trading) / 10000.0f) + "万";
      }
      catch (Exception e)
      {
        // not a number: show the raw value
      }
    }
    // The label is written first and the count appended, giving for example "成交量: 12.3万".
    textv_trading_volume.setText("成交量: ");
    textv_trading_volume.append(trading);
  }


  /**
   * GONE also removes the check view's space from the row layout.
   */
  public void showCheck(boolean show)
  {
    if (show)
    {
      checkv.setVisibility(View.VISIBLE);
    }
    else
    {
      checkv.setVisibility(View.GONE);
    }
  }
}
