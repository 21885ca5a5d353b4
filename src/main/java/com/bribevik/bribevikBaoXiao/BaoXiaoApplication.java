/*
 * Initializes the xUtils library with the application context once, when the process starts.
 */
package com.bribevik.bribevikBaoXiao;

import android.app.Application;

import org.xutils.x;

public class BaoXiaoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
