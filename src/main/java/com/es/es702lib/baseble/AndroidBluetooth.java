/*
 * Manages GATT links to several BLE devices at once, each keyed by address in mapDataCounter,
 * whose DataCounter holds the gatt handle, write characteristic, outgoing packet queue, last
 * command and parsers. connect opens a link and registers its counter. The callback then discovers
 * services, stores the write characteristic, enables notifications and queues a first command
 * chosen by the device name. sendValue queues packets per device, and writeValue sends them one at
 * a time across all devices behind the isWrite gate. Incoming notifications go to one of two
 * parsers, and a once-a-second timer reports byte counts and requests RSSI.
 */
package com.es.es702lib.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.es.es702lib.entity.DataCounter;
import com.es.es702lib.entity.GearPacket;
import com.es.es702lib.listener.OnCheckDeviceListener;
import com.es.es702lib.listener.OnConnectListener;
import com.es.es702lib.listener.OnDataListener;
import com.es.es702lib.model.DeviceWorkMode;
import com.es.es702lib.util.FileUtil;
import com.es.es702lib.util.LogUtil;
import com.es.es702lib.util.OrderDeviceUtils;
import com.es.es702lib.util.ParseBluetoothUtil;
import com.es.es702lib.util.TimeUtils;
import com.es.es702lib.util.UtilSharedPreference;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance is reached through getInstance, though the public constructor still allows
 * more. curWorkMode and the firmware upload fields are static and shared by all instances.
 */
@SuppressWarnings("unused")
public class AndroidBluetooth {

    private final String TAG= AndroidBluetooth.class.getSimpleName();
    /**
     * A characteristic whose UUID string equals this becomes the device's write target.
     * java.util.UUID.toString() yields lower case, so this value must stay lower case to match.
     */
    public String WRITE_CHARACTER_UUID 	= "0000fff2-0000-1000-8000-00805f9b34fb";
    public String NOTIFY_CHARACTER_UUID 	= "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * Looked up on the notify characteristic and written with ENABLE_NOTIFICATION_VALUE. If the
     * descriptor is absent, notifications are only enabled locally by
     * setCharacteristicNotification.
     */
    public String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Shared preferences key for a saved device address; disConnect removes it.
     */
    public String DEVICE_ADDRESS = "device_address";

    /**
     * Last result of initBleClient, one of the BleConfig support codes. Before init runs it is 0,
     * which equals SUPPORT_BLE.
     */
    private int initBleStatus;
    private Context mContext;

    /**
     * handleEEGData compares codeLast to these arrays by reference, so these same instances must
     * be stored in codeLast and passed to sendValue.
     */
    private static final byte[] OPEN_EEG_DATA_ORDER = new byte[]{(byte) 0xaa, (byte) 0xaa, 0x08, 0x40,
            0x02, 0x00, 0x01, (byte) 0xbc};
    private static final byte[] CHECK_VERSION_CODE = new byte[]{(byte) 0xaa, (byte) 0xaa, 0x08, 0x51, 0x02,
            0x00, 0x01, (byte) 0xab};

    public int getInitBleStatus() {
        return initBleStatus;
    }

    public void setInitBleStatus(int initBleStatus) {
        this.initBleStatus = initBleStatus;
    }

    /**
     * Null when the platform has no Bluetooth adapter; initBleClient reports INIT_BLE_FAILED in
     * that case.
     */
    private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set from connection callbacks of any link, so with several devices these two fields reflect
     * whichever device changed state last.
     */
    private BluetoothDevice mConnectingDevice = null;
    private BluetoothDevice mConnectedDevice = null;
    /**
     * Listener notices for write-characteristic discovery and RSSI are posted here so they run on
     * the main thread rather than the GATT callback thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Picks the command connectAndSendOrder sends: USER opens data, FACTORY sends the factory test
     * command.
     */
    private DeviceWorkMode mDeviceWorkMode = DeviceWorkMode.USER;

    public AndroidBluetooth() {
    }

    /**
     * Holder idiom: the instance is built when AndroidBleHolder is first loaded, and the JVM's
     * class initialisation makes that happen once.
     */
    public static AndroidBluetooth getInstance() {
        return AndroidBleHolder.mInstance;
    }

