/*
 * Builds command frames for a connected device and writes them through the shared static serial
 * link, which must be assigned before any method here runs. Most methods wrap a ControlType or
 * TestType, plus a SwitchType or a byte payload, in a SendControlOrder. They turn its hex string
 * into bytes and send it. A few methods assemble frames by hand as hex: aa aa 00 00, a length
 * byte, the body, and a check byte of 0xff minus the low byte of a seeded sum. openDatas chains
 * steps: it rebuilds the BATCH_CONTROL bit mask from the static flags, sends it through
 * openBatchControl, then sends the clock through startSysTime. Several senders block the calling
 * thread with 50 ms sleeps between frames.
 */
package com.es.es702lib.serial;

import android.util.Log;

import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.model.ClassType;
import com.es.es702lib.model.ControlType;
import com.es.es702lib.model.SendControlOrder;
import com.es.es702lib.model.SendOrder;
import com.es.es702lib.model.SwitchType;
import com.es.es702lib.model.TestType;
import com.es.es702lib.util.HexStringUtils;
import com.es.es702lib.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * All members are static, so BATCH_CONTROL, the flags and the serial link are shared by every
 * caller in the process.
 */
public class OrderSerialUtils {
    private static final String TAG = "ESAppOrder";
    /**
     * Thirty-two binary digits, most significant first, parsed by genBatchControl; openDatas
     * replaces it with a mask built from the flags.
     */
    private static String BATCH_CONTROL = "11111111111111110001010000001111";
    /**
     * Every sender dereferences this without a check, so calling any method before it is set
     * throws NullPointerException. The boolean that sendValue returns is read only in
     * sendFaTestCMD and sendFaSDTest.
     */
    public static Serial serial;

