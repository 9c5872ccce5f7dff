/*
 * Runs one low-latency BLE scan at a time and keeps a sorted device list that the scan callback
 * and startScan both change. startScan clears the list, builds an optional service-UUID filter
 * from the filter flag and starts the system scanner. Each named result replaces the entry equal
 * to it, the list is re-sorted, and every listener gets a snapshot copy. stopScan ends the scan
 * and tells the listeners. A change to the filter takes effect only at the next startScan.
 */
package com.es.es702lib.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.es.es702lib.baseble.BleConfig;
import com.es.es702lib.bean.SleepDevice702;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for headbands over BLE. Devices without a name are left out; with the filter on, only
 * devices that advertise the headband's service are reported. Each new device, or a new RSSI,
 * hands the whole list, strongest first, to the listeners.
 */
public class Scanner702 {
    public interface Listener {
        void onDeviceListUpdated(ArrayList<SleepDevice702> devices);

        void onScanning(boolean scanning);
    }

    /**
     * Copy-on-write lets listeners be added or removed while a notification loop iterates, without
     * a ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by its own monitor, because the scan callback and startScan both change it.
     */
    private final ArrayList<SleepDevice702> devices = new ArrayList<>();
    private boolean filter = true;
    /**
     * Set only while a scan started here is running. startScan uses it to refuse a second scan,
     * and stopScan uses it to see that nothing is running.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Unnamed results are dropped before the list changes, so they never trigger a
            // listener call.
            if (result.getDevice().getName() == null) {
                return;
            }
            SleepDevice702 device = new SleepDevice702(result.getDevice(), result.getRssi());
            if (result.getScanRecord() != null) {
                device.setScanRecord(result.getScanRecord().getBytes());
            }
            ArrayList<SleepDevice702> copy;
            synchronized (devices) {
                // Removing and then adding swaps an earlier equal entry for the new one with its
                // fresh RSSI and scan record. Which entry counts as equal is decided by
                // SleepDevice702.equals.
                devices.remove(device);
                devices.add(device);
                Collections.sort(devices);
                // The copy is made inside the lock, so listeners can keep or iterate it while
                // later results change the live list.
                copy = new ArrayList<>(devices);
            }
            // Listeners are called after the devices lock is released, so a slow listener does not
            // hold up other results.
            for (Listener listener : listeners) {
                listener.onDeviceListUpdated(copy);
            }
        }
    };

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void clearListener() {
        listeners.clear();
    }

    public synchronized void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns silently, without calling any listener, when there is no adapter, Bluetooth is
        // off, or a scan is already running.
        if (adapter == null || !adapter.isEnabled() || scanner != null) {
            return;
        }
        synchronized (devices) {
            devices.clear();
        }
        List<ScanFilter> filters = new ArrayList<>();
        // With the filter off, the list stays empty, and the scan reports every advertiser.
        if (filter) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleConfig.SERVICE_UUID)).build());
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(filters, settings, scanCallback);
        for (Listener listener : listeners) {
            listener.onScanning(true);
        }
    }

    public synchronized void stopScan() {
        if (scanner == null) {
            return;
        }
        scanner.stopScan(scanCallback);
        // Clearing it lets the next startScan run.
        scanner = null;
        for (Listener listener : listeners) {
            listener.onScanning(false);
        }
    }
}
