/*
 * Reads the package lists the app's React Native hosts hand over and checks their order.
 */
package com.ralrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.ralrabex.newarchitecture.MainApplicationReactNativeHost;
import com.theweflex.react.WeChatPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    @SuppressWarnings("unchecked")
    public void hostHandsReactNativeTheAutolinkedAndTheAppsPackages() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // getPackages is protected on ReactNativeHost, so it is looked up there and opened by
        // reflection; invoke then dispatches to the host's override.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost());

        // Exactly three packages, with the app's MainPackage last, after the core and WeChat
        // packages.
        assertEquals(3, packages.size());
        assertTrue(packages.get(0) instanceof MainReactPackage);
        assertTrue(packages.get(1) instanceof WeChatPackage);
        assertTrue(packages.get(2) instanceof MainPackage);

        // The new-architecture host is required only to end with MainPackage.
        packages = (List<ReactPackage>) getPackages.invoke(new MainApplicationReactNativeHost(app));
        assertTrue(packages.get(packages.size() - 1) instanceof MainPackage);
    }
}
