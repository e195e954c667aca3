package message;

import app.hardware.arduino.ArduinoController;

/**
 * The hardware service's IM listener: each IM message goes, with its sender, to the Arduino IM
 * task (ArduinoController.sendCommand → ArduinoImDataTask).
 */
public class ImMessageListener implements app.im.ImMessageListener {
    @Override
    public void onNewMsg(String from, String msg) {
        ArduinoController.getInstance().sendCommand(from, msg);
    }

    @Override
    public void onStateChanged(int state) {
    }
}
