/*
 * Requests one page from the ticket list endpoint and hands the response to a ListController,
 * which works on the shared items list. One ApiClient is reused, and a page request is dropped
 * while another is running.
 */
package com.zendarix.ywzz.app.model.member;

import java.util.ArrayList;
import java.util.List;

import breeze.data.KeyValueMap;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ListController;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedListLoader extends ApiRequestGroup {
    private ApiClient loader;
    public List<KeyValueMap> items = new ArrayList<>();

    public void loadPage(final int page, final ListController listController) {
        if(loader != null && loader.isRunning()) return;
        if(loader == null) {
            loader = new ApiClient();
        }

        // Runs before the request so the controller can react to the current items before any data
        // arrives.
        listController.showLoadIfEmpty(items);

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("pageNumber", String.valueOf(page));

        // Only page 1 has caching enabled; for example, page 3 passes false.
        loader.setCacheEnabled(page == 1);
        loader.request(ApiUrls.ticketListUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                listController.handleResponse(statusCode[0], body[0], items);
            }

            @Override
            public boolean onError(int errorCode) {
                // On a network error the controller still gets the current items, and true is
                // returned without calling any listener.
                listController.applyRefreshResult(items);
                return true;
            }
        });
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[]{loader};
    }
}
