/*
 * A HardwareMessage that, when executed, stops inventory and releases the reader through the
 * RfidManager singleton.
 */
package app.rfid;

import app.hardware.arduino.message.HardwareMessage;
import hardware.HardwareLog;

public class RfidStopTask implements HardwareMessage {
    private void doWork(){
        RfidManager rfidManager;
        rfidManager = RfidManager.getInstance();
        if(rfidManager == null){
            HardwareLog.logInfo("Hardware","[RfidHighSerialStopTask][stop()]RfidManager Is Null");
            return;
        }
        // Afterwards the reader is null. A new RfidInitTask can start it again once the release
        // callback has cleared working.
        rfidManager.stopReader();
    }

    @Override
    public void execute() {
        doWork();
    }
}
