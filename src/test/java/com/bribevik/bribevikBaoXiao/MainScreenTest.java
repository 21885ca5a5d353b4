/*
 * Exercises the web-based main screen after a login. It covers the first URL loaded, the progress
 * bar, cookie capture when a page finishes, the 401 route back to login, and the saved start
 * picture. It also covers keyboard-driven bottom-button calls, the back and exit confirmation,
 * logout cleanup, and the bridge's getters and message opening. WebView callbacks are invoked
 * directly through Robolectric shadows, and the JS bridge is called the way the page would call
 * it. idle() lets bridge calls take effect before assertions, and lastUrl always reflects the most
 * recent load.
 */
package com.bribevik.bribevikBaoXiao;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bribevik.bribevikBaoXiao.activity.DetailActivity;
import com.bribevik.bribevikBaoXiao.activity.LoginActivity;
import com.bribevik.bribevikBaoXiao.activity.MainActivity;
import com.bribevik.bribevikBaoXiao.callback.WebJsBridge;
import com.bribevik.bribevikBaoXiao.util.AppUtils;
import com.bribevik.bribevikBaoXiao.view.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web main screen, the detail screen and the bridge's plain calls. */
public class MainScreenTest extends AppTestBase {
    /**
     * One phone for every test, so the alias logs can be matched by checking that they contain it.
     */
    private static final String PHONE = "13700000001";

    /**
     * Minimal main-frame request handed to onReceivedHttpError in the 401 test. Only getUrl and
     * isForMainFrame carry test data; the other methods return fixed defaults.
     */
    private static WebResourceRequest mainFrameRequest(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void mainScreenSignsInKeepsTheSessionAndShowsProgress() throws Exception {
        MainActivity main = logIn(PHONE, "pw123");
        WebView webView = webView(main);
        // The first page loaded is the remember-me URL that login stored.
        assertEquals(AppUtils.getRememberMe(app), lastUrl(main));
        assertNotNull(bridge(main));
        // The alias set at login is seen only through the addAlias== log tag, which must mention
        // the phone.
        assertTrue(ShadowLog.getLogsForTag("addAlias==").get(0).msg.contains(PHONE));

        ProgressBar progressBar = main.findViewById(R.id.progressBar);
        // Below 100 the bar is visible and shows the given progress; at 100 it is hidden.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        String index = server.serverUrl("hq") + "/app/bx/index.do";
        // The cookie is set for the index URL before onPageFinished. The screen then copies it
        // into AppUtils and keeps the finished URL, which getDeviceToken2 returns and a freshly
        // built main screen loads.
        CookieManager.getInstance().setCookie(index, "SESSION=abc");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, index);
        assertEquals("SESSION=abc", AppUtils.getCookie(app));
        assertEquals(index, bridge(main).getDeviceToken2());
        assertEquals(index, lastUrl(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void aGoneSessionGoesBackToLogin() throws Exception {
        MainActivity main = logIn(PHONE, "pw123");
        WebView webView = webView(main);
        // A 401 on the main-frame request ends the session: the screen finishes, clears the stored
        // cookie, removes the alias and starts login.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, mainFrameRequest(lastUrl(main)),
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        assertTrue(main.isFinishing());
        assertEquals("", AppUtils.getCookie(app));
        assertTrue(ShadowLog.getLogsForTag("removeAlias==").get(0).msg.contains(PHONE));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStartPictureShowsWhenSavedAndCloses() throws Exception {
        logIn(PHONE, "pw123");
        // With no picture file saved yet, the launch shows a LoadingDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // A 20x20 PNG saved as adImg.png under SDCARD is found by the next launch and shown in a
        // dialog, and clicking that dialog's content view closes it.
        try (FileOutputStream out = new FileOutputStream(new File(SDCARD, "adImg.png"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog picture = ShadowDialog.getLatestDialog();
        assertFalse(picture instanceof LoadingDialog);
        assertTrue(picture.isShowing());
        ((ViewGroup) picture.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(picture.isShowing());
    }

    @Test
    public void theKeyboardTellsThePageOnceItSetABottomButton() throws Exception {
        MainActivity main = logIn(PHONE, "pw123");
        View content = main.findViewById(android.R.id.content);
        int width = content.getWidth();
        int height = content.getHeight();
        String loaded = lastUrl(main);
        // Halving the content height stands for the keyboard opening. Until the page has set a
        // bottom button, this layout change loads nothing.
        content.layout(0, 0, width, height / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(loaded, lastUrl(main));

        // After setBottomButton takes effect, full height calls hiddenBottomBtn with hide and half
        // height calls it with show, each passing the button text.
        bridge(main).setBottomButton("提交");
        idle();
        content.layout(0, 0, width, height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:hiddenBottomBtn('hide', '提交')", lastUrl(main));
        content.layout(0, 0, width, height / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:hiddenBottomBtn('show', '提交')", lastUrl(main));
    }

    @Test
    public void backThenOnExitAsksOnceAndASecondTimeCloses() throws Exception {
        MainActivity main = logIn(PHONE, "pw123");
        // The back key alone does not close the screen. The first onExit only shows the
        // press-again toast, and the second one finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        bridge(main).onExit();
        idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        bridge(main).onExit();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitToLoginClearsTheCacheTheCookieAndTheAlias() throws Exception {
        MainActivity main = logIn(PHONE, "pw123");
        // A stored cookie and a file in the cache dir are set up so exitToLogin2 can be seen to
        // clear both, remove the alias and return to login.
        AppUtils.setCookie(app, "SESSION=abc");
        File cached = new File(app.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        bridge(main).exitToLogin2("0");
        idle();
        assertFalse(cached.exists());
        assertEquals("", AppUtils.getCookie(app));
        assertTrue(ShadowLog.getLogsForTag("removeAlias==").get(0).msg.contains(PHONE));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void thePageReadsTheAppAndOpensAPendingMessageOnce() throws Exception {
        MainActivity main = logIn(PHONE, "pw123");
        WebJsBridge bridge = bridge(main);
        // getBaseUrl2 gives the chosen server's URL, and getWhichApp2 gives the fixed app code bx.
        assertEquals(server.serverUrl("hq"), bridge.getBaseUrl2());
        assertEquals("bx", bridge.getWhichApp2());

        // A url extra that is a path gets the server URL prepended. After loading about:blank, a
        // second triggerMsgClick2 loads nothing, so a pending message opens only once.
        main.setIntent(new Intent().putExtra("url", "/app/bx/msg.do?id=7"));
        bridge.triggerMsgClick2();
        idle();
        assertEquals(server.serverUrl("hq") + "/app/bx/msg.do?id=7", lastUrl(main));
        webView(main).loadUrl("about:blank");
        bridge.triggerMsgClick2();
        idle();
        assertEquals("about:blank", lastUrl(main));

        // A full http URL in the launch intent is loaded as it is, without the server prefix.
        Intent notification = new Intent(app, MainActivity.class).putExtra("url", "http://other.example/m.do");
        assertEquals("http://other.example/m.do", lastUrl(Robolectric.buildActivity(MainActivity.class, notification).setup().get()));
    }

    @Test
    public void theDetailScreenIsAWebScreenWithoutAPage() {
        // DetailActivity creates a WebView but loads no page on its own, so lastUrl is null.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        assertNotNull(webView(detail));
        assertNull(lastUrl(detail));
    }
}
