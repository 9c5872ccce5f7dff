/*
 * Stand-in for React Native's JS bridge, which cannot load on the JVM: a ReactApplicationContext
 * on the Robolectric application whose catalyst instance records each event emitted through
 * RCTDeviceEventEmitter. Every other bridge call answers with nothing.
 */
package stubs;

import android.app.Application;

import android.content.res.AssetManager;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModule;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsBridge {
    /** One emitted event: its name and its payload. */
    public static class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;

    public JsBridge(Application application) {
        context = new ReactApplicationContext(application);
        context.initializeWithInstance(new Instance());
    }

    public List<Event> named(String name) {
        List<Event> found = new java.util.ArrayList<>();
        for (Event e : events) {
            if (e.name.equals(name)) {
                found.add(e);
            }
        }
        return found;
    }

    /** The catalyst instance: hands out the recording JS modules and answers nothing else. */
    private class Instance implements CatalystInstance {
        public void runJSBundle() {}
        public boolean hasRunJSBundle() { return false; }
        public String getSourceURL() { return null; }
        public void invokeCallback(int callbackID, NativeArrayInterface arguments) {}
        public void callFunction(String module, String method, NativeArray arguments) {}
        public void destroy() {}
        /**
         * This stays false even after destroy, whereas React Native's instance reports true once
         * it has been destroyed.
         */
        public boolean isDestroyed() { return false; }
        public void initialize() {}
        public ReactQueueConfiguration getReactQueueConfiguration() { return proxy(ReactQueueConfiguration.class); }
        /**
         * Unlike React Native's catalyst instance, which forwards JS module calls across the
         * bridge to JavaScript, this returns a proxy that only records RCTDeviceEventEmitter.emit
         * into events and does nothing for every other call.
         */
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) { return proxy(jsInterface); }
        public <T extends NativeModule> boolean hasNativeModule(Class<T> c) { return false; }
        public <T extends NativeModule> T getNativeModule(Class<T> c) { return null; }
        public NativeModule getNativeModule(String moduleName) { return null; }
        public JSIModule getJSIModule(JSIModuleType moduleType) { return null; }
        public Collection<NativeModule> getNativeModules() { return Collections.emptyList(); }
        public void extendNativeModules(NativeModuleRegistry modules) {}
        public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
        public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
        public void registerSegment(int segmentId, String path) {}
        public void setGlobalVariable(String propName, String jsonValue) {}
        public JavaScriptContextHolder getJavaScriptContextHolder() { return null; }
        public RuntimeExecutor getRuntimeExecutor() { return null; }
        public RuntimeScheduler getRuntimeScheduler() { return null; }
        public void addJSIModules(List<JSIModuleSpec> jsiModules) {}
        public CallInvokerHolder getJSCallInvokerHolder() { return null; }
        public CallInvokerHolder getNativeCallInvokerHolder() { return null; }
        public void setTurboModuleManager(JSIModule getter) {}
        public void handleMemoryPressure(int level) {}
        public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean sync) {}
        public void loadScriptFromFile(String fileName, String sourceURL, boolean sync) {}
        public void loadSplitBundleFromFile(String fileName, String sourceURL) {}
        public void setSourceURLs(String deviceURL, String remoteURL) {}
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        // Each proxy method other than emit answers false, 0 or null according to its return type,
        // so queue threads handed out here never run posted work, unlike React Native's, which
        // execute it.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getName().equals("emit") && type == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
                events.add(new Event((String) args[0], args[1]));
                return null;
            }
            if (MessageQueueThread.class == method.getReturnType()) {
                return proxy(MessageQueueThread.class);
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r == long.class) {
                return 0L;
            }
            if (r == int.class) {
                return 0;
            }
            return null;
        });
    }
}
