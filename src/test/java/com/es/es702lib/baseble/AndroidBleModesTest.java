/*
 * Robolectric tests that drive the AndroidBle singleton against a simulated Headband. Each test
 * connects to a fresh address, sends raw bytes as the band, and checks what the app writes back
 * and what listeners hear. setUp puts AndroidBle into open EEG mode. connect initialises the
 * client, connects, runs the main looper for 1.5 s and clears the setup writes. tearDown
 * unregisters the listener from both parsers and disconnects, because the singleton outlives each
 * test.
 */
package com.es.es702lib.baseble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.es.es702lib.listener.OnDataListener;
import com.es.es702lib.listener.OnGetDeviceFileListener;
import com.es.es702lib.model.DeviceFileOrder;
import com.es.es702lib.model.DeviceWorkMode;
import com.es.es702lib.util.CRCUtil;
import com.es.es702lib.util.DataParseUtil;
import com.es.es702lib.util.HexStringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Headband;

/** AndroidBle's other modes: the uMindLite headband, firmware update, report and file transfer, licence. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBleModesTest {
    /**
     * Static, so each connection in the same JVM gets a new address. The first is
     * 00:11:22:33:55:01.
     */
    private static int count;
    /**
     * The listener records events as text, so a test compares the whole sequence, in order, with
     * one assertion.
     */
    private final List<String> heard = new ArrayList<>();
    private final AndroidBle ble = AndroidBle.getInstance();
    private Headband band;

    private final OnDataListener listener = new OnDataListener() {
        public void onEegdata(int[] data) { heard.add("eeg " + Arrays.toString(data)); }
        public void onSignalQuality(String address, int q) { heard.add("noise " + q); }
        public void onAuthCode(int code, String alert) { heard.add("auth " + code); }
    };

    @Before
    public void setUp() {
        AndroidBle.enterOpenEEGMode();
    }

    @After
    public void tearDown() {
        DataParseUtil.getInstance().removeOnDataListener(listener);
        ble.parseBluetoothUtil.removeOnDataListener(listener);
        ble.disConnect();
    }

    private void connect(String name) {
        // The fourth connection, for example, gets 00:11:22:33:55:04.
        band = new Headband(name, String.format("00:11:22:33:55:%02X", ++count));
        ble.initBleClient(RuntimeEnvironment.getApplication());
        ble.setDeviceWorkMode(DeviceWorkMode.USER);
        ble.connect(band.address);
        idle(1500);
        // Writes made during connection setup are dropped, so assertions see only the traffic that
        // the test causes.
        band.writes().clear();
    }

    private void idle(long ms) {
        // Advances Robolectric's fake clock and runs main-looper tasks that fall due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** aa aa len payload checksum, as ParseBluetoothUtil reads it. */
    static byte[] gear(int... payload) {
        // Four extra bytes: two aa sync bytes, the length and the checksum.
        byte[] p = new byte[payload.length + 4];
        p[0] = (byte) 0xaa;
        p[1] = (byte) 0xaa;
        p[2] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            p[3 + i] = (byte) payload[i];
            sum += payload[i];
        }
        // The checksum is the inverted low byte of the payload sum. For example, gear(0x02, 5)
        // sums to 7 and ends in f8, giving aa aa 02 02 05 f8.
        p[p.length - 1] = (byte) ~sum;
        return p;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // A bitwise CRC with polynomial 0x1021 and start value 0, computed without the code
            // under test.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /** 01 (128 bytes) or 02 (1024 bytes), index ~index, data, CRC-16/XMODEM high byte first. */
    private static byte[] packet(int index, byte[] data) {
        byte[] p = new byte[data.length + 5];
        // Any length other than 128 is marked 0x02.
        p[0] = (byte) (data.length == 128 ? 0x01 : 0x02);
        p[1] = (byte) index;
        // 255 - index is the complement of the index byte, so index 1 gives fe and index 2 gives
        // fd.
        p[2] = (byte) (255 - index);
        System.arraycopy(data, 0, p, 3, data.length);
        int crc = crc16(data);
        p[p.length - 2] = (byte) (crc >> 8);
        p[p.length - 1] = (byte) crc;
        return p;
    }

    @Test
    public void uMindLiteOpensEegAfterItsVersionReply() {
        connect("uMindLite-01");
        ble.parseBluetoothUtil.addOnDataListener(listener);
        idle(100);
        int[] version = new int[40];
        version[0] = 0x52;
        version[1] = 38;
        band.send(gear(version));
        // Two signed 16-bit samples, high byte first: 00 64 is 100 and ff 9c is -100.
        band.send(gear(0x80, 4, 0x00, 0x64, 0xff, 0x9c));
        band.send(gear(0x02, 5));
        List<byte[]> w = band.writes();
        // After the band's version reply, the app's latest write is expected to be exactly this
        // frame.
        assertEquals("aaaa0840020001bc", HexStringUtils.bytesToHexString(w.get(w.size() - 1)));
        // One payload that holds a 0x52 item of length 3 and then a 0x02 item. Only the 0x02 value
        // is expected to reach the listener, as noise 7.
        band.send(gear(0x52, 3, 1, 2, 3, 0x02, 7));
        byte[] noise = gear(0x02, 9);
        // The frame is split across two notifications, with a stray 0x00 in front, so the parser
        // must skip that byte and join the parts.
        band.send(new byte[]{0x00, noise[0]});
        band.send(Arrays.copyOfRange(noise, 1, noise.length));
        assertEquals(Arrays.asList("eeg [100, -100]", "noise 5", "noise 7", "noise 9"), heard);
    }

    @Test
    public void firmwareUpdateRunsPacketByPacket() {
        connect("ES702-0002");
        List<String> progress = new ArrayList<>();
        ble.removeUpdateFirmwareListener();
        ble.addUpdateFirmwareListener(new AndroidBle.IFirmwareListener() {
            public void onUpdateCompleted(boolean ok) { progress.add("done " + ok); }

            public void onUpdateProgress(int total, int current) { progress.add(current + "/" + total); }
        });
        byte[] image = new byte[200];
        // 200 bytes at 128 per packet make two packets, hence the expected progress 1/2 and 2/2.
        Arrays.fill(image, (byte) 7);
        ble.setUpdateDataBuffer(image);
        ble.updateFirmware();
        // 0x43 is 'C', the byte with which the receiver asks for CRC-mode XMODEM.
        band.send(new byte[]{0x43});
        band.send(new byte[]{AndroidBle.ACK});
        // The NACK must make the app resend packet 2.
        band.send(new byte[]{AndroidBle.NACK});
        band.send(new byte[]{AndroidBle.ACK});
        band.send(new byte[]{AndroidBle.ACK});
        idle(100);
        String sent = HexStringUtils.bytesToHexString(band.written());
        assertTrue(sent.startsWith("aaaa0000052212020000"));
        // The resent packet puts the packet 2 header in the output twice, one 133-byte packet
        // apart. The difference is 266 because the text has two hex digits per byte.
        assertEquals(sent.indexOf("0102fd"), sent.lastIndexOf("0102fd") - 133 * 2);
        // The last byte written is 04, the XMODEM end-of-transmission byte.
        assertTrue(sent.endsWith("04"));
        assertEquals(Arrays.asList("1/2", "2/2", "done true"), progress);

        ble.updateFirmware();
        band.send(new byte[]{0x43});
        // 0x18, XMODEM's cancel byte, must end the update with done false.
        band.send(new byte[]{0x18});
        idle(100);
        assertEquals("done false", progress.get(progress.size() - 1));

        band.writes().clear();
        ble.updateFirmware();
        // The bytes after 'C' are expected to set CRCUtil.ONE_LEN to 0x90, that is 144.
        band.send(new byte[]{0x43, (byte) 0x90, 0x00, 0x14});
        idle(100);
        int oneLen = CRCUtil.ONE_LEN;
        // ONE_LEN is static and shared, so it is reset to 128 before the assertion. A failure then
        // cannot carry the changed size into later tests.
        CRCUtil.ONE_LEN = 128;
        assertEquals(0x90, oneLen);
        // Everything written after the first write must be one packet: 0x90 data bytes plus 5
        // framing bytes.
        assertEquals(0x90 + 5, band.written().length - band.writes().get(0).length);
    }

    @Test
    public void offlineReportIsSavedCheckedAndEnded() throws Exception {
        connect("ES702-0003");
        List<Boolean> ended = new ArrayList<>();
        ble.setOnSysDeviceListener(ended::add);
        byte[] report = new byte[150];
        for (int i = 0; i < report.length; i++) report[i] = (byte) (i + 30);
        // Two padding-valued bytes inside the report. Since the length header says 150, they are
        // expected to be kept.
        report[140] = report[141] = AndroidBle.CTRLZ_VALUE;
        byte[] first = new byte[128];
        // Bytes 0 to 3 are the header, holding the length 150 in byte 0. The report data starts at
        // offset 4, so 124 bytes fit in the first packet.
        first[0] = (byte) report.length;
        System.arraycopy(report, 0, first, 4, 124);
        byte[] second = new byte[128];
        Arrays.fill(second, AndroidBle.CTRLZ_VALUE);
        // 124 + 26 = 150. The rest of the second packet is CTRLZ padding.
        System.arraycopy(report, 124, second, 0, 26);
        byte[] bad = packet(1, first);
        // Index 132 is the last byte of the 133-byte packet, the CRC low byte, so the CRC check
        // must fail.
        bad[132]++;

        AndroidBle.enterSyncOfflineReportMode();
        band.send(bad);
        band.send(packet(1, first));
        band.send(packet(2, second));
        band.send(new byte[]{AndroidBle.END_UPDATE});
        idle(100);
        // 15, the XMODEM NAK, answers the bad packet, and 06 answers each of the two good packets.
        assertEquals("15" + "06" + "06", HexStringUtils.bytesToHexString(band.written()).substring(0, 6));
        assertEquals(Arrays.asList(true), ended);
        File[] saved = new File(AndroidBle.SYS_DEVICE_DATA_PATH).listFiles();
        // The file must equal the report exactly: the padding is cut by the length header, while
        // the CTRLZ bytes at 140 and 141 stay.
        assertArrayEquals(report, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void deviceFileIsFetchedIntoItsFolder() throws Exception {
        connect("ES702-0004");
        List<String> got = new ArrayList<>();
        ble.addOnGetDeviceFileListener(new OnGetDeviceFileListener() {
            public void onGetFileFinish(boolean ok, String path) { got.add(ok + " " + path); }

            public void onFileQueryResp(DeviceFileOrder.RespType type) { got.add(type.name()); }
        });
        AndroidBle.setTargetFilename("log/a.txt");
        band.send(Headband.frame(0x22, 0xa0, 1, 0x00));
        // The app answers the band's query reply by writing 'C' to start the transfer.
        assertEquals("43", HexStringUtils.bytesToHexString(band.writes().get(band.writes().size() - 1)));
        byte[] first = new byte[1024];
        first[0] = 3;
        first[4] = 'a';
        first[5] = 'b';
        first[6] = 'c';
        // The content is three bytes, abc. Everything from offset 7 to the end of the 1024-byte
        // block is padding.
        Arrays.fill(first, 7, 1024, AndroidBle.CTRLZ_VALUE);
        byte[] whole = packet(1, first);
        // The 1029-byte packet goes out as fifty-one 20-byte pieces and a last piece of 9 bytes,
        // which the parser must join.
        for (int i = 0; i < whole.length; i += 20) {
            band.send(Arrays.copyOfRange(whole, i, Math.min(i + 20, whole.length)));
        }
        band.send(new byte[]{AndroidBle.END_UPDATE});
        assertEquals("SUCCESS", got.get(0));
        // substring(5) drops "true ", leaving the path.
        String path = got.get(1).substring(5);
        // The target name log/a.txt is expected to appear in the file name as log_a.txt.
        assertTrue(got.get(1).startsWith("true ") && path.endsWith("_0004_log_a.txt"));
        assertEquals("abc", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void licenceRefusesAndHoldsBackEncryptedEeg() {
        connect("ES702-0005");
        // Listens through DataParseUtil, where the uMindLite test listened on parseBluetoothUtil.
        DataParseUtil.getInstance().addOnDataListener(listener);
        band.send(Headband.frame(0x23, 0xe0, 4, 'a', 'b', 'c', 'd'));
        band.send(Headband.frame(0x23, 0xe4, 4, 0x64, 0x20, 0x9c, 0x1f));
        band.send(Headband.frame(0x23, 0x04, 2, 0x64, 0x20));
        // Of the three frames, only auth code 2 and a single EEG sample of 100 are expected to
        // reach the listener.
        assertEquals(Arrays.asList("auth 2", "eeg [100]"), heard);
    }
}
