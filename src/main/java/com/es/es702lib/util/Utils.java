/*
 * Byte-array helpers for parsing device data: shifting bytes to the front, hex text, signed 16-bit
 * values, little-endian floats and unsigned little-endian ints.
 */
package com.es.es702lib.util;

/**
 * 字节数组工具
 */
public class Utils {

    /**
     * Moves data[start, end) to the front of the array.
     */
    public static void translateArrayData(byte[] data, int start, int end) {
        // System.arraycopy copies as if through a temporary buffer, so the overlapping ranges are
        // handled. Bytes from end - start onward keep their old values. For example, start 2 and
        // end 5 move data[2..4] to data[0..2].
        System.arraycopy(data, start, data, 0, end - start);
    }

    public static String bytes2String(byte[] data, int start, int end) {
        StringBuilder builder = new StringBuilder();
        // Stops at data.length, so an end past the array is tolerated, but a negative start
        // throws.
        for (int i = start; i < end && i < data.length; i++) {
            builder.append(String.format("%02X ", data[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Signed 16-bit value, high byte first.
     */
    public static int bytes2Integer2(byte high, byte low) {
        // The cast to short supplies the sign. For example, 0xFF and 0xFE give -2.
        return (short) ((high & 0xFF) << 8 | (low & 0xFF));
    }

    public static String bytesToHexString(byte[] src) {
        return HexStringUtils.bytesToHexString(src);
    }

    /**
     * Four little-endian bytes a float.
     */
    public static float[] bytes2Floats(byte[] data) {
        // Trailing bytes that do not fill four are ignored, so 10 bytes give two floats.
        float[] floats = new float[data.length / 4];
        for (int i = 0; i < floats.length; i++) {
            int bits = (data[i * 4] & 0xFF) | (data[i * 4 + 1] & 0xFF) << 8
                    | (data[i * 4 + 2] & 0xFF) << 16 | (data[i * 4 + 3] & 0xFF) << 24;
            floats[i] = Float.intBitsToFloat(bits);
        }
        return floats;
    }

    /**
     * Unsigned little-endian value of up to four bytes.
     */
    public static int bytesToInt(byte[] data) {
        int value = 0;
        // Starts from the last of the first four bytes, so data[0] ends up as the low byte. {0x01,
        // 0x02} gives 0x0201 = 513, and an empty array gives 0. With four bytes and the top bit
        // set, the result is negative.
        for (int i = Math.min(data.length, 4) - 1; i >= 0; i--) {
            value = value << 8 | (data[i] & 0xFF);
        }
        return value;
    }
}
