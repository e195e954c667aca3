/*
 * Pushes image files to connected devices over a temporary Wi-Fi hotspot, in the same sequence as
 * the firmware task. run() requests images from DeviceManager and returns with a log entry when
 * the request fails, no files come back or no devices are known. Otherwise it caches the files,
 * opens the hotspot, waits 2000 ms and sends each device its credentials frame. The ssid and
 * password fields carry state from openWifiHotspot() to sendHotspotFrames(), and the class also
 * holds the password generator shared with FirmwareRequestTask.
 */
package app.hardware.tasks;

import app.hardware.arduino.ArduinoController;

import app.screen.ScreenClient2;

import com.dorsazo.data.ScreenInfo;

import hardware.HardwareLog;

import app.hardware2.UsbManager2;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import hdl.DeviceManager;
import wifi.WifiHotspot;
import ashy.earl.common.app.App;
import cache.LocalFileCache;
import device.DeviceInfo2;

public class ImageRequestTask implements Runnable {

    private String ssid;
    private String password;

    private static final String PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds a 16-character password by drawing each character independently from the 62 letters
     * and digits with SecureRandom; it is package-private so FirmwareRequestTask can call it.
     */
    static String randomPassword()
    {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; ++i) {
            sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }


    public void run()
    {
        if (!DeviceManager.getInstance().requestImages ())
        {
            HardwareLog.logError("Hardware","[HdlGetImageTask][Request Img Failed]");
            return;
        }

        Hashtable localFile = DeviceManager.getInstance().getImageFiles();
        if (localFile.size() == 0)
        {
            HardwareLog.logInfo("Hardware","[HdlGetImageTask][localFile Size][0]");
            return;
        }

        Vector device = DeviceManager.getInstance().getDevices();
        if (device.size() == 0)
        {
            HardwareLog.logInfo("Hardware","[HdlGetImageTask][V3s Device Size][0]");
            return;
        }

        HardwareLog.logInfo("Hardware","[HdlGetImageTask][Size]" + localFile.size());
        // The files are cached before the hotspot opens, so they are already in LocalFileCache by
        // the time devices receive the credentials.
        LocalFileCache.getInstance().setFiles(localFile);

        openWifiHotspot ();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendHotspotFrames (device);

    }


    /**
     * Payload is "ssid+password". For example, "zigbee_12+" and a 16-char password make 26 chars,
     * so the frame is 44 bytes and byte 1 is 42.
     */
    private void sendHotspotFrames(Vector device)
    {
        StringBuilder hotspot = new StringBuilder();
        hotspot.append(this.ssid);
        hotspot.append("+");
        hotspot.append(this.password);
        int length = hotspot.toString().length();
        // Layout is bytes 0 to 6 header, 7 to 14 serial id, 15 function, 16 payload size, then the
        // payload, and one end byte at index 17 plus payload length.
        byte[] hotspot_frame = new byte[length + 18];
        hotspot_frame[0] = (byte) 0xfc;//header 1
        hotspot_frame[1] = (byte) (length + 16);
        hotspot_frame[2] = (byte) 0x01;
        hotspot_frame[3] = (byte) 0x01;
        hotspot_frame[4] = (byte) 0x66;
        hotspot_frame[5] = (byte) 0xFF;
        hotspot_frame[6] = (byte) 0x00;//packet counter

        for (int i = 0; i < device.size(); ++i) {
            byte[] id = ((DeviceInfo2) device.get(i)).getSerialId();
            // Copies the whole id at offset 7; an 8-byte id fills bytes 7 to 14 exactly, before
            // byte 15 is set.
            System.arraycopy(id, 0, hotspot_frame, 7, id.length);//serial id
            hotspot_frame[15] = (byte) 0x01;//function: wifi hotspot credentials
            hotspot_frame[16] = (byte) hotspot.toString().length();//payload size
            // getBytes() uses the platform charset while the copy count is the character count;
            // the two match for ASCII text such as the generated password.
            System.arraycopy(hotspot.toString().getBytes(), 0, hotspot_frame,
                    17, hotspot.toString().length());//payload

            hotspot_frame[17 + length] = (byte) 0xfe;//end

            // The same frame goes to the USB link and to the Arduino controller, followed by a 400
            // ms pause before the next device.
            UsbManager2.getInstance().controlEbt(hotspot_frame);
            ArduinoController.getInstance().sendDisplayData(hotspot_frame);
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any existing hotspot is closed first. The SSID falls back to "android_ap" when no screen
     * info is available. The password is a random ASCII string made for each opening.
     */
    private void openWifiHotspot()
    {
        HardwareLog.logInfo("Hardware","[zigbee_open_wifiHot()]");
        WifiHotspot.getInstance(App.getAppContext()).closeHotspot();
        ScreenInfo info = ScreenClient2.getInstance().getScreenInfo();

        String hash_name ;

        if (info == null )
        {
            this.ssid = "android_ap";
        }
        else
        {
            HardwareLog.logInfo("Hardware","[zigbee_open_wifiHot()][screenName]" + info.getId());
            hash_name = "zigbee_" + info.getId();
            this.ssid = hash_name;
        }


        this.password = randomPassword();
        WifiHotspot.getInstance(App.getAppContext()).openHotspot (ssid,this.password, WifiHotspot.WifiCipherType.WIFICIPHER_WPA2);
    }
}
