/*
 * Reports the battery level of one connected Bluetooth device by calling non-public adapter and
 * device methods through reflection.
 */
package com.ralrabex.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class BlueBatteryUtil {
    /**
     * 返回设备电量,值为-1没获取到设备或者没获取到电量
     */
    public static int getBluetoothDeviceBattery(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int battery = -1;
        // Any reflection or Bluetooth failure is caught below, so callers get -1 rather than an
        // exception.
        try {
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionState.setAccessible(true);
            Integer state = (Integer) getConnectionState.invoke(bluetoothAdapter);
            // Bonded devices are checked only when the adapter reports a connected state.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                Log.d("BlueBatteryUtil", "devices.size ----> " + devices.size());
                for (BluetoothDevice device : devices) {
                    Method method = BluetoothDevice.class.getDeclaredMethod("getBatteryLevel");
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    isConnected.setAccessible(true);
                    method.setAccessible(true);
                    boolean isDeviceConnected = (boolean) isConnected.invoke(device);
                    int level = (int) method.invoke(device);
                    // A level of 0 or less counts as not obtained, so it leaves battery at -1.
                    if (device != null && level > 0  && isDeviceConnected) {
                        // Only devices whose name contains this marker count; if several match,
                        // the last one in iteration order wins.
                        if (device.getName().contains("Lotus-1")) {
                            battery = level;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return battery;
    }
}
