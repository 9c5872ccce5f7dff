/*
 * Runs Serial against a real pseudo-terminal pair: socat links app, which Serial opens, to device,
 * which the test reads and writes as the headband would. setUp starts socat and hands the new
 * Serial to OrderSerialUtils, whose order helpers write through it; tearDown closes the port and
 * kills socat. framesGoBothWays checks the frame sent on open, a received signal frame reaching
 * DataParseUtil's listeners, and the data-open orders.
 */
package com.es.es702lib.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.listener.OnDataListener;
import com.es.es702lib.util.DataParseUtil;
import com.es.es702lib.util.HexStringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Headband;
import tp.xmaihh.serialport.stick.StaticLenStickPackageHelper;

/** The serial path over a pseudo-terminal pair made with socat. */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Process socat;
    private Serial serial;
    private File app;
    private File device;

    @Before
    public void setUp() throws Exception {
        app = new File(folder.getRoot(), "app");
        device = new File(folder.getRoot(), "device");
        // raw,echo=0 keeps the terminals from altering or echoing bytes, so what one end writes
        // the other reads unchanged.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + device).start();
        // socat creates the links after it starts, so the test waits up to two seconds for both to
        // exist before Serial looks for them.
        for (int i = 0; i < 100 && !(app.exists() && device.exists()); i++) {
            Thread.sleep(20);
        }
        serial = new Serial(RuntimeEnvironment.getApplication());
        // Static field that OrderSerialUtils.openDatas later in the test writes through.
        OrderSerialUtils.serial = serial;
    }

    @After
    public void tearDown() {
        serial.close();
        socat.destroy();
    }

    /** What the device end receives within the given time. */
    private static byte[] readFor(FileInputStream in, long ms) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Reads only what is available, so the loop does not block past its deadline; it
            // always runs for the full ms, so it also catches frames written late.
            int n = in.available();
            if (n > 0) {
                byte[] b = new byte[n];
                out.write(b, 0, in.read(b));
            } else {
                Thread.sleep(10);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void framesGoBothWays() throws Exception {
        CopyOnWriteArrayList<Integer> quality = new CopyOnWriteArrayList<>();
        OnDataListener listener = new OnDataListener() {
            @Override
            public void onSignalQuality(int q) {
                quality.add(q);
            }
        };
        DataParseUtil.getInstance().addOnDataListener(listener);
        // Set before open, which then writes the frame checked below.
        AndroidBle.enterOpenEEGMode();
        try (FileInputStream in = new FileInputStream(device); FileOutputStream out = new FileOutputStream(device)) {
            // The list is expected to hold the resolved path of the app link, not the link itself.
            assertTrue(java.util.Arrays.asList(serial.getAllDevicesPath()).contains(app.toPath().toRealPath().toString()));
            assertTrue(serial.open(app.getPath()));
            // Only the first ten bytes are compared; more may follow within the 300 ms.
            assertEquals("aaaa00000522e0020000", HexStringUtils.bytesToHexString(readFor(in, 300)).substring(0, 20));

            out.write(Headband.frame(0x23, 0x01, 1, 42));
            out.flush();
            // The frame reaches the listener through Serial's reading of the port, not through
            // this thread, so the test polls for up to two seconds.
            for (int i = 0; i < 100 && quality.isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals(42, (int) quality.get(0));

            OrderSerialUtils.openDatas();
            String sent = HexStringUtils.bytesToHexString(readFor(in, 300));
            assertTrue(sent, sent.startsWith("aaaa0000082220050f10ffff00"));
            assertTrue(sent, sent.contains("aaaa000007231104"));
            // The path given to open, that is the link rather than its real path.
            assertEquals(app.getPath(), serial.getPath());
        } finally {
            // DataParseUtil is a singleton, so the listener is removed even when an assertion
            // fails.
            DataParseUtil.getInstance().removeOnDataListener(listener);
        }
    }

    @Test
    public void staticLengthHelperCutsFixedFrames() {
        StaticLenStickPackageHelper helper = new StaticLenStickPackageHelper(3);
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5});
        // A helper set to 3 returns the first three bytes; with only two left it returns null
        // rather than a short frame.
        assertArrayEquals(new byte[]{1, 2, 3}, helper.execute(in));
        assertNull(helper.execute(in));
    }
}
