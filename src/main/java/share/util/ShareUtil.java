/*
 * Sends a link share to QQ, Qzone, WeChat chat or WeChat Moments through a helper activity. A
 * static share call stores the content and listener in static fields and starts this activity with
 * a "type" extra. onCreate then builds the SDK request for that type. QQ results return through
 * onActivityResult to IUiListener, while WeChat results arrive in WXEntryActivity, which calls
 * wxEntryOnResp. setQQId and setWechatId must be called before sharing, since every SDK call reads
 * them.
 */
package share.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import breeze.view.ToastHelper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.open.utils.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class ShareUtil extends Activity {

	private static String QQId;
	private static String WechatId;
	/**
	 * Pending content handed from share() to onCreate(); null means there is nothing to send.
	 */
	private static ShareInfo ShareInfo;
	/**
	 * Kept static because the WeChat result is delivered to another activity; each result path
	 * reports once and then clears it.
	 */
	private static ShareListener ShareListener;

	public static void setQQId(String id) {
		QQId = id;
	}

	public static void setWechatId(String id) {
		WechatId = id;
	}

	/**
	 * Each call overwrites both static fields, so only the most recent request's content and
	 * listener survive.
	 */
	private static void share(Activity activity, ShareInfo info, ShareListener listener, String typeStr) {
		ShareInfo = info;
		ShareListener = listener;
		Bundle bun = new Bundle();
		bun.putString("type", typeStr);
		Intent intent = new Intent();
		intent.setClass(activity, ShareUtil.class);
		intent.putExtras(bun);
		activity.startActivity(intent);
	}

	public static void shareToQQ(Activity activity, ShareInfo info, ShareListener listener) {
		share(activity, info, listener, "QQ");
	}

	public static void shareToQzone(Activity activity, ShareInfo info, ShareListener listener) {
		share(activity, info, listener, "Qzone");
	}

	public static void shareToWechat(Activity activity, ShareInfo info, ShareListener listener) {
		share(activity, info, listener, "Wechat");
	}

	public static void shareToWechatMoments(Activity activity, ShareInfo info, ShareListener listener) {
		share(activity, info, listener, "WechatMoments");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Tencent SDK turn QQ's returned data into a call on IUiListener, which reports
		// to ShareListener.
		Tencent.onActivityResultData(requestCode, resultCode, data, IUiListener);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ShareInfo == null) {
			finish();
		} else {
			switch (getIntent().getStringExtra("type")) {
			case "QQ":
				if (!Util.isMobileQQSupportShare(this)) {
					ToastHelper.show(this, "QQ版本太旧了，请先更新。");
					finish();
					return;
				}
				Bundle bundle_QQ = new Bundle();
				bundle_QQ.putInt("req_type", 1);
				bundle_QQ.putString("title", toString(ShareInfo.getTitle()));
				bundle_QQ.putString("summary", toString(ShareInfo.getSummary()));
				bundle_QQ.putString("targetUrl", toString(ShareInfo.getTargetUrl()));
				bundle_QQ.putString("imageUrl", toString(ShareInfo.getImageUrl()));
				bundle_QQ.putString("appName", toString(ShareInfo.getAppName()));
				Tencent.createInstance(QQId, this).shareToQQ(this, bundle_QQ, IUiListener);
				break;
			case "Qzone":
				if (!Util.isMobileQQSupportShare(this)) {
					ToastHelper.show(this, "QQ版本太旧了，请先更新。");
					finish();
					return;
				}
				Bundle bundle_QZ = new Bundle();
				bundle_QZ.putInt("req_type", 1);
				bundle_QZ.putString("title", toString(ShareInfo.getTitle()));
				bundle_QZ.putString("summary", toString(ShareInfo.getSummary()));
				bundle_QZ.putString("targetUrl", toString(ShareInfo.getTargetUrl()));
				bundle_QZ.putString("appName", toString(ShareInfo.getAppName()));
				ArrayList<String> linkArr = new ArrayList<String>();
				// toString maps a null image URL to "", so both a null and an empty URL give Qzone
				// an empty list instead of one blank entry.
				if (!toString(ShareInfo.getImageUrl()).equals("")) {
					linkArr.add(ShareInfo.getImageUrl());
				}
				bundle_QZ.putStringArrayList("imageUrl", linkArr);
				Tencent.createInstance(QQId, this).shareToQzone(this, bundle_QZ, IUiListener);
				break;
			case "Wechat":
			case "WechatMoments":
				IWXAPI api = WXAPIFactory.createWXAPI(this, WechatId);
				if (!api.isWXAppInstalled()) {
					ToastHelper.show(this, "微信版本太旧了，请先更新。");
					finish();
					return;
				}
				api.registerApp(WechatId);
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = toString(ShareInfo.getTargetUrl());
				WXMediaMessage msg = new WXMediaMessage(webpage);
				// Moments uses the summary as its headline, while a chat share uses the title;
				// both use the summary as the description.
				if (getIntent().getStringExtra("type").equals("WechatMoments")) {
					msg.title = toString(ShareInfo.getSummary());
				} else {
					msg.title = toString(ShareInfo.getTitle());
				}
				msg.description = toString(ShareInfo.getSummary());
				// A thumbnail resource id of 0 or less means no thumbnail is attached.
				if (ShareInfo.getThumbResId() > 0) {
					msg.setThumbImage(BitmapFactory.decodeResource(getResources(), ShareInfo.getThumbResId()));
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.message = msg;
				req.scene = getIntent().getStringExtra("type").equals("Wechat") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
				// Closed at once because the WeChat result comes back through WXEntryActivity, not
				// onActivityResult.
				finish();
				break;
			default:
				finish();
				break;
			}
			// Only the paths that break out of the switch reach this line; the early returns above
			// leave ShareInfo as it was.
			ShareInfo = null;
		}
	}

	/**
	 * Turns null into "" so every bundle value and the Qzone empty check always get a non-null
	 * string.
	 */
	private static String toString(String str) {
		return str == null ? "" : str;
	}

	public interface ShareInfo {
		String getTargetUrl();

		String getTitle();

		String getSummary();

		String getImageUrl();

		String getAppName();

		int getThumbResId();
	}

	public interface ShareListener {
		void onSucceed();

		void onCancel();

		void onError();
	}

	/**
	 * Each callback reports to the stored listener at most once, then clears it so a later result
	 * cannot report again.
	 */
	private IUiListener IUiListener = new IUiListener() {

		@Override
		public void onCancel() {
			if (ShareListener != null) {
				ShareListener.onCancel();
			}
			ShareListener = null;
			finish();
		}

		@Override
		public void onComplete(Object response) {
			if (ShareListener != null) {
				ShareListener.onSucceed();
			}
			ShareListener = null;
			finish();
		}

		@Override
		public void onError(UiError e) {
			if (ShareListener != null) {
				ShareListener.onError();
			}
			ShareListener = null;
			finish();
		}
	};

	/**
	 * Called by the WeChat entry activity for each intent it receives; the API is built from
	 * WechatId, so that must already be set.
	 */
	public static void wxEntryHandleIntent(Activity activity, Intent intent, IWXAPIEventHandler eventHandler) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, WechatId);
		api.handleIntent(intent, eventHandler);
	}

	/**
	 * ERR_OK goes to onSucceed, ERR_USER_CANCEL goes to onCancel, and any other code goes to
	 * onError; the listener is then cleared.
	 */
	public static void wxEntryOnResp(int errCode) {
		switch (errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (ShareListener != null) {
				ShareListener.onSucceed();
			}
			ShareListener = null;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if (ShareListener != null) {
				ShareListener.onCancel();
			}
			ShareListener = null;
			break;
		default:
			if (ShareListener != null) {
				ShareListener.onError();
			}
			ShareListener = null;
			break;
		}
	}
}
