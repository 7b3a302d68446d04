/*
 * Shows the about screen: a version label built from the app name and Application.appVersion, plus
 * two rows, one asking the update API to check for updates and one opening a web page. onCreate
 * binds the views, then adds focus effects and fills the label.
 */
package com.zendarix.ywzz.app.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.WebActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class AboutUsActivity extends BaseActivity {

	@FieldIndices
	TextView textv_update;
	@FieldIndices
	TextView textv_about_us;
	@FieldIndices
	TextView textv_version_name;

	private void initData() {
		// The label reads app name, a space, then the version, so a version of 2.1 gives the name
		// followed by " 2.1".
		textv_version_name.setText(ViewEffects.getString(this, R.string.app_name) + " " + Application.appVersion);
	}

	private void initView() {
		ViewEffects.attachFocusEffects(new View[]{textv_update, textv_about_us});
	}

	@MethodLabel(label = "textv_update, textv_about_us")
	private void onClick(View view) {
		switch (view.getId()) {
			case R.id.textv_update:
				Application.updateApi.checkUpdate(true);
				break;
			case R.id.textv_about_us: {
				Bundle bundle = new Bundle();
				// WebActivity receives the page under the key "url"; a relative file name is
				// passed here.
				bundle.putString("url", "about_us.html");
				startActivity(WebActivity.class, bundle);
			}
				break;
		}
	}


	@Override
	protected Object getRootView() {
		return R.layout.activity_about_us;
	}

	@Override
	protected View getTitleView() {
		TitleView titlev = new TitleView(this);
		titlev.setTitle("关于我们");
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
