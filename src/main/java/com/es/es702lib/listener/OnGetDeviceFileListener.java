/*
 * Reports a file query's RespType, and whether fetching the named file succeeded.
 */
package com.es.es702lib.listener;

import com.es.es702lib.model.DeviceFileOrder;

public interface OnGetDeviceFileListener {
    void onFileQueryResp(DeviceFileOrder.RespType respType);
    void onGetFileFinish(boolean isSuccess,String fileName);
}
