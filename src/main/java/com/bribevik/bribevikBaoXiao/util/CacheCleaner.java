/*
 * Empties the internal cache directory and, when one exists, the external cache directory. Both
 * directories themselves are kept.
 */
package com.bribevik.bribevikBaoXiao.util;

import android.content.Context;

import java.io.File;

public class CacheCleaner {

    /**
     * 清空应用内部和外部的缓存目录
     */
    public static void clearAllCache(Context context) {
        FileUtils.deleteFolderContents(context.getCacheDir().getPath());
        File externalCacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable.
        if (externalCacheDir != null) {
            FileUtils.deleteFolderContents(externalCacheDir.getPath());
        }
    }
}
