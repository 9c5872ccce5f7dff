/*
 * Bridges React Native to a sleep headband over Bluetooth LE. It scans for a device whose name
 * contains the Lotus-1 tag, then connects either to that scan result or to an address saved in
 * shared preferences, and forwards device traffic to JavaScript as named events. Hex strings
 * written from JS wait in a queue until the write characteristic is discovered, and are then sent
 * as bytes. Incoming notifications are routed to events by hex prefix, while raw EEG samples are
 * emitted and also fed, scaled, into an ESAlgoSDKB session whose listener emits attention,
 * meditation and band-power results. One instance, built through getInstance, holds the promises,
 * the chosen device and the connection flags shared by these paths.
 */
package com.ralrabex.blueManager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welnelix.esalgosdkb.ESAlgoSDKB;
import com.welnelix.esalgosdkb.esalgosupport.AlgoListener;
import com.welnelix.esalgosdkb.esalgosupport.MathUtils;
import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.baseble.BleConfig;
import com.es.es702lib.bean.DeviceStatus;
import com.es.es702lib.bean.SleepDevice702;
import com.es.es702lib.listener.OnConnectListener;
import com.es.es702lib.listener.OnDataListener;
import com.es.es702lib.model.ControlType;
import com.es.es702lib.model.DeviceWorkMode;
import com.es.es702lib.scanner.Scanner702;
import com.es.es702lib.util.DataParseUtil;
import com.es.es702lib.util.HexStringUtils;
import com.es.es702lib.util.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ralrabex.util.SleepDeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton with a private constructor, so callers go through getInstance, and the ReactContext
 * given on the first call is the one used for every event.
 */
public class AndroidBlueToothManager {
    private static final String LOG_TAG = "AndroidBlueToothManager";
    /**
     * Substring a scanned device name must contain to be chosen in onDeviceListUpdated.
     */
    public static final String LOTUS_TAG = "Lotus-1";

    /***** 向前端发送数据标志 *****/
    private static final String EVENT_DEVICE_POWER = "devicePower";//电量

    private static final String EVENT_WEARING_STATUS = "wearingStatus";//佩戴状态

    private static final String EVENT_BEFORE_INTERVENTION = "beforeIntervention";//干预前治疗时长

    private static final String EVENT_END_INTERVENTION = "endIntervention";// 中断数

    private static final String EVENT_WORK_SATE = "workSate";// 工作状态变化

    private static final String EVENT_GET_VOLUME = "getVolume";//获取音量

    private static final String EVENT_GET_MODAL = "getModal";//获取模式

    private static final String EVENT_GET_TOTAL_TIME = "getTotalTime";//治疗总时长

    private static final String EVENT_GET_TIME = "getTime";//已治疗时长

    /**
     * These strings are the exact names JS subscribes to and are case sensitive: deviceconnect is
     * all lower case while deviceDisConnect is not.
     */
    private static final String EVENT_DEVICE_CONNECT = "deviceconnect";//连接成功

    private static final String EVENT_DEVICE_DISCONNECT = "deviceDisConnect";//异常断开

    private static final String EVENT_SEARCHED_DEVICE = "searchedDevice";//搜到设备

    private static final String EVENT_BLUETOOTH_STATE = "bluetoothState";//蓝牙状态

    private static final String EVENT_GET_POWER = "getPower"; // 获取开关机

    private static final String EVENT_GET_VOLUME_OPEN = "getVolumeOpen"; // 获取音量开关

    /**
     * EEG samples come from onEegdata and signal quality from onSignalQuality. Attention,
     * meditation and radar data come from the ESAlgoSDKB listener set in the constructor.
     */
    private static final String EVENT_GET_EEG_DATA = "getEegData"; // 原始波
    private static final String EVENT_GET_SIGNAL_QUALITY = "getSignalQuality"; // 头盔佩戴状态（信号强弱）
    private static final String EVENT_GET_ATTENTION_DATA = "getAttentionData"; // 专注度和放松度
    private static final String EVENT_GET_MEDITATION_DATA = "getMeditationData";
    private static final String EVENT_GET_RADAR_DATA = "getRadarData";

