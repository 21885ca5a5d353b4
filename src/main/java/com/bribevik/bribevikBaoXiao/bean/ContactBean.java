/*
 * Holds one phone contact (name, number, icon and index letter) for the JSON array handed to the
 * page. Gson reads the fields directly, so the missing getters do not change the JSON.
 */
package com.bribevik.bribevikBaoXiao.bean;

/**
 * 手机联系人，以json交给页面
 */
public class ContactBean {
    private String userName;
    private String phoneNum;
    private String userIcon;
    private String namePrefix;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }
}
