/*
 * Builds control and test command frames on top of SendOrder and renders them as hex text. Each
 * constructor inserts entries at index 0 and reads size() between insertions, so the recorded
 * length entries depend on the exact order of the add calls. generateString then wraps the entry
 * list in a fixed prefix and a checksum.
 */
package com.es.es702lib.model;

public class SendControlOrder extends SendOrder {

    public SendControlOrder(ControlType controlType, SwitchType switchType) {
        super(controlType, switchType);
        add(0, 0);
        add(0, getSwitchType().getValue());
        // size() is read at this point, so this length counts only the entries added above it. The
        // final add records a count that also includes the control and class entries.
        add(0, size());//长度
        add(0, getControlType().getValue());
        add(0, ClassType.CONTROL_SWITCH.getValue());
        add(0, size());
    }


    public SendControlOrder(ControlType controlType, byte[] values) {
        super(controlType);
        add(0, values);
        add(0, size());//长度
        add(0, getControlType().getValue());
        add(0, ClassType.CONTROL_DATA.getValue());
        add(0, size());
    }

    public SendControlOrder(TestType testType, SwitchType switchType) {
        super(testType, switchType);
        add(0, 0);
        add(0, getSwitchType().getValue());
        add(0, size());//长度
        add(0, getTestType().getValue());
        add(0, ClassType.TEST_SWITCH.getValue());
        add(0, size());
    }

    /**
     * 生成controlFile对应的demo
     *
     * @return
     */
    public String generateString() {
        // The sum skips entry 0, so the checksum covers entries 1 onward.
        int sum = 0;
        if (size() > 0) {
            for (int i = 1; i < size(); i++) {
                sum += getDataList().get(i);
            }
        }
        StringBuilder result = new StringBuilder();
        result.append(formatToHexStr(0xaa));
        result.append(formatToHexStr(0xaa));

        result.append("00");
        result.append("00");

        for (int a = 0; a < size(); a++) {
            result.append(formatToHexStr(getDataList().get(a) & 0xff));
        }
        // The checksum is 0xff minus the low byte of the sum; for example, a sum of 0x130 gives
        // 0xff - 0x30 = 0xcf.
        result.append(formatToHexStr(0xff - (sum & 0xff)));
        return result.toString();
    }

    /**
     * Builds a separate string from the fixed prefix, a literal 0c, the CONTROL_DATA class and the
     * three values formatted by formatToFourBitHexStr. It does not read this order's entry list.
     */
    public String SetSpo2Coefs(int a, int b, int c) {
        StringBuilder result = new StringBuilder();
        result.append(formatToHexStr(0xaa));
        result.append(formatToHexStr(0xaa));
        result.append("00");
        result.append("00");
        result.append("0c");
        result.append(formatToHexStr(ClassType.CONTROL_DATA.getValue()));
        result.append(formatToFourBitHexStr(a));
        result.append(formatToFourBitHexStr(b));
        result.append(formatToFourBitHexStr(c));
        return result.toString();
    }
}
