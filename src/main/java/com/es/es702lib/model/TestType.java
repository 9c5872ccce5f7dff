/*
 * Test kinds with their numeric codes, plus a reverse lookup from code to constant.
 */
package com.es.es702lib.model;

public enum TestType {
	SELF_INSPECTION_TEST(1),
	BREATH_LED_TEST(2),
	EEG_TEST(3),
	GYRO_TEST(4),
	HR_SPO2_TEST(5),
	MIC_TEST(6),
	BODY_TEMP_TEST(7),
	FULLLOAD_POWER_TEST(8),
	EMPTYLOAD_POWER_TEST(9),
	OFFLINE_POWER_TEST(10),
	BLE_BANDWIDTH_TEST(11),
	SD_CARD_READ_WRITE_TEST(12),	//SD卡读写测试
    BATTERY(13);
	private int value;
	
	private TestType(int value){
		this.value = value;
	}
	
	public int getValue(){
		return value;
	}

    /**
     * Checks every constant except SELF_INSPECTION_TEST by value and returns the match; for
     * example, 12 gives SD_CARD_READ_WRITE_TEST. Anything unmatched, such as 0 or 14, falls
     * through to SELF_INSPECTION_TEST, which is also the result for its own code 1. Since all
     * codes differ, the order of the checks does not change the result.
     */
    public static TestType getTestTypeByValue(int value) {
        if (value == EMPTYLOAD_POWER_TEST.getValue()) {
            return EMPTYLOAD_POWER_TEST;
        } else if(value == FULLLOAD_POWER_TEST.getValue()) {
            return FULLLOAD_POWER_TEST;
        }else if(value == EEG_TEST.getValue()) {
            return EEG_TEST;
		}else if(value == MIC_TEST.getValue()) {
			return MIC_TEST;
		}else if(value == OFFLINE_POWER_TEST.getValue()) {
			return OFFLINE_POWER_TEST;
		}else if(value == BODY_TEMP_TEST.getValue()) {
			return BODY_TEMP_TEST;
		}else if(value == HR_SPO2_TEST.getValue()) {
			return HR_SPO2_TEST;
		}else if(value == GYRO_TEST.getValue()) {
			return GYRO_TEST;
		}else if(value == BREATH_LED_TEST.getValue()) {
			return BREATH_LED_TEST;
		}else if(value == BLE_BANDWIDTH_TEST.getValue()) {
			return BLE_BANDWIDTH_TEST;
		}else if(value == SD_CARD_READ_WRITE_TEST.getValue()) {
            return SD_CARD_READ_WRITE_TEST;
        }else if(value == BATTERY.getValue()) {
            return BATTERY;
        }
		return SELF_INSPECTION_TEST;
	}
}
