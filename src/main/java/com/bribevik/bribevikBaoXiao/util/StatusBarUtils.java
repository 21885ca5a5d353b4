/*
 * Paints the status bar in the theme's primary color. The context must be an Activity, or the cast
 * throws ClassCastException.
 */
package com.bribevik.bribevikBaoXiao.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.bribevik.bribevikBaoXiao.R;

public class StatusBarUtils {

    public static void initStatusBar(Context context) {
        ((Activity) context).getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }
}
