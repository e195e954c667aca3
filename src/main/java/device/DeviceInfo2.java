// One V3s display unit on the ZigBee/serial link, known by its 8-byte serial id and the table
// number it shows.
package device;

public class DeviceInfo2 {
    /**
     * Stored and returned as given, with no copy, so changes made by a caller show through.
     */
    private final byte[] serialId;
    private final String tableNo;

    /**
     * Neither value is checked; null or a wrong-length id is kept as is.
     */
    public DeviceInfo2(byte[] serialId, String tableNo) {
        this.serialId = serialId;
        this.tableNo = tableNo;
    }

    public byte[] getSerialId() {
        return serialId;
    }

    public String getTableNo() {
        return tableNo;
    }
}
