/*
 * Covers the activity window with a dimmed layer that absorbs touches, plus a small rounded box
 * holding a spinning icon and a message. The constructor builds every view and registers this view
 * with the decor root through a ViewAttacher. show() fades the layer and the box in and starts an
 * endless rotation. hide() hides the view through the attacher and cancels all three animations.
 * Both methods check the attacher first, so a second call in a row does nothing, except that show
 * always updates the text.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.util.DisplayUtils;
import breeze.util.ViewAttacher;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;

/** 锁屏加载提示 */
public class LockScreenLoadView extends RelativeLayout
{
	private ViewAttacher LayoutTools;

	private View v_background;
	private LinearLayout ll_load;
	private View v_load;
	private TextView textv;

	public LockScreenLoadView(Context context)
	{
		super(context);
		// The context must be an Activity and its decor root a FrameLayout, otherwise these casts
		// throw ClassCastException.
		FrameLayout fl_content=(FrameLayout)(((Activity)context).getWindow().getDecorView().getRootView());
		LayoutTools=new ViewAttacher();
		LayoutTools.attachToLayout(fl_content,this);
		ViewEffects.setFrameSize(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

		addView(v_background=new View(context));
		ViewEffects.setSize(v_background,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// Half-transparent black dims the content behind the box.
		v_background.setBackgroundColor(0x80000000);

		addView(ll_load=new LinearLayout(context));
		ViewEffects.setSize(ll_load,ViewGroup.LayoutParams.WRAP_CONTENT,DisplayUtils.dpToPx(35,context));
		ViewEffects.setRoundedBackground(ll_load,DisplayUtils.dpToPx(4,context),0x80000000);
		ViewEffects.getRelativeParams(ll_load).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		ViewEffects.setMargins(ll_load,0,DisplayUtils.dpToPx(200,context),0,0);
		ll_load.setOrientation(LinearLayout.HORIZONTAL);
		ll_load.setGravity(Gravity.CENTER_VERTICAL);
		ll_load.setPadding(DisplayUtils.dpToPx(15,context),0,DisplayUtils.dpToPx(15,context),0);

		ll_load.addView(v_load=new View(context));
		ViewEffects.setSize(v_load,DisplayUtils.dpToPx(25,context),DisplayUtils.dpToPx(25,context));
		v_load.setBackgroundResource(R.drawable.ic_load_lock);
		ll_load.addView(textv=new TextView(context));
		textv.setPadding(DisplayUtils.dpToPx(15,context),0,0,0);
		textv.setTextSize(16);
		textv.setTextColor(Color.WHITE);
		textv.setText("努力加载中...");
	}

	public void hide()
	{
		if(LayoutTools.isAttached())
		{
			LayoutTools.hide();
			v_background.animate().cancel();
			ll_load.animate().cancel();
			// The listener is cleared before cancel because cancelling fires onAnimationEnd, which
			// would otherwise reset the rotation to 0 and start another turn.
			v_load.animate().setListener(null).cancel();
		}
	}

	public boolean isShow()
	{
		return LayoutTools.isAttached();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consumes every touch that reaches it, so presses do not pass to the views behind the
		// overlay.
		return true;
	}

	public void show(String text)
	{
		textv.setText((text == null) ? "努力加载中..." : text);
		if(!LayoutTools.isAttached())
		{
			LayoutTools.show();
			v_background.setAlpha(0);
			v_background.animate().alpha(1).setDuration(1000).setStartDelay(200).start();
			ll_load.setAlpha(0);
			// The box starts fading in at 800 ms and is fully opaque at 1300 ms, after the
			// background has faded in between 200 ms and 1200 ms.
			ll_load.animate().alpha(1).setDuration(500).setStartDelay(800).start();
			// Spins while shown: each time a 360° turn ends, the rotation goes back to 0 and another
			// 2000 ms turn starts.
			v_load.animate()
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animator)
					{}

					@Override
					public void onAnimationEnd(Animator animator)
					{
						v_load.setRotation(0);
						v_load.animate().rotation(360).setDuration(2000).start();
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{}

					@Override
					public void onAnimationRepeat(Animator animator)
					{}
				})
				.rotation(360).setDuration(2000)
				.start();
		}
	}

	public void show()
	{
		show(null);
	}
}
