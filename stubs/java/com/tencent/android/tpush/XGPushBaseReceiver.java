/*
 * Stand-in for the Tencent push SDK (not served by any registry): the app's push receiver. A
 * broadcast sent to it with the extra CONTENT is handed to onTextMessage.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String CONTENT = "content";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(CONTENT)) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(CONTENT)));
		}
	}

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onUnregisterResult(Context context, int errorCode);
}
