/*
 * Reads the serial port held by SerialManager without end and turns what arrives into SerialStatus
 * fields, broadcasts and replies, using one of three parsers chosen by the device model. execute
 * waits for a port and its input stream, then hands the stream to readFrames, readEbtStream or
 * readTextStream. Each reader loops until end of stream or a read error, then returns so execute
 * can query the port again. Framed input goes through dispatchMessage to the login, floor and
 * breakdown handlers, which check a trailing checksum and reply through ArduinoController.
 */
package app.serial;

import app.hardware.arduino.ArduinoController;
import ashy.earl.common.app.App;
import app.doorset.DoorsetManager;
import app.hardware.arduino.message.HardwareMessage;
import app.serial2.SerialManager;
import app.status.SerialStatus;
import util.HexUtil;

import android.content.Intent;
import android.os.Build;
import android.serialport.SerialPort;

import com.dorsazo.hardware.screencontrol.ScreenConfigManager;

import hardware.HardwareLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements HardwareMessage; all work starts in execute, which has no exit path of its own.
 */
public class SerialReadTask implements HardwareMessage {

    /**
     * Bytes gathered by readEbtStream between frames, read and cleared by parseEbtData2. Because
     * it is an instance field, a partial frame survives when readEbtStream returns and is called
     * again on a new stream.
     */
    private List dataBuffer = new ArrayList();

