/*
 * Turns any object into a JSON string through one Gson instance created once for the class.
 */
package com.bribevik.bribevikBaoXiao.util;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
