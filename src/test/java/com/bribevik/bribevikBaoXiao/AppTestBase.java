/*
 * Robolectric base for end-to-end tests. Before each test it points external storage at one
 * emptied folder, gives xUtils the application, clears xUtils cookies and starts a ServerStandIn
 * named "hq" with one release published. After each test it stops that server. Helpers launch the
 * welcome screen, start whichever activity a screen requested last, return child results, click
 * and type into views, reach the WebView and its bridge, and run the main looper. waitFor joins
 * these steps to network work, since xUtils answers on the main looper, and logIn and register
 * chain them into the flows other tests start from.
 */
package com.bribevik.bribevikBaoXiao;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.bribevik.bribevikBaoXiao.activity.LoginActivity;
import com.bribevik.bribevikBaoXiao.activity.LoginitActivity;
import com.bribevik.bribevikBaoXiao.activity.MainActivity;
import com.bribevik.bribevikBaoXiao.activity.RegisterActivity;
import com.bribevik.bribevikBaoXiao.callback.WebJsBridge;
import com.bribevik.bribevikBaoXiao.testsupport.ServerStandIn;
import com.bribevik.bribevikBaoXiao.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app from its start, with the server stand-in up: shared steps of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /** One folder for external storage in every test: BaseActivity keeps its path in a static. */
    protected static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    /**
     * The application Robolectric created for this test.
     */
    protected Application app;
    /**
     * Started fresh for each test; tests read the codes and files it records.
     */
    protected ServerStandIn server;

    @Before
    public void startApp() throws Exception {
        SDCARD.mkdirs();
        // The folder is emptied rather than recreated, so files from an earlier test cannot show
        // up in this one.
        FileUtils.deleteFolderContents(SDCARD.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.toPath());
        app = RuntimeEnvironment.getApplication();
        // Points xUtils' static application field at this test's application.
        ReflectionHelpers.setStaticField(x.Ext.class, "app", app);
        // xUtils keeps cookies in its own store across tests, so they are cleared and each test
        // starts logged out.
        DbCookieStore.INSTANCE.removeAll();
        server = ServerStandIn.start("hq");
        server.release(1, "1.0", "", new byte[0]);
    }

    @After
    public void stopServer() {
        // Runs after every test, so the next test starts its own server.
        server.stop();
    }

    protected LoginitActivity launch() {
        // Uses the launcher intent, as a tap on the app icon would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume and makes the screen visible, so its views are laid
        // out.
        return Robolectric.buildActivity(LoginitActivity.class, intent).setup().get();
    }

    /** Starts, as Android would, the activity that `from` asked for last. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // The shadow hands back the intent started last and consumes it. The class-name check
        // fails the test if the screen went somewhere else.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished `child`'s result back to `parent`, for the intent it started the child with. */
    protected static void returnResult(Activity parent, Activity child) {
        // The child's own intent identifies the request the parent made, so the result reaches the
        // matching onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    protected static void click(Activity activity, int id) {
        // Zeroes xUtils' lastClickTime before every click, so clicks made back to back in a test
        // each reach their handler.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppTestBase.class.getClassLoader(),
                "org.xutils.view.EventListenerManager$DynamicHandler"), "lastClickTime", 0L);
        activity.findViewById(id).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** The page's bridge, as the WebView holds it. */
    protected static WebJsBridge bridge(Activity activity) {
        // "myInterfaceName" is the name the page uses to call the bridge.
        return (WebJsBridge) shadowOf(webView(activity)).getJavascriptInterface("myInterfaceName");
    }

    protected static String lastUrl(Activity activity) {
        // Also returns javascript: URLs, which is how tests see the app calling into the page.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including the bridge's posted calls and
        // xUtils callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done (xUtils answers on it), at most 10 s. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // Example: a condition that is true after three polls costs about 30 ms, while one that
        // never turns true fails with "timed out" after 10000 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            // The sleep gives xUtils' worker threads time to finish before the next idle.
            Thread.sleep(10);
        }
    }

    /** Welcome -> login -> main screen, as a user logs in with one server. */
    protected MainActivity logIn(String phone, String password) throws Exception {
        // The welcome screen must have started LoginActivity; next fails otherwise.
        final LoginActivity login = next(launchAndClickLogin(), LoginActivity.class);
        type(login, R.id.username, phone);
        type(login, R.id.password, password);
        click(login, R.id.loginButton);
        // A finishing login screen marks a successful login, and MainActivity is the screen it
        // asked for next.
        waitFor(() -> login.isFinishing());
        return next(login, MainActivity.class);
    }

    /** Fills in and sends RegisterActivity's form (201), reading the codes the stand-in gave. */
    protected void register(final RegisterActivity register, final String phone, String name, String password) throws Exception {
        // The form asks for a picture code on opening; the code the server recorded is typed in as
        // a user would read it.
        waitFor(() -> server.pictureCode != null);
        type(register, R.id.phone_et, phone);
        type(register, R.id.code_et, server.pictureCode);
        // Asking for the SMS code makes the server record one for this phone, which is then typed
        // in.
        click(register, R.id.get_code_tv);
        waitFor(() -> server.smsCodes.containsKey(phone));
        type(register, R.id.smscode_et, server.smsCodes.get(phone));
        type(register, R.id.nickname_et, name);
        type(register, R.id.pwd_et, password);
        click(register, R.id.commit_btn);
        waitFor(() -> register.isFinishing());
    }

    protected LoginitActivity launchAndClickLogin() {
        LoginitActivity welcome = launch();
        click(welcome, R.id.loginButton);
        return welcome;
    }
}
