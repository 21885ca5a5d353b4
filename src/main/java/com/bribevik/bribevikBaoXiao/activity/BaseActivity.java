/*
 * Supplies the shared setup for the activities shown. onCreate inflates the layout a subclass
 * names through getLayoutId, then lets xUtils inject annotated views and click handlers, so
 * subclasses can use injected fields only after calling super.onCreate. It also builds a loading
 * dialog, points adImageFile at a fixed file in external storage, and prepares a downloads folder.
 * Two helpers handle runtime permissions: one asks for a permission, showing a rationale dialog
 * when needed, and the other sends the user to the app's system settings page.
 */
package com.bribevik.bribevikBaoXiao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.bribevik.bribevikBaoXiao.R;
import com.bribevik.bribevikBaoXiao.callback.SimpleCallback;
import com.bribevik.bribevikBaoXiao.view.LoadingDialog;

import java.io.File;

import org.xutils.x;

public abstract class BaseActivity extends Activity {

    /**
     * Codes in the 100s are for permission and install requests, and codes in the 200s are for
     * screens started from login; subclasses match on them in their result callbacks.
     */
    protected static final int REQUEST_PERMISSION_DOWNLOADS = 101;
    // 动态申请权限的requestCode
    protected static final int REQUEST_PERMISSION_UPDATE = 102;
    protected static final int REQUEST_PERMISSION_PICK_IMAGE = 103;
    protected static final int REQUEST_PERMISSION_PICK_FILE = 104;
    protected static final int REQUEST_INSTALL_APK = 105;

    protected static final int REQUEST_CODE_REGISTER = 201;
    protected static final int REQUEST_CODE_FORGET_PWD = 202;
    /**
     * Computed once when the class loads and ends with a separator, so a file name such as
     * adImg.png can be appended directly.
     */
    protected static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath() + File.separator;

    protected LoadingDialog loadingDialog;
    protected Context context;
    protected File adImageFile;
    protected String adImagePath = externalStoragePath + "adImg.png";
    /**
     * Stays empty unless external storage is mounted during onCreate.
     */
    protected String downloadPath = "";
    protected int defaultRequestCode = 200;

    /**
     * Called by onCreate before injection; the layout must contain every view the subclass
     * injects.
     */
    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must exist before x.view().inject, because injection finds views by id
        // in it.
        setContentView(getLayoutId());

        context = this;
        adImageFile = new File(adImagePath);

        x.view().inject(this);
        loadingDialog = new LoadingDialog(context, "正在加载.....");
        loadingDialog.setCanceledOnTouchOutside(false);

        // The folder is created only when storage is mounted; the result of mkdir is not checked,
        // so downloadPath is set even if the folder could not be made.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(externalStoragePath + "/AppDownloads");
            if (!file.exists()) {
                file.mkdir();
            }

            downloadPath = file.getPath() + "/";
        }
    }

    /**
     * Shows the rationale dialog only when the system reports that the user refused before. OK
     * requests the permission again and Cancel runs the callback if one is given; otherwise the
     * permission is requested at once, and the answer arrives in onRequestPermissionsResult under
     * requestCode.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode, final SimpleCallback callback) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this).setTitle(R.string.mis_permission_dialog_title).setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
                        }
                    }).setNegativeButton(R.string.mis_permission_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onInvoke();
                    }
                }
            }).create().show();
        } else {
            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Display setting permission dialog
     */
    protected void showPermissionSettingsDialog(final int requestCode) {
        // The dialog cannot be dismissed with back or an outside touch. OK opens this app's
        // details page in system settings, and the return is delivered to onActivityResult under
        // requestCode; Cancel only closes the dialog.
        new AlertDialog.Builder(context).setTitle(R.string.setting_camera_permission_title)
                .setMessage(R.string.setting_store_permission_content)
                .setPositiveButton(R.string.setting_camera_permission_queding,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, requestCode);
                            }
                        }).setNegativeButton(R.string.setting_camera_permission_cancel, null).setCancelable(false)
                .show();
    }

}
