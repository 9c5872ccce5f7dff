/*
 * Represents one Bluetooth device found by a scan, together with the latest readings held for it.
 * These include signal strength, state, voltage, charge, heart rate, SpO2, posture, movement,
 * temperature, battery, frame-loss figures and one or two buffers of EEG samples. It is built from
 * a BluetoothDevice plus rssi, or rebuilt from a Parcel. Equality and hashing use only name and
 * address, and sorting orders by rssi, strongest first. Only address, name and rssi survive
 * parceling; every other field comes back at its default.
 */
package com.es.es702lib.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public final class SleepDevice702 implements Parcelable, java.lang.Comparable {

    private String address = "";

    private String name = "";

    private int rssi = 0;

    //设备状态
    private int state = 0;

    private float voltage = 0;

    private String sn = "";

    //充电状态
    private int chargeState = 0;

    private int heart = 0;
    private int spo2 = 0;
    /**
     * Defaults to the string "move" instead of an empty string, so an unset position still reads
     * as that value.
     */
    private String position = "move";
    private int move = 0;
    private float temp = 0;

    private float battery = 0;

    //第一路脑电数据
    private LinkedList<Float> linkedList = new LinkedList<>();

    //是否有第二路脑电
    private boolean hasEeg2 = false;

    //用来装第二路脑电数据
    private LinkedList<Float> linkedList2 = new LinkedList<>();

    private boolean isSelect = false;

    //帧丢失率
    private int lost = 0;
    private int rate1 = 0;
    private int rate10 = 0;

    private int number = 0;

    /**
     * Starts as an empty array, so getScanRecord never returns null unless setScanRecord is given
     * null.
     */
    private byte[] scanRecord = new byte[0];

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Keeps the array reference passed in; later changes to that array by the caller show up here
     * too.
     */
    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    /**
     * Returns the live list, not a copy: samples added or removed through it change this device's
     * buffer directly.
     */
    public LinkedList<Float> getLinkedList() {
        return linkedList;
    }

    /**
     * Replaces the whole buffer; anyone still holding the old list from getLinkedList no longer
     * sees new data.
     */
    public void setLinkedList(LinkedList<Float> linkedList) {
        this.linkedList = linkedList;
    }

    public LinkedList<Float> getLinkedList2() {
        return linkedList2;
    }

    public void setLinkedList2(LinkedList<Float> linkedList2) {
        this.linkedList2 = linkedList2;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getHeart() {
        return heart;
    }

    public void setHeart(int heart) {
        this.heart = heart;
    }

    public int getSpo2() {
        return spo2;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getMove() {
        return move;
    }

    public void setMove(int move) {
        this.move = move;
    }

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public int getLost() {
        return lost;
    }

    public void setLost(int lost) {
        this.lost = lost;
    }

    public int getRate1() {
        return rate1;
    }

    public void setRate1(int rate1) {
        this.rate1 = rate1;
    }

    public int getRate10() {
        return rate10;
    }

    public void setRate10(int rate10) {
        this.rate10 = rate10;
    }

    public float getVoltage() {
        return voltage;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public int getChargeState() {
        return chargeState;
    }

    public void setChargeState(int chargeState) {
        this.chargeState = chargeState;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public float getBattery() {
        return battery;
    }

    public void setBattery(float battery) {
        this.battery = battery;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public SleepDevice702() {

    }

    /**
     * device.getName() may return null, which replaces the empty default; equals and hashCode go
     * through java.util.Objects, so a null name still compares and hashes.
     */
    public SleepDevice702(BluetoothDevice device, int rssi) {
        this.address = device.getAddress();
        this.name = device.getName();
        this.rssi = rssi;
    }

    /**
     * Reads address, name and rssi in the same order writeToParcel writes them; changing one order
     * without the other swaps values or misreads the int.
     */
    public SleepDevice702(Parcel parcel) {
        this.address = parcel.readString();
        this.name = parcel.readString();
        this.rssi = parcel.readInt();
    }

    public String getAddress() {
        return this.address;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isHasEeg2() {
        return hasEeg2;
    }

    public void setHasEeg2(boolean hasEeg2) {
        this.hasEeg2 = hasEeg2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these three fields are written, so readings, EEG buffers, scanRecord and selection
        // state are lost when the object crosses a Parcel.
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeInt(this.rssi);
    }

    /**
     * Android uses this to rebuild objects from a Parcel; it delegates to the Parcel constructor,
     * and newArray gives an array of nulls of the requested size.
     */
    public static final Creator<SleepDevice702> CREATOR = new Creator<SleepDevice702>() {
        @Override
        public SleepDevice702 createFromParcel(Parcel source) {
            return new SleepDevice702(source);
        }

        @Override
        public SleepDevice702[] newArray(int size) {
            return new SleepDevice702[size];
        }
    };

    @Override
    public boolean equals(Object device) {
        // instanceof is already false for null; the same-reference check then returns early before
        // any field comparison.
        if (device != null && device instanceof SleepDevice702) {
            if (device == this) {
                return true;
            }

            SleepDevice702 sleepDevice = (SleepDevice702) device;
            //设备名可能为空
            if (java.util.Objects.equals(sleepDevice.getName(), this.getName()) && java.util.Objects.equals(sleepDevice.getAddress(), this.getAddress())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal devices share a hash and work as
        // HashSet or HashMap keys even when rssi or readings differ.
        return java.util.Objects.hash(getName(), getAddress());
    }

    @Override
    public String toString() {
        // A null name prints as "null".
        return name + " " + address + " " + rssi;
    }

    //按信号强度从强到弱排序
    @Override
    public int compareTo(Object another) {
        // The cast is unchecked: comparing with something that is not a SleepDevice702 throws
        // ClassCastException. For example, a device at -40 compared with one at -70 returns -1, so
        // a sort puts the -40 device first. Equal rssi returns 0 even when equals is false, so
        // this ordering is not consistent with equals.
        SleepDevice702 anotherDevice = (SleepDevice702) another;
        int rssi = anotherDevice.getRssi();
        if (this.rssi > rssi) {
            return -1;
        } else if (this.rssi < rssi) {
            return 1;
        }
        return 0;
    }
}
