/*
 * Single callback carrying one boolean result.
 */
package com.es.es702lib.listener;

public interface OnSysDeviceListener {
    void OnSysDevice(boolean b);
}
