package com.es.es702lib.util;

/**
 * 十六进制字符串与字节之间的转换
 */
public class HexStringUtils {

    /**
     * Lower-case hex with no separator, for example {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : src) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Upper-case hex, each byte followed by a space, for logs.
     */
    public static String bytes2HexString(byte[] src) {
        if (src == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : src) {
            builder.append(String.format("%02X ", b & 0xFF));
        }
        return builder.toString();
    }

    public static String bytes2String(byte[] src) {
        return bytes2HexString(src);
    }

    /**
     * "AABB01" or "aa bb 01" gives {0xaa, 0xbb, 0x01}; white space is skipped.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return new byte[0];
        }
        String hex = hexString.replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Hex of ASCII codes back to text, for example "56312e30" gives "V1.0". Zero bytes are dropped.
     */
    public static String toStringHex1(String s) {
        byte[] bytes = hexStringToBytes(s);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (b != 0) {
                builder.append((char) (b & 0xFF));
            }
        }
        return builder.toString();
    }

    public static int bytes2Int(byte b) {
        return b & 0xFF;
    }

    /**
     * Big-endian: the first byte is the high one.
     */
    public static int bytes2Int(byte high, byte low) {
        return (high & 0xFF) << 8 | (low & 0xFF);
    }

    public static int bytes2Int(byte b3, byte b2, byte b1, byte b0) {
        return (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | (b0 & 0xFF);
    }
}
