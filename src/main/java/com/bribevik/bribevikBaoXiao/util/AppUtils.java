/*
 * Static helpers shared by the screens: a no-space input filter, toasts, phone validation and MD5.
 * Getters and setters over one private preferences file keep the cookie, server URL, remember-me
 * value, last user and the set of user names. downloadFile runs an xUtils GET into a local path,
 * shows progress on a bar and reports success or failure through a NavigationCallback.
 * loadStartPicture shows an existing image full screen and reports a tap or a cancel. Preference
 * writes use apply, so they are queued rather than committed before the setter returns.
 */
package com.bribevik.bribevikBaoXiao.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bribevik.bribevikBaoXiao.callback.ConfirmCallback;
import com.bribevik.bribevikBaoXiao.callback.NavigationCallback;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppUtils {
    /**
     * Every getter and setter below goes through prefs(), so they all share this one file.
     */
    private static final String PREFS_NAME = "bx_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 输入框不能输入空格
     */
    public static void addSpaceFilter(EditText editText) {
        InputFilter[] filters = editText.getFilters();
        // The existing filters are kept and the new one is appended last, so it runs after them.
        filters = Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String text = source.subSequence(start, end).toString();
                // Returning null accepts the input unchanged; otherwise the spaces are dropped,
                // e.g. pasting "a b c" inserts "abc".
                return text.contains(" ") ? text.replace(" ", "") : null;
            }
        };
        editText.setFilters(filters);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isPhoneNumber(String phone) {
        // Matches the whole string: exactly 11 digits starting with 1. Ten digits or a leading "+"
        // fail, and a null argument throws.
        return phone.matches("1\\d{10}");
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger with sign 1 keeps the digest positive, and %032x pads leading zeros so
            // the hex string is always 32 characters long.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Java requires MD5 and UTF-8 support, so this path is treated as impossible and
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String getCookie(Context context) {
        // Returns an empty string, not null, when no cookie has been saved.
        return prefs(context).getString("cookie", "");
    }

    public static void setCookie(Context context, String cookie) {
        prefs(context).edit().putString("cookie", cookie).apply();
    }

    public static String getServerUrl(Context context) {
        return prefs(context).getString("serverUrl", "");
    }

    public static void setServerUrl(Context context, String serverUrl) {
        prefs(context).edit().putString("serverUrl", serverUrl).apply();
    }

    public static String getRememberMe(Context context) {
        return prefs(context).getString("rememberMe", "");
    }

    public static void setRememberMe(Context context, String rememberMeUrl) {
        prefs(context).edit().putString("rememberMe", rememberMeUrl).apply();
    }

    public static String getLastUserName(Context context) {
        return prefs(context).getString("lastUserName", "");
    }

    public static void setLastUserName(Context context, String userName) {
        prefs(context).edit().putString("lastUserName", userName).apply();
    }

    /**
     * 登录过的用户名，输入时提示
     */
    public static Set<String> getUserNameSet(Context context) {
        return prefs(context).getStringSet("userNames", new HashSet<String>());
    }

    public static void addUserName(Context context, String userName) {
        // Copies the set first, because the set from getStringSet must not be modified; a fresh
        // set is then written back. A duplicate name leaves the set unchanged.
        Set<String> names = new HashSet<>(getUserNameSet(context));
        names.add(userName);
        prefs(context).edit().putStringSet("userNames", names).apply();
    }

    public static String getFileNameFromUrl(String url) {
        // Returns everything after the last slash. With no slash, lastIndexOf gives -1 and the
        // whole string comes back; a trailing slash gives an empty name.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * 下载文件到localPath，进度显示在progressBar上
     */
    public static void downloadFile(Context context, String url, String localPath, final NavigationCallback callback, final ProgressBar progressBar) {
        RequestParams params = new RequestParams(url);
        // xUtils writes the response body to this path and passes that File to onSuccess.
        params.setSaveFilePath(localPath);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // xUtils delivers these callbacks on the main looper, so the progress bar is
                // changed directly.
                callback.onPrimaryAction();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i("downloadFileError===", ex.toString());
                callback.onSecondaryAction();
            }

            // Cancellation reaches neither callback method.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Hides the bar after either success or error.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // A size of zero or less means the total is unknown, and dividing by it is
                // skipped. Multiplying in long before the cast avoids overflow; e.g. 250 of 1000
                // bytes shows 25.
                if (total > 0) {
                    progressBar.setProgress((int) (current * 100 / total));
                }
            }
        });
    }

    /**
     * 有开机图片时全屏显示：点击图片onConfirm，否则关闭时onCancel
     */
    public static void loadStartPicture(Context context, final ConfirmCallback callback, String path) {
        // With no image file there is no dialog, and neither callback is called.
        if (!new File(path).exists()) {
            return;
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // decodeFile returns null for a file that is not an image, which leaves the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm();
                // dismiss does not fire the cancel listener, so a tap calls only onConfirm.
                dialog.dismiss();
            }
        });
        // A back press cancels the dialog, and only that path reaches onCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.onCancel();
            }
        });
        dialog.setContentView(imageView);
        dialog.show();
    }
}
