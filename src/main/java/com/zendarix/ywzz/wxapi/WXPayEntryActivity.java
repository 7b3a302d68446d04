package com.zendarix.ywzz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import share.util.ShareUtil;

/**
 * WeChat's pay callback. pay() hands the order to WeChat, which answers by starting this activity;
 * the result goes to the listener set before the payment.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public interface PayResultListener {
		void onSucceed();

		void onError();
	}

	private static PayResultListener payResultListener;

	public static void setOnWXPayListener(PayResultListener listener) {
		payResultListener = listener;
	}

	public static void pay(Activity activity, PayReq req) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
		api.registerApp(req.appId);
		api.sendReq(req);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareUtil.wxEntryHandleIntent(this, getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ShareUtil.wxEntryHandleIntent(this, intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	/**
	 * Only ERR_OK counts as paid; the listener is used once.
	 */
	@Override
	public void onResp(BaseResp resp) {
		if (payResultListener != null) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				payResultListener.onSucceed();
			} else {
				payResultListener.onError();
			}
		}
		payResultListener = null;
		finish();
	}
}
