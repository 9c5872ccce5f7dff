/*
 * Describes one downloaded offline recording. It holds an id, a byte size, a time, the device name
 * and MAC, a record id, SpO2 and heart-rate lists, a reminder type, a storage path and a nested
 * SleepData summary. Every field starts with a non-null default: empty strings, empty lists or a
 * new SleepData. A fresh object can therefore be read without null checks until a setter is passed
 * null. The setters keep the references they are given, so the lists from the getters are shared
 * with whoever supplied them.
 */
package com.es.es702lib.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * "xx.spo2"文件
 */

public class Spo2File {

    private int id = 0;
    //所下载文件的大小,单位为字节
    private int size = 0;
    //时间
    private int time = 0;
    //设备名字,
    private String name = "";
    //设备mac
    private String mac = "";
    //离线记录的唯一id
    private String recordId = "";
    //离线记录的血氧列表
    private List<Integer> listSpo2 = new ArrayList<>();
    //离线记录的心跳列表
    private List<Integer> listHr = new ArrayList<>();

    //离线记录健康提醒类型
    private int exceptionType = 0;
    //离线记录存放的路径
    private String pathOffline = "";

    //睡眠数据对象
    private SleepData sleepData = new SleepData();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSize() {
        return size;
    }

    /**
     * Byte count held in an int, so a file larger than Integer.MAX_VALUE bytes cannot be
     * represented here.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public int getTime() {
        return time;
    }

    /**
     * Stored as given; no unit conversion or validation happens in this class.
     */
    public void setTime(int time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * Returns the live list; adding values through it changes this record without calling
     * setListSpo2.
     */
    public List<Integer> getListSpo2() {
        return listSpo2;
    }

    /**
     * Keeps the caller's list object, and null is accepted, after which getListSpo2 returns null.
     */
    public void setListSpo2(List<Integer> listSpo2) {
        this.listSpo2 = listSpo2;
    }

    public List<Integer> getListHr() {
        return listHr;
    }

    public void setListHr(List<Integer> listHr) {
        this.listHr = listHr;
    }

    public int getExceptionType() {
        return exceptionType;
    }

    /**
     * Raw int code; no mapping to reminder kinds exists in this class.
     */
    public void setExceptionType(int exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getPathOffline() {
        return pathOffline;
    }

    public void setPathOffline(String pathOffline) {
        this.pathOffline = pathOffline;
    }

    public SleepData getSleepData() {
        return sleepData;
    }

    /**
     * Accepts null, after which getSleepData returns null instead of the default empty summary.
     */
    public void setSleepData(SleepData sleepData) {
        this.sleepData = sleepData;
    }

    /**
     * Flat holder for one record's summary figures: recording times, ODI, AHI, pulse extremes and
     * average, low-value durations, sleep-stage durations, quality, sleep type and SpO2
     * statistics. The fields are package-private, so code in com.es.es702lib.bean can set them
     * directly without the setters. All of them default to 0.
     */
    public static class SleepData {
        //文件名时间
        int timeFileName;
        //开始记录时间
        int timestart;
        //结束记录时间
        int timeend;
        //氧减指数
        int odi;
        //呼吸暂停低通气指数
        int AHI;
        //最大心跳
        int pr_max;
        //最小心跳
        int pr_min;
        //平均心跳
        int pr_avg;
        //血氧过低时长
        int spo2LowTime;
        //心率过低时长
        int prLowTime;

        int time_awake;                //清醒时长
        int time_light_sleep;     //浅睡时长
        int time_deep_sleep;     //深睡时长
        int sleep_quality;    //睡眠质量
        //睡眠类型
        int sleepType;
        int lowSpo2;
        int avgSpo2;
        int maxSpo2;

        public int getTimeFileName() {
            return timeFileName;
        }

        public void setTimeFileName(int timeFileName) {
            this.timeFileName = timeFileName;
        }

        public int getTimestart() {
            return timestart;
        }

        public void setTimestart(int timestart) {
            this.timestart = timestart;
        }

        public int getTimeend() {
            return timeend;
        }

        /**
         * Set independently of timestart; nothing here checks that the end comes after the start.
         */
        public void setTimeend(int timeend) {
            this.timeend = timeend;
        }

        public int getOdi() {
            return odi;
        }

        public void setOdi(int odi) {
            this.odi = odi;
        }

        /**
         * The field keeps its upper-case name AHI, so the accessor pair is getAHI and setAHI.
         */
        public int getAHI() {
            return AHI;
        }

        public void setAHI(int AHI) {
            this.AHI = AHI;
        }

        public int getPr_max() {
            return pr_max;
        }

        public void setPr_max(int pr_max) {
            this.pr_max = pr_max;
        }

        public int getPr_min() {
            return pr_min;
        }

        public void setPr_min(int pr_min) {
            this.pr_min = pr_min;
        }

        public int getPr_avg() {
            return pr_avg;
        }

        public void setPr_avg(int pr_avg) {
            this.pr_avg = pr_avg;
        }

        public int getSpo2LowTime() {
            return spo2LowTime;
        }

        public void setSpo2LowTime(int spo2LowTime) {
            this.spo2LowTime = spo2LowTime;
        }

        public int getPrLowTime() {
            return prLowTime;
        }

        public void setPrLowTime(int prLowTime) {
            this.prLowTime = prLowTime;
        }

        public int getTime_awake() {
            return time_awake;
        }

        public void setTime_awake(int time_awake) {
            this.time_awake = time_awake;
        }

        public int getTime_light_sleep() {
            return time_light_sleep;
        }

        public void setTime_light_sleep(int time_light_sleep) {
            this.time_light_sleep = time_light_sleep;
        }

        public int getTime_deep_sleep() {
            return time_deep_sleep;
        }

        public void setTime_deep_sleep(int time_deep_sleep) {
            this.time_deep_sleep = time_deep_sleep;
        }

        public int getSleep_quality() {
            return sleep_quality;
        }

        public void setSleep_quality(int sleep_quality) {
            this.sleep_quality = sleep_quality;
        }

        public int getSleepType() {
            return sleepType;
        }

        public void setSleepType(int sleepType) {
            this.sleepType = sleepType;
        }

        public int getLowSpo2() {
            return lowSpo2;
        }

        public void setLowSpo2(int lowSpo2) {
            this.lowSpo2 = lowSpo2;
        }

        public int getAvgSpo2() {
            return avgSpo2;
        }

        public void setAvgSpo2(int avgSpo2) {
            this.avgSpo2 = avgSpo2;
        }

        public int getMaxSpo2() {
            return maxSpo2;
        }

        public void setMaxSpo2(int maxSpo2) {
            this.maxSpo2 = maxSpo2;
        }

        @Override
        public String toString() {
            // Lists all eighteen summary fields in declaration order, for logging.
            return "SleepData{" +
                    "timeFileName=" + timeFileName +
                    ", timestart=" + timestart +
                    ", timeend=" + timeend +
                    ", odi=" + odi +
                    ", AHI=" + AHI +
                    ", pr_max=" + pr_max +
                    ", pr_min=" + pr_min +
                    ", pr_avg=" + pr_avg +
                    ", spo2LowTime=" + spo2LowTime +
                    ", prLowTime=" + prLowTime +
                    ", time_awake=" + time_awake +
                    ", time_light_sleep=" + time_light_sleep +
                    ", time_deep_sleep=" + time_deep_sleep +
                    ", sleep_quality=" + sleep_quality +
                    ", sleepType=" + sleepType +
                    ", lowSpo2=" + lowSpo2 +
                    ", avgSpo2=" + avgSpo2 +
                    ", maxSpo2=" + maxSpo2 +
                    '}';
        }
    }
}