    /***** 查询电量电压指令 *****/
    private static final String PREFIX_BATTERY = "AABB0213";
    /***** 佩戴状态指令 *****/
    private static final String PREFIX_WEARING_STATUS = "AABB0217";
    /***** 干预开始前查询治疗时长指令 *****/
    private static final String PREFIX_BEFORE_INTERVENTION = "AABB0218";
    /***** 干预结束后中断数上传指令 *****/
    private static final String PREFIX_END_INTERVENTION = "AABB0219";
    /***** 工作状态指令 *****/
    private static final String PREFIX_WORK_STATE = "AABB021A";
    /***** 获取音量大小指令 *****/
    private static final String PREFIX_GET_VOLUME = "AABB0214";
    /***** 获取模式指令 *****/
    private static final String PREFIX_GET_MODAL = "AABB0211";
    /***** 获取治疗总时长 *****/
    private static final String PREFIX_GET_TOTAL_TIME = "AABB0312";
    /***** 获取当前治疗时长 *****/
    private static final String PREFIX_GET_TIME = "AABB0322";
    /***** 获取开关机 *****/
    private static final String PREFIX_GET_POWER = "AABB0210";
    /***** 获取音量开关 *****/
    private static final String PREFIX_GET_VOLUME_OPEN = "AABB0215";

    /**
     * 头箍（睡眠）蓝牙
     */
    private boolean mIsSleepDeviceConnected = false;
    /**
     * Created lazily by the first startScan and reused by every later scan.
     */
    private Scanner702 mScanner702;
    /**
     * Set only when the delayed scan task runs and cleared by stopScan, so a match resolves it at
     * most once.
     */
    private Promise mScanPromise;
    /**
     * Resolved and nulled by the TO listener on BLE_CONNECTED; the RE path never resolves it.
     */
    private Promise mConnectPromise;
    /**
     * Device from the last matching scan; disConnect nulls it, and then reConnectDevice falls back
     * to the saved address.
     */
    private SleepDevice702 mSleepDevice702;
    private Scanner702.Listener mScanner702Listener;
    /**
     * Reset to false by initConnect and set true by either onWriteCharaDiscovered;
     * handlerDataWrite sends directly only while it is true.
     */
    private Boolean mIsBluetoothGattCharacteristic = false;//是否获取到了BluetoothGattCharacteristic
    /**
     * Copy-on-write, so the TO listener's for-each replays a snapshot even if another thread adds
     * a write during the loop.
     */
    private final CopyOnWriteArrayList<Runnable> mTodoDataRunnable = new CopyOnWriteArrayList<>();
    /**
     * This decides which listener reacts. Both connect listeners may stay registered with
     * AndroidBle, and each ignores callbacks unless this value matches its own way. So only the
     * path started last handles status, discovery and value events.
     */
    private int mConnectWay = CONNECT_WAY_TO;
    /**
     * Values for mConnectWay: connectToBlueTooth sets TO and reConnectDevice sets RE.
     */
    private static final int CONNECT_WAY_TO = 1;
    private static final int CONNECT_WAY_RE = 2;
    /**
     * Created on first use and kept until disConnect removes and nulls them, after which the next
     * connect builds fresh ones.
     */
    private OnConnectListener mToConnectListener = null;
    private OnConnectListener mReConnectListener = null;
    /**
     * One data listener shared by both connect paths, created by the first initConnect.
     */
    private OnDataListener mSleepDeviceDataListener;

    /**
     * Source of the application context and of the JS module every event is emitted through.
     */
    private ReactContext mReactContext;
    private static AndroidBlueToothManager sAndroidBlueToothManager;

    /**
     * Time of the last battery query actually sent; sendValueActual drops battery queries that
     * come less than BATTERY_EVENT_PROTECT_TIME (6000 ms) after it.
     */
    private long mLastBatteryTime = 0L;
    private static final long BATTERY_EVENT_PROTECT_TIME = 6000L;

    /**
     * Running algorithm session that receives the scaled EEG samples from onEegdata.
     */
    private ESAlgoSDKB esAlgoSDKB;

