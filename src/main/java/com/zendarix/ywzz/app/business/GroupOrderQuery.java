/*
 * After payment, looks up an order by out_trade_no and turns its result into per-project entries
 * in projects, together with the hasGroup flag and groupId. loadGroupOrders reuses one ApiClient
 * created on first use and skips the call while that client is running; getRequests exposes the
 * client to the ApiRequestGroup base. Results reach a GroupOrderListener, whose onResult reports
 * the "0000" and "9988" codes as separate flags.
 */
package com.zendarix.ywzz.app.business;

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
public class GroupOrderQuery extends ApiRequestGroup{

    public List<KeyValueMap> projects = new ArrayList<>();
    public String groupId = "";
    public boolean hasGroup = false;

    /** 支付完成后 获取订单状态详情 */
    private ApiClient orderRequest;

    public void loadGroupOrders(String outTradeNo, final GroupOrderListener listener){
        if (orderRequest == null || !orderRequest.isRunning()) {
            if (orderRequest == null) {
                orderRequest = new ApiClient();
            }
            KeyValueMap params = new KeyValueMap();
            params.put("out_trade_no", outTradeNo);
            orderRequest.request(ApiUrls.successPayInfoUrl, params, new ApiClient.ResponseCallback() {
                @Override
                public void onSucceed(String[] codes, String[] messages, JSONObject[] data) throws JSONException {
                    if ("0000".equals(codes[0])) {
                        data[0] = data[0].getJSONObject("result");
                        JSONArray array = data[0].getJSONArray("list");
                        List<KeyValueMap> list = new ArrayList<>();
                        // Each list element becomes the map of its "owner" object with projectId
                        // and projectName copied in, so one entry holds both the owner fields and
                        // the project they belong to.
                        for (int i = 0; i < array.length(); i++) {
                            KeyValueMap item = TextUtil.jsonObjectToMap(array.getJSONObject(i).getJSONObject("owner"));
                            item.put("projectId", array.getJSONObject(i).getString("projectId"));
                            item.put("projectName", array.getJSONObject(i).getString("projectName"));
                            list.add(item);
                        }
                        // The new list is built in full before projects is swapped, so a
                        // JSONException partway through leaves the previous projects untouched.
                        projects.clear();
                        projects.addAll(list);
                        // hasGroup is true only for the string "1"; groupId is updated only in
                        // that case and otherwise keeps its earlier value.
                        hasGroup = data[0].getString("hasGroup").equals("1");
                        if (hasGroup) {
                            groupId = data[0].getString("projectId");
                        }
                    }
                    // success is true only for "0000" and overTime only for "9988", so both are
                    // false for any other code.
                    listener.onResult("0000".equals(codes[0]), "9988".equals(codes[0]), messages[0]);
                }

                @Override
                public boolean onError(int errorCode) {
                    return listener.onError(errorCode);
                }
            });
        }
    }



    public interface GroupOrderListener extends  ErrorCallback{
        void onResult(boolean success, boolean overTime, String message);

    }


    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[]{orderRequest};
    }

}
