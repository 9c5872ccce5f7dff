/*
 * Cuts the byte stream from a Bluetooth LE device into checksummed frames and turns each frame's
 * sub-units into readings and events for registered listeners. dealValue buffers bytes in DataList
 * and removes any frame that starts with 0xAA 0xAA and whose length byte is satisfied. checkSum
 * then validates the frame, and startParseBuffer splits it with dataSeparation and routes each
 * unit by class type to parseSwitch, parseData or parseTestData. Those parsers share
 * per-connection state: the loss, sequence, package-number and EEG-delay counters (restored by
 * resetDataList), the SPO2 coefficients A/B/C, and the auth code that notifyOnAuthCode stores and
 * tellRawData checks. The getInstance singleton registers with AuthManager, while the address
 * constructor builds instances whose listener callbacks carry that address. init(context) must run
 * before ENCRYPT_EEG payloads can be decrypted.
 */
package com.es.es702lib.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.es.es702lib.R;
import com.es.es702lib.auth.AuthManager;
import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.bean.BufferStructure;
import com.es.es702lib.bean.DeviceStatus;
import com.es.es702lib.listener.OnCheckDeviceListener;
import com.es.es702lib.listener.OnDataListener;
import com.es.es702lib.listener.OnDebugCmdListener;
import com.es.es702lib.listener.OnPacketLossListener;
import com.es.es702lib.model.ClassType;
import com.es.es702lib.model.ControlType;
import com.es.es702lib.model.DeviceFileOrder;
import com.es.es702lib.model.SDCardTestType;
import com.es.es702lib.model.TestType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mixes per-instance parse state with static helpers; the static battery_lookup_table and
 * userControl are shared by the singleton and every address-bound instance.
 */
public class DataParseUtil {
    /**
     * Auth result codes stored by notifyOnAuthCode; tellRawData lets data marked for trimming
     * through only while the code is CODE_OK or CODE_OVER_LIMIT.
     */
    public static final int CODE_PARSE_ERROR = -1; //解析回传字符串错误
    public static final int CODE_OVER_LIMIT = -100; //授权次数超过限制
    public static final int CODE_ID_ERROR = -2;   // 设备ID错误
    public static final int CODE_OK = 0;  // 授权成功
    public static final int CODE_NOT_INIT = 1; //未初始化
    public static final int CODE_DEVICE_ERROR = 2; // 设备码异常
    public static final int CODE_NETWORK_ERROR = 3;

    private static final String TAG = "ESApp" + "DataParseUtil";
    public static boolean userControl = false;
    /**
     * Frames dropped because their checksum failed since the last resetDataList; each increment is
     * reported to every packet-loss listener.
     */
    private int LosePack = 0;
    /**
     * Running total of PKG_SEQ gaps. seqLast starts at 0x80, which a sign-extended byte
     * (-128..127) can never equal, so the first sequence value is only recorded.
     */
    private int seqLost = 0;
    private int seqLast = 0x80;
    /**
     * PKG_NUMBER counterparts of the sequence counters; -1 marks that no package number has been
     * seen yet.
     */
    private int numberLost = 0;
    private int numberLast = -1;

    private Context context;
    /**
     * dealValue keeps scanning only while at least this many bytes are buffered, so the header
     * bytes at indexes 0, 1 and 4 can always be read.
     */
    private static final int MIN_PACKAGE_UNIT_LENGTH = 8;
    /**
     * Empty for the singleton; passed as the first argument of every address-taking listener
     * callback.
     */
    private String address = "";

    /**
     * Quadratic coefficients written by SPO2_COEFS (raw int times 0.00001) and read by
     * HR_SPO2_SUP_ALGO; until a coefficient frame arrives all three are 0, so the blood-pressure
     * estimate is 0.
     */
    private double A = 0d;
    private double B = 0d;
    private double C = 0d;

    /**
     * Battery voltages in descending order from 4.12 V to 3.40 V; get_battery_index turns the
     * position of a voltage in this table into a level from 0 to 100.
     */
    public static double[] battery_lookup_table = new double[]{
            4.120000000, 4.104168815,
            4.087988153, 4.074836816, 4.064996177, 4.056961696, 4.049189250, 4.040724970, 4.031270488,
            4.021003443, 4.010347386, 3.999770464, 3.989657281, 3.980243944, 3.971609973, 3.963704942,
            3.956391511, 3.949493588, 3.942835619, 3.936271437, 3.929699857, 3.923068044, 3.916365733,
            3.909613648, 3.902849819, 3.896115905, 3.889446362, 3.882861447, 3.876364206, 3.869941418,
            3.863567678, 3.857211364, 3.850841478, 3.844434101, 3.837977696, 3.831476544, 3.824951973,
            3.818441463, 3.811995800, 3.805674808, 3.799542187, 3.793660161, 3.788084460, 3.782860230,
            3.778019176, 3.773578168, 3.769539341, 3.765891529, 3.762612792, 3.759673634, 3.757040522,
            3.754679270, 3.752557920, 3.750648825, 3.748929752, 3.747383929, 3.745999128, 3.744765913,
            3.743675347, 3.742716432, 3.741873622, 3.741124698, 3.740439223, 3.739777747, 3.739091792,
            3.738324549, 3.737412165, 3.736285375, 3.734871257, 3.733094890, 3.730880735, 3.728153699,
            3.724839944, 3.720867638, 3.716167956, 3.710676734, 3.704337131, 3.697103570, 3.688947041,
            3.679861486, 3.669870631, 3.659034192, 3.647452023, 3.635264529, 3.622647780, 3.609802174,
            3.596934551, 3.584235143, 3.571852850, 3.559874542, 3.548316013, 3.537132697, 3.526255680,
            3.515650264, 3.505376740, 3.495600535, 3.486444466, 3.477489142, 3.466595680, 3.447530195,
            3.400000000
    };


    private LinkedBlockingQueue<Byte> queueData = new LinkedBlockingQueue<>();

    /**
     * Set true when a hardware, firmware or SPO2 version reply arrives; ResetThread reads it three
     * seconds after ResetDefaultSwitch to decide whether to resend openDatas.
     */
    public Boolean DefaultSwitch = false;
    /**
     * Retry count shared across ResetThread runs; on the second retry DefaultSwitch is forced true
     * and the count goes back to 0.
     */
    int ResetNumber = 0;
    private boolean enableWatchThread = true;
    /**
     * EEG samples counted since the last delay check; every 256 samples the wall-clock gap since
     * the previous check is compared with timeoutDelay.
     */
    private int countEeg = 0;
    private int countDelay = 0;
    private long timestampEeg = 0L;
    /**
     * Milliseconds a 256-sample block may take before it counts as delayed and raises onEegDelay.
     */
    private long timeoutDelay = 3000L;

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so data listeners can be added or removed
     * while a dispatch loop is running; the other listener lists are plain ArrayLists.
     */
    private List<OnDataListener> onDataListeners = new CopyOnWriteArrayList<>();
    private List<OnPacketLossListener> onPacketLossListeners = new ArrayList<>();
    private List<OnDebugCmdListener> onDebugCmdListeners = new ArrayList<>();
    private List<OnCheckDeviceListener> onCheckDeviceListeners = new ArrayList<>();

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the singleton
     * and its AuthManager registration are created lazily.
     */
    private static class ParseUtilHolder {
        private static final DataParseUtil mInstance = new DataParseUtil();
    }

    /**
     * Current auth state. It starts as CODE_NOT_INIT, becomes 0 if the app MD5 check passes, and
     * is then overwritten by every notifyOnAuthCode call.
     */
    private int code = CODE_NOT_INIT; // 初始状态为未初始化
    /**
     * Holds bytes that do not yet form a complete frame, carried over between dealValue calls.
     */
    private LinkedList<Byte> DataList = new LinkedList<>();