    private AndroidBlueToothManager(ReactContext reactContext) {
        // Clears LogUtil.SAVE before any library call in this class.
        LogUtil.SAVE = false;
        mReactContext = reactContext;
        // Initialises the algorithm library with a dict directory under the app's internal files
        // dir, for example <filesDir>/ESAlgoSDKB/dict, before the instance is created.
        ESAlgoSDKB.init(mReactContext.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "ESAlgoSDKB" + File.separator + "dict");
        esAlgoSDKB = new ESAlgoSDKB();
        // Started once, labelled "test", and kept running for the singleton's whole life; every
        // later onEegdata input feeds this session.
        esAlgoSDKB.startAlgorithm("test");
        esAlgoSDKB.setAlgoListener(new AlgoListener() {
            @Override
            public void gotResult(long timestamp) {
                // Each result emits two events in turn, attention then meditation, each as an int
                // under the key data.
                int attention = esAlgoSDKB.getAttention();
                WritableMap data = Arguments.createMap();
                data.putInt("data", attention);
                sendEventToRn(AndroidBlueToothManager.EVENT_GET_ATTENTION_DATA, data);

                int meditation = esAlgoSDKB.getMeditation();
                WritableMap meditationData = Arguments.createMap();
                meditationData.putInt("data", meditation);
                sendEventToRn(AndroidBlueToothManager.EVENT_GET_MEDITATION_DATA, meditationData);


            }

            @Override
            public void stateChange(ESAlgoSDKB.STATE state) {
                Log.d(LOG_TAG, "stateChange ----> " + state.getDes());
            }

            @Override
            public void onWave(float[] fftData, Map<String, Float> bands, Map<String, Float> ratios) {
                // If any band is missing, unboxing its null Float throws; the catch logs it and no
                // radar event is sent for that wave.
                try {
                    float delta = bands.get(MathUtils.DELTA);
                    float theta = bands.get(MathUtils.THETA);
                    float alpha = bands.get(MathUtils.ALPHA);
                    float smr = bands.get(MathUtils.SMR);
                    float beta1 = bands.get(MathUtils.BETA_N);
                    float beta2 = bands.get(MathUtils.BETA_P);
                    float gamma1 = bands.get(MathUtils.GAMMA_N);
                    float gamma2 = bands.get(MathUtils.GAMMA_P);
                    WritableMap mapData = Arguments.createMap();
                    JSONObject jsonObject = new JSONObject();
                    // SMR is sent as eegLowAlpha and ALPHA as eegHighAlpha, while the N and P beta
                    // and gamma bands map to low and high.
                    jsonObject.put("eegLowGamma", gamma1);
                    jsonObject.put("eegHighBeta", beta2);
                    jsonObject.put("eegLowBeta", beta1);
                    jsonObject.put("eegHighAlpha", alpha);
                    jsonObject.put("eegLowAlpha", smr);
                    jsonObject.put("eegTheta", theta);
                    jsonObject.put("eegDelta", delta);
                    jsonObject.put("eegHighGamma", gamma2);
                    // The FFT array is added as a JSON array, and the whole object is sent as one
                    // string under data rather than as a nested map.
                    jsonObject.put("ffts", new JSONArray(fftData));
                    mapData.putString("data", jsonObject.toString());
                    sendEventToRn(AndroidBlueToothManager.EVENT_GET_RADAR_DATA, mapData);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "onWave ----> exception");
                }
            }
        });
        // Runs only once, because the constructor runs only on the first getInstance call.
        AndroidBle.getInstance().initBleClient(mReactContext.getApplicationContext());
        Log.d(LOG_TAG, "path = " + Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Only the first call's reactContext is used; later calls return the same instance whatever
     * context they pass.
     */
    public static AndroidBlueToothManager getInstance(ReactContext reactContext) {
        if (sAndroidBlueToothManager == null) {
            synchronized (AndroidBlueToothManager.class) {
                if (sAndroidBlueToothManager == null) {
                    sAndroidBlueToothManager = new AndroidBlueToothManager(reactContext);
                }
            }
        }
        return sAndroidBlueToothManager;
    }

    /**
     * Starts a fresh scan one second after the call. The first call builds the scanner and its
     * listener, and later calls detach that listener and stop any running scan before the delayed
     * restart.
     */
    public void startScan(final Promise promise) {
        if (mScanner702 == null) {
            mScanner702 = new Scanner702();
            mScanner702.setFilter(false);

            mScanner702Listener = new Scanner702.Listener() {
                @Override
                public void onDeviceListUpdated(ArrayList<SleepDevice702> arrayList) {
                    // Takes the first device in list order whose name contains LOTUS_TAG and then
                    // stops scanning, so later updates in this scan cannot replace the choice.
                    if (!arrayList.isEmpty()) {
                        for (int i = 0; i < arrayList.size(); i++) {
                            if (arrayList.get(i).getName().contains(LOTUS_TAG)) {
                                mSleepDevice702 = arrayList.get(i);

                                WritableMap map = Arguments.createMap();
                                map.putString("identifier", mSleepDevice702.getAddress());//搜索到的设备唯一标识   任意数字或字母
                                map.putString("name", mSleepDevice702.getName());        //搜索到的设备名称
                                map.putInt("state", mSleepDevice702.getState());        //未使用(硬件开发时使用)

                                // Saves the match with an empty middle field, so reConnectDevice
                                // can recover the address and getDeviceData still reports a device
                                // after mSleepDevice702 is cleared.
                                SleepDeviceUtil.putDeviceToSp(mReactContext.getApplicationContext(), mSleepDevice702.getName(), "", mSleepDevice702.getAddress());

                                // Null if stopScan already ran; then the built map goes unused and
                                // only the searchedDevice event reports the match.
                                if (mScanPromise != null) {
                                    Log.d(LOG_TAG, "搜素到设备：Address -> " + mSleepDevice702.getAddress());
                                    mScanPromise.resolve(map);
                                }

                                WritableMap searchedDevice = Arguments.createMap();
                                searchedDevice.putString("data", "1");
                                sendEventToRn(EVENT_SEARCHED_DEVICE, searchedDevice);

                                // stopScan clears mScanPromise and removes this listener, so one
                                // scan resolves at most one promise.
                                stopScan();
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onScanning(boolean b) {
                    if (b) {
                        Log.d(LOG_TAG, "开始扫描");
                    } else {
                        Log.d(LOG_TAG, "结束扫描");
                    }
                }
            };
        } else {
            // On a repeat call the old listener is detached and the running scan stopped before
            // the new scan is scheduled.
            mScanner702.clearListener();
            mScanner702.stopScan();
        }

        // The promise, the listener and the scan are attached inside this one-second timer task,
        // so until it runs mScanPromise still holds whatever the previous call left.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mScanPromise = promise;
                mScanner702.addListener(mScanner702Listener);
                mScanner702.startScan();
                // Cancelling after the single run ends the timer's background thread.
                timer.cancel();
            }
        }, 1000);
    }

    /**
     * Stops the scan and detaches the listener but keeps both objects for the next startScan.
     */
    public void stopScan() {
        // Cleared so a late listener callback cannot resolve it.
        if (mScanPromise != null) {
            mScanPromise = null;
        }

        if (mScanner702Listener != null) {
            mScanner702.removeListener(mScanner702Listener);
        }
        mScanner702.stopScan();
    }

    /**
     * Shared setup for both connect paths. It marks the link down, turns off the DataParseUtil
     * watch thread, forgets the write characteristic so new writes queue, registers the data
     * listener and sets USER work mode.
     */
    private void initConnect() {
        mIsSleepDeviceConnected = false;
        DataParseUtil.getInstance().setEnableWatchThread(false);
        mIsBluetoothGattCharacteristic = false;

        // Built once and reused by every later connection.
        if (mSleepDeviceDataListener == null) {
            mSleepDeviceDataListener = new OnDataListener() {
                @Override
                public void onSignalQuality(int quality) {
                    // Forwards the signal quality as an int under data.
                    WritableMap map = Arguments.createMap();
                    map.putInt("data", quality);
                    sendEventToRn(EVENT_GET_SIGNAL_QUALITY, map);
                }

                // Every callback in this listener except onSignalQuality and onEegdata only logs;
                // battery level reaches JS only through the devicePower event in
                // handlerValueChange.
                @Override
                public void onBodyMove(String address, int length, int mark) {
                    Log.d(LOG_TAG, "onBodyMove ----> " + mark);
                }

                @Override
                public void onHeartSpo2(int spo2, int heart, int sleep, int snore, int movement) {
                    Log.d(LOG_TAG, "onHeartSpo2 ----> " + movement);
                }

                @Override
                public void onBattery(boolean bLowVoltage, float voltage, float ratio) {
                    Log.d(LOG_TAG, "onBattery ----> 1111");
                }

                @Override
                public void onBattery(String address, boolean bLowVoltage, float voltage, float ratio) {
                    Log.d(LOG_TAG, "onBattery ----> " + address);
                }

                @Override
                public void onDataOpen(ControlType controlType, int status) {
                    Log.d(LOG_TAG, "onDataOpen ----> " + controlType.name() + " ----> " + status);
                }

                @Override
                public void onDeviceVersion(String version) {
                    Log.d(LOG_TAG, "onDeviceVersion ----> " + version);
                }

                @Override
                public void onSpo2Version(String version) {
                    Log.d(LOG_TAG, "onSpo2Version ----> " + version);
                }

                @Override
                public void onDeviceSN(String com) {
                    Log.d(LOG_TAG, "onDeviceSN ----> " + com);
                }

                @Override
                public void onEegdata(int[] ints) {
                    // Emits raw samples as a comma separated string: [12, -5, 30] becomes
                    // "12,-5,30", and an empty array gives an empty string.
                    WritableMap map = Arguments.createMap();
                    StringBuilder buffer = new StringBuilder();
                    for (int i = 0; i < ints.length; i++) {
                        buffer.append(ints[i]);
                        if (i < ints.length - 1) {
                            buffer.append(",");
                        }
                    }
                    map.putString("data", buffer.toString());
                    sendEventToRn(EVENT_GET_EEG_DATA, map);
                    // The algorithm gets a scaled copy, each sample integer-divided by -5, which
                    // flips the sign and truncates toward zero: 12 gives -2, -5 gives 1 and 3
                    // gives 0.
                    int[] tmp = new int[ints.length];
                    for (int i = 0; i < ints.length; i++) {
                        tmp[i] = ints[i] / -5;
                    }
                    esAlgoSDKB.inputData(tmp);
                }

                @Override
                public void onControlData(String s, ControlType controlType, int i) {
                    Log.d(LOG_TAG, "onControlData ----> " + s);
                }

                @Override
                public void onDeviceStage(int stage) {
                    Log.d(LOG_TAG, "onDeviceStage ----> " + stage);
                }

                @Override
                public void onDeviceStatus(DeviceStatus deviceStatus) {
                    Log.d(LOG_TAG, "onDeviceStatus ----> " + deviceStatus.getBattery_status());
                }

                @Override
                public void onAuthCode(int i, String s) {
                    Log.d(LOG_TAG, "onAuthCode ----> " + i + " -> " + s);
                }
            };
        }
        // Runs on every initConnect, so on each connect and each reconnect.
        DataParseUtil.getInstance().addOnDataListener(mSleepDeviceDataListener);
        AndroidBle.getInstance().setDeviceWorkMode(DeviceWorkMode.USER);
    }

    /**
     * Connects to the device from the last scan. If mSleepDevice702 is null, nothing is started
     * and the promise is only stored; otherwise the TO listener resolves it on BLE_CONNECTED.
     */
    public void connectToBlueTooth(final Promise promise) {
        // Set first, so the RE listener, if still registered, ignores every callback from this
        // attempt.
        mConnectWay = CONNECT_WAY_TO;
        mConnectPromise = promise;
        if (mSleepDevice702 != null) {
            initConnect();

            if (mToConnectListener == null) {
                mToConnectListener = new OnConnectListener() {
                    @Override
                    public void onConnectStatus(String address, int status) {
                        if (mConnectWay == CONNECT_WAY_TO) {
                            //连接状态回调
                            if (status == BleConfig.BLE_CONNECTED) {
                                Log.d(LOG_TAG, "TO ----> onConnectStatus == BLE_CONNECTED");
                                //发送数据之前 确保蓝牙连接上并且开启了notification
                                mIsSleepDeviceConnected = true;

                                //连接成功
                                if (mConnectPromise != null) {
                                    // Resolved with an empty string and nulled, so a later
                                    // BLE_CONNECTED on this listener cannot resolve it twice.
                                    mConnectPromise.resolve("");
                                    mConnectPromise = null;
                                }

                                //发送事件到RN --- 连接
                                WritableMap connectMap = Arguments.createMap();
                                connectMap.putString("connect", "1");
                                sendEventToRn(EVENT_DEVICE_CONNECT, connectMap);
                            } else if (status == BleConfig.BLE_DISCONNECT) {
                                //断开连接
                                mIsSleepDeviceConnected = false;

                                //发送事件到RN --- 异常断开
                                WritableMap disConnectMap = Arguments.createMap();
                                disConnectMap.putString("connectError", "1");
                                sendEventToRn(EVENT_DEVICE_DISCONNECT, disConnectMap);
                            }
                        }
                    }

                    @Override
                    public void onWriteCharaDiscovered() {
                        // The flag is set before the replay, so writes issued while the queue runs
                        // go out directly instead of being queued again.
                        if (mConnectWay == CONNECT_WAY_TO) {
                            Log.d(LOG_TAG, "TO ----> onWriteCharaDiscovered");
                            mIsBluetoothGattCharacteristic = true;
                            for (Runnable todo : mTodoDataRunnable) {
                                todo.run();
                            }
                            // Queued writes run in the order they were added; the list is emptied
                            // once the loop ends.
                            mTodoDataRunnable.clear();
                        }
                    }

                    @Override
                    public void onValueChange(String address, String ser, String charUUID, String data) {
                        if (mConnectWay == CONNECT_WAY_TO) {
                            handlerValueChange(address, ser, charUUID, data);
                        }
                    }
                };
            }

            // Added before disConnect and connect so it sees every status of this attempt. Any
            // current link is dropped first, so each attempt starts disconnected.
            AndroidBle.getInstance().addOnConnectListener(mToConnectListener);
            //耗时操作
            AndroidBle.getInstance().disConnect();
            AndroidBle.getInstance().connect(mSleepDevice702.getAddress());
        }
    }

    /**
     * Reconnects without a promise, using the scanned device's address if one is held and
     * otherwise the address saved in preferences; with neither, it does nothing.
     */
    public void reConnectDevice() {
        mConnectWay = CONNECT_WAY_RE;
        // Stays empty when neither source has an address, which skips the whole connection.
        String addr = "";
        if (mSleepDevice702 != null) {
            addr = mSleepDevice702.getAddress();
        } else {
            String deviceSp = SleepDeviceUtil.getDeviceFromSp(mReactContext.getApplicationContext());
            if (!deviceSp.isEmpty()) {
                // Extracts the address from the entry that putDeviceToSp wrote in startScan.
                addr = SleepDeviceUtil.getAddress(deviceSp);
            }
        }

        if (!addr.isEmpty()) {
            initConnect();

            if (mReConnectListener == null) {
                mReConnectListener = new OnConnectListener() {
                    @Override
                    public void onConnectStatus(String address, int status) {
                        if (mConnectWay == CONNECT_WAY_RE) {
                            //连接状态回调
                            if (status == BleConfig.BLE_CONNECTED) {
                                // Unlike the TO path, success only emits the connect event and
                                // leaves mConnectPromise untouched.
                                Log.d(LOG_TAG, "RE ----> onConnectStatus == BLE_CONNECTED");
                                mIsSleepDeviceConnected = true;

                                //发送事件到RN --- 连接
                                WritableMap connectMap = Arguments.createMap();
                                connectMap.putString("connect", "1");
                                sendEventToRn(EVENT_DEVICE_CONNECT, connectMap);
                            } else if (status == BleConfig.BLE_DISCONNECT) {
                                //发送事件到RN --- 异常断开
                                mIsSleepDeviceConnected = false;
                                WritableMap disConnectMap = Arguments.createMap();
                                disConnectMap.putString("connectError", "1");
                                sendEventToRn(EVENT_DEVICE_DISCONNECT, disConnectMap);
                            }
                        }
                    }

                    @Override
                    public void onWriteCharaDiscovered() {
                        if (mConnectWay == CONNECT_WAY_RE) {
                            Log.d(LOG_TAG, "RE ----> onWriteCharaDiscovered");
                            mIsBluetoothGattCharacteristic = true;

                            //发送数据之前 确保蓝牙连接上并且开启了notification
                            if (!mTodoDataRunnable.isEmpty()) {
                                // The flag was set just above, so every queued write runs in order
                                // before the clear.
                                for (int i = 0; i < mTodoDataRunnable.size(); i++) {
                                    if (mIsBluetoothGattCharacteristic) {
                                        mTodoDataRunnable.get(i).run();
                                    }
                                }
                                mTodoDataRunnable.clear();
                            }
                        }
                    }

                    @Override
                    public void onValueChange(String address, String ser, String charUUID, String data) {
                        if (mConnectWay == CONNECT_WAY_RE) {
                            handlerValueChange(address, ser, charUUID, data);
                        }
                    }
                };
            }

            // Same order as the TO path: register, drop any current link, then connect to the
            // chosen address.
            AndroidBle.getInstance().addOnConnectListener(mReConnectListener);
            //耗时操作
            AndroidBle.getInstance().disConnect();
            AndroidBle.getInstance().connect(addr);
        }
    }


    public SleepDevice702 getSleepDevice702() {
        return mSleepDevice702;
    }

    /**
     * Removes and nulls both connect listeners, drops the link only if one was reported, forgets
     * the scanned device and always resolves with an empty string. The saved preference entry and
     * the data listener are kept, so reConnectDevice can still find the address.
     */
    public void disConnect(final Promise promise) {
        if (mToConnectListener != null) {
            AndroidBle.getInstance().removeOnConnectListener(mToConnectListener);
            mToConnectListener = null;
        }
        if (mReConnectListener != null) {
            AndroidBle.getInstance().removeOnConnectListener(mReConnectListener);
            mReConnectListener = null;
        }

        // True only after a BLE_CONNECTED status; while an attempt is still pending it is false,
        // so no disConnect call is made.
        if (mIsSleepDeviceConnected) {
            AndroidBle.getInstance().disConnect();
        }

        if (mSleepDevice702 != null) {
            mSleepDevice702 = null;
        }
        promise.resolve("");
    }

    /**
     * Until the write characteristic is discovered, each write is queued as a runnable instead of
     * being sent. Either connect listener's onWriteCharaDiscovered replays and empties this queue.
     */
    public void handlerDataWrite(final String hex) {
        // Each queued runnable captures its own hex, so the replay sends the exact strings in call
        // order.
        if (mIsBluetoothGattCharacteristic) {
            sendValueActual(hex);
        } else {
            mTodoDataRunnable.add(new Runnable() {
                @Override
                public void run() {
                    sendValueActual(hex);
                }
            });
        }

    }

    /**
     * Sends the hex as bytes, with the library's second argument set to true. Battery queries are
     * throttled: if mLastBatteryTime is 10000 ms, a query at 14000 ms (interval 4000) is dropped,
     * and one at 16000 ms (interval 6000) is sent and becomes the new base.
     */
    private void sendValueActual(String hex) {
        // Unlike handlerValueChange, this match is case sensitive, and a dropped query is lost
        // even if it came from the queue.
        if (hex.contains(PREFIX_BATTERY)) {
            long currTime = System.currentTimeMillis();
            long interval = currTime - mLastBatteryTime;
            if (interval < BATTERY_EVENT_PROTECT_TIME) {
                return;
            }
            mLastBatteryTime = currTime;
        }
        // Whitespace around the hex is trimmed before conversion, though the battery check above
        // used the untrimmed string.
        byte[] bytes = HexStringUtils.hexStringToBytes(hex.trim());
        Log.d(LOG_TAG, "sendValueActual ----> " + hex + "  sendByte.length = " + bytes.length);

        AndroidBle.getInstance().sendValue(bytes, true);
    }

    /**
     * Resolves "hasDevice" when a scanned device is held or a saved entry exists, and "(null)"
     * only when both are absent. The preference read uses the given context, not mReactContext.
     */
    public void getDeviceData(final Promise promise, Context context) {
        if (mSleepDevice702 == null && SleepDeviceUtil.getDeviceFromSp(context).isEmpty()) {
            Log.d(LOG_TAG, "getDeviceData() ----> (null)");
            promise.resolve("(null)");
        } else {
            Log.d(LOG_TAG, "getDeviceData() ----> hasDevice");
            promise.resolve("hasDevice");
        }
    }

    /**
     * Clears only the saved entry; mSleepDevice702 is kept, so getDeviceData still reports a
     * device while a scanned one is held.
     */
    public void removeDeviceData() {
        Log.d(LOG_TAG, "removeDeviceData（）");
        SleepDeviceUtil.clearDevice(mReactContext.getApplicationContext());
    }

    /**
     * Every event to JS goes through here, emitted by RCTDeviceEventEmitter on the context held
     * since construction.
     */
    private void sendEventToRn(String eventName, Object params) {
        Log.d(LOG_TAG, "sendEventToRn ---- > " + eventName);
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Returns "5" when the default adapter is enabled and "4" otherwise, as strings.
     */
    public String getBlueSwitch() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            return "5";
        } else {
            return "4";
        }
    }

    /**
     * Routes one notification by the first prefix found anywhere in the upper-cased data, tested
     * in the order written, so data holding two prefixes goes to the earlier branch. The event
     * carries the original string: "aabb0214ff" upper-cases to contain AABB0214 and emits
     * getVolume with "aabb0214ff". Data matching no prefix emits nothing.
     */
    private void handlerValueChange(String mac, String ser, String charUUID, String data) {
        boolean isHandler = true;
        String value = data.toUpperCase();
        if (value.contains(PREFIX_BATTERY)) {//获取设备端电池电量
            WritableMap powerMap = Arguments.createMap();
            // The battery event puts the whole raw hex under powerPercent, while every other
            // branch uses the key data.
            powerMap.putString("powerPercent", data);
            sendEventToRn(EVENT_DEVICE_POWER, powerMap);
        } else if (value.contains(PREFIX_WEARING_STATUS)) {
            WritableMap wearingMap = Arguments.createMap();
            wearingMap.putString("data", data);
            sendEventToRn(EVENT_WEARING_STATUS, wearingMap);
        } else if (value.contains(PREFIX_BEFORE_INTERVENTION)) {
            WritableMap beforeMap = Arguments.createMap();
            beforeMap.putString("data", data);
            sendEventToRn(EVENT_BEFORE_INTERVENTION, beforeMap);
        } else if (value.contains(PREFIX_END_INTERVENTION)) {
            WritableMap endMap = Arguments.createMap();
            endMap.putString("data", data);
            sendEventToRn(EVENT_END_INTERVENTION, endMap);
        } else if (value.contains(PREFIX_WORK_STATE)) {
            WritableMap workMap = Arguments.createMap();
            workMap.putString("data", data);
            sendEventToRn(EVENT_WORK_SATE, workMap);
        } else if (value.contains(PREFIX_GET_VOLUME)) {
            WritableMap volumeMap = Arguments.createMap();
            volumeMap.putString("data", data);
            sendEventToRn(EVENT_GET_VOLUME, volumeMap);
        } else if (value.contains(PREFIX_GET_MODAL)) {
            WritableMap modalMap = Arguments.createMap();
            modalMap.putString("data", data);
            sendEventToRn(EVENT_GET_MODAL, modalMap);
        } else if (value.contains(PREFIX_GET_TOTAL_TIME)) {
            WritableMap totalTimeMap = Arguments.createMap();
            totalTimeMap.putString("data", data);
            sendEventToRn(EVENT_GET_TOTAL_TIME, totalTimeMap);
        } else if (value.contains(PREFIX_GET_TIME)) {
            WritableMap timeMap = Arguments.createMap();
            timeMap.putString("data", data);
            sendEventToRn(EVENT_GET_TIME, timeMap);
        } else if (value.contains(PREFIX_GET_POWER)) {
            WritableMap powerMap = Arguments.createMap();
            powerMap.putString("data", data);
            sendEventToRn(EVENT_GET_POWER, powerMap);
        } else if (value.contains(PREFIX_GET_VOLUME_OPEN)) {
            WritableMap volumeMap = Arguments.createMap();
            volumeMap.putString("data", data);
            sendEventToRn(EVENT_GET_VOLUME_OPEN, volumeMap);
        } else {
            isHandler = false;
        }

        // Controls only logging: recognised data is logged and unmatched data is ignored silently.
        if (isHandler) {
            Log.d(LOG_TAG, "onValueChange ----> " + data);
        }
    }
}
