/*
 * Sends a phone number, new password and captcha to the password-reset endpoint through one
 * reusable ApiClient. It reports success and the server message to a CaptchaLoginCallback. While a
 * request is still running, further calls are ignored and get no callback.
 */
package com.zendarix.ywzz.app.login;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiClient.ResponseCallback;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONObject;

public class CaptchaLoginApi extends ApiRequestGroup {

    private ApiClient client;

    public void resetPassword(final String phone, String password, String captcha, final CaptchaLoginCallback callback) {
        if (client == null || !client.isRunning()) {
            if (client == null) {
                client = new ApiClient();
            }

            KeyValueMap parameters = new KeyValueMap();
            parameters.put("phone", phone);
            parameters.put("password", password);
            parameters.put("captcha", captcha);
            client.request(ApiUrls.resetPwdUrl, parameters, new ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] jsons) {
                    // Success is a first response code of "0000"; no response body is read.
                    callback.onResult("0000".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int code) {
                    // Network errors go straight to the caller's ErrorCallback, and its boolean
                    // result is returned to ApiClient unchanged.
                    return callback.onError(code);
                }
            });
        }
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[] {client};
    }

    public static interface CaptchaLoginCallback extends ErrorCallback {
        public void onResult(boolean succeed, String message);
    }

}
