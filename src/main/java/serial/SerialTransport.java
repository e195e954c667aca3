/*
 * Blocking byte transport that reads or writes an array slice within a timeout and returns the
 * byte count.
 */
package serial;

public interface SerialTransport {

    public int read(byte[] buf, int off, int len, int timeout)
            throws SerialException;

    public int write(byte[] buf, int off, int len, int timeout)
            throws SerialException;

}