    /**
     * Generic form of the fixed senders below, which build their frame the same way with a
     * hard-coded ControlType and SwitchType.
     */
    public static void controlSwitch(ControlType type, SwitchType on) {
        SendControlOrder controlOrder = new SendControlOrder(type, on);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    /**
     * The EEG, gyro, SpO2, mic, filter, offline, temperature and battery senders each pair an open
     * that sends SWITCH_ON with a close that sends SWITCH_OFF on the same control.
     */
    public static void openEegData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.EEG_DATA, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeEegData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.EEG_DATA, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openEegAlgo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.EEG_ALGO, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeEegAlgo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.EEG_ALGO, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openGyroData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.GYRO_DATA, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeGyroData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.GYRO_DATA, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openGyroAlgo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.GYRO_ALGO, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeGyroAlgo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.GYRO_ALGO, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openSpo2Data() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HR_SPO2_DATA, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeSpo2Data() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HR_SPO2_DATA, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openSpo2Algo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HR_SPO2_ALGO, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeSpo2Algo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HR_SPO2_ALGO, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openSpo2Log() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HR_SPO2_LOG, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeSpo2Log() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HR_SPO2_LOG, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openMicData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.MIC_DATA, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeMicData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.MIC_DATA, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openMicAlgo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.MIC_ALGO, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeMicAlgo() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.MIC_ALGO, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openFirfilter() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.FIR_FILTER, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeFirfilter() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.FIR_FILTER, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openHPFilter() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HP_FILTER, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeHPFilter() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HP_FILTER, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openLPFilter() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.LP_FILTER, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeLPFilter() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.LP_FILTER, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openCalibrateModeSpo2() {
        // The calibrate, high and normal SpO2 modes all use the CALIBRATE_MODE_SPO2 control and
        // differ only in the SwitchType; closeCalibrateModeSpo2 sends SWITCH_OFF on that same
        // control.
        SendControlOrder controlOrder = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2, SwitchType.MODE_SPO2_CALI);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeCalibrateModeSpo2() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openHighModeSpo2() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2, SwitchType.MODE_SPO2_HIGH);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openNormalModeSpo2() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2, SwitchType.MODE_SPO2_NORMAL);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openOffline() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.OFFLINE_MODE, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void closeOffline() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.OFFLINE_MODE, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openGyroTempData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.GYRO_TEMP_DATA, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }
    public static void closeGyroTempData(){
        SendControlOrder controlOrder = new SendControlOrder(ControlType.GYRO_TEMP_DATA, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openBodyTempData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.BODY_TEMP_DATA, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }
    public static void closeBodyTempData(){
        SendControlOrder controlOrder = new SendControlOrder(ControlType.BODY_TEMP_DATA, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void openBatteryData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.BATTERY_VAL_DATA, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }
    public static void closeBatteryData() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.BATTERY_VAL_DATA, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void inquireDeviceState() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.INQUIRE_DEVICE_STATE, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    /**
     * Sends only the SYS_TIME control with SWITCH_ON and no timestamp; startSysTime is the path
     * that carries a clock value.
     */
    public static void sysDeviceTime() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.SYS_TIME, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void deviceUpdate() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.UPDATA_FIRMWARE, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void getDeviceSoftVersion() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    /**
     * Sends the identical RECORD_REPORT frame three times, 50 ms apart, blocking the caller for
     * about 100 ms. An interrupt during a sleep is printed and cleared, and the next send still
     * happens.
     */
    public static void startRecord() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.RECORD_REPORT, SwitchType.SWITCH_ON);
        serial.sendValue(HexStringUtils.hexStringToBytes(controlOrder.generateString()), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serial.sendValue(HexStringUtils.hexStringToBytes(controlOrder.generateString()), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serial.sendValue(HexStringUtils.hexStringToBytes(controlOrder.generateString()), true);
    }

    /**
     * Same three-send pattern as startRecord, with SWITCH_OFF.
     */
    public static void stopRecord() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.RECORD_REPORT, SwitchType.SWITCH_OFF);
        serial.sendValue(HexStringUtils.hexStringToBytes(controlOrder.generateString()), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serial.sendValue(HexStringUtils.hexStringToBytes(controlOrder.generateString()), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serial.sendValue(HexStringUtils.hexStringToBytes(controlOrder.generateString()), true);
    }
    /**
     * Toggles the UPDATE_REPORT control; sendSysReportOrder is separate and writes a raw byte
     * instead.
     */
    public static void startSys() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.UPDATE_REPORT, SwitchType.SWITCH_ON);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void stopSys() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.UPDATE_REPORT, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void sendSysReportOrder () {
        // sync with device offline data
        AndroidBle.enterSyncOfflineReportMode();
        // Unlike the other commands, this is a single raw byte, with no aa aa header, length or
        // check byte.
        byte[] order = new byte[1];
        order[0] = 0x43;
        serial.sendValue(order, true);
    }
    public static void getDeviceSN() {
        // Querying uses INQUIRE_DEVICE_SN_MSG with SWITCH_OFF; setDeviceSN uses the same control
        // with the number as its payload.
        SendControlOrder controlOrder = new SendControlOrder(ControlType.INQUIRE_DEVICE_SN_MSG, SwitchType.SWITCH_OFF);
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    public static void setDeviceSN(String sn) {
        // getBytes uses the platform default charset, so the payload length is the encoded byte
        // count rather than the character count; a null sn throws NullPointerException.
        SendControlOrder controlOrder = new SendControlOrder(ControlType.INQUIRE_DEVICE_SN_MSG, sn.getBytes());
        byte[] orders = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(orders, true);
    }

    /**
     * Within this class, bEeg, bBody, bHeart, bNotch50 and bNotch60 are read only in openDatas.
     * Changing them sends nothing until openDatas runs again. A true value writes zero bits for
     * each of these five flags.
     */
    public static boolean bEeg = true;
    public static boolean bBody = true;
    public static boolean bHeart = true;
    public static boolean bNotch50 = true;
    public static boolean bNotch60 = false;
    public static boolean bHighSpo2 = false;
    /**
     * Puts AndroidBle into its open EEG mode first, then rebuilds and sends the batch mask, then
     * sends the time.
     */
    public static void openDatas() {
        AndroidBle.enterOpenEEGMode();
        List<SendControlOrder> orders = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SendControlOrder sendOrder = orders.get(i);
            String orderValue = sendOrder.generateString();
            byte[] value = HexStringUtils.hexStringToBytes(orderValue);
            serial.sendValue(value, true);
        }
        
        // Builds the mask most significant digit first: bit 26 from bNotch60, bit 15 from
        // bNotch50, bits 9-8 from bHeart, bits 7-6 from bBody and bits 5-4 from bEeg, with fixed
        // digits around them. With the default flags the result is
        // 11111111111111110001000000001111, which is 0xFFFF100F.
        String s = "11111";
        if (bNotch60) {
            s += "0";
        } else {
            s += "1";
        }
        s += "1111111111";
        if(!bNotch50){
            s +="1";
        }else {
            s +="0";
        }
        s +="00100";
        if(bHeart){
            s +="00";
        }else{
            s +="11";
        }
        if(bBody){
            s +="00";
        }else{
            s +="11";
        }
        if(!bEeg){
            s +="11";
        }else{
            s +="00";
        }
        s +="1111";
        // Stored in the shared field, so later openBatchControl calls resend this mask until
        // openDatas runs again.
        BATCH_CONTROL = s;
        Log.i(TAG, "BATCH_CONTROL "+BATCH_CONTROL);
        // An interrupt in the first sleep skips both the mask and the time; an interrupt in the
        // second sends the mask but not the time.
        try {
            Thread.sleep(50);

            openBatchControl();
            Thread.sleep(50);
            startSysTime();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the same HR_SPO2_ALGO off frame as closeSpo2Algo.
     */
    public static void turnOffSpo2() {
        SendControlOrder controlOrder = new SendControlOrder(ControlType.HR_SPO2_ALGO, SwitchType.SWITCH_OFF);
        byte order[] = HexStringUtils.hexStringToBytes(controlOrder.generateString());
        serial.sendValue(order, true);
    }
    /**
     * Sends local seconds as four little-endian bytes; IntToByte keeps only the low 32 bits.
     */
    private static void startSysTime() {
        // For a syncTime of 0x12345678 the payload is 78 56 34 12, and generateString gives the
        // check byte 0xB3 (0x38+0x78+0x56+0x34+0x12 = 0x14C, 0xff-0x4C).
        long syncTime = getTime() / 1000;
        byte[] os = IntToByte(syncTime);
        byte[] orders = HexStringUtils.hexStringToBytes(generateString(os));
        serial.sendValue(orders, true);
    }

    /**
     * Returns the current epoch milliseconds plus the raw zone offset. utcTimestamp0 is roughly
     * now minus ZONE_OFFSET, so the difference is the offset plus the few ms between creating the
     * Calendar and the Date.
     */
    private static long getTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        // ZONE_OFFSET excludes DST_OFFSET, so daylight saving time is not part of the shift.
        calendar.add(Calendar.MILLISECOND,  -calendar.get(Calendar.ZONE_OFFSET));
        long utcTimestamp0 = calendar.getTimeInMillis();
        long utcTimestampLocal = date.getTime();
        // The difference goes to float hours and back to ms; a UTC+8 zone gives about 28,800,000.
        // At that size float spacing is 2, so a few ms can be lost, and a zone west of UTC shifts
        // backwards.
        long offsetUtc0Time = (long)((float)(utcTimestampLocal - utcTimestamp0) / (60*60*1000) * 1000 * (60*60));
        utcTimestampLocal += offsetUtc0Time;
        return utcTimestampLocal;
    }

    /**
     * Timestamp frame: aa aa 00 00, length 7 (class, control, the 0x04 count and four data bytes),
     * then the data and the check byte.
     */
    private static String generateString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // The seed 0x38 is fixed and only the data bytes are added at runtime; the header and
        // length bytes are not summed here.
        int sum = 0x38;
        int length = data.length;
        for (int i = 0; i < length; i++) {
            sum = sum + (data[i] & 0xff);
        }
        sb.append(SendOrder.formatToHexStr(0xaa)).
                append(SendOrder.formatToHexStr(0xaa)).
                append(SendOrder.formatToHexStr(0x0)).
                append(SendOrder.formatToHexStr(0x0)).
                append(SendOrder.formatToHexStr(0x7)).
                append(SendOrder.formatToHexStr(ClassType.CONTROL_DATA.getValue())).
                append(SendOrder.formatToHexStr(ControlType.SYS_TIME.getValue())).
                append(SendOrder.formatToHexStr(0x04));
                for (int i = 0; i < length; i++) {
                    sb.append(SendOrder.formatToHexStr(data[i] & 0xff));
                }
                sb.append(SendOrder.formatToHexStr(0xff - (sum & 0xff)));
        return sb.toString();
    }

    /**
     * Sends four software-version queries and then six self-tests in list order, sleeping 50 ms
     * before each of the ten frames, about 500 ms on the calling thread.
     */
    public static void sendFaTestCMD(){
        List<SendControlOrder> orders = new ArrayList<>();
        orders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG, SwitchType.SWITCH_ON));

        orders.add(new SendControlOrder(TestType.EEG_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.GYRO_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.HR_SPO2_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.MIC_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.BODY_TEMP_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.SD_CARD_READ_WRITE_TEST, SwitchType.SWITCH_ON));
        for (SendControlOrder controlOrder :
                orders) {
            // The sleep and the send share one try, so an interrupt skips this frame's send and
            // the loop moves on to the next order.
            try {
                Thread.sleep(50);
                String order = controlOrder.generateString();
                boolean b = serial.sendValue(HexStringUtils.hexStringToBytes(order), true);
                Log.d(TAG, "sendFaTestCMD: "+order+"; sent: "+b);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends only the SD card test, with no delay, and logs the boolean that sendValue returns.
     */
    public static void sendFaSDTest(){
        SendControlOrder onOrder = new SendControlOrder(TestType.SD_CARD_READ_WRITE_TEST, SwitchType.SWITCH_ON);
        String order = onOrder.generateString();
        boolean b = serial.sendValue(HexStringUtils.hexStringToBytes(order), true);
        Log.d(TAG, "sendFaSDTest: "+order+"; sent: "+b);
    }
    /**
     * batch must be a string of 0s and 1s, with the first character as the most significant bit.
     * Any other character makes Long.valueOf throw NumberFormatException. Only the low 32 bits are
     * sent, least significant byte first.
     */
    private static String genBatchControl(String batch) {
        StringBuilder sb = new StringBuilder();
        // The default mask 0xFFFF100F becomes bytes 0F 10 FF FF; a value needing more than 63 bits
        // does not fit a long and also throws NumberFormatException.
        long d = Long.valueOf(batch, 2);
        byte[] data = IntToByte(d);
        // For 0F 10 FF FF the sum is 0x47+0x0F+0x10+0xFF+0xFF = 0x264, so the check byte is
        // 0xff-0x64 = 0x9B. The trailing zero byte adds nothing.
        int sum = 0x47;
        int length = data.length;
        for (int i = 0; i < length; i++) {
            sum = sum + (data[i] & 0xff);
        }
        // Length 8 counts class, control, the 0x05 count, four data bytes and the trailing zero;
        // 0x05 is those four data bytes plus the zero.
        sb.append(SendOrder.formatToHexStr(0xaa)).
                append(SendOrder.formatToHexStr(0xaa)).
                append(SendOrder.formatToHexStr(0x0)).
                append(SendOrder.formatToHexStr(0x0)).
                append(SendOrder.formatToHexStr(0x8)).
                append(SendOrder.formatToHexStr(ClassType.CONTROL_SWITCH.getValue())).
                append(SendOrder.formatToHexStr(ControlType.BATCH_CONTROL.getValue())).
                append(SendOrder.formatToHexStr(0x5));

                for (int i = 0; i < length; i++) {
                    sb.append(SendOrder.formatToHexStr(data[i] & 0xff));
                }

                sb.append(SendOrder.formatToHexStr(0x0));
                sb.append(SendOrder.formatToHexStr(0xff - (sum & 0xff)));
        return sb.toString();
    }

    /**
     * The length byte assumes ip has exactly four entries (2+4 bytes) and that the port block is
     * 4 bytes. Logging ip[3] throws if fewer than four are given. The frame length must fit in
     * one byte.
     */
    public static void setRouterParam(String ssid, String pass,String url, int[] ip, int port){
        LogUtil.i(TAG, "setRouterParam "+ssid+" "+pass+" "+url+" "+ip[3]+" "+port);
        getStringCmd(0xC0,ssid);
        // The body is passCmd, urlCmd, ipCmd and portCmd, concatenated in that order.
        String passCmd = getStringCmd(0xC1,pass);
        String urlCmd = getStringCmd(0xC2,url);
        String ipCmd = getIntsCmd(0xC3,ip);
        // The port goes low byte first: 8080 gives 0x90 and then 0x1F.
        String portCmd = getIntsCmd(0xC4,new int[]{port%256,port/256});
        StringBuilder sb = new StringBuilder();
        String command = passCmd+ urlCmd+ ipCmd+ portCmd;
        byte[] bytes = HexStringUtils.hexStringToBytes(command);
        // The length byte counts the pass and url blocks, the 0x23 byte, a 6-byte ip block and the
        // 4-byte port block. Pass "ab" with a 10-byte url gives 4+1+12+6+4 = 27 (0x1B).
        sb.append(SendOrder.formatToHexStr(0xaa)).
                append(SendOrder.formatToHexStr(0xaa)).
                append(SendOrder.formatToHexStr(0x0)).
                append(SendOrder.formatToHexStr(0x0)).
                append(SendOrder.formatToHexStr(passCmd.length()/2 + 1 + urlCmd.length()/2 + 6 + 4)).
                append(SendOrder.formatToHexStr(0x23)).
                append(command);
        // The checksum covers 0x23 and every body byte, but not the header or the length byte.
        int sum = 0x23;
        int leng = bytes.length;
        for (int i = 0; i < leng; i++) {
            sum += (bytes[i] & 0xff);
        }
        sb.append(SendOrder.formatToHexStr(0xff - (sum & 0xff)));
        String s = sb.toString();
        LogUtil.i(TAG, "builder "+s);
        serial.sendValue(HexStringUtils.hexStringToBytes(s),true);
    }

    /**
     * Encodes a command id, the byte length of the string and its bytes as hex.
     */
    private static String getStringCmd(int command, String s){
        // getBytes uses the platform default charset, and the length field is the encoded byte
        // count, so "ab" with id 0xC1 yields C1 02 61 62.
        byte[] bytes = s.getBytes();
        return SendOrder.formatToHexStr(command)+SendOrder.formatToHexStr(bytes.length) + HexStringUtils.bytesToHexString(bytes);
    }

    /**
     * Encodes a command id, the number of values and each value as one hex byte.
     */
    private static String getIntsCmd(int command,int[] bytes){
        // Each int goes through formatToHexStr as one field, so {1,2,3,4} with id 0xC3 yields C3
        // 04 01 02 03 04.
        String commandHead = SendOrder.formatToHexStr(command)+SendOrder.formatToHexStr(bytes.length);
        for (int ip :
                bytes) {
            commandHead = commandHead + SendOrder.formatToHexStr(ip);
        }
        return commandHead;
    }

    /**
     * Sends whatever BATCH_CONTROL holds: the initial mask until openDatas replaces it.
     */
    public static void openBatchControl(){
        String batchControl = genBatchControl(BATCH_CONTROL);
        byte[] bytes = HexStringUtils.hexStringToBytes(batchControl);
        serial.sendValue(bytes,true);
    }

    /**
     * setNotch60 and setNotch50 differ only in SWITCH_ON versus SWITCH_OFF on the UPDATE_NOTCH
     * control; neither changes the bNotch flags or BATCH_CONTROL.
     */
    public static void setNotch60() {
        SendControlOrder onOrder = new SendControlOrder(ControlType.UPDATE_NOTCH, SwitchType.SWITCH_ON);
        String order = onOrder.generateString();
        serial.sendValue(HexStringUtils.hexStringToBytes(order), true);
    }
    public static void setNotch50() {
        SendControlOrder onOrder = new SendControlOrder(ControlType.UPDATE_NOTCH, SwitchType.SWITCH_OFF);
        String order = onOrder.generateString();
        serial.sendValue(HexStringUtils.hexStringToBytes(order), true);
    }

    public static void getEncryptId() {
        SendControlOrder onOrder = new SendControlOrder(ControlType.QUERY_ENCRYPT_ID, SwitchType.SWITCH_ON);
        String order = onOrder.generateString();
        serial.sendValue(HexStringUtils.hexStringToBytes(order), true);
    }

    public static void sendEncryptId(String encryptId) {
        // getBytes uses the platform default charset; a null encryptId throws
        // NullPointerException.
        SendControlOrder onOrder = new SendControlOrder(ControlType.SEND_ENCRYPT_ID, encryptId.getBytes());
        String order = onOrder.generateString();
        serial.sendValue(HexStringUtils.hexStringToBytes(order), true);
    }
    /**
     * Writes the low four bytes of the value, least significant byte first.
     */
    private static byte[] IntToByte(long num) {
        byte[] b = new byte[4];
        b[0] = (byte) (num & 0xFF);
        // The shifts are arithmetic on a long, but masking with 0xFF keeps each byte exact. For
        // example, -1 gives FF FF FF FF, and bits above 31 are dropped.
        b[1] = (byte) ((num >> 8) & 0xFF);
        b[2] = (byte) ((num >> 16) & 0xFF);
        b[3] = (byte) ((num >> 24) & 0xFF);
        return b;
    }
}
