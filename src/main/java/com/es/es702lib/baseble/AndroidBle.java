/*
 * Manages one Bluetooth LE link as a process-wide singleton. initBleClient prepares the adapter
 * and an adapter-state receiver, connect opens a GATT client, and the GATT callback finds the
 * write and notify characteristics and then starts a start-up exchange chosen by device name.
 * Outgoing bytes pass through one queue, and only one write is in flight until
 * onCharacteristicWrite or a 3-second retry timer releases it. Incoming notifications go to
 * listeners and are then routed by device name and the static curWorkMode. The routes are EEG
 * parsing, the firmware-upgrade exchange, or framed file download with CRC checks, ACK/NACK
 * replies and appending to local files.
 */
package com.es.es702lib.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.es.es702lib.auth.AuthManager;
import com.es.es702lib.entity.GearPacket;
import com.es.es702lib.listener.OnConnectListener;
import com.es.es702lib.listener.OnGetDeviceFileListener;
import com.es.es702lib.listener.OnSysDeviceListener;
import com.es.es702lib.model.DeviceFileOrder;
import com.es.es702lib.model.DeviceWorkMode;
import com.es.es702lib.util.CRCUtil;
import com.es.es702lib.util.DataParseUtil;
import com.es.es702lib.util.FileUtil;
import com.es.es702lib.util.HexStringUtils;
import com.es.es702lib.util.LogUtil;
import com.es.es702lib.util.OrderUtils;
import com.es.es702lib.util.ParseBluetoothUtil;
import com.es.es702lib.util.TimeUtils;
import com.es.es702lib.util.UtilSharedPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidBle {


    /**
     * Both UUID fields are reassigned for every discovered characteristic in onServicesDiscovered,
     * and devices matched by isSugar get the pair swapped, so these initial values only matter
     * until the first discovery.
     */
    public String WRITE_CHARACTER_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public String NOTIFY_CHARACTER_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * The standard client characteristic configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications;
     * setCharacteristicNotification alone only enables them on the phone side.
     */
    public String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Output folder for device-status downloads. The two-argument saveByte2Data always writes
     * here, and dealSysValue hands it to FileUtil.deleteFile when a transfer's first frame
     * arrives.
     */
    public static final String SYS_DEVICE_DATA_PATH = FileUtil.DATA_DIR + File.separator + "sysDeviceData";
    /**
     * Output folder for GET_FILE downloads. dealGetFileValue writes here and hands it to
     * FileUtil.deleteFile when a transfer's first frame arrives.
     */
    public static final String GET_DEVICE_FILE_DIR = FileUtil.DATA_DIR + File.separator + "deviceFile";

    /**
     * 保存当前连接的ble地址，本地保存
     */
    public String DEVICE_ADDRESS = "device_address";
    public String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private BluetoothAdapter mBtAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set when discovery finds the write characteristic. Until then writeValue returns false and
     * frames passed to sendValue simply stay queued.
     */
    private BluetoothGattCharacteristic writeCh = null;
    private BluetoothDevice mConnectedDevice = null;
    /**
     * Index into firmwareList of the upgrade frame being sent. It is static and is also zeroed by
     * clearDeviceInfoCache on each new connection and by updateFirmware.
     */
    public static int packIndex = 0;
    /**
     * Posts listener callbacks to the main thread, because BluetoothGattCallback methods run on a
     * binder thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Chooses which start command connectAndSendOrder sends. It is separate from curWorkMode,
     * which decides how incoming data is routed.
     */
    private DeviceWorkMode mDeviceWorkMode = DeviceWorkMode.USER;//设备的工作模式


    /**
     * 当前连接蓝牙设备的SN
     */
    private String mSn = "";

    /**
     * 当前连接蓝牙设备的固件版本
     */
    private String mFirmwareVersion = "";

    private String mHardwareVersion = "";

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public void setHardwareVersion(String mHardwareVersion) {
        this.mHardwareVersion = mHardwareVersion;
    }

    private String spo2Version = "";

    public String getSpo2Version() {
        return spo2Version;
    }

    public void setSpo2Version(String spo2Version) {
        this.spo2Version = spo2Version;
    }

    /**
     * Holds the last result of initBleClient, one of the BleConfig codes.
     */
    private int initBleStatus;

    public int getInitBleStatus() {
        return initBleStatus;
    }

    public void setInitBleStatus(int initBleStatus) {
        this.initBleStatus = initBleStatus;
    }

    /**
     * Main-thread handler that carries the write-retry timer, the 1 s reconnect and start-up
     * delays, and the download watchdog. checkTimeOut recreates it if it is null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 蓝牙适配器状态监听
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Registered by initBleClient. It forwards each adapter on/off transition, with its
        // previous state, to every connect listener; both states default to 0 when the extra is
        // missing.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                final int preState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                for (OnConnectListener onConnectListener : onConnectListeners) {
                    onConnectListener.onAdapterState(preState, state);
                }
            }
        }
    };

    /**
     * Adds every byte except the last with byte overflow, so the result is the low 8 bits of the
     * sum. The last slot is skipped because the caller stores this checksum there. Example: {72,
     * 1, 2, 0} gives 75.
     */
    private byte KltLink_checksum(byte[] bytes) {
        byte sum = 0;
        for (int i = 0; i < bytes.length - 1; ++i) {
            sum += bytes[i];
        }
        return sum;
    }

    /**
     * Builds a 12-byte frame with a fixed first byte and up to 10 bytes of the device name in
     * slots 1 to 10. Longer names are cut and shorter ones leave zeros. The checksum of slots 0 to
     * 10 overwrites the preset value in slot 11, and the frame is then queued.
     */
    private void sugarOrder(BluetoothGatt gatt) {
        String name = gatt.getDevice().getName();
        byte[] bytes = new byte[]{72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 72};
        for (int i = 0; i < name.length() && i < 10; i++) {
            bytes[1 + i] = name.getBytes()[i];
        }
        bytes[11] = KltLink_checksum(bytes);
        sendValue(bytes, true);
    }


    /**
     * 发现写特征后，重置状态并按设备工作模式发送命令
     */
    protected void connectAndSendOrder() {
        LogUtil.i(TAG, "connectAndSendOrder");
        // Per-connection state is reset before anything is queued. Clearing the write queue keeps
        // frames from an earlier link from being sent, and curWorkMode goes back to OPEN_EEG so
        // notifications reach DataParseUtil. The SN request and the auth reset come next, then the
        // command that mDeviceWorkMode selects; any other mode sends nothing more.
        clearDeviceInfoCache();
        curWorkMode = WorkMode.OPEN_EEG;
        DataParseUtil.getInstance().resetDataList();
        OrderUtils.getDeviceSN();
        AuthManager.getInstance().resetAuth();
        switch (mDeviceWorkMode) {
            case USER:
                OrderUtils.openDatas();
                Log.d(TAG, "发送普通模式获取状态");
                break;

            case FACTORY: //发送工厂测试命令
                Log.d(TAG, "发送工厂测试命令");
                OrderUtils.sendFaTestCMD();
                break;

            default:
                break;
        }
    }

    /**
     * Initialization-on-demand holder: the JVM creates mInstance once, thread-safely, on the first
     * getInstance call.
     */
    private static class AndroidBleHolder {
        private final static AndroidBle mInstance = new AndroidBle();
    }

    /**
     * Registered with AuthManager in initBleClient. Each encrypted value that AuthManager reports
     * through onResponse is sent to the device by OrderUtils.sendEncryptId.
     */
    private AuthManager.OnValidateListener onValidateListener = new AuthManager.OnValidateListener() {
        @Override
        public void onAuth(int code) {

        }

        @Override
        public void onResponse(String encrypt) {
            OrderUtils.sendEncryptId(encrypt);
        }
    };

    public static AndroidBle getInstance() {
        return AndroidBleHolder.mInstance;
    }

    /**
     * GATT clients opened by connect. Each call closes and removes every earlier entry before
     * adding the new one, so after a call it holds at most one client.
     */
    private ArrayList<BluetoothGatt> alBluetoothGatt = new ArrayList<>();
    /**
     * Automatic reconnect attempts since the last successful connection. It is capped at 5 in
     * onConnectionStateChange and reset on STATE_CONNECTED and by clearDeviceInfoCache.
     */
    private int countConnect = 0;
    /**
     * MTU to request after service discovery. The default of 0 skips the request.
     */
    private int mtu = 0;

    /**
     * checks if android phone support ble
     * @param context
     * @return
     */
    public int initBleClient(Context context) {
        mContext = context;
        // Returns early without initializing anything when the phone lacks BLE or no adapter is
        // available. Only the success path initializes AuthManager and DataParseUtil and registers
        // the adapter receiver.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LogUtil.e("TAG", "手机不支持ble");
            setInitBleStatus(BleConfig.NOT_SUPPORT_BLE);
            return BleConfig.NOT_SUPPORT_BLE;
        }
        BluetoothManager mBtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager != null) {
            mBtAdapter = mBtManager.getAdapter();
        }
        if (mBtAdapter == null) {
            setInitBleStatus(BleConfig.INIT_BLE_FAILED);
            return BleConfig.INIT_BLE_FAILED;
        }
        setInitBleStatus(BleConfig.SUPPORT_BLE);
        AuthManager.getInstance().init(context);
        AuthManager.getInstance().addListener(onValidateListener);
        DataParseUtil.getInstance().init(context);
        // Only adapter on/off transitions are observed here; link changes arrive through
        // mGattcallback.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(broadcastReceiver, intentFilter);
        return BleConfig.SUPPORT_BLE;
    }


    /**
     * Android设备的蓝牙是否打开
     *
     * @return 是否打开
     */
    public boolean adapterEnabled() {
        return mBtAdapter != null && mBtAdapter.isEnabled();
    }

    /**
     * 开关android设备的蓝牙
     *
     * @param enable true:打开，false:关闭
     */
    public void enableAdapter(boolean enable) {
        // Acts only when the requested state differs from the current one. If initBleClient did
        // not set an adapter, this does nothing.
        if (mBtAdapter != null && enable != mBtAdapter.isEnabled()) {
            if (enable) {
                mBtAdapter.enable();
            } else {
                mBtAdapter.disable();
            }
        }
    }

    /**
     * 获取手机的蓝牙适配器
     *
     * @return 蓝牙适配器
     */
    public BluetoothAdapter getAdapter() {
        return mBtAdapter;
    }

    /**
     * 非自动连接方式连接设备
     *
     * @param device 要连接的设备地址
     */

    public void connect(String device) {
        connect(device, false);
    }

    /**
     * 连接设备
     *
     * @param device  要连接的设备地址
     * @param isReCon 是否是自动连接方式
     */
    public synchronized void connect(String device, boolean isReCon) {
        LogUtil.i(TAG, "connectGatt", device, isReCon, countConnect);
        // A null or empty address returns before any GATT work. mBtAdapter must already be set by
        // initBleClient, and getRemoteDevice throws on an address that is not a valid MAC.
        if (TextUtils.isEmpty(device)) {
            Log.d(TAG, "connect: address is invalid, return");
            return;
        }
        BluetoothDevice remoteDevice = mBtAdapter.getRemoteDevice(device);
        if (remoteDevice == null) {
            Log.d(TAG, "remoteDevice null");
            return;
        }
        // Every earlier GATT client is closed before a new one is opened, so an old link cannot
        // keep delivering callbacks next to the new one.
        if (!alBluetoothGatt.isEmpty()) {
            Log.i(TAG, "alBluetoothGatt " + alBluetoothGatt.size());
            Iterator<BluetoothGatt> it = alBluetoothGatt.iterator();
            while (it.hasNext()) {
                BluetoothGatt next = it.next();
                if (next != null) {
                    next.close();
                }
                it.remove();
            }
        }
        // isReCon is passed as autoConnect. True lets the system connect whenever the device comes
        // in range; false makes one direct attempt.
        mBluetoothGatt = remoteDevice
                .connectGatt(mContext, isReCon, mGattcallback);
        alBluetoothGatt.add(mBluetoothGatt);
        // The saved address is what lets onConnectionStateChange reconnect after a drop.
        // disConnect removes it so that no reconnect happens.
        UtilSharedPreference.saveString(mContext, DEVICE_ADDRESS, device);
    }

    public void setMtu(int mtu) {
        // Requests high connection priority and the MTU together. The negotiated value arrives
        // later in onMtuChanged, and set only tells whether the request was accepted.
        // mBluetoothGatt must be non-null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            boolean set = mBluetoothGatt.requestMtu(mtu);
            Log.e(TAG, "setMtu " + set + " " + mtu);
        }
    }

    /**
     * Only stores the value. onServicesDiscovered later passes it to setMtu after a successful
     * discovery, when it is above 0.
     */
    public void setMtuDef(int mtu) {
        this.mtu = mtu;
    }

    /**
     * Pending outgoing frames in send order. The list is synchronized because sendValue is called
     * from both the GATT binder thread and the main thread.
     */
    private List<byte[]> valueWritings = Collections.synchronizedList(new LinkedList<byte[]>());
    /**
     * The frame currently in flight. An empty array means no write is pending, so writeValue may
     * take the next frame.
     */
    private byte[] valueWriting = new byte[]{};
    /**
     * Consecutive timeouts for the current frame, counted by runnableWrite and reset by
     * onCharacteristicWrite.
     */
    private int countRetry = 0;


    /**
     * Queues value unless it is empty, then tries to start a write; an empty value only nudges the
     * queue. Returns true only if a write started now. False can still mean the frame waits behind
     * an in-flight one. splitPackAndSend's empty remainder is therefore never sent.
     */
    public boolean sendValue(byte[] value, boolean isRunning) {
        if (value.length > 0) {
            valueWritings.add(value);
        }
        return writeValue(isRunning);
    }


    /**
     * Fires 3 s after a write or read started, unless onCharacteristicWrite cancelled it. The
     * timed-out frame goes back to the front of the queue for up to 3 retries. Example: timeouts
     * 1, 2 and 3 re-queue it; on timeout 4 countRetry returns to 0, the frame is dropped and the
     * next one is sent.
     */
    private Runnable runnableWrite = new Runnable() {
        @Override
        public void run() {
            countRetry++;
            LogUtil.i(TAG, "retryValue", countRetry, HexStringUtils.bytesToHexString(valueWriting));
            if (countRetry > 3) {
                countRetry = 0;
            } else {
                valueWritings.add(0, valueWriting);
            }
            // The in-flight slot must be cleared first; otherwise writeValue would see a pending
            // write and return without sending.
            valueWriting = new byte[]{};
            writeValue(true);
        }
    };

    /**
     * Starts at most one write. It returns false while the link or write characteristic is
     * missing, while a frame is in flight, or when the queue is empty. It is synchronized so that
     * checking valueWriting and dequeuing happen as one step across threads.
     */
    private synchronized boolean writeValue(boolean isRunning) {
        if (mBluetoothGatt == null) {
            LogUtil.e(TAG, "mBluetoothGatt null");
            return false;
        }
        if (writeCh == null) {
            LogUtil.e(TAG, "writeCh null");
            return false;
        }
        if (valueWriting != null && valueWriting.length > 0) {
            LogUtil.e(TAG, "valueWriting null");
            return false;
        }
        if (valueWritings.isEmpty()) {
            return false;
        }
        // The frame leaves the queue here. Until onCharacteristicWrite or the retry timer runs, it
        // exists only in valueWriting.
        valueWriting = valueWritings.remove(0);
        // The retry timer is posted before writeCharacteristic, so a write whose callback never
        // arrives is still retried.
        if (isRunning && writeCh.setValue(valueWriting)) {
            LogUtil.d(TAG, "writeValue", valueWritings.size(), HexStringUtils.bytes2HexString(valueWriting));
            handler.postDelayed(runnableWrite, 3000);
            mBluetoothGatt.writeCharacteristic(writeCh);
            return true;
        }
        // When isRunning is false, a read is issued instead and the frame stays in flight.
        // onCharacteristicRead does nothing, so the frame goes out only when the 3 s timer
        // re-queues it and calls writeValue with true.
        handler.postDelayed(runnableWrite, 3000);
        mBluetoothGatt.readCharacteristic(writeCh);
        return false;
    }

    /**
     * 手动断开蓝牙
     */
    public void disConnect() {
        // The saved address is removed before disconnecting. The resulting STATE_DISCONNECTED then
        // takes the no-reconnect branch, which closes the GATT client and reports BLE_DISCONNECT.
        // With the adapter off or no link, cached info and the address are still cleared.
        clearDeviceInfoCache();
        UtilSharedPreference.remove(mContext, DEVICE_ADDRESS);
        if (adapterEnabled() && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            // Refreshes the device's cached service table while the GATT object still exists; the
            // disconnect branch later closes it and nulls the field.
            cleanBleCache();
            LogUtil.e(TAG, "disconnect");
        }
    }

    /**
     * Drops queued and in-flight frames and the cached SN and versions, and zeroes the upgrade
     * frame index and the reconnect count. The hardware version, listeners and curWorkMode are
     * left as they are.
     */
    private synchronized void clearDeviceInfoCache() {
        packIndex = 0;
        valueWriting = new byte[]{};
        valueWritings.clear();
        setSn("");
        setFirmwareVersion("");
        setSpo2Version("");
        countConnect = 0;
    }

    public void setDeviceWorkMode(DeviceWorkMode mWorkMode) {
        mDeviceWorkMode = mWorkMode;
    }

    public DeviceWorkMode getDeviceWorkMode() {
        return mDeviceWorkMode;
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    private void setConnectedDevice(BluetoothDevice device) {
        this.mConnectedDevice = device;
    }

    public void setSn(String sn) {
        this.mSn = sn;
    }

    public String getSn() {
        return mSn;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * 发出一次读取连接后ble的信号强度信号
     */
    public void requestReadConnectedDeviceRssi() {
        // The result arrives asynchronously in onReadRemoteRssi, which forwards it to listeners on
        // the main thread.
        if (adapterEnabled() && mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * 获取上次成功连接的设备的ble地址
     *
     * @return 地址
     */
    public String getLastAddress() {
        // Returns an empty string when initBleClient has not stored a context or nothing is saved.
        // The saved value is also removed by disConnect and when reconnecting gives up.
        if (mContext != null) {
            return UtilSharedPreference.getStringValue(mContext, DEVICE_ADDRESS, "");
        }
        return "";
    }

    /**
     * The last command sent by checkVersion or openEeg. handleEEGData compares it by reference, so
     * only those two constant arrays select a parser.
     */
    private byte[] codeLast = new byte[]{};

    /**
     * ble状态监听
     */
    private BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {
        // Drives the connection lifecycle. These callbacks run on a binder thread, so work that
        // must reach listeners on the main thread is posted to mHandler or handler.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status,
                                            int newState) {
            LogUtil.e(TAG, "onConnectionStateChange", gatt.getDevice().getName(), status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                setConnectedDevice(null);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts before BLE_CONNECTED is reported, but writes stay
                // blocked until onServicesDiscovered sets writeCh.
                gatt.discoverServices();
                setConnectedDevice(gatt.getDevice());
                notifyConnectionState(gatt, BleConfig.BLE_CONNECTED);
                // A successful connection restores the full reconnect budget. Clearing
                // valueWriting unblocks the queue if a write was in flight when the previous link
                // dropped.
                countConnect = 0;
                valueWriting = new byte[]{};
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                setConnectedDevice(null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // While an address is saved, each drop schedules connect 1 s later, at most 5
                // times in a row. Example: after five failed attempts countConnect is 5, so the
                // sixth drop takes the else branch. Listeners hear BLE_DISCONNECT only then.
                valueWriting = new byte[]{};
                final String address = UtilSharedPreference.getStringValue(mContext, DEVICE_ADDRESS, "");
                if (countConnect < 5 && !address.isEmpty()) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            connect(address, false);
                        }
                    }, 1000);
                    countConnect++;
                } else {
                    setConnectedDevice(null);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                    // With the field null, writeValue returns false until the next connect.
                    mBluetoothGatt = null;
                    clearDeviceInfoCache();
                    UtilSharedPreference.remove(mContext, DEVICE_ADDRESS);
                    notifyConnectionState(gatt, BleConfig.BLE_DISCONNECT);
                }
            }
        }


        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // The MTU request is made only after a successful discovery and only when setMtuDef
            // stored a positive value.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 0) setMtu(mtu);
            for (BluetoothGattService gattService : gatt.getServices()) {
                LogUtil.e(TAG, "service:" + gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = gattService
                        .getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    LogUtil.e(TAG, "characteristic:" + characteristic.getUuid().toString() + ","
                            + characteristic.getProperties());
                    // The UUID pair is chosen again for each characteristic. Devices matched by
                    // isSugar write to fff1 and get notifications on fff2; all others use the
                    // reverse. Matching compares the lower-case strings that UUID.toString
                    // produces.
                    if (isSugar(gatt)) {
                        WRITE_CHARACTER_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
                        NOTIFY_CHARACTER_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
                    } else {
                        WRITE_CHARACTER_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
                        NOTIFY_CHARACTER_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
                    }
                    if (WRITE_CHARACTER_UUID.equals(characteristic.getUuid().toString())) {
                        writeCh = characteristic;
                        // Posted to the main thread. Listeners first learn that the write
                        // characteristic exists, then a start-up command is chosen by device name.
                        // On the generic path the 1 s delay separates connectAndSendOrder's first
                        // command from the descriptor write issued below, since Android runs one
                        // GATT operation at a time.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onConnectListeners != null) {
                                    for (OnConnectListener onConnectListener : onConnectListeners) {
                                        onConnectListener.onWriteCharaDiscovered();
                                    }
                                }
                                LogUtil.i(TAG, "WRITE_CHARACTER_UUID");
                                if (isSugar(gatt)) {
                                    sugarOrder(gatt);
                                } else if (isUml(gatt)) {
                                    checkVersion();
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            connectAndSendOrder();
                                        }
                                    }, 1000);
                                }
                            }
                        });
                    }
                    if (NOTIFY_CHARACTER_UUID.equals(characteristic.getUuid().toString())) {
                        // Notifications are enabled in two steps: locally with
                        // setCharacteristicNotification, then on the peripheral by writing the
                        // configuration descriptor. Without that write no onCharacteristicChanged
                        // events arrive. Characteristics without the notify property are skipped.
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic
                                    .getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                mBluetoothGatt.writeDescriptor(descriptor);
                                LogUtil.e(TAG, "激活通知属性");
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtil.d(TAG, "onValueWrite", status, HexStringUtils.bytes2HexString(characteristic.getValue()));
            // Runs when the in-flight write completes, whatever its status. The retry timer is
            // cancelled, the count reset and the slot cleared, then the next queued frame starts.
            // A failed status is therefore treated as sent.
            handler.removeCallbacks(runnableWrite);
            countRetry = 0;
            valueWriting = new byte[]{};
            writeValue(true);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Listeners get the raw value as hex first. A clone is then routed: isSugar devices go
            // to handleSugar, isUml devices to handleEEGData, and all others to
            // dealWithReceivedData.
            for (OnConnectListener onConnectListener : onConnectListeners) {
                onConnectListener.onValueChange(gatt.getDevice().getAddress(), characteristic
                                .getService().getUuid().toString(), characteristic.getUuid().toString(),
                        HexStringUtils.bytesToHexString(characteristic.getValue()));
            }
            byte[] value = characteristic.getValue().clone();
            if (isSugar(gatt)) {
                handleSugar(value);
            } else if (isUml(gatt)) {
                handleEEGData(value);
            } else {
                dealWithReceivedData(value);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // The value is forwarded to listeners through a main-thread post.
            notifyConnectedRssi(rssi);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, "onMtuChanged " + mtu + " " + status);
        }
    };

    /**
     * 设备工作模式
     */
    public enum WorkMode {
        /**
         * Selects how dealWithReceivedData reads notifications. It is set statically by the
         * enter...Mode methods, updateFirmware, connectAndSendOrder, and the completion or cancel
         * path of the upgrade.
         */
        OPEN_EEG,//接收脑电数据(包括org)
        UPDATE_FIRMWARE,//升级固件状态
        SYNC_OFFLINE_REPORT,//同步离线报告
        GET_FILE //获取设备文件
    }

    /**
     * 记录当前的状态
     */
    private static WorkMode curWorkMode = WorkMode.OPEN_EEG;


    /**
     * 升级固件监听
     */
    public interface IFirmwareListener {
        /**
         * Both callbacks run on the main thread through mHandler. onUpdateCompleted fires at most
         * once per updateFirmware call, guarded by hasSendComplete.
         */
        void onUpdateCompleted(boolean isUpdateSuccess);

        void onUpdateProgress(int total, int current);
    }

    /**
     * Set when the first upgrade frame is sent after the device's start byte. Until then,
     * non-start notifications in UPDATE_FIRMWARE mode are ignored. notifyUpdateComplete clears it.
     */
    private boolean bStartUpgrade = false;
    /**
     * Copy-on-write, so callbacks iterating on the binder thread are not disturbed when the main
     * thread adds or removes a listener.
     */
    private List<OnConnectListener> onConnectListeners = new CopyOnWriteArrayList<>();
    private List<IFirmwareListener> updateFirmwareListenerList = new ArrayList<>();

    /**
     * 按当前工作模式处理设备返回的数据
     *
     * @param bytes 接收到的数据
     */
    public void dealWithReceivedData(byte[] bytes) {
        // In UPDATE_FIRMWARE mode, a notification whose hex begins with 43 is the device's start
        // response. Any other notification is read byte by byte as response codes, but only after
        // the upgrade has started.
        switch (curWorkMode) {
            case UPDATE_FIRMWARE:
                String update = HexStringUtils.bytesToHexString(bytes);
                Log.d(TAG, "UPDATE_FIRMWARE: " + update);
                if (!TextUtils.isEmpty(update) && update.startsWith("43")) { //第一个包以C开头
                    Log.d(TAG, "dealWithReceivedData UPDATE_FIRMWARE first");
                    dealValue(bytes[0], true, bytes);
                } else {
                    if (bStartUpgrade) { //以响应包开头
                        Log.d(TAG, "dealWithReceivedData UPDATE_FIRMWARE not first");
                        dealFirmwareUpgradeResp(bytes, false);
                    }
                }
                break;
            case SYNC_OFFLINE_REPORT:
                String sysValue = HexStringUtils.bytesToHexString(bytes);
                // A notification that is exactly the single byte 0x04 ends the transfer; anything
                // else is frame data.
                if (!TextUtils.isEmpty(sysValue) && sysValue.equals("04")) {
                    Log.e(TAG, "onDeviceStatus~~ 结束");
                    dealSysValue(bytes, true);
                } else {
                    dealSysValue(bytes, false);
                }
                break;


            case GET_FILE: //获取文件
                String getFileValue = HexStringUtils.bytesToHexString(bytes);
                if (!TextUtils.isEmpty(getFileValue) && getFileValue.equals("04")) {
                    dealGetFileValue(bytes, true); //读取结束
                } else {
                    dealGetFileValue(bytes, false); //获取数据中。。。
                }
                break;

            default:
                // OPEN_EEG, the default after connecting, hands data to DataParseUtil.
                DataParseUtil.getInstance().dealValue(bytes);
                break;
        }
    }

    /**
     * Called directly on whichever thread reports the change, unlike the posted RSSI and upgrade
     * notifications. A null gatt is reported with an empty address.
     */
    private void notifyConnectionState(BluetoothGatt gatt, int state) {
        if (onConnectListeners != null) {
            for (OnConnectListener onConnectListener : onConnectListeners) {
                onConnectListener.onConnectStatus(gatt != null ? gatt.getDevice().getAddress() : "", state);
            }
        }
    }

    /**
     * 清除本地缓存
     */
    public void cleanBleCache() {
        // BluetoothGatt.refresh is a hidden framework method, so it is looked up by reflection.
        // Any failure, including a missing method, is only logged.
        if (mBluetoothGatt != null) {
            try {
                Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    refresh.invoke(mBluetoothGatt);
                }
            } catch (Exception e) {
                Log.e(TAG, "An exception occured while refreshing device");
            }
        }
    }

    /**
     * 添加监听
     */
    public void addOnConnectListener(OnConnectListener onConnectListener) {
        // Null and duplicate listeners are ignored, so each listener is called once per event.
        if (onConnectListener != null && !onConnectListeners.contains(onConnectListener)) {
            onConnectListeners.add(onConnectListener);
        }
    }

    /**
     * 移除监听
     */
    public void removeOnConnectListener(OnConnectListener onConnectListener) {
        if (onConnectListener != null && onConnectListeners.contains(onConnectListener)) {
            onConnectListeners.remove(onConnectListener);
        }
    }

    /**************************************************************************************
     * APP固件升级
     *************************************************************************************/

    /**
     * 记录目标文件名。
     */
    private static String targetFilename;

    /**
     * 进入离线报告工作模式
     */
    public static void enterSyncOfflineReportMode() {
        // These static mode setters change only the routing in dealWithReceivedData; they send
        // nothing to the device.
        curWorkMode = WorkMode.SYNC_OFFLINE_REPORT;
    }

    /**
     * 进入EEG数据监控工作模式
     */
    public static void enterOpenEEGMode() {
        curWorkMode = WorkMode.OPEN_EEG;
    }

    /**
     * 进入固件升级工作模式
     */
    public static void enterUpdateFirmwareMode() {
        curWorkMode = WorkMode.UPDATE_FIRMWARE;
    }

    /**
     * 进入获取MCU文件工作模式
     */
    public static void enterGetFileMode() {
        curWorkMode = WorkMode.GET_FILE;
    }

    /**
     * 处于固件升级工作模式
     *
     * @return
     */
    public boolean inUpdateFirmwareMode() {
        return WorkMode.UPDATE_FIRMWARE.equals(curWorkMode);
    }

    /**
     * 设置目标文件名
     *
     * @param targetFilename
     */
    public static void setTargetFilename(String targetFilename) {
        // Prefixes the name with the device SN. When the SN is empty it uses the last four
        // characters of the device name, or unknown when no named device is connected. Slashes
        // become underscores so the result is one file name. Example: SN empty, name ABC123 and
        // logs/a.bin give C123_logs_a.bin.
        String sn = AndroidBle.getInstance().getSn();
        if (TextUtils.isEmpty(sn)) {
            if (AndroidBle.getInstance().getConnectedDevice() != null
                    && AndroidBle.getInstance().getConnectedDevice().getName() != null) {
                String mDeviceName = AndroidBle.getInstance().getConnectedDevice().getName();
                sn = mDeviceName.substring(Math.max(0, mDeviceName.length() - 4), mDeviceName.length());
            } else {
                sn = "unknown";
            }
        }
        AndroidBle.targetFilename = String.format(Locale.CHINA, "%s_%s",
                sn,
                targetFilename.replace("/", "_")
        );
    }

    /**
     * 获取目标文件名
     *
     * @return
     */
    public static String getTargetFilename() {
        return targetFilename;
    }

    /**
     * First byte of every upgrade frame built by parsePackets.
     */
    public final static byte PACKAGE_HEAD = 0x01;
    private final static byte CAN = 0x18;

    /**
     * Largest chunk per BLE write when an upgrade frame is sent. It defaults to 20 and is replaced
     * by the chunk length in the device's start response.
     */
    public static int PACKAGE_LENGTH = 0x14;

    /**
     * 处理MCU固件升级的响应
     */
    private void dealFirmwareUpgradeResp(byte[] bytes, boolean isStart) {
        // Each byte is handled as a separate response code, so a notification carrying several
        // ACKs advances several frames.
        for (byte value : bytes) {
            dealValue(value, isStart, bytes);
        }
    }

    /**
     * 处理固件升级中的单个响应字节.
     */
    private void dealValue(byte value, boolean isFirst, byte[] result) {
        // Bytes that match none of the cases are ignored.
        switch (value) {
            case AndroidBle.ACK:
                Log.e(TAG, System.currentTimeMillis() + " 收到设备正常响应");
                // Once the end byte has been sent, the next ACK finishes the upgrade. Otherwise an
                // ACK advances packIndex and sends the next frame, or the end byte when all frames
                // are acknowledged. Example with 3 frames: ACKs move packIndex to 1, 2, then 3,
                // which sends the end byte, and a fourth ACK completes.
                if (shouldExitUpdateFirmwareMode) {
                    Log.e(TAG, " 升级完毕");
                    AndroidBle.enterOpenEEGMode();
                    notifyUpdateComplete(true);
                } else {
                    packIndex++;
                    Log.i(TAG, "packIndex " + packIndex);
                    if (packIndex < firmwareList.size()) {
                        splitPackAndSend(firmwareList.get(packIndex));
                    } else {
                        sendEndPack();
                    }
                    notifyUpdateProgress(firmwareList.size(), packIndex);
                }
                break;
            case AndroidBle.NACK:
                Log.e(TAG, System.currentTimeMillis() + " 包异常 " + packIndex + " " + firmwareList.size());
                // The current frame is sent again. The bounds check keeps a NACK that arrives
                // after the last frame from indexing past the list.
                if (packIndex >= 0 && packIndex < firmwareList.size()) {
                    splitPackAndSend(firmwareList.get(packIndex));
                }
                break;
            // The device cancelled, so routing returns to EEG data and listeners are told the
            // upgrade failed.
            case CAN:
                AndroidBle.enterOpenEEGMode();
                notifyUpdateComplete(false);
                break;
            case START_SENDING_CODE:
                Log.d(TAG, " 开始升级");
                // Sending starts only for a first response, and only when frames are prepared. A
                // start byte later inside a notification is ignored because isFirst is false.
                if (firmwareList != null && firmwareList.size() > 0) {
                    Log.e(TAG, "isFirst = " + isFirst + " " + result.length);
                    if (isFirst) {
                        if (result.length >= 4) {
                            // Bytes 1 and 2 are a little-endian block size and byte 3 the BLE
                            // chunk length, read as unsigned. Both must be non-zero to replace the
                            // current values, and the firmware is then re-split with the new block
                            // size. Example: 43 00 04 14 gives a block size of 1024 and a chunk
                            // length of 20.
                            int byte2Int = ((result[1] & 0xFF) + (result[2] & 0xFF) * 256) % (256 * 256);
                            int packageLength = (result[3] + 256) % 256;
                            if (byte2Int > 0 && packageLength > 0) {
                                CRCUtil.ONE_LEN = byte2Int;
                                PACKAGE_LENGTH = packageLength;
                                firmwareList = parsePackets(firmwareData);
                            }
                        }
                        Log.e(TAG, "isFirst = " + isFirst + " " + CRCUtil.ONE_LEN + " " + PACKAGE_LENGTH);
                        if (!firmwareList.isEmpty()) {
                            bStartUpgrade = true;
                            // Starts with frame 0; the ACK that follows moves packIndex to 1.
                            splitPackAndSend(firmwareList.get(0));
                            packIndex = 0;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Routing switches to the upgrade handler before the device is asked to enter update mode, so
     * its start reply is not lost. setUpdateDataBuffer must have prepared frames first, or the
     * start byte starts nothing.
     */
    public void updateFirmware() {
        curWorkMode = WorkMode.UPDATE_FIRMWARE;
        hasSendComplete = false;
        packIndex = 0;
        OrderUtils.deviceUpdate();
    }

    private final byte START_SENDING_CODE = 0x43;//开始发送C
    /**
     * Keeps notifyUpdateComplete from reporting twice; updateFirmware resets it.
     */
    private boolean hasSendComplete = false;
    /**
     * Splits firmware into blocks of CRCUtil.ONE_LEN, pads the tail with CTRLZ_VALUE, and frames
     * each block as header, sequence, its 255-complement, block and big-endian CRC. Input shorter
     * than one block gives an empty list. Padding is ONE_LEN minus the remainder, so an exact
     * multiple gains a full padding block: 1024 bytes with ONE_LEN 1024 give two 1029-byte frames.
     */
    private ArrayList<byte[]> parsePackets(byte[] bytes) {
        ArrayList<byte[]> packets = new ArrayList<>();
        if (bytes == null || bytes.length < CRCUtil.ONE_LEN) {
            return packets;
        }
        //填充个数，数据恰好为整包时也会补充一整包
        int padding = CRCUtil.ONE_LEN - bytes.length % CRCUtil.ONE_LEN;
        byte[] bytesTempt = new byte[bytes.length + padding];//填充后的数组
        for (int i = 0; i < bytesTempt.length; i++) {
            if (i < bytes.length) bytesTempt[i] = bytes[i];
            else bytesTempt[i] = CTRLZ_VALUE;
        }
        int index = 0;//当前包的序列，从1开始
        for (int i = 0; i < bytesTempt.length; i += CRCUtil.ONE_LEN) {
            byte[] packet = new byte[CRCUtil.ONE_LEN];
            System.arraycopy(bytesTempt, i, packet, 0, CRCUtil.ONE_LEN);
            short crcCheck = crcCheck(packet);
            byte[] packetFull = new byte[CRCUtil.ONE_LEN + OTHER_LENGTH];
            System.arraycopy(packet, 0, packetFull, 3, CRCUtil.ONE_LEN);
            packetFull[0] = PACKAGE_HEAD;
            // Sequence numbers start at 1 and wrap when cast to byte: block 256 carries 0x00 and
            // complement 0xFF.
            index = i / CRCUtil.ONE_LEN + 1;
            packetFull[1] = (byte) index;
            packetFull[2] = (byte) (255 - index);
            packetFull[packetFull.length - 2] = (byte) ((crcCheck & 0xFF00) >> 8);
            packetFull[packetFull.length - 1] = (byte) (crcCheck & 0xFF);
            packets.add(packetFull);
        }
        return packets;
    }

    /**
     * @param bytes 计算其校验码
     * @return 校验码
     */
    private short crcCheck(byte[] bytes) {
        // Table-driven CRC-16 that starts from 0 and processes bits high first. The & 0xFF index
        // keeps only the low 8 bits of the mixed value, so sign extension of bytes[i] and bits
        // shifted above 16 have no effect until the final cast drops them.
        int crc = 0x0000;
        for (int i = 0; i < bytes.length; i++) {
            crc = (crc << 8) ^ CRCUtil.crc16tab[(crc >> 8 ^ bytes[i]) & 0xFF];
        }
        return (short) crc;
    }

    /**
     * Queues the frame as whole PACKAGE_LENGTH chunks and then the remainder. Example: a 1029-byte
     * frame with length 20 gives 51 chunks of 20 and a final 9 bytes. The sleep blocks the calling
     * thread, which for ACK-driven sends is the GATT callback thread.
     */
    public void splitPackAndSend(byte[] bytes) {
        Log.d(TAG, "splitPackAndSend: bytes.length: " + bytes.length);
        for (int i = 0; i <= bytes.length - PACKAGE_LENGTH; i += PACKAGE_LENGTH) {
            byte[] byteTemp = new byte[PACKAGE_LENGTH];
            System.arraycopy(bytes, i, byteTemp, 0, PACKAGE_LENGTH);
            sendValue(byteTemp, true);
            if (curWorkMode == WorkMode.UPDATE_FIRMWARE) { //只有升级固件状态下 延时
                try {
                    Thread.sleep(firmwareSendingDelayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        byte[] leave = new byte[bytes.length % PACKAGE_LENGTH];
        System.arraycopy(bytes, bytes.length / PACKAGE_LENGTH * PACKAGE_LENGTH, leave, 0, leave.length);
        // A data frame is still being sent, so the next ACK advances packIndex instead of
        // finishing the upgrade.
        shouldExitUpdateFirmwareMode = false; //只有发完最后一个包才为true
        sendValue(leave, true);
    }


    /**
     * Queues the single end byte and sets the exit flag, so the device's next ACK completes the
     * upgrade.
     */
    private void sendEndPack() {
        Log.e("update", "发送最后一包");
        AndroidBle.getInstance().sendValue(new byte[]{AndroidBle.END_UPDATE}, true);
        shouldExitUpdateFirmwareMode = true;
    }

    private static boolean shouldExitUpdateFirmwareMode = false; //固件升级完成后是否退出固件更新状态

    /**
     * Pause after each chunk in UPDATE_FIRMWARE mode. It is volatile so a change from another
     * thread is seen by the sending thread.
     */
    public static volatile int firmwareSendingDelayMs = 10; //发送升级固件之间的延时 默认10毫秒

    public void addUpdateFirmwareListener(IFirmwareListener firmwareListener) {
        // Duplicates are not added again.
        if (updateFirmwareListenerList != null && !updateFirmwareListenerList.contains(firmwareListener)) {
            updateFirmwareListenerList.add(firmwareListener);
        }
    }

    /**
     * Removes every firmware listener at once.
     */
    public void removeUpdateFirmwareListener() {
        if (updateFirmwareListenerList != null) {
            updateFirmwareListenerList.clear();
        }
    }

    /**
     * 提示升级结果.
     */
    private void notifyUpdateComplete(final boolean success) {
        // bStartUpgrade is cleared at once on the calling thread, so later responses are no longer
        // handled as upgrade traffic. The listener call is posted, and hasSendComplete lets only
        // the first completion after updateFirmware through.
        bStartUpgrade = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!hasSendComplete) {
                    hasSendComplete = true;
                    if (updateFirmwareListenerList != null) {
                        for (int i = 0; i < updateFirmwareListenerList.size(); i++) {
                            updateFirmwareListenerList.get(i).onUpdateCompleted(success);
                        }
                    }
                }
            }
        });
    }

    /**
     * 提示升级进度
     */
    private void notifyUpdateProgress(final int total, final int current) {
        // Progress counts acknowledged frames against the total frame count and is delivered on
        // the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareListenerList != null) {
                    for (int i = 0; i < updateFirmwareListenerList.size(); i++) {
                        updateFirmwareListenerList.get(i).onUpdateProgress(total, current);
                    }
                }
            }
        });
    }

    /**
     * Each listener gets both forms of the callback; the form with an address is sent only while a
     * GATT client exists.
     */
    private void notifyConnectedRssi(final int rssi) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onConnectListeners != null) {
                    for (OnConnectListener connectListener : onConnectListeners) {
                        connectListener.onConnectedRssi(rssi);
                        if (mBluetoothGatt != null) {
                            connectListener.onConnectedRssi(mBluetoothGatt.getDevice().getAddress(), rssi);
                        }
                    }
                }
            }
        });
    }

    /**
     * The raw firmware is kept so dealValue can re-split it when the device reports another block
     * size.
     */
    private byte[] firmwareData = new byte[]{};
    private ArrayList<byte[]> firmwareList;

    /**
     * 传入待升级的文件数据.
     *
     * @param data
     */
    public void setUpdateDataBuffer(byte[] data) {
        // Splits the data at once with the current ONE_LEN. Data shorter than one block leaves an
        // empty list, and the start byte then starts nothing.
        firmwareData = data;
        firmwareList = parsePackets(data);
    }

    /**
     * 终止升级
     */
    public void stopUpgrade() {
        // Only sends the cancel byte. The local mode and listeners change only if the device
        // replies with the cancel byte, which dealValue handles.
        AndroidBle.getInstance().sendValue(new byte[]{AndroidBle.CAN}, true); //停止升级
    }

    public int getSize() {
        // Frame count used as the progress total; 100 when no firmware has been loaded.
        return firmwareList == null ? 100 : firmwareList.size();
    }

    /**************************************************************************************
     * 设备状态上传
     *************************************************************************************/

    /**
     * 帧协议
     */
    public final static int OPEN_EEG_TYPE = 0x01;//开启EEG数据监控
    public final static int UPDATE_TYPE = 0x02;
    public final static int SYS_DATA_TYPE = 0x03;//设备状态主动上传
    /**
     * Payload sizes for download frames that begin with 0x01 and 0x02.
     */
    private final static int SHORT_SIZE = 128;
    private final static int LONG_SIZE = 1024;
    /**
     * Frame count of the current download, computed from the length in its first frame. When
     * packageIndex equals it, the frame is the last one.
     */
    private int FILE_SIZE = 0;

    public static final byte CTRLZ_VALUE = 0x1A;
    public static final byte END_UPDATE = 0x04;

    public static final byte ACK = 0x06;
    public static final byte NACK = 0x15;
    /**
     * Bytes around each payload: header, index, complement and two CRC bytes.
     */
    public static final int OTHER_LENGTH = 5;
    private long receiveTime = 0;
    private int RESEND_TIMES = 20;//超时重试次数
    private int resendIndex = 0;//设备状态 主动超时重发
    private int TIME_OUT_TIMES = 300;//毫秒
    private int packageIndex = 0;
    /**
     * Download watchdog that runs every 300 ms on handler. After more than 300 ms without data it
     * sends NACK to ask for a resend, up to 20 times. The 21st silent period sends the cancel
     * byte, reports failure through setOnCheckDeviceCallBack and stops. Each notification resets
     * receiveTime and resendIndex.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - receiveTime > TIME_OUT_TIMES) {
                resendIndex++;
                receiveTime = currentTimeMillis;
                if (resendIndex > RESEND_TIMES) {
                    AndroidBle.getInstance().sendValue(new byte[]{CAN}, true);
                    setOnCheckDeviceCallBack(false);
                    destroyHandler();
                } else {
                    AndroidBle.getInstance().sendValue(new byte[]{NACK}, true);
                    handler.postDelayed(mRunnable, TIME_OUT_TIMES);
                }
            } else {
                handler.postDelayed(mRunnable, TIME_OUT_TIMES);
            }
        }
    };

    /**
     * 处理离线数据上传
     */
    public void dealSysValue(byte[] bytes, boolean isStart) {
        // The end byte reports success and stops the watchdog. destroyHandler also zeroes
        // packageIndex for the next transfer.
        if (isStart) {
            setOnCheckDeviceCallBack(true);
            destroyHandler();
            return;
        }
        // Any incoming bytes count as activity for the watchdog, even when they do not complete a
        // frame.
        receiveTime = System.currentTimeMillis();
        resendIndex = 0;
        // 将缓存添加到list中
        for (int i = 0; i < bytes.length; i++) {
            dataList.add(bytes[i]);
        }
        while (!dataList.isEmpty()) {
            // Nothing is parsed until a short frame's worth is buffered, which also makes the
            // header reads at positions 1 and 2 safe.
            if (dataList.size() < MIN_PACKAGE_UNIT_LENGTH) {
                break;
            }
            // Resynchronizes by dropping one byte at a time until the buffer starts with a 0x01 or
            // 0x02 header whose next two bytes are complementary. Example: 01 05 FA passes, since
            // 255 - 5 = 250 = 0xFA.
            if (dataList.get(0) != 0x01 && dataList.get(0) != 0x02 || dataList.get(2) != (byte) (255 - dataList.get(1))) {
                dataList.removeFirst();
                continue;
            }
            int packetLength = SHORT_SIZE;
            if (dataList.get(0) == 0x01) {
                packetLength = SHORT_SIZE;
            } else if (dataList.get(0) == 0x02) {
                packetLength = LONG_SIZE;
            }
            // A long frame waits here until all 1029 bytes are buffered.
            if (dataList.size() < packetLength + OTHER_LENGTH) {
                break;
            }
            byte[] packet = new byte[packetLength + OTHER_LENGTH];
            for (int j = 0; j < packet.length; j++) {
                packet[j] = dataList.removeFirst();
            }
            byte[] dest = new byte[packetLength];
            for (int j = 0; j < dest.length; j++) {
                dest[j] = packet[j + 3];
            }
            // The CRC covers only the payload. On a mismatch NACK is sent and the frame, already
            // removed from the buffer, is discarded; parsing then continues with the remaining
            // bytes.
            int check = crcCheck(dest) & 0xffff;
            byte[] txt = new byte[]{(byte) ((check & 0xFF00) >> 8), (byte) (check & 0xFF)};
            if (txt[0] != packet[packet.length - 2] || txt[1] != packet[packet.length - 1]) {
                AndroidBle.getInstance().sendValue(new byte[]{NACK}, true);
                FileUtil.save2Data("硬件设备状态.txt", TimeUtils.getCurrentTimeInString() + ": 校验失败\n");
                continue;
            }
            // packageIndex counts accepted frames, and each frame's index must equal its low 8
            // bits, so numbering wraps after 255. On a mismatch the count is restored, NACK is
            // sent, and the rest of the buffer waits for the next notification.
            packageIndex++;
            int index = packet[1] & 0xff;
            if ((packageIndex & 0xFF) != index) {
                packageIndex--;//重新上一帧
                packageIndex = packageIndex < 0 ? 0 : packageIndex;
                AndroidBle.getInstance().sendValue(new byte[]{NACK}, true);
                FileUtil.save2Data("硬件设备状态.txt", TimeUtils.getCurrentTimeInString() + ": (packageIndex & 0xFF) != index\n");
                return;
            }
            // The frame is acknowledged before its payload is written to disk.
            AndroidBle.getInstance().sendValue(new byte[]{ACK}, true);

            // 首包携带文件长度，计算FILE_SIZE
            if (index == 1 && packageIndex == 1) {
                // The folder goes to FileUtil.deleteFile, and a fresh timestamp names the new
                // file, so every frame of this transfer appends to the same file.
                FileUtil.deleteFile(new File(SYS_DEVICE_DATA_PATH));
                timestamp = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_NO_SPACE);
                Log.e(TAG, "dealSysValue timestamp = " + timestamp);
                // The watchdog starts only after the first valid frame.
                checkTimeOut();
                int fileSize = byte2Int(new byte[]{dest[0], dest[1], dest[2], dest[3]}) + 4;
                int mod = fileSize % packetLength;
                FILE_SIZE = fileSize / packetLength + (mod != 0 ? 1 : 0);
                lastPacketLength = mod != 0 ? mod : packetLength;
                byte[] bytes1 = new byte[Math.min(fileSize, packetLength) - 4];
                System.arraycopy(dest, 4, bytes1, 0, bytes1.length);
                saveByte2Data(timestamp + "_设备数据.zip", bytes1);
            } else if (packageIndex == FILE_SIZE) {
                saveByte2Data(timestamp + "_设备数据.zip", Arrays.copyOf(dest, lastPacketLength));
            } else {
                saveByte2Data(timestamp + "_设备数据.zip", dest);
            }
        }
    }

    /**
     * 获取MCU文件后再要求写入特定名称的本地文件
     */
    private void dealGetFileValue(byte[] bytes, boolean isStart) {
        // Uses the same framing and checks as dealSysValue. Here the end byte is answered with
        // NACK, listeners receive the saved path, and frames go to GET_DEVICE_FILE_DIR under a
        // name built from targetFilename.
        if (isStart) {
            AndroidBle.getInstance().sendValue(new byte[]{NACK}, true);
            // The path is built from the timestamp set by the first frame, so it names the file
            // written below.
            notifyGetDeviceFile(true, GET_DEVICE_FILE_DIR + File.separator + timestamp + "_" + targetFilename);
            destroyHandler();
            return;
        }
        receiveTime = System.currentTimeMillis();
        resendIndex = 0;
        // 将缓存添加到list中
        for (int i = 0; i < bytes.length; i++) {
            dataList.add(bytes[i]);
        }
        while (!dataList.isEmpty()) {
            if (dataList.size() < MIN_PACKAGE_UNIT_LENGTH) {
                break;
            }
            if (dataList.get(0) != 0x01 && dataList.get(0) != 0x02 || dataList.get(2) != (byte) (255 - dataList.get(1))) {
                dataList.removeFirst();
                continue;
            }
            int packetLength = SHORT_SIZE;
            if (dataList.get(0) == 0x01) {
                packetLength = SHORT_SIZE;
            } else if (dataList.get(0) == 0x02) {
                packetLength = LONG_SIZE;
            }
            if (dataList.size() < packetLength + OTHER_LENGTH) {
                break;
            }
            byte[] packet = new byte[packetLength + OTHER_LENGTH];
            for (int j = 0; j < packet.length; j++) {
                packet[j] = dataList.removeFirst();
            }
            byte[] dest = new byte[packetLength];
            for (int j = 0; j < dest.length; j++) {
                dest[j] = packet[j + 3];
            }
            int check = crcCheck(dest) & 0xffff;
            byte[] txt = new byte[]{(byte) ((check & 0xFF00) >> 8), (byte) (check & 0xFF)};
            if (txt[0] != packet[packet.length - 2] || txt[1] != packet[packet.length - 1]) {
                AndroidBle.getInstance().sendValue(new byte[]{NACK}, true);
                FileUtil.save2Data("硬件设备状态.txt", TimeUtils.getCurrentTimeInString() + ": 校验失败\n");
                continue;
            }
            packageIndex++;
            int index = packet[1] & 0xff;
            if ((packageIndex & 0xFF) != index) {
                packageIndex--;//重新上一帧
                packageIndex = packageIndex < 0 ? 0 : packageIndex;
                AndroidBle.getInstance().sendValue(new byte[]{NACK}, true);
                FileUtil.save2Data("硬件设备状态.txt", TimeUtils.getCurrentTimeInString() + ": (packageIndex & 0xFF) != index\n");
                return;
            }
            AndroidBle.getInstance().sendValue(new byte[]{ACK}, true);

            // 首包携带文件长度，计算FILE_SIZE
            if (index == 1 && packageIndex == 1) {
                FileUtil.deleteFile(new File(GET_DEVICE_FILE_DIR));
                timestamp = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_NO_SPACE);
                Log.e(TAG, "dealSysValue timestamp = " + timestamp);
                checkTimeOut();
                int fileSize = byte2Int(new byte[]{dest[0], dest[1], dest[2], dest[3]}) + 4;
                int mod = fileSize % packetLength;
                FILE_SIZE = fileSize / packetLength + (mod != 0 ? 1 : 0);
                lastPacketLength = mod != 0 ? mod : packetLength;
                byte[] bytes1 = new byte[Math.min(fileSize, packetLength) - 4];
                System.arraycopy(dest, 4, bytes1, 0, bytes1.length);
                saveByte2Data(timestamp + "_" + targetFilename, bytes1, GET_DEVICE_FILE_DIR);
            } else if (packageIndex == FILE_SIZE) {
                saveByte2Data(timestamp + "_" + targetFilename, Arrays.copyOf(dest, lastPacketLength), GET_DEVICE_FILE_DIR);
            } else {
                saveByte2Data(timestamp + "_" + targetFilename, dest, GET_DEVICE_FILE_DIR);
            }
        }
    }

    /**
     * Little-endian: byte4[0] is the least significant byte. Example: {0x2C, 0x01, 0, 0} gives
     * 300.
     */
    private int byte2Int(byte[] byte4) {
        return (byte4[3] & 0xFF) << 24
                | (byte4[2] & 0xFF) << 16
                | (byte4[1] & 0xFF) << 8
                | (byte4[0] & 0xFF);
    }

    /**
     * Receive buffer shared by both download handlers. Leftover bytes stay in it across calls.
     */
    private LinkedList<Byte> dataList = new LinkedList<>();
    private int lastPacketLength;//末包中的文件字节数
    /**
     * 133 bytes, one short frame with its 5 framing bytes: the least that can hold a complete
     * frame.
     */
    private final static int MIN_PACKAGE_UNIT_LENGTH = SHORT_SIZE + 5;//短包长度

    /**
     * Runs the watchdog at once; it then reposts itself every 300 ms until destroyHandler removes
     * it.
     */
    private void checkTimeOut() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(mRunnable, 0);
    }


    /**
     * Resets the counters for the next transfer and stops the watchdog. It then calls
     * OrderUtils.openDatas, the same call connectAndSendOrder makes in USER mode.
     */
    private void destroyHandler() {
        packageIndex = 0;
        resendIndex = 0;
        if (handler != null) {
            handler.removeCallbacks(mRunnable);
        }
        OrderUtils.openDatas();
    }

    /**
     * Set by the first frame of a download and used to name its output file.
     */
    private String timestamp;

    /**
     * Appends to the file, creating the folder and the file as needed, so frames join in arrival
     * order. Errors are only printed.
     */
    private void saveByte2Data(String fileName, byte[] bytes) {
        File file1 = new File(SYS_DEVICE_DATA_PATH);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        File file2 = new File(SYS_DEVICE_DATA_PATH, fileName);
        if (!file2.exists()) {
            try {
                file2.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (FileOutputStream outputStream = new FileOutputStream(file2, true)) {//,true表示不覆盖原有数据，可以追加内容
            outputStream.write(bytes);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument version, but writes into filePath instead of SYS_DEVICE_DATA_PATH.
     */
    private void saveByte2Data(String fileName, byte[] bytes, String filePath) {
        File file1 = new File(filePath);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        File file2 = new File(filePath, fileName);
        if (!file2.exists()) {
            try {
                file2.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (FileOutputStream outputStream = new FileOutputStream(file2, true)) {//,true表示不覆盖原有数据，可以追加内容
            outputStream.write(bytes);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OnSysDeviceListener onSysDeviceListener = null;

    /**
     * There is a single listener, and a new one replaces the old; a null argument keeps the
     * current one.
     */
    public void setOnSysDeviceListener(OnSysDeviceListener onSysDeviceListener) {
        if (onSysDeviceListener != null) {
            this.onSysDeviceListener = onSysDeviceListener;
        }
    }

    //获取 硬件设备状态 记录文件 回调
    public void setOnCheckDeviceCallBack(boolean isSuccess) {
        // Runs on the thread that handled the end byte, or on the main thread when the watchdog
        // gives up.
        if (onSysDeviceListener != null) {
            onSysDeviceListener.OnSysDevice(isSuccess);
        }
    }

    private List<OnGetDeviceFileListener> onGetDeviceFileListenerList;

    /**
     * The list is created on first use. Unlike the connect listeners, duplicates are added again
     * and then notified twice.
     */
    public void addOnGetDeviceFileListener(OnGetDeviceFileListener listener) {
        if (listener != null) {
            if (onGetDeviceFileListenerList == null) {
                onGetDeviceFileListenerList = new ArrayList<>();
            }
            onGetDeviceFileListenerList.add(listener);
        }
    }

    public void removeOnGetDeviceFileListener(OnGetDeviceFileListener listener) {
        if (onGetDeviceFileListenerList != null) {
            onGetDeviceFileListenerList.remove(listener);
        }
    }

    /**
     * Called from the notification path, so listeners run on the GATT callback thread.
     */
    private void notifyGetDeviceFile(boolean success, String path) {
        if (onGetDeviceFileListenerList != null) {
            for (OnGetDeviceFileListener listener : onGetDeviceFileListenerList) {
                if (listener != null) {
                    listener.onGetFileFinish(success, path);
                }
            }
        }
    }

    public void notifyGetDeviceResp(DeviceFileOrder.RespType type) {
        if (onGetDeviceFileListenerList != null) {
            for (OnGetDeviceFileListener listener : onGetDeviceFileListenerList) {
                if (listener != null) {
                    listener.onFileQueryResp(type);
                }
            }
        }
    }

    /**
     * Case-insensitive prefix test on the device name; a device without a name never matches.
     */
    private boolean isSugar(BluetoothGatt gatt) {
        String name = gatt.getDevice().getName();
        if (name != null) {
            return name.toLowerCase().startsWith("sn");
        }
        return false;
    }

    /**
     * Case-insensitive prefix test on the device name; a device without a name never matches.
     * isSugar is checked first wherever both are used.
     */
    private boolean isUml(BluetoothGatt gatt) {
        String name = gatt.getDevice().getName();
        if (name != null) {
            return name.toLowerCase().startsWith("umindlite");
        }
        return false;
    }

    /**
     * Fixed command frames. handleEEGData tells replies apart by which of these two arrays
     * codeLast refers to.
     */
    private static final byte[] CHECK_VERSION_CODE = new byte[]{(byte) 0xAA, (byte) 0xAA, 0x08, 0x51, 0x02, 0x00, 0x01, (byte) 0xAB};
    private static final byte[] OPEN_EEG_DATA_ORDER = new byte[]{(byte) 0xAA, (byte) 0xAA, 0x08, 0x40, 0x02, 0x00, 0x01, (byte) 0xBC};

    /**
     * Records the command before queuing it, so the reply is parsed with parseGearData.
     */
    public void checkVersion() {
        codeLast = CHECK_VERSION_CODE;
        sendValue(codeLast, true);
    }

    /**
     * Records the command before queuing it, so later notifications go through
     * parseBluetoothUtil.addData.
     */
    public void openEeg() {
        codeLast = OPEN_EEG_DATA_ORDER;
        sendValue(codeLast, true);
    }

    public ParseBluetoothUtil parseBluetoothUtil = new ParseBluetoothUtil("");

    /**
     * codeLast is compared by reference: replies after checkVersion are parsed with parseGearData
     * and those after openEeg with addData. If neither was sent, an empty GearPacket is still
     * passed to onEventAsync.
     */
    private void handleEEGData(byte[] value) {
        GearPacket gearPacket = new GearPacket();
        if (codeLast == CHECK_VERSION_CODE) {
            gearPacket = new GearPacket(parseBluetoothUtil.parseGearData(value));
        } else if (codeLast == OPEN_EEG_DATA_ORDER) {
            gearPacket = parseBluetoothUtil.addData(value);
        }
        parseBluetoothUtil.onEventAsync(gearPacket);
    }

    private void handleSugar(byte[] values) {

    }
}
