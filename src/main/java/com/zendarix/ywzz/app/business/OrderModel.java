/*
 * Sends the order-list, complete, cancel and pay-result requests and turns their replies into list
 * updates, stored counters and bus events. Each action owns one lazily created client that is
 * reused across calls. A new call is skipped while that action's own client reports running, so
 * different actions can overlap but one action cannot overlap itself. The list path feeds replies
 * into the shared orders list through a ListController. The other paths pass the caller a result
 * that is true only for code "0000". getRequests returns all four clients, with null for any never
 * used.
 */
package com.zendarix.ywzz.app.business;

import breeze.data.KeyValueMap;
import breeze.events.EventBus;

import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.list.ErrorCallback;
import com.zendarix.ywzz.app.list.ListController;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderModel extends ApiRequestGroup{

    private ApiClient listRequest;
    private ApiClient completeRequest;
    private ApiClient cancelRequest;
    private ApiClient payQueryRequest;

    /**
     * The ListController fills and refreshes this list from list replies. The same list object is
     * passed to the controller before loading, on success and on error.
     */
    public List<KeyValueMap> orders = new ArrayList<KeyValueMap>();

    public void loadOrders(int page, final int status, ListController controller){
        if(listRequest == null || !listRequest.isRunning()){
            if(listRequest == null) listRequest = new ApiClient();
            // The controller is shown the list as it stands, possibly empty, before the request is
            // sent.
            controller.showLoadIfEmpty(orders);
            KeyValueMap p = new KeyValueMap();
            p.put("pageNumber", String.valueOf(page));
            // Only statuses 1, 2 and 4 add a "status" parameter. Any other value, such as 0, asks
            // for the list with only the page number.
            switch (status){
                case 1: p.put("status", "1"); break;
                case 2: p.put("status", "2"); break;
                case 4: p.put("status", "4"); break;
            }
            // Caching is turned on for page 1 only. For page 3, for example,
            // setCacheEnabled(false) is applied before the request.
            listRequest.setCacheEnabled(page == 1);
            listRequest.request(ApiUrls.orderListUrl, p, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                    // The controller handles the reply before the count is read. The count comes
                    // from result.totalRow, and org.json throws JSONException if that field is
                    // missing.
                    controller.handleResponse(codes[0], results[0], orders);
                    // Counters are written only when isSyncing() reports false. Status 2 with
                    // totalRow 7 stores 7 as the wait-confirm count. A status outside 1, 2 and 4
                    // stores nothing but still posts the refresh event.
                    if(!listRequest.isSyncing()){
                        int count = results[0].getJSONObject("result").getInt("totalRow");
                        switch (status){
                            case 1: UserConfig.setBusinessWaitPayCount(count); break;
                            case 2: UserConfig.setBusinessWaitConfirmCount(count); break;
                            case 4: UserConfig.setBusinessCompleteCount(count); break;
                        }
                        EventBus.post("Code_BusinessOrders_Refresh_Count");
                    }
                }
                @Override
                public boolean onError(int error) {
                    // The error code is not passed on. The controller gets the unchanged list, and
                    // true is returned to the client.
                    controller.applyRefreshResult(orders);
                    return true;
                }
            });
        }
    }

    public interface CompleteCallback extends ErrorCallback{
        void onResult(final boolean result, final String message);
    }
    public void completeOrder(final String ordersId, final CompleteCallback callback){
        if(completeRequest == null || !completeRequest.isRunning()){
            if(completeRequest == null) completeRequest = new ApiClient();
            KeyValueMap p = new KeyValueMap();
            p.put("ordersId", ordersId);
            completeRequest.request(ApiUrls.orderCompleteUrl, p, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                    // On code "0000" the completed order id is posted on the bus before the
                    // caller's callback runs.
                    if("0000".equals(codes[0])){
                        EventBus.postWithData("Code_BusinessOrders_Complete", ordersId);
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

    public interface PayQueryCallback extends ErrorCallback{
        void onResult(final boolean result, final String payResult, final String message);
    }
    public void queryPayResult(final String outTradeNo, final PayQueryCallback callback){
        if(payQueryRequest == null || !payQueryRequest.isRunning()){
            if(payQueryRequest == null) payQueryRequest = new ApiClient();
            KeyValueMap parameters = new KeyValueMap();
            parameters.put("out_trade_no", outTradeNo);
            payQueryRequest.request(ApiUrls.reGetPayInfoUrl, parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                    // payResult stays null unless the code is "0000", so callers get null whenever
                    // result is false. Code "9988" also posts the trade number on the bus.
                    String payResult = null;
                    if("0000".equals(codes[0])){
                        payResult = results[0].getString("result");
                    }else if("9988".equals(codes[0])){
                        EventBus.postWithData("Code_BusinessOrders_HaveExpired", outTradeNo);
                    }
                    callback.onResult("0000".equals(codes[0]), payResult, messages[0]);
                }
                @Override
                public boolean onError(int error) {
                    return callback.onError(error);
                }
            });
        }
    }

    public interface CancelCallback extends ErrorCallback{
        void onResult(final boolean result, final String message);
    }
    public void cancelOrder(final String ordersId, final String cancelType, final CancelCallback callback){
        if(cancelRequest == null || !cancelRequest.isRunning()){
            if(cancelRequest == null) cancelRequest = new ApiClient();
            KeyValueMap parameters = new KeyValueMap();
            String url = "";
            // Types "1" and "2" send the id as out_trade_no to the cancel and delete URLs. Type
            // "3" sends it as id to the group-fail delete URL. All three share cancelRequest, so
            // while one cancel is running a call of any type is skipped.
            switch (cancelType){
                case "1": parameters.put("out_trade_no", ordersId); url = ApiUrls.orderCancelUrl; break;
                case "2": parameters.put("out_trade_no", ordersId); url = ApiUrls.orderDeleteUrl; break;
                case "3": parameters.put("id", ordersId); url = ApiUrls.deleteGroupFailUrl; break;
            }
            cancelRequest.request(url, parameters, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] results) throws JSONException {
                    // The id is posted on the bus only for code "0000", and always before the
                    // callback.
                    if("0000".equals(codes[0])){
                        EventBus.postWithData("Code_BusinessOrders_Cancel", ordersId);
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
        return new ApiClient[]{listRequest, completeRequest, cancelRequest, payQueryRequest};
    }

}
