/*
 * Groups the wallet's network operations: paged bill history, balance with withdrawal card info,
 * withdrawals, recharges and bill payments. Each has its own lazily created ApiClient, and a call
 * is ignored only while the same kind of request is running, so different operations may overlap.
 * Recharge and payment turn a successful response into an order string for onAlipay or a PayReq
 * for onWechat, chosen by payMethod "1" or "2". Bills are kept in a shared list that a
 * ListController works on.
 */
package com.zendarix.ywzz.app.model.wallet;

import java.util.ArrayList;
import java.util.List;

import breeze.data.KeyValueMap;
import com.zendarix.ywzz.app.api.ApiClient;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.api2.ApiRequestGroup;
import com.zendarix.ywzz.app.list.ErrorCallback;
import com.zendarix.ywzz.app.list.ListController;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet extends ApiRequestGroup {
    private ApiClient billRequest;
    private ApiClient accountRequest;
    private ApiClient rechargeRequest;
    private ApiClient withdrawRequest;
    private ApiClient paymentRequest;

    /**
     * Passed to the ListController on every bill load, response and error.
     */
    public List<KeyValueMap> bills = new ArrayList<>();

    public void loadBills(final int page, final ListController listController, final AccountInfoListener listener) {
        if(billRequest != null && billRequest.isRunning()) return;
        if(billRequest == null) {
            billRequest = new ApiClient();
        }

        // Runs before the request so the controller can react to the current bills before any data
        // arrives.
        listController.showLoadIfEmpty(bills);

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("pageNumber", String.valueOf(page));

        billRequest.request(ApiUrls.tradeListUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                // The controller gets the raw response first. Only then, on 0000, is the account
                // summary read from result, so a parse error there comes after the list is
                // handled.
                listController.handleResponse(statusCode[0], body[0], bills);
                if("0000".equals(statusCode[0])) {
                    body[0] = body[0].getJSONObject("result");
                    // balance, withdrawLimit and accountAuth are passed on as strings without
                    // parsing.
                    listener.onResult(body[0].getString("balance"), body[0].getString("withdrawLimit"), body[0].getString("accountAuth"));
                }
            }

            @Override
            public boolean onError(int errorCode) {
                // On error the controller is told to finish with the current bills and true is
                // returned; the AccountInfoListener is not called.
                listController.applyRefreshResult(bills);
                return true;
            }
        });
    }

    public void loadBalance(final BalanceListener listener) {
        if(accountRequest != null && accountRequest.isRunning()) return;
        if(accountRequest == null) accountRequest = new ApiClient();

        accountRequest.request(ApiUrls.withdrawInfoUrl, new KeyValueMap(), new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                // These stay null unless the status is 0000, so the listener gets nulls for any
                // other code.
                String balance = null, name = null, card = null, icon = null;
                if("0000".equals(statusCode[0])) {
                    body[0] = body[0].getJSONObject("result");
                    balance = body[0].getString("balance");
                    // body[0] now points to the nested cardInfo object, so the next reads come
                    // from the card, not from result.
                    body[0] = body[0].getJSONObject("cardInfo");
                    name = body[0].getString("");
                    // Joins the card's cardInfo with its number in parentheses; for example,
                    // cardInfo A and cardNumber 1234 give A(1234).
                    card = "" + body[0].getString("cardInfo") + "(" + body[0].getString("cardNumber") + ")";
                    icon = body[0].getString("icon");
                }
                // The second flag is true only for status 9990, so the caller can tell that case
                // from other failures. Both flags are false for any other non-0000 code.
                listener.onResult("0000".equals(statusCode[0]), "9990".equals(statusCode[0]), message[0], balance, name, card, icon);
            }

            @Override
            public boolean onError(int errorCode) {
                return listener.onError(errorCode);
            }
        });
    }

    public void withdraw(String cardId, String money, final WithdrawListener listener) {
        if(withdrawRequest != null && withdrawRequest.isRunning()) return;
        if(withdrawRequest == null) withdrawRequest = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("bankCardId", cardId);
        // money is sent as the caller's string; this method neither checks nor formats it.
        parameters.put("money", money);

        withdrawRequest.request(ApiUrls.withdrawUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                listener.onResult("0000".equals(statusCode[0]), message[0]);
            }

            @Override
            public boolean onError(int errorCode) {
                return listener.onError(errorCode);
            }
        });
    }

    public void recharge(final String payMethod, String money, final RechargeListener listener) {
        if(rechargeRequest != null && rechargeRequest.isRunning()) return;
        if(rechargeRequest == null) rechargeRequest = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("money", money);
        parameters.put("payMethod", payMethod);

        rechargeRequest.request(ApiUrls.rechargeUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                // onResult runs before the payment callback, so the caller learns of success
                // before getting the order data.
                listener.onResult("0000".equals(statusCode[0]), message[0]);
                if("0000".equals(statusCode[0])){
                    body[0] = body[0].getJSONObject("result");
                    // payMethod "1" yields an order string and "2" a PayReq; any other value gets
                    // only onResult.
                    switch (payMethod){
                        case "1":
                            listener.onAlipay(body[0].getString("orderString"));
                            break;
                        case "2":
                            PayReq payReq = new PayReq();
                            // Each PayReq field comes from the result key of the same name, except
                            // packageValue, which is read from package_.
                            payReq.appId           = body[0].getString("appid");
                            payReq.partnerId       = body[0].getString("partnerid");
                            payReq.prepayId        = body[0].getString("prepayid");
                            payReq.nonceStr        = body[0].getString("noncestr");
                            payReq.timeStamp       = body[0].getString("timestamp");
                            payReq.packageValue    = body[0].getString("package_");
                            payReq.sign            = body[0].getString("sign");
                            // extData is fixed text, not taken from the response.
                            payReq.extData         = "app data";
                            listener.onWechat(payReq);
                            break;
                    }
                }
            }

            @Override
            public boolean onError(int errorCode) {
                return listener.onError(errorCode);
            }
        });
    }

    public void pay(final String payMethod, String billId, String pwd, final PaymentListener listener) {
        if(paymentRequest != null && paymentRequest.isRunning()) return;
        if(paymentRequest == null) paymentRequest = new ApiClient();

        KeyValueMap parameters = new KeyValueMap();
        parameters.put("out_trade_no", billId);
        parameters.put("payMethod", payMethod);
        parameters.put("password", pwd);

        paymentRequest.request(ApiUrls.payUrl, parameters, new ApiClient.ResponseCallback() {
            @Override
            public void onSucceed(String[] statusCode, String[] message, JSONObject[] body) throws JSONException {
                // Shadows the billId argument. The listener gets the out_trade_no from the
                // response, or null when the status isn't 0000.
                String billId = null;
                if("0000".equals(statusCode[0])) {
                    body[0] = body[0].getJSONObject("result");
                    billId = body[0].getString("out_trade_no");
                    // Unlike recharge, the payment callback runs before onResult, so the caller
                    // gets the order data and bill id first.
                    switch (payMethod) {
                        case "1":
                            listener.onAlipay(body[0].getString("orderString"), billId);
                            break;
                        case "2":
                            PayReq payReq = new PayReq();
                            payReq.appId = body[0].getString("appid");
                            payReq.partnerId = body[0].getString("partnerid");
                            payReq.prepayId = body[0].getString("prepayid");
                            payReq.nonceStr = body[0].getString("noncestr");
                            payReq.timeStamp = body[0].getString("timestamp");
                            payReq.packageValue = body[0].getString("package_");
                            payReq.sign = body[0].getString("sign");
                            payReq.extData = "app data";
                            listener.onWechat(payReq, billId);
                            break;
                    }
                }
                // Reached for every status unless a parse error was thrown above; any order data
                // has already been delivered.
                listener.onResult("0000".equals(statusCode[0]), billId, message[0]);
            }

            @Override
            public boolean onError(int errorCode) {
                return listener.onError(errorCode);
            }
        });
    }

    @Override
    public ApiClient[] getRequests() {
        // Lists all five clients, with nulls for operations not yet used.
        return new ApiClient[]{billRequest, accountRequest, rechargeRequest, withdrawRequest, paymentRequest};
    }

    /**
     * Called only from loadBills on a 0000 response. Unlike the other listeners here, it has no
     * error method.
     */
    public interface AccountInfoListener {
        void onResult(String balance, String withdrawLimit, String accountAuth);
    }

    public interface BalanceListener extends ErrorCallback {
        /**
         * onlyMessage is true for status 9990; balance, bank, bankCard and bankUrl are null unless
         * success is true.
         */
        void onResult(boolean success, boolean onlyMessage, String message, String balance, String bank, String bankCard, String bankUrl);
    }

    public interface WithdrawListener extends ErrorCallback {
        void onResult(boolean success, String message);
    }

    public interface RechargeListener extends ErrorCallback {
        void onAlipay(String orderString);
        void onWechat(PayReq payReq);
        void onResult(boolean success, String message);
    }

    public interface PaymentListener extends ErrorCallback {
        void onAlipay(String orderString, String billId);
        void onWechat(PayReq payReq, String billId);
        void onResult(boolean success, String billId, String message);
    }
}
