/*
 * Loads the favorites list page by page into items through a ListController, and can separately
 * pull the first two entries to put any new ones at the top. loadPage reuses one ApiClient and
 * skips the call while it runs, and getRequests exposes that client. prependNewItems makes a fresh
 * client on each call; that client has no running check and is not returned by getRequests. After
 * each page load, whether it succeeds or fails, the EditVisibilityListener is told whether items
 * is non-empty.
 */
package com.zendarix.ywzz.app.business;

import breeze.data.KeyValueMap;
import breeze.util.TextUtil;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ListController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedList extends ApiRequestGroup {

    public List<KeyValueMap> items = new ArrayList<>();

    private ApiClient request;

    /**
     * pageNumber is sent as text, and only page 1 requests enable caching; parsing the response
     * and merging it into items is left to listController.handleResponse.
     */
    public void loadPage(final int pageNumber, final ListController listController, final EditVisibilityListener listener) {

        if (request == null || !request.isRunning()) {

            if (request == null) {
                request = new ApiClient();
            }

            listController.showLoadIfEmpty(items);

            KeyValueMap params = new KeyValueMap();
            params.put("pageNumber", String.valueOf(pageNumber));
            request.setCacheEnabled(pageNumber == 1);
            request.request(ApiUrls.favoriteListUrl, params, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                    // onShowEdit runs after handleResponse, so it sees the list size after the
                    // merge.
                    listController.handleResponse(codes[0], data[0], items);
                    listener.onShowEdit(items.size() != 0);
                }

                @Override
                public boolean onError(int errorCode) {
                    // On failure applyRefreshResult gets the unchanged items, and edit visibility
                    // is still reported.
                    listController.applyRefreshResult(items);
                    listener.onShowEdit(items.size() != 0);
                    return true;
                }
            });

        }

    }

    /**
     * Requests page 1 with pageSize 2 and adds unseen entries at the top. listener.onRefresh is
     * called only on "0000"; any other code, or an error, changes nothing.
     */
    public void prependNewItems(final RefreshListener listener) {

        ApiClient client = new ApiClient();
        KeyValueMap params = new KeyValueMap();
        params.put("pageNumber", "1");
        params.put("pageSize", "2");
        client.request(ApiUrls.favoriteListUrl, params, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                if (codes[0].equals("0000")) {
                    data[0] = data[0].getJSONObject("result");
                    List<KeyValueMap> news = TextUtil.jsonArrayToMapList(data[0].getJSONArray("list"));
                    // 倒序插入到列表头部，已存在的 id 跳过
                    for (int i = news.size() - 1; i >= 0; --i) {
                        // Example: with news [A, B], B is inserted first and A then lands above
                        // it, giving [A, B, ...] in the server's order.
                        KeyValueMap newItem = news.get(i);
                        boolean isNew = true;
                        for (KeyValueMap item : items) {
                            if (item.getString("id", "").equals(newItem.getString("id", ""))) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            items.add(0, newItem);
                        }
                    }
                    listener.onRefresh();
                }
            }

            @Override
            public boolean onError(int errorCode) {
                return false;
            }
        });

    }

    public interface EditVisibilityListener {
        void onShowEdit(boolean isShow);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[] { request };
    }

}
