/*
 * Sends a new password to the update-password endpoint. When the server accepts it, the stored
 * token is replaced with the one returned, and the result goes to a ResetPasswordCallback. Only
 * the password is sent, with no phone or captcha. A call made while a request is running is
 * ignored.
 */
package com.zendarix.ywzz.app.password;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiClient.ResponseCallback;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordApi extends ApiRequestGroup {

    private ApiClient client;

    public void resetPassword(String password, final ResetPasswordCallback callback) {
        if (client == null || !client.isRunning()) {
            if (client == null) {
                client = new ApiClient();
            }

            KeyValueMap parameters = new KeyValueMap();
            parameters.put("password", password);
            client.request(ApiUrls.updatePasswordUrl, parameters, new ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] jsons) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        // The token is replaced only on a "0000" code. A missing result or token
                        // key throws JSONException and skips the callback below.
                        UserConfig.setToken(jsons[0].getJSONObject("result").getString("token"));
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

    public static interface ResetPasswordCallback extends ErrorCallback {
        public void onResult(boolean succeed, String message);
    }

}