    @Override
    public void execute() {

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SerialManager serialManager = SerialManager.getInstance();
        SerialPort serialPort = serialManager.getSerialPort();

        InputStream inputStream = null;

        // There is no break or return in this loop, so it keeps reading for as long as execute
        // runs; only an unchecked exception ends it.
        while (true) {

            if (serialPort != null) {
                inputStream = serialPort.getInputStream();

                if (inputStream != null) {

                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][Get The InputStream Ready]");
                    String model = Build.MODEL;

                    // An exact match on A2204H1 uses the CR LF framed protocol, any model
                    // containing st-tx3288 uses the 0x2F-terminated byte stream, and every other
                    // model reads plain text commands.
                    if (model.equals("A2204H1")) {
                        readFrames(inputStream);
                    } else if (model.contains("st-tx3288")) {
                        readEbtStream(inputStream);
                    } else {
                        readTextStream(inputStream);
                    }
                }
                // A reader returns when its stream fails; wait and query the port again.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                serialPort = serialManager.getSerialPort();
            } else {
                HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][SerialPort Is Null]");
                // Within this task readStatus is only ever overwritten, so it shows the outcome of
                // whichever reader or branch ran last.
                SerialStatus.readStatus = "串口读取异常异常:SerialPort Is Null";
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                serialPort = serialManager.getSerialPort();
            }
        }
    }

    private void readFrames(InputStream inputStream) {
            // Holds Byte objects for the frame being built; it is local, so a partial frame is
            // lost when this method returns.
            List tempFramaList = new ArrayList();
            int count =0;

            // Collect 9- or 16-byte frames that end with CR LF
            while (true) {
                try {

                    // A read can return part of a frame or bytes of two frames, and the checks
                    // below test only the list's total length, so a frame is dispatched only when
                    // the list is exactly 9 or 16 bytes after some read.
                    byte[] buffer = new byte[16];
                    if (inputStream != null) {
                        count = inputStream.read(buffer);
                    } else {
                        count = 0;
                    }
                    // -1 means end of stream; a count of 0 copies nothing and re-runs the checks
                    // on the unchanged list.
                    if (count < 0) {
                        return;
                    }
                    byte[] bs = new byte[count];
                    System.arraycopy(buffer, 0, bs, 0, count);

                    for (int i = 0; i < count; i++) {
                        tempFramaList.add(bs[i]);
                    }

                    // These checks run on the whole accumulated list after each read. A list of
                    // exactly one byte is kept only if that byte is 0xA5. From two bytes on, byte
                    // 1 outside 0x01-0x03 drops everything.
                    if (tempFramaList.size() == 1 && ((Byte) tempFramaList.get(0)) != (byte) 0xA5) {
                        tempFramaList.clear();
                    } else if (tempFramaList.size() >= 2 && ((Byte) tempFramaList.get(1)) != 0x01 && ((Byte) tempFramaList.get(1)) != 0x02 && ((Byte) tempFramaList.get(1)) != 0x03) {
                        tempFramaList.clear();
                    } else if (tempFramaList.size() == 9 || tempFramaList.size() == 16) {
                        if ((Byte) tempFramaList.get(tempFramaList.size() - 1) == 0x0A && (Byte) tempFramaList.get(tempFramaList.size() - 2) == 0x0D) {
                            // Each handler copies the list into an array and clears it before
                            // parsing.
                            dispatchMessage(tempFramaList);
                            tempFramaList.clear();
                            SerialStatus.readStatus = "串口读取正常";
                        }
                    } else if (tempFramaList.size() > 16) {
                        // Reached when a read carries the list past 16 bytes without stopping at 9
                        // or 16, for example 10 bytes followed by a read of 8.
                        SerialStatus.readStatus = "串口读取异常异常:数据长度超出协议";
                        tempFramaList.clear();
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    try {
                        // The stream is closed before returning; execute then asks SerialManager
                        // for the port and its input stream again.
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][Read Data Error]" + e.getMessage());
                    SerialStatus.readStatus = "串口读取异常异常:" + e.getMessage();
                    inputStream = null;
                    return;
                }
            }
    }

    /**
     * Adds bytes 1 through length-4, everything between byte 0 and the checksum, CR and LF, and
     * keeps the low 8 bits. In a 9-byte frame bytes 1 to 5 are summed and compared with byte 6: 03
     * 01 01 10 00 gives 0x15. Java bytes are signed, but the low 8 bits still equal the unsigned
     * sum mod 256: F0 plus 20 is -16 + 32 = 0x10, as is 0x110 & 0xFF.
     */
    private byte checksumBody(byte[] data) {
        byte[] body = data;
        int sum = 0;
        for (int i = 1; i <= body.length - 4; i++) {
            sum += body[i];
        }
        return (byte) (sum & 0xff);
    }

    /**
     * Dispatches a frame by its command byte.
     */
    private void dispatchMessage(List dataList) {
        // The switch unboxes byte 1; readFrames only dispatches lists whose byte 1 is 0x01, 0x02
        // or 0x03.
        switch ((Byte) dataList.get(1)) {
            case 0x01:
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][elevatorHandleMessage]parseDeviceId()");
                handleDeviceLogin(dataList);
                break;
            case 0x02:
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][elevatorHandleMessage]parseLevelMsg()");
                handleLevelMsg(dataList);
                break;
            case 0x03:
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][elevatorHandleMessage]parseBreakDownMsg()");
                handleBreakdown(dataList);
                break;
            default:
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][elevatorHandleMessage]undefine command:" + dataList.get(1));
                break;
        }

    }

    /**
     * Compares the whole gathered text exactly with the two backlight commands. Any other text
     * that passed readTextStream's start and end test, such as "dXYZScreen", is only logged.
     */
    private void handleCommand(String text) {
        switch (text) {
            case "dorsazo-ms928-01_CloseScreen":
                ScreenConfigManager.getScreenConfigManager().closeScreenBackLight();
                break;
            case "dorsazo-ms928-01_OpenScreen":
                ScreenConfigManager.getScreenConfigManager().openScreenBackLight();
                break;
            default:
                HardwareLog.logInfo("Hardware", "[SerialReadDataTask][handlerStr][Default Case]" + text);
                break;
        }
    }

    /**
     * Appends trimmed chunks to SerialStatus.pendingText until the text starts with "d" and ends
     * with "Screen". It then runs the text as a command and resets it. Any chunk that leaves the
     * text not starting with "d" discards everything gathered so far.
     */
    private void readTextStream(InputStream inputStream) {

            try {
                while (true) {
                    // Each chunk of up to 1024 bytes is decoded with the platform default charset
                    // and trimmed, so spaces and line endings between chunks vanish before
                    // joining.
                    byte[] buffer = new byte[1024];
                    int count = inputStream.read(buffer);
                    if (count < 0) {
                        return;
                    }
                    byte[] bs = new byte[count];
                    System.arraycopy(buffer, 0, bs, 0, count);
                    String iStr = new String(bs).trim();
                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][Read Data]" + iStr);
                    // pendingText is a static field on SerialStatus, so a partial command survives
                    // when this method returns and is re-entered on a new stream. Example: chunks
                    // "dorsazo-ms928-01_Open" then "Screen" join into the open command, while a
                    // first chunk "OK" fails the start test and is dropped.
                    SerialStatus.pendingText += iStr;

                    if (!SerialStatus.pendingText.startsWith("d")) {
                        SerialStatus.pendingText = "";
                        continue;
                    }

                    // A partial such as "dorsazo-ms928-01_Close" stays pending until a later
                    // chunk completes it.
                    if (!SerialStatus.pendingText.endsWith("Screen")) {
                        continue;
                    }

                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][Allow Data]" + SerialStatus.pendingText);
                    //backlight opening or off screen
                    SerialStatus.readStatus = "串口读取正常";
                    // lastCommand keeps the matched text after pendingText is reset below.
                    SerialStatus.lastCommand = SerialStatus.pendingText;
                    handleCommand(SerialStatus.pendingText);
                    SerialStatus.pendingText = "";
                }

            } catch (IOException e) {
                e.printStackTrace();
                // After the first read error, reading resumes once with the same rules; a later
                // error or end of stream returns so the port is queried again.
                while (true) {
                    try {
                        while (true) {
                            byte[] buffer = new byte[1024];
                            int count = inputStream.read(buffer);
                            if (count < 0) {
                                return;
                            }
                            byte[] bs = new byte[count];
                            System.arraycopy(buffer, 0, bs, 0, count);
                            String iStr = new String(bs).trim();
                            HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][Read Data]" + iStr);
                            SerialStatus.pendingText += iStr;

                            if (!SerialStatus.pendingText.startsWith("d")) {
                                SerialStatus.pendingText = "";
                                continue;
                            }

                            if (!SerialStatus.pendingText.endsWith("Screen")) {
                                continue;
                            }

                            HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][Allow Data]" + SerialStatus.pendingText);
                            //backlight opening or off screen
                            SerialStatus.readStatus = "串口读取正常";
                            SerialStatus.lastCommand = SerialStatus.pendingText;
                            handleCommand(SerialStatus.pendingText);
                            SerialStatus.pendingText = "";
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return;
                    }
                }

            }
    }

    /**
     * Processing equipment alarm information
     */
    private void handleBreakdown(List data) {
        // Copies the Byte list into an array and clears the caller's list, so readFrames starts
        // the next frame empty.
        byte[] bytes = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            bytes[i] = ((Byte) data.get(i)).byteValue();
        }
        data.clear();

        // readFrames only dispatches frames ending in CR LF, so frames coming from there always
        // pass this check.
        if (bytes[bytes.length - 2] != 0x0D || bytes[bytes.length - 1] != 0x0A) {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseBreakDownMsg()]End Mark Error");
            return;
        }

        if (bytes[1] != 0x03) {
            return;
        }

        // Byte 2 must be 0x01; any other value is logged and gets no reply.
        if (bytes[2] != 0x01) {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseBreakDownMsg()]Data Length Error");
            return;
        }

        // The checksum sits three bytes from the end: byte 6 of a 9-byte frame, byte 13 of a
        // 16-byte one. Only byte 3 equal to 0x01 is acted on; a valid frame with another byte 3
        // gets no reply.
        if ((checksumBody(bytes) == bytes[bytes.length - 3])) {
            switch (bytes[3]) {
                case 0x01:
                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseBreakDownMsg()]Person_Trapped");

                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ELEVATOR_ERRORMSG");
                    intent.putExtra("error", "困人故障");
                    App.getAppContext().sendBroadcast(intent);

                    // The second broadcast carries fixed vid and pid values of 9999 plus the
                    // device_type and content strings, sent as the action
                    // action.inputevent.askeyboard.
                    Intent inputEventIntent = new Intent();
                    inputEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inputEventIntent.putExtra("vid", 9999);
                    inputEventIntent.putExtra("pid", 9999);
                    inputEventIntent.setAction("action.inputevent.askeyboard");
                    inputEventIntent.putExtra("device_type", "ELEVATOR_BREAKDOWN");
                    inputEventIntent.putExtra("content", "elevator_person_trapped");
                    App.getAppContext().sendBroadcast(inputEventIntent);

                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseBreakDownMsg()]Send Broadcast Success");

                    // Acknowledge the message: 01h means success
                    byte successByte = 0x01;
                    // Reply layout: A5, command 03, 01, 00, byte 4 of the received frame echoed
                    // back, status, checksum, CR LF. checksum reads only bytes 1 to 5, so it can
                    // run before bytes 6 to 8 are set. With echoed byte 0x10 and status 01:
                    // 03+01+00+10+01 = 0x15.
                    byte[] sb = new byte[9];
                    sb[0] = (byte) 0xA5;
                    sb[1] = 0x03;
                    sb[2] = 0x01;
                    sb[3] = 0;
                    sb[4] = bytes[4];
                    sb[5] = successByte;
                    sb[6] = checksum(sb);
                    sb[7] = 0x0D;
                    sb[8] = 0x0A;
                    ArduinoController.getInstance().sendDisplayData(sb);
                    // setEnabled(true) follows only the success reply for this case.
                    ArduinoController.getInstance().setEnabled(true);
                    break;
                default:
                    break;
            }
        } else {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseBreakDownMsg()]Check Error");
            // Acknowledge the message: 02h means checksum error
            byte errorByte = 0x02;
            // Same layout with status 02; with echoed byte 0x10 the checksum is 0x16.
            byte[] sb = new byte[9];

            sb[0] = (byte) 0xA5;
            sb[1] = 0x03;
            sb[2] = 0x01;
            sb[3] = 0;
            sb[4] = bytes[4];
            sb[5] = errorByte;
            sb[6] = checksum(sb);
            sb[7] = 0x0D;
            sb[8] = 0x0A;
            ArduinoController.getInstance().sendDisplayData(sb);
        }
    }

    /**
     * Process the device registration result succeeded login (1), failed login (2), others (3)
     */
    private void handleDeviceLogin(List data) {
        // Copies and clears the list the same way as handleBreakdown.
        byte[] result = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            result[i] = ((Byte) data.get(i)).byteValue();
        }

        data.clear();

        // Here and on a checksum failure only loginMessage is written, so loginSuccess keeps its
        // previous value.
        if (result[result.length - 2] != 0x0D || result[result.length - 1] != 0x0A) {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseDeviceId()]End Mark Error");
            SerialStatus.loginMessage = "End Mark Error";
            return;
        }

        // A wrong command in byte 1 or a byte 2 other than 0x01 returns silently, leaving both
        // login fields unchanged.
        if (result[1] != 0x01) {
            return;
        }

        if (result[2] != 0x01) {
            return;
        }

        if ((checksumBody(result) == result[result.length - 3])) {
            // Byte 5 holds the result code; values other than 1, 2 or 3 match no case and change
            // nothing.
            switch (result[5]) {
                case 1:
                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseDeviceId()]login successfully");
                    SerialStatus.loginMessage = "Login Success";
                    SerialStatus.loginSuccess = true;
                    break;
                case 2:
                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseDeviceId()]login failure");
                    SerialStatus.loginMessage = "Login Failure";
                    SerialStatus.loginSuccess = false;
                    break;
                case 3:
                    HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseDeviceId()]login failure other case");
                    SerialStatus.loginMessage = "Login Other Case";
                    SerialStatus.loginSuccess = false;
                    break;
            }
        } else {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseDeviceId()]Check Error");
            SerialStatus.loginMessage = "Login Check Error";
        }
    }

    /**
     * Checks the length of the 0x2F-terminated frame in dataBuffer, replies, then passes byte 5 to
     * DoorsetManager as the floor. With 4 or fewer bytes it returns without clearing, so the
     * buffer keeps growing until another read ends in 0x2F or it passes 100 bytes.
     */
    private void parseEbtData2() {

        if (dataBuffer.size() <= 4) {
            return;
        }

        // Byte 3 is read signed and the frame must be exactly 5 bytes longer: byte 3 = 0x02
        // requires 7 bytes. A byte 3 of 0x80 or more gives a negative target that never matches
        // the size, so such a buffer is always cleared.
        int checkLength = 5 + ((Byte) dataBuffer.get(3)).byteValue();
        HardwareLog.logInfo("Hardware", "[parseEbtData()]" + "checkLength:" + checkLength + "[Data Size:]" + dataBuffer.size());
        // The size-under-6 test rejects a 5-byte buffer whose byte 3 is 0, since byte 5 is read
        // below.
        if (checkLength != dataBuffer.size() || dataBuffer.size() < 6) {
            HardwareLog.logError("Hardware", "[parseEbtData()][Protocol Length Check Error]");
            dataBuffer.clear();
            return;
        }
        int dataLength = dataBuffer.size();
        // & 0xFF turns the signed bytes into 0 to 255 for logging.
        int indexNumber = ((Byte) dataBuffer.get(2)).byteValue() & 0xFF;
        int funcNumber = ((Byte) dataBuffer.get(4)).byteValue() & 0xFF;
        int valueNumber = ((Byte) dataBuffer.get(5)).byteValue() & 0xFF;
        HardwareLog.logInfo("Hardware", "[parseEbtData()]" + "[DATA Length]" + dataLength +
                "\r\n" + "[Index]" + indexNumber +
                "\r\n" + "[Fun]" + funcNumber +
                "\r\n" + "[Value]" + valueNumber + "\r\n");

        // A fixed 9-byte reply in which only bytes 6 and 8 change, taking received bytes 2 and 4.
        byte[] downData = {(byte) 0xFC, 0x07, 0x02, 0x01, 0x55, (byte) 0xFF, (byte) 0x00, 0x01, 0x00};
        downData[6] = ((Byte) dataBuffer.get(2)).byteValue();
        downData[8] = ((Byte) dataBuffer.get(4)).byteValue();

        ArduinoController.getInstance().sendDisplayData(downData);

        // Byte 5, read as 0 to 255, becomes the floor value.
        DoorsetManager.getInstance().setFloor(((Byte) dataBuffer.get(5)).byteValue() & 0xFF);

        dataBuffer.clear();

    }

    /**
     * Processing floor data
     */
    private void handleLevelMsg(List data) {
        byte[] levelData = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            levelData[i] = (byte) data.get(i);
        }

        data.clear();

        // count stays 0 and is reported as both speed and count in the JSON.
        Integer count = 0;

        if (levelData[levelData.length - 2] != 0x0D || levelData[levelData.length - 1] != 0x0A) {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]End Mark Error");
            return;
        }

        if (levelData[1] != 0x02) {
            return;
        }

        // readFrames dispatches only 9- or 16-byte frames and this test needs at least 12, so only
        // 16-byte frames reach the checksum; byte 11 is echoed in the reply below.
        if (levelData[2] != 0x08 || levelData.length < 12) {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Data Length Error");
            return;
        }

        if ((checksumBody(levelData) == levelData[levelData.length - 3])) {
            HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Parse Elevator Message:");

            // Byte 3 packs two fields: bit 0 is pm, bits 1 and 2 give the state (00 stop, 01 up,
            // 10 down), and 11 leaves state as NONE. Example: byte 3 = 0x03 gives pm 1, and 0x03 &
            // 0x06 = 0x02 means up.
            byte pm = (byte) (levelData[3] & 0x01);
            if (pm == 0) {
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Positive");
            } else if (pm == 1) {
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Negative");
            }

            String state = "NONE";
            byte ps = (byte) (levelData[3] & 0x06);
            if (ps == 0x00) {
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Stop");
                state = "电梯停止";
            } else if (ps == 0x02) {
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Up");
                state = "向上运行";
            } else if (ps == 0x04) {
                HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Down");
                state = "向下运行";
            }

            // Byte 4 is read as 0 to 255 and negated when pm is 1, except 0, which stays 0.
            // Example: byte 3 = 0x03 and byte 4 = 0x02 give floor -2.
            int number = levelData[4] & 0xFF;

            if (pm == 1 && number != 0) {
                number = -number;
            }

            HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Number:" + number);
            // Broadcast the floor info as JSON
            Map map = new HashMap();
            map.put("pm", pm);
            map.put("state", state);
            map.put("floor", number);
            map.put("speed", count);
            map.put("count", count);

            // The JSON holds the boxed values, for example pm 1, the state text, floor -2, speed 0
            // and count 0; floorInfo keeps the same string that is broadcast.
            JSONObject json = new JSONObject(map);

            Intent f = new Intent();
            f.setAction("com.dorsazo.floor.change.action");
            f.putExtra("floor_info", json.toString());
            App.getAppContext().sendBroadcast(f);

            HardwareLog.logInfo("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Send FLOOR_INFO Broadcast Success");
            SerialStatus.floorInfo = json.toString();

            // Acknowledge the message: 01h means success
            byte[] sb = new byte[9];

            sb[0] = (byte) 0xA5;
            sb[1] = 0x02;
            sb[2] = 0x01;
            sb[3] = 0x00;
            sb[4] = levelData[11];
            sb[5] = 0x01;
            sb[6] = checksum(sb);
            sb[7] = 0x0D;
            sb[8] = 0x0A;
            ArduinoController.getInstance().sendDisplayData(sb);
        } else {
            HardwareLog.logError("Hardware", "[SerialReadDataThread][SerialReadDataTask][parseLevelMsg()]Check Error");
            // Acknowledge the message: 02h means checksum error
            byte[] sb = new byte[9];

            sb[0] = (byte) 0xA5;
            sb[1] = 0x02;
            sb[2] = 0x01;
            sb[3] = 0;
            sb[4] = levelData[11];
            sb[5] = 0x02;
            sb[6] = checksum(sb);
            sb[7] = 0x0D;
            sb[8] = 0x0A;

            ArduinoController.getInstance().sendDisplayData(sb);
        }

    }

    /**
     * Same sum as checksumBody over bytes 1 to length-4; for the 9-byte replies that is bytes 1 to
     * 5, stored into byte 6.
     */
    private byte checksum(byte[] data) {
        byte[] body = data;
        int sum = 0;
        for (int i = 1; i <= body.length - 4; i++) {
            sum += body[i];
        }
        return (byte) (sum & 0xff);
    }

    /**
     * 读取电梯串口
     */
    private void readEbtStream(InputStream inputStream) {
            try {
                while (true) {
                // Reads up to 10 bytes at a time and appends them to dataBuffer for the
                // length-based checks below; any IOException is printed and ends the method, and
                // execute then queries the port again.
                byte[] buffer = new byte[10];
                int count = inputStream.read(buffer);
                if (count < 0) {
                    return;
                }
                byte[] bs = new byte[count];
                System.arraycopy(buffer, 0, bs, 0, count);

                String strHex = HexUtil.toHexString(bs);

                HardwareLog.logInfo("Hardware",
                        "[SerialReadDataTask][hex Data]"
                                + "[ebtHandlerMessage][" + strHex + "]");

                for (int i = 0; i < count; i++) {
                    byte b = bs[i];
                    dataBuffer.add(b);
                }

                //The length of the data is 0
                if (dataBuffer.size() == 0) {
                    // Reached only when the read returned 0 bytes and no bytes were pending.
                    HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()][Data Length Is 0]");
                    continue;
                }

                //When the data length is 1 and the data is not FF, the data is cleared
                if (dataBuffer.size() == 1 && (Byte) dataBuffer.get(0) != (byte) 0xFF) {
                    HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()][Data Length Is 1, Data Start Not Is 0xFF]");
                    dataBuffer.clear();
                    continue;
                }

                //The length of the data is 2
                if (dataBuffer.size() == 2) {

                    //内建网络
                    //ff ff
                    if ((Byte) dataBuffer.get(0) == (byte) 0xFF && (Byte) dataBuffer.get(1) == (byte) 0xFF) {
                        HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()][Size 2: Builded network]");
                        dataBuffer.clear();
                        continue;
                    }

                    //f7 ff
                    if ((Byte) dataBuffer.get(0) == (byte) 0xF7 && (Byte) dataBuffer.get(1) == (byte) 0xFF) {
                        HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()[Size 2:Error]]");
                        dataBuffer.clear();
                        continue;
                    }

                    //无网络
                    if ((Byte) dataBuffer.get(0) == (byte) 0xFF && (Byte) dataBuffer.get(1) == (byte) 0x00) {
                        HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()][Size 2:No network]");
                        dataBuffer.clear();
                        continue;
                    }

                    // Apart from the three two-byte messages above, only FF 55 is kept. These
                    // tests run only when the buffer holds exactly 2 bytes, so a read that brings
                    // several bytes at once skips them and the one-byte test.
                    if ((Byte) dataBuffer.get(0) != (byte) 0xFF || (Byte) dataBuffer.get(1) != (byte) 0x55) {
                        HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()][Data Length Is 2, Data Start Not Is 0xFF or 0x55]");
                        dataBuffer.clear();
                    }
                    continue;
                }
                // Only the last buffered byte after each read is tested, so a 0x2F in the middle
                // of a read does not end a frame.
                if ((Byte) dataBuffer.get(dataBuffer.size() - 1) == (byte) 0x2F) {
                    HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()][Go To parseEbtData()]");
                    parseEbtData2();
                } else {
                    HardwareLog.logInfo("Hardware", "[SerialReadDataTask][ebtHandlerMessage()][Last Data Not Is 2F || B1,Go On Add]");
                    // With no terminator the buffer is capped: once it exceeds 100 bytes it is
                    // discarded.
                    if (dataBuffer.size() > 100) {
                        dataBuffer.clear();
                    }
                }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
