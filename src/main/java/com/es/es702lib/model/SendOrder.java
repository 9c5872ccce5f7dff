package com.es.es702lib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The bytes of one order, as ints from 0 to 255; subclasses frame them.
 */
public abstract class SendOrder {
    private ControlType controlType;
    private SwitchType switchType;
    private TestType testType;
    private List<Integer> dataList = new ArrayList<>();

    public SendOrder(ControlType controlType, SwitchType switchType) {
        this.controlType = controlType;
        this.switchType = switchType;
    }

    public SendOrder(ControlType controlType) {
        this.controlType = controlType;
    }

    public SendOrder(TestType testType, SwitchType switchType) {
        this.testType = testType;
        this.switchType = switchType;
    }

    public void add(int index, int value) {
        dataList.add(index, value);
    }

    /**
     * Inserts the bytes at index, keeping their order.
     */
    public void add(int index, byte[] values) {
        for (int i = 0; i < values.length; i++) {
            dataList.add(index + i, values[i] & 0xFF);
        }
    }

    public int size() {
        return dataList.size();
    }

    public List<Integer> getDataList() {
        return dataList;
    }

    /**
     * The framed order as hex text.
     */
    public abstract String generateString();

    public ControlType getControlType() {
        return controlType;
    }

    public SwitchType getSwitchType() {
        return switchType;
    }

    public TestType getTestType() {
        return testType;
    }

    /**
     * Two lower-case hex digits of the low byte, for example 10 gives "0a".
     */
    public static String formatToHexStr(int value) {
        return String.format("%02x", value & 0xFF);
    }

    /**
     * The four bytes of value, low byte first, as eight hex digits.
     */
    public static String formatToFourBitHexStr(int value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            builder.append(formatToHexStr(value >> (8 * i)));
        }
        return builder.toString();
    }
}
