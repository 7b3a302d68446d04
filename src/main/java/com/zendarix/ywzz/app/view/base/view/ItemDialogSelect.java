/*
 * Draws one 48dp row of a selection list, with its name text padded 15dp from the left and a thin
 * divider along the bottom edge. The chained setters change the name, the text color for the
 * selected state and whether the divider shows.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;

public class ItemDialogSelect extends RelativeLayout {
	public TextView textv_name; // 名称
	public View v_line; // 线

	public ItemDialogSelect(Context context) {
		super(context);

		addView(textv_name = new TextView(context));
		textv_name.setTextSize(15);
		textv_name.setGravity(Gravity.CENTER_VERTICAL);
		textv_name.setPadding(DisplayUtils.dpToPx(15, context), 0, 0, 0);
		ViewEffects.setSize(textv_name, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48, context));

		addView(v_line = new View(context));
		v_line.setBackgroundColor(ViewEffects.getColor(context, R.color.line));
		// The divider is half of one dp in pixels, rounded down by integer division; 3 pixels per
		// dp gives 1 pixel.
		ViewEffects.setSize(v_line, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(1, context) / 2);
		ViewEffects.getRelativeParams(v_line).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	public ItemDialogSelect setName(String name) {
		textv_name.setText(name);
		return this;
	}

	public ItemDialogSelect setSelect(boolean select) {
		// A selected row uses a fixed blue; otherwise the theme's main text color.
		textv_name.setTextColor(select ? 0xFF4F9EFF : ViewEffects.getColor(getContext(), R.color.textMain));
		return this;
	}

	public ItemDialogSelect showLine(boolean show) {
		// GONE rather than INVISIBLE, so a hidden divider takes no space.
		v_line.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}
}
