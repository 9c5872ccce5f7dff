/*
 * Drives a blood-oxygen device over BLE by building framed commands and parsing notification
 * frames into listener callbacks. Each frame carries a type byte at index 3 and ends in an
 * additive checksum. In replies, the byte at index 2 is read as `dir` and selects the branch.
 * `getFileList` and `getFileData` share state with `dealWithReceivedData`: `listFile` collects
 * entries until the closing list frame, and `hashMapData` gathers file packets until pack number
 * 0xFF triggers `parseReport`, or a 90 second timer reports null. `connectAndSendOrder` sets the
 * clock and then requests the file list.
 */
package com.es.es702lib.baseble;

import android.os.Handler;
import android.util.Log;

import com.es.es702lib.bean.Spo2File;
import com.es.es702lib.bean.Spo2Info;
import com.es.es702lib.listener.OnSpo2DataListener;
import com.es.es702lib.util.HexStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * `getInstance` hands out one lazily created shared instance, so its listeners, `spo2Info` and
 * download state are seen by every caller using it.
 */
public class Spo2Ble extends AndroidBle {
	public static final int TEST_NONE = 0;
	public static final int TEST_DAY = 1;
	public static final int TEST_NIGHT = 2;
	public static String BLE_NAME = "";

	private final byte CMD_TIME = 0x11;// 修改时间
	private final byte CMD_DATA = 0x10;// 监测数据 上报数据

	private final byte CMD_PARAM = 0x1B;// 修改参数
	private final byte CMD_TEST = 0x12;// 开始监测
	private final byte CMD_TEST_STOP = 0x13;// 停止监测
	private final byte CMD_FILE_LIST = 0x14;// 文件列表
	private final byte CMD_FILE_DATA = 0x15;// 单个文件数据
	private final byte CMD_FILE_DELETE = 0x17;// 删除文件

	/**
	 * Holds the parameters last passed to `setSpo2Info`, and is updated in place when a parameter
	 * read-back frame arrives.
	 */
	private Spo2Info spo2Info = new Spo2Info();

	/**
	 * Copy-on-write lets each dispatch loop iterate a snapshot, so a listener may add or remove
	 * itself inside a callback without a ConcurrentModificationException.
	 */
	private List<OnSpo2DataListener> onSpo2DataListeners = new CopyOnWriteArrayList<>();

	/**
	 * Counts checksum failures since the last `connectAndSendOrder`, and the running total is
	 * passed to `onLost`.
	 */
	private int countLost = 0;

	private static Spo2Ble instance;

	/**
	 * Synchronized so two threads calling first at the same time cannot create two instances.
	 */
	public static synchronized Spo2Ble getInstance() {
		if (null == instance)
			instance = new Spo2Ble();
		return instance;
	}

	public Spo2Info getSpo2Info() {
		return spo2Info;
	}

	public void addOnSpo2DataListener(OnSpo2DataListener onSpo2DataListener) {
		// The contains check keeps each listener registered once, so it is not called twice per
		// event.
		if (!onSpo2DataListeners.contains(onSpo2DataListener))
			onSpo2DataListeners.add(onSpo2DataListener);
	}

	public void removeOnSpo2DataListener(OnSpo2DataListener onSpo2DataListener) {
		onSpo2DataListeners.remove(onSpo2DataListener);
	}

	@Override
	public void setInitBleStatus(int bleInitStatus) {
		// The UUIDs and address key are assigned after the super call, so these values are the
		// ones in place once it returns.
		super.setInitBleStatus(bleInitStatus);
		//protocol
		WRITE_CHARACTER_UUID = "";
		NOTIFY_CHARACTER_UUID = "";
		DEVICE_ADDRESS = "device_address_spo2";
	}

	public void connectAndSendOrder() {
		// Resets the loss counter, sends the clock, then asks for the file list with 0x03 as its
		// argument.
		countLost = 0;
		setTime();
		getFileList(0x03);
	}

