/*
 * Single hook with no arguments and no data.
 */
package com.bribevik.bribevikBaoXiao.callback;

public interface SimpleCallback {
    void onInvoke();
}
