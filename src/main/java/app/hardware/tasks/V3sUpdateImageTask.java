/*
 * Sends every known device a fixed 18-byte command frame with function 2 and no payload, over both
 * the USB link and the Arduino controller, with 400 ms between devices. An empty device list is
 * logged as an error and nothing is sent.
 */
package app.hardware.tasks;

import app.hardware.arduino.ArduinoController;

import app.hardware2.UsbManager2;

import java.util.Vector;

import hdl.DeviceManager;
import device.DeviceInfo2;
import hardware.HardwareLog;

public class V3sUpdateImageTask implements Runnable
{
    public void run()
    {
        Vector<DeviceInfo2> devices = DeviceManager.getInstance ().getDevices();
        if ( devices.size() == 0)
        {
            HardwareLog.logError("Hardware","[HdlV3sUpdateImage][run()][Device Size Is 0]");
            return;
        }

        for ( int i = 0; i < devices.size(); ++ i)
        {
            byte[] serial_id = devices.get(i).getSerialId();
            // Each device gets a fresh frame: byte 1 is 16 (18 minus 2), the counter is 0, exactly
            // 8 serial-id bytes fill 7 to 14, and the end byte 0xFE sits at 17.
            byte[] frame = new byte[18];
            frame[0] = -4;
            frame[1] = 16;
            frame[2] = 1;
            frame[3] = 1;
            frame[4] = 102;
            frame[5] = -1;
            frame[6] = 0;
            System.arraycopy(serial_id, 0, frame, 7, 8);//serial id
            // The function byte is the only byte that differs from the frame V3sResetImageTask
            // builds, which uses 4.
            frame[15] = 2;
            frame[16] = 0;
            frame[17] = -2;

            UsbManager2.getInstance().controlEbt(frame);
            ArduinoController.getInstance().sendDisplayData(frame);

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
