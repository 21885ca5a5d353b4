/*
 * Drives the welcome and login screens under Robolectric. It checks where each button leads, what
 * a successful login stores through AppUtils, how several server entries become a pick list, and
 * which toast each bad input or failed server lookup gives. Each test starts from launch or
 * launchAndClickLogin and reads the next started activity off the screen's shadow, so each
 * assertion has to follow the click that starts that screen. Tests that need a different server
 * stop the current one first and assign the new one back to the server field, so later serverUrl
 * calls see it.
 */
package com.bribevik.bribevikBaoXiao;

import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;

import com.bribevik.bribevikBaoXiao.activity.LoginActivity;
import com.bribevik.bribevikBaoXiao.activity.LoginitActivity;
import com.bribevik.bribevikBaoXiao.activity.MainActivity;
import com.bribevik.bribevikBaoXiao.activity.RegisterActivity;
import com.bribevik.bribevikBaoXiao.testsupport.ExampleHostRouting;
import com.bribevik.bribevikBaoXiao.testsupport.ServerStandIn;
import com.bribevik.bribevikBaoXiao.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome and login screens. */
public class LoginTest extends AppTestBase {

    @Test
    public void welcomeOpensLoginAndRegisterAndANewUserLandsOnLogin() throws Exception {
        // The welcome screen finishes itself once login is pressed, so it does not stay underneath
        // the login screen.
        LoginitActivity welcome = launchAndClickLogin();
        assertTrue(welcome.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        welcome = launch();
        click(welcome, R.id.registerButton);
        RegisterActivity register = next(welcome, RegisterActivity.class);
        // The register screen receives request code 201 as an extra. The next test checks the same
        // value from the login screen's register button, so both entry points pass it.
        assertEquals(201, register.getIntent().getIntExtra("requestCode", 0));
        register(register, "13800000001", "张三", "secret1");
        // Handing the register screen's result back to the welcome screen opens login with the new
        // phone and password already filled in.
        returnResult(welcome, register);
        LoginActivity login = next(welcome, LoginActivity.class);
        assertEquals("13800000001", text(login, R.id.username));
        assertEquals("secret1", text(login, R.id.password));
    }

    @Test
    public void loginWithOneServerKeepsTheUserAndOpensTheMainScreen() throws Exception {
        // With a single-entry server, logIn needs no pick list, and that server's URL is stored
        // directly.
        logIn("13800000002", "pw123");
        String hq = server.serverUrl("hq");
        assertEquals(hq, AppUtils.getServerUrl(app));
        // The remember-me URL is the server URL plus the check path, carrying the mobile, the
        // expected check token for this phone and password, and remember-me=true. MainScreenTest
        // shows the main screen loading it first.
        assertEquals(hq + "/app/bx/check?mobile=13800000002&check=8fc83302c44fcb68b793ceca1d376996&remember-me=true",
                AppUtils.getRememberMe(app));

        // A second visit to login shows the last phone both as the field's text and as the first
        // autocomplete suggestion.
        LoginActivity again = next(launchAndClickLogin(), LoginActivity.class);
        assertEquals("13800000002", text(again, R.id.username));
        assertEquals("13800000002", ((AutoCompleteTextView) again.findViewById(R.id.username)).getAdapter().getItem(0));
        click(again, R.id.registerButton);
        assertEquals(201, shadowOf(again).getNextStartedActivity().getIntExtra("requestCode", 0));
    }

    @Test
    public void severalServersAreOfferedToPickFrom() throws Exception {
        // Two entries, hq and branch, make login show an AlertDialog list instead of choosing by
        // itself. The lookup completes asynchronously, hence the waitFor.
        server.stop();
        server = ServerStandIn.start("hq", "branch");
        final LoginActivity login = next(launchAndClickLogin(), LoginActivity.class);
        type(login, R.id.username, "13800000003");
        type(login, R.id.password, "pw");
        click(login, R.id.loginButton);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Picking row 1 stores the branch URL, so the rows follow the order the server lists them
        // in, and the main screen starts right away.
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(server.serverUrl("branch"), AppUtils.getServerUrl(login));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mistakesAndAMissingDirectoryAreToldAndGoNowhere() throws Exception {
        LoginActivity login = next(launchAndClickLogin(), LoginActivity.class);
        // Each row is phone, password and expected toast: an empty phone, an 11-digit number
        // starting with 2, a 10-digit number, and an empty password. Every case fails before any
        // request, so the toast is present right after the click.
        String[][] cases = {{"", "pw", "手机号码不能为空"}, {"23800000000", "pw", "手机号格式不对"},
                {"1380000000", "pw", "手机号格式不对"}, {"13800000000", "", "密码不能为空！"}};
        for (String[] c : cases) {
            type(login, R.id.username, c[0]);
            type(login, R.id.password, c[1]);
            click(login, R.id.loginButton);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // A running server with no entries still answers, yet login reports the address error and
        // shows no pick list.
        server.stop();
        server = ServerStandIn.start();
        type(login, R.id.password, "pw");
        click(login, R.id.loginButton);
        waitFor(() -> "获取服务器地址异常".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Resetting toasts makes the next wait prove that a new toast arrived, rather than
        // matching the previous one.
        ShadowToast.reset();
        server.stop();
        // With no server running and host routing switched by routeTo(1), the lookup fails the
        // same way, and no screen is started.
        ExampleHostRouting.routeTo(1);
        click(login, R.id.loginButton);
        waitFor(() -> "获取服务器地址异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
