/*
 * Loads a paged project list filtered by tag, hot flag and home type into products through a
 * ListController, and keeps the accountType from each successful response. One ApiClient, created
 * on first use, is reused; calls are skipped while it runs, and it is exposed through getRequests.
 */
package com.zendarix.ywzz.app.business;

import breeze.data.KeyValueMap;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ListController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签信息
 */
public class TagProductList extends ApiRequestGroup {

    public List<KeyValueMap> products = new ArrayList<>();
    private ApiClient request;
    /**
     * Stays "1" until a "0000" response supplies result.accountType.
     */
    public String accountType = "1";

    public void loadTagProducts(final int pageNumber, final String tagsId, final String isHot, String homeType, final ListController listController) {

        if (request == null || !request.isRunning()) {
            if (request == null) {
                request = new ApiClient();
            }
            listController.showLoadIfEmpty(products);
            // 接口的 homeType 取值与传入的相反
            switch (homeType) {
                // Example: "1" is sent as "2" and "2" as "1"; any other value is sent unchanged.
                case "1":
                    homeType = "2";
                    break;
                case "2":
                    homeType = "1";
                    break;
            }

            KeyValueMap params = new KeyValueMap();
            params.put("pageNumber", String.valueOf(pageNumber));
            params.put("tagsId", tagsId);
            params.put("isHot", isHot);
            params.put("homeType", homeType);

            // Only page 1 enables caching.
            request.setCacheEnabled(pageNumber == 1);
            request.request(ApiUrls.projectListUrl, params, new ApiClient.ResponseCallback() {

                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        // accountType is updated before handleResponse, so it already holds the
                        // new value when the list is merged.
                        accountType = data[0].getJSONObject("result").getString("accountType");
                    }
                    listController.handleResponse(codes[0], data[0], products);
                }

                @Override
                public boolean onError(int errorCode) {
                    // An error leaves products as it was and hands it to applyRefreshResult.
                    listController.applyRefreshResult(products);
                    return true;
                }

            });
        }

    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[] { request };
    }

}
