/*
 * Three-page intro. initView adds a RelativeLayout straight into the window's content frame and
 * builds every page up front in an array. A PageView shows the pages through an adapter that
 * attaches and detaches those same views. A "跳过" label at the top right and a button on the last
 * page both call finish, which stores Code through AppConfig.setGuideCode.
 */
package com.zendarix.ywzz.app.view.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.util.ViewEffects;
import breeze.view.ImageView;
import breeze.view.PageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.AppConfig;

public class GuideActivity extends Activity
{
	public static int Code = 1;

	PageView pv;

	TextView textv_skip;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		overridePendingTransition();
		super.onCreate(savedInstanceState);

		orientationPortrait();
		setStatusBarColor(ViewEffects.getColor(GuideActivity.this, R.color.statusBarBackground));
		
		initView();
	}

	private void initView()
	{
		RelativeLayout r = new RelativeLayout(this);
		((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content)).addView(r);
		ViewEffects.setSize(r, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// All three pages are created once and kept here, so paging never rebuilds them.
		final FrameLayout[] flArray = new FrameLayout[3];
		for (int i = 0; i < flArray.length; i++)
		{
			final FrameLayout fl = new FrameLayout(this);
			flArray[i] = fl;
			ImageView imagev = new ImageView(this);
			switch (i)
			{
				case 0:
					fl.addView(imagev);
					imagev.setImageResource(R.drawable.ic_guide_0);
					ViewEffects.getFrameParams(imagev).gravity = Gravity.CENTER;
					break;
				case 1:
					fl.addView(imagev);
					imagev.setImageResource(R.drawable.ic_guide_1);
					ViewEffects.getFrameParams(imagev).gravity = Gravity.CENTER;
					break;
				// The last page wraps its image in a centred 500dp-tall RelativeLayout, so the
				// 177x42dp button can be pinned bottom-centre over the image.
				case 2:
				{
					RelativeLayout rl = new RelativeLayout(this);
					fl.addView(rl);
					ViewEffects.setSize(rl, ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(500));
					ViewEffects.getFrameParams(rl).gravity = Gravity.CENTER;
					rl.addView(imagev);
					imagev.setImageResource(R.drawable.ic_guide_2);
					View v = new View(this);
					v.setBackgroundResource(R.drawable.ic_guide_skip);
					v.setOnClickListener(new ThrottledClickListener()
					{
						@Override
						public void onClick(View v, long currTime)
						{
							finish();
						}
					});
					rl.addView(v);
					ViewEffects.setSize(v, dipToPixel(177), dipToPixel(42));
					ViewEffects.getRelativeParams(v).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					ViewEffects.getRelativeParams(v).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					// Dims the button to half alpha while it has focus and restores full alpha
					// when focus leaves.
					ViewEffects.setOnFocusListener(v, new ViewEffects.FocusListener()
					{
						@Override
						public void onFocused(View v, boolean hasFocus)
						{
							v.setAlpha(hasFocus ? 0.5f : 1f);
						}
					});
					break;
				}
			}
			// Runs after the switch, once each page's image has been added to its parent.
			ViewEffects.setSize(imagev, ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(500));
		}
		
		pv = new PageView(this);
		r.addView(pv);
		ViewEffects.setSize(pv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pv.setAdapter(new PagerAdapter()
		{
			@Override
			public boolean isViewFromObject(View v, Object o)
			{
				// Each page view is its own key, so a view matches only the object returned for it
				// by instantiateItem.
				return v == o;
			}

			@Override
			public int getCount()
			{
				return flArray.length;
			}

			@Override
			public Object instantiateItem(ViewGroup vg, int position)
			{
				// Returns the pre-built page, and destroyItem removes it again, so a revisited
				// page is never attached to two parents.
				vg.addView(flArray[position]);
				return flArray[position];
			}

			@Override
			public void destroyItem(ViewGroup vg, int position, Object o)
			{
				vg.removeView(toView(o));
			}
		});
		
		textv_skip = new TextView(this);
		textv_skip.setText("跳过");
		textv_skip.setTextSize(16);
		textv_skip.setTextColor(Color.WHITE);
		textv_skip.setGravity(Gravity.CENTER);
		textv_skip.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onClick(View v, long currTime)
			{
				finish();
			}
		});
		r.addView(textv_skip);
		ViewEffects.setSize(textv_skip, dipToPixel(60), dipToPixel(25));
		ViewEffects.setRoundedBackground(textv_skip, dipToPixel(4), 0xffbcbcbc);
		ViewEffects.setMargins(textv_skip, 0, dipToPixel(10), dipToPixel(10), 0);
		// The 10dp top and right margins plus ALIGN_PARENT_RIGHT put the label in the top-right
		// corner, above the pager.
		ViewEffects.getRelativeParams(textv_skip).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	}
	
	@Override
	public void finish()
	{
		// Code is stored on every finish, whichever control or path triggered it.
		super.finish();
		AppConfig.setGuideCode(Code);
	}
}
