package com.es.es702lib.listener;

/**
 * Every callback has an empty default, so subclasses override only what they need. The overloads
 * with and without address are separate methods.
 */
public abstract class OnConnectListener {
    /**
     * 查看连接情况
     *0: 为断开连接
     *2： 为连接上
     *1： 为正在连接
     *3： 为正在断开连接
     * @param status
     */
    public void onConnectStatus(String address, int status){

    }


    /**
     * 获取蓝牙手机端rssi
     *
     * @param rssi
     */
    public void onConnectedRssi(int rssi){
    }

    /**
     * 获取蓝牙手机端rssi
     *
     * @param rssi
     */
    public void onConnectedRssi(String address, int rssi){
    }

    /**
     * 开启关闭蓝牙
     *
     * @param oldState
     * @param newState
     */
    public void onAdapterState(int oldState, int newState){

    }

    /**
     * 找到蓝牙可写特征参数
     */
    public void onWriteCharaDiscovered(){

    }

    /**
     * @param uuid
     * @param oldValue
     * @param newValue
     */
    public void onValueChange(String address, String uuid, String oldValue, String newValue) {

    }
}