	public void setTime() {
		// Local seconds are UTC milliseconds plus the zone offset, divided by 1000. They are sent
		// low byte first, so 0x12345678 goes out as 78 56 34 12, and only the low 32 bits survive.
		long seconds = (System.currentTimeMillis() + TimeZone.getDefault()
				.getOffset(System.currentTimeMillis())) / 1000;
		sendValue(buildOrder(CMD_TIME, new byte[] { (byte) seconds,
				(byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24) }), true);
	}

	public void setSpo2Info(Spo2Info spo2Info) {
		this.spo2Info = spo2Info;
		// Payload is a leading 0x00, id, age, sex, then a flag byte where bit 0 is the SpO2 alarm
		// and bit 1 the heart alarm (both on gives 0x03), then thresholds and light settings. Each
		// value is cut to its low byte.
		sendValue(buildOrder(
				CMD_PARAM,
				new byte[] { 0x00, (byte) spo2Info.getId(),
						(byte) spo2Info.getAge(), (byte) spo2Info.getSex(),
						(byte) ((spo2Info.isAlarmSpo2() ? 0x01 : 0x00) + (spo2Info
								.isAlarmHeart() ? 0x02 : 0x00)),
						(byte) spo2Info.getAlarmSpo2Min(),
						(byte) spo2Info.getAlarmHeartMin(),
						(byte) spo2Info.getAlarmHeartMax(),
						(byte) spo2Info.getLightLevel(),
						(byte) spo2Info.getLightTime(),
						}), true);
	}

	public void setTestType(int testType) {
		// The type goes as one byte, so TEST_NIGHT sends payload 0x02.
		sendValue(buildOrder(CMD_TEST, new byte[] { (byte) testType }), true);
	}

	public void stopTest() {
		sendValue(buildOrder(CMD_TEST_STOP, new byte[] {}), true);
	}

	public void getFileList(int pageSize) {
		sendValue(buildOrder(CMD_FILE_LIST, new byte[] { (byte) pageSize }),
				true);
		// A fresh list is started here, and CMD_FILE_LIST entry frames append to it until the
		// closing frame hands it to listeners.
		listFile = new ArrayList<>();
	}

	/**
	 * The file being downloaded, filled in by `parseReport` from `hashMapData`.
	 */
	private Spo2File spo2File = new Spo2File();
	/**
	 * Maps pack number to the payload bytes received for it so far.
	 */
	private HashMap<Integer, List<Byte>> hashMapData = new HashMap<>();

	public void getFileData(Spo2File spo2File) {
		int id = spo2File.getId();
		// The id goes high byte first, the opposite order to `setTime`.
		sendValue(buildOrder(CMD_FILE_DATA, new byte[] { (byte) (id >> 8), (byte) id }), true);
		this.spo2File = spo2File;
		hashMapData = new HashMap<>();

		// If no end frame arrives within 90 s, `runnableFile` reports null to listeners.
		handler.postDelayed(runnableFile, 90000);
	}

	public void deleteFile(int id) {
		sendValue(buildOrder(CMD_FILE_DELETE, new byte[] { (byte) (id >> 8), (byte) id }), true);
	}

