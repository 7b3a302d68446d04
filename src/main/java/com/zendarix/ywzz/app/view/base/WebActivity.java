/*
 * Shows a web page under a title bar with a close button, and turns in-app command links into
 * native screens. onCreate builds the error view and listeners, then initData picks the content
 * source: a bundled asset, a file inside the cache directory, or a URL of another scheme that
 * getUrl may tag with the login token. Every navigation request passes through the static loadUrl;
 * links it does not claim are loaded with getUrl applied. Page events refresh the title and call
 * showClose, which shows the close button only while the page has back history.
 */
package com.zendarix.ywzz.app.view.base;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import breeze.task.RepeatTimer;
import breeze.util.DisplayUtils;
import breeze.util.FileIoUtil;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.data.KeyValueMap;
import breeze.view.WebView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.api.ApiUrls;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.ShareView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.login.LoginActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class WebActivity extends BaseActivity {
	/**
	 * Error view; it is created in initView before the page listeners that use it are attached.
	 */
	LoadView loadv;
	TitleView titlev;
	/**
	 * Starts disabled and fully transparent; showClose toggles it from the page's back history.
	 */
	View v_close;
	WebView webv;

	/**
	 * Showing the button narrows the title to the screen width minus 96dp and shifts it 96dp
	 * right; on a 360dp screen that leaves 264dp. The title moves first and the button fades in
	 * after 250ms. Hiding reverses this, so the title only slides back once the button has faded
	 * out.
	 */
	private void showClose(boolean show) {
		if (show) {
			v_close.setEnabled(true);
			v_close.animate().alpha(1).setDuration(250).setStartDelay(250).start();
			ViewEffects.setSize(titlev.textv_title, DisplayUtils.getScreenWidth(this) - dipToPixel(96), dipToPixel(48));
			titlev.textv_title.animate().translationX(dipToPixel(96)).setDuration(250).start();
		} else {
			v_close.setEnabled(false);
			v_close.animate().alpha(0).setDuration(250).start();
			ViewEffects.setSize(titlev.textv_title, DisplayUtils.getScreenWidth(this) - dipToPixel(48), dipToPixel(48));
			titlev.textv_title.animate().translationX(dipToPixel(48)).setDuration(250).setStartDelay(250).start();
		}
	}

	/**
	 * Only URLs on the same host as ApiUrls.base get query parameters; others come back unchanged.
	 * For example "/a" becomes "/a?token=T&os=Android", "/a?x=1" becomes
	 * "/a?x=1&token=T&os=Android", and a URL already ending in "?" or "&" gets no extra separator.
	 */
	public static String getUrl(String url) {
		if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(ApiUrls.base).getHost()))
			return url;
		if (!url.contains("?"))
			url = url + "?";
		else if (!url.endsWith("?") && !url.endsWith("&"))
			url = url + "&";
		url = url + "token=" + UserConfig.getToken();
		url = url + "&os=Android";
		return url;
	}

	/**
	 * The launching intent must carry extras with a "url" entry, because they are dereferenced
	 * here without a check.
	 */
	private void initData() {
		Bundle extras = getIntent().getExtras();

		final String url = extras.getString("url");

		InputStream is = null;
		try {
			is = getResources().getAssets().open(url);
			if (is != null) {
				webv.loadHtml(FileIoUtil.readString(is, "utf-8"));
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A local file is shown only if it exists and resolves inside the cache directory. Other
		// "file" URLs load nothing, and any other scheme goes through getUrl.
		if (FileUtils.exists(url) && isInside(url, MediaPathUtil.getCacheDirectory(this)))
			webv.loadHtml(FileIoUtil.readFileString(url, "utf-8"));
		else if (!"file".equalsIgnoreCase(Uri.parse(url).getScheme())) {
			webv.loadUrl(getUrl(url));
		}
	}

	/** True when the path, with "..", "." and links resolved, lies inside the directory. */
	private static boolean isInside(String path, String dir) {
		try {
			// The trailing separator stops a sibling such as "/data/cache2/x" from matching the
			// directory "/data/cache".
			return new File(path).getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the directory.
			return false;
		}
	}

	private void initView() {
		loadv = new LoadView(this);

		// init_webv depends on webv, which getRootView has already created.
		init_webv();
	}

	private void init_webv() {
		webv.setPageListener(new WebView.PageListener() {
			// Shared by every error and retry of this page, so each new error can stop a reveal
			// that is still pending.
			RepeatTimer HideErrorTimerTask;

			@Override
			public void loadUrl(WebView webv, String url) {
				// Links that the static loadUrl handles never navigate the page; any other link is
				// loaded with the token added by getUrl.
				if (!WebActivity.loadUrl(webv, url))
					webv.loadUrl(getUrl(url));

				showClose(webv.webView.canGoBack());
			}

			@Override
			public void onError(final WebView webv) {
				// Stops a pending reveal from a previous retry, so it cannot show the page over
				// this error.
				if (HideErrorTimerTask != null)
					HideErrorTimerTask.stop();

				webv.setVisibility(View.GONE);
				titlev.textv_title.setVisibility(View.GONE);
				// The refresh callback reloads the page and restarts a single shared timer whose
				// tick shows the page and title again and hides the error view. If the reload
				// fails, onError runs and hides them again.
				loadv.showError(-1, new LoadView.OnLoadErrorListener() {
					@Override
					public void onRefresh() {
						if (webv.webView != null) {
							webv.webView.reload();
							if (HideErrorTimerTask != null)
								HideErrorTimerTask.stop();
							if (HideErrorTimerTask == null) {
								HideErrorTimerTask = new RepeatTimer();
								HideErrorTimerTask.setListener(new RepeatTimer.TickListener() {
									@Override
									public void onTime(Object tag) {
										if (webv.webView != null) {
											webv.setVisibility(View.VISIBLE);
											titlev.textv_title.setVisibility(View.VISIBLE);
											loadv.hide();
										}
									}
								});
							}
							HideErrorTimerTask.start(250, 1);
						}
					}
				});
			}

			@Override
			public void onPageFinished(WebView webv, String url) {
				titlev.setTitle(webv.webView.getTitle());
				showClose(webv.webView.canGoBack());
			}

			@Override
			public void onPageStarted(final WebView webv, String url) {
				// A short-lived timer re-reads the title and back history after the page starts,
				// instead of reading them at the moment it starts.
				new RepeatTimer().setListener(new RepeatTimer.TickListener() {
					@Override
					public void onTime(Object tag) {
						if (webv.webView != null) {
							titlev.setTitle(webv.webView.getTitle());
							showClose(webv.webView.canGoBack());
						}
					}
				}).start(250, 1);
			}
		});
		// Updates the title as soon as the page reports one, without waiting for onPageFinished.
		webv.setChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(android.webkit.WebView view, String title) {
				titlev.setTitle(title);
				showClose(webv.webView.canGoBack());
			}
		});
	}

	public static boolean loadUrl(WebView webv, String url) {
		BaseActivity context = (BaseActivity) webv.getContext();

		Bundle args = new Bundle();
		boolean handle = false;

		KeyValueMap params = TextUtil.parseQueryString(url);
		if (url.contains("http://ywzz/openWindow")) { // 窗口
			handle = true;
			args.putString("url", params.getString("url", ""));
			context.startActivity(WebActivity.class, args);
		} else if (url.contains("http://ywzz/share")) { // 分享
			handle = true;
			// The share view is created on first use and kept on the activity for later shares.
			if (context.sharev == null)
				context.sharev = new ShareView(context);
			context.sharev.show(context, params.getString("type", ""), params.getString("id", ""));
		} else if (url.contains("http://ywzz/toast")) { // 提示
			handle = true;
			context.showMessage(params.getString("text", ""));
		} else if (url.contains("http://ywzz/img")) { // 预览图片
			handle = true;
			// The gallery takes an array, so the single image is wrapped in a one-element array.
			args.putStringArray("url", new String[] { params.getString("url", "") });
			context.startActivity(GalleryActivity.class, args);
		} else if (url.contains("http://ywzz/login")) { // 登录
			handle = true;
			context.startActivity(LoginActivity.class);
		} else if (url.contains("http://ywzz/call")) { // 打电话
			handle = true;
			context.startActivityCall(params.getString("phone", ""));
		} else if (url.contains("http://ywzz/business")) { // 商家
			handle = true;
			args.putString("id", params.getString("id", ""));
			context.startActivity(BusinessInfoActivity.class, args);
		} else if (url.contains("http://ywzz/merchant")) { // 供应商
			handle = true;
			args.putString("id", params.getString("id", ""));
			context.startActivity(SupplierInfoActivity.class, args);
		}

		// False tells the caller to load the URL itself.
		return handle;
	}

	@Override
	protected Object getRootView() {
		// Creates webv, which init_webv and initData use later.
		RelativeLayout layoutp = new RelativeLayout(this);

		layoutp.addView(webv = new WebView(this));
		ViewEffects.setSize(webv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return layoutp;
	}

	@Override
	protected View getTitleView() {
		// Creates the close button and title. The button sits 48dp from the left edge and the
		// title starts shifted 48dp, which matches the closed layout of showClose.
		titlev = new TitleView(this);

		{
			v_close = new View(this);
			v_close.setEnabled(false);
			v_close.setAlpha(0);
			v_close.setBackgroundResource(R.drawable.ic_close);
			v_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			titlev.addView(v_close);
			ViewEffects.attachFocusEffectWithColor(v_close, 0, 0x10FFFFFF);
			ViewEffects.setSize(v_close, dipToPixel(48), dipToPixel(48));
			ViewEffects.setMargins(v_close, dipToPixel(48), 0, 0, 0);
		}

		titlev.textv_title.setGravity(Gravity.CENTER_VERTICAL);
		titlev.textv_title.setPadding(dipToPixel(10), 0, 0, 0);
		titlev.textv_title.setTranslationX(dipToPixel(48));
		// An anchor of 0 removes the centering rule, so the title stays left-aligned and shifts
		// only through translation.
		ViewEffects.getRelativeParams(titlev.textv_title).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);

		return titlev;
	}

	@Override
	public void onBackPressed() {
		// Back steps through page history before leaving the screen, and clears any error view
		// because a previous page is shown again.
		if (webv != null && webv.webView.canGoBack()) {
			webv.webView.goBack();
			webv.setVisibility(View.VISIBLE);
			loadv.hide();

			showClose(webv.webView.canGoBack());
		} else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (webv != null)
			webv.release();
	}
}
