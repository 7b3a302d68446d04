/*
 * Fetches share content for an item from the server and wraps it as a ShareUtil.ShareInfo for the
 * caller. Separately, it sends a share-callback request with no parameters. Each operation has its
 * own lazily created client and ignores calls while that client is running. Request errors are not
 * passed on: both onError handlers return true without touching the callback.
 */
package com.zendarix.ywzz.app.api2;

import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONException;
import org.json.JSONObject;

import share.util.ShareUtil;

public class ShareApi extends ApiRequestGroup {

	public static interface ResultCallback extends ErrorCallback {
		public void onResult(boolean flag, String message);
	}

	public static interface ShareCallback extends ErrorCallback {
		public void onResult(boolean flag, ShareUtil.ShareInfo info, String message);
	}

	private ApiClient shareRequest, shareCallbackRequest;

	@Override
	public ApiClient[] getRequests() {
		// Only the fetch client is listed, so cancelAll leaves a running share-callback request
		// alone.
		return new ApiClient[] {shareRequest};
	}

	public void sendShareCallback(final ResultCallback callback) {
		if (shareCallbackRequest == null || !shareCallbackRequest.isRunning()) {
			if (shareCallbackRequest == null) shareCallbackRequest = new ApiClient();
			shareCallbackRequest.request(ApiUrls.shareCallbackUrl, new KeyValueMap(), new ApiClient.ResponseCallback() {
				@Override public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
					callback.onResult("0000".equals(codes[0]), messages[0]);
				}
				@Override public boolean onError(int errorCode) {
					return true;
				}
			});
		}
	}

	public void fetchShare(String type, String id, final ShareCallback callback) {
		if (shareRequest == null || !shareRequest.isRunning()) {
			if (shareRequest == null) shareRequest = new ApiClient();
			KeyValueMap params = new KeyValueMap();
			params.put("type", type);
			params.put("id", id);
			shareRequest.request(ApiUrls.shareUrl, params, new ApiClient.ResponseCallback() {
				@Override public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
					// info stays null for any code other than "0000", so the callback has to check
					// flag before using it.
					ShareUtil.ShareInfo info = null;
					if ("0000".equals(codes[0])) {
						results[0] = results[0].getJSONObject("result");
						final String title = results[0].getString("title");
						final String content = results[0].getString("content");
						final String url = results[0].getString("url");
						final String image = results[0].getString("image");
						// The four strings are captured as finals when the reply is parsed. The
						// app name is read from resources each time getAppName is called rather
						// than stored.
						info = new ShareUtil.ShareInfo() {
							@Override public String getTitle() {return title;}
							@Override public String getSummary() {return content;}
							@Override public String getTargetUrl() {return url;}
							@Override public String getImageUrl() {return image;}
							@Override public int getThumbResId() {return R.drawable.share;}
							@Override public String getAppName() {return ViewEffects.getString(Application.getInstance(), R.string.app_name);}
						};
					}
					callback.onResult("0000".equals(codes[0]), info, messages[0]);
				}
				@Override public boolean onError(int errorCode) {
					return true;
				}
			});
		}
	}

}
