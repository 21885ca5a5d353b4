/*
 * Drives the main screen's WebJsBridge as page JavaScript would, after a real login, and checks
 * what the app does. Picked images are re-encoded and uploaded up to the requested count, with the
 * result handed back through javascript: URLs. Avatars go through the crop screen, documents are
 * uploaded byte for byte, and a denied storage permission leads to a rationale or a settings
 * prompt. Further tests cover sharing, the clipboard, SMS and email intents, a contacts provider
 * whose rows are filtered and sorted by index letter, and downloads that are fetched, reused,
 * listed, deleted and opened.
 */
package com.bribevik.bribevikBaoXiao;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bribevik.bribevikBaoXiao.activity.MainActivity;
import com.bribevik.bribevikBaoXiao.callback.WebJsBridge;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.nereo.multi_image_selector.PickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the page asks of the app through its bridge. */
public class BridgeTest extends AppTestBase {
    /**
     * Tests that touch files grant this permission first; one test denies it on purpose.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Bytes that BitmapFactory cannot decode, so an upload must keep them unchanged.
     */
    private static final byte[] PDF = "%PDF-1.4 expense".getBytes(StandardCharsets.UTF_8);

    private MainActivity main;
    private WebJsBridge bridge;

    @Before
    public void openMainScreen() throws Exception {
        // Each test starts on a new main screen reached through the login flow.
        main = logIn("13600000001", "pw123");
        bridge = bridge(main);
    }

