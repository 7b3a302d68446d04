/*
 * Pulls the signed-in account's summary from the home-page endpoint and stores the account type
 * and three business order counts in UserConfig. It then posts a refresh event so listeners can
 * redraw. One ApiClient is reused, and a call is dropped while one is in flight. An optional
 * ten-minute throttle is measured from the last successful response.
 */
package com.zendarix.ywzz.app.model.member;

import breeze.events.EventBus;
import breeze.data.KeyValueMap;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.config.UserConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRefresher extends ApiRequestGroup {
    /**
     * Epoch millis of the last response with status 0000. It stays 0 until then, so a throttled
     * call with no earlier success goes through; failed responses never update it.
     */
    private long lastRefreshTime = 0;
    private ApiClient request;

    public void refresh(boolean checkTimeout) {
        // skip when logged out or, if asked, when refreshed within the last ten minutes
        if(!UserConfig.isLoggedIn()
            || (checkTimeout && System.currentTimeMillis() - lastRefreshTime < 10 * 60 * 1000)) return;
        // A call made while the previous request is still running is ignored, not queued.
        if(request != null && request.isRunning()) return;
        if(request == null) request = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        request.request(ApiUrls.homePageUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                if(statusCode[0].equals("0000")) {
                    body[0] = body[0].getJSONObject("result");
                    UserConfig.setAccountType(body[0].getString("accountType"));
                    // The counts arrive as strings and Integer.valueOf parses each one; a
                    // non-numeric value throws NumberFormatException out of the callback before
                    // the timestamp is set.
                    UserConfig.setBusinessWaitPayCount(Integer.valueOf(body[0].getString("waitPay")));
                    UserConfig.setBusinessWaitConfirmCount(Integer.valueOf(body[0].getString("waitComplete")));
                    UserConfig.setBusinessCompleteCount(Integer.valueOf(body[0].getString("complete")));
                    EventBus.post("Code_MyCenter_Refresh");

                    lastRefreshTime = System.currentTimeMillis();
                }
            }

            @Override
            public boolean onError(int errorCode) {
                return true;
            }
        });
    }

    /**
     * Stores the flag and posts the same refresh event as a successful refresh, with no network
     * call.
     */
    public void setMessageRed(boolean messageRed) {
        UserConfig.setMessageRed(messageRed);
        EventBus.post("Code_MyCenter_Refresh");
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[]{request};
    }
}
