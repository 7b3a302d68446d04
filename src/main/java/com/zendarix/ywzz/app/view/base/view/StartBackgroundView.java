/*
 * Builds a static start-screen backdrop: a layer in the status bar colour with two images centred
 * horizontally, the first 150 dp below the top and the second aligned to the bottom with an 80 dp
 * gap beneath it.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;

public class StartBackgroundView extends RelativeLayout
{
	public StartBackgroundView(Context context)
	{
		super(context);
		setBackgroundColor(ViewEffects.getColor(context,R.color.statusBarBackground));
		// Centring through the parent's gravity means neither image needs its own
		// CENTER_HORIZONTAL rule.
		setGravity(Gravity.CENTER_HORIZONTAL);

		View v_0=new View(context);
		v_0.setBackgroundResource(R.drawable.ic_start_background_0);
		addView(v_0);
		ViewEffects.setSize(v_0,DisplayUtils.dpToPx(205,context),DisplayUtils.dpToPx(123,context));
		ViewEffects.setMargins(v_0,0,DisplayUtils.dpToPx(150,context),0,0);

		View v_1=new View(context);
		v_1.setBackgroundResource(R.drawable.ic_start_background_1);
		addView(v_1);
		ViewEffects.setSize(v_1,DisplayUtils.dpToPx(235,context),DisplayUtils.dpToPx(43,context));
		ViewEffects.getRelativeParams(v_1).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		ViewEffects.setMargins(v_1,0,0,0,DisplayUtils.dpToPx(80,context));
	}
}
