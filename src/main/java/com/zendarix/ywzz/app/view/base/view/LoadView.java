/*
 * Shows one of three placeholder panels inside a host layout or an activity: a loading animation,
 * an empty-data image with a message, or an error image that calls a refresh listener when tapped.
 * The panels are stacked children of this view, built once in init and kept GONE. Each show method
 * first calls hide() to reset every panel, then makes its own panel visible and calls show on the
 * ViewAttacher. isShow reports the attacher's state rather than any panel's visibility. Each show
 * method skips this work when its own panel is already visible, so repeated calls do nothing.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.util.DisplayUtils;
import breeze.util.ViewAttacher;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;

public class LoadView extends RelativeLayout
{
	/**
	 * Set up by whichever constructor runs, then toggled by the show methods and hide().
	 */
	private ViewAttacher LayoutTools	= new ViewAttacher();
	private RelativeLayout rl_load;
	private RelativeLayout rl_null;
	private RelativeLayout rl_error;
	private View v_load;
	private View v_error;
	private TextView textv_null;
	private TextView textv_error;

	/**
	 * The given view must be a FrameLayout, or the cast throws ClassCastException.
	 */
	public LoadView(View view)
	{
		super(view.getContext());
		LayoutTools.attachToLayout((FrameLayout) view,this);
		ViewEffects.setFrameSize(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		init(view.getContext());
	}

	public LoadView(Context context)
	{
		super(context);
		LayoutTools.attachToActivity(context,this);
		ViewEffects.setFrameSize(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		init(context);
	}

	private void init(Context context)
	{
		// Panels are added in the order load, null, error and all start GONE. Because every show
		// method calls hide() first, at most one of them is visible at a time.
		addView(rl_load=new RelativeLayout(context));
		ViewEffects.setSize(rl_load,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		rl_load.setVisibility(GONE);
		//加载图片
		v_load=new View(context);
		// A generated id is needed so the text below can be placed with a BELOW rule against this
		// view.
		v_load.setId(ViewEffects.nextId());
		v_load.setBackgroundResource(R.drawable.ic_load_0);
		rl_load.addView(v_load);
		ViewEffects.setSize(v_load,dipToPixel(50),dipToPixel(50));
		ViewEffects.getRelativeParams(v_load).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		//加载提示
		TextView textv_load=new TextView(context);
		textv_load.setText("加载中...");
		textv_load.setPadding(dipToPixel(25),dipToPixel(25),dipToPixel(25),dipToPixel(25));
		textv_load.setTextSize(18);
		textv_load.setTextColor(ViewEffects.getColor(context,R.color.textMinor));
		rl_load.addView(textv_load);
		ViewEffects.setSize(textv_load,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewEffects.getRelativeParams(textv_load).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		ViewEffects.getRelativeParams(textv_load).addRule(RelativeLayout.BELOW,v_load.getId());

		addView(rl_null=new RelativeLayout(context));
		ViewEffects.setSize(rl_null,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		rl_null.setVisibility(GONE);
		//空数据图片
		View v_load_null=new View(context);
		v_load_null.setId(ViewEffects.nextId());
		v_load_null.setBackgroundResource(R.drawable.ic_load_null);
		rl_null.addView(v_load_null);
		ViewEffects.setSize(v_load_null,dipToPixel(160),dipToPixel(151));
		ViewEffects.getRelativeParams(v_load_null).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		//空数据提示
		textv_null=new TextView(context);
		textv_null.setPadding(0,dipToPixel(10),0,dipToPixel(48));
		textv_null.setTextSize(18);
		textv_null.setTextColor(ViewEffects.getColor(context,R.color.textMinor));
		rl_null.addView(textv_null);
		ViewEffects.setSize(textv_null,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewEffects.getRelativeParams(textv_null).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		ViewEffects.getRelativeParams(textv_null).addRule(RelativeLayout.BELOW,v_load_null.getId());

		addView(rl_error=new RelativeLayout(context));
		ViewEffects.setSize(rl_error,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		rl_error.setVisibility(GONE);
		//错误图片
		v_error=new View(context);
		v_error.setId(ViewEffects.nextId());
		v_error.setBackgroundResource(R.drawable.ic_load_error);
		rl_error.addView(v_error);
		ViewEffects.setSize(v_error,dipToPixel(50),dipToPixel(50));
		ViewEffects.getRelativeParams(v_error).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		//错误提示
		textv_error=new TextView(context);
		textv_error.setText("加载失败，点我刷新");
		textv_error.setPadding(dipToPixel(25),dipToPixel(25),dipToPixel(25),dipToPixel(25));
		textv_error.setTextSize(18);
		textv_error.setTextColor(ViewEffects.getColor(context,R.color.textMinor));
		rl_error.addView(textv_error);
		ViewEffects.setSize(textv_error,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewEffects.getRelativeParams(textv_error).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		ViewEffects.getRelativeParams(textv_error).addRule(RelativeLayout.BELOW,v_error.getId());
		// Puts the view through the same reset as an explicit hide before any show method runs.
		hide();
	}

	public int dipToPixel(int dpValue)
	{
		// Converts dp to pixels for this view's context. For example, dipToPixel(100) is the
		// default top padding of every panel.
		return DisplayUtils.dpToPx(dpValue,getContext());
	}

	/** 隐藏加载提示 */
	public void hide()
	{
		rl_load.setVisibility(GONE);
		// Stops the frame animation started by showLoad and puts back the first frame, so the next
		// showLoad starts from the still image.
		ViewEffects.stopAnimation(v_load);
		v_load.setBackgroundResource(R.drawable.ic_load_0);

		rl_null.setVisibility(GONE);
		rl_error.setVisibility(GONE);
		LayoutTools.hide();
	}

	public boolean isShow()
	{
		return LayoutTools.isAttached();
	}

	/** 显示错误提示
	 *  @param paddingTop -1:默认高度，其他值:任意高度
	 */
	public void showError(int paddingTop,final OnLoadErrorListener onLoadErrorListener)
	{
		// When the error panel is already visible nothing changes, including the click listener,
		// so a second call with a different listener keeps the first one.
		if(rl_error.getVisibility() != VISIBLE)
		{
			hide();
			// A negative paddingTop picks 100 dp, and any other value is used as raw pixels. For
			// example, -1 gives dipToPixel(100), 0 gives no gap and 40 gives 40 px.
			rl_error.setPadding(0,(paddingTop < 0) ? dipToPixel(100) : paddingTop,0,0);
			rl_error.setVisibility(VISIBLE);
			
			View.OnClickListener onClickListener=new View.OnClickListener()
													{
														@Override
														public void onClick(View view)
														{
															// onLoadErrorListener must not be null, since a tap
															// calls it directly.
															onLoadErrorListener.onRefresh();
														}
													};
			// Both the icon and the message react to taps.
			v_error.setOnClickListener(onClickListener);
			textv_error.setOnClickListener(onClickListener);
			LayoutTools.show();
		}
	}

	/** 显示加载提示
	 *  @param paddingTop -1:默认高度，其他值:任意高度
	 */
	public void showLoad(int paddingTop)
	{
		if(rl_load.getVisibility() != VISIBLE)
		{
			hide();
			ViewEffects.startFrameAnimation(v_load,Application.drawableIds,50);
			rl_load.setPadding(0,(paddingTop < 0) ? dipToPixel(100) : paddingTop,0,0);
			// The panel fades in over 400 ms after a 200 ms delay, so a hide() within the first
			// 200 ms removes it before any of it is seen.
			rl_load.setAlpha(0);
			rl_load.setVisibility(VISIBLE);
			rl_load.animate().alpha(1).setDuration(400).setStartDelay(200).start();
			LayoutTools.show();
		}
	}

	/** 显示空数据提示
	 * @param paddingTop -1:默认高度，其他值:任意高度
	 * @param text 空数据提示文本
	 */
	public void showNull(int paddingTop,String text)
	{
		// The text is replaced even when the panel is already showing, and null falls back to the
		// default message.
		textv_null.setText((text == null) ? "暂无信息" : text);
		if(rl_null.getVisibility() != VISIBLE)
		{
			hide();
			rl_null.setPadding(0,(paddingTop < 0) ? dipToPixel(100) : paddingTop,0,0);
			rl_null.setVisibility(VISIBLE);
			LayoutTools.show();
		}
	}


	public interface OnLoadErrorListener
	{
		public void onRefresh();
	}

}
