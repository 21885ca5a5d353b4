package com.bribevik.bribevikBaoXiao;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bribevik.bribevikBaoXiao.activity.MainActivity;
import com.bribevik.bribevikBaoXiao.testsupport.ExampleHostRouting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The update check when the main screen opens. */
public class UpdateTest extends AppTestBase {

    @Test
    public void aHigherVersionIsOfferedAndAnApkNotSignedLikeTheAppIsRefused() throws Exception {
        server.release(2, "2.0", "修复了报销单的问题", "not an apk".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        logIn("13500000001", "pw123");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("版本升级(2.0)", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("修复了报销单的问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(SDCARD, "update.apk").exists());
    }

    @Test
    public void theSameOrALowerVersionOffersNothing() throws Exception {
        logIn("13500000001", "pw123");
        waitFor(() -> !ShadowLog.getLogsForTag("版本升级==").isEmpty());
        assertEquals("版本号相同无需升级", ShadowLog.getLogsForTag("版本升级==").get(0).msg);
        server.release(0, "0.9", "", new byte[0]);
        logIn("13500000001", "pw123");
        waitFor(() -> ShadowLog.getLogsForTag("版本升级==").size() == 2);
        assertEquals("服务器版本号小", ShadowLog.getLogsForTag("版本升级==").get(1).msg);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableUpdateServerIsTold() throws Exception {
        logIn("13500000001", "pw123");
        waitFor(() -> !ShadowLog.getLogsForTag("版本升级==").isEmpty());
        ExampleHostRouting.routeTo(1);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "获取服务器更新信息失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
