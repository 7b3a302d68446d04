/*
 * Registers a new account with phone, nickname, password, captcha and invite code. On success it
 * logs the user straight in: it stores the returned session through LoginApi.saveSession,
 * registers for push messages and posts "Code_Login". The result and server message then go to the
 * RegisterCallback. Calls made while a request is running are ignored.
 */
package com.zendarix.ywzz.app.login;

import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiClient.ResponseCallback;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.events.EventBus;
import breeze.data.KeyValueMap;
import xgpush.register.PushRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterApi extends ApiRequestGroup {

    private ApiClient client;

    public void register(final String phone, String nickname, String password, String code, String referral, final RegisterCallback callback) {
        if (client == null || !client.isRunning()) {
            if (client == null) {
                client = new ApiClient();
            }

            KeyValueMap parameters = new KeyValueMap();
            parameters.put("phone", phone);
            parameters.put("nickname", nickname);
            parameters.put("password", password);
            parameters.put("captcha", code);
            // The referral argument is sent under the key "inviteCode", and the code argument
            // under "captcha".
            parameters.put("inviteCode", referral);
            client.request(ApiUrls.registerUrl, parameters, new ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] jsons) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        LoginApi.saveSession(phone, jsons[0].getJSONObject("result"));
                        // Runs after saveSession because it reads the user id stored there.
                        PushRegistrar.registerAccount(Application.getInstance(), UserConfig.getReserved1(), Application.pushReceiver);
                        EventBus.post("Code_Login");
                    }
                    // Reached only if saveSession did not throw; success is a first code of
                    // "0000".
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

    public static interface RegisterCallback extends ErrorCallback {
        public void onResult(boolean succeed, String message);
    }

}
