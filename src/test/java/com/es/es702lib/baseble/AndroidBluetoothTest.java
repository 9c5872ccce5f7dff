/*
 * Connects two or three stub headbands at once through the AndroidBluetooth singleton and checks
 * that each address keeps its own parser and its own listeners. Data listeners are added per
 * address after connecting, and callbacks are recorded in heard as strings tagged by band. The
 * first test also waits on real time for the count and RSSI callbacks.
 */
package com.es.es702lib.baseble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.es.es702lib.entity.DataCounter;
import com.es.es702lib.listener.OnCheckDeviceListener;
import com.es.es702lib.listener.OnConnectListener;
import com.es.es702lib.listener.OnDataListener;
import com.es.es702lib.util.HexStringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Headband;

/** Two headbands at once through AndroidBluetooth. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBluetoothTest {
    /**
     * A copy-on-write list, so adds from another thread while the test reads or clears it cannot
     * throw ConcurrentModificationException.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Tags each signal value with the band it was registered for, so a value that reached the
     * wrong address would show up as, say, "A signal 22".
     */
    private OnDataListener listener(String tag) {
        return new OnDataListener() {
            @Override
            public void onSignalQuality(String address, int q) {
                heard.add(tag + " signal " + q);
            }
        };
    }

    @Test
    public void twoHeadbandsAreParsedApartCountedAndMeasured() throws Exception {
        Headband a = new Headband("ES702-A", "00:11:22:33:66:01");
        Headband b = new Headband("ES702-B", "00:11:22:33:66:02");
        AndroidBluetooth bt = AndroidBluetooth.getInstance();
        bt.addOnConnectListener(new OnConnectListener() {
            @Override
            public void onConnectedRssi(String address, int rssi) {
                heard.add("rssi " + rssi);
            }
        });
        bt.addOnCheckDeviceListener(new OnCheckDeviceListener() {
            public void onCheckDeviceData(boolean result) { }

            public void onCountData(DataCounter counter) {
                heard.add("count " + counter.address);
            }
        });
        assertEquals(BleConfig.SUPPORT_BLE, bt.initBleClient(RuntimeEnvironment.getApplication()));
        TimeZone zone = TimeZone.getDefault();
        // The time frame is checked on band a only, under the all-year daylight-saving zone, and
        // the JVM default is restored in finally.
        TimeZone.setDefault(AndroidBleTest.SUMMER);
        try {
            assertTrue(bt.connect(a.address));
            assertTrue(bt.connect(b.address));
            // Looper time for the start orders queued by both connects to be written.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(Math.abs(AndroidBleTest.timeSentLessNow(HexStringUtils.bytesToHexString(a.written()))) <= 3);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(a.isConnected() && b.isConnected());
        bt.addOnDataListener(a.address, listener("A"));
        bt.addOnDataListener(b.address, listener("B"));
        for (Headband band : new Headband[]{a, b}) {
            String sent = HexStringUtils.bytesToHexString(band.written());
            assertTrue(sent, sent.startsWith("aaaa0000052216020100c4"));
            // Both bands get the same start and data-open frames; the data-open frame expected
            // here differs from AndroidBleTest's USER one after 0f.
            assertTrue(sent, sent.contains("aaaa0000082220050f3cffff00"));
        }
        heard.clear();
        // The same unit with a different value on each band: head 0x01 with one data byte, read as
        // signal quality.
        a.send(Headband.frame(0x23, 0x01, 1, 11));
        b.send(Headband.frame(0x23, 0x01, 1, 22));
        assertTrue(heard.containsAll(List.of("A signal 11", "B signal 22")));
        assertTrue(!heard.contains("A signal 22") && !heard.contains("B signal 11"));
        heard.clear();
        // Real time, not looper time: the count and RSSI callbacks are checked only after 1100 ms
        // of wall clock and one run of the main looper, and the counts must name both addresses.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.contains("count " + a.address) && heard.contains("count " + b.address));
        assertTrue(heard.toString(), heard.contains("rssi -50"));
    }

    @Test
    public void eachHeadbandKeepsItsOwnReplyParserAndAnUnnamedOneStarts() {
        AndroidBluetooth bt = AndroidBluetooth.getInstance();
        bt.initBleClient(RuntimeEnvironment.getApplication());
        Headband a = new Headband("uMindLite-A", "00:11:22:33:66:11");
        Headband b = new Headband("uMindLite-B", "00:11:22:33:66:12");
        // A band with a null name; its written frames must still begin with the same start order a
        // named band gets.
        Headband unnamed = new Headband(null, "00:11:22:33:66:13");
        assertTrue(bt.connect(a.address));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bt.addOnDataListener(a.address, new OnDataListener() {
            @Override
            public void onEegData(String address, int[] eeg) {
                heard.add("eeg " + java.util.Arrays.toString(eeg));
            }
        });
        // gear comes from AndroidBleModesTest; this one reaches a before b and the unnamed band
        // connect, so a's state must survive their connections.
        a.send(AndroidBleModesTest.gear(0x52, 1, 0));
        assertTrue(bt.connect(b.address));
        assertTrue(bt.connect(unnamed.address));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // An EEG frame of two 16-bit values, high byte first here: 00 64 is 100 and ff 9c is -100.
        // Split after five bytes, it must still yield exactly one eeg callback.
        byte[] eeg = AndroidBleModesTest.gear(0x80, 4, 0x00, 0x64, 0xff, 0x9c);
        a.send(java.util.Arrays.copyOfRange(eeg, 0, 5));
        a.send(java.util.Arrays.copyOfRange(eeg, 5, eeg.length));
        assertEquals(List.of("eeg [100, -100]"), heard);
        assertTrue(HexStringUtils.bytesToHexString(unnamed.written()).startsWith("aaaa0000052216020100c4"));
    }
}
