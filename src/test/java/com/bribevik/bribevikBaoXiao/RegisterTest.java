/*
 * Covers the register screen, which is used both to create an account and, from login's
 * forgot-password button, to reset a password. Tests read and change the server's pictureCode,
 * smsCodes and accounts directly: to supply valid codes, to add or remove accounts, and to check
 * what was stored. Most steps are asynchronous, so every click that reaches the server is followed
 * by waitFor on a toast, a view change or the server's state. openReset fixes the order a reset
 * needs: phone typed, server chosen, picture code reloaded and typed, then the SMS code requested.
 */
package com.bribevik.bribevikBaoXiao;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.bribevik.bribevikBaoXiao.activity.LoginActivity;
import com.bribevik.bribevikBaoXiao.activity.LoginitActivity;
import com.bribevik.bribevikBaoXiao.activity.RegisterActivity;
import com.bribevik.bribevikBaoXiao.testsupport.ExampleHostRouting;
import com.bribevik.bribevikBaoXiao.testsupport.ServerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering, and resetting a password. */
public class RegisterTest extends AppTestBase {
    /**
     * One phone shared by the registration and reset tests, used as the accounts and smsCodes key.
     */
    private static final String PHONE = "13900000001";

    /**
     * Opens registration from the welcome screen's register button, the same path a new user
     * takes.
     */
    private RegisterActivity openRegister() {
        LoginitActivity welcome = launch();
        click(welcome, R.id.registerButton);
        return next(welcome, RegisterActivity.class);
    }

