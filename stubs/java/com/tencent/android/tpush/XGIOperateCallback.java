/*
 * Stand-in for the Tencent push SDK (not served by any registry): the callback through which
 * XGPushManager answers a registration.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
