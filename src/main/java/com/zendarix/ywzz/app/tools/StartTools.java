package com.zendarix.ywzz.app.tools;

import android.os.Bundle;

import breeze.app.Activity;

import com.zendarix.ywzz.app.view.base.WebActivity;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

/**
 * Opens the screen for a jump type and value (banners, the splash ad, messages). Started as an
 * activity by a push notification, with the extras "type" and "value".
 */
public class StartTools extends Activity {

	/**
	 * "business": project page of the id, "merchant": supplier page of the id, "openWindow": web page of the URL.
	 * Other types open nothing.
	 */
	public static void start(Activity activity, String type, String value) {
		Bundle bundle = new Bundle();
		switch (type) {
			case "business":
				bundle.putString("id", value);
				activity.startActivity(BusinessInfoActivity.class, bundle);
				break;
			case "merchant":
				bundle.putString("id", value);
				activity.startActivity(SupplierInfoActivity.class, bundle);
				break;
			case "openWindow":
				bundle.putString("url", value);
				activity.startActivity(WebActivity.class, bundle);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start(this, getIntent().getStringExtra("type"), getIntent().getStringExtra("value"));
		finish();
	}
}
