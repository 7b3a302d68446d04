/*
 * Stand-in for the Tencent push SDK (not served by any registry). There is no push service here:
 * registering binds the account on this device at once and answers with a token made from the
 * package and the account.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {

	public static void registerPush(Context context, String account, XGIOperateCallback callback) {
		if (context == null || account == null) {
			callback.onFail(null, -1, "no context or account");
		} else {
			callback.onSuccess(UUID.nameUUIDFromBytes((context.getPackageName() + "/" + account).getBytes()).toString(), 0);
		}
	}
}
