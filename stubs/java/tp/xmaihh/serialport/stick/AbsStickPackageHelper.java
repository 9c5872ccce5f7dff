/*
 * Stand-in for the serial-port library's AbsStickPackageHelper: cuts the byte stream into
 * packages. execute returns one package, or null when none is ready.
 */
package tp.xmaihh.serialport.stick;

import java.io.InputStream;

public interface AbsStickPackageHelper {
    byte[] execute(InputStream is);
}
