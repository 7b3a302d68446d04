/*
 * Abstract base screen that, in onCreate, locks portrait, sets status bar and background colours,
 * and builds a vertical LinearLayout as content holding an optional title view above an optional
 * body. Subclasses supply both through getTitleView and getRootView, which run inside
 * super.onCreate, so whatever they need must already exist then. It also keeps a lazily created
 * lock-screen loading overlay and a share view that onBackPressed checks before leaving.
 */
package com.zendarix.ywzz.app.view.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import breeze.app.Activity;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.tools.UpdataTools;
import com.zendarix.ywzz.app.view.base.view.LockScreenLoadView;
import com.zendarix.ywzz.app.view.base.view.ShareView;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.app.view.login.LoginActivity;

public abstract class BaseActivity extends Activity
{
	private LockScreenLoadView lslv;
	public  ShareView sharev;
	
	protected LinearLayout ll_root_base;

	/**
	 * Runs at the end of onCreate, with the title added first so it sits above the body.
	 * getRootView may return a layout id as an Integer, which is inflated without a parent, or a
	 * View, which is added as is; null adds nothing.
	 */
	private void init_ll_root_base()
	{
		ll_root_base = new LinearLayout(this);
		ll_root_base.setOrientation(LinearLayout.VERTICAL);
		ll_root_base.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(ll_root_base);
		View titleView = getTitleView();
		if (titleView != null)
		{
			ll_root_base.addView(titleView);
		}
		Object rootView = getRootView();
		if (rootView != null)
		{
			if (rootView instanceof Integer)
			{
				ll_root_base.addView(View.inflate(this, (Integer) rootView, null));
			}
			else
			{
				ll_root_base.addView((View) rootView);
			}
		}
	}

	/**
	 * 获取根视图
	 * 
	 * @return View | int
	 */
	protected abstract Object getRootView();

	protected abstract View getTitleView();

	/**
	 * Returns true when it had to open LoginActivity, so the caller can stop an action that needs
	 * a user; false means someone is already logged in.
	 */
	public static boolean login(Activity activity)
	{
		if (!UserConfig.isLoggedIn())
		{
			activity.startActivity(LoginActivity.class);
			return true;
		}
		return false;
	}

	public boolean login()
	{
		if (!UserConfig.isLoggedIn())
		{
			startActivity(LoginActivity.class);
			return true;
		}
		return false;
	}

	public void showLockScreenLoad()
	{
		showLockScreenLoad(null);
	}
	/**
	 * The overlay is created on first use and reused. text is passed to show; the no-arg overload
	 * passes null.
	 */
	public void showLockScreenLoad(String text){
		if (lslv == null)
		{
			lslv = new LockScreenLoadView(this);
		}
		lslv.show(text);
	}

	public void hideLockScreenLoad()
	{
		if (lslv != null)
		{
			lslv.hide();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (UpdataTools.isForcedUpdata())
		{
			finish();
		}
		orientationPortrait();
		setStatusBarColor(ViewEffects.getColor(BaseActivity.this, R.color.statusBarBackground));
		setBackgroundColor(ViewEffects.getColor(BaseActivity.this, R.color.activityBackground));
		init_ll_root_base();
	}

	@Override
	public void onBackPressed()
	{
		// Opens HomeActivity whenever its Create flag is false, before any of the checks below.
		if(!HomeActivity.Create){
			startActivity(HomeActivity.class);
		}
		// Checks in order: a visible loading overlay swallows the key, an open share view is
		// closed instead, and only then is the keyboard hidden and the activity left.
		if (lslv != null && lslv.isShow())
		{
			// 锁屏加载显示时不响应返回键
		}else if (sharev != null && sharev.isShow())
		{
			sharev.hide();
		}else{
			hideKeyBoard();
			super.onBackPressed();
		}
	}

	@Override
	public void finish()
	{
		// Hiding the keyboard here covers every close that goes through finish.
		hideKeyBoard();
		super.finish();
	}
}
