package com.ralrabex.common.utils;

/**
 * Settings for the app's outside services.
 */
public class HttpConfig {
    /**
     * The app's id with WeChat, set by the system property wechat.appid.
     */
    public static final String WECHAT_APPID = System.getProperty("wechat.appid", "");
}
