/*
 * A HardwareMessage that, when executed, starts the RFID reader on the given serial port through
 * the RfidManager singleton.
 */
package app.rfid;

import app.hardware.arduino.message.HardwareMessage;
import hardware.HardwareLog;

public class RfidInitTask implements HardwareMessage {
    private RfidManager rfidManager;
    private String port;

    public RfidInitTask(String port) {
        this.port = port;
    }

    private void init(){
        /*
         * 初始化
         * */
        HardwareLog.logInfo("Hardware","[RfidHighSerialTask][init()]");
        // The manager is fetched on the first execute and reused on later runs.
        if(rfidManager == null){
            rfidManager = RfidManager.getInstance();
        }
        rfidManager.initHighReader2(port);
    }

    @Override
    public void execute(){
        init();
    }
}
