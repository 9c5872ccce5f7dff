/*
 * Bridges JavaScript calls to one AndroidBlueToothManager instance. Methods without a Promise
 * return nothing to JavaScript. Methods with one pass the promise to the manager to settle, except
 * getBlueSwitch, which resolves at once with the manager's value.
 */
package com.ralrabex.blueManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposed to JS as "BlueToothManager": each method hands on to AndroidBlueToothManager.
 */
public class BlueToothModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public BlueToothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module in NativeModules under this name.
        return "BlueToothManager";
    }

    private AndroidBlueToothManager manager() {
        // Looked up on every call rather than cached, with the context passed to getInstance each
        // time.
        return AndroidBlueToothManager.getInstance(reactContext);
    }

    @ReactMethod
    public void startScan(Promise promise) {
        manager().startScan(promise);
    }

    @ReactMethod
    public void stopScan() {
        manager().stopScan();
    }

    @ReactMethod
    public void connectToBlueTooth(Promise promise) {
        manager().connectToBlueTooth(promise);
    }

    @ReactMethod
    public void reConnectDevice() {
        manager().reConnectDevice();
    }

    @ReactMethod
    public void disConnect(Promise promise) {
        manager().disConnect(promise);
    }

    @ReactMethod
    public void handlerDataWrite(String hex) {
        manager().handlerDataWrite(hex);
    }

    @ReactMethod
    public void getDeviceData(Promise promise) {
        // The only forwarded call that also hands the context to the manager.
        manager().getDeviceData(promise, reactContext);
    }

    @ReactMethod
    public void removeDeviceData() {
        manager().removeDeviceData();
    }

    @ReactMethod
    public void getBlueSwitch(Promise promise) {
        // Resolved here and at once, so the manager never sees this promise.
        promise.resolve(manager().getBlueSwitch());
    }
}
