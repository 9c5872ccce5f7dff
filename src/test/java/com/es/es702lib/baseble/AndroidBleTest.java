package com.es.es702lib.baseble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.es.es702lib.model.DeviceWorkMode;
import com.es.es702lib.util.HexStringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.Headband;

@RunWith(RobolectricTestRunner.class)
public class AndroidBleTest {
    private Headband band;
    private final AndroidBle ble = AndroidBle.getInstance();

    @Before
    public void setUp() {
        band = new Headband("ES702-0001", "00:11:22:33:44:55");
        assertEquals(0, ble.initBleClient(RuntimeEnvironment.getApplication()));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void userStartQueriesSnAndOpensData() {
        ble.setDeviceWorkMode(DeviceWorkMode.USER);
        ble.connect(band.address);
        idle(1500);
        assertTrue(band.isConnected());
        String sent = HexStringUtils.bytesToHexString(band.written());
        System.out.println(sent);
        assertTrue(sent.contains("aaaa0000052216020100"));
    }
}
