/*
 * Success and failure pair: AppUtils.downloadFile calls the primary action on success and the
 * secondary action on error.
 */
package com.bribevik.bribevikBaoXiao.callback;

public interface NavigationCallback {
    void onPrimaryAction();

    void onSecondaryAction();
}
