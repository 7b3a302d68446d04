/*
 * Asks the server for the latest app version and compares its code with the installed one. When
 * the installed code is lower, it starts UpdataTools with the version details and a flag saying
 * whether the update is forced. Otherwise it shows a "no new version" toast, but only if showToast
 * is set. A non-"0000" reply shows the server message as a toast whatever showToast is.
 */
package com.zendarix.ywzz.app.api2;

import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.tools.UpdataTools;

import breeze.data.KeyValueMap;
import breeze.view.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApi extends ApiRequestGroup {

	private ApiClient updateRequest;

	@Override
	public ApiClient[] getRequests() {
		return new ApiClient[] {updateRequest};
	}

	public void checkUpdate(final boolean showToast) {
		if (updateRequest == null || !updateRequest.isRunning()) {
			if (updateRequest == null) updateRequest = new ApiClient();
			updateRequest.request(ApiUrls.appLastVersionUrl, new KeyValueMap(), new ApiClient.ResponseCallback() {

				@Override
				public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
					if (codes[0].equals("0000")) {
						results[0] = results[0].getJSONObject("result");
						String name = results[0].getString("name");
						// Both version fields arrive as strings, and parsing throws
						// NumberFormatException out of onSucceed if either is not numeric.
						int newVersionCode = Integer.valueOf(results[0].getString("ver"));
						int minVersionCode = Integer.valueOf(results[0].getString("minVer"));
						String updateDesc = results[0].getString("info");
						String url = results[0].getString("url");
						String md5 = results[0].getString("md5");
						// Example: installed 5 with ver 7 and minVer 6 starts the update, and
						// because 5 < 6 it is forced. With minVer 5 the update would be optional.
						if (Application.versionCode >= newVersionCode) {
							if (showToast) ToastHelper.show(Application.getInstance(), "没有新版本。");
						} else {
							// 1 forces the update when the installed version is below the minimum
							UpdataTools.start(Application.versionCode < minVersionCode ? 1 : 0, name, String.valueOf(newVersionCode), md5, updateDesc, url);
						}
					} else {
						ToastHelper.show(Application.getInstance(), messages[0]);
					}
				}

				@Override
				public boolean onError(int errorCode) {
					return true;
				}

			});
		}
	}

}
