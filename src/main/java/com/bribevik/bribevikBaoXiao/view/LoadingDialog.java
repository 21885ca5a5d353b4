/*
 * Spinner dialog with a fixed message. Because it is not cancelable, back and outside taps do not
 * close it, and only code can dismiss it.
 */
package com.bribevik.bribevikBaoXiao.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中的对话框：转圈和提示文字
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCancelable(false);
    }
}
