package com.es.es702lib.util;

public class CRCUtil {
    /**
     * Payload size of one firmware packet: 128, or 1024 when the device asks for it.
     */
    public static int ONE_LEN = 128;

    /**
     * CRC-16/XMODEM table (polynomial 0x1021).
     */
    public static final int[] crc16tab = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc16tab[i] = crc & 0xFFFF;
        }
    }
}
