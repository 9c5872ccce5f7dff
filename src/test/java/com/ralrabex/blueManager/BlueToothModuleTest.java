/*
 * Drives the Bluetooth native module with the calls JS makes, against a Headband on Robolectric's
 * Bluetooth shadows. Promise answers land in one list that is read by call position, and events
 * sent to JS are read back from the JsBridge by name. scan must run before connect, and timed
 * steps advance the main looper through idle.
 */
package com.ralrabex.blueManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.es.es702lib.util.HexStringUtils;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.ralrabex.MainPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Headband;
import stubs.JsBridge;

/** The Bluetooth native module as JS calls it, the headband stand-in at the other end. */
@RunWith(RobolectricTestRunner.class)
public class BlueToothModuleTest {
    /**
     * Resolves append their first argument and rejections append "rejected", so an index is the
     * position of that call's answer.
     */
    private final List<Object> resolved = new ArrayList<>();
    private static int count;
    private JsBridge js;
    private BlueToothModule module;
    private Headband band;

    @Before
    public void setUp() throws Exception {
        // Clears the manager's static instance so that one left over from an earlier test is not
        // reused.
        Field instance = AndroidBlueToothManager.class.getDeclaredField("sAndroidBlueToothManager");
        instance.setAccessible(true);
        instance.set(null, null);
        band = new Headband("Lotus-1 0002", String.format("0A:0B:0C:0D:0E:%02X", ++count));
        js = new JsBridge(RuntimeEnvironment.getApplication());
        // Relies on the Bluetooth module being second in MainPackage's list.
        module = (BlueToothModule) new MainPackage().createNativeModules(js.context).get(1);
    }

    private Promise promise() {
        return new PromiseImpl(a -> resolved.add(a[0]), a -> resolved.add("rejected"));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void scan() throws InterruptedException {
        module.startScan(promise());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Waits up to 60 × 50 ms = 3 s for the module's scan callback, since advertise only
        // reaches callbacks already registered.
        for (int i = 0; i < 60 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(50);
        }
        int before = resolved.size();
        // A device with another name and a stronger signal must not resolve the scan promise; the
        // headband's advertisement below does, with its address and name.
        new Headband("Other-2", "0A:0B:0C:0D:0F:01").advertise(-30);
        assertEquals(before, resolved.size());
        band.advertise(-50);
    }

    private void connect() throws InterruptedException {
        scan();
        module.connectToBlueTooth(promise());
        idle(1500);
    }

    @Test
    public void scanResolvesTheHeadbandAndSavesIt() throws Exception {
        // No device is saved yet, so this resolves "(null)" at index 0; the scan's map is index 1
        // and the later "hasDevice" is index 2.
        module.getDeviceData(promise());
        scan();
        module.getDeviceData(promise());
        JavaOnlyMap found = (JavaOnlyMap) resolved.get(1);
        assertEquals("(null)", resolved.get(0));
        assertEquals(band.address, found.getString("identifier"));
        assertEquals("Lotus-1 0002", found.getString("name"));
        assertEquals("hasDevice", resolved.get(2));
        assertEquals(1, js.named("searchedDevice").size());
        module.getBlueSwitch(promise());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.getBlueSwitch(promise());
        assertEquals(List.of("5", "4"), resolved.subList(3, 5));
    }

    @Test
    public void connectedHeadbandTakesWritesAndRaisesEvents() throws Exception {
        scan();
        module.connectToBlueTooth(promise());
        // Sent before the link is up, yet it is the first write the headband records.
        module.handlerDataWrite("AABB02140000");
        idle(1500);
        assertEquals("aabb02140000", HexStringUtils.bytesToHexString(band.writes().get(0)));
        assertEquals("", resolved.get(1));
        assertEquals(1, js.named("deviceconnect").size());
        module.connectToBlueTooth(promise());
        idle(1500);
        assertEquals(List.of(""), resolved.subList(2, resolved.size()));
        int before = band.writes().size();
        // The headband posts its answer to a write on the looper, and with no turn between them
        // only one of these identical writes reaches it.
        module.handlerDataWrite("AABB02130001");
        module.handlerDataWrite("AABB02130001");
        assertEquals(1, band.writes().size() - before);
        assertEquals("aabb02130001", HexStringUtils.bytesToHexString(band.writes().get(before)));

        band.send(HexStringUtils.hexStringToBytes("AABB0213005A"));
        band.send(HexStringUtils.hexStringToBytes("AABB021501"));
        assertEquals("aabb0213005a", ((JavaOnlyMap) js.named("devicePower").get(0).data).getString("powerPercent"));
        assertEquals(1, js.named("getVolumeOpen").size());
        // Each frame holds two leading units, then 100 samples as little-endian 16-bit pairs; i =
        // 0 gives 8192, written 0x00 then 0x20.
        for (int f = 0; f < 3; f++) {
            int[] units = new int[202];
            units[0] = 0x04;
            units[1] = 200;
            for (int i = 0; i < 100; i++) {
                int v = 8192 + (int) (300 * Math.sin(i * 2 * Math.PI * 10 / 256.0));
                units[2 + 2 * i] = v & 0xff;
                units[3 + 2 * i] = v >> 8;
            }
            band.send(Headband.frame(0x23, units));
        }
        // Each frame raises one EEG event; the three frames together raise one attention, one
        // meditation and one radar event.
        assertEquals(3, js.named("getEegData").size());
        assertEquals(1, js.named("getAttentionData").size());
        assertEquals(1, js.named("getMeditationData").size());
        assertEquals(1, js.named("getRadarData").size());
        String radar = ((JavaOnlyMap) js.named("getRadarData").get(0).data).getString("data");
        org.json.JSONArray ffts = new org.json.JSONObject(radar).getJSONArray("ffts");
        assertEquals(256, ffts.length());
        for (int i = 0; i < ffts.length(); i++) {
            assertTrue(ffts.get(i) instanceof Number);
        }
    }

    @Test
    public void dropThenReconnectReplaysQueuedWrites() throws Exception {
        connect();
        // While on is false, each connection attempt is answered disconnected with status 133;
        // over 8 s of looper time one deviceDisConnect event is expected.
        band.on = false;
        band.drop();
        idle(8000);
        assertEquals(1, js.named("deviceDisConnect").size());
        module.disConnect(promise());
        band.on = true;
        module.reConnectDevice();
        module.handlerDataWrite("AABB02140000");
        // Counted after the write is issued but before idle, so the next recorded write shows that
        // the write queued while reconnecting was sent once the link came up.
        int before = band.writes().size();
        idle(1500);
        assertEquals(2, js.named("deviceconnect").size());
        assertEquals("aabb02140000", HexStringUtils.bytesToHexString(band.writes().get(before)));
        module.disConnect(promise());
        idle(1500);
        assertTrue(!band.isConnected());
        module.removeDeviceData();
        module.getDeviceData(promise());
        assertEquals("(null)", resolved.get(resolved.size() - 1));
    }
}
