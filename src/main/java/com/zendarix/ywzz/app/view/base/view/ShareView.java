/*
 * Shows a share sheet over an activity and shares one item, named by a type and an id, to four
 * social targets, or copies its link. show() fetches the share data through ShareApi when the
 * cached data belongs to another type or id, then calls itself again to attach the sheet and slide
 * the five buttons up in turn. Each button click starts its share or copy with the Activity and
 * ShareInfo stored by show(), then hides the sheet. A reported share success sends a callback
 * request through ShareApi. Touching the root outside ll_root also hides the sheet.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.Activity;
import breeze.app.ClipboardHelper;
import breeze.util.DisplayUtils;
import breeze.util.ViewAttacher;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ToastHelper;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.api2.ShareApi;

import share.util.ShareUtil;

public class ShareView
{
	private ShareApi ShareModel=new ShareApi();
	private ViewAttacher LayoutTools=new ViewAttacher();
	/**
	 * Stored by show() for use by the click handlers.
	 */
	private Activity Activity;
	/**
	 * Cached share data for the Type and Id it was fetched with; show() clears it when either
	 * differs.
	 */
	private ShareUtil.ShareInfo ShareInfo;
	private String Type="";
	private String Id="";
	View v_root;
	@FieldIndices
	LinearLayout ll_root;
	@FieldIndices
	TextView textv_hide;
	@FieldIndices
	LinearLayout ll_wechat_moments;
	@FieldIndices
	LinearLayout ll_qzone,ll_qq;
	@FieldIndices
	LinearLayout ll_wechat;
	@FieldIndices
	LinearLayout ll_link;

	public ShareView(Context context)
	{
		v_root=View.inflate(context,R.layout.view_share,null);
		v_root.setOnTouchListener(new View.OnTouchListener()
									{
										@Override
										public boolean onTouch(View view,MotionEvent event)
										{
											hide();
											return true;
										}
									});
		LayoutTools.attachToActivity(context,v_root);
		// The annotated fields are used right after this call and are not assigned anywhere else
		// in this class.
		ViewInjector.bindView(v_root,this,ShareView.class);
		ViewEffects.attachFocusEffects(new View[]{textv_hide});

		//拦截内容区域的触摸，避免触发外层的隐藏
		ll_root.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view,MotionEvent event)
				{
					return true;//消费触摸事件
				}
			});
	}

	/**
	 * The label names the same six views that the switch below handles.
	 */
	@MethodLabel(label="ll_wechat_moments,ll_qzone,ll_qq,ll_wechat,ll_link,textv_hide")
	private void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.ll_wechat_moments:
				ShareUtil.shareToWechatMoments(Activity,ShareInfo,new ShareUtil.ShareListener()
					{
						@Override
						public void onSucceed()
						{
							ShareView.this.onSucceed("wechat_moments");
						}

						@Override
						public void onCancel()
						{}

						@Override
						public void onError()
						{}
					});
				// The sheet hides right after the share starts, and the result arrives later
				// through the listener.
				hide();
				break;
			case R.id.ll_qzone:
				ShareUtil.shareToQzone(Activity,ShareInfo,new ShareUtil.ShareListener()
					{
						@Override
						public void onSucceed()
						{
							ShareView.this.onSucceed("qzone");
						}

						@Override
						public void onCancel()
						{}

						@Override
						public void onError()
						{}
					});
				hide();
				break;
			case R.id.ll_qq:
				ShareUtil.shareToQQ(Activity,ShareInfo,new ShareUtil.ShareListener()
					{
						@Override
						public void onSucceed()
						{
							ShareView.this.onSucceed("qq");
						}

						@Override
						public void onCancel()
						{}

						@Override
						public void onError()
						{}
					});
				hide();
				break;
			case R.id.ll_wechat:
				ShareUtil.shareToWechat(Activity,ShareInfo,new ShareUtil.ShareListener()
					{
						@Override
						public void onSucceed()
						{
							ShareView.this.onSucceed("wechat");
						}

						@Override
						public void onCancel()
						{}

						@Override
						public void onError()
						{}
					});
				hide();
				break;
			case R.id.ll_link:
				// Copying the link sends no share callback, unlike the four share targets.
				ClipboardHelper.copyToClipboard(ShareInfo.getTargetUrl(),Activity);
				hide();
				break;
			case R.id.textv_hide:
				hide();
				break;
		}
	}
	
	private void onSucceed(String type)
	{
		ShareModel.sendShareCallback(new ShareApi.ResultCallback()
			{
				@Override
				public boolean onError(int code)
				{
					return false;
				}
				
				@Override
				public void onResult(boolean succeed,String message)
				{
					// The toast appears only when the share callback request succeeds. A failure shows
					// nothing.
					if(succeed)ToastHelper.show(Application.getInstance(),message);
				}
			});
	}

	/** 隐藏分享提示 */
	public void hide()
	{
		if(LayoutTools.isAttached())
		{
			LayoutTools.hide();
		}
	}

	/** 是否显示 */
	public boolean isShow()
	{
		return LayoutTools.isAttached();
	}

	/** 显示分享提示 */
	public void show(final Activity activity,final String type,final String id)
	{
		// Compares against the last successfully fetched pair. A new pair drops the cache, so the
		// else branch fetches fresh data.
		if(!Type.equals(type) || !Id.equals(id)) ShareInfo=null;
		Activity=activity;
		if(ShareInfo != null)
		{
			// When the sheet is already showing, only the stored activity changes.
			if(!LayoutTools.isAttached())
			{
				LayoutTools.show();
				//动画准备
				int offset=DisplayUtils.dpToPx(133,ll_wechat_moments.getContext());
				ll_wechat_moments.setTranslationY(offset);
				ll_qzone.setTranslationY(offset);
				ll_qq.setTranslationY(offset);
				ll_wechat.setTranslationY(offset);
				ll_link.setTranslationY(offset);
				//开始动画
				ll_wechat_moments.animate().translationY(0).setDuration(400).setStartDelay(100).start();
				ll_qzone.animate().translationY(0).setDuration(400).setStartDelay(200).start();
				ll_qq.animate().translationY(0).setDuration(400).setStartDelay(300).start();
				ll_wechat.animate().translationY(0).setDuration(400).setStartDelay(400).start();
				ll_link.animate().translationY(0).setDuration(400).setStartDelay(500).start();
			}

		}
		else ShareModel.fetchShare(type,id,new ShareApi.ShareCallback()
				{
					@Override
					public boolean onError(int code)
					{
						return true;
					}

					@Override
					public void onResult(boolean succeed,ShareUtil.ShareInfo shareInfo,String message)
					{
						if(succeed)
						{
							ShareInfo=shareInfo;
							Type=type;
							Id=id;
							// The second call finds ShareInfo set and a matching type and id, so
							// it shows the sheet instead of fetching again.
							show(activity,type,id);
						}
						else ToastHelper.show(Application.getInstance(),message);
					}
				});
	}
}
