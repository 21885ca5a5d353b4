/*
 * Read-only record of one entry from the server list JSON: a display name and its base URL.
 */
package com.bribevik.bribevikBaoXiao.bean;

/**
 * 服务器地址（服务器目录返回的json）
 */
public class ServerAddress {
    private String server_name;
    private String url;

    public String getServer_name() {
        return server_name;
    }

    public String getUrl() {
        return url;
    }
}
