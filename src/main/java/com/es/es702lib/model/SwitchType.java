/*
 * Gives the int value sent for a switch state or an SpO2 mode.
 */
package com.es.es702lib.model;

/**
 * 健康、体温上电模式、Gyro屏蔽功能、
 * 
 */
public enum SwitchType {
	/**
	 * Values overlap across groups: SWITCH_ON and MODE_SPO2_NORMAL are both 0, and SWITCH_OFF and
	 * MODE_SPO2_CALI are both 1.
	 */
	SWITCH_ON(0x00),		//00000000
	SWITCH_OFF(0x01),		//00000001
	MODE_SPO2_NORMAL(0x00),		//00000000
	MODE_SPO2_CALI(0x01),		//00000001
	MODE_SPO2_HIGH(0x02),		//00000010

	;
	private int value;
	
	private SwitchType(int value){
		this.value = value;
	}

    public int getValue() {
        return value;
    }
}
