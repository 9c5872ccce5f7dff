/*
 * Drives one stub headband through the AndroidBle singleton under Robolectric and records each
 * parser callback as a short string in heard. setUp gives every test a fresh address, initialises
 * the client and registers three listeners on the DataParseUtil singleton; tearDown removes them
 * and disconnects. Tests connect through connect, which sets the work mode first and runs the main
 * looper so the start orders reach the band. They then check the written hex, or feed frames back
 * with band.send and compare heard in order.
 */
package com.es.es702lib.baseble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.es.es702lib.bean.DeviceStatus;
import com.es.es702lib.listener.OnCheckDeviceListener;
import com.es.es702lib.listener.OnDataListener;
import com.es.es702lib.listener.OnPacketLossListener;
import com.es.es702lib.model.DeviceWorkMode;
import com.es.es702lib.util.DataParseUtil;
import com.es.es702lib.util.HexStringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.Headband;

/** One headband through AndroidBle: start orders, and received frames reaching the listeners. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBleTest {
    /**
     * Static, so it keeps counting across the fresh instance JUnit makes for each test; setUp
     * pre-increments it, so the first test's band ends in :01 and the second's in :02.
     */
    private static int count;
    /**
     * Filled by all three listeners in the order the callbacks fire, and compared whole by the
     * assertions.
     */
    private final List<String> heard = new ArrayList<>();
    private final AndroidBle ble = AndroidBle.getInstance();
    private Headband band;

    /**
     * Each callback adds one line in the format the expected lists spell; for example
     * onBattery(false, 100f, 4.2f) becomes "battery false 100 4.20" through %.0f and %.2f.
     */
    private final OnDataListener listener = new OnDataListener() {
        public void onDeviceVersion(String v) { heard.add("sw " + v); }
        public void onHardwareVersion(String v) { heard.add("hw " + v); }
        public void onSpo2Version(String v) { heard.add("spo2 " + v); }
        public void onDeviceSN(String sn) { heard.add("sn " + sn); }
        public void onBattery(boolean charging, float level, float volt) { heard.add(String.format("battery %s %.0f %.2f", charging, level, volt)); }
        public void onEegdata(int[] data) { heard.add("eeg " + Arrays.toString(data)); }
        public void onSignalQuality(int q) { heard.add("signal " + q); }
        public void onAttentionESense(int a) { heard.add("attention " + a); }
        public void onMeditationESense(int m) { heard.add("meditation " + m); }
        public void onGyroscope(int[] g) { heard.add("gyro " + Arrays.toString(g)); }
        public void onBodyMove(String gesture, int type, int value) { heard.add("move " + gesture + " " + value); }
        public void onHeartSpo2(int hr, int spo2, int state, int motion, int valid) { heard.add("heart " + hr + " " + spo2); }
        public void onBodyAmbientTemp(String address, float body, float ambient) { heard.add("temp " + body + " " + ambient); }
        public void onDeviceStatus(DeviceStatus s) { heard.add("status " + s.getReport_state()); }
    };
    /**
     * Only onCheckDeviceData is recorded; the counter callback has an empty body, so counts never
     * enter heard.
     */
    private final OnCheckDeviceListener check = new OnCheckDeviceListener() {
        public void onCheckDeviceData(boolean result) { heard.add("check " + result); }

        public void onCountData(com.es.es702lib.entity.DataCounter counter) { }
    };
    private final OnPacketLossListener loss = n -> heard.add("loss " + n);

    @Before
    public void setUp() {
        band = new Headband("ES702-0001", String.format("00:11:22:33:44:%02X", ++count));
        // 0 is the success result here; initReportsMissingSupport shows -1 and -2 for the two
        // failure cases.
        assertEquals(0, ble.initBleClient(RuntimeEnvironment.getApplication()));
        DataParseUtil.getInstance().addOnDataListener(listener);
        DataParseUtil.getInstance().addOnCheckDeviceListener(check);
        DataParseUtil.getInstance().setOnPacketLossListener(loss);
    }

    @After
    public void tearDown() {
        // DataParseUtil is a singleton that outlives this test instance, so a listener left
        // registered would keep being called during later tests.
        DataParseUtil.getInstance().removeOnDataListener(listener);
        DataParseUtil.getInstance().removeOnCheckDeviceListener(check);
        DataParseUtil.getInstance().removeOnPacketLossListener(loss);
        ble.disConnect();
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due within it.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The mode is set before connect because the start orders depend on it, as the USER and
     * FACTORY tests expect different frames. 1500 ms of looper time lets the queued start orders
     * go out, and the result is every byte the band has received so far, as hex.
     */
    private String connect(DeviceWorkMode mode) {
        ble.setDeviceWorkMode(mode);
        ble.connect(band.address);
        idle(1500);
        assertTrue(band.isConnected());
        return HexStringUtils.bytesToHexString(band.written());
    }

    /** A control-data frame of one unit. */
    private static byte[] unit(int head, int... data) {
        // Lays out head, data length, then the data, and wraps it as a 0x23 frame; unit(0x01, 25)
        // gives units {0x01, 1, 25}.
        int[] units = new int[data.length + 2];
        units[0] = head;
        units[1] = data.length;
        System.arraycopy(data, 0, units, 2, data.length);
        return Headband.frame(0x23, units);
    }

    private static int[] ascii(String s) {
        // Each character's code becomes one int, so unit(0x16, ascii("SN01")) carries four data
        // values.
        return s.chars().toArray();
    }

    @Test
    public void initReportsMissingSupport() {
        // Without the BLE system feature init returns -1; the feature is switched back on before
        // the adapter is marked unsupported, so only the adapter is missing in the second call,
        // which returns -2.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(-1, ble.initBleClient(RuntimeEnvironment.getApplication()));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-2, ble.initBleClient(RuntimeEnvironment.getApplication()));
    }

    /** An hour of daylight saving time all year round. */
    static final TimeZone SUMMER = new SimpleTimeZone(3600000, "Summer", Calendar.JANUARY, 1, 0, 0,
            Calendar.DECEMBER, 31, 0, 86400000);

    /** The seconds of a time frame aa aa 00 00 07 23 11 04 t0 t1 t2 t3 in sent, less local now. */
    static long timeSentLessNow(String sent) {
        // Skips the 8-byte header (16 hex digits) and reverses the next four bytes, low byte
        // first; a t that begins "78563412" parses as 0x12345678.
        String t = sent.substring(sent.indexOf("aaaa000007231104") + 16);
        long seconds = Long.parseLong(t.substring(6, 8) + t.substring(4, 6) + t.substring(2, 4) + t.substring(0, 2), 16);
        // Local now is UTC milliseconds plus the default zone's offset at that instant, daylight
        // saving included, so under SUMMER it is UTC plus two hours, in seconds.
        return seconds - (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000;
    }

    @Test
    public void userStartQueriesSnOpensDataAndSetsTime() {
        // TimeZone.setDefault is JVM-wide, so the old zone is restored in finally even if an
        // assertion fails; under SUMMER a time frame that left out daylight saving would be an
        // hour off and fail the 3-second bound.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(SUMMER);
        String sent;
        try {
            sent = connect(DeviceWorkMode.USER);
            assertTrue(Math.abs(timeSentLessNow(sent)) <= 3);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(sent.startsWith("aaaa0000052216020100c4"));
        assertTrue(sent.contains("aaaa0000082220050f0cffe700b7"));
        // The address just connected is expected back as the last address.
        assertEquals(band.address, ble.getLastAddress());
    }

    @Test
    public void factoryStartSendsTestOrders() {
        String sent = connect(DeviceWorkMode.FACTORY);
        assertTrue(sent.contains("aaaa000005221502000"));
        assertTrue(sent, sent.contains("aaaa00000520"));
    }

    @Test
    public void receivedFramesReachTheListeners() {
        connect(DeviceWorkMode.USER);
        // The version, hardware, SpO2 version and SN units carry ASCII text; the numeric units
        // below carry 16-bit values, low byte first.
        band.send(unit(0x15, ascii("V1.2")));
        band.send(unit(0x14, ascii("H3")));
        band.send(unit(0x36, ascii("S7")));
        band.send(unit(0x16, ascii("SN01")));
        band.send(unit(0x0e, 420 & 0xff, 420 >> 8));
        band.send(unit(0x0e, 1330 & 0xff, 1330 >> 8));
        band.send(unit(0x3a, 1, 80, 3900 & 0xff, 3900 >> 8));
        band.send(unit(0x04, 8292 & 0xff, 8292 >> 8, 8092 & 0xff, 8092 >> 8));
        band.send(unit(0x01, 25));
        band.send(unit(0x02, 61));
        band.send(unit(0x03, 72));
        band.send(unit(0x06, 5, 0, 0xfb, 0xff));
        band.send(unit(0x07, 0x02, 9));
        band.send(unit(0x09, 66, 97));
        band.send(unit(0x0d, 3650 & 0xff, 3650 >> 8, 2500 & 0xff, 2500 >> 8));
        // The expected list pins each conversion: the raw 420 and 1330 under 0x0e read as 4.20 and
        // 3.30 volts, the EEG values 8292 and 8092 come out as 100 and -100 (each less 8192), the
        // gyro bytes fb ff give the signed -5, and 3650 and 2500 are hundredths, 36.5 and 25.0.
        assertEquals(Arrays.asList("sw V1.2", "hw H3", "spo2 S7", "sn SN01",
                "battery false 100 4.20", "battery true 0 3.30", "battery true 80 3.90",
                "eeg [100, -100]", "signal 25", "attention 61", "meditation 72", "gyro [5, -5]",
                "move left 9", "heart 66 97", "temp 36.5 25.0"), heard);
        // The SN unit also updates the SN that AndroidBle returns.
        assertEquals("SN01", ble.getSn());
    }

    @Test
    public void deviceStatusFramesSplitAcrossNotificationsAndBadChecksums() {
        connect(DeviceWorkMode.USER);
        // Nineteen zero data bytes with byte 4 set; the expected list reads 1 there as report
        // state 1 with a passing device check, and 0 as a failing one.
        int[] status = new int[19];
        status[4] = 1;
        byte[] frame = unit(0x13, status);
        // The first ten bytes alone produce no callback, so the parser must hold the partial frame
        // until the rest arrives in the next notification.
        band.send(Arrays.copyOfRange(frame, 0, 10));
        assertTrue(heard.isEmpty());
        band.send(Arrays.copyOfRange(frame, 10, frame.length));
        byte[] bad = unit(0x01, 25);
        // Bumping the last byte breaks the frame check, and the frame is expected to count as one
        // lost packet instead of giving a signal value.
        bad[bad.length - 1]++;
        band.send(bad);
        status[4] = 0;
        band.send(unit(0x13, status));
        assertEquals(Arrays.asList("status 1", "check true", "loss 1", "status 0", "check false"), heard);
    }
}
