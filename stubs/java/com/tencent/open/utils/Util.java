/*
 * Stand-in for the QQ open SDK (not served by any registry): whether the installed QQ can take a
 * share, asked of the package manager.
 */
package com.tencent.open.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {

	public static boolean isMobileQQSupportShare(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
