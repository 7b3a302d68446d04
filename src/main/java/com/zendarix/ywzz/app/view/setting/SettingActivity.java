/*
 * Settings screen with rows for privacy and security, about, cache clearing and logout. initData
 * measures the image download cache on a TaskRunner and posts the size back to the cache label.
 * Clicks open the sub-screens, clear both image cache directories, or log out. Logging out clears
 * the user config and local data, re-registers push, posts "Code_Logout" and finishes.
 */
package com.zendarix.ywzz.app.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.events.EventBus;
import breeze.task.TaskRunner;
import breeze.util.FileUtils;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.tools.LocalDataManager;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

import xgpush.register.PushRegistrar;

public class SettingActivity extends BaseActivity {

	@FieldIndices
	TextView textv_privacy_safety;
	@FieldIndices
	TextView textv_about_us;
	@FieldIndices
	TextView textv_clear_cache;
	@FieldIndices
	TextView textv_cache_size;
	@FieldIndices
	TextView textv_logout;

	private void initData() {
		// Measure cache size off the main thread
		ImageView.initCache(this);
		((new TaskRunner()).setTask(new TaskRunner.Task() {

			@Override
			public void onTask(TaskRunner taskRunner, Object arg) {
				// Whole mebibytes by integer division, so 1,572,864 bytes gives 1 and anything
				// under 1,048,576 bytes shows "0M".
				long size = FileUtils.sizeOf(ImageView.downloadCacheDir) / 1024 / 1024;
				// The text goes back through sendMessage, so onMessage updates the label rather
				// than this task.
				taskRunner.sendMessage(size + "M");
			}
		}).setMessageListener(new TaskRunner.MessageListener() {

			@Override
			public void onMessage(TaskRunner taskRunner, Object arg) {
				textv_cache_size.setText((String) arg);
			}
		})).start();
	}

	private void initView() {
		// After the focus effects, the logout label's grandparent container is hidden when no user
		// is logged in, which removes the whole row.
		ViewEffects.attachFocusEffects(new View[]{textv_privacy_safety, textv_about_us, textv_clear_cache, textv_logout});

		((View) textv_logout.getParent().getParent()).setVisibility(UserConfig.isLoggedIn() ? View.VISIBLE : View.GONE);
	}

	@MethodLabel(label = "textv_privacy_safety, textv_about_us, textv_clear_cache, textv_logout")
	private void onClick(View view) {
		switch (view.getId()) {
			case R.id.textv_privacy_safety:
				// The privacy screen opens only when login() returns false.
				if (!login()) {
					startActivity(PrivacySafetyActivity.class);
				}
				break;
			case R.id.textv_about_us:
				startActivity(AboutUsActivity.class);
				break;
			case R.id.textv_clear_cache:
				// Both the download and disk cache directories are cleared, and the label is set
				// to 0M directly rather than measured again.
				FileUtils.clearDir(ImageView.downloadCacheDir);
				FileUtils.clearDir(ImageView.diskCacheDir);
				textv_cache_size.setText("0M");
				showMessage("缓存已清除。");
				break;
			case R.id.textv_logout:
				// Logout clears the stored user config and local data before the push
				// re-registration and the Code_Logout event, then closes this screen.
				UserConfig.config.clear();

				LocalDataManager.clearAll();

				PushRegistrar.registerWildcard(Application.getInstance(), Application.pushReceiver);
				EventBus.post("Code_Logout");
				finish();
				break;
		}
	}

	@Override
	protected Object getRootView() {
		return R.layout.activity_setting;
	}

	@Override
	protected View getTitleView() {
		TitleView titlev = new TitleView(this);
		titlev.setTitle("设置");
		return titlev;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjector.bindActivity(this);

		initView();
		initData();
	}

}
