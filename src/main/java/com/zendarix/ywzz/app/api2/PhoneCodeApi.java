/*
 * Requests a verification code for a phone number and checks a code the user typed, each under a
 * caller-given scope. The two operations have separate clients, so a send and a check can run at
 * the same time. A second call of the same kind is ignored while its request is running. Both
 * report success only for the "0000" code and pass the server message along.
 */
package com.zendarix.ywzz.app.api2;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONObject;

public class PhoneCodeApi extends ApiRequestGroup {

	public static interface PhoneCodeCallback extends ErrorCallback {
		public void onResult(boolean flag, String message);
	}

	public static long lastRequestTime = 0;

	private ApiClient sendCodeRequest, verifyCodeRequest;

	@Override
	public ApiClient[] getRequests() {
		return new ApiClient[] {sendCodeRequest, verifyCodeRequest};
	}

	public void sendCode(String phone, String scope, final PhoneCodeCallback callback) {
		if (sendCodeRequest == null || !sendCodeRequest.isRunning()) {
			// Unlike verifyCode, this client is created once and reused for every later send.
			if (sendCodeRequest == null) sendCodeRequest = new ApiClient();
			KeyValueMap params = new KeyValueMap();
			params.put("phone", phone);
			params.put("scope", scope);
			sendCodeRequest.request(ApiUrls.captchaSendUrl, params, new ApiClient.ResponseCallback() {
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

	public void verifyCode(String phone, String code, String scope, final PhoneCodeCallback callback) {
		if (verifyCodeRequest == null || !verifyCodeRequest.isRunning()) {
			KeyValueMap params = new KeyValueMap();
			params.put("phone", phone);
			params.put("scope", scope);
			params.put("captcha", code);
			// A new client is made for each accepted check, replacing the previous one in the
			// field and in getRequests.
			verifyCodeRequest = new ApiClient();
			verifyCodeRequest.request(ApiUrls.captchaCheckUrl, params, new ApiClient.ResponseCallback() {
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
