/*
 * Fetches a message for one screen from the HDL server and delivers it to that screen by serial
 * id. run() checks the id, then needs DeviceManager.hdlUrl and a known device. It POSTs the
 * device's table number as JSON and reads result and message from the reply. A network error, an
 * empty reply or a non-200 reply ends in sendFailureFrame(). A good message goes out as three
 * packets through the serial helper, or, if none is accepted, as three hand-built frames over the
 * USB link.
 */
package app.hardware.tasks;

import app.hardware.arduino.ArduinoController;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.hardware2.UsbManager2;

import app.ebyte.SerialProtocolDevice;

import hardware.HardwareLog;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import serial.SerialException;
import hdl.DeviceManager;
import util.HexUtil;
import device.DeviceInfo2;

public class SingleScreenQrTask implements Runnable
{
    private byte[] serialId;

    /**
     * Keeps the caller's array as given; run() and sendFailureFrame() read it later.
     */
    public SingleScreenQrTask(byte[] serialId)
    {
        this.serialId = serialId;
    }

    public void run()
    {
        if (this.serialId == null)
        {
            HardwareLog.logError("Hardware","[GetSingleScreen][serial_id is NULL]");
            return;
        }

        // A length other than 8 is only logged; the run goes on with the id as it is.
        if (this.serialId.length != 8)
        {
            HardwareLog.logError("Hardware","[GetSingleScreen][serial_id Length Error,Not 8]");
        }else
        {
            HardwareLog.logInfo("Hardware","[GetSingleScreen][Serial_id]"+ HexUtil.toHexString(this.serialId));
        }

        if (DeviceManager.hdlUrl == null)
        {
            HardwareLog.logError("Hardware","[GetSingleScreen][Hdl_URL Is Null]");
            return;
        }


        // Looks the device up by the hex string of the serial id.
        DeviceInfo2 deviceInfo = DeviceManager.getInstance ().findDevice(HexUtil.toHexString(this.serialId));
        if (deviceInfo == null)
        {
            HardwareLog.logError("Hardware","[HdlGetSingleScreenQRTask][Device Is Null]");
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType normal_type = MediaType.parse("application/json; charset=utf-8");
        JSONObject normal_json_object = new JSONObject ();
        String result = null;

        // A JSONException here is only printed, so the request is then sent with an empty JSON
        // object.
        try {
            normal_json_object.put("tableNo",deviceInfo.getTableNo());
        } catch (JSONException e) {
            e.printStackTrace();
        }



        RequestBody requestNormalBody = RequestBody.create(normal_type,String.valueOf(normal_json_object));

        Request request = new Request.Builder().url(DeviceManager.hdlUrl).post(requestNormalBody).build();

        try {
            // try-with-resources closes the response; an IOException sends the failure frame and
            // ends the run.
            try (Response response = okHttpClient.newCall(request).execute()) {
                result = response.body().string();
                HardwareLog.logInfo("Hardware","[Response]"+result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendFailureFrame ();
            return;
        }

        if (result == null)
        {
            HardwareLog.logError("Hardware","[GetScreenQRTask][Result is Null]");
            sendFailureFrame ();
            return;
        }

        JSONObject qr_jsonObject;
        String message = null;
        int hdl_result = 0;
        // A parse error leaves hdl_result at 0 or message null, and either one fails the check
        // below.
        try {
            qr_jsonObject = new JSONObject (result);
            hdl_result = qr_jsonObject.getInt("result");
            message = qr_jsonObject.getString("message");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (hdl_result != 200 || message == null)
        {
            HardwareLog.logError("Hardware","[GetScreenQRTask][hdl_result !=200][Value]" + hdl_result);
            HardwareLog.logError("Hardware","[Error Message]" + message);
            sendFailureFrame ();
            return;

        }

        // Set to true once any sendDelayed call returns without a SerialException; when it is
        // true, the fallback frames below are skipped.
        boolean packet_fail_flag = false;

        SerialProtocolDevice serial_helper = UsbManager2.getInstance().getSerialHelper();


        // Sends packets numbered 0, 1 and 2 with command 0x03, each carrying the whole message; a
        // null serial helper sends nothing and leaves the flag false.
        for (int i = 0; i < 3; ++i) {

            byte[] packet = null;
            byte packet_number = (byte) i;
            packet = SerialProtocolDevice.buildPacket(
                    (byte) 0x03,
                    packet_number,
                    serialId,
                    message.getBytes(),
                   true);

            byte[] outgoing_packet = SerialProtocolDevice.frameShort (packet);

            if (serial_helper != null) {
                try {
                    serial_helper.sendDelayed(outgoing_packet,5000);
                    packet_fail_flag = true;
                } catch (SerialException e) {
                    e.printStackTrace();
                }
            }
        }

        if (packet_fail_flag)
            return;


        // Fallback when the serial helper did not take any packet
        for (int i = 0; i < 3; ++i)
        {
            // Same layout as the hotspot frames, with function 3 and counter i. A 10-character
            // message gives a 28-byte frame, with byte 1 set to 26 and the end byte 0xFE at index
            // 27. These frames go only to the USB link.
            final int length = message.length();
            final byte[] frame = new byte[length + 18];
            frame[0] = -4;
            frame[1] = (byte)(length + 16);
            frame[2] = 1;
            frame[3] = 1;
            frame[4] = 102;
            frame[5] = -1;
            frame[6] = (byte)i;
            // Copies exactly 8 bytes of serialId into bytes 7 to 14.
            System.arraycopy(this.serialId, 0, frame, 7, 8);
            frame[15] = 3;
            frame[16] = (byte)message.length();
            System.arraycopy(message.getBytes(), 0, frame, 17, message.length());
            frame[(length + 17)] = -2;
            UsbManager2.getInstance().controlEbt(frame);

            try
            {
                Thread.sleep(400L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends a fixed 19-byte frame to both the USB link and the Arduino controller. Byte 1 is 17
     * (the total minus 2), the counter is 1, the function is 0xFD (-3), the single payload byte is
     * 1, and the end byte 0xFE sits at index 18.
     */
    private void sendFailureFrame ()
    {
        final byte[] packet = new byte[17 + 1 + 1];
        packet[0] = -4;
        packet[1] = (byte)17;
        packet[2] = 1;
        packet[3] = 1;
        packet[4] = 102;
        packet[5] = -1;
        packet[6] = (byte)1;
        // This task's serialId fills bytes 7 to 14.
        System.arraycopy(this.serialId, 0, packet, 7, Math.min(this.serialId.length, 8));
        packet[15] = -3;
        packet[16] = 1;
        packet[17] = 1;
        packet[18] = -2;

        UsbManager2.getInstance().controlEbt(packet);
        ArduinoController.getInstance().sendDisplayData(packet);

    }
}
