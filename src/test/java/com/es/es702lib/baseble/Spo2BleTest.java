/*
 * Walks the SpO2 band through Spo2Ble: its connect orders, then each order the app sends with the
 * band's reply, then the file list, file download, delete and live values. An EEG band connected
 * first through AndroidBle must get no further writes once Spo2Ble starts. Replies are built by
 * reply, whose check byte the parser verifies, and the listener's strings are compared as one list
 * at the end.
 */
package com.es.es702lib.baseble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.es.es702lib.bean.Spo2File;
import com.es.es702lib.bean.Spo2Info;
import com.es.es702lib.listener.OnSpo2DataListener;
import com.es.es702lib.util.HexStringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.Headband;

/** The SpO2 path: orders out, replies, file list, file data and live values in. */
@RunWith(RobolectricTestRunner.class)
public class Spo2BleTest {
    private final List<String> heard = new ArrayList<>();

    /** fe 5a dir cmd payload… check, the check summing from byte 2. */
    private static byte[] reply(int dir, int cmd, int... payload) {
        // Two header bytes, dir, cmd, the payload and one check byte, hence five more bytes than
        // the payload.
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xfe;
        f[1] = 0x5a;
        f[2] = (byte) dir;
        f[3] = (byte) cmd;
        for (int i = 0; i < payload.length; i++) f[4 + i] = (byte) payload[i];
        byte check = 0;
        // A byte sum that wraps: reply(0x06, 0x12, 2) sums 0x06 + 0x12 + 0x02 to 0x1a, which is
        // the same frame setTestType is expected to write.
        for (int i = 2; i < f.length - 1; i++) check += f[i];
        f[f.length - 1] = check;
        return f;
    }

    private static String last(Headband band) {
        // Runs the queued looper tasks first, so a write posted by the last call has happened
        // before the last frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> w = band.writes();
        return HexStringUtils.bytesToHexString(w.get(w.size() - 1));
    }

    @Test
    public void ordersRepliesFilesAndLiveData() {
        Headband eeg = new Headband("Lotus-1 0009", "00:11:22:33:77:09");
        AndroidBle.getInstance().initBleClient(RuntimeEnvironment.getApplication());
        AndroidBle.getInstance().connect(eeg.address);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Taken after the EEG band's own start orders, so any later change would mean Spo2Ble
        // wrote to it.
        int eegWrites = eeg.writes().size();
        Headband band = new Headband("O2Ring-01", "00:11:22:33:77:01");
        Spo2Ble spo2 = Spo2Ble.getInstance();
        spo2.initBleClient(RuntimeEnvironment.getApplication());
        spo2.addOnSpo2DataListener(new OnSpo2DataListener() {
            public void onData(int s, int q, int hr, int step, int vol, int mov, int alarm) { heard.add("data " + s + " " + hr); }
            public void onTestType(int type, int code) { heard.add("test " + type); }
            public void onFileList(int state, List<Spo2File> files) { heard.add("files " + state + " " + files.get(0).getName() + " " + files.get(0).getId()); }
            public void onFileData(Spo2File f) { heard.add("file " + f.getListSpo2() + " " + f.getListHr() + " " + f.getSleepData().getAvgSpo2()); }
            public void onFileDelete(int id) { heard.add("deleted " + id); }
            public void onLost(int n) { heard.add("lost " + n); }
            public void onParam(int code, boolean ok, Spo2Info info) { heard.add("param " + code + " " + ok); }
        });
        spo2.connect(band.address);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(eegWrites, eeg.writes().size());
        // Exactly two orders on connect; the second one's check 0x1d is 0x06 + 0x14 + 0x03.
        assertEquals(2, band.writes().size());
        assertTrue(HexStringUtils.bytesToHexString(band.writes().get(0)).startsWith("fe5a0911"));
        assertEquals("fe5a0614031d", HexStringUtils.bytesToHexString(band.writes().get(1)));

        Spo2Info info = new Spo2Info();
        info.setAge(40);
        spo2.setSpo2Info(info);
        // The age of 40 goes out as the byte 0x28.
        assertTrue(last(band).startsWith("fe5a0f1b000028"));
        band.send(reply(0x07, 0x1b, 0x00, 0x00));
        spo2.setTestType(Spo2Ble.TEST_NIGHT);
        assertEquals("fe5a0612021a", last(band));
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(AndroidBleTest.SUMMER);
        // Local seconds under SUMMER, taken before setTime, so the value sent may be at most one
        // second later.
        long before = (System.currentTimeMillis() + AndroidBleTest.SUMMER.getOffset(System.currentTimeMillis())) / 1000;
        spo2.setTime();
        java.util.TimeZone.setDefault(zone);
        last(band);
        byte[] time = band.writes().get(band.writes().size() - 1);
        // Bytes 4 to 7 of the time frame, low byte first.
        long sent = (time[4] & 0xff) | (time[5] & 0xff) << 8 | (time[6] & 0xff) << 16 | (long) (time[7] & 0xff) << 24;
        assertTrue(sent - before <= 1 && sent >= before);
        band.send(reply(0x06, 0x12, 2));

        spo2.getFileList(3);
        // The expected entry has the name a1 and the id 258, which is 0x0102, the two leading
        // payload bytes.
        band.send(reply(0x0f, 0x14, 0x01, 0x02, 0, 0, 1, 0, 0, 0, 0, 9, 'a', '1', 0));
        band.send(reply(0x07, 0x14, 0xff, 0xff));
        Spo2File file = new Spo2File();
        // The same 0x0102 id; the order is expected to carry it as 01 02 straight after the
        // command byte.
        file.setId(0x0102);
        spo2.getFileData(file);
        assertEquals("fe5a07150102", last(band).substring(0, 12));
        // The expected spo2 list [97, 96] and hr list [60, 456] show 96 sent with its top bit set
        // and the hr byte 200 read as 456, that is 200 + 256.
        band.send(reply(0x0f, 0x15, 1, 0, 1, 97, 60, 0x80 | 96, 200));
        int[] sleep = new int[41];
        sleep[3] = 0;
        // Sleep summary bytes follow the three leading packet bytes; index 36 is expected back as
        // the average SpO2 of 95.
        sleep[36] = 95;
        int[] packet2 = new int[3 + sleep.length];
        packet2[0] = 2;
        System.arraycopy(sleep, 0, packet2, 3, sleep.length);
        band.send(reply(0x0f, 0x15, packet2));
        // A packet number of 0xff closes the file; the single expected file entry combines the
        // data of both packets.
        band.send(reply(0x0f, 0x15, 0xff, 0));
        spo2.deleteFile(0x0102);
        assertEquals("fe5a07170102", last(band).substring(0, 12));
        // The expected "deleted 2" comes from this reply's payload, not from the id that was sent.
        band.send(reply(0x06, 0x17, 2));

        band.send(reply(0x06, 0x10, 0, 98, 90, 0, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        byte[] bad = reply(0x06, 0x10, 0, 98, 90, 0, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // A copy of the live frame with its check byte bumped is expected to give "lost 1" and no
        // second data entry.
        bad[bad.length - 1]++;
        band.send(bad);
        assertEquals(List.of("param 0 true", "test 2", "files 255 a1 258", "file [97, 96] [60, 456] 95", "deleted 2",
                "data 98 72", "lost 1"), heard);
    }
}
