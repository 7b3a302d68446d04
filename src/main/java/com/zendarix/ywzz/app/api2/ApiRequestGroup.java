package com.zendarix.ywzz.app.api2;

import com.zendarix.ywzz.app.api.ApiClient;

/**
 * Subclasses list their clients in getRequests, and null entries stand for requests never started.
 */
public abstract class ApiRequestGroup {
	public abstract ApiClient[] getRequests();
	// Cancels every request of this group.
	public void cancelAll() {
		for (ApiClient request: getRequests()) {
			if (request != null) request.cancel();
		}
	}
}
