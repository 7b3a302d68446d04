package com.zendarix.ywzz.app.tools;

import android.content.Context;

import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.config.AppConfig;

/**
 * Run at each start, after the settings are open.
 */
public class ToolsInitializer {

	/**
	 * After an install or upgrade the version is recorded, and an update offer is made afresh.
	 */
	public static void init(Context context) {
		if (AppConfig.getVersionCode() != Application.versionCode) {
			AppConfig.setVersionCode(Application.versionCode);
			AppConfig.setUpdataCode("");
		}
	}
}
