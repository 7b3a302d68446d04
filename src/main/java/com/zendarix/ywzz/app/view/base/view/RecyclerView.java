/*
 * Adds two list behaviours to breeze.view.RecyclerView: paged load-more with an animated footer,
 * and a pull-to-refresh header driven by a SwipeRefreshView. Paging state lives in Page and
 * PageCount, which only the caller changes. onScrolled calls loadMore when the conditions below
 * hold. loadMore sets LoadMore, shows the spinning footer and calls the listener. The caller then
 * calls hideLoadMore, whose slide-out removes the footer and clears LoadMore, which allows the
 * next load.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.util.DisplayUtils;
import breeze.util.NetworkUtil;
import breeze.util.ViewEffects;
import breeze.view.SwipeRefreshView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;

public class RecyclerView extends breeze.view.RecyclerView
{
	private OnLoadMoreListener OnLoadMoreListener;
	//加载更多
	public static final int LoadCount=20;//默认加载更多个数
	private int Page=1;//当前页数
	private int PageCount=1;//分页页数
	/**
	 * True from loadMore until the hide animation ends, which stops onScrolled from starting a
	 * second load.
	 */
	private boolean LoadMore=false;//是否加载数据
	private View v_load;
	private RelativeLayout rl_load;

	public RecyclerView(Context context)
	{
		super(context);
	}

	public RecyclerView(Context context,AttributeSet attributeSet)
	{
		super(context,attributeSet);
	}

	/** 获取当前页数 */
	public int getPage()
	{
		return Page;
	}

	/** 获取分页页数 */
	public int getPageCount()
	{
		return PageCount;
	}

	/** 隐藏加载更多 */
	public RecyclerView hideLoadMore(final OnHideLoadMoreListener onHideLoadMoreListener)
	{
		if(rl_load != null)
		{
			// The footer slides down 50 dp over 500 ms after a 500 ms delay. It is removed and
			// LoadMore cleared only at the end of the slide, so a new load cannot start during it.
			rl_load.animate()
				.translationY(DisplayUtils.dpToPx(50,getContext()))
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animator)
					{}

					@Override
					public void onAnimationEnd(Animator animator)
					{
						if(onHideLoadMoreListener != null) onHideLoadMoreListener.onHide();
						removeFooter();
						// The listener is cleared before cancel so the spin loop's onAnimationEnd
						// does not start another turn.
						v_load.animate().setListener(null).cancel();
						LoadMore=false;
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{}

					@Override
					public void onAnimationRepeat(Animator animator)
					{}
				})
				.setDuration(500)
				.setStartDelay(500)
				.start();
		}
		return this;
	}

	/** 初始化swipeRefreshView */
	public void initSwipeRefreshView(final SwipeRefreshView srv,final OnSwipeRefreshListener onSwipeRefreshListener)
	{
		final int swipeHeight=DisplayUtils.dpToPx(80,getContext());//下拉高度
		srv.setMaxDuration(400);
		srv.setStartDelay(1000);
		srv.setRefreshPercent(0.8f);//刷新阈值
		srv.setSwipeHeight(swipeHeight);//设置头部高度
		srv.setSwipeListener(new SwipeRefreshView.SwipeRefreshListener()
		{
			// These header views belong to this listener and are separate from the footer fields
			// of the same names. They are created on the first onStart and reused by later swipes.
			RelativeLayout rl_load;//刷新视图
			View v_load;
			TextView textv_load;
			// Set once a refresh starts, so onSwipe no longer overwrites the refreshing label.
			boolean Refresh=false;

			@Override
			public void onStart()
			{
				Refresh=false;
				//初始化刷新视图
				if(rl_load == null) rl_load=new RelativeLayout(getContext());
				if(v_load == null)
				{
					v_load=new View(getContext());
					v_load.setId(ViewEffects.nextId());
					rl_load.addView(v_load);
					ViewEffects.setSize(v_load,DisplayUtils.dpToPx(30,getContext()),DisplayUtils.dpToPx(30,getContext()));
					ViewEffects.setMargins(v_load,(int)(DisplayUtils.getScreenWidth(getContext()) * 0.25f),DisplayUtils.dpToPx(33,getContext()),0,0);
				}
				if(textv_load == null)
				{
					textv_load=new TextView(getContext());
					textv_load.setTextSize(13);
					textv_load.setTextColor(ViewEffects.getColor(getContext(),R.color.textMain));
					rl_load.addView(textv_load);
					ViewEffects.getRelativeParams(textv_load).addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
					ViewEffects.setMargins(textv_load,0,DisplayUtils.dpToPx(39,getContext()),0,0);
				}
				textv_load.setText("下拉刷新");//刷新提示
				
				v_load.setBackgroundResource(R.drawable.ic_load_0);//设置加载图标
				v_load.setVisibility(VISIBLE);
				
				// The header is detached from any earlier parent first, because adding a view that
				// already has a parent throws IllegalStateException.
				if(rl_load.getParent() != null) ((ViewGroup)(rl_load.getParent())).removeView(rl_load);
				rl_load.setVisibility(GONE);
				srv.addView(rl_load);//添加刷新视图到swipeRefreshView头部
				ViewEffects.setSize(rl_load,ViewGroup.LayoutParams.MATCH_PARENT,swipeHeight);
				rl_load.setY(-swipeHeight);
				rl_load.setVisibility(VISIBLE);
			}
			
			@Override
			public void onSwipe(float startProgress,float translation)
			{
				// Uses the same 0.8 that is passed to setRefreshPercent above.
				if(!Refresh) textv_load.setText((startProgress >= 0.8f) ? "释放立即刷新" : "下拉刷新");//刷新提示
				//设置偏移
				rl_load.setY(translation - swipeHeight);
				setY(translation);
			}
			
			@Override
			public void onRefresh()
			{
				Refresh=true;
				textv_load.setText("正在刷新...");
				ViewEffects.startFrameAnimation(v_load,Application.drawableIds,50);//刷新图标动画
				onSwipeRefreshListener.onRefresh();
			}
			
			@Override
			public void onRecycle(boolean succeed)
			{
				v_load.setVisibility(GONE);
				textv_load.setText(succeed ? "刷新成功" : "刷新失败");
			}
			
			@Override
			public void onStop()
			{
				if(rl_load.getParent() != null) ((ViewGroup)(rl_load.getParent())).removeView(rl_load);
				ViewEffects.stopAnimation(v_load);//停止刷新图标动画
			}
		});
	}

	/** 加载更多数据 */
	public RecyclerView loadMore()
	{
		// Without a network nothing happens and LoadMore stays false, so the next qualifying
		// scroll tries again.
		if(NetworkUtil.isNetworkAvailable(getContext()))
		{
			LoadMore=true;
			if(rl_load == null)
			{
				//初始化加载视图
				rl_load=new RelativeLayout(getContext());
				rl_load.setGravity(Gravity.CENTER_HORIZONTAL);
				rl_load.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,DisplayUtils.dpToPx(50,getContext())));
				v_load=new View(getContext());
				v_load.setBackgroundResource(R.drawable.ic_load_more);
				rl_load.addView(v_load);
				ViewEffects.setSize(v_load,DisplayUtils.dpToPx(25,getContext()),DisplayUtils.dpToPx(25,getContext()));
				ViewEffects.setMargins(v_load,0,DisplayUtils.dpToPx(5,getContext()),0,0);
			}
			addFooter(rl_load);//添加加载视图到底部
			v_load.setRotation(0);
			v_load.animate()//加载图标动画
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
			// Cancels a hide slide still pending from an earlier load. Its listener is cleared
			// first so its end callback cannot remove this footer or clear LoadMore.
			rl_load.animate().setListener(null).cancel();
			rl_load.setY(0);
			// The listener is called without a null check, so setOnLoadMoreListener must be called
			// before any direct call to loadMore.
			OnLoadMoreListener.onLoad();
		}
		return this;
	}

	@Override
	public void onScrolled(int x,int y)
	{
		super.onScrolled(x,y);
		//检测是否加载更多
		if(!LoadMore && Count >= LoadCount && Count - Last <= 5 && OnLoadMoreListener != null && Page != PageCount) loadMore();
	}

	/** 设置加载更多监听器 */
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
	{
		OnLoadMoreListener=onLoadMoreListener;
	}

	/** 设置当前页数 */
	public RecyclerView setPage(int page)
	{
		Page=page;
		return this;
	}

	/** 设置分页页数 */
	public RecyclerView setPageCount(int pageCount)
	{
		PageCount=pageCount;
		return this;
	}

	public interface OnHideLoadMoreListener
	{
		public void onHide();
	}

	public interface OnLoadMoreListener
	{
		public void onLoad();
	}

	public interface OnSwipeRefreshListener
	{
		public void onRefresh();
	}
}
