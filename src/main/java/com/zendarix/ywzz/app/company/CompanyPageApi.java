/*
 * Loads one page of a company's project list as a single ApiClient batch, and on page 1 loads the
 * company's details in the same batch. Project rows accumulate in pageItems through the
 * ListController, and details are copied key by key into the public info map that callers read.
 * The CompanyPageCallback hears only page-1 detail outcomes. A call made while a batch is still
 * running is ignored.
 */
package com.zendarix.ywzz.app.company;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiClient.ResponseCallback;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ListController;

import breeze.data.KeyValueMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyPageApi extends ApiRequestGroup{

    public ApiClient client;
    /**
     * Replaced by a new empty map when the detail request fails, so a caller still holding the old
     * reference keeps seeing the old values.
     */
    public KeyValueMap info = new KeyValueMap();
    public List<KeyValueMap> pageItems = new ArrayList<>();

    public void loadCompanyPage(final String memberId, final int page, final ListController listController, final CompanyPageCallback callback) {
        if (client == null || !client.isRunning()) {
            if (client == null) {
                client = new ApiClient();
            }

            // Runs before the request is sent and is given the rows held so far, so the controller
            // can base its loading display on them.
            listController.showLoadIfEmpty(pageItems);

            String[] urls;
            KeyValueMap[] parameters;
            KeyValueMap mainParameters = new KeyValueMap();
            mainParameters.put("pageNumber", String.valueOf(page));
            mainParameters.put("memberId", memberId);
            // The first page also loads the company details, sent ahead of the project list
            if (page == 1) {
                KeyValueMap detailsParameters = new KeyValueMap();
                detailsParameters.put("memberId", memberId);

                urls = new String[] {ApiUrls.businessDetailsUrl, ApiUrls.businessProjectListUrl};
                parameters = new KeyValueMap[] {detailsParameters, mainParameters};
            } else {
                urls = new String[] {ApiUrls.businessProjectListUrl};
                parameters = new KeyValueMap[] {mainParameters};
            }

            // Caching is switched on for page 1 and off for every later page; the switch is set on
            // each call because the same client is reused.
            client.setCacheEnabled(page == 1);
            client.request(urls, parameters, new ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] jsons) throws JSONException {
                    // Responses come back in request order. On page 1 the details are at index 0
                    // and the project list is at index 1; on later pages the list is the only
                    // entry. For example, page 3 passes codes[0] and jsons[0].
                    listController.handleResponse(codes[page == 1 ? 1 : 0], jsons[page == 1 ? 1 : 0], pageItems);

                    if (page == 1) {
                        if (codes[0].equals("0000")) {
                            // Details sit under "result". getString throws JSONException if a
                            // named key is absent, which leaves info partly updated.
                            jsons[0] = jsons[0].getJSONObject("result");

                            String ceoName = jsons[0].getString("corporation");
                            // An empty corporation value stays empty instead of getting the label
                            // prefix.
                            if (!ceoName.equals("")) {
                                ceoName = "法定代表人: " + ceoName;
                            }

                            info.put("avatar", jsons[0].getString("avatar"));
                            info.put("companyName", jsons[0].getString("companyName"));
                            info.put("ceoName", ceoName);
                            info.put("type", jsons[0].getString("companyType"));
                            info.put("date", jsons[0].getString("establishTime"));
                            info.put("industry", jsons[0].getString("industry"));
                            info.put("license", jsons[0].getString("license"));
                            info.put("business", jsons[0].getString("product"));
                            info.put("address", jsons[0].getString("address"));

                            callback.onResult(true, codes[0].equals("9404"), messages[0]);
                        } else {
                            // Runs after handleResponse, so a failed detail request empties the
                            // rows even when the project list itself succeeded.
                            info = new KeyValueMap();
                            pageItems.clear();

                            callback.onResult(false, codes[0].equals("9404"), messages[0]);
                        }
                    }
                }

                @Override
                public boolean onError(int code) {
                    if (page == 1) {
                        // Only page 1 reports to the callback, and it does so with no message.
                        // Every page still lets the controller apply the refresh result.
                        callback.onResult(false, false, null);
                    }
                    listController.applyRefreshResult(pageItems);
                    return true;
                }
            });
        }
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[] {client};
    }

    public static interface CompanyPageCallback {
        public void onResult(boolean succeed, boolean notFound, String message);
    }

}
