/*
 * Exposes a native module named "OpenSettings" whose method opens the system wireless and network
 * settings screen and reports the outcome through a JS callback.
 */
package com.ralrabex.openSetting;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenSettingsModule extends ReactContextBaseJavaModule {

    @ReactMethod
    public void openNetworkSettings(Callback callback) {
        Activity currentActivity = getCurrentActivity();
        // Without a foreground activity no screen can be started, so the callback gets false.
        if (currentActivity != null) {
            try {
                // ACTION_WIRELESS_SETTINGS opens the wireless and network settings screen.
                currentActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                // true only means the intent was sent, not that settings stayed open.
                callback.invoke(true);
            } catch(Exception e) {
                // Any failure reports the exception message string instead of a boolean.
                callback.invoke(e.getMessage());
            }
        }else{
            callback.invoke(false);
        }
    }

    public OpenSettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "OpenSettings";
    }

}
