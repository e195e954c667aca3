/*
 * Writes one character to the UART power control file, chosen by the flag given to the
 * constructor. Each call to execute makes one write and logs the character written.
 */
package app.serial;

import app.hardware.arduino.message.HardwareMessage;

import hardware.HardwareLog;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class UartPowerWriter implements HardwareMessage {
    private boolean powerOn;

    public UartPowerWriter(boolean powerOn2) {
        this.powerOn = powerOn2;
    }

    @Override
    public void execute() {
        Writer fileWriter = null;
        // '1' powers the UART on, '0' powers it off
        int ledControlState = 48;
        if (this.powerOn) {
            ledControlState = 49;
        }
        try {
            fileWriter = new FileWriter("/sys/uart_power/uart_power");
            // Writer.write(int) writes the value as a single character, so the file receives 1 or
            // 0 rather than the digits of 48 or 49.
            fileWriter.write(ledControlState);
            fileWriter.close();
            HardwareLog.logInfo("Hardware", "[SerialWriteThread][GpioLedControl][State]" + ((char) ledControlState));
        } catch (IOException e) {
            e.printStackTrace();
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
