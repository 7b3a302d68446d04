/*
 * Builds a horizontally scrolling white strip of category entries, each an icon above a label,
 * where tapping an entry opens BusinessListActivity with that entry's id and the caller's type.
 * The constructors create one horizontal row 90dp tall. init(List, String) then clears that row
 * and refills it from the maps, so it can be called again with new data. Entries are at most a
 * quarter of the screen wide, so a list of more than four scrolls sideways.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.business.BusinessListActivity;

import java.util.List;

import common.image.ImageUrls;

public class BusinessHomeTypeView extends HorizontalScrollView
{
  private LinearLayout ll_root;


  public BusinessHomeTypeView(Context context)
  {
    super(context);
    init(context);
  }


  public BusinessHomeTypeView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }


  /**
   * Called by both constructors, so ll_root exists before the public init fills it.
   */
  private void init(Context context)
  {
    setBackgroundColor(Color.WHITE);

    setHorizontalScrollBarEnabled(false);


    ll_root = new LinearLayout(context);

    ll_root.setOrientation(LinearLayout.HORIZONTAL);

    addView(ll_root);

    ViewEffects.setSize(ll_root, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(90, context));
  }


  /**
   * A null list throws on maps.size(); an empty list leaves no children.
   */
  public void init(List<KeyValueMap> maps, String type)
  {
    ll_root.removeAllViews();


    // With a 1080 px screen, six entries get 270 px each, so two sit off screen until scrolled,
    // while two entries get 540 px each.
    Context context = getContext();

    // at most four entries share the screen width; an empty list must not divide by zero
    int width = (DisplayUtils.getScreenWidth(context)) / (maps.size() < 4 ? Math.max(maps.size(), 1) : 4);
    int height = DisplayUtils.dpToPx(90, context);


    for (final KeyValueMap map : maps)
    {
      RelativeLayout relativeLayout = new RelativeLayout(context);
      ll_root.addView(relativeLayout);
      ViewEffects.setSize(relativeLayout, width, height);


      ImageView imageView = new ImageView(context);
      imageView.setCacheEnabled(false);
      relativeLayout.addView(imageView);
      ViewEffects.setSize(imageView, DisplayUtils.dpToPx(40, context), DisplayUtils.dpToPx(40, context));
      ViewEffects.setMargins(imageView, 0, DisplayUtils.dpToPx(15, context), 0, 0);
      ViewEffects.getRelativeParams(imageView).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
      // The placeholder drawable shows until the icon from the URL has loaded.
      imageView.setImageResource(R.drawable.imgv_background);
      imageView.setUrl(ImageUrls.resize(map.getString("icon", ""), DisplayUtils.dpToPx(40, context), 95)).load();


      TextView textView = new TextView(context);
      textView.setText(map.getString("name", ""));
      textView.setTextSize(12);
      textView.setTextColor(ViewEffects.getColor(context, R.color.textMain));
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
      // The 65dp top padding pushes the label below the icon, which ends at 55dp (15dp margin plus
      // 40dp height).
      textView.setPadding(0, DisplayUtils.dpToPx(65, context), 0, 0);
      relativeLayout.addView(textView);
      // The label fills the whole cell and is added after the icon, so it covers the icon and
      // catches taps anywhere in the entry.
      ViewEffects.setSize(textView, width, height);

      ViewEffects.attachFocusEffects(textView);

      textView.setOnClickListener(new ThrottledClickListener()
      {
        @Override
        public void onClick(View v, long currTime)
        {
          // The cast requires the view's context to be a breeze Activity; any other context throws
          // ClassCastException on tap.
          Bundle bundle = new Bundle();
          bundle.putString("tagId", map.getString("id", ""));
          bundle.putString("type", type);

          ((Activity) BusinessHomeTypeView.this.getContext()).startActivity(BusinessListActivity.class, bundle);
        }
      });
    }

    // Collapses the row when no entries were added.
    ll_root.setVisibility(ll_root.getChildCount() == 0 ? GONE : VISIBLE);
  }
}
