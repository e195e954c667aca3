/*
 * Writes one byte array to SerialManager's serial port when executed as a queued task, recording
 * the outcome in SerialStatus.writeStatus.
 */
package app.serial;

import android.serialport.SerialPort;

import app.hardware.arduino.message.BaseReceiver;
import app.serial2.SerialManager;
import app.status.SerialStatus;

import hardware.HardwareLog;

import java.io.IOException;
import java.io.OutputStream;

public class SerialWriteTask extends BaseReceiver {

    private byte[] data;
    private SerialManager serialManager;

    /**
     * The array is stored by reference, so whatever it holds when execute runs is what gets
     * written.
     */
    public SerialWriteTask(byte[] data) {
        this.data = data;
        this.serialManager = SerialManager.getInstance();
    }

    @Override
    public void execute() {

        // The instance is fetched again if the constructor got null from getInstance.
        if(serialManager == null){
            serialManager = SerialManager.getInstance();
        }
        SerialPort serialPort = serialManager.getSerialPort();
        OutputStream outputStream = null;

        // The body ends in return after one write attempt, so this acts as a single pass guarded
        // by a non-null port.
        while (serialPort != null) {

            outputStream = serialPort.getOutputStream();

            if(outputStream == null){
                continue;
            }

            HardwareLog.logInfo("Hardware","[SerialWriteThread][SerialWriteDataTask][write init ready]");
            try {
                // A failed write is recorded and printed, and the data is not sent again.
                outputStream.write(data);
                SerialStatus.writeStatus = "串口写入正常";
            } catch (IOException e) {
                SerialStatus.writeStatus = "串口写入异常异常"+ ":" + e.getMessage();
                e.printStackTrace();
                // The stream is SerialManager's port's and stays open for the next write.
            }
            HardwareLog.logInfo("Hardware","[SerialWriteThread][SerialWriteDataTask][write data over]");

            return;
        }

        // With no port the data is dropped after the status update.
        HardwareLog.logInfo("Hardware","[SerialWriteThread][SerialWriteDataTask][serialPort Is Null]");
        SerialStatus.writeStatus = "串口写入异常异常"+ ":" +"SerialPort Is Null";

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serialPort = serialManager.getSerialPort();

    }
}