    private static File image(String path) throws Exception {
        File file = new File(SDCARD, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40x30 PNG on disk that decodes, so the app's compression step treats it as an
            // image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ticks the given rows in the picker the main screen opened, confirms, and hands the result back. */
    private void pick(int... rows) {
        // The main screen must have started the picker; next fails otherwise.
        PickerActivity picker = next(main, PickerActivity.class);
        // The picker's root layout: child 0 is the list and child 1 is the confirm button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int row : rows) {
            shadowOf((ListView) layout.getChildAt(0)).performItemClick(row);
        }
        layout.getChildAt(1).performClick();
        // Delivers the picker's selection to the main screen as its activity result.
        returnResult(main, picker);
    }

    @Test
    public void pickedImagesUpToTheCountAreCompressedUploadedAndHandedToThePage() throws Exception {
        shadowOf(app).grantPermissions(READ);
        image("DCIM/Camera/a.png");
        image("DCIM/Camera/b.png");
        image("Pictures/c.png");
        // Asks for at most "2" images, although three rows are ticked below.
        bridge.selectImage2(true, "2", "u1", "invoice");
        idle();
        pick(0, 1, 2);
        // Exactly two uploads plus a getUploadData call show the third pick was dropped.
        waitFor(() -> server.files.size() == 2 && lastUrl(main).startsWith("javascript:getUploadData("));
        // The upload type comes back as the last argument of the page call.
        assertTrue(lastUrl(main).endsWith(", 'invoice')"));
        byte[] sent = server.files.get("/files/u1/a.png");
        // Every JPEG starts with 0xFF 0xD8, so the PNG was re-encoded by compressImage before
        // upload.
        assertEquals((byte) 0xFF, sent[0]);
        assertEquals((byte) 0xD8, sent[1]);
    }

    @Test
    public void anAvatarIsCroppedThenUploadedAndSetOnThePage() throws Exception {
        shadowOf(app).grantPermissions(READ);
        image("DCIM/me.png");
        // A single selection with type "uploadAvatar" goes to the crop screen instead of a direct
        // upload.
        bridge.selectImage2(false, "1", "u1", "uploadAvatar");
        idle();
        pick(0);
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The picked file reaches the cropper as a content Uri, not as a file path.
        assertEquals("content", crop.getData().getScheme());
        // The crop result carries a bitmap in "data", which the app turns into the uploaded avatar
        // file.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        waitFor(() -> lastUrl(main).startsWith("javascript:setAvatar("));
        // The avatar is stored under the user id plus "_avatar.png".
        assertTrue(server.files.containsKey("/files/u1/u1_avatar.png"));
    }

    @Test
    public void pickedDocumentsAreUploadedUnchanged() throws Exception {
        shadowOf(app).grantPermissions(READ);
        // skip.png exists too, yet row 0 is the PDF, as the upload check below confirms.
        image("DCIM/skip.png");
        Files.write(new File(SDCARD, "report.pdf").toPath(), PDF);
        bridge.selectFile2("3", "u1", "docs");
        idle();
        pick(0);
        waitFor(() -> lastUrl(main).startsWith("javascript:getUploadData("));
        assertTrue(lastUrl(main).endsWith(", 'docs')"));
        // Equal byte for byte, because the PDF does not decode and compressImage returned the
        // source path.
        assertArrayEquals(PDF, server.files.get("/files/u1/report.pdf"));
    }

    /** Answers the system's permission screen, which the main screen opened last. */
    private void answerPermission(int result) {
        // Robolectric shows the permission request as a started activity, and replying with these
        // extras delivers the permission result to the main screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{READ})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void aDeniedPermissionExplainsOrSendsToSettingsAndAGrantCarriesOn() throws Exception {
        // Asking for the download list without the permission requests it with code 101.
        bridge.getDownloadFile2();
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(READ);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Once granted, no other screen starts, and the page is reloaded once.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, shadowOf(webView(main)).getReloadInvocations());
        shadowOf(app).denyPermissions(READ);
        // With the permission denied, an image request asks again with code 103.
        bridge.selectImage2(false, "1", "u1", "invoice");
        idle();
        assertArrayEquals(new String[]{READ}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(103, shadowOf(main).getLastRequestedPermission().requestCode);
        answerPermission(PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // With the rationale flag set, the dialog explains first, and confirming asks again with
        // code 104.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        bridge.selectFile2("1", "u1", "docs");
        idle();
        assertEquals(103, shadowOf(main).getLastRequestedPermission().requestCode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(104, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(READ);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // Granting then opens the picker in document mode.
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("documents", false));
    }

    @Test
    public void sharingToAKnownPlatformSendsAndTellsTheOutcome() {
        // WEIXIN sends a plain ACTION_SEND with the URL in the text, followed by a toast naming
        // the platform.
        bridge.share2("WEIXIN", "报销单", "请查看", "http://expense.example/1");
        idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://expense.example/1"));
        assertEquals("微信 分享成功啦", ShadowToast.getTextOfLatestToast());

        // The app does not handle QQ, so nothing starts.
        bridge.share2("QQ", "报销单", "请查看", "http://expense.example/1");
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void clipboardSmsAndEmailGoToTheirApps() {
        bridge.copyToClipboard("BX-2024-001");
        bridge.sendSms2("10086", "报销提醒");
        bridge.sendEmail2("boss@expense.example", "报销单", "请审批", true);
        // All three calls were posted by the bridge and only run here, in call order.
        idle();
        assertEquals("BX-2024-001", ((ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
        // getNextStartedActivity takes the latest start first, so the email chooser comes before
        // the SMS intent even though SMS was requested earlier.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"boss@expense.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("报销单", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("请审批", email.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment flag attaches the app logo resource as the stream.
        assertTrue(email.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/mipmap/bx_logo_new"));
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("10086", sms.getStringExtra("address"));
        assertEquals("报销提醒", sms.getStringExtra("sms_body"));

        // With checkActivities on, an intent that no activity handles throws, and the app shows
        // the SMS failure toast.
        shadowOf(app).checkActivities(true);
        bridge.sendSms2("10086", "报销提醒");
        idle();
        assertEquals("短信发送失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Contacts provider for the test: every row holds a name, a number and two numeric columns, so
     * the app's query must ask for four columns.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A number with spaces and a dash, which the app strips to digits.
            cursor.addRow(new Object[]{"张三", "138 0000-0001", 0, 1});
            // An empty number, so the contact is left out of the result.
            cursor.addRow(new Object[]{"没号码", "", 0, 2});
            // A name starting with a digit, so it is grouped under "#".
            cursor.addRow(new Object[]{"9号", "13700000009", 0, 3});
            cursor.addRow(new Object[]{"alice", "13900000002", 0, 4});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsWithANumberGoToThePageByIndexLetter() throws Exception {
        // Registered under the real contacts authority, so the app's query reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        bridge.pickPhoneContacts();
        waitFor(() -> lastUrl(main).startsWith("javascript:setPhoneContacts("));
        // Sorted by namePrefix with "#" before the letters; 张 gets "Z" from its pinyin, and
        // userIcon is empty.
        assertEquals("javascript:setPhoneContacts([{\"userName\":\"9号\",\"phoneNum\":\"13700000009\",\"userIcon\":\"\",\"namePrefix\":\"#\"},"
                + "{\"userName\":\"alice\",\"phoneNum\":\"13900000002\",\"userIcon\":\"\",\"namePrefix\":\"A\"},"
                + "{\"userName\":\"张三\",\"phoneNum\":\"13800000001\",\"userIcon\":\"\",\"namePrefix\":\"Z\"}])", lastUrl(main));
    }

    @Test
    public void downloadsAreFetchedOpenedListedAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(READ);
        server.files.put("/files/u1/合同.pdf", PDF);
        // Only the path is passed; the app resolves it against its server.
        bridge.downloadFile2("/files/u1/合同.pdf");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is saved in AppDownloads under the URL's last segment, then opened with the PDF
        // MIME type.
        assertArrayEquals(PDF, Files.readAllBytes(new File(SDCARD, "AppDownloads/合同.pdf").toPath()));

        // With the server's copy gone, the same download still opens, so an existing local file is
        // reused without fetching.
        server.files.clear();
        bridge.downloadFile2("/files/u1/合同.pdf");
        idle();
        assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());
        assertTrue(bridge.getDownloadFile2().contains("\"name\":\"合同.pdf\""));
        // Deleting answers "1" the first time and "0" once the file is gone; the empty folder then
        // lists as "[]".
        assertEquals("1", bridge.deleteDownloadFile2("合同.pdf"));
        assertEquals("0", bridge.deleteDownloadFile2("合同.pdf"));
        assertEquals("[]", bridge.getDownloadFile2());

        bridge.downloadFile2("/files/u1/合同.pdf");
        // With no local copy and no server file, the error path shows the failure toast.
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        Files.write(new File(SDCARD, "AppDownloads/a.xyz").toPath(), PDF);
        shadowOf(app).checkActivities(true);
        bridge.openDownloadFile2("a.xyz");
        idle();
        assertEquals("无应用可打开此文件", ShadowToast.getTextOfLatestToast());
    }
}