    @Test
    public void registerLoadsThePictureCodeSendsTheSmsCodeAndKeepsTheAccount() throws Exception {
        final RegisterActivity register = openRegister();
        final ImageView picture = register.findViewById(R.id.imgcode_iv);
        // The picture code loads when the screen opens. Clearing pictureCode and then clicking the
        // image shows that a click fetches a fresh code.
        waitFor(() -> picture.getDrawable() != null);
        server.pictureCode = null;
        click(register, R.id.imgcode_iv);
        waitFor(() -> server.pictureCode != null);

        type(register, R.id.phone_et, PHONE);
        // The wrong picture code x gets the SMS request refused with a toast, and the send button
        // stays enabled with its original label.
        type(register, R.id.code_et, "x");
        click(register, R.id.get_code_tv);
        waitFor(() -> "图形验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(register.findViewById(R.id.get_code_tv).isEnabled());
        assertEquals("获取验证码", text(register, R.id.get_code_tv));

        // After register fills the whole form, the SMS toast, the disabled send button, the stored
        // name and password value, and the phone in the result intent together show that every
        // step ran.
        register(register, PHONE, "李四", "secret1");
        assertTrue(ShadowToast.showedToast("短信验证码已发送"));
        assertFalse(register.findViewById(R.id.get_code_tv).isEnabled());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"李四", "e52d98c459819a11775936d8dfbb7929"}, server.accounts.get(PHONE));
        assertEquals(PHONE, shadowOf(register).getResultIntent().getStringExtra("phone"));
    }

    @Test
    public void registerTellsEachMissingFieldAndTheServersError() throws Exception {
        final RegisterActivity register = openRegister();
        waitFor(() -> server.pictureCode != null);
        // server.pictureCode is read when the array is built, so the waitFor above must come
        // first. Each step fills one more field, so the toast names the first empty one, in the
        // order phone, picture code, SMS code, name, password.
        String[][] steps = {{"", "", "", "", "手机号码不能为空"}, {PHONE, "", "", "", "图形验证码不能为空"},
                {PHONE, server.pictureCode, "", "", "短信验证码不能为空"}, {PHONE, server.pictureCode, "1", "", "姓名不能为空"},
                {PHONE, server.pictureCode, "1", "李四", "密码不能为空"}};
        for (String[] step : steps) {
            type(register, R.id.phone_et, step[0]);
            type(register, R.id.code_et, step[1]);
            type(register, R.id.smscode_et, step[2]);
            type(register, R.id.nickname_et, step[3]);
            click(register, R.id.commit_btn);
            assertEquals(step[4], ShadowToast.getTextOfLatestToast());
        }
        // With every field set, the SMS code 1 reaches the server. No code was sent, so it is
        // rejected and the screen stays open.
        type(register, R.id.pwd_et, "secret1");
        click(register, R.id.commit_btn);
        waitFor(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void aPictureCodeThatFailedToLoadIsReloadedFromTheRefreshText() throws Exception {
        // With no server and the routing switched, the picture code fails to load, so the image
        // hides and the refresh text shows. Clicking the refresh text once a server is back swaps
        // them again.
        server.stop();
        ExampleHostRouting.routeTo(1);
        final RegisterActivity register = openRegister();
        waitFor(() -> register.findViewById(R.id.refresh_imgcode_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, register.findViewById(R.id.imgcode_iv).getVisibility());
        server = ServerStandIn.start("hq");
        click(register, R.id.refresh_imgcode_tv);
        waitFor(() -> register.findViewById(R.id.imgcode_iv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, register.findViewById(R.id.refresh_imgcode_tv).getVisibility());
    }

    /** Login's "forgot password" with a server chosen, the picture code loaded and the SMS code asked for. */
    private RegisterActivity openReset(LoginActivity login, final String phone) throws Exception {
        // A dialog is already showing when the reset screen opens. Pressing send before a phone is
        // typed requests no code.
        click(login, R.id.forgetpwdButton);
        final RegisterActivity reset = next(login, RegisterActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(reset, R.id.get_code_tv);
        assertFalse(server.smsCodes.containsKey(phone));
        type(reset, R.id.phone_et, phone);
        // selServer_tv fetches the server list, and row 0 is picked once the AlertDialog has its
        // list.
        click(reset, R.id.selServer_tv);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // The refresh text reloads the picture code from the chosen server, and its value is typed
        // so the SMS request is accepted.
        click(reset, R.id.refresh_imgcode_tv);
        waitFor(() -> server.pictureCode != null);
        type(reset, R.id.code_et, server.pictureCode);
        // The SMS code is only requested here. Callers wait on smsCodes or on a toast themselves,
        // since an unknown phone gets a toast and no code.
        click(reset, R.id.get_code_tv);
        return reset;
    }

    @Test
    public void resetSetsTheNewPasswordOnTheChosenServerAndPutsThePhoneBack() throws Exception {
        server.accounts.put(PHONE, new String[]{"王五", "old"});
        LoginActivity login = next(launchAndClickLogin(), LoginActivity.class);
        final RegisterActivity reset = openReset(login, PHONE);
        waitFor(() -> server.smsCodes.containsKey(PHONE));
        type(reset, R.id.smscode_et, server.smsCodes.get(PHONE));
        type(reset, R.id.pwd_et, "newpass");
        type(reset, R.id.confirmPwd_et, "newpass");
        click(reset, R.id.commit_btn);
        waitFor(() -> reset.isFinishing());
        assertEquals("新密码设置成功，请牢记！", ShadowToast.getTextOfLatestToast());
        // The stored password changes from old to the expected value for newpass.
        assertEquals("e6053eb8d35e02ae40beeeacef203c1a", server.accounts.get(PHONE)[1]);
        // Clearing the username first proves that the phone shown comes from the reset result, not
        // from the earlier login.
        type(login, R.id.username, "");
        returnResult(login, reset);
        assertEquals(PHONE, text(login, R.id.username));
    }

    @Test
    public void resetTellsAnUnknownPhoneMismatchedPasswordsAndAMissingUser() throws Exception {
        LoginActivity login = next(launchAndClickLogin(), LoginActivity.class);
        final RegisterActivity reset = openReset(login, "13900000009");
        // An unregistered phone gets a toast, and the same screen is then reused with a registered
        // phone.
        waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));

        server.accounts.put(PHONE, new String[]{"王五", "old"});
        type(reset, R.id.phone_et, PHONE);
        click(reset, R.id.get_code_tv);
        waitFor(() -> server.smsCodes.containsKey(PHONE));
        type(reset, R.id.smscode_et, server.smsCodes.get(PHONE));
        type(reset, R.id.pwd_et, "newpass");
        // Differing passwords are refused before the account matters. Once they match with the
        // account removed, the server's missing-user toast appears.
        type(reset, R.id.confirmPwd_et, "other");
        click(reset, R.id.commit_btn);
        waitFor(() -> "密码两次输入不一致".equals(ShadowToast.getTextOfLatestToast()));

        server.accounts.remove(PHONE);
        type(reset, R.id.confirmPwd_et, "newpass");
        click(reset, R.id.commit_btn);
        waitFor(() -> "此用户不存在，请注册".equals(ShadowToast.getTextOfLatestToast()));
        // A server with no entries makes choosing a server report the address error, and the back
        // arrow then closes the screen.
        server.stop();
        server = ServerStandIn.start();
        click(reset, R.id.selServer_tv);
        waitFor(() -> "获取服务器地址异常".equals(ShadowToast.getTextOfLatestToast()));
        click(reset, R.id.back_iv);
        assertTrue(reset.isFinishing());
    }
}
