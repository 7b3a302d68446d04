/*
 * Fetches the category list from the server into the public categories list and reports the
 * outcome to a CategoryListCallback. One ApiClient is created on first use and reused after that.
 * loadCategories does nothing while that client is still running, and getRequests hands the client
 * to the ApiRequestGroup base.
 */
package com.zendarix.ywzz.app.business;

import breeze.data.KeyValueMap;
import breeze.util.TextUtil;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryList extends ApiRequestGroup {

    public List<KeyValueMap> categories = new ArrayList<>();

    private ApiClient request;

    public void loadCategories(final CategoryListCallback listener) {
        // A call made while the previous request is still running is dropped, and its listener is
        // never called.
        if (request == null || !request.isRunning()) {
            if (request == null) {
                request = new ApiClient();
            }
            request.setCacheEnabled(true);
            request.request(ApiUrls.exampleListUrl, new KeyValueMap(), new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                    // Only a "0000" code replaces the categories; on any other code the old list
                    // is kept and the listener gets success false with the server message.
                    if ("0000".equals(codes[0])) {
                        data[0] = data[0].getJSONObject("result");
                        categories.clear();
                        categories.addAll(TextUtil.jsonArrayToMapList(data[0].getJSONArray("list")));
                    }
                    listener.onResult("0000".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int errorCode) {
                    return listener.onError(errorCode);
                }
            });
        }
    }

    public interface CategoryListCallback extends ErrorCallback {
        void onResult(boolean success, String message);
    }

    @Override
    public ApiClient[] getRequests() {
        // The single entry is null until loadCategories first runs.
        return new ApiClient[] { request };
    }

}
