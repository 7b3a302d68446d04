/*
 * Logs a user in with phone and password. On success it stores the returned session in UserConfig
 * and AppConfig, registers the user id for push messages and posts a "Code_Login" event, and only
 * then tells the LoginCallback. saveSession is static, so RegisterApi stores its sign-up result
 * the same way. A call made while a request is running is ignored.
 */
package com.zendarix.ywzz.app.login;

import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiClient.ResponseCallback;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.events.EventBus;
import breeze.data.KeyValueMap;
import xgpush.register.PushRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginApi extends ApiRequestGroup {

    private ApiClient client;

    /**
     * The phone argument, not the session's phone field, becomes the account and the last login
     * account. getString throws JSONException on a missing key, and any fields written before it
     * stay written.
     */
    public static void saveSession(String phone, JSONObject session) throws JSONException {
        AppConfig.setLastLoginAccount(phone);

        UserConfig.setAccount(phone);
        UserConfig.setPhone(session.getString("phone"));
        UserConfig.setReserved1(session.getString("id"));
        // Reserved2 receives the same id as Reserved1, turned into a string by concatenation.
        UserConfig.setReserved2("" + session.getString("id"));
        UserConfig.setToken(session.getString("token"));
        UserConfig.setAvatar(session.getString("avatar"));
        UserConfig.setNickName(session.getString("nickname"));
        UserConfig.setReserved3(session.getString("sex"));
        UserConfig.setMail(session.getString("email"));
        UserConfig.setWeChat(session.getString("weChat"));
        UserConfig.setQq(session.getString("qq"));
        UserConfig.setAccountType(session.getString("accountType"));
    }

    public void login(final String phone, String password, final LoginCallback callback) {
        if (client == null || !client.isRunning()) {
            if (client == null) {
                client = new ApiClient();
            }

            KeyValueMap parameters = new KeyValueMap();
            parameters.put("phone", phone);
            parameters.put("password", password);
            client.request(ApiUrls.loginUrl, parameters, new ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] jsons) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        saveSession(phone, jsons[0].getJSONObject("result"));
                        // Must follow saveSession, since the push registration reads the user id
                        // that saveSession just stored in Reserved1.
                        PushRegistrar.registerAccount(Application.getInstance(), UserConfig.getReserved1(), Application.pushReceiver);
                        EventBus.post("Code_Login");
                    }
                    // If saveSession throws a JSONException, it propagates out of onSucceed and
                    // this line is not reached.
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

    public static interface LoginCallback extends ErrorCallback {
        public void onResult(boolean succeed, String message);
    }

}
