package com.ralrabex.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/**
 * Java peer of a C++ registry. Constructing it hands the ComponentFactory to native code, which
 * adds the app's component descriptors.
 */
public class MainComponentsRegistry {
    static {
        // fabricjni must be loaded before the native initHybrid can run. The static block runs on
        // first use of the class.
        SoLoader.loadLibrary("fabricjni");
    }

    // Do not change the name of this field; it will be used from native code.
    private final HybridData mHybridData;

    private MainComponentsRegistry(ComponentFactory componentFactory) {
        // The cxx instance of this class will tell CxxComponentRegistry to
        // add CxxComponentDescriptor to the cxx ComponentFactory
        mHybridData = initHybrid(componentFactory);
    }

    /**
     * The returned instance holds mHybridData, and the caller here discards it.
     */
    public static MainComponentsRegistry register(ComponentFactory componentFactory) {
        return new MainComponentsRegistry(componentFactory);
    }

    private native HybridData initHybrid(ComponentFactory componentFactory);
}
