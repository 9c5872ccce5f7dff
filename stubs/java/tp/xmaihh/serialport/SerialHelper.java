/*
 * Stand-in for the serial-port library's SerialHelper, which no registry here serves. It opens
 * the device path as the serial line (a tty, a pseudo-terminal made with socat, or any file or
 * FIFO), reads on its own thread through the stick-package helper, and hands each package to
 * onDataReceived. The baud rate is kept but not applied: set the line with stty if it matters.
 */
package tp.xmaihh.serialport;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.stick.AbsStickPackageHelper;

public abstract class SerialHelper {
    private final String port;
    private final int baudRate;
    private AbsStickPackageHelper stickPackageHelper;
    private InputStream input;
    private OutputStream output;
    private Thread readThread;
    private volatile boolean open;

    public SerialHelper(String port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    public void setStickPackageHelper(AbsStickPackageHelper stickPackageHelper) {
        this.stickPackageHelper = stickPackageHelper;
    }

    public synchronized void open() throws IOException {
        input = new FileInputStream(port);
        output = new FileOutputStream(port);
        open = true;
        readThread = new Thread(this::readLoop, "SerialHelper " + port);
        readThread.setDaemon(true);
        readThread.start();
    }

    private void readLoop() {
        while (open) {
            byte[] bytes = stickPackageHelper.execute(input);
            if (bytes != null && open) {
                onDataReceived(new ComBean(port, bytes, bytes.length));
            }
        }
    }

    public synchronized void close() {
        open = false;
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        readThread.interrupt();
    }

    public boolean isOpen() {
        return open;
    }

    public void send(byte[] bytes) {
        try {
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getPort() {
        return port;
    }

    protected abstract void onDataReceived(ComBean comBean);
}
