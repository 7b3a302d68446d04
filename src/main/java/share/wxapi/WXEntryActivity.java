/*
 * Receives WeChat's callback intents and passes them to ShareUtil.wxEntryHandleIntent with itself
 * as the handler. A share response is forwarded as its error code to ShareUtil.wxEntryOnResp. Both
 * requests and responses close the activity.
 */
package share.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import share.util.ShareUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareUtil.wxEntryHandleIntent(this, getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance gets later callbacks here rather than through onCreate.
		ShareUtil.wxEntryHandleIntent(this, intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		ShareUtil.wxEntryOnResp(resp.errCode);
		finish();
	}
}
