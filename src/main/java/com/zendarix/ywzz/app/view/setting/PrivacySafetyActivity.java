/*
 * Lists two security rows, change phone and change password, each opening
 * SetPhoneOrPasswordActivity with an int under "mode" that picks which flow that screen runs.
 * onCreate only binds the views and adds focus effects.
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
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class PrivacySafetyActivity extends BaseActivity {

	@FieldIndices
	TextView textv_set_phone;
	@FieldIndices
	TextView textv_set_password;
	
	private void initView() {
		ViewEffects.attachFocusEffects(new View[]{textv_set_phone, textv_set_password});
	}

	@MethodLabel(label = "textv_set_phone, textv_set_password")
	private void onClick(View view) {
		// One bundle serves both cases; the "mode" key must match what SetPhoneOrPasswordActivity
		// reads in onCreate, where a missing value falls back to Mode_Phone.
		Bundle bundle = new Bundle();
		switch (view.getId()) {
		case R.id.textv_set_phone:
			bundle.putInt("mode", SetPhoneOrPasswordActivity.Mode_Phone);
			startActivity(SetPhoneOrPasswordActivity.class, bundle);
			break;
		case R.id.textv_set_password:
			bundle.putInt("mode", SetPhoneOrPasswordActivity.Mode_Password);
			startActivity(SetPhoneOrPasswordActivity.class, bundle);
			break;
		// Any other clicked id opens nothing.
		default:
			break;
		}
	}

	@Override
	protected Object getRootView() {
		return R.layout.activity_privacy_safety;
	}

	@Override
	protected View getTitleView() {
		TitleView titlev = new TitleView(this);
		titlev.setTitle("安全隐私");
		return titlev;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjector.bindActivity(this);

		initView();

	}

}
