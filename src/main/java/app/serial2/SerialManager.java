/*
 * Lazily created singleton that opens the serial device chosen by Build.MODEL. Most known models
 * get an android.serialport SerialPort at 115200 baud on a model-specific /dev/ttyS node. The
 * "dorsazo-ms358-01" model instead gets a SerialModule channel on /dev/ttyS2 at 9600 baud. Any
 * other model opens nothing in the constructor. Open failures are only printed and leave the field
 * null. Callers then go through getSerialPort or getSerialChannel, which open a device on demand
 * if none is held and may return null.
 */
package app.serial2;

import hardware.HardwareLog;

import android.os.Build;
import android.serialport.SerialPort;
import android.serialport.SerialPortFinder;

import shell.client.SerialModule;

import java.io.File;
import java.io.IOException;

public class SerialManager {
    /**
     * Set by the constructor for most models or later by getSerialPort; stays null if opening
     * failed.
     */
    private SerialPort serialPort = null;
    private static SerialManager instance;
    private SerialPortFinder portFinder = null;
    /**
     * Shared by the constructor and getSerialChannel, so a channel opened at construction is
     * reused rather than reopened.
     */
    private SerialModule.SerialPort2 serialChannel ;

    // 根据设备型号打开对应的串口
    private SerialManager(){
        String model = Build.MODEL;
        HardwareLog.logInfo("Hardware","[SerialManager][SerialManager()][MODEL:]"+model);
        // Models are matched by exact string equality, so a model name with a different case or
        // suffix falls through every branch and opens nothing.
        if(model.equals("A2204H1")){
            try {
                serialPort = new SerialPort(new File("/dev/ttyS1"),115200, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            HardwareLog.logInfo("Hardware","[SerialManager][SerialManager()][A2204H1]");
        }else if(model.equals("rk3399-mid")){
            try {
                serialPort = new SerialPort(new File("/dev/ttyS4"), 115200, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            HardwareLog.logInfo("Hardware","[SerialManager][SerialManager()][rk3399-mid]");
        }else if(model.equals("dorsazo-ms928-01")||model.equals("MStar Android TV")){
            try {
                serialPort = new SerialPort(new File("/dev/ttyS5"), 115200, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            HardwareLog.logInfo("Hardware","[SerialManager][SerialManager()][dorsazo-md928-01|MStar Android TV]");
        }else if(model.equals("dorsazo-f3399") || model.equals("st-rk3399-01")){
            try {
                serialPort = new SerialPort(new File("/dev/ttyS4"), 115200, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            HardwareLog.logInfo("Hardware","[SerialManager][SerialManager()][dorsazo-f3399|st-rk3399-01]");
        }else if(model.equals("dorsazo-jk3288-c")){
            HardwareLog.logInfo("Hardware","[SerialManager][SerialManager()][dorsazo-jk3288-c]");
        }else if(model.equals("dorsazo-ms358-01")){
            HardwareLog.logInfo("Hardware","[SerialManager][SerialManager()][dorsazo-ms358-01]");
            try {
                serialChannel = SerialModule.getInstance().openSerialPort("/dev/ttyS2", 9600);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(model.equals("st-tx3288-01")||model.equals("st-tx3288-ah-00")||model.equals("st-tx3288-ah-01")){
            try {
                serialPort = new SerialPort(new File("/dev/ttyS3"), 115200, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The instance is built on the first call, which is when the model-specific port gets opened.
     */
    public static SerialManager getInstance(){
        if(instance == null)
            instance = new SerialManager();
        return instance;
    }

    /** 获取串口通道，尚未打开时以 9600 波特率打开 /dev/ttyS2 */
    public SerialModule.SerialPort2 getSerialChannel(){
        // After one successful open, the same channel is returned on every later call.
        if(serialChannel != null){
            return serialChannel;
        }
        try {
            serialChannel = SerialModule.getInstance().openSerialPort("/dev/ttyS2", 9600);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when the open threw, and the next call tries to open again.
        return serialChannel;
    }

    /** 仅当系统存在 /dev/ttyS1 时返回默认串口，否则返回 null */
    public SerialPort getSerialPort(){

        // The SerialPortFinder is created once and kept for later calls.
        if(portFinder==null) {
            portFinder = new SerialPortFinder();
        }
        String[] str=portFinder.getAllDevicesPath();
        // The listed device paths are rescanned on every call; if "/dev/ttyS1" is not among them,
        // null is returned even when serialPort is already open.
        for(String item:str) {
            if(item.equals("/dev/ttyS1")){
                // If a port is already held, it is returned as is, including a device the
                // constructor opened on another node such as /dev/ttyS4.
                if(serialPort == null) {
                    try {
                        HardwareLog.logInfo("Hardware", "[SerialManager][SerialManager()][Default SerialPort]");
                        serialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed open returns null and leaves serialPort null, so the next call
                        // retries.
                        return null;
                    }
                }
                return serialPort;
            }

        }
        return null;
    }
}
