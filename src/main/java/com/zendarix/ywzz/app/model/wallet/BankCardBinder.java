/*
 * Binds a bank card by sending the card number, bank id, province and city to the add-bank
 * endpoint. It reports success (status 0000) and the server message to the listener. A single
 * ApiClient is reused, and a new call is ignored while the previous one is running. No card list
 * is refreshed here.
 */
package com.zendarix.ywzz.app.model.wallet;

import breeze.data.KeyValueMap;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;

import org.json.JSONObject;

public class BankCardBinder extends ApiRequestGroup {
    private ApiClient request;

    public void bindCard(String cardNumber, String bankId, String province, String city, final BindCardListener listener) {
        if(request != null && request.isRunning()) return;
        if(request == null) request = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("cardNumber", cardNumber);
        parameters.put("bankId", bankId);
        parameters.put("province", province);
        parameters.put("city", city);

        request.request(ApiUrls.addBankUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) {
                listener.onResult("0000".equals(statusCode[0]), message[0]);
            }

            @Override
            public boolean onError(int errorCode) {
                // Error handling is left to the listener, and its return value goes back to the
                // client.
                return listener.onError(errorCode);
            }
        });
    }

    @Override
    public ApiClient[] getRequests() {
        return new ApiClient[]{request};
    }

    public interface BindCardListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }
}
