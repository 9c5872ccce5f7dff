/*
 * Holds the preference key for the saved device info.
 */
package com.ralrabex.util;

public class SpConstants {

    //设备信息
    public static final String KEY_DEVICE_INFO = "key_device_info";

}
