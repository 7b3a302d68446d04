/*
 * Registers this device for push, either under an account or under "*", and routes text messages
 * to the given listener. Both methods share one record of the last registered name and time. A
 * call re-registers only when the name differs or the last success is at least an hour old.
 */
package xgpush.register;

import android.content.Context;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import xgpush.listener.TextMessageListener;
import xgpush.receiver.MessageReceiver;

public class PushRegistrar {

	/**
	 * The last name that registered successfully, shared by both methods, so switching between an
	 * account and "*" always registers again.
	 */
	private static String account = "";
	private static long registeredAt = 0;

	public static void registerAccount(Context context, final String account, TextMessageListener listener) {
		// 1000*60*60 is 3,600,000 ms, one hour. For example, the same account registered 30
		// minutes ago is skipped, and the listener is not replaced.
		if (!PushRegistrar.account.equals(account) || System.currentTimeMillis() - registeredAt >= 1000 * 60 * 60) {
			MessageReceiver.setListener(listener);
			XGPushManager.registerPush(context, account, new XGIOperateCallback() {
				@Override
				public void onSuccess(Object data, int flag) {
					// Updated only on success, so a failed attempt leaves the old values and the
					// next call tries again.
					PushRegistrar.account = account;
					PushRegistrar.registeredAt = System.currentTimeMillis();
				}

				@Override
				public void onFail(Object data, int errCode, String msg) {

				}
			});
		}
	}

	public static void registerWildcard(Context context, TextMessageListener listener) {
		if (!PushRegistrar.account.equals("*") || System.currentTimeMillis() - registeredAt >= 1000 * 60 * 60) {
			MessageReceiver.setListener(listener);
			XGPushManager.registerPush(context, "*", new XGIOperateCallback() {
				@Override
				public void onSuccess(Object data, int flag) {
					PushRegistrar.account = "*";
					PushRegistrar.registeredAt = System.currentTimeMillis();
				}

				@Override
				public void onFail(Object data, int errCode, String msg) {

				}
			});
		}
	}
}
