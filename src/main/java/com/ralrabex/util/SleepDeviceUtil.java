/*
 * Saves one paired sleep device as a JSON string under a single shared-preferences key, and parses
 * fields back out of that string. Readers take the stored string rather than a Context, and any
 * missing field or invalid JSON gives "".
 */
package com.ralrabex.util;

import android.content.Context;

import org.json.JSONObject;

public class SleepDeviceUtil {

    private static final String TAG_NAME = "name";
    private static final String TAG_MAC = "mac";
    private static final String TAG_ADDRESS = "address";

    public static void putDeviceToSp(Context context, String name, String mac, String address) {
        String deviceInfo = generateDeviceInfo(name, mac, address);
        // Overwrites any previously saved device, since only one key is used.
        SpUtils.putValueString(context, SpConstants.KEY_DEVICE_INFO, deviceInfo);
    }

    public static String getDeviceFromSp(Context context) {
        // Returns "" when nothing has been saved.
        return SpUtils.getValueString(context, SpConstants.KEY_DEVICE_INFO, "");
    }

    public static void clearDevice(Context context) {
        // Writes "" rather than removing the key, and the getters then return "" because "" fails
        // to parse as JSON.
        SpUtils.putValueString(context, SpConstants.KEY_DEVICE_INFO, "");
    }

    private static String generateDeviceInfo(String name, String mac, String address) {
        // Stays "" if building the JSON throws, so that empty string gets saved.
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json drops a key whose value is null, so a null name later reads back as "".
            jsonObject.put(TAG_NAME, name);
            jsonObject.put(TAG_MAC, mac);
            jsonObject.put(TAG_ADDRESS, address);
            // For example, name "A", mac "m", address "x" gives
            // {"name":"A","mac":"m","address":"x"}.
            result = jsonObject.toString();
        } catch(Exception e) {

        }
        return result;
    }

    public static String getName(String deviceInfo) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(deviceInfo);
            // getString throws when the key is missing, which is caught and gives "".
            result = jsonObject.getString(TAG_NAME);
        } catch(Exception e) {

        }
        return result;
    }

    public static String getMac(String deviceInfo) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(deviceInfo);
            result = jsonObject.getString(TAG_MAC);
        } catch(Exception e) {

        }
        return result;
    }

    public static String getAddress(String deviceInfo) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(deviceInfo);
            result = jsonObject.getString(TAG_ADDRESS);
        } catch(Exception e) {

        }
        return result;
    }

}
