/*
 * Keeps the cart entries in a public list and uses three cart endpoints: load, add and remove.
 * Loading merges the server's project list with the existing entries and keeps each entry's check
 * flag. Adding and removing report the result and then post the server's new cart count on the
 * event bus. Each operation has its own ApiClient. A load is ignored while one runs, while add and
 * remove cancel their earlier request and start a fresh client.
 */
package com.zendarix.ywzz.app.model.member;

import java.util.ArrayList;
import java.util.List;

import breeze.events.EventBus;
import breeze.data.KeyValueMap;
import breeze.util.TextUtil;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;
import com.zendarix.ywzz.app.list.ListController;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCart extends ApiRequestGroup {
    private ApiClient loadRequest;
    private ApiClient addRequest;
    private ApiClient removeRequest;

    /**
     * Shared with callers and rebuilt in place on each successful load; add and remove leave it
     * untouched.
     */
    public List<KeyValueMap> items = new ArrayList<>();

    public void loadCart(final CartLoadListener listener) {
        if(loadRequest != null && loadRequest.isRunning()) return;
        if(loadRequest == null) loadRequest = new ApiClient();

        loadRequest.request(ApiUrls.shopcarListUrl, new KeyValueMap(), new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                if("0000".equals(statusCode[0])) {
                    body[0] = body[0].getJSONObject("result");

                    List<KeyValueMap> merged;
                    // Builds the new list from the server's projectList through
                    // ListController.mergeList, passing page 1 and the current items.
                    merged = ListController.mergeList(1, items, TextUtil.jsonArrayToMapList(body[0].getJSONArray("projectList")), "");

                    // carry over the check state of entries that were already loaded
                    for(KeyValueMap item : merged) {
                        // Once every old entry has been matched and removed, the remaining new
                        // entries skip the search.
                        if(items.size() == 0) break;
                        for(KeyValueMap oldItem : items) {
                            if(oldItem.getString("", "").equals(item.getString("", ""))) {
                                item.put("check", oldItem.getBoolean("check", false));
                                // Removing the matched old entry lets it pass its flag to at most
                                // one new entry. Breaking right after the removal stops items from
                                // being iterated after it changes. For example, with old entries A
                                // (checked) and B and new entries B, A, C: B gets B's flag, A gets
                                // true, and C gets no check key.
                                items.remove(oldItem);
                                break;
                            }
                        }
                    }

                    // The matching step may have emptied items only partly, so it is cleared
                    // before the merged list goes in. The same list object is kept for callers.
                    items.clear();
                    items.addAll(merged);
                }
                // Called for every status; on failure items is left as it was.
                listener.onResult("0000".equals(statusCode[0]), message[0]);
            }

            @Override
            public boolean onError(int code) {
                return listener.onError(code);
            }
        });
    }

    public void addToCart(String projectId, int amount, final CartAddListener listener) {
        // Any earlier add client is told to cancel, and a fresh client is built for each add.
        if(addRequest != null) addRequest.cancel();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("projectId", projectId);
        parameters.put("num", String.valueOf(amount));

        addRequest = new ApiClient();
        addRequest.request(ApiUrls.shopcarAddUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                // The listener hears the result before the count event is posted. A missing count
                // throws JSONException only after onResult has run.
                listener.onResult(statusCode[0].equals("0000"), message[0]);
                if(statusCode[0].equals("0000")) {
                    body[0] = body[0].getJSONObject("result");
                    EventBus.postWithData("Code_Business_Refresh_ShoppingCartCount", body[0].getLong("shoppingCartCount"));
                }
            }

            @Override
            public boolean onError(int code) {
                return listener.onError(code);
            }
        });
    }

    public void removeFromCart(String projectIds, final CartRemoveListener listener) {
        // Same cancel-and-replace rule as addToCart.
        if(removeRequest != null) removeRequest.cancel();

        KeyValueMap parameters = new KeyValueMap();
        // projectIds is passed through as one string; its format is up to the caller.
        parameters.put("projectIds", projectIds);

        removeRequest = new ApiClient();
        removeRequest.request(ApiUrls.shopcarDeleteUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                listener.onResult(statusCode[0].equals("0000"), message[0]);
                if(statusCode[0].equals("0000")) {
                    body[0] = body[0].getJSONObject("result");
                    EventBus.postWithData("Code_Business_Refresh_ShoppingCartCount", body[0].getLong("shoppingCartCount"));
                }
            }

            @Override
            public boolean onError(int code) {
                return listener.onError(code);
            }
        });
    }

    @Override
    public ApiClient[] getRequests() {
        // Entries are null for operations never started.
        return new ApiClient[]{loadRequest, addRequest, removeRequest};
    }

    public interface CartLoadListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }

    public interface CartAddListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }

    public interface CartRemoveListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }
}