    /**
     * The auth listener forwards each validation result to notifyOnAuthCode, which updates code
     * and informs the data listeners.
     */
    private DataParseUtil() {
        LosePack = 0;
        AuthManager.getInstance().addListener(new AuthManager.OnValidateListener() {
            @Override
            public void onAuth(int code) {
                notifyOnAuthCode(code);
            }

            @Override
            public void onResponse(String rsp) {

            }
        });

        // A passing app check sets CODE_OK directly, so EEG from ENCRYPT_EEG is delivered without
        // waiting for a device auth reply.
        if (AuthManager.getInstance().checkAppMd5()) {
            code = 0;
        }
    }

    /**
     * Address-bound instance. It neither registers with AuthManager nor runs the app check, and
     * SEND_ENCRYPT_ID updates the singleton's code, so this instance's code stays CODE_NOT_INIT
     * and tellRawData(…, true) returns without notifying. Its context stays null until init is
     * called.
     */
    public DataParseUtil(String address) {
        LosePack = 0;
        this.address = address;
    }

    /**
     * Each call starts a separate ResetThread, so calling it repeatedly schedules several
     * independent three-second checks.
     */
    public void ResetDefaultSwitch() {
        ResetThread resetThread = new ResetThread();
        resetThread.start();
    }

    /**
     * The context is read by ENCRYPT_EEG and getKey; while it is null, ENCRYPT_EEG skips
     * decryption and the payload is converted as received.
     */
    public void init(Context context) {
        this.context = context;
    }


    public int getLosePackCount() {
        return LosePack;
    }

    public int getCountDelay() {
        return countDelay;
    }

    public void setCountDelay(int countDelay) {
        this.countDelay = countDelay;
    }

    public static DataParseUtil getInstance() {
        return ParseUtilHolder.mInstance;
    }

    /**
     * Replaces the byte buffer and puts every counter back to its starting sentinel, so the next
     * PKG_SEQ and PKG_NUMBER values are treated as the first ones seen.
     */
    public void resetDataList() {
        DataList = new LinkedList<>();
        LosePack = 0;
        countEeg = 0;
        countDelay = 0;
        timestampEeg = 0L;
        seqLost = 0;
        seqLast = 0x80;
        numberLost = 0;
        numberLast = -1;
    }

    /**
     * A frame is 0xAA 0xAA, two bytes not examined here, a length byte L at index 4, then L bytes
     * starting with the class type at index 5, and a checksum byte at index L+5. For example, L =
     * 0x04 gives a 10-byte frame.
     */
    public void dealValue(byte[] b) {
        // Bytes are appended before scanning, so a frame split across two notifications is
        // completed on the later call.
        for (int n = 0; n < b.length; n++) {
            DataList.add(b[n]);
        }
        // 当队列不为空且剩余的数据够一个最小的数据帧长度信息时
        for (int n = 0; n < DataList.size() && DataList.size() >= MIN_PACKAGE_UNIT_LENGTH; n++) {
            //寻找帧头
            if (DataList.get(0) == intToByte(0xaa) && DataList.get(1) == intToByte(0xaa)) {
                // The +6 covers the five bytes at indexes 0–4 plus the trailing checksum byte. If
                // fewer bytes are buffered, nothing is removed and the frame waits at the front
                // for the next call, because n keeps advancing until the loop exits.
                int length = byteToInt(DataList.get(4)) + 6;
                if (length <= DataList.size()) {
                    byte[] s = new byte[length];
                    for (int x = 0; x < length; x++) {
                        s[x] = DataList.removeFirst();
                    }
                    // The frame is already removed from DataList here, so a failed checksum drops
                    // the whole frame and scanning resumes at the byte after it.
                    if (checkSum(s)) {
                        startParseBuffer(s);
                    } else {
                        LogUtil.e(TAG, "校验不成功:" + HexStringUtils.bytesToHexString(s));
                        LosePack++;
                        if (onPacketLossListeners != null) {
                            for (OnPacketLossListener listener : onPacketLossListeners) {
                                listener.onPacketLoss(LosePack);
                            }
                        }
                    }
                }
            } else {
                // Without a header at the front, bytes are discarded one at a time until the
                // buffer realigns on 0xAA 0xAA.
                DataList.removeFirst();
            }
        }
    }

    /**
     * Needs more than 7 bytes: the six leading bytes plus at least a head and a length byte for
     * one sub-unit. buffer[5] becomes the class type of every unit in the frame.
     */
    public void startParseBuffer(byte[] buffer) {
        //判断buffer是否有数据,剥掉buffer的数据头和校验
        if (buffer.length > 7) {
            // 将一条暗包数据进行切割成多个子数据单元
            List<BufferStructure> bufferStructures = dataSeparation(byteToInt(buffer[5]), buffer);
            // 拿到每一条子数据内容并进行下一步分析
            for (BufferStructure b : bufferStructures) {
                // 数据类型段
                ClassType classType = ClassType.getType(b.getClassType());
                // Every unit of one frame goes to the same parser, because they share the class
                // type from byte 5.
                switch (classType) {
                    case CONTROL_SWITCH:    //表示该条数据是设置开关指令传回的数据
                        parseSwitch(b);
                        break;
                    case CONTROL_DATA:  //表示该条数据是开启数据传回的数据
                        parseData(b);
                        break;
                    case TEST_DATA: //表示该条数据是硬件测试指令传回的数据
                        parseTestData(b);
                        break;
                    default:
                        break;
                }
            }
        } else {
            LogUtil.e(TAG, "包有问题");
        }
    }

    /**
     * 拆分DataPackage的内容为多个独立的BufferStructure
     */
    public List<BufferStructure> dataSeparation(int type, byte[] TGBuffer) {
        byte[] b;
        List<BufferStructure> rst = new ArrayList<>();
        // Sub-units start right after the class-type byte. Each unit is a head byte, a length byte
        // and that many data bytes, and reading stops before the final checksum byte. For example,
        // 02 03 a b c 05 01 x gives units (head 2, length 3) and (head 5, length 1).
        int bufferPtr = 6;
        // 当缓冲区的指针超出范围后，结束读取操作
        while (bufferPtr < TGBuffer.length - 1) {
            // 数据头段
            int head = byteToInt(TGBuffer[bufferPtr++]);
            // 负载长度段
            int lenth = byteToInt(TGBuffer[bufferPtr++]);
            try {
                // 数据内容段
                b = new byte[lenth];
                // If the declared length runs past the frame, arraycopy throws and the error is
                // logged. bufferPtr has then moved only past the head and length, so the next
                // iteration reads the following bytes as a new head and length.
                System.arraycopy(TGBuffer, bufferPtr, b, 0, lenth);
                // 指针向后移动所读取的数据长度
                bufferPtr += lenth;
                // 生成封装好的BufferStructure对象
                BufferStructure bufferStructure = new BufferStructure(type, head, lenth, b);
                rst.add(bufferStructure);
            } catch (IndexOutOfBoundsException e) {
                LogUtil.e(TAG, "Data parse error! " + e);
            }
        }
        return rst;
    }

