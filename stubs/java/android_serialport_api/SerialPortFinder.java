/*
 * Stand-in for the serial-port library's SerialPortFinder: lists the serial tty devices under
 * /dev (ttyS, ttyUSB, ttyACM, ttyAMA, ttyHS, ttyMT) and the pseudo-terminals under /dev/pts.
 */
package android_serialport_api;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SerialPortFinder {
    private static final String SERIAL_NAME = "tty(S|USB|ACM|AMA|HS|MT)\\d+";

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        add(paths, new File("/dev"), SERIAL_NAME);
        add(paths, new File("/dev/pts"), "\\d+");
        Collections.sort(paths);
        return paths.toArray(new String[0]);
    }

    private static void add(List<String> paths, File dir, String pattern) {
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches(pattern)) {
                    paths.add(new File(dir, name).getAbsolutePath());
                }
            }
        }
    }
}
