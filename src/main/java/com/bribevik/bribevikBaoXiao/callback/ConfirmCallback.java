/*
 * Result of a yes/no prompt: AppUtils.loadStartPicture calls onConfirm on a tap and onCancel when
 * the dialog is cancelled.
 */
package com.bribevik.bribevikBaoXiao.callback;

public interface ConfirmCallback {
    void onConfirm();

    void onCancel();
}
