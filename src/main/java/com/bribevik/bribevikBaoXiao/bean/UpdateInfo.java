/*
 * Mutable holder for one release read from update.xml: the version name for display, an integer
 * version code, the package URL and the release notes.
 */
package com.bribevik.bribevikBaoXiao.bean;

/**
 * 版本更新信息（update.xml）
 */
public class UpdateInfo {
    private String versionName;
    /**
     * Stays 0 until it is set.
     */
    private int versionCode;
    private String url;
    private String description;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
