/*
 * Reassembles device frames from raw byte chunks and turns them into GearEntity items. addData
 * appends a chunk to a 2 KB buffer, and parseData scans it for frames laid out as AA AA, length
 * byte, payload, checksum. Each frame that passes checkSum is split by notifyGetPackage into
 * entities in listData, which addData returns as a GearPacket tagged with this instance's address.
 * onEventAsync dispatches a packet's entities to the OnDataListeners or, for version info, sends
 * the open-EEG command. Bytes of an unfinished frame stay buffered for the next call, so chunks
 * must arrive in stream order.
 */
package com.es.es702lib.util;

import android.util.Log;

import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.baseble.AndroidBluetooth;
import com.es.es702lib.entity.GearEntity;
import com.es.es702lib.entity.GearPacket;
import com.es.es702lib.listener.OnDataListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseBluetoothUtil {
    private static byte EXTEND_CODE = 0x55;
    public final String TAG = "MyApp" + ParseBluetoothUtil.class.getSimpleName();
    public final int BUFFER_LENGTH = 2 * 1024;
    public final int PACKAGE_LENGTH = 64;
    public final int MAX_BYTE_VALUE = 0xFF;
    public byte EXTENDE_CODE = 0x55;
    public final byte AA = (byte) 0xAA;
    /**
     * An empty address selects AndroidBle in onEventAsync; any other value goes to
     * AndroidBluetooth and is reported to listeners.
     */
    private String address = "";

    /**
     * 数据监听列表
     */
    private List<OnDataListener> onDataListeners = new CopyOnWriteArrayList<>();
    /**
     * 缓存数组
     */
    private byte buffer[] = new byte[BUFFER_LENGTH];
    byte[] packageData = getByteBuffer(PACKAGE_LENGTH);
    int packageIndex = 0;
    /**
     * 当前缓存字节数长度
     */
    private int currentBufferLength = 0;

    /**
     * Entities decoded since the last addData; addData wraps this list in its packet and then
     * starts a new one.
     */
    private List<GearEntity> listData = new ArrayList<>();

    public ParseBluetoothUtil(String address) {
        this.address = address;
    }

    /**
     * 添加数据，保存在buffer中，
     */
    public synchronized GearPacket addData(byte[] receiveData) {
        // Bytes are copied one at a time: when the buffer is full it is parsed first to consume
        // finished frames, and if that frees nothing the whole buffer is dropped so the write
        // stays in bounds.
        GearPacket packet;
        synchronized (buffer) {
            for (int i = 0; i < receiveData.length; i++) {
                if (currentBufferLength >= buffer.length) {
                    parseData(buffer, currentBufferLength);
                    if (currentBufferLength >= buffer.length) {
                        currentBufferLength = 0;
                    }
                }
                buffer[currentBufferLength++] = receiveData[i];
            }
            parseData(buffer, currentBufferLength);

            // A chunk that completes no frame still yields a packet, with an empty list.
            packet = new GearPacket(listData);
            packet.setAddress(address);
            listData = new ArrayList<>();
        }

        return packet;
    }

    private void parseData(byte[] data, int currentBufferLength) {
        // The parameter shadows the field, so the loop uses the length as of entry, while each
        // exit path stores the pending length in this.currentBufferLength.
        int i = 0;
        while (i < currentBufferLength) {
            int start = findNextAAIndex(data, i, currentBufferLength);
            if (start >= 0) {
                //数据包不完整，移到缓存开头等待后续数据
                if (start + 2 >= currentBufferLength) {
                    Utils.translateArrayData(data, start, currentBufferLength);
                    this.currentBufferLength = currentBufferLength - start;
                    break;
                }
                // The byte after the pair is the payload length, so end is the checksum index:
                // with start 0 and length 4 the payload sits at 3..6, the checksum at 7, and 8
                // bytes must be buffered.
                int end = data[start + 2] & 0xFF;
                end += start + 3;
                if (end >= currentBufferLength) {
                    Utils.translateArrayData(data, start, currentBufferLength);
                    this.currentBufferLength = currentBufferLength - start;
                    break;
                }
                //校验和成功
                if (checkSum(data, start, end)) {
                    notifyGetPackage(data, start, end);
                    if (++end >= currentBufferLength) {
                        this.currentBufferLength = 0;
                        break;
                    } else {
                        i = end;
                    }
                } else {
                    notifyLostPackage();
                    // A bad checksum moves the search on by one byte, so a later AA AA pair, even
                    // one inside this frame, can still be found.
                    i++;
                }
            } else {
                break;
            }
        }
    }

    /**
     * 从指定的起始位置查找下一个AA的索引位置
     *
     * @param data          数据包
     * @param start         起始位置
     * @param lengthEndIndex 数组的真实长度，因为扩展可能超过其长度
     * @return 不是-1的话就代表找到了
     */
    private int findNextAAIndex(byte[] data, int start, int lengthEndIndex) {

        // count limits the lost-package log to one per call.
        int count = 0;
        int endIndex = lengthEndIndex - 1;
        while (start < endIndex) {

            if (data[start] == (byte) 0xAA && data[start + 1] == (byte) 0xAA) {
                return start;
            }

            if (count == 0) {
                count++;
                notifyLostPackage();
            }
            start++;
        }
        // With no pair found, a trailing lone AA is kept as the only buffered byte because it may
        // be the first half of a pair split across chunks; otherwise the buffer is emptied.
        if (start == endIndex) {
            if (AA == data[start]) {
                currentBufferLength = 1;
                data[0] = AA;
            } else {
                currentBufferLength = 0;
            }
        } else {
            currentBufferLength = 0;
        }
        return -1;

    }

    /**
     * 校验数据包的校验和（数据段求和后取反）
     */
    public boolean checkSum(byte buffer[], int indexStart, int indexEnd) {
        // Summing signed bytes gives the same low 8 bits as an unsigned sum, and the checksum is
        // that byte inverted: payload 02 50 sums to 0x52, so the checksum must be 0xAD.
        int sum = 0;
        for (int i = indexStart + 3; i < indexEnd; i++) {
            sum += buffer[i];
        }
        if (buffer[indexEnd] == ((byte) ~(byte) (sum & 0xFF))) {
            return true;
        } else {
            Log.e(TAG, "校验和问题：start" + indexStart + "   end:" + indexEnd + "------->" + Utils.bytes2String(buffer, 0, currentBufferLength));
            return false;
        }
    }

    /**
     * 获取字节数组
     */
    private byte[] getByteBuffer(int length) {
        return new byte[length];
    }

    /**
     * 丢包或校验失败时执行该方法
     */
    private void notifyLostPackage() {

        Log.d(TAG, "检查检验和失败");

    }

    /**
     * @param packageData   数据缓存
     * @param index1        start index
     * @param index2        real end index
     */
    private synchronized void notifyGetPackage(byte packageData[], int index1,
                                               int index2) {
        // The bound index2 - 1 leaves room for at least a code and one value byte before the
        // checksum at index2.
        for (int j = index1 + 3;
             j < index2 - 1;
        ) {
            GearEntity item = new GearEntity();
            while (j < index2 && packageData[j] == EXTENDE_CODE) {
                item.extended_code++;
                j++;
                Log.e(TAG, "有扩展码， 扩展吗+1");
            }
            if (j + 1 >= index2) {
                break;
            }
            item.code = packageData[j++];
            //单字节数据（版本信息0x52为多字节）
            if (item.code < 0x7F && item.code > 0 && item.code != GearEntity.VERSION_CODE) {
                item.value = new byte[1];
                item.value[0] = packageData[j];
                j++;
            }
            //多字节数据，下一字节为长度
            else {
                if (packageData[j] <= 0) {
                    Log.e(TAG, "=========>start:" + index1 + "    j:" + j + "    end:" + index2 + "   data:" + Utils.bytes2String(packageData, 0, index2));
                }
                int valueLength = packageData[j] & 0xFF;
                // A value that would reach the checksum index ends this frame's parsing; entities
                // already added are kept.
                if (valueLength < 0 || j + valueLength >= index2) {
                    break;
                }
                item.value = new byte[valueLength];
                for (int k = 0; k < valueLength; k++) {
                    item.value[k] = packageData[j + k + 1];
                }
                j += valueLength + 1;
            }
            listData.add(item);
        }
    }

    public void clearCache(String msg) {
        this.currentBufferLength = 0;
    }

    /**
     * Builds the checksum for an outgoing frame: bytes 3 to length-2 are the payload and the last
     * byte is the checksum slot. XOR with 0xFF is the inversion checkSum expects, so payload 02 50
     * gives 0xAD.
     */
    public byte getCheckSum(byte[] data) {
        int sum = 0;
        for (int i = 3; i < data.length - 1; i++) {
            sum += (data[i] & 0xFF);
        }
        return (byte) ((sum & 0xFF) ^ 0XFF);
    }

    /**
     * Two lowercase hex digits per byte, zero-padded: {0x0A, 0xFF} gives "0aff".
     */
    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return "";
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString().toLowerCase();
    }

    public void onEventAsync(GearPacket event) {

        for (int i = 0; i < event.list.size(); i++) {
            GearEntity item = event.list.get(i);
            switch (item.code) {
                //EEG脑电数值
                case GearEntity.RAW_DATA_CODE: {
                    // Two value bytes per sample, so an odd trailing byte is ignored: 5 bytes give
                    // 2 samples.
                    int[] eegData = new int[item.value.length / 2];
                    for (int k = 0; k < item.value.length / 2; k++) {
                        eegData[k] = Utils.bytes2Integer2(item.value[k * 2],
                                item.value[k * 2 + 1]);
                    }
                    notifyEeg(eegData);
                    break;
                }
                //噪声值
                case GearEntity.NOISE_CODE: {
                    notifyNoise(item.value[0] & 0xff);
                    break;
                }
                //版本信息
                case GearEntity.VERSION_CODE: {
                    byte[] value = item.value;
                    // The value is split by position: bytes 0-7 head, 8-11 temp and 12-15 mac as
                    // ASCII, 16-37 mcu as hex; later bytes are ignored and a shorter value leaves
                    // zeros.
                    byte[] head = new byte[8];
                    byte[] temp = new byte[4];
                    byte[] mac = new byte[4];
                    byte[] mcu = new byte[22];
                    for (int k = 0; k < value.length; k++) {
                        if (k < 8) {
                            head[k] = value[k];
                        } else if (k < 12) {
                            temp[k - 8] = value[k];
                        } else if (k < 16) {
                            mac[k - 12] = value[k];
                        } else if (k < 38) {
                            mcu[k - 16] = value[k];
                        }
                    }
                    try {
                        String headStr = new String(head, "US-ASCII");
                        String tempStr = new String(temp, "US-ASCII");
                        String macStr = new String(mac, "US-ASCII");
                        String mcuStr = Utils.bytesToHexString(mcu);
                        LogUtil.i(TAG, "version", headStr, tempStr, macStr, mcuStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    //发送开启脑波的指令
                    if(address.isEmpty()){
                        AndroidBle.getInstance().openEeg();
                    }else{
                        AndroidBluetooth.getInstance().openEeg(address);
                    }
                    break;
                }
                //原始脑波值
                case (byte) 0x82: {
                    Utils.bytes2Floats(item.value);
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * 直接解析byte数组数据包
     */
    public List<GearEntity> parseGearData(byte[] result) {
        // Parses one complete frame already in hand, with no sync search and no checksum check:
        // the payload runs from index 3 to before the last byte, with the same code rules as
        // notifyGetPackage.
        List<GearEntity> list = new ArrayList<>();

        for (int i = 3; i < result.length - 1; ) {

            int j = i;
            GearEntity item = new GearEntity();

            try {
                while (result[j] == EXTEND_CODE) {
                    item.extended_code++;
                    j++;
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Data parse error! " + e);
            }

            if (j + 1 >= result.length) {
                Log.e(TAG, "Data parse error! index " + j);
                break;
            }
            item.code = result[j++];
            if (item.code >= 0x7F || item.code <= 0 || item.code == GearEntity.VERSION_CODE) {
                item.value = new byte[result[j] & 0xFF];
                // A length byte that overruns the array returns the entities parsed so far.
                try {
                    for (int k = 0; k < (item.value.length); k++) {
                        item.value[k] = result[j + k + 1];
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "Data error!" , e);
                    return list;
                }
                // Skips the length byte and the value: a length byte at j = 5 holding 2 puts the
                // next code at 8.
                i = j + 1 + (result[j] & 0xFF);
            } else {
                item.value = new byte[1];
                item.value[0] = result[j];
                i = j + 1;
            }
            list.add(item);

        }

        return list;
    }

    /**
     * 添加数据解析监听
     *
     * @param onDataChangeListener 数据监听
     */
    public void addOnDataListener(OnDataListener onDataChangeListener) {
        // Null and duplicate listeners are ignored; the copy-on-write list lets notifications
        // iterate while listeners change.
        if (onDataChangeListener == null) return;
        if (!onDataListeners.contains(onDataChangeListener)) {
            onDataListeners.add(onDataChangeListener);
        }
    }

    /**
     * 移除数据解析监听
     *
     * @param onDataChangeListener 数据监听
     */
    public void removeOnDataListener(OnDataListener onDataChangeListener) {
        if (onDataChangeListener == null) return;
        if (onDataListeners.contains(onDataChangeListener)) {
            onDataListeners.remove(onDataChangeListener);
        }
    }

    /**
     * 返回eeg的噪声水平
     *
     * @param noise eeg的噪声值
     */
    private void notifyNoise(int noise) {
        for (OnDataListener item : onDataListeners) {
            if (item != null) {
                item.onSignalQuality(address, noise);
            }
        }

    }

    /**
     * 返回脑波数据监听到eeg数据
     *
     * @param eeg eeg脑波数据
     */
    private void notifyEeg(int eeg[]) {
        // Each listener gets the samples twice, through onEegData with the address and through
        // onEegdata without it.
        for (OnDataListener item : onDataListeners) {
            if (item != null) {
                item.onEegData(address, eeg);
                item.onEegdata(eeg);
            }
        }
    }

}
