/*
 * start() decides whether to offer an update, records the offered version in AppConfig, sets the
 * static forcedUpdata flag and launches this activity with the name, desc and url extras, and
 * onCreate() turns those extras into an ActionSheet. The flag is read again in onCreate() and
 * onBackPressed(). When the update is forced, it removes the sheet's cancel, its "later" action
 * and the Back key.
 */
package com.zendarix.ywzz.app.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.util.ViewEffects;
import breeze.view.ActionSheet;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.config.AppConfig;

/**
 * Forced-update state and the update prompt. After a forced update any BaseActivity screen opened
 * finishes at once, and its prompt cannot be dismissed; an optional one is offered once per version.
 */
public class UpdataTools extends Activity {
	private static boolean forcedUpdata = false;

	public static boolean isForcedUpdata() {
		return forcedUpdata;
	}

	/**
	 * @param force 1 forces the update
	 */
	public static void start(int force, String name, String ver, String md5, String desc, String url) {
		// An optional offer already made for this ver returns early, while a forced one always
		// goes on; ver must not be null, since equals is called on it.
		if (force != 1 && ver.equals(AppConfig.getUpdataCode())) return;
		forcedUpdata = force == 1;
		AppConfig.setUpdataCode(ver);
		Intent intent = new Intent(Application.getInstance(), UpdataTools.class);
		// Needed because the activity is started from the application context, not from another
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("name", name).putExtra("desc", desc).putExtra("url", url);
		Application.getInstance().startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionSheet dialog = new ActionSheet(this);
		dialog.setCancelable(!forcedUpdata);
		dialog.setTitle("发现新版本 " + getIntent().getStringExtra("name")).setMessage(getIntent().getStringExtra("desc"));
		dialog.clearCancelActions();
		if (!forcedUpdata) {
			dialog.addCancelAction("以后再说", ViewEffects.getColor(this, R.color.textHint), new ThrottledClickListener() {
				@Override
				public void onClick(View view, long currTime) {
					finish();
				}
			});
		}
		dialog.addCancelAction("立即更新", new ThrottledClickListener() {
			@Override
			public void onClick(View view, long currTime) {
				// This action does not finish the activity, so a forced prompt is still there
				// after the link is opened.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url"))));
			}
		}).show();
	}

	@Override
	public void onBackPressed() {
		// While forced, Back is swallowed, so the prompt cannot be left that way.
		if (!forcedUpdata) super.onBackPressed();
	}
}
