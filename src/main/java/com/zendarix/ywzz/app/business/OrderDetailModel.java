/*
 * Fetches one order's details by order id and keeps the parsed reply in the public orderDetail
 * map, which the caller reads once its callback fires. loadOrderDetail reuses one lazily created
 * client, and getRequests hands that client to the request group.
 */
package com.zendarix.ywzz.app.business;

import breeze.data.KeyValueMap;
import breeze.events.EventBus;
import breeze.util.TextUtil;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.list.ErrorCallback;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailModel extends ApiRequestGroup {

    private ApiClient detailRequest;

    public KeyValueMap orderDetail = new KeyValueMap();

    public interface OrderDetailCallback extends ErrorCallback{
        void onResult(final boolean result, final String message);
    }
    public void loadOrderDetail(final String ordersId, final OrderDetailCallback callback){
        // A request goes out only when the client does not exist yet or isRunning() reports false.
        // A call made while one is running is dropped, and its callback never fires.
        if(detailRequest == null || !detailRequest.isRunning()){
            if(detailRequest == null) detailRequest = new ApiClient();
            KeyValueMap parameters = new KeyValueMap();
            parameters.put("ordersId", ordersId);
            detailRequest.request(ApiUrls.orderDetailsUrl, parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                    // Only code "0000" replaces orderDetail, using the reply's "result" object.
                    // Any other code keeps the previous map, and "9988" also posts the order id
                    // before the callback runs.
                    if("0000".equals(codes[0])){
                        results[0] = results[0].getJSONObject("result");
                        orderDetail = TextUtil.jsonObjectToMap(results[0]);
                    }else if("9988".equals(codes[0])){
                        EventBus.postWithData("Code_BusinessOrders_HaveExpired", ordersId);
                    }
                    callback.onResult("0000".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int error) {
                    return callback.onError(error);
                }
            });
        }
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[]{detailRequest};
    }

}
