/*
 * Holds the user's bound bank cards and keeps an empty flag in step with them. Cards are loaded
 * from one endpoint and deleted through another. A successful load also stores the account's real
 * name in UserConfig and copies cardInfo and cardNumber into name and card keys. A successful
 * delete drops the matching cards locally instead of reloading. Each operation has its own lazily
 * created ApiClient and is ignored while its previous request runs.
 */
package com.zendarix.ywzz.app.model.wallet;

import java.util.ArrayList;
import java.util.List;

import breeze.data.KeyValueMap;
import breeze.util.TextUtil;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ErrorCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardList extends ApiRequestGroup {
    private ApiClient loadRequest;
    private ApiClient deleteRequest;

    public List<KeyValueMap> cards = new ArrayList<>();
    /**
     * Starts false, so it says nothing until a load finishes. After that it is true only when
     * cards holds nothing.
     */
    public boolean empty = false;

    public void loadCards(final CardLoadListener listener) {
        if(loadRequest != null && loadRequest.isRunning()) return;
        if(loadRequest == null) loadRequest = new ApiClient();

        loadRequest.request(ApiUrls.bankCardListUrl, new KeyValueMap(), new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                if("0000".equals(statusCode[0])) {
                    body[0] = body[0].getJSONObject("result");
                    UserConfig.setName(body[0].getString("realName"));

                    List<KeyValueMap> loaded = TextUtil.jsonArrayToMapList(body[0].getJSONArray("list"));
                    for(KeyValueMap card : loaded) {
                        // A missing cardInfo or cardNumber becomes an empty string instead of
                        // leaving the key absent.
                        card.put("name", card.getString("cardInfo", ""));
                        card.put("card", card.getString("cardNumber", ""));
                    }
                    // Replaced only on success, and in place, so anyone holding the cards list
                    // sees the new contents.
                    cards.clear();
                    cards.addAll(loaded);
                }
                // Recomputed even on failure, from the cards kept from before.
                empty = cards.size() == 0;
                listener.onResult("0000".equals(statusCode[0]), message[0]);
            }

            @Override
            public boolean onError(int errorCode) {
                return listener.onError(errorCode);
            }
        });
    }

    public void deleteCards(final String ids, final CardDeleteListener listener) {
        if(deleteRequest != null && deleteRequest.isRunning()) return;
        if(deleteRequest == null) deleteRequest = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("", ids);

        deleteRequest.request(ApiUrls.deleteBankUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                if("0000".equals(statusCode[0])) {
                    String[] idList;
                    // ids is treated as comma-separated. For example, "12,15" removes at most one
                    // card matching 12 and one matching 15, and an id with no matching card is
                    // skipped.
                    idList = ids.split(",");

                    for(String id : idList) {
                        for(KeyValueMap card : cards) {
                            if(card.getString("", "").equals(id)) {
                                // The break right after the removal keeps the for-each iterator
                                // from being used after the list changes.
                                cards.remove(card);
                                break;
                            }
                        }
                    }
                    // Updated only on success, since cards changes only then.
                    empty = cards.size() == 0;
                }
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
        return new ApiClient[]{loadRequest, deleteRequest};
    }

    public interface CardLoadListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }

    public interface CardDeleteListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }
}
