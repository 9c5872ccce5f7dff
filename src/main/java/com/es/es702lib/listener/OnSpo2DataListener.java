/*
 * Receives SpO2-related events through methods with empty default bodies: live readings, test type
 * and stop, file transfer, file listing and deletion, lost data, and parameters. Subclasses
 * override only the callbacks they use.
 */
package com.es.es702lib.listener;

import com.es.es702lib.bean.Spo2File;
import com.es.es702lib.bean.Spo2Info;

import java.util.List;

public abstract class  OnSpo2DataListener {
    /**
     * Seven positional ints without descriptive names, so an override must keep the argument order
     * exactly.
     */
    public void onData(int value1, int value2, int value3, int value4, int value5, int value6, int value7) {
    }

    public void onTestType(int testType, int testSubType) {
    }

    public void onTestStop(int stopSource) {
    }

    public void onFileTrans(int ack) {
    }

    public void onFileData(Spo2File file) {
    }

    public void onFileDelete(int file) {
    }

    public void onLost(int timestamp) {
    }

    public void onParam(int mode, boolean scanState, Spo2Info info) {
    }

    public void onFileList(int scan_state, List<Spo2File> mList) {
    }
}
