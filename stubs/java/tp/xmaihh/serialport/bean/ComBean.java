/*
 * Stand-in for the serial-port library's ComBean: one package read from the port.
 */
package tp.xmaihh.serialport.bean;

public class ComBean {
    public final String sComPort;
    public final byte[] bRec;

    public ComBean(String port, byte[] buffer, int size) {
        sComPort = port;
        bRec = new byte[size];
        System.arraycopy(buffer, 0, bRec, 0, size);
    }
}
