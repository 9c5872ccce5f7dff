/*
 * Turns device features on and off and pushes settings by building hex-string command frames and
 * handing their bytes to the AndroidBluetooth singleton, always for the address given to the
 * constructor. Most public methods wrap a single SendControlOrder built from a ControlType with a
 * SwitchType, a TestType or a byte payload. The hand-built frames (time, batch switch word, router
 * settings) share one layout: two 0xAA bytes, two 0x00 bytes, a length byte, type bytes, the
 * payload, then a checksum of 0xFF minus the low byte of a sum. openDatas is the start-up path: it
 * sends three inquiries, then a 32-bit batch switch word built from the static flags, then the
 * phone's local time. The static flags are shared by every instance, so setting them before
 * openDatas changes what any instance sends next.
 */
package com.es.es702lib.util;

import android.util.Log;

import com.es.es702lib.baseble.AndroidBluetooth;
import com.es.es702lib.model.ClassType;
import com.es.es702lib.model.ControlType;
import com.es.es702lib.model.SendControlOrder;
import com.es.es702lib.model.SendOrder;
import com.es.es702lib.model.SwitchType;
import com.es.es702lib.model.TestType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OrderDeviceUtils {
    /**
     * Log tag used by both the android.util.Log and LogUtil calls in this class.
     */
    private   final   String   TAG="ESAppOrder";
    /**
     * Target of every frame this class sends; it is set only by the constructor, so one instance
     * talks to one device.
     */
    private String address="";
    /**
     * Binary string, most significant bit first, that genBatchControl parses into the four payload
     * bytes of the batch switch frame; openDatas overwrites it before openBatchControl sends it.
     */
    private String BATCH_CONTROL="11111111111111110001010000001111";
    /**
     * Static switches read only by openDatas when it builds BATCH_CONTROL: a true bNotch50 writes
     * 0 at character 17, a false one writes 1; a true bNotch60 writes 0 at character 6, a false
     * one writes 1.
     */
    public static boolean bNotch50=true;
    public static boolean bNotch60=false;
    /**
     * In BATCH_CONTROL, true writes 00 at characters 23–24 and false writes 10.
     */
    public static boolean  bHeart=true;
    /**
     * In BATCH_CONTROL, true writes 00 at characters 25–26 and false writes 11.
     */
    public static boolean bBody=true;
    /**
     * In BATCH_CONTROL, true writes 00 at characters 27–28 and false writes 11.
     */
    public static boolean bEeg=true;
    public static boolean bHighSpo2=false;
    /**
     * Stores the address used by every send; it is not validated here.
     */
    public OrderDeviceUtils(String address){
        this.address=address;
    }


    /**
     * Generic form of the open/close methods below: SendControlOrder renders the frame as a hex
     * string, hexStringToBytes turns it into bytes, and sendValue writes them to this device with
     * true as the last argument, as every single-frame send in this class does.
     */
    public void controlSwitch(ControlType controlType, SwitchType switchType){
        SendControlOrder sendControlOrder=new SendControlOrder(controlType,switchType);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启眼电数据
    public void openEegData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.EEG_DATA,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭眼电数据
    public void closeEegData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.EEG_DATA,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //打开眼电算法
    public void openEegAlgo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.EEG_ALGO,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭眼电算法
    public void closeEegAlgo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.EEG_ALGO,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //打开体态数据
    public void openGyroData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.GYRO_DATA,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭体态数据
    public void closeGyroData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.GYRO_DATA,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启体态算法
    public void openGyroAlgo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.GYRO_ALGO,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭体态算法
    public void closeGyroAlgo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.GYRO_ALGO,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启spo2数据
    public void openSpo2Data(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HR_SPO2_DATA,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭spo2数据
    public void closeSpo2Data(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HR_SPO2_DATA,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启血氧算法
    public void openSpo2Algo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HR_SPO2_ALGO,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭血氧算法
    public void closeSpo2Algo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HR_SPO2_ALGO,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    public void turnOffSpo2(){
        // Sends the same frame as closeSpo2Algo (HR_SPO2_ALGO with SWITCH_OFF), only held through
        // the base type SendOrder.
        SendOrder sendOrder=new SendControlOrder(ControlType.HR_SPO2_ALGO, SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address, HexStringUtils.hexStringToBytes(sendOrder.generateString()), true);
    }
    //血氧log数据
    public void openSpo2Log(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HR_SPO2_LOG,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭血氧log数据
    public void closeSpo2Log(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HR_SPO2_LOG,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启麦克风数据
    public void openMicData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.MIC_DATA,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭麦克风数据
    public void closeMicData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.MIC_DATA,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启麦克风算法
    public void openMicAlgo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.MIC_ALGO,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭麦克风算法
    public void closeMicAlgo(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.MIC_ALGO,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启FIR滤波器
    public void openFirfilter(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.FIR_FILTER,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭FIR滤波器
    public void closeFirfilter(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.FIR_FILTER,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启高通滤波器
    public void openHPFilter(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HP_FILTER,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭高通滤波器
    public void closeHPFilter(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.HP_FILTER,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启低通滤波器
    public void openLPFilter(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.LP_FILTER,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭低通滤波器
    public void closeLPFilter(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.LP_FILTER,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //打开校准血氧模式
    public void openCalibrateModeSpo2(){
        // Calibration, high-precision and normal SpO2 modes all use ControlType
        // CALIBRATE_MODE_SPO2 and differ only in the SwitchType; closeCalibrateModeSpo2 sends
        // SWITCH_OFF under the same type.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.MODE_SPO2_CALI);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭校准血氧模式
    public void closeCalibrateModeSpo2(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //打开高精度血氧模式
    public void openHighModeSpo2(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.MODE_SPO2_HIGH);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }


    //打开普通血氧模式
    public void openNormalModeSpo2(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.CALIBRATE_MODE_SPO2,SwitchType.MODE_SPO2_NORMAL);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //打开离线模式
    public void openOffline(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.OFFLINE_MODE,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭离线模式
    public void closeOffline(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.OFFLINE_MODE,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //打开体态温度数据相关
    public void openGyroTempData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.GYRO_TEMP_DATA,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭体态温度数据相关
    public void closeGyroTempData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.GYRO_TEMP_DATA,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //打开体温数据
    public void openBodyTempData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.BODY_TEMP_DATA,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭体温数据
    public void closeBodyTempData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.BODY_TEMP_DATA,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }


    //打开电池电量数据
    public void openBatteryData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.BATTERY_VAL_DATA,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭电池电量数据
    public void closeBatteryData(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.BATTERY_VAL_DATA,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //查询设备状态
    public void inquireDeviceState() {
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.INQUIRE_DEVICE_STATE,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //查询设备时间
    public void sysDeviceTime(){
        // Sends SYS_TIME with SWITCH_ON and no time payload; startSysTime instead sends a
        // hand-built SYS_TIME frame that carries the phone's time.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.SYS_TIME,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //设备升级
    public void deviceUpdate(){
        // Only sends the UPDATA_FIRMWARE command; this method transfers no firmware data itself.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.UPDATA_FIRMWARE,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //获取设备软件信息
    public void getDeviceSoftVersion(){
        // Same frame as the first inquiry that openDatas and sendFaTestCMD send.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启记录汇报
    public void startRecord() {
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.RECORD_REPORT,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
        // The identical frame goes out three times with 50 ms pauses between, so the call blocks
        // its thread for at least about 100 ms.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt only cuts the pause short: the exception is printed, the next copy is
            // sent at once, and the thread's interrupt flag stays cleared.
            e.printStackTrace();
        }
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭记录汇报
    public void stopRecord() {
        // Mirrors startRecord with SWITCH_OFF, including the three sends and the two 50 ms pauses.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.RECORD_REPORT,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //开启系统状态汇报
    public void startSys() {
        // Uses UPDATE_REPORT, a separate type from RECORD_REPORT, and sends it once with no pause.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.UPDATE_REPORT,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }

    //关闭系统状态汇报
    public void stopSys() {
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.UPDATE_REPORT,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }



    public void getDeviceSN(){
        // Unlike the other inquiry methods, this one passes SWITCH_OFF as the switch value.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.INQUIRE_DEVICE_SN_MSG,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }


  public void openDatas(){
      // The static enterOpenEEGMode call comes first; after it the frames go out back to back with
      // no pauses: software, hardware and SpO2 software inquiries, the batch switch word, then the
      // time frame.
      AndroidBluetooth.enterOpenEEGMode();
            ArrayList<SendControlOrder> sendControlOrders=new ArrayList<>();
            sendControlOrders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG,SwitchType.SWITCH_ON));
        sendControlOrders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_HW_MSG,SwitchType.SWITCH_ON));
        sendControlOrders.add(new SendControlOrder(ControlType.INQUIRE_SPO2_SW_MSG,SwitchType.SWITCH_ON));


        // BATCH_CONTROL is assembled left to right, most significant bit first, and comes out at
        // exactly 32 characters, which is what the four payload bytes of genBatchControl can hold.
        String ln60Str="";
        String ln50Str="";
        ln60Str="11111";
        if (bNotch60){
            ln60Str+="0";
        }else{
            ln60Str+="1";
        }

        // ln60Str is now 16 characters: five 1s, the bNotch60 bit, then ten 1s.
        ln60Str+="1111"+"111111";

        ln50Str+=ln60Str;
        if(!bNotch50){
            ln50Str+="1";
        }else{
            ln50Str+="0";
        }


        // 22 characters now: the first 16 from ln60Str, the bNotch50 bit at 17, then 01111.
        ln50Str+="01111";

        String heartStr="";
        heartStr+=ln50Str;
        if(bHeart){
            heartStr+="00";
        }else{
            heartStr+="10";
        }
        String bodyStr="";
        bodyStr+=heartStr;
        if(bBody){
            bodyStr+="00";
        }else{
            bodyStr+="11";
        }

        String eegStr="";
        eegStr+=bodyStr;
        if(!bEeg){
            eegStr+="11";
        }else{
            eegStr+="00";
        }
        // Final length is 28 + 4 = 32. With the default flags the result is
        // 11111111111111110011110000001111, which is 0xFFFF3C0F.
        eegStr+="1111";
        BATCH_CONTROL=eegStr;
        LogUtil.d(TAG,"BATCH_CONTROL "+BATCH_CONTROL);
          // The inquiry frames are sent before the batch word and the time frame, each with its
          // own sendValue call.
          for (int i = 0; i <sendControlOrders.size() ; i++) {
            SendOrder sendOrder=sendControlOrders.get(i);
            String cmd=sendOrder.generateString();
            AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(cmd), true);
        }
        openBatchControl();
          startSysTime();
    }

    /**
     * Sends the phone's local wall-clock time as whole seconds since the epoch, in a SYS_TIME
     * frame built by generateString rather than by SendControlOrder.
     */
    private void startSysTime(){
        // IntToByte keeps the low 32 bits of the seconds, least significant byte first.
        byte [] timeByte=IntToByte(getTime()/1000);
        // generateString writes a fixed payload size of 04, which matches the four bytes IntToByte
        // returns.
        String timeStamp=generateString(timeByte);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(timeStamp), true);
    }
    /**
     * 当前时间加上时区偏移后的毫秒数
     */
    private long getTime() {
        // mCalendar starts at the current instant; after the add below it reads that instant minus
        // the offset, and date is taken just after the calendar, so its reading is equal or a few
        // milliseconds later.
        Calendar mCalendar = Calendar.getInstance();
        Date date = new Date();
        // The zone offset and the daylight saving offset are both subtracted, so the shift below
        // includes daylight saving while it is in force.
        mCalendar.add(Calendar.MILLISECOND, -(mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET)));
        long UTCTime = mCalendar.getTimeInMillis();
        long currentTime = date.getTime();
        // disTime is the offset plus any milliseconds that passed between the two readings;
        // divided into hours as a float, a UTC+8 offset gives 28,800,000 / 3,600,000 = 8.0.
        float disTime = currentTime - UTCTime;
        float disHour = disTime / (1000 * 3600);
        // Adds the hours back as milliseconds, so for UTC+8 the result is the epoch time plus
        // 28,800,000 and for UTC-5 it is the epoch time minus 18,000,000, i.e. local clock time
        // written as if it were UTC.
        currentTime = currentTime + (long) (disHour * 1000 * 3600);
        return currentTime;
    }
    private byte[] IntToByte(long volume) {
        // Little-endian, lowest byte first, and only the low 32 bits survive: 0x12345678 gives 78
        // 56 34 12, and anything above 0xFFFFFFFF wraps without error.
        return new byte[]{(byte) volume,(byte)(volume>>8),(byte)(volume>>16),(byte)(volume>>24)};

    }

    /**
     * Builds the SYS_TIME frame: AA AA 00 00, length 07, the CONTROL_DATA and SYS_TIME type bytes,
     * 04 for the payload size, the payload bytes, then the checksum.
     */
    private String generateString(byte[] cmd) {
        StringBuilder stringBuilder = new StringBuilder();
        // sum starts at 56 and adds each payload byte; the checksum is 0xFF minus its low byte.
        // For payload 01 02 03 04: 56 + 10 = 66 = 0x42, so the checksum is 0xFF - 0x42 = 0xBD.
        int sum = 56;
        for (int i = 0; i < cmd.length; i++) {
            // Masking with 0xFF turns each signed byte into 0–255, so a byte of 0xFF adds 255 to
            // the sum rather than -1.
            sum += (cmd[i] & 0x000000FF);
        }
        stringBuilder.append(SendOrder.formatToHexStr(0xAA));
        stringBuilder.append(SendOrder.formatToHexStr(0xAA));
        stringBuilder.append(SendOrder.formatToHexStr(0x00));
        stringBuilder.append(SendOrder.formatToHexStr(0x00));
        stringBuilder.append(SendOrder.formatToHexStr(0x07));
        stringBuilder.append(SendOrder.formatToHexStr(ClassType.CONTROL_DATA.getValue()));
        stringBuilder.append(SendOrder.formatToHexStr(ControlType.SYS_TIME.getValue()));
        stringBuilder.append(SendOrder.formatToHexStr(0x04));
        for (int i = 0; i < cmd.length; i++) {
            stringBuilder.append(SendOrder.formatToHexStr(cmd[i]&0x000000FF));
        }
        stringBuilder.append(SendOrder.formatToHexStr(0xFF - (sum & 0x000000FF)));
        return stringBuilder.toString();
    }

/**
 * Queues four identical software-version inquiries followed by six TestType commands (EEG, gyro,
 * HR/SpO2, mic, body temperature, SD card read/write), using the TestType constructor of
 * SendControlOrder for the last six.
 */
public  void sendFaTestCMD(){
        ArrayList<SendControlOrder> sendControlOrders=new ArrayList<>();
    sendControlOrders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG,SwitchType.SWITCH_ON));
    sendControlOrders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG,SwitchType.SWITCH_ON));
    sendControlOrders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG,SwitchType.SWITCH_ON));
    sendControlOrders.add(new SendControlOrder(ControlType.INQUIRE_DEVICE_SW_MSG,SwitchType.SWITCH_ON));

        sendControlOrders.add(new SendControlOrder(TestType.EEG_TEST,SwitchType.SWITCH_ON));
        sendControlOrders.add(new SendControlOrder(TestType.GYRO_TEST,SwitchType.SWITCH_ON));
        sendControlOrders.add(new SendControlOrder(TestType.HR_SPO2_TEST,SwitchType.SWITCH_ON));
        sendControlOrders.add(new SendControlOrder(TestType.MIC_TEST,SwitchType.SWITCH_ON));
        sendControlOrders.add(new SendControlOrder(TestType.BODY_TEMP_TEST,SwitchType.SWITCH_ON));
        sendControlOrders.add(new SendControlOrder(TestType.SD_CARD_READ_WRITE_TEST,SwitchType.SWITCH_ON));

    for (SendControlOrder sendControlOrder:sendControlOrders){
        try {
            // A 50 ms pause comes before each send, so the ten orders block the caller for at
            // least 500 ms; if the sleep is interrupted, the exception skips that order's send and
            // the loop moves on to the next one.
            Thread.sleep(50);
            String  order=sendControlOrder.generateString();
            boolean isSend= AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(order), true);
            // Logs the hex frame together with the boolean that sendValue returned.
            Log.d(TAG,"sendFaTestCMD: "+order+"; sent: "+isSend);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
public  void  sendFaSDTest(){
    // The same SD card test as the last frame of sendFaTestCMD, sent alone and with no pause.
    SendControlOrder sendControlOrder=new SendControlOrder(TestType.SD_CARD_READ_WRITE_TEST,SwitchType.SWITCH_ON);
    String  order=sendControlOrder.generateString();
    boolean isSend= AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(order),true);
    Log.d(TAG,"sendFaSDTest: "+order+"; sent: "+isSend);
}
    /**
     * Frame layout: AA AA 00 00, length 08, the CONTROL_SWITCH and BATCH_CONTROL type bytes, 05
     * for the payload size, the four value bytes least significant first, a 00 pad byte, then the
     * checksum.
     */
    private String genBatchControl(String batch){
        StringBuilder stringBuilder=new StringBuilder();
        // Parses the string in base 2; a non-binary character or an empty string throws
        // NumberFormatException, and IntToByte then keeps only the low 32 bits of the result.
        long val= Long.valueOf(batch, 2);
        byte[] valByte = IntToByte(val);
        stringBuilder.append(SendOrder.formatToHexStr(0xAA));
        stringBuilder.append(SendOrder.formatToHexStr(0xAA));
        stringBuilder.append(SendOrder.formatToHexStr(0x00));
        stringBuilder.append(SendOrder.formatToHexStr(0x00));
        stringBuilder.append(SendOrder.formatToHexStr(0x08));
        stringBuilder.append(SendOrder.formatToHexStr(ClassType.CONTROL_SWITCH.getValue()));
        stringBuilder.append(SendOrder.formatToHexStr(ControlType.BATCH_CONTROL.getValue()));
        stringBuilder.append(SendOrder.formatToHexStr(0x05));
        // The 00 pad byte adds nothing to sum, and the checksum is 0xFF minus the low byte of 71 +
        // sum. For the default word 0xFFFF3C0F, the bytes 0F 3C FF FF sum to 585; 71 + 585 = 656,
        // whose low byte is 0x90, giving a checksum of 0x6F.
        int sum = 0;
        for (int i = 0; i < valByte.length; i++) {
            sum += (valByte[i] & 0x000000FF);
            stringBuilder.append(SendOrder.formatToHexStr(valByte[i]&0x000000FF));
        }
        stringBuilder.append(SendOrder.formatToHexStr(0x0));
        stringBuilder.append(SendOrder.formatToHexStr(0xFF - ((71 + sum) & 0x000000FF)));
        return stringBuilder.toString();
    }
  /**
   * Packs ssid, pass and url as flag/length/bytes records (flags C0–C2), ip as record C3 with one
   * byte per entry, and port as record C4 with two bytes low first, then wraps them all in one
   * frame of type 0x23.
   */
  public  void setRouterParam(String ssid,String pass,String url,int[] ip,int port){
        String ssidStr=  getStringCmd(0xC0,ssid);
        String passStr=  getStringCmd(0xC1,pass);
        String urlStr=   getStringCmd(0xC2,url);
        String ipStr=getIntsCmd(0xC3,ip);
        int[] port_i=new int[2];
        // Port 8080 becomes 144 (0x90) then 31 (0x1F), since 31 × 256 + 144 = 8080.
        port_i[0]=port%256;
        port_i[1]=port/256;
        String portStr=getIntsCmd(0xC4,port_i);
        String contentCmd=ssidStr+passStr+urlStr+ipStr+portStr;
        byte contentCmdByte[]= HexStringUtils.hexStringToBytes(contentCmd);
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append(SendOrder.formatToHexStr(0xAA)).append(SendOrder.formatToHexStr(0xAA));
        stringBuilder.append(SendOrder.formatToHexStr(0x00));
        stringBuilder.append(SendOrder.formatToHexStr(0x00));
        // Counts bytes as hex characters / 2: the three string records, 1 for the 0x23 byte, 6 for
        // the ip record and 4 for the port record. The 6 is flag + count + four entries, so it
        // matches a four-element ip array. For a 2-byte ssid (4), 4-byte pass (6) and 10-byte url
        // (12): 4 + 1 + 6 + 12 + 6 + 4 = 33.
        stringBuilder.append(SendOrder.formatToHexStr(ssidStr.length()/2+1+passStr.length()/2+urlStr.length()/2+6+4));
        stringBuilder.append(SendOrder.formatToHexStr(0x23));
        stringBuilder.append(contentCmd);
        // The checksum sum starts at 0x23 and covers every content byte, but not the AA AA 00 00
        // header or the length byte.
        int sum=0x23;
        for(int i=0;i<contentCmdByte.length;i++){
            sum+=(contentCmdByte[i]&0x000000FF);
        }
        stringBuilder.append(SendOrder.formatToHexStr(0xFF - (sum & 0x000000FF)));
        String cmd= stringBuilder.toString();
      // This whole frame goes to splitPackAndSend instead of sendValue, unlike every other send in
      // this class.
      AndroidBluetooth.getInstance().splitPackAndSend(address,HexStringUtils.hexStringToBytes(cmd));
    }
    private  String getStringCmd(int flag,String value){
        // getBytes() uses the platform default charset, so the length byte counts encoded bytes
        // rather than characters, and a null value throws NullPointerException.
        byte[] contentByte=value.getBytes();
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append(SendOrder.formatToHexStr(flag));
        stringBuilder.append(SendOrder.formatToHexStr(contentByte.length));
        stringBuilder.append(HexStringUtils.bytesToHexString(contentByte));
        return  stringBuilder.toString();
    }
    /**
     * Writes the flag, the entry count, then each int as one formatted entry; the port split in
     * setRouterParam produces two such entries, each in 0–255 for ports up to 65535.
     */
    private  String getIntsCmd(int flag,int[] value){
        String contentStr="";
        contentStr+=SendOrder.formatToHexStr(flag);
        contentStr+=SendOrder.formatToHexStr(value.length);
        for(int i=0;i< value.length;i++){
            contentStr+=SendOrder.formatToHexStr(value[i]);
        }
        return contentStr;
    }

    /**
     * Sends whatever openDatas last stored in BATCH_CONTROL.
     */
    private  void openBatchControl(){
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(genBatchControl(BATCH_CONTROL)), true);
    }
    /**
     * 60 is sent as UPDATE_NOTCH with SWITCH_ON and 50 as SWITCH_OFF. Neither call changes
     * bNotch50 or bNotch60, so a later openDatas still builds its batch word from those flags.
     */
    public  void setNotch60(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.UPDATE_NOTCH,SwitchType.SWITCH_ON);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }
    public  void setNotch50(){
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.UPDATE_NOTCH,SwitchType.SWITCH_OFF);
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }
    public void setRate(int rate){
        // The rate is widened to long and passed as four little-endian bytes to the byte-array
        // constructor of SendControlOrder; for example, 250 becomes FA 00 00 00.
        SendControlOrder sendControlOrder=new SendControlOrder(ControlType.SET_RATE,IntToByte(rate));
        AndroidBluetooth.getInstance().sendValue(address,HexStringUtils.hexStringToBytes(sendControlOrder.generateString()), true);
    }
}
