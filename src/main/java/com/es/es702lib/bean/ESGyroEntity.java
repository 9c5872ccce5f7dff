/*
 * Unpacks one six-int sample into gyroscope and accelerometer axes and logs all six values at
 * error level as it is built. The values are read-only afterwards.
 */
package com.es.es702lib.bean;

import android.util.Log;

import java.io.Serializable;

/**
 * 陀螺仪与加速度数据: 前三个为陀螺仪 X/Y/Z, 后三个为加速度 X/Y/Z
 */
public final class ESGyroEntity implements Serializable {

    private int gyroX;
    private int gyroY;
    private int gyroZ;
    private int accX;
    private int accY;
    private int accZ;

    /**
     * The array needs at least six elements: a shorter one throws ArrayIndexOutOfBoundsException,
     * null throws NullPointerException, and extra elements are ignored. For example, {1,2,3,4,5,6}
     * gives gyroZ 3 and accX 4.
     */
    public ESGyroEntity(int[] accData) {
        gyroX = accData[0];
        gyroY = accData[1];
        gyroZ = accData[2];
        accX = accData[3];
        accY = accData[4];
        accZ = accData[5];

        Log.e("ESGyroEntity", "gyroX:" + gyroX + ";gyroY:" + gyroY + ";gyroZ:" + gyroZ + ";accX:" + accX + ";accY:" + accY + ";accZ:" + accZ);
    }

    public int getGyroX() {
        return gyroX;
    }

    public int getGyroY() {
        return gyroY;
    }

    public int getGyroZ() {
        return gyroZ;
    }

    public int getAccX() {
        return accX;
    }

    public int getAccY() {
        return accY;
    }

    public int getAccZ() {
        return accZ;
    }

}