    /**
     * 解析开关指令得到的数据(一般为解析开关是否开启成功的标志位)
     *
     * @param bufferStructure BufferStructure
     */
    private void parseSwitch(BufferStructure bufferStructure) {
        // Handles acknowledgements of switch commands; the outcome is usually carried in the last
        // data byte.
        ControlType controlType = ControlType.getType(bufferStructure.getHead());
        byte[] data = bufferStructure.getData();
        LogUtil.i(TAG, "parseSwitch " + controlType + " " + HexStringUtils.bytes2HexString(data));
        switch (controlType) {
            // Only a 2-byte reply whose second byte is 1 moves the BLE layer into firmware-update
            // mode.
            case UPDATA_FIRMWARE:
                if (data.length == 2) {
                    if (data[1] == 0x01) {
                        AndroidBle.enterUpdateFirmwareMode();
                    }
                }
                break;
            // A 2-byte reply whose first byte is 0 triggers the system report order.
            case UPDATE_REPORT:
                if (data.length == 2) {
                    if (data[0] == 0x00) {
                        OrderUtils.sendSysReportOrder();
                    }
                }
                break;
            // Appends a timestamped hex dump of the reply to a device-status text file.
            case RECORD_REPORT:
                FileUtil.save2Data("硬件设备状态.txt", TimeUtils.getCurrentTimeInString() + " RECORD_REPORT: " + HexStringUtils.bytesToHexString(data) + "\n");
                break;
            // For every listed feature, a last byte of 1 means the device confirms the switch.
            // Listeners then get onDataOpen with the control type and the first byte as an
            // unsigned value.
            case EEG_ALGO:
            case GYRO_ALGO:
            case HR_SPO2_ALGO:
            case HR_SPO2_SUP_ALGO:
            case EEG_DATA:
            case EEG_SUP_DATA:
            case SPO2_COEFS:
            case PRESSURE_DATA:
            case THERMAL_DATA:
            case GYRO_DATA:
            case HR_SPO2_DATA:
            case MIC_DATA:
            case MIC_ALGO:
            case GYRO_TEMP_DATA:
            case BODY_TEMP_DATA:
            case BATTERY_VAL_DATA:
            case BATTERY_SUP_DATA:
            case OFFLINE_MODE:
            case POWER_OFF:
            case FIR_FILTER:
            case UPDATE_NOTCH:
                byte state = data[data.length - 1];
                if (byteToInt(state) == 1) {
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onDataOpen(controlType, byteToInt(data[0]));
                        }
                    }
                }
                break;
            // The first byte is mapped to a file-query response. On SUCCESS the BLE layer enters
            // file mode and sends the single byte 0x43. Every result, including failures, is then
            // passed to notifyGetDeviceResp.
            case QUERY_FILE_RESULT:
                DeviceFileOrder.RespType result = DeviceFileOrder.getTypeByCode(data[0]);
                Log.d(TAG, "下载文件设备回传 " + HexStringUtils.bytesToHexString(data) + ", " + result);
                switch (result) {
                    case SUCCESS:
                        AndroidBle.enterGetFileMode();
                        AndroidBle.getInstance().sendValue(new byte[]{0x43}, true);
                        break;
                }
                AndroidBle.getInstance().notifyGetDeviceResp(result);
                break;
        }
    }

    public void setEnableWatchThread(boolean enableWatchThread) {
        this.enableWatchThread = enableWatchThread;
    }

    public long getTimeoutDelay() {
        return timeoutDelay;
    }

    public void setTimeoutDelay(long timeoutDelay) {
        this.timeoutDelay = timeoutDelay;
    }

    /**
     * 解析数据帧数据
     *
     * @param bufferStructure BufferStructure
     */
    private void parseData(BufferStructure bufferStructure) {
        // Only EEG_DATA and ENCRYPT_EEG leave the switch with break and reach the shared 16-bit
        // EEG conversion at the end; every other case returns.
        ControlType controlType = ControlType.getType(bufferStructure.getHead());
        byte[] data = bufferStructure.getData();
        // Passed as tellRawData's trim flag. EEG_DATA clears it so its samples are always
        // delivered, and ENCRYPT_EEG sets it so its samples depend on the auth code.
        boolean autoDecrypt = true;
        switch (controlType) {
            case EEG_DATA:
                autoDecrypt = false;
                break;
            // Samples are little-endian signed 32-bit values, delivered untrimmed and counted
            // toward the same EEG delay check as 16-bit EEG.
            case EEG_SUP_DATA:
                if (data.length > 1) {
                    int rawValue[] = fourBytestoInt(data);
                    int[] value = new int[rawValue.length];
                    System.arraycopy(rawValue, 0, value, 0, value.length);
                    tellRawData(value, false);
                    countEeg += value.length;
                    // The first completed block only records a timestamp, because timestampEeg is
                    // 0. With timeoutDelay 3000, a previous check at 10000 ms and now 13500 ms,
                    // delay is 3500, so countDelay is incremented and reported.
                    if (countEeg >= 256) {
                        long current = System.currentTimeMillis();
                        long delay = current - timestampEeg;
                        if (timestampEeg != 0 && delay > timeoutDelay) {
                            countDelay++;
                            if (onDataListeners != null) {
                                for (OnDataListener onDataListener : onDataListeners) {
                                    onDataListener.onEegDelay(delay, countDelay);
                                }
                            }
                        }
                        timestampEeg = current;
                        countEeg = 0;
                    }
                }
                return;
            // Exactly four bytes give a one-element array holding a signed 32-bit little-endian
            // value.
            case PRESSURE_DATA:
                if (data.length == 4) {
                    int rawValue[] = fourBytestoInt(data);
                    int[] value = rawValue;
                    for (OnDataListener lis : onDataListeners) {
                        lis.onPressureData(value);
                    }
                }
                return;
            case THERMAL_DATA:
                if (data.length == 4) {
                    int rawValue[] = fourBytestoInt(data);
                    int[] value = rawValue;
                    for (OnDataListener lis : onDataListeners) {
                        lis.onThermaldata(value);
                    }
                }
                return;
            case EEG_ALGO: {
                LogUtil.e(TAG, "EEG_ALGO打开:" + data.length + ";da-->" + HexStringUtils.bytesToHexString(data));
                return;
            }
            // Little-endian 16-bit words are made signed by subtracting 65536 from values of 32768
            // or more; for example, FF FF gives 65535 and then -1.
            case GYRO_DATA:
                if (data.length > 1) {
                    int[] value = twoBytestoInt(data);
                    for (int i = 0; i < value.length; i++) {
                        if (value[i] >= 32768) {
                            value[i] -= 65536;
                        }
                    }
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onGyroscope(value);
                        }
                    }
                }
                return;
            // The first byte picks a posture label; values above 7 keep the initial "stand". The
            // second byte is passed along unchanged as an unsigned value.
            case GYRO_ALGO:
                if (data.length == 2) {
                    int gType = byteToInt(data[0]);
                    int gValue = byteToInt(data[1]);
                    String gesture = "stand";
                    if (gType == 0x00) {
                        gesture = "none";
                    } else if (gType == 0x01) {
                        gesture = "back";
                    } else if (gType == 0x02) {
                        gesture = "left";
                    } else if (gType == 0x03) {
                        gesture = "front";
                    } else if (gType == 0x04) {
                        gesture = "right";
                    } else if (gType == 0x05) {
                        gesture = "stand";
                    } else if (gType == 0x06) {
                        gesture = "down";
                    } else if (gType == 0x07) {
                        gesture = "walk";
                    }
                    if (onDataListeners != null) {
                        for (OnDataListener onDataListener : onDataListeners) {
                            onDataListener.onBodyMove(gesture, gType, gValue);
                            onDataListener.onBodyMove(address, gesture, gType, gValue);
                        }
                    }
                }
                return;
            // Requires the copied data to match the declared unit length and to hold at least one
            // 32-bit value. Values are consumed in pairs, so 16 bytes give four ints and two
            // onHrSpo2Data calls per listener; an odd trailing value is ignored.
            case HR_SPO2_DATA:
                if (data.length == bufferStructure.getLenth() && data.length >= 4) {
                    int rawValue[] = fourBytestoInt(data);
                    if (onDataListeners != null && rawValue.length >= 2) {
                        for (OnDataListener onDataListener : onDataListeners) {
                            for (int i = 0; i < rawValue.length / 2; i++) {
                                onDataListener.onHrSpo2Data(rawValue[i * 2], rawValue[i * 2 + 1]);
                            }
                        }
                    }
                }
                return;
            // Fills five slots from the payload. A 2-byte payload leaves slots 2–4 at 0. A 3-byte
            // payload puts its third byte in slot 4 and leaves slots 2 and 3 at 0. Longer payloads
            // fill slots 2–4 from bytes 2–4 and ignore any extra bytes.
            case HR_SPO2_ALGO:
                int spo2Lenth = data.length;
                if (spo2Lenth >= 2) {
                    if (onDataListeners != null) {
                        int spo2Value[] = {0, 0, 0, 0, 0};
                        spo2Value[0] = byteToInt(data[0]);
                        spo2Value[1] = byteToInt(data[1]);
                        if (spo2Lenth == 3) {
                            spo2Value[4] = byteToInt(data[2]);
                        } else {
                            for (int i = 2; i < spo2Lenth; i++) {
                                if (i <= 4) {
                                    spo2Value[i] = byteToInt(data[i]);
                                }
                            }
                        }
                        for (OnDataListener onDataListener : onDataListeners) {
                            onDataListener.onHeartSpo2(spo2Value[0], spo2Value[1], spo2Value[2], spo2Value[3], spo2Value[4]);
                            onDataListener.onHeartSpo2(address, spo2Value[0], spo2Value[1], spo2Value[2], spo2Value[3], spo2Value[4]);
                        }
                    }
                }
                return;
            // Seven bytes: bytes 0–2 are SpO2, pulse rate and the finger value. Bytes 3–4 form a
            // little-endian 16-bit value scaled by 0.001. Bytes 5–6 are high and low.
            case HR_SPO2_SUP_ALGO:
                if (data.length == 7 && onDataListeners != null) {
                    String s = HexStringUtils.bytesToHexString(data);
                    int spo2 = Integer.parseInt(s.substring(0, 2), 16);
                    int pr_rate = Integer.parseInt(s.substring(2, 4), 16);
                    int fingle = Integer.parseInt(s.substring(4, 6), 16);
                    // The substrings swap bytes 3 and 4 into big-endian order; for example, E8 03
                    // gives 0x03E8 = 1000, so b = 1.0.
                    float b = Integer.parseInt((s.substring(8, 10) + s.substring(6, 8)), 16) * 0.001f;
                    int high = Integer.parseInt(s.substring(10, 12), 16);
                    int low = Integer.parseInt(s.substring(12, 14), 16);

                    for (OnDataListener listener :
                            onDataListeners) {
                        // Quadratic estimate from the stored coefficients. With b = 1.0 it is
                        // round(A + B + C), and it is 0 until SPO2_COEFS has arrived.
                        int bloodPress = (int) Math.round(A * b * b + B * b + C);
                        listener.onHearSupSpo2(address, spo2, pr_rate, high, low, fingle, bloodPress, b);
                    }
                }
                return;
            // Twelve bytes hold three signed 32-bit little-endian values; for example, a raw
            // 150000 makes the coefficient 1.5.
            case SPO2_COEFS:
                if (data.length == 12) {
                    int spo2Coefs[] = twelveBytestoInt(data);
                    A = spo2Coefs[0] * 0.00001;
                    B = spo2Coefs[1] * 0.00001;
                    C = spo2Coefs[2] * 0.00001;
                }
                return;
            // Words are made signed and then offset by -8192; for example, 00 20 gives 0x2000 =
            // 8192 and then 0. These samples skip the delay check and the auth gate.
            case EEG2_DATA:
                if (data.length > 1) {
                    int rawValue[] = twoBytestoInt(data);
                    int[] value = new int[rawValue.length];
                    for (int i = 0; i < rawValue.length; i++) {
                        if (rawValue[i] >= 32768) {
                            value[i] = rawValue[i] - 65536;
                        } else {
                            value[i] = rawValue[i];
                        }
                        value[i] = value[i] - 8192;
                    }
                    tellEegData2(value);
                }
                return;
            case MIC_DATA:
                LogUtil.e(TAG, "MIC_DATA:" + data.length + ";da-->" + HexStringUtils.bytesToHexString(data));
                for (OnDataListener listener : onDataListeners) {
                    listener.onMicRaw(data);
                }
                return;
            // Reports the first two bytes and the last byte; with exactly two bytes, the third
            // value repeats the second byte.
            case MIC_ALGO: {
                int[] micValue = {0, 0, 0};
                LogUtil.e(TAG, "MIC_ALGO开启:" + data.length + ";da-->" + HexStringUtils.bytesToHexString(data));
                if (data.length >= 2) {
                    micValue[0] = byteToInt(data[0]);
                    micValue[1] = byteToInt(data[1]);
                    if (onDataListeners != null) {
                        micValue[2] = byteToInt(data[data.length - 1]);
                        for (OnDataListener listener : onDataListeners) {
                            listener.onMicData(micValue[0], micValue[1], micValue[2]);
                        }
                    }
                }
                return;
            }
            // The first little-endian word is read as hundredths of a degree; for example, C4 09
            // gives 2500 and then 25.0.
            case GYRO_TEMP_DATA:
                if (data.length > 1) {
                    int[] value = twoBytestoInt(data);
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onGyroTemp(value[0] * 1.0f / 100);
                        }
                    }
                }
                return;
            // The first word is body temperature and the second, if present, is ambient, both in
            // hundredths; with a single word, ambient equals body. Rounding again inside the loop
            // leaves the value unchanged after the first listener.
            case BODY_TEMP_DATA:
                if (data.length >= 2) {
                    int[] value = twoBytestoInt(data);
                    float bodyTemp = value[0] * 0.01f, ambientTemp = bodyTemp;
                    if (value.length >= 2) {
                        ambientTemp = value[1] * 0.01f;
                    }
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            bodyTemp = Math.round(bodyTemp * 100) / 100f;
                            ambientTemp = Math.round(ambientTemp * 100) / 100f;
                            listener.onBodyAmbientTemp(address, bodyTemp, ambientTemp);
                        }
                    }
                }
                return;
            // The first word in hundredths of a volt also encodes charge state. Above 20 the
            // device is discharging and v becomes 20 − v, which is negative. From 10 to 20 it is
            // charging and 10 is removed. Up to 10, v is the plain voltage.
            case BATTERY_VAL_DATA:
                if (data.length > 1) {
                    int[] value = twoBytestoInt(data);
                    boolean charging = false;
                    float v = value[0] * 0.01f;
                    if (v > 20) {
                        charging = false;
                        v = 20 - v;
                    } else if (v > 10) {
                        charging = true;
                        v -= 10;
                    } else {
                        charging = false;
                    }

                    // The magnitude plus 0.01 is looked up in the table. Raw 1385 gives 13.85, so
                    // charging is true and v = 3.85; the lookup of 3.86 falls between entries 31
                    // and 30, giving level 70.
                    int rate = get_battery_index(Math.abs(v) + 0.01f, battery_lookup_table);
                    tellBatteryData(charging, rate, v);
                }
                return;
            // Byte 0 is the charge state (1 or 2 means charging), byte 1 is the level passed
            // through as-is, and bytes 2–3 are a little-endian millivolt value converted to volts.
            case BATTERY_SUP_DATA:
                if (data.length > 1) {
                    String s = HexStringUtils.bytesToHexString(data);
                    int chargingState = Integer.parseInt(s.substring(0, 2), 16);
                    int batVolume = Integer.parseInt(s.substring(2, 4), 16);
                    int val2 = Integer.parseInt((s.substring(6, 8) + s.substring(4, 6)), 16);
                    boolean charging = false;
                    if (chargingState != 0) {
                        if (chargingState == 1 || chargingState == 2) {
                            charging = true;
                        } else {
                            charging = false;
                        }
                    } else {
                        charging = false;
                    }

                    tellBatteryData(charging, batVolume, val2 / 1000f);
                }
                return;
            // These controls carry nothing further on the data channel.
            case FIR_FILTER:
            case UPDATE_NOTCH:
            case POWER_OFF:
                return;
            // Entering offline mode triggers a request for the encrypted ID; its reply comes back
            // as QUERY_ENCRYPT_ID.
            case OFFLINE_MODE:
                OrderUtils.getEncryptId();
                return;
            // These three single-byte values are delivered unsigned; payloads of any other length
            // are ignored.
            case ATTENTION_ESENSE:
                if (data.length == 1) {
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onAttentionESense(byteToInt(data[0]));
                        }
                    }
                }
                return;
            case MEDITATION_ESENSE:
                if (data.length == 1) {
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onMeditationESense(byteToInt(data[0]));
                        }
                    }
                }
                return;
            case POOR_SIGNAL_QUALITY://脑电信号强度
                if (data.length == 1) {
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onSignalQuality(byteToInt(data[0]));
                            listener.onSignalQuality(address, byteToInt(data[0]));
                        }
                    }
                }
                return;
            // Decryption runs only when init has supplied a context. Afterwards autoDecrypt stays
            // true, so the converted samples reach listeners only while the auth code is CODE_OK
            // or CODE_OVER_LIMIT.
            case ENCRYPT_EEG: {
                if (context != null) {
                    try {
                        // The per-handset ID is encrypted and Base64-encoded to form the
                        // shared-preference name that holds this handset's stored key.
                        String md5Id = getPadId();

                        md5Id = encrypt17(md5Id);

                        // An empty string stands for a missing entry, which is handled below by
                        // zeroing the payload.
                        String originalKey = UtilSharedPreference.getStringValue(context, md5Id, "");
                        //判断文件中是否存在此md5码
                        if (!originalKey.isEmpty()) {
                            // The stored value is Base64-decoded and decrypted with key1, then
                            // encrypted with key3; the result is the AES key for the payload.
                            byte[] decrypt = decrypt40(data, encrypt30(decrypt17(originalKey)));
                            // The first 16 decrypted bytes are dropped and the rest become the
                            // samples. If the plaintext is 16 bytes or shorter, data keeps the
                            // received bytes.
                            if (decrypt.length > 16) {
                                byte[] clearText = new byte[decrypt.length - 16];
                                System.arraycopy(decrypt, 16, clearText, 0, clearText.length);
                                data = clearText;
                            }
                        } else {
                            // Without a stored key, the payload is replaced by zeros of the same
                            // length, so the tail still emits the same number of samples.
                            data = new byte[data.length];
                        }

                    } catch (Exception e) {
                        // Any crypto or lookup failure also zeroes the payload of the same length
                        // rather than dropping the unit.
                        e.printStackTrace();
                        data = new byte[data.length];
                    }
                }

                autoDecrypt = true;
                break;
            }
            // Each payload byte is read as an unsigned value, and the first 19 become the
            // DeviceStatus fields in order.
            case INQUIRE_DEVICE_STATE: {
                String s = HexStringUtils.bytesToHexString(data);
                int devcei_state[] = new int[s.length() / 2];
                for (int i = 0; i < s.length() / 2; i++) {
                    String temp = s.substring(i * 2, (i + 1) * 2);
                    devcei_state[i] = Integer.parseInt(temp, 16);
                }
                DeviceStatus deviceStatus = new DeviceStatus(devcei_state[0], devcei_state[1],
                        devcei_state[2], devcei_state[3], devcei_state[4], devcei_state[5],
                        devcei_state[6], devcei_state[7], devcei_state[8], devcei_state[9],
                        devcei_state[10], devcei_state[11], devcei_state[12], devcei_state[13],
                        devcei_state[14], devcei_state[15], devcei_state[16],
                        devcei_state[17], devcei_state[18]);
                if (onDataListeners != null) {
                    for (OnDataListener listener : onDataListeners) {
                        listener.onDeviceStatus(deviceStatus);
                    }
                }
                // A report state of 0 makes this code reopen data streams and tell check-device
                // listeners false; any other state reports true.
                if (deviceStatus.getReport_state() == 0x00) {
                    OrderUtils.openDatas();
                    notifyOnCheckDeviceCallBack(false);
                } else {
                    notifyOnCheckDeviceCallBack(true);
                }
            }
            return;
            // The hex text is turned back into a string by toStringHex1; it is stored and reported
            // only when the payload is longer than two bytes.
            case INQUIRE_DEVICE_SN_MSG:
                String deviceSN = HexStringUtils.toStringHex1(HexStringUtils.bytesToHexString(data));
                if (data.length > 2) {
                    AndroidBle.getInstance().setSn(deviceSN);
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onDeviceSN(deviceSN);
                            listener.onDeviceSN(address, deviceSN);
                        }
                    }
                }
                return;
            // Like the firmware and SPO2 version replies, this sets DefaultSwitch, which stops a
            // pending ResetThread from resending openDatas.
            case INQUIRE_DEVICE_HW_MSG:
                DefaultSwitch = true;
                String hardwareVersion = HexStringUtils.toStringHex1(HexStringUtils.bytesToHexString(data));
                AndroidBle.getInstance().setHardwareVersion(hardwareVersion);
                if (onDataListeners != null) {
                    for (OnDataListener listener : onDataListeners) {
                        listener.onHardwareVersion(hardwareVersion);
                        listener.onHardwareVersion(address, hardwareVersion);
                    }
                }
                return;
            case INQUIRE_DEVICE_SW_MSG:
                DefaultSwitch = true;
                String vers = HexStringUtils.toStringHex1(HexStringUtils.bytesToHexString(data));
                AndroidBle.getInstance().setFirmwareVersion(vers);
                if (onDataListeners != null) {
                    for (OnDataListener listener : onDataListeners) {
                        listener.onDeviceVersion(vers);
                        listener.onDeviceVersion(address, vers);
                    }
                }
                return;
            // Decodes the payload as UTF-8 and passes the text to debug-command listeners.
            case INFO_TEXT:
                try {
                    String response = new String(data, "UTF-8");
                    tellDeviceCMDResp(response);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    tellDeviceCMDResp(HexStringUtils.toStringHex1(HexStringUtils.bytesToHexString(data)));
                }
                return;
            // The stage byte is passed on as a signed byte without conversion.
            case DEVICE_STAGE: {
                byte stage = data[0];
                if (onDataListeners != null) {
                    for (OnDataListener listener : onDataListeners) {
                        listener.onDeviceStage(stage);
                    }
                }
                return;
            }
            case INQUIRE_SPO2_SW_MSG: {
                LogUtil.i(TAG, "spo2", HexStringUtils.bytesToHexString(data));
                DefaultSwitch = true;
                String spo2Version = HexStringUtils.toStringHex1(HexStringUtils.bytesToHexString(data));
                AndroidBle.getInstance().setSpo2Version(spo2Version);
                if (onDataListeners != null) {
                    for (OnDataListener listener : onDataListeners) {
                        listener.onSpo2Version(spo2Version);
                        listener.onSpo2Version(address, spo2Version);
                    }
                }
                return;
            }
            // data[0] is sign-extended, so seq runs from -128 to 127, and modulo 256 makes 127
            // followed by -128 count as consecutive. seqLast 5 followed by 8 gives (8 − 6 + 256) %
            // 256 = 2 lost. Listeners are told only when the gap is positive.
            case PKG_SEQ: {
                int seq = data[0];
                if (seqLast != 0x80) {
                    int misreceived = (seq - (seqLast + 1) + 256) % 256;
                    if (misreceived > 0) {
                        seqLost += misreceived;
                        if (onDataListeners != null) {
                            for (OnDataListener listener : onDataListeners) {
                                listener.onSeqLost(address, seqLost);
                            }
                        }
                    }
                }
                seqLast = seq;
                return;
            }
            // Only forward gaps are counted; for example, numberLast 10 followed by 13 adds 2, and
            // a smaller or equal number adds nothing. Every package number is reported together
            // with the running loss total.
            case PKG_NUMBER: {
                int number = Utils.bytesToInt(data);
                if (numberLast != -1) {
                    int misreceived = number - (numberLast + 1);
                    if (misreceived > 0) {
                        numberLost += misreceived;
                    }
                }
                numberLast = number;
                for (OnDataListener listener : onDataListeners) {
                    if (listener != null) {
                        listener.onPackageNumber(address, number, numberLost);
                    }
                }
                return;
            }
            // The device's encrypted ID is passed as text to AuthManager.validate; the result
            // comes back through the listener registered in the private constructor.
            case QUERY_ENCRYPT_ID:
                String authResp = HexStringUtils.toStringHex1(HexStringUtils.bytesToHexString(data));
                AuthManager.getInstance().validate(authResp);
                return;
            // Goes through getInstance(), so a reply updates the singleton's auth code even when
            // it is handled by an address-bound instance.
            case SEND_ENCRYPT_ID:
                LogUtil.d(TAG, "SEND_ENCRYPT_ID " + data[0]);
                if (data[0] == 0x00) { // 授权成功
                    getInstance().notifyOnAuthCode(CODE_OK);
                } else {
                    getInstance().notifyOnAuthCode(CODE_DEVICE_ERROR);
                }
                return;
            // Reports the connected device's address (or "" when none), the control type, and the
            // first byte as a signed value, or -1 when the payload is empty.
            case SET_RATE:
            default:
                if (onDataListeners != null) {
                    for (OnDataListener listener : onDataListeners) {
                        BluetoothDevice device = AndroidBle.getInstance().getConnectedDevice();
                        listener.onControlData(device != null ? device.getAddress() : "", controlType, data.length == 0 ? -1 : data[0]);
                    }
                }
                return;
        }
        // Reached only from EEG_DATA and ENCRYPT_EEG. Each little-endian word is made signed and
        // offset by -8192; for example, FF 1F gives 8191 and then -1. At least two bytes are
        // needed to form a sample.
        if (data.length > 1) {
            int rawValue[] = twoBytestoInt(data);
            int[] value = new int[rawValue.length];
            for (int i = 0; i < rawValue.length; i++) {
                if (rawValue[i] >= 32768) {
                    value[i] = rawValue[i] - 65536;
                } else {
                    value[i] = rawValue[i];
                }
                value[i] = value[i] - 8192;
            }
            tellRawData(value, autoDecrypt);
            countEeg += value.length;
            // Same 256-sample delay check as EEG_SUP_DATA, sharing countEeg and timestampEeg, so
            // both kinds of EEG unit count toward one block.
            if (countEeg >= 256) {
                long current = System.currentTimeMillis();
                long delay = current - timestampEeg;
                if (timestampEeg != 0 && delay > timeoutDelay) {
                    countDelay++;
                    if (onDataListeners != null) {
                        for (OnDataListener onDataListener : onDataListeners) {
                            onDataListener.onEegDelay(delay, countDelay);
                        }
                    }
                }
                timestampEeg = current;
                countEeg = 0;
            }
        }
    }

    /**
     * AES/ECB without padding, so the input's byte length must be a multiple of 16; otherwise
     * cryptAes throws, which ENCRYPT_EEG catches.
     */
    private byte[] encrypt30(String eeg) throws Exception {
        String key = getKey3();
        return cryptAes(eeg.getBytes(), key.getBytes(), Cipher.ENCRYPT_MODE, "NoPadding");
    }

    /**
     * The key comes from encrypt30, so its length must be a valid AES key length and the payload a
     * multiple of 16 bytes.
     */
    private byte[] decrypt40(byte[] eeg, byte[] originalKey) throws Exception {
        return cryptAes(eeg, originalKey, Cipher.DECRYPT_MODE, "NoPadding");
    }


    /**
     * ECB takes no IV, so the same key and mode give the same output for the same input. The mode
     * argument selects encryption or decryption.
     */
    private byte[] cryptAes(byte[] eeg, byte[] keyBytes, int mode, String paddingMode) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/" + paddingMode);
        cipher.init(mode, keySpec);
        return cipher.doFinal(eeg);
    }

    /**
     * Uses the raw-resource bytes at offset 16 and characters 8–11 of the key1 string resource.
     */
    private String getKey3() {
        return getKey("YGRg", 16, 8);
    }

    /**
     * Uses the first eight raw-resource bytes and the first four characters of the key1 string
     * resource.
     */
    private String getKey1() {
        return getKey("+{:>", 0, 0);
    }

    /**
     * Builds the prefix, then eight bytes read from the raw resource after skipping l bytes, then
     * four characters of the key1 string starting at i2. With a context this gives 16 characters;
     * without one only the prefix is returned.
     */
    private String getKey(String s, long l, int i2) {

        String str1 = "";
        String str2 = "";
        if (context != null) {
            // The stream is opened on every call, so each key lookup rereads the resource.
            InputStream is = context.getResources().openRawResource(R.raw.k);
            byte[] buffer = new byte[8];
            try {
                is.skip(l);
                is.read(buffer, 0, buffer.length);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            str1 = new String(buffer);
            str2 = context.getString(R.string.key1).substring(i2, i2 + 4);
        }

        return s + str1 + str2;
    }

    /**
     * Encrypts with key1 and PKCS7 padding, then Base64 without line breaks, so the result can be
     * used as a preference name; decrypt17 reverses these steps.
     */
    private String encrypt17(String eeg) throws Exception {
        String key = getKey1();
        byte[] encrypt = cryptAes(eeg.getBytes(), key.getBytes(), Cipher.ENCRYPT_MODE, "PKCS7Padding");
        byte[] encrypts = Base64.encode(encrypt, Base64.NO_WRAP);
        eeg = new String(encrypts);
        return eeg;
    }

    /**
     * Base64-decodes, decrypts with key1 and rebuilds the string with the platform charset.
     */
    private String decrypt17(String eeg) throws Exception {
        byte[] eegb = Base64.decode(eeg, Base64.NO_WRAP);
        String key = getKey1();
        byte[] decrypt = cryptAes(eegb, key.getBytes(), Cipher.DECRYPT_MODE, "PKCS7Padding");
        eeg = new String(decrypt);
        return eeg;
    }

    /**
     * "35" followed by seven digits, each the last digit of the length of one Build field; for
     * example, a model string 12 characters long contributes 2. The ID therefore depends only on
     * field lengths.
     */
    private String getPadId() {
        return "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
    }

    /**
     * With trim false, samples always reach listeners. With trim true, they are delivered only
     * while code is CODE_OK or CODE_OVER_LIMIT. Each listener gets both the plain and the
     * address-tagged callback.
     */
    private void tellRawData(int[] value, boolean trim) {
        if (trim) {
            if (code != CODE_OK && code != CODE_OVER_LIMIT) {
                return;
            }
        }
        if (onDataListeners != null) {
            for (OnDataListener listener : onDataListeners) {
                if (listener != null) {
                    listener.onEegdata(value);
                    listener.onEegData(address, value);
                }
            }
        }
    }

    private void tellEegData2(int[] value) {
        if (onDataListeners != null) {
            for (OnDataListener listener : onDataListeners) {
                if (listener != null) {
                    listener.onEegData2(value);
                    listener.onEegData2(address, value);
                }
            }
        }
    }

    /**
     * v is the charging flag, h the level and l the voltage. The level is rounded to two decimals
     * before each pair of callbacks; rounding again leaves it unchanged.
     */
    private void tellBatteryData(boolean v, float h, float l) {
        if (onDataListeners != null) {
            for (OnDataListener listener : onDataListeners) {
                if (listener != null) {
                    h = Math.round(h * 100) / 100f;
                    listener.onBattery(v, h, l);
                    listener.onBattery(address, v, h, l);
                }
            }
        }
    }


    /**
     * 把byte型数转化为无符号的int数.
     */
    public static int byteToInt(byte b) {
        // Masks off sign extension; for example, (byte) 0xAA, which is -86, becomes 170.
        return b & 0xFF;
    }

    /**
     * 把一个int数转化为一个byte数(实际是一个字节).
     */
    public static byte intToByte(int i) {
        // Keeps only the low 8 bits; for example, 0xAA becomes -86, which matches a received 0xAA
        // byte.
        return (byte) i;
    }

    private void tellUIRawData(int[] value) {
        if (onDataListeners != null) {
            for (OnDataListener listener : onDataListeners) {
                listener.onUIRawData(value);
            }
        }
    }


    /**
     * 解析硬件测试指令得到的数据
     *
     * @param bufferStructure BufferStructure
     */
    private void parseTestData(BufferStructure bufferStructure) {
        // Hardware-test replies reuse the data parsers' decoding but use the callbacks without an
        // address.
        TestType testType = TestType.getTestTypeByValue(bufferStructure.getHead());
        bufferStructure.getLenth();

        byte[] data = bufferStructure.getData();
        LogUtil.d(TAG, "parseTestData: " + testType);
        switch (testType) {
            // Unlike parseData, words are not made signed, only offset by -8192; for example, FF
            // FF gives 65535 − 8192 = 57343. Samples go out untrimmed.
            case EEG_TEST:
                if (data.length > 1) {
                    int rawValue[] = twoBytestoInt(data);
                    int[] value = new int[rawValue.length];
                    for (int i = 0; i < rawValue.length; i++) {

                        value[i] = rawValue[i] - 8192;
                    }
                    tellRawData(value, false);
                }
                break;
            // Same posture mapping as GYRO_ALGO, with an explicit "stand" for unknown types.
            case GYRO_TEST:
                if (data.length == 2) {
                    int gType = byteToInt(data[0]);
                    int gValue = byteToInt(data[1]);
                    String gesture;
                    if (gType == 0x00) {
                        gesture = "none";
                    } else if (gType == 0x01) {
                        gesture = "back";
                    } else if (gType == 0x02) {
                        gesture = "left";
                    } else if (gType == 0x03) {
                        gesture = "front";
                    } else if (gType == 0x04) {
                        gesture = "right";
                    } else if (gType == 0x05) {
                        gesture = "stand";
                    } else if (gType == 0x06) {
                        gesture = "down";
                    } else if (gType == 0x07) {
                        gesture = "walk";
                    } else {
                        gesture = "stand";
                    }
                    if (onDataListeners != null) {
                        for (OnDataListener onDataListener : onDataListeners) {
                            onDataListener.onBodyMove(gesture, gType, gValue);
                        }
                    }
                }
                break;
            // Slots 0 and 1 come from the first two bytes and slot 4 from the last byte; slots 2
            // and 3 stay 0.
            case HR_SPO2_TEST:
                int spo2Lenth = data.length;
                if (spo2Lenth >= 2) {
                    if (onDataListeners != null) {
                        int spo2Value[] = {0, 0, 0, 0, 0};
                        spo2Value[0] = byteToInt(data[0]);
                        spo2Value[1] = byteToInt(data[1]);
                        spo2Value[4] = byteToInt(data[data.length - 1]);
                        for (OnDataListener onDataListener : onDataListeners) {
                            onDataListener.onHeartSpo2(spo2Value[0], spo2Value[1], spo2Value[2], spo2Value[3], spo2Value[4]);
                        }
                    }
                }
                break;
            // Only the first byte is reported; the other two values are -1.
            case MIC_TEST:
                if (data.length >= 1) {
                    if (onDataListeners != null) {
                        int micValue[] = {0};
                        micValue[0] = byteToInt(data[0]);
                        for (OnDataListener onDataListener : onDataListeners) {
                            onDataListener.onMicData(micValue[0], -1, -1);
                        }
                    }
                }
                break;
            // Same decoding as BODY_TEMP_DATA, sent to the callback without an address.
            case BODY_TEMP_TEST:
                if (data.length >= 2) {
                    int[] value = twoBytestoInt(data);
                    float bodyTemp = value[0] * 0.01f, ambientTemp = bodyTemp;
                    if (value.length >= 2) {
                        ambientTemp = value[1] * 0.01f;
                    }
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            listener.onBodyAmbientTemp(Math.round(bodyTemp * 100) / 100f, Math.round(ambientTemp * 100) / 100f);
                        }
                    }
                }
                break;
            // The first byte is mapped to an SD-card test result.
            case SD_CARD_READ_WRITE_TEST:
                if (onDataListeners != null) {
                    for (OnDataListener onDataListener : onDataListeners) {
                        onDataListener.onSDTestResult(SDCardTestType.getTypeByCode(data[0]));
                    }
                }
                break;
            // Same voltage and charge decoding as BATTERY_VAL_DATA, but the level is held as a
            // float.
            case BATTERY:
                if (data.length > 1) {
                    int[] value = twoBytestoInt(data);
                    boolean charging = false;
                    float v = value[0] * 0.01f;
                    if (v > 20) {
                        charging = false;
                        v = 20 - v;
                    } else if (v > 10) {
                        charging = true;
                        v -= 10;
                    } else {
                        charging = false;
                    }
                    float rate = get_battery_index(Math.abs(v) + 0.01f, battery_lookup_table);
                    Log.d(TAG, "工厂测试  电量 " + rate + "%, v = " + v);
                    if (onDataListeners != null) {
                        for (OnDataListener listener : onDataListeners) {
                            // Math.round(float) returns an int, so dividing by 100 is integer
                            // division; for a whole-number level such as 70, 7000/100 gives back
                            // 70.
                            listener.onBattery(charging, Math.round(rate * 100) / 100, v);
                        }
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * The table is descending. A value at or above the first entry returns length − 1 (100 here),
     * and one at or below the last returns 0. Otherwise the scan from the end finds table[i] ≤ soc
     * < table[i−1] and returns length − i; for example, 3.86 falls at i = 31, giving 70.
     */
    public static int get_battery_index(double soc, double[] battery_lookup_table_obj) {
        if (soc >= battery_lookup_table_obj[0])
            return battery_lookup_table_obj.length - 1;
        else if (soc <= battery_lookup_table_obj[battery_lookup_table_obj.length - 1])
            return 0;
        else
            for (int i = battery_lookup_table_obj.length - 1; i > 0; --i)
                if (soc >= battery_lookup_table_obj[i] && soc < battery_lookup_table_obj[i - 1]) {
                    // Values just above the last entry fall at i = length − 1 and return 1, so
                    // results strictly inside the table range are 1 to 100.
                    return battery_lookup_table_obj.length - i;
                }
        return 0;
    }

    /**
     * 校验是否成功
     */
    public static boolean checkSum(byte[] s) {
        // Callers must pass at least byte 4 + 6 bytes; dealValue guarantees this before calling.
        int tag = 0;
        // Index of the checksum byte, L + 5. The sum covers indexes 5 to L + 4: the class type and
        // the payload.
        int txsum = byteToInt(s[4]) + 1 + 4;
        boolean flag = false;
        for (int i = 5; i < txsum; i++) {
            tag = tag + byteToInt(s[i]);
        }
        // The checksum is the bitwise complement of the low 8 bits of the sum; for example, bytes
        // 01 02 03 sum to 6, so the expected checksum is 0xF9.
        int sum = (~(tag & 0xff)) & 0xff;
        if (sum != (byteToInt(s[txsum]))) {
            LogUtil.e(TAG, "sum=" + sum + "-----checkSumIndex:" + byteToInt(s[txsum]));
        }
        if (sum == (byteToInt(s[txsum]))) {
            flag = true;
        }
        return flag;
    }


    /**
     * 把字节数组按每两个字节(小端)转换成int数组
     *
     * @param data 字节数组
     * @return int数组
     */
    public static int[] twoBytestoInt(byte[] data) {
        // The hex text is read four digits at a time, and each group's two-digit pairs are
        // reversed into a little-endian unsigned 16-bit value. For example, "3412" becomes "1234",
        // which is 4660. A trailing partial group is ignored.
        String s = HexStringUtils.bytesToHexString(data);
        String temp = "";
        int[] eegDatas = new int[s.length() / 4];
        try {
            for (int i = 0; i < s.length() / 4; i++) {
                temp = s.substring(i * 4, (i + 1) * 4);
                String tempList[] = new String[temp.length()];
                String result = "";
                // Walks the pairs from the end, so two pairs come out in reverse order.
                for (int j = tempList.length; j > 0; j = j - 2) {
                    result = result + temp.substring(j - 2, j);
                }
                eegDatas[i] = Integer.parseInt(result, 16); // 由16进制转换为10进制
            }
        } catch (Exception e) {
            Log.e(TAG, "Data parse error! " + e);
        }
        return eegDatas;
    }

    /**
     * Eight hex digits per value with the pairs reversed, so each four bytes form a little-endian
     * signed 32-bit value. If parsing fails, the error is logged and entries not yet filled stay
     * 0.
     */
    private int[] fourBytestoInt(byte[] data) {
        String s = HexStringUtils.bytesToHexString(data);
        String temp = "";
        int[] eegDatas = new int[s.length() / 8];
        try {
            for (int i = 0; i < s.length() / 8; i++) {
                temp = s.substring(i * 8, (i + 1) * 8);
                String tempList[] = new String[temp.length()];
                String result = "";
                for (int j = tempList.length; j > 0; j = j - 2) {
                    result = result + temp.substring(j - 2, j);
                }
                String firstString = result.substring(0, 1);
                int fFirstInt = Integer.parseInt(firstString, 16);
                // A leading digit of 8 or more exceeds Integer.MAX_VALUE, which parseInt rejects.
                // BigInteger.intValue keeps the low 32 bits instead, so "FFFFFFFF" becomes -1.
                if (fFirstInt < 8) {
                    eegDatas[i] = Integer.parseInt(result, 16); // 由16进制转换为10进制
                } else {
                    eegDatas[i] = new BigInteger(result, 16).intValue(); // 由16进制转换为10进制
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Data parse error! " + e);
        }
        return eegDatas;
    }

    /**
     * 把字节数组按每四个字节(小端)转换成int数组
     *
     * @param data 字节数组
     * @return int数组
     */
    public static int[] twelveBytestoInt(byte[] data) {
        // Same signed 32-bit little-endian decoding as fourBytestoInt; SPO2_COEFS passes 12 bytes
        // to get three values.
        String s = HexStringUtils.bytesToHexString(data);
        String temp = "";
        int[] eegDatas = new int[s.length() / 8];
        try {
            for (int i = 0; i < s.length() / 8; i++) {
                temp = s.substring(i * 8, (i + 1) * 8);
                String tempList[] = new String[temp.length()];
                String result = "";
                for (int j = tempList.length; j > 0; j = j - 2) {
                    result = result + temp.substring(j - 2, j);
                }

                String firstString = result.substring(0, 1);
                int fFirstInt = Integer.parseInt(firstString, 16);
                if (fFirstInt < 8) {
                    eegDatas[i] = Integer.parseInt(result, 16); // 由16进制转换为10进制
                } else {
                    eegDatas[i] = new BigInteger(result, 16).intValue(); // 由16进制转换为10进制
                }


            }
        } catch (Exception e) {
            Log.e(TAG, "Data parse error! " + e);
        }
        return eegDatas;
    }

    /**
     * Delivers device text replies to every debug-command listener in registration order.
     */
    private void tellDeviceCMDResp(String response) {
        if (onDebugCmdListeners != null) {
            for (OnDebugCmdListener listener : onDebugCmdListeners) {
                listener.onDeviceResponse(response);
            }
        }
    }

    /**
     * Null and already-registered listeners are ignored, so each listener gets each event once.
     */
    public void addOnDataListener(OnDataListener listener) {
        if (listener != null && !onDataListeners.contains(listener)) {
            onDataListeners.add(listener);
        }
    }

    public void removeOnDataListener(OnDataListener listener) {
        if (listener != null && onDataListeners.contains(listener)) {
            onDataListeners.remove(listener);
        }
    }

    /**
     * Adds to the list rather than replacing earlier listeners; null and duplicate entries are
     * ignored.
     */
    public void setOnPacketLossListener(OnPacketLossListener onPacketLossListener) {
        if (onPacketLossListener != null && !onPacketLossListeners.contains(onPacketLossListener)) {
            onPacketLossListeners.add(onPacketLossListener);
        }
    }

    public void removeOnPacketLossListener(OnPacketLossListener onPacketLossListener) {
        if (onPacketLossListener != null && onPacketLossListeners.contains(onPacketLossListener)) {
            onPacketLossListeners.remove(onPacketLossListener);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice receives each response twice.
     */
    public void addOnDebugCmdListener(OnDebugCmdListener debugCmdListener) {
        if (onDebugCmdListeners != null) {
            onDebugCmdListeners.add(debugCmdListener);
        }
    }

    public void removeOnDebugCmdListener(OnDebugCmdListener debugCmdListener) {
        if (onDebugCmdListeners != null) {
            onDebugCmdListeners.remove(debugCmdListener);
        }
    }

    /**
     * Null is ignored, but a listener added twice is called twice.
     */
    public void addOnCheckDeviceListener(OnCheckDeviceListener checkDeviceListener) {
        if (checkDeviceListener != null) {
            onCheckDeviceListeners.add(checkDeviceListener);
        }
    }

    public void removeOnCheckDeviceListener(OnCheckDeviceListener checkDeviceListener) {
        if (onCheckDeviceListeners != null) {
            onCheckDeviceListeners.remove(checkDeviceListener);
        }
    }

    /**
     * Called from INQUIRE_DEVICE_STATE: false after data streams were reopened because the report
     * state was 0, true otherwise.
     */
    public void notifyOnCheckDeviceCallBack(boolean data) {
        if (onCheckDeviceListeners != null) {
            for (OnCheckDeviceListener listener : onCheckDeviceListeners) {
                listener.onCheckDeviceData(data);
            }
        }
    }

    /**
     * The code is stored before listeners are told, so tellRawData already sees the new state
     * during the callbacks. A code outside the known constants gets an empty message.
     */
    private void notifyOnAuthCode(final int authCode) {
        code = authCode;
        String alert = "";
        switch (authCode) {
            case CODE_ID_ERROR:
                alert = "设备ID错误";
                break;
            case CODE_OK:
                alert = "授权成功";
                break;
            case CODE_OVER_LIMIT:
                alert = "授权次数超限";
                break;
            case CODE_PARSE_ERROR:
                alert = "解析响应错误";
                break;
            case CODE_NOT_INIT:
                alert = "未初始化";
                break;
            case CODE_DEVICE_ERROR:
                alert = "设备码异常";
                break;
            case CODE_NETWORK_ERROR:
                alert = "网络请求失败";
                break;
        }
        // Iterates the copy-on-write list, so a listener that removes itself here does not disturb
        // the loop.
        for (OnDataListener listener :
                onDataListeners) {
            if (listener != null) {
                listener.onAuthCode(authCode, alert);
            }
        }
    }

    /**
     * Runs once per ResetDefaultSwitch call. If no version reply has set DefaultSwitch within
     * three seconds, it resends openDatas.
     */
    private class ResetThread extends Thread {
        public void run() {
            super.run();
            try {
                Thread.sleep(3000);
                if (!DefaultSwitch) {
                    ResetNumber++;
                    // The first unanswered run leaves ResetNumber at 1. The second sets
                    // DefaultSwitch and clears the count, so later runs skip the retry. openDatas
                    // is still sent on both runs.
                    if (ResetNumber >= 2) {
                        DefaultSwitch = true;
                        ResetNumber = 0;
                    }
                    OrderUtils.openDatas();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
