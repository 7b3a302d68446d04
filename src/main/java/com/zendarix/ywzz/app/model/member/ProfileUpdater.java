/*
 * Sends edited profile fields to the member-info update endpoint. When the server answers 0000, it
 * writes them into UserConfig before telling the listener. The stored avatar is the one the server
 * returns, while the other fields are the values passed in. One ApiClient is reused, and updates
 * are ignored while one is running.
 */
package com.zendarix.ywzz.app.model.member;

import breeze.data.KeyValueMap;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ErrorCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUpdater extends ApiRequestGroup {
    private ApiClient request;

    public void updateProfile(final String icon, final String nickname, final String sex, final String mail, final String wxNick, final String qq, final ProfileListener listener) {
        if(request != null && request.isRunning()) return;
        if(request == null) request = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("avatar", icon);
        parameters.put("nickname", nickname);
        parameters.put("", sex);
        parameters.put("email", mail);
        parameters.put("weChat", wxNick);
        parameters.put("qq", qq);

        request.request(ApiUrls.updateMemberInfoUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) {
                if("0000".equals(statusCode[0])) {
                    try {
                        // The avatar is read first, so a missing result or avatar throws and skips
                        // all the local writes below. The listener still reports success, because
                        // that depends only on the status code.
                        UserConfig.setAvatar(body[0].getJSONObject("result").getString("avatar"));
                        UserConfig.setNickName(nickname);
                        // The sex value is kept through setReserved3.
                        UserConfig.setReserved3(sex);
                        UserConfig.setMail(mail);
                        UserConfig.setWeChat(wxNick);
                        UserConfig.setQq(qq);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the local save finished; success here reflects only the
                // status code.
                listener.onResult("0000".equals(statusCode[0]), message[0]);
            }

            @Override
            public boolean onError(int errorCode) {
                return listener.onError(errorCode);
            }
        });
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[]{request};
    }

    public interface ProfileListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }
}
