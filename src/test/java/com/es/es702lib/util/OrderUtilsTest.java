/*
 * Connects one band in USER mode, clears the start orders from its record, then sends three
 * OrderUtils orders and checks each frame the band received. It checks the SN order's prefix and
 * checksum, the coefficient order's three values, and the router order's length byte, checksum and
 * tagged fields.
 */
package com.es.es702lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.model.DeviceWorkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.Headband;

/** Command frames as the headband receives them, checked by the headband's own frame rule. */
@RunWith(RobolectricTestRunner.class)
public class OrderUtilsTest {
    private static String hex(byte[] b) {
        return HexStringUtils.bytesToHexString(b);
    }

    @Test
    public void commandFramesReachTheHeadbandWhole() {
        Headband band = new Headband("ES702-0009", "00:11:22:33:88:01");
        AndroidBle ble = AndroidBle.getInstance();
        ble.initBleClient(RuntimeEnvironment.getApplication());
        ble.setDeviceWorkMode(DeviceWorkMode.USER);
        ble.connect(band.address);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Clears the start orders so that writes().get(0) is the SN order.
        band.writes().clear();

        OrderUtils.setDeviceSN("SN42");
        OrderUtils.SetSpo2ABC(1, 2, 3);
        OrderUtils.setRouterParam("net", "pw", "10.0.0.2", new int[]{0x1f, 0x90, 0, 0}, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        String sent = hex(band.written());

        byte[] sn = band.writes().get(0);
        // The length byte 04 is followed by SN42 in ASCII, 53 4e 34 32.
        assertEquals("aaaa00000723160453" + "4e3432", hex(sn).substring(0, 24));
        assertTrue(DataParseUtil.checkSum(sn));
        int coefs = sent.indexOf("aaaa00000c23");
        // Skips 12 hex digits of header; 1, 2 and 3 each take four bytes, low byte first.
        assertEquals("010000000200000003000000", sent.substring(coefs + 12, coefs + 36));
        byte[] router = HexStringUtils.hexStringToBytes(sent.substring(sent.indexOf("aaaa0000", coefs + 36)));
        // Byte 4 plus six bytes of framing must equal the router frame's length.
        assertEquals(router.length, (router[4] & 0xff) + 6);
        assertTrue(DataParseUtil.checkSum(router));
        assertTrue(hex(router).contains("c1027077" + "c2083130" + "2e302e302e32" + "c3041f900000" + "c402e803"));
    }
}
