/*
 * Keeps the WebView's last finished page address in a mutable static shared across screens.
 */
package com.bribevik.bribevikBaoXiao.util;

public class Constants {
    // WebView当前页面的地址
    public static String currentUrl = "";
}
