/*
 * Drives the payment flow: loadProjects fetches the chosen projects and any ticket, submitOrder
 * places the order and returns its trade number, and loadOrderDetail reloads a pending order with
 * its amounts and an HTML summary. All three write into the shared public fields, and orders holds
 * whatever loadProjects or loadOrderDetail last loaded successfully. submitOrder and
 * loadOrderDetail share orderRequest, so while one of them runs a call to the other is skipped and
 * its listener is never called. Inventory shortages are both posted on the EventBus and passed to
 * the listener.
 */
package com.zendarix.ywzz.app.business;

import breeze.events.EventBus;
import breeze.data.KeyValueMap;
import breeze.util.TextUtil;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付相关要用到
 */
public class OrderPayment extends ApiRequestGroup{

    /**
     * Filled by loadProjects from projectList or by loadOrderDetail from payInfo; each success
     * clears it first.
     */
    public List<KeyValueMap> orders = new ArrayList<>();

    /**
     * ticketId and ticketWorth are written only when loadProjects sees hasTicket "1", and
     * otherwise keep their earlier values.
     */
    public String ticketId = "";
    public long ticketWorth = 0;
    public long discountValue = 0;
    public String amount = "";
    public String offerAmount = "";
    public long effectiveTime = 0;
    public String orderDetailHtml = "";

    private ApiClient projectRequest;

    /**
     * projectIds and source are sent as given; the listener gets onInventoryCountError on code
     * "9002" and onResult for every other code.
     */
    public void loadProjects(String id, String source, final OrderInventoryListener listener){//商品详情
        if (projectRequest == null || !projectRequest.isRunning()) {
            if (projectRequest == null) {
                projectRequest = new ApiClient();
            }
            KeyValueMap params = new KeyValueMap();
            params.put("projectIds", id);
            params.put("source", source);
            projectRequest.request(ApiUrls.payProjectInfoUrl, params, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        data[0] = data[0].getJSONObject("result");
                        List<KeyValueMap> items = TextUtil.jsonArrayToMapList(data[0].getJSONArray("projectList"));
                        if (data[0].getString("hasTicket").equals("1")) {
                            ticketId = data[0].getJSONObject("ticket").getString("id");
                            // worthF arrives as a string and is parsed with Long.valueOf, so a
                            // non-numeric value throws NumberFormatException out of onSucceed.
                            ticketWorth = Long.valueOf(data[0].getJSONObject("ticket").getString("worthF"));
                        }
                        orders.clear();
                        orders.addAll(items);
                    } else if ("9002".equals(codes[0])) {//库存不足
                        data[0] = data[0].getJSONObject("result");
                        EventBus.postWithData("Code_Business_Group_Inventory_Count_1", TextUtil.arrayToList(data[0].getString("id").split(",")));
                        listener.onInventoryCountError();
                        return;
                    }
                    listener.onResult("0000".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int errorCode) {
                    return listener.onError(errorCode);
                }
            });
        }
    }


    /** 立即支付 */
    public void submitOrder(String projectIds, String nums, String ticketId, String source, final GroupInventoryListener listener){
        if (orderRequest == null || !orderRequest.isRunning()) {
            if (orderRequest == null) {
                orderRequest = new ApiClient();
            }
            KeyValueMap params = new KeyValueMap();
            params.put("projectIds", projectIds);
            params.put("nums", nums);
            params.put("ticketId", ticketId);
            params.put("source", source);
            orderRequest.request(ApiUrls.submitPayProjectUrl, params, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {

                    // outTradeNo stays null unless the code is "0000", so onResult receives null
                    // on any failure.
                    String outTradeNo = null;
                    if ("0000".equals(codes[0])) {
                        outTradeNo = data[0].getString("result");
                    } else if ("9001".equals(codes[0])) {//库存不足
                        List<KeyValueMap> inventoryList = TextUtil.jsonArrayToMapList(data[0].getJSONArray("result"));
                        EventBus.postWithData("Code_Business_Group_Inventory_Count_0", inventoryList);
                        listener.onInventoryCountError(inventoryList);
                        return;
                    }
                    listener.onResult("0000".equals(codes[0]), outTradeNo, messages[0]);
                }

                @Override
                public boolean onError(int errorCode) {
                    return listener.onError(errorCode);
                }
            });
        }
    }


    private ApiClient orderRequest;

    /** 获取待支付订单详情 */
    public void loadOrderDetail(String orderId, final PaymentResultListener listener){
        if (orderRequest == null || !orderRequest.isRunning()) {
            if (orderRequest == null) {
                orderRequest = new ApiClient();
            }
            KeyValueMap params = new KeyValueMap();
            params.put("out_trade_no", orderId);
            orderRequest.request(ApiUrls.reGetPayOrderInfoUrl, params, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        data[0] = data[0].getJSONObject("result");
                        amount = data[0].getString("amount");
                        offerAmount = data[0].getString("offerAmount");
                        // effectiveTime is read as a JSON long, while amount and offerAmount are
                        // kept as strings exactly as sent.
                        effectiveTime = data[0].getLong("effectiveTime");
                        String time = data[0].getString("created");
                        // Builds an HTML fragment of three paragraphs (status, discount, amount
                        // due) followed by the creation time, with the amounts and the time
                        // inserted as received.
                        orderDetailHtml = "<p><font color='#999999'>订单状态:&nbsp</font>待支付</p><p><font color='#999999'>优惠金额:&nbsp</font>" + offerAmount + "</p>" +
                                "<p><font color='#999999'>应付金额:&nbsp</font>" + amount + "</p>" +
                                "<font color='#999999'>创建时间:&nbsp</font>" + time;
                        List<KeyValueMap> orderList = new ArrayList<>();
                        JSONArray array = data[0].getJSONArray("payInfo");
                        // Each payInfo entry nests the project map at project.project;
                        // ordersAmount and num come from the outer project object, and the
                        // business object is stored as a nested map under "supplier".
                        for (int i = 0; i < array.length(); i++) {
                            KeyValueMap item = TextUtil.jsonObjectToMap(array.getJSONObject(i).getJSONObject("project").getJSONObject("project"));
                            item.put("ordersAmount", array.getJSONObject(i).getJSONObject("project").getString("ordersAmount"));
                            item.put("num", array.getJSONObject(i).getJSONObject("project").getString("num"));
                            item.put("supplier", TextUtil.jsonObjectToMap(array.getJSONObject(i).getJSONObject("business")));
                            orderList.add(item);
                        }
                        orders.clear();
                        orders.addAll(orderList);
                    } else if ("9988".equals(codes[0])) {
                        EventBus.postWithData("Code_BusinessOrders_HaveExpired", orderId);//订单超时
                    }
                    listener.onResult("0000".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int errorCode) {
                    return listener.onError(errorCode);
                }
            });
        }
    }

    public interface OrderInventoryListener extends  ErrorCallback{
        void onInventoryCountError();

        void onResult(boolean success, String message);

    }

    public interface GroupInventoryListener extends  ErrorCallback{

        void onInventoryCountError(List<KeyValueMap> inventoryList);

        void onResult(boolean success, String orderId, String message);

    }

    public interface PaymentResultListener extends  ErrorCallback{
        void onResult(boolean success, String message);

    }

    @Override
    public ApiClient[] getRequests() {
        // Either entry is null until the first method that uses it runs.
        return new ApiClient[]{projectRequest, orderRequest};
    }

}
