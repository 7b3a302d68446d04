/*
 * Hosts a platform WebView that is built on the first loadUrl or loadHtml, with a 3 dp progress
 * strip drawn over its top edge. Page start, finish and error events and link clicks go to a
 * PageListener. Link clicks always return true, so the embedded view never follows a link itself
 * and the listener decides. Progress and title updates drive the strip and are passed to an
 * optional WebChromeClient read at callback time, so both listeners may be set before or after
 * creation. release destroys the view, and the static trimCache prunes the on-disk cache on its
 * own.
 */
package breeze.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import breeze.util.DisplayUtils;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;
import breeze.util.ViewEffects;

public class WebView extends FrameLayout {
    public android.webkit.WebView webView;
    private WebChromeClient chromeClient;
    private PageListener listener;
    private boolean initialized = false;
    private View progressBar;

    /**
     * 清理WebView缓存
     */
    public static void trimCache(Context context) {
        // Checks the webCache directory and the chromium webview directory under the cache
        // directory against a 100 MB and a 75 MB limit.
        String webViewCacheDir = MediaPathUtil.getCacheDirectory(context) + "/webCache";
        String chromeCacheDir=MediaPathUtil.getCacheDirectory(context)+"/org.chromium.android_webview";
        // The webCache directory is also the app cache path given to the view in createWebView.
        FileUtils.makeDirs(webViewCacheDir);
        FileUtils.trimCache(webViewCacheDir, 100 * 1024 * 1024L, 75 * 1024 * 1024L);
        FileUtils.trimCache(chromeCacheDir,100*1024*1024L,75*1024*1024L);

        webViewCacheDir = MediaPathUtil.getCacheDirectory(context) + "/webviewCache";
        String webViewDatabase = MediaPathUtil.getCacheParentDirectory(context) + "/database/webview.db";
        String webViewCacheDatabase =MediaPathUtil.getCacheParentDirectory(context) + "/database/webviewCache.db";

        // The combined size of these three paths is compared with 100 MB, and if it is larger all
        // three are removed.
        long size = FileUtils.sizeOf(webViewCacheDir) + FileUtils.sizeOf(webViewDatabase) + FileUtils.sizeOf(webViewCacheDatabase);
        if (size > 100 * 1024 * 1024L) {
            FileUtils.clearDir(webViewCacheDir);
            FileUtils.delete(webViewDatabase);
            FileUtils.delete(webViewCacheDatabase);
        }
    }

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView setChromeClient(WebChromeClient client) {
        this.chromeClient = client;
        return this;
    }

    public WebView setPageListener(PageListener listener) {
        this.listener = listener;
        return this;
    }

    public WebView loadUrl(String url) {
        if (!initialized) {
            createWebView();
        }
        webView.loadUrl(url);
        return this;
    }

    public void createWebView() {
        // Releasing first means a repeated call replaces the view and strip instead of stacking
        // new ones.
        release();
        Context context = getContext();
        webView = new android.webkit.WebView(context);
        // From API 24 the callbacks use the WebResourceRequest overloads; older versions use the
        // string-based ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                    if (listener != null) {
                        listener.onPageStarted(WebView.this, url);
                    }
                }

                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    if (listener != null) {
                        listener.onPageFinished(WebView.this, url);
                    }
                }

                @Override
                public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
                    if (listener != null) {
                        listener.onError(WebView.this);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                    if (listener != null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        listener.loadUrl(WebView.this, request.getUrl().toString());
                    }
                    // The view does not load the link itself; the listener may call loadUrl to
                    // follow it.
                    return true;
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                    if (listener != null) {
                        listener.onPageStarted(WebView.this, url);
                    }
                }

                @Override
                public void onPageFinished(android.webkit.WebView view, String url) {
                    if (listener != null) {
                        listener.onPageFinished(WebView.this, url);
                    }
                }

                @Override
                public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                    if (listener != null) {
                        listener.onError(WebView.this);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                    if (listener != null) {
                        listener.loadUrl(WebView.this, url);
                    }
                    return true;
                }
            });
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                if (progressBar != null) {
                    // The strip slides in from the left. At progress 40 on a 1000 px view it is
                    // shifted -600, showing 400 px, and at 100 it is hidden.
                    progressBar.setTranslationX(-(1-newProgress * 0.01f) * view.getWidth());
                    if(newProgress==100)
                        progressBar.setVisibility(GONE);
                    else
                        progressBar.setVisibility(VISIBLE);
                }
                if (chromeClient != null) {
                    chromeClient.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                if (chromeClient != null) {
                    chromeClient.onReceivedTitle(view,title);
                }
            }
        });

        WebSettings webSettings = webView.getSettings();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            // These setters exist from API 16 and stop pages loaded from file URLs from reading
            // other files or origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCachePath(MediaPathUtil.getCacheDirectory(context) + "/webCache");
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The web view is added before the strip, so the strip is drawn above it in the frame.
        addView(webView);
        ViewEffects.setSize(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressBar = new View(context);
        progressBar.setAlpha(0.7f);
        progressBar.setVisibility(GONE);
        progressBar.setBackgroundColor(0xff4f9eff);
        addView(progressBar);
        ViewEffects.setSize(progressBar,LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(3,context));
        initialized = true;
    }

    public WebView loadHtml(String html) {
        if (!initialized) {
            createWebView();
        }
        // The HTML is loaded with no base URL, as UTF-8 text/html.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return this;
    }

    public interface PageListener {
        void onError(WebView view);

        void onPageStarted(WebView view, String url);

        void onPageFinished(WebView view, String url);

        void loadUrl(WebView view, String url);
    }

    /**
     * removeAllViews also takes out the progress strip, and destroy is called only after the view
     * has left the hierarchy.
     */
    public void release() {
        // After release, the next loadUrl or loadHtml rebuilds the view.
        initialized = false;
        removeAllViews();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}
