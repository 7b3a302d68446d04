/*
 * Keeps the locally stored app settings in step with the server and uploads stored exception data.
 * loadConfig sends the stored data version. Only when the reply marks the data as updated does it
 * write each setting into AppConfig and store the new version. reportError posts the stored
 * exception text and sets the uploaded flag on a "0000" reply. Each method reuses its own
 * ApiClient, and a call made while that client is still running is ignored.
 */
package com.zendarix.ywzz.app.api2;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.config.AppConfig;

import breeze.data.KeyValueMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigApi extends ApiRequestGroup {
	/**
	 * One client per operation, created on first use and kept so that getRequests can hand both to
	 * cancelAll; either may still be null there.
	 */
	private ApiClient configRequest, errorRequest;
	@Override public ApiClient[] getRequests() {
		return new ApiClient[] {configRequest, errorRequest};
	}
	public void loadConfig() {
		if (configRequest == null || !configRequest.isRunning()) {
			if (configRequest == null) configRequest = new ApiClient();
			KeyValueMap params = new KeyValueMap();
			// The reply's updated field decides what happens: any value other than "1" leaves
			// every setting unchanged.
			params.put("cdv", AppConfig.getDataVersion());
			configRequest.request(ApiUrls.commonDataUrl, params, new ApiClient.ResponseCallback() {
				@Override
				public void onSucceed(String[] codes, String[] messages, JSONObject[] results) {
					try {
						if ("0000".equals(codes[0])) {
							results[0] = results[0].getJSONObject("result");
							if (results[0].getString("updated").equals("1")) {
								AppConfig.setServiceTelephone(results[0].getString("hotline"));
								AppConfig.setIndustry(results[0].getString("industryList"));
								AppConfig.setHotTag(results[0].getString("hotTagsList"));
								AppConfig.setBankList(results[0].getString("bankList"));
								AppConfig.setEvaluateSalesmanTag(results[0].getString("assessTag"));
								AppConfig.setOfflineTag(results[0].getString("tagsDownList"));
								AppConfig.setOnlineTag(results[0].getString("tagsUpList"));
								AppConfig.setRegAgreementUrl(results[0].getString("register_agreement"));
								AppConfig.setPrivacyAgreementUrl(results[0].getString("privacy_agreement"));
								AppConfig.setDataVersion(results[0].getString("cdv"));
							}
						}
					} catch (JSONException e) {
						// A missing or mistyped key is only logged, and setters already called
						// before it keep their new values. The data version is stored last, so the
						// next load asks for the settings again.
						e.printStackTrace();
					}
				}
				@Override
				public boolean onError(int errorCode) {
					return false;
				}
			});
		}
	}
	public void reportError() {
		// Runs only while the uploaded flag is unset and no upload is in flight. The flag is set
		// only on a "0000" reply, so after a failed upload the next call sends the data again.
		if (!AppConfig.isUploadExceptionData() && (errorRequest == null || !errorRequest.isRunning())) {
			if (errorRequest == null) errorRequest = new ApiClient();
			KeyValueMap params = new KeyValueMap();
			params.put("error", AppConfig.getExceptionData());
			errorRequest.request(ApiUrls.commitAppErrorUrl, params, new ApiClient.ResponseCallback() {
				@Override
				public void onSucceed(String[] codes, String[] messages, JSONObject[] results) {
					if ("0000".equals(codes[0])) {
						AppConfig.setUploadExceptionData(true);
					}
				}
				@Override
				public boolean onError(int errorCode) {
					return false;
				}
			});
		}
	}
}
