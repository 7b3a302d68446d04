/*
 * Loads one page of a server list at a time and hands each reply to a ListController, together
 * with the shared items list that the controller works on. A page request made while another is
 * running is dropped rather than queued. Request errors are also routed to the controller, and
 * true is returned to ApiClient.
 */
package com.zendarix.ywzz.app.api2;

import java.util.ArrayList;
import java.util.List;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ListController;

import breeze.data.KeyValueMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedListApi extends ApiRequestGroup {

	private ApiClient request;
	public List<KeyValueMap> items = new ArrayList<KeyValueMap>();
	@Override public ApiClient[] getRequests() {
		return new ApiClient[] {request};
	}

	public void loadPage(int page, final ListController controller) {
		if (request == null || !request.isRunning()) {
			if (request == null) request = new ApiClient();
			controller.showLoadIfEmpty(items);
			KeyValueMap params = new KeyValueMap();
			params.put("pageNumber", String.valueOf(page));
			// Caching is enabled only for page 1. For example, loadPage(2, c) turns it off on the
			// same reused client for that request.
			request.setCacheEnabled(page == 1);
			request.request(ApiUrls.messageListUrl, params, new ApiClient.ResponseCallback() {
				@Override
				public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
					controller.handleResponse(codes[0], results[0], items);
				}
				@Override
				public boolean onError(int errorCode) {
					controller.applyRefreshResult(items);
					return true;
				}
			});
		}
	}

}
