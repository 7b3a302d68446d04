/*
 * Full-screen image viewer. getRootView builds a FrameLayout holding a zoomable GalleryView, and
 * initView fills it from the intent's "url" array, the optional "originalUrl" array and
 * "position", which defaults to 0. Long-pressing an image opens an ActionSheet whose single action
 * saves that image and reports the saved path or a failure. Back closes a shown sheet before
 * leaving the screen.
 */
package com.zendarix.ywzz.app.view.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.util.FileUtils;
import breeze.util.ViewEffects;
import breeze.view.ActionSheet;
import breeze.view.GalleryView;
import breeze.view.ImageView;

import com.zendarix.ywzz.app.view.base.view.TitleView;

public class GalleryActivity extends BaseActivity
{
	GalleryView gv;
	FrameLayout fl_root;
	ActionSheet dialogv;
	private String[] url;
	private String[] originalUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		overridePendingTransition();
		super.onCreate(savedInstanceState);

		initView();
	}

	@Override
	protected Object getRootView()
	{
		// Called from BaseActivity.onCreate before initView runs, so gv is assigned here and is
		// ready when initView sets its items.
		fl_root = new FrameLayout(this);

		gv = new GalleryView(this);
		gv.setPeekWidth(dipToPixel(40));
		gv.setPageMargin(dipToPixel(10));
		gv.setZoomable(true);
		fl_root.addView(gv);
		ViewEffects.setSize(gv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return fl_root;
	}

	@Override
	protected View getTitleView()
	{
		TitleView titlev = new TitleView(this);
		titlev.setTitle("查看图片");
		return titlev;
	}

	@Override
	public void onBackPressed()
	{
		if (dialogv == null || !dialogv.isShown())
		{
			super.onBackPressed();
		}
		else
		{
			dialogv.dismiss();
		}
	}

	private void initView()
	{
		dialogv = new ActionSheet(this);
		url = getIntent().getStringArrayExtra("url");
		// Stays null when the extra is absent. When present, it is indexed by the same position as
		// url, so it needs at least as many entries.
		originalUrl = getIntent().hasExtra("originalUrl") ? getIntent().getStringArrayExtra("originalUrl") : null;
		int position = getIntent().getIntExtra("position", 0);
		gv.setItems(url);
		gv.setInitListener(new GalleryView.OnImageInitListener()
		{
			@Override
			public void onInit(breeze.view.ImageView imagev, final int position)
			{
				imagev.setLongClickListener(new ImageView.OnImageLongClickListener()
				{
					@Override
					public boolean onLongClick(breeze.view.ImageView imagev)
					{
						// The sheet is rebuilt on every long press; clearing first keeps repeated
						// presses from stacking duplicate save actions.
						gv.reset();
						dialogv.clearCancelActions();
						dialogv.clearActions();
						dialogv.setTitle(null);
						dialogv.addAction("保存图片", new ThrottledClickListener()
						{
							@Override
							public void onClick(View v, long currTime)
							{
								dialogv.dismiss();
								String downloadPath = breeze.view.ImageView.getDownloadCachePath(url[position]);
								final String originalDownloadPath;
								// The original's cache path is used only if that file is already
								// on disk; otherwise the shown image's cache path is saved. For
								// example, an original that was never downloaded falls back to the
								// displayed url.
								if (originalUrl != null && FileUtils.exists(breeze.view.ImageView.getDownloadCachePath(originalUrl[position])))
								{
									originalDownloadPath = breeze.view.ImageView.getDownloadCachePath(originalUrl[position]);
								}else{
									originalDownloadPath = downloadPath;
								}
								saveImage(originalDownloadPath, new Activity.SaveImageCallback()
								{
									@Override
									public void onSucceed(String savePath)
									{
										showMessage("图片保存至" + savePath);
									}
									
									@Override
									public void onError()
									{
										showMessage("保存图片失败。");
									}
								});
							}
						}).show();
						return true;
					}
				});
			}
		});
		// Jumps to the requested page only after the items are set.
		gv.setCurrentItem(position, false);
	}
}