    private static class AndroidBleHolder {
        private static final AndroidBluetooth mInstance = new AndroidBluetooth();
    }

    /**
     * Must run before connect, because connect passes mContext to connectGatt. Each successful
     * call starts another one-second timer.
     */
    public int initBleClient(Context context) {
        this.mContext = context;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LogUtil.e("TAG", "手机不支持ble");
            setInitBleStatus(BleConfig.NOT_SUPPORT_BLE);
            return BleConfig.NOT_SUPPORT_BLE;
        }

        if (mBtAdapter == null) {
            setInitBleStatus(BleConfig.INIT_BLE_FAILED);
            return BleConfig.INIT_BLE_FAILED;
        }
        setInitBleStatus(BleConfig.SUPPORT_BLE);
        // The task runs on the Timer's own thread at 0 ms and then every 1000 ms. Iterating the
        // ConcurrentHashMap is allowed while callbacks add or remove entries, and the null checks
        // cover entries removed mid-loop.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // First pass calls updateLength on each counter, whose byte total
                // onCharacteristicChanged feeds, then hands it to the check-device listeners on
                // this timer thread.
                Set<String> clients = mapDataCounter.keySet();
                for (String address : clients) {
                    DataCounter counter = mapDataCounter.get(address);
                    if (counter == null) continue;
                    counter.updateLength();
                    notifyDataCounter(counter);
                }

