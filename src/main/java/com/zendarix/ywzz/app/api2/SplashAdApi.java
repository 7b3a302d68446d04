/*
 * Fetches the launch-screen advertisement: its image URL, whether to show it, and where a tap
 * should lead, given as a jump type and value. The reply is parsed only for the "0000" code, and
 * all values reach the callback in one onResult call. Request errors never reach the callback.
 */
package com.zendarix.ywzz.app.api2;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdApi extends ApiRequestGroup {

	public static interface SplashAdCallback extends ErrorCallback {
		public void onResult(boolean flag, String url, boolean show, String jumpType, String jumpValue, String message);
	}

	private ApiClient adRequest;

	@Override
	public ApiClient[] getRequests() {
		return new ApiClient[] {adRequest};
	}

	public void fetchSplashAd(final SplashAdCallback callback) {
		if (adRequest == null || !adRequest.isRunning()) {
			if (adRequest == null) adRequest = new ApiClient();
			// Caching is switched on for every fetch, unlike the paged list, where only page 1
			// uses it.
			adRequest.setCacheEnabled(true);
			adRequest.request(ApiUrls.startAdUrl, new KeyValueMap(), new ApiClient.ResponseCallback() {
				@Override public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
					// These stay null and show stays false whenever the code is not "0000".
					String imageUrl = null;
					String jumpType = null;
					String jumpValue = null;
					boolean flag = codes[0].equals("0000");
					boolean show = false;
					if (flag) {
						results[0] = results[0].getJSONObject("result");
						imageUrl = results[0].getString("url");
						// "show" must be a numeric string: 1 sets show, any other number
						// leaves it false, and text throws NumberFormatException.
						show = Integer.valueOf(results[0].getString("show")) == 1;
						jumpType = results[0].getString("jumpType");
						jumpValue = results[0].getString("jumpValue");
					}
					callback.onResult(flag, imageUrl, show, jumpType, jumpValue, messages[0]);
				}
				@Override public boolean onError(int errorCode) {
					// The callback's own onError is not consulted; true is always returned to
					// ApiClient.
					return true;
				}
			});
		}
	}

}
