/*
 * Loads home screen data with homeType "2". The first page combines the home sections and the
 * project list in one request, and later pages request only the project list. Project rows are
 * merged into projectItems by the ListController; the banner, tag, hot-project and group lists
 * come from the home response, and the listener is then notified. One public ApiClient, created on
 * first use, prevents overlapping loads and is returned by getRequests.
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

/**
 * 首页数据拉取（homeType 为 2），第一页时同时请求首页数据和项目列表
 */
public class SecondaryHomeLoader extends ApiRequestGroup {

    public List<KeyValueMap> banners = new ArrayList<>();
    public List<KeyValueMap> tags = new ArrayList<>();
    public List<KeyValueMap> hotProjects = new ArrayList<>();
    public List<KeyValueMap> projectGroups = new ArrayList<>();
    public List<KeyValueMap> projectItems = new ArrayList<>();

    public ApiClient request;

    public void loadHome(final int pageNumber, final ListController listController, final SecondaryHomeRefreshListener listener) {
        if (request == null || !request.isRunning()) {

            if (request == null) {
                request = new ApiClient();
            }

            listController.showLoadIfEmpty(projectItems);

            KeyValueMap params = new KeyValueMap();
            params.put("pageNumber", String.valueOf(pageNumber));
            params.put("homeType", "2");
            String[] apiNames;
            KeyValueMap[] requestParams;
            // Putting homeUrl first means page 1 answers arrive as [home, project list], while
            // later pages get only [project list].
            if (pageNumber == 1) {
                KeyValueMap homeParams = new KeyValueMap();
                homeParams.put("homeType", "2");
                apiNames = new String[] { ApiUrls.homeUrl, ApiUrls.projectListUrl };
                requestParams = new KeyValueMap[] { homeParams, params };
            } else {
                apiNames = new String[] { ApiUrls.projectListUrl };
                requestParams = new KeyValueMap[] { params };
            }
            request.setCacheEnabled(pageNumber == 1);
            request.request(apiNames, requestParams, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                    // Example: pageNumber 1 takes codes[1] and data[1]; pageNumber 2 takes
                    // codes[0] and data[0].
                    listController.handleResponse(codes[pageNumber == 1 ? 1 : 0], data[pageNumber == 1 ? 1 : 0], projectItems);
                    if (pageNumber == 1) {
                        // The home response is parsed without checking its code, so a missing
                        // result or list raises JSONException from onSucceed and onRefresh is
                        // skipped.
                        data[0] = data[0].getJSONObject("result");
                        // These assignments swap in new list objects, so code still holding an
                        // earlier list keeps the old entries.
                        banners = TextUtil.jsonArrayToMapList(data[0].getJSONArray("bannerList"));
                        tags = TextUtil.jsonArrayToMapList(data[0].getJSONArray("tagsList"));
                        hotProjects = TextUtil.jsonArrayToMapList(data[0].getJSONArray("projectHotList"));
                        projectGroups = TextUtil.jsonArrayToMapList(data[0].getJSONArray("projectGroupList"));

                        listener.onRefresh();
                    }
                }

                @Override
                public boolean onError(int errorCode) {
                    // An error leaves all lists as they were, and onRefresh does not run.
                    listController.applyRefreshResult(projectItems);
                    return true;
                }
            });

        }

    }

    public interface SecondaryHomeRefreshListener {
        void onRefresh();
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[] { request };
    }

}
