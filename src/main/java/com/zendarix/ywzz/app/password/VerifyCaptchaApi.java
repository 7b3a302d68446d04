/*
 * Submits a phone number and captcha to the update-phone endpoint. On success it stores the
 * returned token and makes the phone the account, the profile phone and the last login account,
 * then reports to a VerifyCaptchaCallback. Calls arriving while a request is running are ignored,
 * and network errors pass straight to the callback's onError.
 */
package com.zendarix.ywzz.app.password;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiClient.ResponseCallback;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCaptchaApi extends ApiRequestGroup {

    private ApiClient client;

    public void verifyCaptcha(final String phone, String captcha, final VerifyCaptchaCallback callback) {
        if (client == null || !client.isRunning()) {
            if (client == null) {
                client = new ApiClient();
            }

            KeyValueMap parameters = new KeyValueMap();
            parameters.put("phone", phone);
            parameters.put("captcha", captcha);
            client.request(ApiUrls.updatePhoneUrl, parameters, new ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] jsons) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        // The token is stored first; if reading it throws JSONException, none of
                        // the phone fields below are updated and the callback is skipped.
                        UserConfig.setToken(jsons[0].getJSONObject("result").getString("token"));
                        UserConfig.setAccount(phone);
                        UserConfig.setPhone(phone);
                        // Setting the last login account keeps it matching the new phone, as
                        // saveSession does at login.
                        AppConfig.setLastLoginAccount(phone);
                    }
                    callback.onResult("0000".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int code) {
                    return callback.onError(code);
                }
            });
        }
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[] {client};
    }

    public static interface VerifyCaptchaCallback extends ErrorCallback {
        public void onResult(boolean succeed, String message);
    }

}
