/*
 * Registers the app's two native modules with React Native, built anew for each React context it
 * is given, and no view managers.
 */
package com.ralrabex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralrabex.blueManager.BlueToothModule;
import com.ralrabex.openSetting.OpenSettingsModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, linked by hand.
 */
public class MainPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes new module instances bound to the given context.
        return Arrays.<NativeModule>asList(
                new OpenSettingsModule(reactContext),
                new BlueToothModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list tells React Native that this package adds no native views.
        return Collections.emptyList();
    }
}
