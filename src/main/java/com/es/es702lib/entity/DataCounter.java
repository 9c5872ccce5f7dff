/*
 * Holds per-device state for one Bluetooth address: the parsing and command helpers built for that
 * address, GATT handles, collected value buffers and a short history of data totals. Callers add
 * byte counts with sumLength during an interval and close the interval with updateLength.
 * getAverage then reads a rolling mean of the most recent totals.
 */
package com.es.es702lib.entity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.es.es702lib.util.DataParseUtil;
import com.es.es702lib.util.OrderDeviceUtils;
import com.es.es702lib.util.ParseBluetoothUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DataCounter {
    public String address = "";
    /**
     * Newest total first; updateLength trims the list so it never holds more than max entries.
     */
    private LinkedList<Integer> linkedList = new LinkedList<>();
    private int dataLength = 0;
    private int max = 10;
    public List<byte[]> values = new ArrayList<>();
    public ParseBluetoothUtil parseBluetoothUtil;
    public DataParseUtil dataParseUtil;
    public BluetoothGatt bluetoothGatt;
    public BluetoothGattCharacteristic characteristicWrite;
    public OrderDeviceUtils orderDeviceUtils;
    /**
     * The reply parser follows the last command sent to this device. The initial empty array
     * matches neither command, so handleEEGData then passes an empty GearPacket.
     */
    public byte[] codeLast = {};

    public DataCounter(String address) {
        this.address = address;
        parseBluetoothUtil = new ParseBluetoothUtil(address);
        dataParseUtil = new DataParseUtil(address);
        orderDeviceUtils = new OrderDeviceUtils(address);

    }

    /**
     * Averages the newest length entries with integer division. For example, history 30, 20, 25
     * with length 2 gives (30+20)/2 = 25. A request longer than the history is cut to the
     * history's size, and an empty history or a length of zero returns 0.
     */
    public int getAverage(int length) {
        int sum = 0;
        length = Math.min(linkedList.size(), length);
        for (int i = 0; i < length; i++) {
            sum = sum + linkedList.get(i);
        }
        return length == 0 ? 0 : sum / length;
    }

    public void sumLength(int length) {
        this.dataLength += length;
    }

    public void updateLength() {
        linkedList.addFirst(dataLength);
        dataLength = 0;
        if (linkedList.size() > max) {
            for (int i = 0; i < linkedList.size() - max; i++) {
                linkedList.removeLast();
            }
        }
    }

}