                // Second pass requests each link's RSSI. The reply arrives in onReadRemoteRssi,
                // which also retries writeValue, so queued packets get a retry about once a second
                // per link.
                clients = mapDataCounter.keySet();
                for (String address : clients) {
                    DataCounter counter = mapDataCounter.get(address);
                    if (counter == null) continue;
                    counter.bluetoothGatt.readRemoteRssi();
                }
            }
        }, 0, 1000);
        return BleConfig.SUPPORT_BLE;
    }


    public BluetoothAdapter getAdapter() {
        return mBtAdapter;
    }

    /**
     * Same as connect(address, false): a direct connection without auto-reconnect.
     */
    public boolean connect(String address) {
        return connect(address, false);
    }

    /**
     * Returns false for an empty address, a missing remote device, or an address already in
     * mapDataCounter, which covers both connecting and connected links. A malformed address makes
     * getRemoteDevice throw IllegalArgumentException.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (TextUtils.isEmpty(address)) return false;
        BluetoothDevice remoteDevice = mBtAdapter.getRemoteDevice(address);
        if (remoteDevice == null) return false;
        if (mapDataCounter.containsKey(address)) {
            return false;
        }

        setConnectingDevice(remoteDevice);
        BluetoothGatt bluetoothGatt = remoteDevice.connectGatt(mContext, autoConnect, mGattcallback);

        Log.i(TAG, "connectGatt " + address + " " + autoConnect);

        DataCounter counter = new DataCounter(address);
        counter.bluetoothGatt = bluetoothGatt;

        // The callbacks later find this counter by the device address.
        mapDataCounter.put(address, counter);

        return true;
    }

    /**
     * At most one characteristic write is in flight across all devices. It is set when a write
     * starts and cleared in onCharacteristicWrite, or when a link drops.
     */
    private boolean isWrite = false;

    /**
     * Holds one entry per device from connect until its STATE_DISCONNECTED callback. It is
     * concurrent because the timer thread, GATT callbacks and callers all use it.
     */
    public Map<String, DataCounter> mapDataCounter = new ConcurrentHashMap<>();

    /**
     * Returns false without queuing when the device has no gatt or no write characteristic yet.
     * Otherwise the packet is queued and the result is writeValue's, so false can also mean a
     * write is in flight and the packet will go out later. The device must already be in
     * mapDataCounter.
     */
    public boolean sendValue(String address, byte[] values, boolean b) {
        if (mapDataCounter.get(address).bluetoothGatt == null) {
            return false;
        } else if (mapDataCounter.get(address).characteristicWrite == null) {
            return false;
        }

        mapDataCounter.get(address).values.add(values);
        return writeValue();
    }

    /**
     * Starts at most one write. It walks devices in map order and sends the head of the first
     * non-empty queue whose write the stack accepts. Example: A's queue is empty and B holds [p1,
     * p2]; p1 is removed and written, isWrite is set and true is returned, while p2 waits for
     * onCharacteristicWrite.
     */
    private boolean writeValue() {
        if (this.isWrite) {
            return false;
        }

        Set<String> clients = mapDataCounter.keySet();
        for (String address : clients) {
            List<byte[]> values = mapDataCounter.get(address).values;
            BluetoothGattCharacteristic characteristicWrite = mapDataCounter.get(address).characteristicWrite;
            BluetoothGatt bluetoothGatt = mapDataCounter.get(address).bluetoothGatt;

            if (values.size() > 0) {
                byte[] b = values.remove(0);
                if (characteristicWrite.setValue(b)) {
                    if (bluetoothGatt.writeCharacteristic(characteristicWrite)) {
                        isWrite = true;
                        return true;
                    }
                }
                // write not accepted: keep the packet queued for the next attempt
                values.add(0, b);
            }
        }
        return false;
    }

    /**
     * A single callback object serves every link, and each method finds its DataCounter through
     * gatt.getDevice().getAddress().
     */
    private BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.e(TAG, "status:" + status + " -> newState:" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                LogUtil.e(TAG, "CONNECTING");
                setConnectingDevice(gatt.getDevice());
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Recorded on each connect but not read by any shown code.
                lastAddress = gatt.getDevice().getAddress();
                LogUtil.e(TAG, "CONNECTED: " +lastAddress);

                // Listeners hear BLE_CONNECTED before the write characteristic is known, so
                // sendValue still returns false at this point.
                gatt.discoverServices();
                setConnectedDevice(gatt.getDevice());
                notifyConnectionState(gatt, BleConfig.BLE_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                LogUtil.e(TAG, "DISCONNECTING");
                setConnectedDevice(null);
                setConnectingDevice(null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.e(TAG, "DISCONNECTED");
                setConnectingDevice(null);
                // close frees the link, and removing the counter below lets connect be called
                // again for this address.
                gatt.close();
                setConnectedDevice(null);
                notifyConnectionState(gatt, BleConfig.BLE_DISCONNECT);
                // Any packets still queued for this device are dropped with its counter.
                mapDataCounter.remove(gatt.getDevice().getAddress());
                // A write in flight on this link gets no callback now, so the queues start again.
                isWrite = false;
                writeValue();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Two characteristics matter. The write one is stored and starts the first-command
            // sequence on the main thread; the notify one has notifications switched on here.
            final String address = gatt.getDevice().getAddress();
            Iterator<BluetoothGattService> serviceIterator = gatt.getServices().iterator();
            while (serviceIterator.hasNext()) {
                final BluetoothGattService service = serviceIterator.next();
                LogUtil.e(TAG, "service:" + service.getUuid().toString());
                Iterator<BluetoothGattCharacteristic> characteristicIterator = service.getCharacteristics().iterator();

                while (characteristicIterator.hasNext()) {
                    BluetoothGattCharacteristic characteristic = characteristicIterator.next();
                    if (WRITE_CHARACTER_UUID.equals(characteristic.getUuid().toString())) {
                        mapDataCounter.get(address).characteristicWrite = characteristic;
                        // Listeners first learn that writing is possible. After a 500 ms sleep,
                        // which holds the main looper, the first command is queued. A write
                        // refused because the descriptor write is pending stays queued and is
                        // retried from onDescriptorWrite.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onConnectListeners != null) {
                                    for (OnConnectListener listener : onConnectListeners) {
                                        listener.onWriteCharaDiscovered();
                                    }
                                }

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                BluetoothDevice bluetoothDevice = gatt.getDevice();
                                LogUtil.i(TAG, "bluetoothDevice", bluetoothDevice.getName());
                                // Names starting with a fixed prefix, compared case-insensitively,
                                // get the version check; all other devices go through
                                // connectAndSendOrder.
                                if(isUmlDevice(bluetoothDevice)) {
                                    checkVersion(gatt.getDevice().getAddress());
                                }else {
                                    connectAndSendOrder(address);
                                }
                            }
                        });
                    }

                    if (NOTIFY_CHARACTER_UUID.equals(characteristic.getUuid().toString())) {
                        // Notifications are only switched on when the characteristic advertises
                        // PROPERTY_NOTIFY.
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            gatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
                            if (null != descriptor) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                                LogUtil.e(TAG, "激活通知属性");
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Clears the gate whatever the status and starts the next queued packet from any
            // device. Packets for one device therefore leave in queue order.
            isWrite = false;
            writeValue();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Copied so later changes to the characteristic's value buffer do not reach the
            // parsers.
            byte[] data = characteristic.getValue().clone();
            BluetoothDevice bluetoothDevice = gatt.getDevice();
            String address = bluetoothDevice.getAddress();
            // Adds to the byte total that the timer reports each second.
            mapDataCounter.get(address).sumLength(data.length);
            // The device name chooses the parser; devices without the name prefix go to
            // dataParseUtil.
            if(isUmlDevice(bluetoothDevice)){
                handleEEGData(bluetoothDevice.getAddress(),data);
            }else {
                dealWithReceivedData(bluetoothDevice.getAddress(),data);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            // The RSSI reaches listeners through the main-thread handler. This reply also serves
            // as a regular retry point for stalled queues.
            super.onReadRemoteRssi(gatt, rssi, status);
            final String address = gatt.getDevice().getAddress();
            notifyConnectedRssi(address, rssi);
            writeValue();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, "onMtuChanged " + mtu + " " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // a write refused while the descriptor write was pending goes out now
            writeValue();
        }
    };

    /**
     * Only starts the disconnect. The counter stays in mapDataCounter until STATE_DISCONNECTED, so
     * connect to this address returns false until then. It also refreshes the gatt cache and
     * removes the saved address.
     */
    public void disConnect(String address) {
        clearDeviceInfoCache();
        BluetoothGatt bluetoothGatt = mapDataCounter.get(address).bluetoothGatt;
        if (this.mBtAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            cleanBleCache(address);
            setConnectingDevice(null);
            Log.d(TAG, "disconnect");
            UtilSharedPreference.remove(mContext, DEVICE_ADDRESS);
        }
    }

    /**
     * Only requests disconnects; each entry is removed later by its own STATE_DISCONNECTED
     * callback.
     */
    public void disconnectAll() {
        Set<String> clients = mapDataCounter.keySet();
        for (String address : clients) {
            mapDataCounter.get(address).bluetoothGatt.disconnect();
        }
    }

    public void setDeviceWorkMode(DeviceWorkMode deviceWorkMode) {
        this.mDeviceWorkMode = deviceWorkMode;
    }
    
    public DeviceWorkMode getDeviceWorkMode() {
        return mDeviceWorkMode;
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public BluetoothDevice getConnectingDevice() {
        return mConnectingDevice;
    }

    private void setConnectingDevice(BluetoothDevice connectingDevice) {
        this.mConnectingDevice = connectingDevice;
    }

    private void setConnectedDevice(BluetoothDevice connectedDevice) {
        this.mConnectedDevice = connectedDevice;
    }

    /**
     * Registers with both parsers, since the device name decides which one receives data. The
     * address must already be in mapDataCounter.
     */
    public void addOnDataListener(String address, OnDataListener listener) {
        mapDataCounter.get(address).dataParseUtil.addOnDataListener(listener);
        mapDataCounter.get(address).parseBluetoothUtil.addOnDataListener(listener);
    }

    public void removeOnDataListener(String address, OnDataListener listener) {
        mapDataCounter.get(address).dataParseUtil.removeOnDataListener(listener);
        mapDataCounter.get(address).parseBluetoothUtil.removeOnDataListener(listener);
    }

    /**
     * On API 21 and above it asks for high connection priority and then a new MTU. The outcome
     * arrives in onMtuChanged, which only logs it.
     */
    public void setMtu(BluetoothGatt bluetoothGatt, int mtu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            Log.e(TAG, "setMtu " + bluetoothGatt.requestMtu(mtu));
        }
    }

    /**
     * A device with no name never matches.
     */
    private boolean isUmlDevice(BluetoothDevice bluetoothDevice) {
        if(bluetoothDevice.getName() != null && bluetoothDevice.getName().toLowerCase().startsWith("umindlite")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * The reply is parsed by the last command. After the version check it goes whole to
     * parseGearData; after the EEG open command it goes to addData. Any other codeLast, including
     * null, yields a default GearPacket. The packet always goes on to onEventAsync.
     */
    private void handleEEGData(String address, byte[] value){
        GearPacket gearPacket = new GearPacket();
        ParseBluetoothUtil parseBluetoothUtil = mapDataCounter.get(address).parseBluetoothUtil;

        // the reply is parsed according to the last command sent to this device
        byte[] codeLast = mapDataCounter.get(address).codeLast;
        if (codeLast == CHECK_VERSION_CODE) {
            gearPacket = new GearPacket(parseBluetoothUtil.parseGearData(value));
        } else if (codeLast == OPEN_EEG_DATA_ORDER) {
            gearPacket = parseBluetoothUtil.addData(value);
        }
        parseBluetoothUtil.onEventAsync(gearPacket);
    }

    /**
     * codeLast is set before queuing so that a reply arriving right after the write is parsed as a
     * version reply.
     */
    public void checkVersion(String address){
        mapDataCounter.get(address).codeLast = CHECK_VERSION_CODE;
        sendValue(address, CHECK_VERSION_CODE, true);
    }

    /**
     * codeLast is set first so that notifications after this command are parsed as EEG data by
     * addData.
     */
    public void openEeg(String address){
        mapDataCounter.get(address).codeLast = OPEN_EEG_DATA_ORDER;
        sendValue(address,OPEN_EEG_DATA_ORDER,true);
    }

    /**
     * Sets the shared static mode to OPEN_EEG, clears the parser's data list and asks for the
     * serial number. It then sends the command for mDeviceWorkMode as it stands at this moment.
     */
    private void connectAndSendOrder(String address) {
        LogUtil.i(TAG, "connectAndSendOrder " + address);
        clearDeviceInfoCache();
        curWorkMode = WorkMode.OPEN_EEG;
        mapDataCounter.get(address).dataParseUtil.resetDataList();
        OrderDeviceUtils mOrderDeviceUtils = mapDataCounter.get(address).orderDeviceUtils;
        mOrderDeviceUtils.getDeviceSN();
        switch (mDeviceWorkMode) {
            case USER:
                mOrderDeviceUtils.openDatas();
                // Appends a timestamped line to a file via FileUtil.
                FileUtil.save2Data("硬件设备状态.txt",TimeUtils.getCurrentTimeInString() +": inquireDeviceState" + "\n");
                Log.d(TAG,"发送普通模式获取状态");
                break;

            case FACTORY:
                Log.d(TAG,"发送工厂测试命令");
                mOrderDeviceUtils.sendFaTestCMD();
                break;
        }
    }

    private void dealWithReceivedData(String address, byte[] value) {
        mapDataCounter.get(address).dataParseUtil.dealValue(value);
    }

    /**
     * Plain ArrayList read from both the GATT callback thread and the main thread. The add and
     * remove methods refuse null and duplicate listeners.
     */
    private List<OnConnectListener> onConnectListeners = new ArrayList<>();

    /**
     * Runs directly on the GATT callback thread, unlike the discovery and RSSI notices, which are
     * posted to the main thread.
     */
    private void notifyConnectionState(BluetoothGatt bluetoothGatt, int state) {
        if (onConnectListeners != null) {
            for (OnConnectListener listener : onConnectListeners) {
                String address = bluetoothGatt != null ? bluetoothGatt.getDevice().getAddress() : "";
                listener.onConnectStatus(address, state);
            }
        }
    }

    private void clearDeviceInfoCache() {
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection to drop the cached service
     * table. If the method is absent, getMethod throws and the error is only logged.
     */
    public void cleanBleCache(String address) {
        BluetoothGatt bluetoothGatt = mapDataCounter.get(address).bluetoothGatt;
        try {
            if (bluetoothGatt != null) {
                Method refresh = bluetoothGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    refresh.invoke(bluetoothGatt);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
    }

    public void addOnConnectListener(OnConnectListener listener) {
        if (listener != null && !onConnectListeners.contains(listener)){
            onConnectListeners.add(listener);
        }
    }

    public void removeOnConnectListener(OnConnectListener listener) {
        if (listener != null && onConnectListeners.contains(listener)) {
            onConnectListeners.remove(listener);
        }
    }

    /**
     * Only OPEN_EEG is assigned in this class, and the value is static, so it is shared by every
     * device.
     */
    public enum WorkMode {
        OPEN_EEG, 
        UPDATE_FIRMWARE, 
        SYNC_OFFLINE_REPORT, 
        GET_FILE
    }

    private static WorkMode curWorkMode = WorkMode.SYNC_OFFLINE_REPORT;
    public static void enterOpenEEGMode() {
        curWorkMode = WorkMode.OPEN_EEG;
    }

    /**
     * Each listener receives both the address-free and the address-carrying RSSI callback.
     */
    private void notifyConnectedRssi(final String address, final int rssi) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onConnectListeners != null) {
                    for (OnConnectListener listener : onConnectListeners) {
                           listener.onConnectedRssi(rssi);
                        listener.onConnectedRssi(address, rssi);
                    }
                }
            }
        });
    }

    private String lastAddress = "";

    /**
     * firmware upload: byte[] segmentation param: packageLength
     */
    public static int PACKAGE_LENGTH = 20;
    /**
     * Pause in ms after each full chunk in splitPackAndSend; it is volatile so another thread can
     * change it during an upload.
     */
    public static volatile int firmwareSendingDelayMs = 10;

    /**
     * firmware upload: splitPackAndSend
     */
    private static boolean shouldExitUpdateFirmwareMode = false;

    /**
     * Cuts bytes into PACKAGE_LENGTH chunks, queues each through sendValue and sleeps on the
     * calling thread between them; the queue still sends one write at a time. Example: 45 bytes
     * give chunks at offsets 0 and 20, then a 5-byte tail copied from offset 40.
     */
    public void splitPackAndSend(String address, byte[] bytes) {
        Log.d(TAG, "splitPackAndSend: bytes.length: " + bytes.length);
        int i = 0;
        for (; i <= bytes.length - PACKAGE_LENGTH; i += PACKAGE_LENGTH) {
            byte[] packet = new byte[PACKAGE_LENGTH];
            System.arraycopy(bytes, i, packet, 0, PACKAGE_LENGTH);
            sendValue(address,packet,true);
            try {
                Thread.sleep(firmwareSendingDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "splitPackAndSend: ", e );
            }
        }

        // send the last packet
        int remainder = bytes.length % PACKAGE_LENGTH;
        byte[] remainderByteArray = new byte[remainder];
        System.arraycopy(bytes, i, remainderByteArray, 0, remainder);
        shouldExitUpdateFirmwareMode = false;
        sendValue(address,remainderByteArray,true);
    }


    /**
     * Read every second by the timer thread through notifyDataCounter.
     */
    private List<OnCheckDeviceListener> onCheckDeviceListeners = new ArrayList<>();

    public void addOnCheckDeviceListener(OnCheckDeviceListener listener) {
        if(listener != null && !onCheckDeviceListeners.contains(listener)) {
            onCheckDeviceListeners.add(listener);
        }
    }

    public void removeOnCheckDeviceListener(OnCheckDeviceListener listener){
        if(listener != null && onCheckDeviceListeners.contains(listener)) {
            onCheckDeviceListeners.remove(listener);
        }
    }

    /**
     * Runs on the timer thread, so listeners must not touch UI directly.
     */
    private void notifyDataCounter(DataCounter counter) {
        for (OnCheckDeviceListener listener : onCheckDeviceListeners) {
            if(listener != null) {
                listener.onCountData(counter);
            }
        }
    }

}
