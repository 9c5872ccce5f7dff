/*
 * Builds the 32-bit selection mask for the batch control frame from thirteen boolean flags.
 * getValue starts from all '1' characters and clears the bit of each set flag at that flag's
 * ControlType value, so unset flags and unused bits stay 1.
 */
package com.es.es702lib.model;

/**
 * Which streams the batch control frame selects. Bit n of the 32-bit mask is the function whose
 * ControlType value is n, and a 0 selects it.
 */
public class BatchOrder {
    public boolean PRESS_FLOW_DATA;
    public boolean THER_FLOW_DATA;
    public boolean NOTCH_60HZ_FILTER;
    public boolean BATTERY_VAL_DATA;
    public boolean FIR_FILTER;
    public boolean HR_SPO2_ALGO;
    public boolean HR_SPO2_DATA;
    public boolean GYRO_ALGO;
    public boolean GYRO_DATA;
    public boolean EEG_ALGO;
    public boolean EEG_DATA;
    public boolean BODY_TEMP_DATA;
    public boolean GYRO_TEMP_DATA;

    /**
     * The 32-character mask, most significant bit first.
     */
    public String getValue() {
        char[] mask = new char[32];
        // Every bit starts as 1, meaning not selected, so with no flag set the result is
        // thirty-two '1' characters.
        java.util.Arrays.fill(mask, '1');
        select(mask, PRESS_FLOW_DATA, ControlType.PRESSURE_DATA);
        select(mask, THER_FLOW_DATA, ControlType.THERMAL_DATA);
        select(mask, NOTCH_60HZ_FILTER, ControlType.UPDATE_NOTCH);
        select(mask, BATTERY_VAL_DATA, ControlType.BATTERY_VAL_DATA);
        select(mask, FIR_FILTER, ControlType.FIR_FILTER);
        select(mask, HR_SPO2_ALGO, ControlType.HR_SPO2_ALGO);
        select(mask, HR_SPO2_DATA, ControlType.HR_SPO2_DATA);
        select(mask, GYRO_ALGO, ControlType.GYRO_ALGO);
        select(mask, GYRO_DATA, ControlType.GYRO_DATA);
        select(mask, EEG_ALGO, ControlType.EEG_ALGO);
        select(mask, EEG_DATA, ControlType.EEG_DATA);
        select(mask, BODY_TEMP_DATA, ControlType.BODY_TEMP_DATA);
        select(mask, GYRO_TEMP_DATA, ControlType.GYRO_TEMP_DATA);
        return new String(mask);
    }

    private static void select(char[] mask, boolean on, ControlType type) {
        if (on) {
            // Index 31 - n places bit n in a string written most significant bit first. A
            // ControlType value of 0 clears the last character and 31 clears the first. A value
            // outside 0..31 throws ArrayIndexOutOfBoundsException.
            mask[31 - type.getValue()] = '0';
        }
    }
}
