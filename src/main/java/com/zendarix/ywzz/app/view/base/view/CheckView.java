/*
 * Draws a check mark as two full-size layers that crossfade. The checked image sits on top,
 * transparent at 40% scale, and the unchecked image sits underneath. check stores the state and
 * either animates both layers over 250ms or sets them at once; isCheck reports the stored state.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;

public class CheckView extends RelativeLayout {
	/**
	 * Holds the most recent value passed to check, whether or not an animation is still running.
	 */
	private boolean Check = false;
	private View v_top;
	private View v_bottom;

	public CheckView(Context context) {
		super(context);
		init();
	}

	public CheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		v_top = new View(getContext());
		v_top.setBackgroundResource(R.drawable.ic_check_0_1);
		v_top.setAlpha(0);
		v_top.setScaleX(0.4f);
		v_top.setScaleY(0.4f);
		addView(v_top);
		ViewEffects.setSize(v_top, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		v_bottom = new View(getContext());
		v_bottom.setBackgroundResource(R.drawable.ic_check_0_0);
		addView(v_bottom);
		ViewEffects.setSize(v_bottom, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Checking brings the top layer to full opacity and scale and shrinks the bottom layer to 50%
	 * and invisible. Unchecking returns both layers to their starting values, so a call with or
	 * without animation ends in the same state.
	 */
	public void check(boolean check, boolean animation) {
		Check = check;

		if (Check) {
			if (animation) {
				v_top.animate().alpha(1).scaleX(1).scaleY(1).setDuration(250).start();
				v_bottom.animate().alpha(0).scaleX(0.5f).scaleY(0.5f).setDuration(250).start();
			} else {
				v_top.setAlpha(1);
				v_top.setScaleX(1);
				v_top.setScaleY(1);
				v_bottom.setAlpha(0);
				v_bottom.setScaleX(0.5f);
				v_bottom.setScaleY(0.5f);
			}
		} else {
			if (animation) {
				v_top.animate().alpha(0).scaleX(0.4f).scaleY(0.4f).setDuration(250).start();
				v_bottom.animate().alpha(1).scaleX(1).scaleY(1).setDuration(250).start();
			} else {
				v_top.setAlpha(0);
				v_top.setScaleX(0.4f);
				v_top.setScaleY(0.4f);
				v_bottom.setAlpha(1);
				v_bottom.setScaleX(1);
				v_bottom.setScaleY(1);
			}
		}
	}

	public boolean isCheck() {
		return Check;
	}
}
