/*
 * Push receiver that forwards each pushed text message's content to one static
 * TextMessageListener. PushRegistrar installs that listener when it registers. The other push
 * events are received and ignored.
 */
package xgpush.receiver;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import xgpush.listener.TextMessageListener;

public class MessageReceiver extends XGPushBaseReceiver {

	/**
	 * Static, so the one listener set by the latest registration serves every receiver instance; a
	 * later setListener replaces it.
	 */
	private static TextMessageListener listener;

	public static void setListener(TextMessageListener listener) {
		MessageReceiver.listener = listener;
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult result) {

	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult result) {

	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage msg) {
		// Messages that arrive before any listener is set are dropped.
		if (listener != null) {
			listener.onMessage(msg.getContent());
		}
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}
}
