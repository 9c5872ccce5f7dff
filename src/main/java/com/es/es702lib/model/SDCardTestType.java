/*
 * Result of the SD card read/write test, pairing a numeric code with a Chinese description.
 */
package com.es.es702lib.model;

public enum SDCardTestType {
    FAIL(0x0,"失败"),
    READY(0x1,"成功"),
    BAD(0x2,"错误")
    ;
    int code;
    String descZh;

    SDCardTestType(int code,String descZh) {
        this.code = code;
        this.descZh=descZh;
    }

    public int getCode() {
        return code;
    }

    public String getDescZh() {
        return descZh;
    }

    /**
     * Every code other than 1 and 2, including 0 and negative values, returns FAIL.
     */
    public static SDCardTestType getTypeByCode(int code) {
        switch (code) {
            case 0x1:
                return READY;
            case 0x2:
                return BAD;
            case 0x0:
            default:
                return FAIL;
        }
    }
}
