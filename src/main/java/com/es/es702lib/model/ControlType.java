/*
 * Lists the function codes carried in commands and replies, each stored as an int. getType maps a
 * code back to a constant by scanning values() in declaration order. It returns UNKNOWN when
 * nothing matches, and UNKNOWN is also the constant for 0x00.
 */
package com.es.es702lib.model;

/**
 * 功能类型
 *
 */
public enum ControlType {
    // 通用
    UNKNOWN(0x00),                // 0000 0000
    POOR_SIGNAL_QUALITY(0x01),    // 0000 0001
    ATTENTION_ESENSE(0x02),        // 0000 0010
    MEDITATION_ESENSE(0x03),    // 0000 0011
    EEG_DATA(0x04),                // 0000 0100
    // 数据类型 EEG/电极阻抗状态3B
    EEG_SUP_DATA(0x3b),                // 0011 1011
    PRESSURE_DATA(0x1c),                // 0001 1100
    THERMAL_DATA(0x1b),                // 0001 1011
    EEG_ALGO(0x05),                // 0000 0101
    GYRO_DATA(0x06),            // 0000 0110
    GYRO_ALGO(0x07),            // 0000 0111
    HR_SPO2_DATA(0x08),            // 0000 1000
    HR_SPO2_ALGO(0x09),            // 0000 1001
    HR_SPO2_SUP_ALGO(0x38),        // 0011 1000    血氧辅助心率算法
    SPO2_COEFS(0x37),        // 0011 0111    血氧系数设置
    HR_SPO2_LOG(0x33),          // 0011 0011
    MIC_DATA(0x0a),                // 0000 1010
    MIC_ALGO(0x0b),                // 0000 1011
    GYRO_TEMP_DATA(0x0c),        // 0000 1100
    BODY_TEMP_DATA(0x0d),        // 0000 1101
    BATTERY_VAL_DATA(0x0e),        // 0000 1110
    BATTERY_SUP_DATA(0x3A),        // 0011 1010
    FIR_FILTER(0x0f),            // 0000 1111
    OFFLINE_MODE(0x10),            // 0001 0000
    SYS_TIME(0x11),                // 0001 0001
    UPDATA_FIRMWARE(0x12),        // 0001 0010
    INQUIRE_DEVICE_STATE(0x13),    // 0001 0011
    INQUIRE_DEVICE_HW_MSG(0x14),// 0001 0100
    INQUIRE_DEVICE_SW_MSG(0x15),// 0001 0101
    INQUIRE_DEVICE_SN_MSG(0x16),// 0001 0110
    RECORD_REPORT(0x17),        // 0001 0111
    UPDATE_REPORT(0x18),        // 0001 1000
    UPDATE_NOTCH(0x1a),                // 0001 1010
    // 批量 BATCH
    BATCH_CONTROL(0x20),        // 0010 0000
    POWER_OFF(0x21),

    // hr_spo2功能
    HP_FILTER(0x30),        // 0011 0000
    LP_FILTER(0x31),        // 0011 0001
    CALIBRATE_MODE_SPO2(0x32),        // 0011 0010
    INQUIRE_SPO2_SW_MSG(0x36),        // 0011 0110
    DEVICE_STAGE(0x35), // 0011 0101

    // file
    // 查询dat文件读取的结果
    QUERY_FILE_RESULT(0xa0),// 1010 0000,0xa0
    // 设置上传数据的流程
    SET_RATE(0xa1),// 1010 0001,0xa1

    //0xE0 - 0xFF
    QUERY_ENCRYPT_ID(0xe0),// 1110 0000,0xe0
    SEND_ENCRYPT_ID(0xe1),// 1110 0001,0xe1
    ENCRYPT_EEG(0xe4),// 1110 0100,0xe4

    //n3p0
    PKG_SEQ(0xf1),//1111 0001,0xf1
    PKG_NUMBER(0xf2),//1111  0010,0xf2
    INFO_TEXT(0xf4),//1111 0100,0xf4

    SERVER_PORT(0xc4),//1100 0100,0xc4
    FALL_OFF_DETECT(0x41),//0100 0001,0x41
    EEG2_DATA(0x42),//0100 0010,0x42
    /**
     * Same value as BATTERY_SUP_DATA. getType stops at the first match, so 0x3a always resolves to
     * BATTERY_SUP_DATA and never to this constant; reordering the declarations would change that.
     */
    BATTERY_VALUE(0x3a),//0011 1010,0x3a
    ;

    private int value;

    private ControlType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Compares against int values as high as 0xf4, so pass an unsigned value. A signed byte such
     * as (byte)0xa0 arrives as -96 and yields UNKNOWN, while (b & 0xff) gives 160 and
     * QUERY_FILE_RESULT. The scan is linear over all constants on every call.
     */
    public static ControlType getType(int value) {
        for (ControlType type : ControlType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
