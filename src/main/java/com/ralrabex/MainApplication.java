/*
 * Holds one React Native host for the app's whole life and loads native libraries when the app
 * starts.
 */
package com.ralrabex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.ralrabex.newarchitecture.MainApplicationReactNativeHost;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new MainApplicationReactNativeHost(this);

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader must be initialised before React Native loads any native code. false turns off
        // exopackage loading.
        SoLoader.init(this, /* native exopackage */ false);
    }
}
