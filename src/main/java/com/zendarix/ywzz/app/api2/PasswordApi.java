/*
 * Sends a password to the server for verification and reports whether the reply code was "0000",
 * along with the server message. Request errors go to the callback's onError, and its result is
 * returned to ApiClient.
 */
package com.zendarix.ywzz.app.api2;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONObject;

public class PasswordApi extends ApiRequestGroup {

	public static interface PasswordCallback extends ErrorCallback {
		public void onResult(boolean flag, String message);
	}

	private ApiClient request;

	@Override
	public ApiClient[] getRequests() {
		return new ApiClient[] {request};
	}

	public void verifyPassword(String password, final PasswordCallback callback) {
		if (request == null || !request.isRunning()) {
			KeyValueMap params = new KeyValueMap();
			params.put("password", password);
			// A fresh client replaces the field on each accepted call, so getRequests, and through
			// it cancelAll, reaches only the latest one.
			request = new ApiClient();
			request.request(ApiUrls.verifyPasswordUrl, params, new ApiClient.ResponseCallback() {
				@Override
				public void onSucceed(String[] codes, String[] messages, JSONObject[] results) {
					callback.onResult("0000".equals(codes[0]), messages[0]);
				}
				@Override
				public boolean onError(int errorCode) {
					return callback.onError(errorCode);
				}
			});
		}
	}

}
