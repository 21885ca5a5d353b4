/*
 * Base screen that hosts a WebView page. onCreate prepares an upload folder on external storage
 * and enables JavaScript and DOM storage. It installs clients that record the current URL, save
 * cookies, drive the progress bar and react to a main-frame 401 or 403, then lets the subclass set
 * up its views before loading getUrl(). A layout listener reports the soft keyboard to the
 * subclass as "show" or "hide". The back key walks the page history and is otherwise consumed, and
 * handlePendingMessage opens a URL passed in the intent only once.
 */
package com.bribevik.bribevikBaoXiao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bribevik.bribevikBaoXiao.R;
import com.bribevik.bribevikBaoXiao.util.AppUtils;
import com.bribevik.bribevikBaoXiao.util.Constants;

import java.io.File;

import org.xutils.view.annotation.ViewInject;

/**
 * 以WebView为主体的页面
 */
public abstract class WebViewActivity extends BaseActivity {

    @ViewInject(R.id.webView)
    protected WebView webView;
    @ViewInject(R.id.progressBar)
    protected ProgressBar progressBar;
    // 最近一次按键，页面调用onExit时使用
    protected int keyCode;
    protected KeyEvent keyEvent;
    // 上传前压缩的图片存放目录
    protected File uploadDir;
    protected String uploadPath;

    /**
     * Called after initViews; returning null skips the first load.
     */
    public abstract String getUrl();

    public abstract void initViews();

    /**
     * Receives "show" or "hide", and only when the state flips.
     */
    public abstract void onKeyboardVisibilityChanged(String visible);

    @Override
    public int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // externalStoragePath comes from BaseActivity.
        uploadDir = new File(externalStoragePath + "AppUploads");
        uploadDir.mkdirs();
        // uploadPath is set whether or not mkdirs created anything; mkdirs returns false when the
        // folder already exists.
        uploadPath = uploadDir.getPath();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Updated on every finished page load, so other code can read the page the WebView
                // last showed.
                Constants.currentUrl = url;
                String cookie = CookieManager.getInstance().getCookie(url);
                // A null cookie string means this URL has none, and the saved value is left as it
                // was.
                if (cookie != null) {
                    AppUtils.setCookie(context, cookie);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int status = errorResponse.getStatusCode();
                // Only main-frame responses count, so a 401 on an image or a background request
                // does not trigger re-login.
                if (request.isForMainFrame() && (status == 401 || status == 403)) {
                    onRetryLogin();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100, and the bar hides once it reaches 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // Registered before the first load, so the first layout pass already sets the height
        // baseline.
        watchKeyboard();

        // initViews runs before getUrl, so getUrl can use anything initViews sets up.
        initViews();
        String url = getUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * 软键盘弹出（可见高度减少超过四分之一）或收起时通知页面
     */
    private void watchKeyboard() {
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int fullHeight;
            private boolean keyboardShown;

            @Override
            public void onGlobalLayout() {
                int height = content.getHeight();
                // fullHeight is the tallest height seen so far, so a layout without the keyboard
                // becomes the baseline.
                fullHeight = Math.max(fullHeight, height);
                // Example: fullHeight 1600 gives a threshold of 1600*3/4 = 1200, so a height of
                // 1100 counts as shown and 1300 as hidden.
                boolean shown = height < fullHeight * 3 / 4;
                // Only changes are reported, so repeated layouts in the same state stay silent.
                if (shown != keyboardShown) {
                    keyboardShown = shown;
                    onKeyboardVisibilityChanged(shown ? "show" : "hide");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.keyCode = keyCode;
        this.keyEvent = event;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 能后退时网页后退，否则交给页面（页面调用onExit）
            if (webView.canGoBack()) {
                webView.goBack();
            }
            // Back is consumed even when there is no history, so the activity is never finished
            // from here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 登录失效，重新登录
     */
    public void onRetryLogin() {
        webView.stopLoading();
    }

    /**
     * 打开通知消息带来的页面（intent中的url），只打开一次
     */
    public void handlePendingMessage() {
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        getIntent().removeExtra("url");
        webView.loadUrl(url.startsWith("http") ? url : AppUtils.getServerUrl(context) + url);
    }
}
