/*
 * Launch entry. When the activity is not its task's root, it only closes; otherwise it opens
 * HomeActivity, logs the stored exception data through CrashHandler, and closes.
 */
package com.zendarix.ywzz.app.view.base;

import android.os.Bundle;

import breeze.app.Activity;
import breeze.app.CrashHandler;

import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.view.home.HomeActivity;

/**
 * 程序入口
 */
public class StartActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		overridePendingTransition();
		super.onCreate(savedInstanceState);

		orientationPortrait();
		
		if (!isTaskRoot())
		{
			finish();
		}
		else
		{
			startActivity(HomeActivity.class);
			CrashHandler.logError("ExceptionData", AppConfig.getExceptionData());
			finish();
		}
	}
}