	@Override
	public void dealWithReceivedData(byte[] data) {
		// Six bytes is the shortest frame holding header, length, type, one payload byte and
		// checksum.
		if (data.length < 6)
			return;

		// A frame failing the checksum is dropped, and listeners get the raised failure count.
		byte check = getCheck(data);
		if (data[data.length - 1] != check) {
			Log.e(TAG, "check fail " + HexStringUtils.bytes2String(data));
			onLost(++countLost);
			return;
		}

		byte dir = data[2];

		int mark;
		switch (data[3]) {
		case CMD_TIME:
			mark = data[4];
			break;
		case CMD_DATA:
			// Live data reads up to index 18, so shorter frames are skipped.
			if (data.length < 19)
				break;

			int spo2 = HexStringUtils.bytes2Int(data[4], data[5]);
			if (spo2 > 255)
				spo2 = 255;

			// Masking with 0xFF reads the byte as unsigned, giving 0 to 255 instead of -128 to
			// 127.
			int q = data[6] & 0xFF;

			int heart = HexStringUtils.bytes2Int(data[7], data[8]);

			int stepVar = data[9] & 0xFF;
			int vol = HexStringUtils.bytes2Int(data[10], data[11]);
			int mov = HexStringUtils.bytes2Int(data[12], data[13]);
			int alarmSpo2 = data[14] & 0xFF;
			// 保留字段，未使用
			mark = data[15];
			mark = data[16];
			mark = data[17];
			mark = data[18];

			for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
				onSpo2DataListener.onData(spo2, q, heart, stepVar, vol, mov,
						alarmSpo2);
			break;
		case CMD_TEST:
			// An acknowledgement with `dir` 0x06 reports code 0, while 0x07 carries its code in
			// `data[5]`.
			if (dir == 0x06)
				onTestType(data[4], 0);
			else if (dir == 0x07)
				onTestType(data[4], data[5]);
			break;
		case CMD_TEST_STOP:
			Log.i(TAG, "test stop " + HexStringUtils.bytes2String(data));
			onTestStop(data[4]);
			break;
		case CMD_FILE_LIST:
			Log.i(TAG, "list " + HexStringUtils.bytes2String(data));
			// The list ends with `dir` 0x07: 0xFF 0xFF in bytes 4 and 5 reports 0xFF, any other
			// value 0xFE, each with the collected list.
			if (dir == 0x07) {
				if (data[4] == (byte) 0xFF && data[5] == (byte) 0xFF)
					onFileList(0xFF, listFile);
				else
					onFileList(0xFE, listFile);
			} else if (dir >= 0x0F && data.length > 13) {
				Spo2File spo2File = new Spo2File();
				int id = HexStringUtils.bytes2Int(data[4], data[5]);
				spo2File.setId(id);
				int size = HexStringUtils.bytes2Int(data[6], data[7], data[8],
						data[9]);
				spo2File.setSize(size);
				int time = HexStringUtils.bytes2Int(data[10], data[11],
						data[12], data[13]);
				spo2File.setTime(time);
				List<Byte> listByte = new ArrayList<>();
				// Name bytes run from index 14 up to the first zero or the checksum, and are
				// decoded with the platform default charset.
				for (int n = 14; n < data.length - 1 && data[n] != 0; n++)
					listByte.add(data[n]);
				byte[] name = new byte[listByte.size()];
				for (int j = 0; j < listByte.size(); j++)
					name[j] = listByte.get(j);
				String name_ = new String(name);
				spo2File.setName(name_);
				Log.d(TAG, "" + id + " " + size + " " + time + " " + name_);
				listFile.add(spo2File);
			}
			break;
		case CMD_FILE_DATA:
			Log.i(TAG, "file " + HexStringUtils.bytes2String(data));
			int packNo = data[4];
			// Both sides are signed bytes, so a 0xFF pack number (-1) matches (byte) 0xFF (-1).
			if (packNo == (byte) 0xFF) {
				parseReport();
				handler.removeCallbacks(runnableFile);
			} else if (data.length > 6) {
				int noAll = HexStringUtils.bytes2Int(data[5], data[6]);

				List<Byte> byteList = new ArrayList<>();
				// -1减校验
				for (int i = 7; i < data.length - 1; i++)
					byteList.add(data[i]);

				// A pack number seen again appends, so a pack split over several frames is joined
				// in arrival order.
				if (hashMapData.containsKey(packNo))
					hashMapData.get(packNo).addAll(byteList);
				else
					hashMapData.put(packNo, byteList);

				// Reports this frame's payload size, which listeners can sum for progress.
				onFileTrans(byteList.size());
			}
			break;
		case CMD_FILE_DELETE:
			Log.i(TAG, "file delete " + HexStringUtils.bytes2String(data));
			onFileDelete(data[4]);
			break;
		case CMD_PARAM:
			Log.i(TAG, "CMD_PARAM " + HexStringUtils.bytes2String(data));
			if (dir == 0x07) {
				// Only codes 0 and 1 are acknowledged, and success means `data[5]` is 0.
				if (data[4] == 0x00 || data[4] == 0x01)
					onParam(data[4], data[5] == 0x00, null);
			} else if (dir == 0x0F && data.length > 13) {
				spo2Info.setId(data[5]);
				spo2Info.setAge(data[6]);
				spo2Info.setSex(data[7]);
				spo2Info.setAlarmSpo2((data[8] & 0x01) == 0x01);
				// Shift binds tighter than &, so this tests bit 1, mirroring the flag byte built
				// in `setSpo2Info`.
				spo2Info.setAlarmHeart((data[8] >> 1 & 0x01) == 0x01);
				spo2Info.setAlarmSpo2Min(data[9]);
				spo2Info.setAlarmHeartMin(data[10]);
				spo2Info.setAlarmHeartMax(data[11]);
				spo2Info.setLightLevel(data[12]);
				spo2Info.setLightTime(data[13]);
				onParam(data[4], true, spo2Info);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Posted by `getFileData` and removed only when the 0xFF end frame is handled.
	 */
	private Runnable runnableFile = new Runnable(){
        @Override
        public void run() {
            onFileData(null);
        }
    };

	private void parseReport() {
		// Pack 1 holds pairs: the even byte's low 7 bits are SpO2 and its top bit joins the next
		// byte as heart rate. For 0xE2 0x05, SpO2 is 98 and bytes2Int gets 0x01 and 0x05.
		if (hashMapData.containsKey(1)) {
			List<Byte> byteList = hashMapData.get(1);
			List<Integer> spo2 = new ArrayList<>();//血氧
			List<Integer> hr = new ArrayList<>();//心率
			for (int i = 0; i < byteList.size(); i++)
				if (i % 2 == 0)
					spo2.add(byteList.get(i) & 0x7F);
				else
					hr.add(HexStringUtils.bytes2Int(
							(byte) (byteList.get(i - 1) >> 7 & 0x01),
							byteList.get(i)));
			spo2File.setListHr(hr);
			spo2File.setListSpo2(spo2);
		}

		// Fields up to index 37 are read, so 38 bytes is the minimum. Multi-byte values are passed
		// highest index first, meaning the pack stores them low byte first.
		if (hashMapData.containsKey(2) && hashMapData.get(2).size() >= 38) {
			List<Byte> byteList = hashMapData.get(2);
			Spo2File.SleepData sleepData = spo2File.getSleepData();
			int n = 0;
			sleepData.setTimeFileName(HexStringUtils.bytes2Int(
					byteList.get(n + 3), byteList.get(n + 2),
					byteList.get(n + 1), byteList.get(n)));
			int i;
			sleepData.setTimestart(HexStringUtils.bytes2Int(byteList.get(n + 7),
					byteList.get(n + 6), byteList.get(n + 5),
					byteList.get(n + 4)) - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
			sleepData.setTimeend(HexStringUtils.bytes2Int(byteList.get(n + 11),
					byteList.get(n + 10), byteList.get(n + 9),
					byteList.get(n + 8)) - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
			sleepData.setOdi(HexStringUtils.bytes2Int(byteList.get(n + 13),
					byteList.get(n + 12)));
			sleepData.setAHI(HexStringUtils.bytes2Int(byteList.get(n + 15),
					byteList.get(n + 14)));
			sleepData.setPr_max(HexStringUtils.bytes2Int(byteList.get(n + 17),
					byteList.get(n + 16)));
			sleepData.setPr_min(HexStringUtils.bytes2Int(byteList.get(n + 19),
					byteList.get(n + 18)));
			sleepData.setPr_avg(HexStringUtils.bytes2Int(byteList.get(n + 21),
					byteList.get(n + 20)));
			sleepData.setSpo2LowTime(HexStringUtils.bytes2Int(
					byteList.get(n + 23), byteList.get(n + 22)));
			sleepData.setPrLowTime(HexStringUtils.bytes2Int(
					byteList.get(n + 25), byteList.get(n + 24)));
			sleepData.setTime_awake(HexStringUtils.bytes2Int(
					byteList.get(n + 27), byteList.get(n + 26)));
			sleepData.setTime_light_sleep(HexStringUtils.bytes2Int(
					byteList.get(n + 29), byteList.get(n + 28)));
			sleepData.setTime_deep_sleep(HexStringUtils.bytes2Int(
					byteList.get(n + 31), byteList.get(n + 30)));
			sleepData.setSleep_quality(HexStringUtils.bytes2Int(
					byteList.get(n + 33), byteList.get(n + 32)));
			sleepData.setSleepType(HexStringUtils.bytes2Int(byteList
					.get(n + 34)));
			sleepData.setLowSpo2(HexStringUtils.bytes2Int(byteList
					.get(n + 35)));
			sleepData.setAvgSpo2(HexStringUtils.bytes2Int(byteList
					.get(n + 36)));
			sleepData.setMaxSpo2(HexStringUtils.bytes2Int(byteList
					.get(n + 37)));
			List<Integer> listParam = new ArrayList<>();
			for (i = n + 40; i < byteList.size(); i++)
				listParam.add((int) byteList.get(i));
		}
		spo2File.setMac(getConnectedDevice().getAddress());
		Log.d(TAG, "" + spo2File.getId() + " "
				+ spo2File.getSleepData().getTimestart());
		// Reached even when neither pack arrived, and then listeners get whatever the file object
		// already held.
		onFileData(spo2File);
	}

	private void printList(List<Integer> list) {
		// Logs the values space-separated on one info line.
		StringBuilder s = new StringBuilder();
		for (int i : list)
			s.append(i).append(" ");
		Log.i(TAG, s.toString());
	}

	// 指令打包
	private static byte[] buildOrder(byte type, byte[] content) {
		byte[] command = new byte[4 + content.length + 1];// 0xFE,0xXX + 类型 +
															// 长度4+N+校验1
		command[0] = (byte) 0xFE;
		command[1] = 0x5A;
		// The length counts the whole frame. `stopTest` builds FE 5A 05 13 18, where 0x18 is 0x05
		// + 0x13.
		command[2] = (byte) command.length;// 长度
		command[3] = type;// 类型
		for (int i = 0; i < content.length; i++)
			command[4 + i] = content[i];
		// The checksum slot is still 0 here and is excluded from the sum anyway.
		command[command.length - 1] = getCheck(command);
		return command;
	}

	// 获取校验位，也就是从下标2开始的累加和
	private static byte getCheck(byte[] bytes) {
		byte check = 0;
		// Byte addition wraps modulo 256. The same routine checks received frames, summing from
		// index 2 up to but not including the last byte.
		for (int i = 2; i < bytes.length - 1; i++)
			check += bytes[i];
		return check;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this instance, which
	 * runs the timeout there.
	 */
	private Handler handler = new Handler();

	/**
	 * Shared between `getFileList` and list reply frames, and the same list object is passed to
	 * listeners.
	 */
	private List<Spo2File> listFile = new ArrayList<>();

	private void onTestType(int testType, int code) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onTestType(testType, code);
	}

	private void onLost(int countLost) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onLost(countLost);
	}

	private void onFileList(int size, List<Spo2File> listFile) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onFileList(size, listFile);
	}

	private void onFileData(Spo2File spo2File) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onFileData(spo2File);
	}

	private void onFileDelete(int id) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onFileDelete(id);
	}

	private void onTestStop(int code) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onTestStop(code);
	}

	private void onFileTrans(int size) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onFileTrans(size);
	}

	private void onParam(int code, boolean success, Spo2Info spo2Info) {
		for (OnSpo2DataListener onSpo2DataListener : onSpo2DataListeners)
			onSpo2DataListener.onParam(code, success, spo2Info);
	}

}
