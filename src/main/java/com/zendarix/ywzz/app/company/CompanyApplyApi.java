/*
 * Submits a company application (company name, contact name, phone, type) to the business-settled
 * endpoint through one reusable ApiClient and reports the outcome to a CompanyApplyCallback. A
 * call made while an earlier request is still running is dropped without any callback. getRequests
 * hands the client to the ApiRequestGroup base.
 */
package com.zendarix.ywzz.app.company;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiClient.ResponseCallback;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;

import breeze.data.KeyValueMap;

import org.json.JSONObject;

public class CompanyApplyApi extends ApiRequestGroup {

    /**
     * Created on the first applyCompany call and reused afterwards; until then it is null, so
     * getRequests returns a one-element array holding null.
     */
    private ApiClient client;

    public void applyCompany(String companyName, String contactName, String phone, String type, final CompanyApplyCallback callback) {
        if (client == null || !client.isRunning()) {
            if (client == null) {
                client = new ApiClient();
            }

            KeyValueMap parameters = new KeyValueMap();
            parameters.put("companyName", companyName);
            parameters.put("name", contactName);
            parameters.put("phone", phone);
            parameters.put("type", type);
            client.request(ApiUrls.commitBusinessSettledUrl, parameters, new ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] jsons) {
                    // Success means the first response code equals "0000"; the first message is
                    // passed on in both cases.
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

    public static interface CompanyApplyCallback extends ErrorCallback {
        public void onResult(boolean succeed, String message);
    }

}
