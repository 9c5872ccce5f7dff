/*
 * Holds one decoded device item (its code, extended code, value bytes and AP value) and the byte
 * codes that identify item kinds.
 */
package com.es.es702lib.entity;

public class GearEntity {
    public final static byte NOISE_CODE = 0x02;
    public final static byte GYRO_CODE = -0x7e;//0x82
    public final static byte POOR_SIGNAL_CODE = 0x02;
    public final static byte AP_CODE = 0x11;
    /**
     * Written as -0x80 because byte is signed; a raw byte 0x80 equals it, but the int 0x80 (128)
     * does not.
     */
    public final static byte RAW_DATA_CODE = -0x80;
    public final static byte VERSION_CODE = 0x52;
    public static byte NO_CODE = -1;

    public byte[] value;
    public byte code = -1;
    public byte extended_code = NO_CODE;
    public float apValue = -1;
}
