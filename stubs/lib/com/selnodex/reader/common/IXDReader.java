// Stand-in for the RFID reader SDK's IXDReader (vendor SDK, not on Maven Central): only the members called.
package com.selnodex.reader.common;

/** The reader's actions; each answers through ReaderListener.onActionResult. */
public interface IXDReader {
    void addListener(ReaderListener listener);

    void init();

    void getVersion();

    void getPower();

    void setPower(double power);

    void startInventory();

    void stopInventory();

    void release();
}
