/*
 * Wraps one serial port used as the device link. The constructor initialises AuthManager and
 * DataParseUtil and registers a validate listener. open() starts a SerialHelper at 115200 baud,
 * and each chunk it receives, as cut by StickPackageHelper, goes straight to
 * AndroidBle.dealWithReceivedData. A successful open resets auth and sends an encrypt-ID request;
 * when AuthManager reports an encrypt ID, the listener passes it on to
 * OrderSerialUtils.sendEncryptId. sendValue, close and getPath act only while a helper exists and
 * is open.
 */
package com.es.es702lib.serial;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPortFinder;

import com.es.es702lib.auth.AuthManager;
import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.util.DataParseUtil;
import com.es.es702lib.util.LogUtil;

import java.io.IOException;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;

public class Serial {
    private String TAG = getClass().getSimpleName();
    private SerialHelper serialHelper;

    private Serial() {
    }

    public Serial(Context context) {
        AuthManager.getInstance().init(context);
        // Registered in the constructor, before open() can run on this instance, so the encrypt-ID
        // reply that open() provokes has a listener to reach.
        AuthManager.getInstance().addListener(onValidateListener);
        //调用DataParseUtil初始化方法
        DataParseUtil.getInstance().init(context);
    }

    public String[] getAllDevicesPath() {
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        return serialPortFinder.getAllDevicesPath();
    }

    //开启串口
    public boolean open(String devicePath) {
        // Closing first means a second open, even on another path, releases the previous port
        // before its helper is replaced.
        close();
        serialHelper = new SerialHelper(devicePath, 115200) {
            @Override
            protected void onDataReceived(ComBean comBean) {
                byte[] mRead = comBean.bRec;
                AndroidBle.getInstance().dealWithReceivedData(mRead);
            }
        };
        try {
            serialHelper.setStickPackageHelper(new StickPackageHelper());
            serialHelper.open();
            // Reached only when open() did not throw; on IOException false is returned and neither
            // the auth reset nor the encrypt-ID request happens.
            AuthManager.getInstance().resetAuth();
            OrderSerialUtils.getEncryptId();
            LogUtil.i(TAG, "getEncryptId " + devicePath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private AuthManager.OnValidateListener onValidateListener = new AuthManager.OnValidateListener() {
        @Override
        public void onResponse(String encryptId) {
            OrderSerialUtils.sendEncryptId(encryptId);
        }

        @Override
        public void onAuth(int state) {
        }
    };

    public boolean sendValue(byte[] bytes, boolean isHex) {
        if (serialHelper != null && serialHelper.isOpen()) {
            serialHelper.send(bytes);
            return true;
        }
        return false;
    }

    public void close() {
        if (serialHelper != null && serialHelper.isOpen()) {
            serialHelper.close();
            Log.i(TAG, "close");
        }
    }

    public String getPath() {
        if (serialHelper != null && serialHelper.isOpen()) {
            return serialHelper.getPort();
        }
        // Empty string rather than null when no port is open.
        return "";
    }

}
