/*
 * A HardwareMessage that, when executed, passes its power text to RfidManager.setPower, which
 * checks the text and saves it for the next reader start.
 */
package app.rfid;

import app.hardware.arduino.message.HardwareMessage;
import hardware.HardwareLog;

public class RfidPowerTask implements HardwareMessage {
    private String powerValue;
    /**
     * Kept as text; parsing and the range check happen in setPower.
     */
    public RfidPowerTask(String value){
        this.powerValue = value;
    }

    @Override
    public void execute() {
        RfidManager rfidManager;
        rfidManager = RfidManager.getInstance();
        if(rfidManager == null){
            HardwareLog.logInfo("Hardware","[RfidHighSerialPowerTask][doWork()]RfidManager Is Null");
            return;
        }
        rfidManager.setPower(this.powerValue);
    }
}
