package com.ralrabex.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

/**
 * TurboModule delegate whose module lookups are answered by native code in
 * ralrabex_appmodules.
 */
public class MainApplicationTurboModuleManagerDelegate
    extends ReactPackageTurboModuleManagerDelegate {

  /**
   * Static, so the library load happens once per process rather than once per delegate.
   */
  private static volatile boolean sIsSoLibraryLoaded;

  protected MainApplicationTurboModuleManagerDelegate(
      ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  protected native HybridData initHybrid();

  /**
   * Native method that answers whether the C++ side provides a module with this name.
   */
  native boolean canCreateTurboModule(String moduleName);

  /**
   * Given to ReactNativeHost, which calls build with the context and the package list.
   */
  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    protected MainApplicationTurboModuleManagerDelegate build(
        ReactApplicationContext context, List<ReactPackage> packages) {
      return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }

  @Override
  protected synchronized void maybeLoadOtherSoLibraries() {
    // The flag skips repeated SoLoader calls once the library is loaded.
    if (!sIsSoLibraryLoaded) {
      // If you change the name of your application .so / .dll (under ReactAndroid/src/main/jni),
      // please add the name of your app .so / .dll here.
      SoLoader.loadLibrary("ralrabex_appmodules");
      sIsSoLibraryLoaded = true;
    }
  }
}
