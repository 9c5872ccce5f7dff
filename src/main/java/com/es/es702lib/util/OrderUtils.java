/*
 * Turns device commands into framed byte sequences and hands them to the AndroidBle singleton.
 * Most methods build a SendControlOrder from a ControlType (or TestType) and a SwitchType or byte
 * payload, render it as a hex string, convert that to bytes and call sendValue with true. Three
 * frames are assembled by hand instead: the time sync, the batch-control bitmask and the router
 * parameters. Each of those starts AA AA 00 00 with a length byte and ends with a checksum of 0xFF
 * minus the low byte of a seeded sum. openDatas ties them together: it builds the bitmask from the
 * public static flags, stores it in BATCH_CONTROL, then sends the mask, a run of queries and the
 * time, pausing 50 ms before each.
 */
package com.es.es702lib.util;

import android.util.Log;

import com.es.es702lib.baseble.AndroidBle;
import com.es.es702lib.model.BatchOrder;
import com.es.es702lib.model.ClassType;
import com.es.es702lib.model.ControlType;
import com.es.es702lib.model.SendControlOrder;
import com.es.es702lib.model.SendOrder;
import com.es.es702lib.model.SwitchType;
import com.es.es702lib.model.TestType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderUtils {
    private static final String TAG="ESAppOrder";

    /**
     * Generic form of the three steps the single-frame methods below repeat with fixed arguments,
     * so any ControlType/SwitchType pair can be sent without a dedicated method. The boolean that
     * sendValue returns is dropped here, as in the named wrappers; only the two FA test senders
     * keep and log it.
     */
    public static void controlSwitch(ControlType type, SwitchType switchType) {
        SendControlOrder order = new SendControlOrder(type, switchType);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    /**
     * Most methods from here through closeBatteryData come in open/close pairs that differ only in
     * the ControlType, with SWITCH_ON to enable and SWITCH_OFF to disable. Each sends one frame at
     * once and does not wait; these single switches are separate from the batch mask that
     * openDatas sends.
     */
    public static void openEegData() {
        SendControlOrder order = new SendControlOrder(ControlType.EEG_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeEegData() {
        SendControlOrder order = new SendControlOrder(ControlType.EEG_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openPressureData() {
        SendControlOrder order = new SendControlOrder(ControlType.PRESSURE_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closePressureData() {
        SendControlOrder order = new SendControlOrder(ControlType.PRESSURE_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openThermalData() {
        SendControlOrder order = new SendControlOrder(ControlType.THERMAL_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeThermalData() {
        SendControlOrder order = new SendControlOrder(ControlType.THERMAL_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openEegAlgo() {
        SendControlOrder order = new SendControlOrder(ControlType.EEG_ALGO,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeEegAlgo() {
        SendControlOrder order = new SendControlOrder(ControlType.EEG_ALGO,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openGyroData() {
        SendControlOrder order = new SendControlOrder(ControlType.GYRO_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeGyroData() {
        SendControlOrder order = new SendControlOrder(ControlType.GYRO_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openGyroAlgo() {
        SendControlOrder order = new SendControlOrder(ControlType.GYRO_ALGO,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeGyroAlgo() {
        SendControlOrder order = new SendControlOrder(ControlType.GYRO_ALGO,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * Sends SPO2_COEFS with SWITCH_ON through generateString, with no coefficient values passed
     * in. openDatas queues this same frame among its startup queries, and SetSpo2ABC sends the
     * coefficient form of this control.
     */
    public static void openSpo2Parameter() {
        SendControlOrder order = new SendControlOrder(ControlType.SPO2_COEFS,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void openSpo2Data() {
        SendControlOrder order = new SendControlOrder(ControlType.HR_SPO2_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeSpo2Data() {
        SendControlOrder order = new SendControlOrder(ControlType.HR_SPO2_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openSpo2Algo() {
        SendControlOrder order = new SendControlOrder(ControlType.HR_SPO2_ALGO,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeSpo2Algo() {
        SendControlOrder order = new SendControlOrder(ControlType.HR_SPO2_ALGO,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openSpo2Log() {
        SendControlOrder order = new SendControlOrder(ControlType.HR_SPO2_LOG,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeSpo2Log() {
        SendControlOrder order = new SendControlOrder(ControlType.HR_SPO2_LOG,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openMicData() {
        SendControlOrder order = new SendControlOrder(ControlType.MIC_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeMicData() {
        SendControlOrder order = new SendControlOrder(ControlType.MIC_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }


    public static void openMicAlgo() {
        SendControlOrder order = new SendControlOrder(ControlType.MIC_ALGO,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeMicAlgo() {
        SendControlOrder order = new SendControlOrder(ControlType.MIC_ALGO,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    /**
     * openDatas sets the batch mask's FIR_FILTER field from bNotch50; this method and
     * closeFirfilter leave that flag as it is.
     */
    public static void openFirfilter() {
        SendControlOrder order = new SendControlOrder(ControlType.FIR_FILTER,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeFirfilter() {
        SendControlOrder order = new SendControlOrder(ControlType.FIR_FILTER,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openHPFilter() {
        SendControlOrder order = new SendControlOrder(ControlType.HP_FILTER,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeHPFilter() {
        SendControlOrder order = new SendControlOrder(ControlType.HP_FILTER,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void openLPFilter() {
        SendControlOrder order = new SendControlOrder(ControlType.LP_FILTER,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeLPFilter() {
        SendControlOrder order = new SendControlOrder(ControlType.LP_FILTER,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * CALIBRATE_MODE_SPO2 is the one control here sent with mode values rather than plain on/off:
     * this method and the next three pick MODE_SPO2_CALI, SWITCH_OFF, MODE_SPO2_HIGH or
     * MODE_SPO2_NORMAL for it. openDatas sends MODE_SPO2_HIGH only when bHighSpo2 is set.
     */
    public static void openCalibrateModeSpo2() {
        SendControlOrder order = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.MODE_SPO2_CALI);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void closeCalibrateModeSpo2() {
        SendControlOrder order = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void openHighModeSpo2() {
        SendControlOrder order = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.MODE_SPO2_HIGH);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void openNormalModeSpo2() {
        SendControlOrder order = new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.MODE_SPO2_NORMAL);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void openOffline() {
        SendControlOrder order = new SendControlOrder(ControlType.OFFLINE_MODE,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void closeOffline() {
        SendControlOrder order = new SendControlOrder(ControlType.OFFLINE_MODE,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void openGyroTempData() {
        SendControlOrder order = new SendControlOrder(ControlType.GYRO_TEMP_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void closeGyroTempData() {
        SendControlOrder order = new SendControlOrder(ControlType.GYRO_TEMP_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void openBodyTempData() {
        SendControlOrder order = new SendControlOrder(ControlType.BODY_TEMP_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void closeBodyTempData() {
        SendControlOrder order = new SendControlOrder(ControlType.BODY_TEMP_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * openDatas always sets BATTERY_VAL_DATA, BODY_TEMP_DATA and GYRO_TEMP_DATA in its batch mask,
     * whatever the flags say; the open/close methods for those three send a separate single frame.
     */
    public static void openBatteryData() {
        SendControlOrder order = new SendControlOrder(ControlType.BATTERY_VAL_DATA,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    public static void closeBatteryData() {
        SendControlOrder order = new SendControlOrder(ControlType.BATTERY_VAL_DATA,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    /**
     * Queries use SWITCH_ON as the switch value, as getDeviceSoftVersion and the queries in
     * openDatas do; getDeviceSN sends SWITCH_OFF instead.
     */
    public static void inquireDeviceState() {
        SendControlOrder order = new SendControlOrder(ControlType.INQUIRE_DEVICE_STATE,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    /**
     * Sends SYS_TIME with SWITCH_ON and no timestamp; startSysTime sends a hand-built SYS_TIME
     * frame that carries the local time in seconds.
     */
    public static void sysDeviceTime() {
        SendControlOrder order = new SendControlOrder(ControlType.SYS_TIME,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void deviceUpdate() {
        SendControlOrder order = new SendControlOrder(ControlType.UPDATA_FIRMWARE,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void getDeviceSoftVersion() {
        SendControlOrder order = new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * Builds the frame once and sends it three times with 50 ms pauses between, so the calling
     * thread blocks for at least 100 ms. An interrupt during either pause only prints a stack
     * trace, and the remaining sends still go out.
     */
    public static void startRecord() {
        SendControlOrder order = new SendControlOrder(ControlType.RECORD_REPORT,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * Same triple send as startRecord, with SWITCH_OFF for RECORD_REPORT.
     */
    public static void stopRecord() {
        SendControlOrder order = new SendControlOrder(ControlType.RECORD_REPORT,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * startSys and stopSys send UPDATE_REPORT once each, without the repetition startRecord uses.
     */
    public static void startSys() {
        SendControlOrder order = new SendControlOrder(ControlType.UPDATE_REPORT,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void stopSys() {
        SendControlOrder order = new SendControlOrder(ControlType.UPDATE_REPORT,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }

    /**
     * The mode switch on AndroidBle happens before the send, so AndroidBle is already in that mode
     * when the byte goes out. The byte is sent raw, with no AA AA header, length or checksum.
     */
    public static void sendSysReportOrder() {
        AndroidBle.enterSyncOfflineReportMode();
        byte[] bytes = new byte[1];
        bytes[0] = 0x43;
        AndroidBle.getInstance().sendValue(bytes, true);
    }
    /**
     * Reads the serial with SWITCH_OFF as its switch value, while setDeviceSN sends the same
     * control type with the serial's bytes as payload.
     */
    public static void getDeviceSN(){
        SendControlOrder order = new SendControlOrder(ControlType.INQUIRE_DEVICE_SN_MSG,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void setDeviceSN(String sn){
        // getBytes() uses the platform default charset, UTF-8 on Android, so a non-ASCII character
        // adds more than one byte; a null sn throws NullPointerException here before anything is
        // sent.
        SendControlOrder order = new SendControlOrder(ControlType.INQUIRE_DEVICE_SN_MSG,sn.getBytes());
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * Puts AndroidBle into its open-EEG mode first, then sends in fixed order: the batch mask, the
     * queued queries, and the time. A 50 ms sleep precedes each send, six in all or seven when
     * bHighSpo2 adds a fifth order, so the call blocks for at least 300 or 350 ms. Because one try
     * wraps the whole run, an interrupt in any pause skips every send after it.
     */
    public static void openDatas(){
        AndroidBle.enterOpenEEGMode();
        List<SendControlOrder> orders=new ArrayList<>();
        orders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_HW_MSG,SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(ControlType.INQUIRE_SPO2_SW_MSG, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(ControlType.SPO2_COEFS, SwitchType.SWITCH_ON));
        // bHighSpo2 defaults to false, so by default the list holds four orders.
        if(bHighSpo2){
            orders.add(new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2, SwitchType.MODE_SPO2_HIGH));
        }
        BatchOrder batchOrder=new BatchOrder();
        // bHeart sets both HR_SPO2 fields, bBody both GYRO fields, bEeg both EEG fields, bNotch50
        // feeds FIR_FILTER and bNotch60 feeds NOTCH_60HZ_FILTER. With the default flags every
        // field set here is true except NOTCH_60HZ_FILTER.
        batchOrder.PRESS_FLOW_DATA=bPressure;
        batchOrder.THER_FLOW_DATA=bThermal;
        batchOrder.NOTCH_60HZ_FILTER=bNotch60;
        batchOrder.BATTERY_VAL_DATA=true;
        batchOrder.FIR_FILTER=bNotch50;
        batchOrder.HR_SPO2_ALGO=bHeart;
        batchOrder.HR_SPO2_DATA=bHeart;
        batchOrder.GYRO_ALGO=bBody;
        batchOrder.GYRO_DATA=bBody;
        batchOrder.EEG_ALGO= bEeg;
        batchOrder.EEG_DATA= bEeg;
        batchOrder.BODY_TEMP_DATA=true;
        batchOrder.GYRO_TEMP_DATA=true;
        // Overwrites BATCH_CONTROL, so this mask replaces the initial one for every later
        // openBatchControl call too. genBatchControl parses the string in base 2, so getValue must
        // yield only '0' and '1' digits.
        BATCH_CONTROL=batchOrder.getValue();
        Log.i(TAG,"BATCH_CONTROL "+BATCH_CONTROL);
        try {
            Thread.sleep(50);
            // The mask goes out before the queries and the time frame.
            openBatchControl();
            for (int i=0;i<orders.size();i++){
                Thread.sleep(50);
                String value = orders.get(i).generateString();
                AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
            }
            Thread.sleep(50);
            // The time frame goes last, after the final 50 ms pause.
            startSysTime();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.i(TAG,"BATCH_CONTROL==="+e.toString());
        }
    }

    /**
     * Sends the same frame as closeSpo2Algo: HR_SPO2_ALGO with SWITCH_OFF.
     */
    public static void turnOffSpo2() {
        SendControlOrder order = new SendControlOrder(ControlType.HR_SPO2_ALGO,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * getTime already includes the zone offset, so dividing by 1000 gives local time in whole
     * seconds, not UTC seconds. intToByte keeps the low 32 bits, least significant byte first, and
     * generateString wraps them in the SYS_TIME frame before the hex is turned back into bytes for
     * sending.
     */
    private static void startSysTime(){
        long value=getTime()/1000;
        byte[] bytes = intToByte(value);
        String str = generateString(bytes);
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(str), true);
    }
    /**
     * Splits a value into four bytes, least significant first; bits above 31 are dropped. For
     * 0x12345678 the array is {0x78, 0x56, 0x34, 0x12}. Each shift is masked with 0xFF, so a
     * negative value still gives its two's-complement low bytes.
     */
    private static byte[] intToByte(long i) {
        byte addInfo1 = (byte) (i & 0xFF);
        byte addInfo2 = (byte) (i >> 8 & 0xFF);
        byte addInfo3 = (byte) (i >> 16 & 0xFF);
        byte addInfo4 = (byte) (i >> 24 & 0xFF);
        return new byte[]{addInfo1, addInfo2, addInfo3, addInfo4};
    }
    //当前时间加上时区偏移（毫秒）
    private static long getTime(){
        // Shifts the current epoch time into local wall-clock milliseconds. Subtracting
        // ZONE_OFFSET and DST_OFFSET from a Calendar and diffing that against now leaves the
        // zone's current offset, plus the few milliseconds between the two reads. That offset is
        // passed through float hours and added back. In UTC+8 the offset is about 28,800,000 ms,
        // offsetHours is 8.0, and 28,800,000 ms are added. In UTC+5:30 it is 5.5 hours, or
        // 19,800,000 ms. Under daylight saving time its hour is added too.
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.add(Calendar.MILLISECOND, -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
        long time1=calendar.getTimeInMillis();
        long time2=now.getTime();
        long offset1=time2-time1;
        float offsetHours=offset1/(60*60*1000.0f);//多少个小时
        return time2+(long) (offsetHours*1000*3600);//返回毫秒
    }
    /**
     * Builds the time-sync frame: AA AA 00 00, length 07, the CONTROL_DATA class, SYS_TIME,
     * payload length 04, the four content bytes, then the checksum. The 07 and 04 are fixed, so
     * content must be exactly four bytes, as intToByte returns.
     */
    private static String generateString(byte[] content){
        // The sum is seeded with 0x38 and only the payload bytes are added at run time; the header
        // bytes are never summed here. For content 78 56 34 12, 0x38+0x78+0x56+0x34+0x12 is 0x14C,
        // its low byte 0x4C, and the checksum 0xFF-0x4C = 0xB3.
        int check_sum=0x38;
        for (int i=0;i<content.length;i++ ){
            // & 0xff turns each signed byte into 0..255 before adding, so a byte 0xF0 adds 240,
            // not -16.
            check_sum+=(content[i]&0xff);
        }
        StringBuilder builder=new StringBuilder();
        builder.append(SendOrder.formatToHexStr(0xAA));
        builder.append(SendOrder.formatToHexStr(0xAA));
        builder.append(SendOrder.formatToHexStr(0));
        builder.append(SendOrder.formatToHexStr(0));
        builder.append(SendOrder.formatToHexStr(0x07));
        builder.append(SendOrder.formatToHexStr(ClassType.CONTROL_DATA.getValue()));
        builder.append(SendOrder.formatToHexStr(ControlType.SYS_TIME.getValue()));
        builder.append(SendOrder.formatToHexStr(0x04));
        for (int i=0;i<content.length;i++ ){
            builder.append(SendOrder.formatToHexStr(content[i]&0xff));
        }
        builder.append(SendOrder.formatToHexStr(0xFF-(check_sum&0xFF)));
        return builder.toString();
    }
    //FA测试
    public static void sendFaTestCMD(){
        // Sends a version query and then six test requests in the order listed, each after a 50 ms
        // pause, so the call blocks for at least 350 ms. Each sendValue result is logged with its
        // hex frame; an interrupt skips only the current order, and the loop goes on with the
        // next.
        List<SendControlOrder> orders=new ArrayList<>();
        orders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.EEG_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.GYRO_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.HR_SPO2_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.MIC_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.BODY_TEMP_TEST, SwitchType.SWITCH_ON));
        orders.add(new SendControlOrder(TestType.SD_CARD_READ_WRITE_TEST, SwitchType.SWITCH_ON));
        for (SendControlOrder order:orders) {
            try {
                Thread.sleep(50);
                String value = order.generateString();
                boolean sendValue = AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
                Log.d(TAG, "sendFaTestCMD: "+value+"; sent: "+sendValue);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends just the SD card read/write test, the last frame of sendFaTestCMD, once and without a
     * pause.
     */
    public static void sendFaSDTest(){
        SendControlOrder order = new SendControlOrder(TestType.SD_CARD_READ_WRITE_TEST, SwitchType.SWITCH_ON);
        String value = order.generateString();
        boolean sendValue = AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
        Log.d(TAG, "sendFaSDTest: "+value+"; sent: "+sendValue);
    }
    //需要主动上传的控制信息（二进制位串）
    private static String BATCH_CONTROL="11111111111111110001010000001111";
    /**
     * content is parsed as base 2, so it may hold only '0' and '1' and must fit a positive long,
     * or Long.valueOf throws NumberFormatException. Only its low 32 bits reach the frame. The
     * initial BATCH_CONTROL value is 0xFFFF140F and goes out as 0F 14 FF FF.
     */
    private static String genBatchControl(String content){
        StringBuilder builder=new StringBuilder();
        long i0=Long.valueOf(content,2);//Integer会溢出，使用这个
        byte[] bytes = intToByte(i0);
        builder.append(SendOrder.formatToHexStr(0xAA));
        builder.append(SendOrder.formatToHexStr(0xAA));
        builder.append(SendOrder.formatToHexStr(0));
        builder.append(SendOrder.formatToHexStr(0));
        // The 08 and the 05 below are each one more than the 07 and 04 of the time frame in
        // generateString, matching the extra trailing 00 this payload carries after the four mask
        // bytes.
        builder.append(SendOrder.formatToHexStr(0x08));
        builder.append(SendOrder.formatToHexStr(ClassType.CONTROL_SWITCH.getValue()));
        builder.append(SendOrder.formatToHexStr(ControlType.BATCH_CONTROL.getValue()));
        builder.append(SendOrder.formatToHexStr(0x05));
        // The seed is 0x47 and only the four mask bytes are added; the trailing 00 adds nothing.
        // For the initial mask, 0x47+0x0F+0x14+0xFF+0xFF is 0x268, low byte 0x68, checksum 0x97,
        // so the frame ends 0F 14 FF FF 00 97.
        int check_sum=0x47;
        for (int i=0;i<bytes.length;i++ ){
            builder.append(SendOrder.formatToHexStr(bytes[i]&0xff));
        }
        builder.append(SendOrder.formatToHexStr(0));
        for (int i=0;i<bytes.length;i++ ){
            check_sum+=(bytes[i]&0xff);
        }
        builder.append(SendOrder.formatToHexStr(0xFF-(check_sum&0xFF)));
        return builder.toString();
    }
    //向设备下发路由器参数（密码、IP、端口、uid）
    public static void setRouterParam(String ssid,String mima,String ip,int[] port,int uid){
        // port must hold at least four entries, since port[3] is read for this log line; with
        // fewer, ArrayIndexOutOfBoundsException is thrown before any frame is built. The password
        // is left out of the log.
        LogUtil.i(TAG,"setRouterParam "+ssid+" "+ip+" "+port[3]+" "+uid);
        getStringCmd(0xC0, ssid);
        // Each sub-command is a command byte, a length byte and the data, as hex text:
        // getStringCmd for the password and IP strings, getIntsCmd for the port and uid values.
        String cmd_pwd = getStringCmd(0xC1, mima);
        String cmd_ip = getStringCmd(0xC2, ip);
        String cmd_port = getIntsCmd(0xC3, port);
        // uid is split low byte first: 1000 becomes {232, 3}, sent as C4 02 E8 03. Only 0..65535
        // gives two values that each fit a byte.
        int[] ui = new int[]{uid % 256, uid / 256};
        String cmd_uid = getIntsCmd(0xC4, ui);
        String value = cmd_pwd + cmd_ip + cmd_port + cmd_uid;
        // These bytes serve only the checksum loop; the frame itself appends the hex string value.
        byte[] bytes = HexStringUtils.hexStringToBytes(value);
        //长
        StringBuilder builder=new StringBuilder();
        int check_sum=0x23;//固定

        builder.append(SendOrder.formatToHexStr(0xAA));
        builder.append(SendOrder.formatToHexStr(0xAA));
        builder.append(SendOrder.formatToHexStr(0));
        builder.append(SendOrder.formatToHexStr(0));
        // Counts bytes by halving hex lengths: the password sub-command, 1, the IP sub-command, 6
        // for a four-entry port sub-command (C3, 04, four values) and 4 for the uid one (C4, 02,
        // two values). With four port entries this equals the bytes from 0x23 through the end of
        // the payload, checksum excluded; a 3-byte password and a 9-byte IP string give 5+1+11+6+4
        // = 27, or 0x1B.
        int i = cmd_pwd.length() / 2 + 1 + cmd_ip.length() / 2 + 6 + 4;
        builder.append(SendOrder.formatToHexStr(i));
        // check_sum still holds its seed here, so this writes the fixed byte 0x23 into the frame;
        // the payload sum is added only after the value has been appended.
        builder.append(SendOrder.formatToHexStr(check_sum));
        builder.append(value);

        // Only the payload bytes are added on top of the 0x23 seed; the AA AA 00 00 header and the
        // length byte are not summed.
        for (int j=0;j<bytes.length;j++){
            check_sum+=(bytes[j]&0xff);
        }
        builder.append(SendOrder.formatToHexStr(0xFF-(check_sum&0xFF)));
        String builderStr = builder.toString();
        // This frame goes out through splitPackAndSend instead of sendValue, unlike every other
        // send in this class.
        AndroidBle.getInstance().splitPackAndSend(HexStringUtils.hexStringToBytes(builderStr));
    }
    //字符串型参数指令生成
    private static String getStringCmd(int cmd,String params){
        // Writes the command byte, the byte count of params and its bytes as hex. The count is
        // bytes in the default charset (UTF-8 on Android), not characters: cmd 0xC1 with "abc"
        // yields C1 03 61 62 63.
        byte[] bytes = params.getBytes();
        return SendOrder.formatToHexStr(cmd) + SendOrder.formatToHexStr(bytes.length) + HexStringUtils.bytesToHexString(bytes);
    }
    //int数组参数指令生成
    private static String getIntsCmd(int cmd,int[] params){
        // Writes the command byte, the number of entries, then each entry as one byte value; cmd
        // 0xC4 with {232, 3} gives C4 02 E8 03.
        String str_cmd = SendOrder.formatToHexStr(cmd) + SendOrder.formatToHexStr(params.length);
        for (int i = 0; i < params.length; i++) {
            str_cmd+= SendOrder.formatToHexStr(params[i]);
        }
        return str_cmd;
    }
    /**
     * Sends whatever mask BATCH_CONTROL holds now: the initial constant until openDatas has run,
     * and the last mask openDatas built after that. No pause is taken here; openDatas sleeps
     * before calling it.
     */
    public static void openBatchControl(){
        String batchControl = genBatchControl(BATCH_CONTROL);
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(batchControl), true);
    }

    /**
     * setNotch60 sends UPDATE_NOTCH with SWITCH_ON and setNotch50 the same control with
     * SWITCH_OFF. Both send at once and leave bNotch50 and bNotch60 unchanged; those flags only
     * shape the mask that openDatas builds.
     */
    public static void setNotch60(){
        SendControlOrder order = new SendControlOrder(ControlType.UPDATE_NOTCH,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    public static void setNotch50(){
        SendControlOrder order = new SendControlOrder(ControlType.UPDATE_NOTCH,SwitchType.SWITCH_OFF);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * Only openDatas reads these flags, at the moment it builds its mask, so a change reaches the
     * device on the next openDatas call. bHighSpo2 and bNotch60 default to false, the rest to
     * true.
     */
    public static boolean bEeg=true,bHeart = true,bHighSpo2,bBody=true ,bNotch50=true,bNotch60,bThermal=true,bPressure=true;
    public static void getEncryptId(){
        SendControlOrder order = new SendControlOrder(ControlType.QUERY_ENCRYPT_ID,SwitchType.SWITCH_ON);
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * Like setDeviceSN, sends the string's default-charset bytes as the payload of
     * SEND_ENCRYPT_ID; a null id throws before anything is sent.
     */
    public static void sendEncryptId(String id){
        SendControlOrder order = new SendControlOrder(ControlType.SEND_ENCRYPT_ID,id.getBytes());
        String value = order.generateString();
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
    /**
     * Uses the SPO2_COEFS/SWITCH_ON pair of openSpo2Parameter but renders it with SetSpo2Coefs,
     * which takes the three coefficients, instead of generateString.
     */
    public static void SetSpo2ABC(int SPO2_coff_A,int SPO2_coff_B,int SPO2_coff_C){
        SendControlOrder order = new SendControlOrder(ControlType.SPO2_COEFS,SwitchType.SWITCH_ON);
        String value = order.SetSpo2Coefs(SPO2_coff_A, SPO2_coff_B, SPO2_coff_C);
        AndroidBle.getInstance().sendValue(HexStringUtils.hexStringToBytes(value), true);
    }
}
