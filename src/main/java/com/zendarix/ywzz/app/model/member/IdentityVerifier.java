/*
 * Sends identity data (front and back image values, real name, ID number) to the member auth
 * endpoint and reports the outcome with the server's message to the caller's listener. One
 * ApiClient is created lazily and reused, and a new submission is ignored while the previous one
 * is running.
 */
package com.zendarix.ywzz.app.model.member;

import breeze.data.KeyValueMap;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityVerifier extends ApiRequestGroup {
    private ApiClient request;

    public void submitVerification(String front, String back, String name, String idno, final IdentityListener listener) {
        if(request != null && request.isRunning()) return;
        if(request == null) request = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("positive", front);
        parameters.put("negative", back);
        parameters.put("realName", name);
        parameters.put("idNumber", idno);
        // authType is always sent as 1 by this method.
        parameters.put("authType", "1");

        request.request(ApiUrls.memberAuthUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                // Success means status 0000; any other code still reaches onResult, with the
                // server's message.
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

    public interface IdentityListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }
}
