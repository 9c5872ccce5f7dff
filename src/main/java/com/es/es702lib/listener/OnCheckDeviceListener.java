/*
 * Callback for a device check, passing a pass/fail result and the device's DataCounter.
 */
package com.es.es702lib.listener;

import com.es.es702lib.entity.DataCounter;

public interface OnCheckDeviceListener {
    void onCheckDeviceData(boolean result);
    void onCountData(DataCounter dataCount);
}
