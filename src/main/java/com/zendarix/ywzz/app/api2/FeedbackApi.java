/*
 * Posts user feedback text to the server through one reused ApiClient and reports the outcome to
 * the caller's callback; a new call is ignored while the previous one is still running.
 */
package com.zendarix.ywzz.app.api2;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackApi extends ApiRequestGroup {

	public static interface FeedbackCallback extends ErrorCallback {
		public void onResult(boolean flag, String message);
	}

	private ApiClient request;

	@Override
	public ApiClient[] getRequests() {
		return new ApiClient[] {request};
	}

	public void sendFeedback(String content, final FeedbackCallback callback) {
		if (request == null || !request.isRunning()) {
			if (request == null) request = new ApiClient();
			KeyValueMap params = new KeyValueMap();
			params.put("content", content);
			request.request(ApiUrls.feedbackUrl, params, new ApiClient.ResponseCallback() {
				@Override
				public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
					// flag is true only for the "0000" code, and the server message is passed
					// either way so the caller can show it.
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
