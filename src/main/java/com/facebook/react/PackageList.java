package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.theweflex.react.WeChatPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages React Native's autolinking finds among the app's npm packages: React Native's
 * own and react-native-wechat's.
 */
public class PackageList {
    private final ReactNativeHost reactNativeHost;

    public PackageList(ReactNativeHost reactNativeHost) {
        this.reactNativeHost = reactNativeHost;
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new WeChatPackage()
        ));
    }
}
