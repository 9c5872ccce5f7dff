/*
 * A printed walk-through rather than a check. It starts the app under Robolectric, finds the app's
 * native modules through the React Native host, and calls BlueToothModule, OpenSettingsModule and
 * the WeChat entry activities as the JS side would, printing every promise result and every event
 * JsBridge collects. The stubs.Headband objects answer the scan, connect and writes: one band is
 * scanned, connected, fed frames, dropped and reconnected. Nothing is asserted, so a run fails
 * only on an exception.
 */
package com.ralrabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.ralrabex.blueManager.BlueToothModule;
import com.ralrabex.common.utils.HttpConfig;
import com.ralrabex.openSetting.OpenSettingsModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import com.ralrabex.wxapi.WXEntryActivity;
import com.ralrabex.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import stubs.Headband;
import stubs.JsBridge;
import stubs.WeChatApp;

/**
 * The app's start under Robolectric. The app comes up as Android starts it; then this example
 * plays the JS front end: it calls each @ReactMethod of the app's own package as JS would and
 * prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private JsBridge js;
    private int seen;

    private Promise promise(String call) {
        // Prints the first argument of whichever callback the module invokes, tagged with the
        // call's name.
        return new PromiseImpl(args -> System.out.println(call + " -> resolved " + args[0]),
                args -> System.out.println(call + " -> rejected " + args[0]));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void printEvents() {
        // seen counts the events already printed, so each call prints only the new ones.
        for (; seen < js.events.size(); seen++) {
            System.out.println("   event " + js.events.get(seen));
        }
    }

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.out.println("Application up: " + app.getClass().getSuperclass().getSimpleName());
        Headband band = new Headband("Lotus-1 0001", "0A:0B:0C:0D:0E:01");
        Headband other = new Headband("Other-1", "0A:0B:0C:0D:0E:02");
        js = new JsBridge(app);
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        BlueToothModule ble = null;
        OpenSettingsModule settings = null;
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(host)) {
            System.out.println("package " + p.getClass().getName());
            if (p instanceof com.theweflex.react.WeChatPackage) {
                // WeChat's module is initialised and registered with the app id before any WeChat
                // entry activity runs later in the walk.
                for (NativeModule m : p.createNativeModules(js.context)) {
                    m.initialize();
                    ((com.theweflex.react.WeChatModule) m).registerApp(HttpConfig.WECHAT_APPID,
                            args -> System.out.println("   WeChat registerApp -> " + args[1]));
                }
            }
            if (p instanceof MainPackage) {
                // Keeps the Bluetooth and settings modules; if MainPackage made neither, the later
                // calls on ble and settings would throw NullPointerException.
                for (NativeModule m : p.createNativeModules(js.context)) {
                    System.out.println("   module " + m.getName());
                    if (m instanceof BlueToothModule) ble = (BlueToothModule) m;
                    if (m instanceof OpenSettingsModule) settings = (OpenSettingsModule) m;
                }
            }
        }

        ble.getBlueSwitch(promise("getBlueSwitch (adapter on)"));
        // The adapter is switched off only between the two getBlueSwitch calls, then back on for
        // the scan and the connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ble.getBlueSwitch(promise("getBlueSwitch (adapter off)"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ble.getDeviceData(promise("getDeviceData (nothing saved)"));

        ble.startScan(promise("startScan"));
        // A real sleep after startScan, before the two adverts; other is louder at -40 than band
        // at -60, and the getDeviceData that follows shows which one the scan saved.
        Thread.sleep(1500);
        other.advertise(-40);
        band.advertise(-60);
        printEvents();
        ble.stopScan();
        System.out.println("stopScan");
        ble.getDeviceData(promise("getDeviceData (after the scan saved one)"));

        ble.connectToBlueTooth(promise("connectToBlueTooth"));
        idle(1500);
        printEvents();
        // Three writes, the last two identical, to show what reaches the band when an order
        // repeats.
        ble.handlerDataWrite("AABB02110000");
        ble.handlerDataWrite("AABB02130000");
        ble.handlerDataWrite("AABB02130000");
        System.out.println("handlerDataWrite x3, the headband got: " + hex(band.written()));

        band.send(hex("AABB0213005A"));
        band.send(hex("AABB0217 01"));
        band.send(hex("AABB0215 01"));
        band.send(Headband.frame(0x23, 0x01, 1, 50));
        for (int f = 0; f < 3; f++) {
            // A control frame with one 0x04 unit of 200 bytes: 100 samples, each low byte first.
            int[] units = new int[2 + 200];
            units[0] = 0x04;
            units[1] = 200;
            for (int i = 0; i < 100; i++) {
                // A sine of 10 cycles per 256 samples and amplitude 300 around 8192, raised by 50
                // per frame; the values stay between 7892 and 8592, within 16 bits.
                int v = (int) (8192 + 300 * Math.sin(i * 2 * Math.PI * 10 / 256.0) + 50 * f);
                units[2 + 2 * i] = v & 0xff;
                units[3 + 2 * i] = v >> 8;
            }
            band.send(Headband.frame(0x23, units));
        }
        idle(100);
        printEvents();

        // With on false the band does not answer, so the events printed after 8000 ms of looper
        // time show how the module handles a band that went away and stays away.
        band.on = false;
        band.drop();
        idle(8000);
        printEvents();

        ble.disConnect(promise("disConnect"));
        band.on = true;
        ble.reConnectDevice();
        ble.handlerDataWrite("AABB02140000");
        // Counted after the write call, so the frame printed is the first one the band receives
        // from this point on.
        int before = band.writes().size();
        idle(1500);
        printEvents();
        System.out.println("reConnectDevice replayed: " + hex(band.writes().get(before)));
        ble.disConnect(promise("disConnect"));
        ble.removeDeviceData();
        ble.getDeviceData(promise("getDeviceData (after removeDeviceData)"));

        Activity activity;
        try {
            // MainActivity may fail once React Native's native libraries are needed; a plain
            // Activity then serves as the host for the settings calls.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("MainActivity up");
        } catch (Throwable t) {
            System.out.println("MainActivity stopped where React Native's native code starts: " + t);
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        // Called once with no resumed activity and once after onHostResume, so both outcomes are
        // printed.
        settings.openNetworkSettings(args -> System.out.println("openNetworkSettings (no activity) -> " + args[0]));
        js.context.onHostResume(activity);
        settings.openNetworkSettings(args -> System.out.println("openNetworkSettings (with activity) -> " + args[0]
                + ", started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));

        Object subscriber = new WeiXinPrinter();
        EventBus.getDefault().register(subscriber);
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "login-code-1";
        // WeChatApp.respond builds the intent the entry activity reads; while WeiXinPrinter is
        // registered, the login result and the cancelled share can reach it through EventBus.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.respond(app, WXEntryActivity.class, login)).setup();
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.respond(app, WXEntryActivity.class, share)).setup();
        // Unregistered before the pay result, which goes through WXPayEntryActivity to
        // WeChatModule instead.
        EventBus.getDefault().unregister(subscriber);
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_OK;
        Robolectric.buildActivity(WXPayEntryActivity.class, WeChatApp.respond(app, WXPayEntryActivity.class, pay)).setup();
        System.out.println("WXPayEntryActivity handed its intent to WeChatModule");
        printEvents();
    }

    public static class WeiXinPrinter {
        /**
         * Prints each WeiXin event posted on the default EventBus while this subscriber is
         * registered.
         */
        @Subscribe
        public void onWeiXin(WeiXin w) {
            System.out.println("EventBus WeiXin type=" + w.getType() + " errCode=" + w.getErrCode() + " code=" + w.getCode());
        }
    }

    private static String hex(byte[] b) {
        return com.es.es702lib.util.HexStringUtils.bytesToHexString(b);
    }

    private static byte[] hex(String s) {
        return com.es.es702lib.util.HexStringUtils.hexStringToBytes(s);
    }
}
