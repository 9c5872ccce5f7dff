/*
 * Cuts a serial input stream into fixed-size packets by reading one byte at a time until stackLen
 * bytes are collected.
 */
package tp.xmaihh.serialport.stick;

import java.io.IOException;
import java.io.InputStream;

public class StaticLenStickPackageHelper implements AbsStickPackageHelper {

    private int stackLen = 16;

    public StaticLenStickPackageHelper(int stackLen) {
        this.stackLen = stackLen;
    }

    @Override
    public byte[] execute(InputStream inputStream) {
        int readLI = -1;
        byte[] readByte = new byte[stackLen];
        int readIndex = 0;
        try {
            while(readIndex < stackLen && (readLI = inputStream.read()) != -1){
                readByte[readIndex++] = ((byte) readLI);
            }
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
        // A stream that ends early returns null: with stackLen 16, an end after 10 bytes drops
        // those 10 bytes.
        if (readLI == -1) return null;
        return readByte;
    }
}
