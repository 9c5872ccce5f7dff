/*
 * Receives decoded device data through one callback per data kind. Each callback has an empty
 * default body, so a subclass overrides only what it needs and other events are dropped silently.
 * Most kinds come as two methods, with and without a leading device address. These are separate
 * methods, so overriding one does not catch calls made to the other.
 */
package com.es.es702lib.listener;

import com.es.es702lib.bean.DeviceStatus;
import com.es.es702lib.model.ControlType;
import com.es.es702lib.model.SDCardTestType;

/**
 * 数据回调
 */
public abstract class OnDataListener {

    /**
     * 获取电极干接触信号质量
     * 参数为0-200， 越小信号质量越好
     *
     * @param quality
     */
    public void onSignalQuality(int quality){

    }

    public void onSignalQuality(String address, int quality){
    }

    public void onDeviceVersion(String postVersion){}

    public void onDeviceVersion(String address, String postVersion){}

    /**
     * 鉴权信息
     * @param authType
     */
    public void onAuthCode(int authType, String code) {

    }

    /**
     * EEG原始数据(1s512个点)
     *
     * @param data
     */
    public void onEegdata(int[] data){

    }

    /**
     * Spelled onEegData, unlike onEegdata above. Java treats the two names as unrelated methods,
     * so an override must match the exact case.
     */
    public void onEegData(String address, int[] data){

    }

    /**
     * uv数据
     * uv数据(1s512个点)
     * @param uv
     */
    public void onUIRawData(int[] uv){

    }

    public void onSDTestResult(SDCardTestType sdCardTestType){

    }

    public void onDeviceSN(String sn){
    }
    public void onDeviceSN(String address, String sn){
    }

    public void onHardwareVersion(String hw) {
    }
    public void onHardwareVersion(String address, String hw) {
    }
    public void onSpo2Version(String hw) {
    }
    public void onSpo2Version(String address, String hw) {
    }

    public void onPressureData(int[] pressureGearUV) {
    }

    /**
     * Lower-case d here and upper-case D in the address form below; the names differ, so these are
     * not overloads of one method.
     */
    public void onThermaldata(int[] thermalData) {
    }

    public void onThermalData(String address, int[] thermalData) {
    }

    public void onEegData2(String address, int[] data) {
    }

    public void onEegData2(int[] data2){

    }

    /**
     * 电池值/充电状态
     *
     * @param status         充电状态版 true-充电    false -非充电
     * @param batteryVoltage 电池电压值
     */
    public void onBattery(boolean status, float batteryVoltage, float batteryLevel){
    }
    /**
     * 电池值/充电状态
     *
     * @param status         充电状态版 true-充电    false -非充电
     * @param batteryVoltage 电池电压值
     */
    public void onBattery(String address, boolean status, float batteryVoltage, float batteryLevel){
    }

    /**
     * 放松/专注值
     *
     * @param attentionESense  专注值
     */
    public void onAttentionESense(int attentionESense){

    }

    /**
     * 放松/专注值
     *
     * @param attentionESense  放松值
     */
    public void onMeditationESense(int attentionESense){

    }

    /**
     * 陀螺仪原始数据
     *
     * @param gyroData
     */
    public void onGyroscope(int[] gyroData){
    }

    /**
     * 麦克风数据
     *
     * @param micStatus 状态  0-小声 1-正常 2-大声
     * @param level     声音级别
     */
    public void onMicData(int micStatus, int level, int mPower){
    }

    //--------------------开关接口--------------------

    /**
     * 专注/放松开关状态
     *
     * @param type
     * @param eSenseSwitch  0-关闭 1-开启
     */
    public void onDataOpen(ControlType type, int eSenseSwitch){
    }

    /**
     * 设备状态
     *
     * @param status
     */
    public void onDeviceStatus(DeviceStatus status) {
    }

    /**
     * eeg log 输出时间间隔 单位ms
     * @param mDelay 时间间隔
     */
    public void onEegDelay(long mDelay,int mEnable){
    }

    /**
     * Gyro temperature as a float; no address form is declared.
     */
    public void onGyroTemp(float value) {
    }

    public void onBodyAmbientTemp(float body, float ambient) {
    }

    public void onBodyAmbientTemp(String address, float body, float ambient) {
    }

    /**
     * The address form puts the address first, then the same five int values in the same order as
     * the overload below.
     */
    public void onHeartSpo2(String address, int heartRate, int spo2, int spo2State, int motionState, int pulseValid) {
    }
    public void onHeartSpo2(int heartRate, int spo2, int spo2State, int motionState, int pulseValid) {
    }

    /**
     * Only an address form is declared for onSeqLost, onPackageNumber and onControlData.
     */
    public void onSeqLost(String address, int seq) {
    }

    public void onPackageNumber(String address, int seq, int timeout) {
    }

    public void onControlData(String address, ControlType type, int result) {
    }

    /**
     * Carries the five values of onHeartSpo2 plus relBpm and relSpo2. The name is spelled
     * onHearSupSpo2, so an override must use that exact spelling.
     */
    public void onHearSupSpo2(String address, int heartRate, int spo2, int spo2State, int motionState, int pulseValid, int relBpm, float relSpo2) {
    }

    /**
     * Hands over a raw byte buffer with no address.
     */
    public void onMicRaw(byte[] mPcmBuf) {
    }

    /**
     * The two overloads differ only by the bodyMove string. A call to either one reaches only that
     * overload's override.
     */
    public void onBodyMove(String address, String bodyMove, int bandType, int mGyroData) {
    }
    public void onBodyMove(String address, int bandType, int mGyroData) {
    }

    /**
     * Three float coefficients, with no address form.
     */
    public void onSpo2ABC(float mA, float mB, float mC) {
    }

    public void onDisturb(int disturb) {
    }

    public void onHrSpo2Data(int spo2, int hr) {
    }

    public void onDeviceStage(int stage) {
    }
}
