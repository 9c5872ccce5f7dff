/*
 * Holds one person's SpO2-monitoring settings: id, age, sex, heart-rate and SpO2 alarm switches
 * with their thresholds, and two light-sensor settings. Each field has a default, so an
 * unconfigured object is already usable. Setters store values as given without range checks, so
 * nothing keeps alarmHeartMin below alarmHeartMax.
 */
package com.es.es702lib.bean;

public class Spo2Info {


    private int id = 0;

    /**
     * 年龄
     */
    private int age = 1;

    /**
     * 性别
     */
    private int sex = 0;

    /**
     * 是否开启心率的报警
     */
    private boolean alarmHeart = false;

    /**
     * 是否开启血氧的报警
     */
    private boolean alarmSpo2 = false;

    /********下面都是默认值********/

    /**
     * 血氧报警的最小值,默认75
     */
    private int alarmSpo2Min = 75;

    /**
     * 心率报警的最小值,默认35
     */
    private int alarmHeartMin = 35;

    /**
     * 心率报警的最大值,默认100
     */
    private int alarmHeartMax = 100;

    /**
     * 光敏门限等级,默认1
     */
    private int lightLevel = 1;

    /**
     * 光敏检测时间,默认1
     */
    private int lightTime = 1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public boolean isAlarmHeart() {
        return alarmHeart;
    }

    public void setAlarmHeart(boolean alarmHeart) {
        this.alarmHeart = alarmHeart;
    }

    public boolean isAlarmSpo2() {
        return alarmSpo2;
    }

    /**
     * Only flips the switch; the SpO2 threshold is kept whether the alarm is on or off.
     */
    public void setAlarmSpo2(boolean alarmSpo2) {
        this.alarmSpo2 = alarmSpo2;
    }

    public int getAlarmSpo2Min() {
        return alarmSpo2Min;
    }

    /**
     * Accepts any int; nothing limits it to a valid percentage range.
     */
    public void setAlarmSpo2Min(int alarmSpo2Min) {
        this.alarmSpo2Min = alarmSpo2Min;
    }

    public int getAlarmHeartMin() {
        return alarmHeartMin;
    }

    public void setAlarmHeartMin(int alarmHeartMin) {
        this.alarmHeartMin = alarmHeartMin;
    }

    public int getAlarmHeartMax() {
        return alarmHeartMax;
    }

    /**
     * With the defaults the heart-rate window is 35 to 100. Setting the maximum to 30 leaves the
     * minimum above it, and this class accepts that.
     */
    public void setAlarmHeartMax(int alarmHeartMax) {
        this.alarmHeartMax = alarmHeartMax;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public void setLightLevel(int lightLevel) {
        this.lightLevel = lightLevel;
    }

    public int getLightTime() {
        return lightTime;
    }

    public void setLightTime(int lightTime) {
        this.lightTime = lightTime;
    }

    @Override
    public String toString() {
        // Lists all ten settings in declaration order, for logging.
        return "Spo2Info{" +
                "id=" + id +
                ", age=" + age +
                ", sex=" + sex +
                ", alarmHeart=" + alarmHeart +
                ", alarmSpo2=" + alarmSpo2 +
                ", alarmSpo2Min=" + alarmSpo2Min +
                ", alarmHeartMin=" + alarmHeartMin +
                ", alarmHeartMax=" + alarmHeartMax +
                ", lightLevel=" + lightLevel +
                ", lightTime=" + lightTime +
                '}';
    }
}
