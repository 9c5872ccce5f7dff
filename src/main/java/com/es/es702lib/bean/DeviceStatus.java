/*
 * Holds one snapshot of a device's reported status as plain int codes. It covers charge and
 * battery state, connection and upgrade flags, and data and algorithm switches for EEG, motion,
 * SpO2/heart rate and audio. It also holds temperature readings, battery voltage, filter and
 * offline mode, and upload and recording state. The single constructor sets all nineteen values.
 * Only report_state and sd_state have setters, so they are the only fields a caller can change
 * afterwards.
 */
package com.es.es702lib.bean;

/**
 * 设备上传状态
 */

public class DeviceStatus {

    //充电状态 0 未充电 1充电中 2充满
    private int charge_status = 0;
    //电池状态 0正常 1 欠压
    private int battery_status = 0;
    //是否连接
    private int connect_status = 0;
    //是否升级
    private int update_status = 0;
    //脑电数据
    private int eeg_data = 0;
    //脑电算法
    private int eeg_algo = 0;
    //动作数据
    private int gyro_data = 0;
    //动作算法
    private int gyro_algo = 0;
    //血氧心率数据
    private int hr_spo2_data = 0;
    //血氧心率算法
    private int hr_spo2_algo = 0;
    //音频数据
    private int mic_data = 0;
    //音频算法
    private int mic_algo = 0;
    //温度数据
    private int gyro_temp_data = 0;
    //体温数据
    private int body_temp_data = 0;
    //电池电压
    private int battery_val_data = 0;
    //滤波状态
    private int fir_filter = 0;
    //离线模式
    private int offline_mode = 0;
    //是否打开了上传
    private int report_state = 0;
    //是否打开了记录
    private int sd_state = 0;


    /**
     * Parameter order is not field order: report_state and sd_state are passed fifth and sixth,
     * right after update_status, though they are declared last. Every parameter is an int, so
     * swapped arguments still compile and land in the wrong fields without any error.
     */
    public DeviceStatus(int charge_status, int battery_status, int connect_status, int update_status, int report_state, int sd_state, int eeg_data, int eeg_algo, int gyro_data, int gyro_algo, int hr_spo2_data, int hr_spo2_algo, int mic_data, int mic_algo, int gyro_temp_data, int body_temp_data, int battery_val_data, int fir_filter, int offline_mode) {
        this.charge_status = charge_status;
        this.battery_status = battery_status;
        this.connect_status = connect_status;
        this.update_status = update_status;
        this.report_state = report_state;
        this.sd_state = sd_state;
        this.eeg_data = eeg_data;
        this.eeg_algo = eeg_algo;
        this.gyro_data = gyro_data;
        this.gyro_algo = gyro_algo;
        this.hr_spo2_data = hr_spo2_data;
        this.hr_spo2_algo = hr_spo2_algo;
        this.mic_data = mic_data;
        this.mic_algo = mic_algo;
        this.gyro_temp_data = gyro_temp_data;
        this.body_temp_data = body_temp_data;
        this.battery_val_data = battery_val_data;
        this.fir_filter = fir_filter;
        this.offline_mode = offline_mode;
    }

    //充电状态 0 未充电 1充电中 2充满
    public int getCharge_status() {
        // Returns the raw code as passed in; nothing checks the range, so a value outside 0, 1 or
        // 2 comes back unchanged.
        return charge_status;
    }


    //电池状态 0正常 1 欠压
    public int getBattery_status() {
        return battery_status;
    }

    //是否连接
    public int getConnect_status() {
        // Kept as an int rather than a boolean; whatever code the sender supplied is returned as
        // is.
        return connect_status;
    }

    //是否升级
    public int getUpdate_status() {
        return update_status;
    }

    //脑电数据
    public int getEeg_data() {
        return eeg_data;
    }

    //脑电算法
    public int getEeg_algo() {
        return eeg_algo;
    }

    //动作数据
    public int getGyro_data() {
        return gyro_data;
    }

    //动作算法
    public int getGyro_algo() {
        return gyro_algo;
    }

    //血氧数据
    public int getHr_spo2_data() {
        return hr_spo2_data;
    }

    //血氧算法
    public int getHr_spo2_algo() {
        return hr_spo2_algo;
    }

    //音频数据
    public int getMic_data() {
        return mic_data;
    }

    //音频算法
    public int getMic_algo() {
        return mic_algo;
    }

    //温度数据
    public int getGyro_temp_data() {
        return gyro_temp_data;
    }

    //体温数据
    public int getBody_temp_data() {
        return body_temp_data;
    }

    //电池电压
    public int getBattery_val_data() {
        // Returned exactly as given to the constructor; no scaling or unit conversion happens in
        // this class.
        return battery_val_data;
    }

    //滤波状态
    public int getFir_filter() {
        return fir_filter;
    }

    //离线模式
    public int getOffline_mode() {
        return offline_mode;
    }

    @Override
    public String toString() {
        // Builds one comma-separated line of "name value" pairs for logging. The order follows
        // neither the fields nor the constructor. eeg_data and gyro_data are not part of the text,
        // so read them through their getters.
        return "charge_status " + charge_status +
                ", battery_status " + battery_status +
                ", connect_status " + connect_status +
                ", update_status " + update_status +
                ", eeg_algo   " + eeg_algo +
                ", gyro_algo  " + gyro_algo +
                ", hr_spo2_data " + hr_spo2_data +
                ", hr_spo2_algo " + hr_spo2_algo +
                ", mic_data " + mic_data +
                ", mic_algo " + mic_algo +
                ", gyro_temp_data " + gyro_temp_data +
                ", body_temp_data " + body_temp_data +
                ", battery_val_data " + battery_val_data +
                ", fir_filter " + fir_filter +
                ", offline_mode " + offline_mode +
                ", report_state " + report_state +
                ", sd_state " + sd_state;
    }

    /**
     * Recording state, which unlike most fields here can change after construction through
     * setSd_state.
     */
    public int getSd_state() {
        return sd_state;
    }

    /**
     * Overwrites the value from the constructor; nothing else in the class reacts to the change.
     */
    public void setSd_state(int sd_state) {
        this.sd_state = sd_state;
    }

    public int getReport_state() {
        return report_state;
    }

    /**
     * Replaces the upload state taken at construction; the other eighteen values stay fixed.
     */
    public void setReport_state(int report_state) {
        this.report_state = report_state;
    }
}
