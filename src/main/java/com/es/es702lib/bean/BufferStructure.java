/*
 * Holds one parsed frame unit as four values, set once in the constructor and exposed only through
 * getters. The data array is handed out as stored, not copied.
 */
package com.es.es702lib.bean;

/**
 * One unit of a frame: its class, head (function), length and data.
 */
public class BufferStructure {
    private int classType;
    private int head;
    /**
     * Kept as given and never checked against data.length.
     */
    private int lenth;
    private byte[] data;

    public BufferStructure(int classType, int head, int lenth, byte[] data) {
        this.classType = classType;
        this.head = head;
        this.lenth = lenth;
        this.data = data;
    }

    public int getClassType() {
        return classType;
    }

    public int getHead() {
        return head;
    }

    public int getLenth() {
        return lenth;
    }

    public byte[] getData() {
        return data;
    }
}
