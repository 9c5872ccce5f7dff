/*
 * Configures the React Native host used when the new architecture is on: developer support is
 * disabled, the JS entry module is "index", and packages are the generated package list plus
 * MainPackage. It also supplies the builder for the app's TurboModule delegate and a JSI module
 * package. When React asks that package for JSI modules, it returns a single UIManager spec. That
 * spec's provider builds a ComponentFactory, registers core and then app components into it, wraps
 * the instance manager's view managers, and hands all of it to a FabricJSIModuleProvider.
 */
package com.ralrabex.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.EmptyReactNativeConfig;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.ralrabex.MainPackage;
import com.ralrabex.newarchitecture.components.MainComponentsRegistry;
import com.ralrabex.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
    public MainApplicationReactNativeHost(Application application) {
        super(application);
    }

    @Override
    public boolean getUseDeveloperSupport() {
        // Returning false keeps the instance manager off the dev server and dev menu, so the JS
        // bundle must be packaged with the app.
        return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        List<ReactPackage> packages = new PackageList(this).getPackages();
        // MainPackage is appended after every generated package, so the list must be mutable and
        // this package is registered last.
        packages.add(new MainPackage());
        return packages;
    }

    @Override
    protected String getJSMainModuleName() {
        // Resolved as the bundle's entry module, so the JS side must register its root component
        // from index.js.
        return "index";
    }

    @Override
    protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
        // React calls build on this builder with the context and package list to create the
        // delegate.
        return new MainApplicationTurboModuleManagerDelegate.Builder();
    }

    @Override
    protected JSIModulePackage getJSIModulePackage() {
        return new JSIModulePackage() {
            @Override
            public List<JSIModuleSpec> getJSIModules(
                    final ReactApplicationContext reactApplicationContext,
                    final JavaScriptContextHolder jsContext) {
                // Only one spec is added, so Fabric's UIManager is the only JSI module this
                // package provides.
                final List<JSIModuleSpec> specs = new ArrayList<>();

                specs.add(
                        new JSIModuleSpec() {
                            @Override
                            public JSIModuleType getJSIModuleType() {
                                return JSIModuleType.UIManager;
                            }

                            @Override
                            public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                                final ComponentFactory componentFactory = new ComponentFactory();
                                // Core components are registered before the app's own, all into
                                // the same factory that Fabric receives.
                                CoreComponentsRegistry.register(componentFactory);
                                // Register any custom components from different libraries
                                MainComponentsRegistry.register(componentFactory);

                                final ReactInstanceManager reactInstanceManager = getReactInstanceManager();

                                // Uses the view managers from every package so Fabric can also
                                // render components backed by legacy view managers.
                                final ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(
                                        reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

                                // EmptyReactNativeConfig supplies no config overrides, so Fabric
                                // runs with its defaults.
                                return new FabricJSIModuleProvider(
                                        reactApplicationContext,
                                        componentFactory,
                                        new EmptyReactNativeConfig(),
                                        viewManagerRegistry);
                            }
                        });

                return specs;
            }
        };
    }
}
