/*
 * Holds one read-only optical sample as three raw ints, set once through the constructor.
 */
package com.es.es702lib.bean;

public class Spo2Entity {

    //红光、红外光、绿光数据
    private int red;
    private int ir;
    private int green;

    public Spo2Entity(int red, int ir, int green) {
        this.red = red;
        this.ir = ir;
        this.green = green;
    }

    public int getRed() {
        return red;
    }

    public int getIr() {
        return ir;
    }

    public int getGreen() {
        return green;
    }
}
