package com.ralrabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric runs this in place of MainApplication. It plays the installer's part: the app gets
 * a native library folder and a signing certificate (a debug one, which the licence does not
 * trust), as an installed app has; then the app starts as it is.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("30820d0e")};
        super.onCreate();
    }
}
