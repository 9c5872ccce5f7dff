/*
 * Names the class value that SendControlOrder adds to each command: test or control, switch or
 * data, or device command.
 */
package com.es.es702lib.model;

public enum ClassType {
	TEST_SWITCH(0x20),// 0010 0000
	TEST_DATA(0x21),// 0010 0001
	CONTROL_SWITCH(0x22),// 0010 0010
	CONTROL_DATA(0x23),// 0010 0011
	DEVICE_CMD(0x24);// 0010 0100
	private int value;
	
	private ClassType(int value){
		this.value = value;
	}
	
	public int getValue(){
		return value;
	}
	
	/**
	 * Unknown values fall back to TEST_SWITCH rather than null, so 0x25, for example, is
	 * indistinguishable from a real 0x20.
	 */
	public static ClassType getType(int value){
		switch (value) {
		case 0x20:
			return TEST_SWITCH;
		case 0x21:
			return TEST_DATA;
		case 0x22:
			return CONTROL_SWITCH;
		case 0x23:
			return CONTROL_DATA;
		case 0x24:
			return DEVICE_CMD;
		default:
			return TEST_SWITCH;
		}
	}
}
