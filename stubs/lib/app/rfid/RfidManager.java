// Placeholder for [12/14] (RFID: the real manager is src/main/java/app/rfid/RfidManager.java, which
// needs the reader vendor's SDK): only what the RFID tasks and ArduinoImDataTask call. With no
// reader it keeps the port and power asked for and reports the reader stopped.
package app.rfid;

public class RfidManager {
    private static final RfidManager instance = new RfidManager();
    private String port = "";
    private String status = "stopped";

    public static RfidManager getInstance() {
        return instance;
    }

    public String getEpc() {
        return "";
    }

    public String getPort() {
        return port;
    }

    public String getStatus() {
        return status;
    }

    public void initHighReader2(String port) {
        this.port = port;
        status = "no reader";
    }

    public void setPower(String strPower) {
    }

    public void stopReader() {
        status = "stopped";
    }
}
