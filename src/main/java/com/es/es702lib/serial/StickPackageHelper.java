/*
 * Reads whatever bytes the stream has ready and returns them as one chunk, with no framing of its
 * own, so a chunk may hold part of a frame or several frames.
 */
package com.es.es702lib.serial;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import tp.xmaihh.serialport.stick.AbsStickPackageHelper;

public class StickPackageHelper implements AbsStickPackageHelper {
    @Override
    public byte[] execute(InputStream mInputStream) {
        try {
            int available = mInputStream.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                int size = mInputStream.read(buffer);
                if (size > 0) {
                    return Arrays.copyOf(buffer, size);
                }
            } else {
                // With nothing available it waits 50 ms and returns null instead of blocking in
                // read().
                SystemClock.sleep(50);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
