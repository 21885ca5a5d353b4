/*
 * Exposes the app's actions to page JavaScript through the annotated methods and forwards each one
 * to a JsCallback. WebView runs JavaScript interface calls on a background thread. Each void
 * method therefore posts its call to a Handler on the main looper and returns at once, so the
 * host's UI work runs on the UI thread in call order. Methods that return a String call the
 * callback directly on the calling thread, because a posted call could not hand its result back.
 * Those callback methods therefore run off the main thread.
 */
package com.bribevik.bribevikBaoXiao.callback;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * 供页面调用的js接口（"myInterfaceName"）：无返回值的调用转到UI线程执行
 */
public class WebJsBridge {

    /**
     * Implemented by the hosting screen. Counts and flags typed as String are passed on exactly as
     * the page sent them.
     */
    public interface JsCallback {
        void selectImage2(boolean multiSelect, String maxCount, String userId, String uploadType);

        void onExit();

        void share2(String platform, String title, String describe, String url);

        void copyToClipboard(String str);

        void sendSms2(String phoneNum, String content);

        void pickPhoneContacts();

        void sendEmail2(String emailaddr, String emailtitle, String emailContent, boolean isAttachment);

        void selectFile2(String maxCount, String userId, String uploadType);

        void setBottomButton(String toolbarStr);

        void exitToLogin2(String flag);

        void downloadFile2(String fileUrl);

        /**
         * Unlike the void methods, this and the other String methods are called synchronously on
         * the JavaScript thread.
         */
        String getDownloadFile2();

        String deleteDownloadFile2(String fileNameStr);

        void openDownloadFile2(String fileNameStr);

        String getBaseUrl2();

        String getDeviceToken2();

        void triggerMsgClick2();

        String getWhichApp2();
    }

    private final JsCallback callback;
    /**
     * Bound to the given context's main looper, so posted calls run on the UI thread whichever
     * thread JavaScript calls from.
     */
    private final Handler handler;

    public WebJsBridge(Context context, JsCallback callback) {
        this.callback = callback;
        this.handler = new Handler(context.getMainLooper());
    }

    @JavascriptInterface
    public void selectImage2(final boolean multiSelect, final String maxCount, final String userId, final String uploadType) {
        // The arguments are final so the Runnable can capture them. The callback runs later, after
        // this method has already returned to the page.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.selectImage2(multiSelect, maxCount, userId, uploadType);
            }
        });
    }

    @JavascriptInterface
    public void onExit() {
        // The page calls this once WebViewActivity has left a back press to it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onExit();
            }
        });
    }

    @JavascriptInterface
    public void share2(final String platform, final String title, final String describe, final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.share2(platform, title, describe, url);
            }
        });
    }

    @JavascriptInterface
    public void copyToClipboard(final String str) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.copyToClipboard(str);
            }
        });
    }

    @JavascriptInterface
    public void sendSms2(final String phoneNum, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.sendSms2(phoneNum, content);
            }
        });
    }

    @JavascriptInterface
    public void pickPhoneContacts() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.pickPhoneContacts();
            }
        });
    }

    @JavascriptInterface
    public void sendEmail2(final String emailaddr, final String emailtitle, final String emailContent, final boolean isAttachment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.sendEmail2(emailaddr, emailtitle, emailContent, isAttachment);
            }
        });
    }

    @JavascriptInterface
    public void selectFile2(final String maxCount, final String userId, final String uploadType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.selectFile2(maxCount, userId, uploadType);
            }
        });
    }

    @JavascriptInterface
    public void setBottomButton(final String toolbarStr) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.setBottomButton(toolbarStr);
            }
        });
    }

    @JavascriptInterface
    public void exitToLogin2(final String flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.exitToLogin2(flag);
            }
        });
    }

    @JavascriptInterface
    public void downloadFile2(final String fileUrl) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.downloadFile2(fileUrl);
            }
        });
    }

    @JavascriptInterface
    public String getDownloadFile2() {
        // Blocks the JavaScript thread until the callback returns the listing string.
        return callback.getDownloadFile2();
    }

    @JavascriptInterface
    public String deleteDownloadFile2(String fileNameStr) {
        // Returns the callback's answer directly: BridgeTest expects "1" after a deletion and "0"
        // once the file is already gone.
        return callback.deleteDownloadFile2(fileNameStr);
    }

    @JavascriptInterface
    public void openDownloadFile2(final String fileNameStr) {
        // Posted like the other void calls, so any opening of the file happens on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.openDownloadFile2(fileNameStr);
            }
        });
    }

    @JavascriptInterface
    public String getBaseUrl2() {
        // Synchronous, so the page gets the base URL as the call's return value.
        return callback.getBaseUrl2();
    }

    @JavascriptInterface
    public String getDeviceToken2() {
        // Synchronous like getBaseUrl2, with the result returned straight to the page.
        return callback.getDeviceToken2();
    }

    @JavascriptInterface
    public void triggerMsgClick2() {
        // Posted to the main thread, so the host handles the message click as UI work.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.triggerMsgClick2();
            }
        });
    }

    @JavascriptInterface
    public String getWhichApp2() {
        // Synchronous; the page receives the callback's string as the return value.
        return callback.getWhichApp2();
    }
}
