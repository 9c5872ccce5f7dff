/*
 * Debug-mode callbacks with empty defaults: a device reply as text, and raw data bytes.
 */
package com.es.es702lib.listener;

/**
 * 用于返回debug命令下数据
 */
public abstract class OnDebugCmdListener {
    public void onDeviceResponse(String command){}
    public void onFakeData(byte[] data){}
}
