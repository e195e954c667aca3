/*
 * Hardware setup screen: each button reaches onClick, which calls a helper that sends Zigbee
 * serial commands, broadcasts baud-rate or receipt intents, toggles a Wi-Fi hotspot or drives a
 * local file cache. Most Zigbee commands go through UsbManager2's SerialProtocolDevice with a
 * reply callback that writes into the views, and fall back to writeRaw when no such device exists.
 * MacReceiver writes broadcast MAC values into the field picked by addressType, which the query
 * buttons set just before sending. Views must be built before the receivers are registered,
 * because both receivers write to cached view fields; onDestroy unregisters both.
 */
package com.dorsazo.hardware.activity;

import com.dorsazo.hardware.R;




import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import serial.SerialCommand;

import serial.SerialException;

import hardware.HardwareLog;

import app.hardware2.UsbManager2;

import app.hardware2.ZigbeeManager;

import app.hardware.arduino.ArduinoController;

import app.ebyte.SerialProtocolDevice;

import app.screen.ScreenClient2;

import app.dorsazo.client.KeyValueStore;

import wifi.WifiHotspot;

import cache.LocalFileCache;

import util.HexUtil;

import ashy.earl.common.app.App;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorsazo.data.ScreenInfo;

public class SerialConfigActivity extends Activity implements View.OnClickListener {
    private CommonReceiver commonReceiver;
    private MacReceiver macReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView timeText;
    private TextView deviceInfoText;
    private TextView macAddressText;
    private TextView fatherMacAddressText;
    private TextView channelText;
    private RadioButton terminalRadio;
    private RadioButton routeRadio;
    private RadioButton coordinatorRadio;
    private String TAG = SerialConfigActivity.class.getName();
    /**
     * Set by the two MAC query buttons right before their query; MacReceiver reads it to pick the
     * target field. It is null until the first query, so MAC broadcasts before then change
     * nothing.
     */
    private AddressType addressType;

    /**
     * Bound to the disable button; all it does is start UsbManager2's read task.
     */
    private void stopZigbee() {
        UsbManager2.getInstance().startReadTask();
    }

    /**
     * Bound to the pause button; starts UsbManager2's close task.
     */
    private void pauseZigbee() {
        UsbManager2.getInstance().startCloseTask();
    }

    /**
     * Bound to the resume button; starts UsbManager2's open task.
     */
    private void resumeZigbee() {
        UsbManager2.getInstance().startOpenTask();
    }

    /**
     * Reads the channel field as a decimal int and passes it to UsbManager2.setGroupId, e.g. "15"
     * sets group id 15. Empty or non-numeric text returns without doing anything.
     */
    private void setChannel() {
        int channel;
        try {
            channel = Integer.parseInt(channelText.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }

        UsbManager2 zigbeeManager = UsbManager2.getInstance();
        if (zigbeeManager == null) {
            return;
        }
        zigbeeManager.setGroupId(channel);
    }

    /**
     * Sends a five-byte command carrying the role byte. It expects a reply tagged 0xFA of length
     * 2; when the second reply byte is 1, it asks the device to refresh its info. Without a serial
     * helper, the command is written raw and no reply is handled.
     */
    private void sendZigbeeType(byte data) {
        byte[] command = new byte[]{(byte) 0xFD, 0x02, 0x01, 0x00, (byte) 0xFF};
        // Only the fourth byte varies, e.g. the terminal radio passes 0x02 and the command becomes
        // FD 02 01 02 FF.
        command[3] = data;
        final UsbManager2 zigbeeManager = UsbManager2.getInstance();

        SerialProtocolDevice device = zigbeeManager.getSerialHelper();
        if (device != null) {
            device.sendWithRssi(command, (byte)0xFA, 2, new SerialCommand.CommandCallback(){
                @Override
                public void onResult(Object result, SerialException e) {
                    byte[] response = (byte[]) result;

                    if (response != null && response.length == 2 && response[1] == 0x01)  {
                        Log.d(TAG, "zigbee_change_type succeed");
                        device.requestDeviceInfo();
                    }
                }
            });
        } else {
            zigbeeManager.writeRaw(command);
        }
    }

    private void closeWifiHot() {
        WifiHotspot.getInstance(this).closeHotspot();
    }

    private void openWifiHot() {
        HardwareLog.logInfo("Hardware", "[zigbee_open_wifiHot()]");

        // The handler is bound to the main looper, so anything the hotspot helper posts to it runs
        // on the UI thread.
        WifiHotspot.getInstance(this).setHandler(new Handler(getMainLooper()));

        String wifiName = "android_ap";
        ScreenInfo screenInfo = ScreenClient2.getInstance().getScreenInfo();
        if (screenInfo == null) {
            wifiName = "android_ap";
        } else {

            HardwareLog.logInfo("Hardware", "[zigbee_open_wifiHot()][screenName]" + screenInfo.getId());
            wifiName = "zigbee_" + screenInfo.getId();
        }

        // With no screen info the id is 0, so the password becomes "00000000".
        long id = screenInfo == null ? 0 : screenInfo.getId();
        WifiHotspot.WifiCipherType type = WifiHotspot.WifiCipherType.WIFICIPHER_WPA2;

        // The password is the screen id followed by four zeros, padded with more zeros to eight
        // characters, e.g. id 42 gives "42000000".
        String password = id + "0000";
        // Ids of four or more digits skip the loop, e.g. 12345 gives the nine-character
        // "123450000".
        while (password.length() < 8) {
            password += "0";
        }
        WifiHotspot.getInstance(this).openHotspot(wifiName, password, type);
    }

    /**
     * Sends the same fixed byte sequence two ways, through UsbManager2.controlEbt and to the
     * Arduino controller, with no reply handling on either path.
     */
    private void sendInitCommand() {
        byte[] displayCommand = new byte[]{(byte) 0xFC, 0x11, 0x01, 0x01, 0x66, (byte) 0xFF, (byte) 0x01, 0x2E, 0x58, 0x42, 0x17, (byte) 0xC4, (byte) 0xB8, 0x68, (byte) 0xE4, (byte) 0xFD,
                0x01, 0x01, (byte) 0xFE};
        UsbManager2.getInstance().controlEbt(displayCommand);
        ArduinoController.getInstance().sendDisplayData(displayCommand);

    }

    private void openDeviceList() {
        Intent intent = new Intent(this, V3sListActivity2.class);
        startActivity(intent);
    }

    /**
     * Sends two queries back to back through the serial helper. The first expects a 9-byte reply
     * tagged 0xFB and shows it in the parent-MAC field; the second expects 2 bytes and only logs
     * byte 1. Without a helper, only the first command is written raw, and no callback handles a
     * reply.
     */
    private void queryFatherMac() {
        byte[] command = new byte[]{(byte) 0xFE, 0x01, 0x08, (byte) 0xFF};

        final UsbManager2 zigbeeManager = UsbManager2.getInstance();
        final SerialProtocolDevice device = zigbeeManager.getSerialHelper();
        if (device != null) {
            device.sendWithRssi(command, (byte)0xFB, 9, new SerialCommand.CommandCallback(){
                @Override
                public void onResult(Object result, SerialException e) {
                    byte[] response = (byte[]) result;
                    if (response != null && fatherMacAddressText != null) {
                        byte[] mac_data = new byte[8];
                        // Byte 0 is left out, so a 9-byte reply r shows as the hex of r[1] through
                        // r[8].
                        System.arraycopy(response, 1, mac_data, 0, 8);
                        fatherMacAddressText.setText(HexUtil.toHexString(mac_data));
                    }
                }
            });

            device.sendWithRssi(new byte[]{(byte) 0xFE, 0x01, 0x02, (byte) 0xFF}, (byte)0xFB, 2, new SerialCommand.CommandCallback(){
                @Override
                public void onResult(Object result, SerialException e) {
                    byte[] response = (byte[]) result;
                    if (response != null) {
                        Log.e("ddd", "rst: " + response[1]);
                    }
                }
            });
        } else {
            zigbeeManager.writeRaw(command);
        }
    }

    /**
     * Same request-and-display flow as the parent query, with a different command byte, and the
     * result goes to the own-MAC field.
     */
    private void queryMac() {
        byte[] command = new byte[]{(byte) 0xFE, 0x01, 0x06, (byte) 0xFF};
        final UsbManager2 zigbeeManager = UsbManager2.getInstance();
        final SerialProtocolDevice device = zigbeeManager.getSerialHelper();
        if (device != null) {
            device.sendWithRssi(command, (byte)0xFB, 9, new SerialCommand.CommandCallback(){
                @Override
                public void onResult(Object result, SerialException e) {
                    byte[] response = (byte[]) result;
                    if (response != null && macAddressText != null) {
                        byte[] mac_data = new byte[8];
                        System.arraycopy(response, 1, mac_data, 0, 8);
                        macAddressText.setText(HexUtil.toHexString(mac_data));
                    }
                }
            });
        } else {
            zigbeeManager.writeRaw(command);
        }
    }

    /**
     * Expects a 3-byte reply and shows bytes 1 and 2 as hex in the PAN ID edit box. This method
     * has no raw fallback, so without a serial helper nothing is sent.
     */
    private void queryPanId() {
        byte[] command = new byte[]{(byte) 0xFE, 0x01, 0x03, (byte) 0xFF};
        final UsbManager2 zigbeeManager = UsbManager2.getInstance();

        final SerialProtocolDevice device = zigbeeManager.getSerialHelper();
        if (device != null) {
            device.sendWithRssi(command, (byte)0xFB, 3, new SerialCommand.CommandCallback(){
                @Override
                public void onResult(Object result, SerialException e) {
                    byte[] response = (byte[]) result;
                    // The edit box is looked up when the reply arrives instead of being kept in a
                    // field.
                    EditText panIdEditText = (EditText) findViewById(R.id.v3s_edit_panid);
                    if (response != null && panIdEditText != null) {
                        byte[] panid_buff = new byte[2];
                        System.arraycopy(response, 1, panid_buff, 0, 2);
                        String panId = HexUtil.toHexString(panid_buff);
                        panIdEditText.setText(panId);
                    }
                }
            });
        }
    }

    /**
     * commonReceiver is registered on the activity's global broadcast channel and macReceiver on
     * LocalBroadcastManager, so MAC updates only come from within this process. onDestroy has to
     * unregister each one through the same channel it was registered on.
     */
    private void registerReceivers() {
        commonReceiver = new CommonReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.com.dorsazo.hardware.common");
        registerReceiver(commonReceiver, intentFilter);
        macReceiver = new MacReceiver();
        // A fresh filter keeps macReceiver from also matching the common action.
        intentFilter = new IntentFilter();
        intentFilter.addAction("action.com.dorsazo.hardware.zigbeemacaddress");
        localBroadcastManager = LocalBroadcastManager.getInstance(App.getAppContext());
        localBroadcastManager.registerReceiver(macReceiver, intentFilter);
    }

    /**
     * Binds this activity as click listener for every button and wires the role radio group. It
     * also caches the text views the other methods write to and seeds the MAC, parent MAC and name
     * fields from ZigbeeManager.
     */
    private void initViews() {
        Button setCh340Button = (Button) findViewById(R.id.set_ch340_baud_button);
        setCh340Button.setOnClickListener(this);
        Button clearCh340Button = (Button) findViewById(R.id.clear_ch340_baud_button);
        clearCh340Button.setOnClickListener(this);
        Button setCp2102Button = (Button) findViewById(R.id.set_cp2102_baud_button);
        setCp2102Button.setOnClickListener(this);
        Button clearCp2102Button = (Button) findViewById(R.id.clear_cp2102_baud_button);
        clearCp2102Button.setOnClickListener(this);
        Button backButton = (Button) findViewById(R.id.uhf_config_activity_back_button);
        backButton.setOnClickListener(this);
        Button usbButton = (Button) findViewById(R.id.uhf_config_activity_login_send_usb_button);
        usbButton.setOnClickListener(this);
        Button netButton = (Button) findViewById(R.id.uhf_config_activity_login_send_net_button);
        netButton.setOnClickListener(this);
        Button channelButton = (Button) findViewById(R.id.uhf_config_activity_set_channel_button);
        channelButton.setOnClickListener(this);
        Button panIdButton = (Button) findViewById(R.id.uhf_config_activity_set_panid_button);
        panIdButton.setOnClickListener(this);

        Button closeWifiHotButton = (Button) findViewById(R.id.uhf_config_activity_login_close_wifi_hot_button);
        closeWifiHotButton.setOnClickListener(this);

        Button openWifiHotButton = (Button) findViewById(R.id.uhf_config_activity_login_open_wifi_hot_button);
        openWifiHotButton.setOnClickListener(this);

        Button localCleanButton = (Button) findViewById(R.id.uhf_local_clean_button);
        Button localCheckRemoteButton = (Button) findViewById(R.id.uhf_local_check_remote_button);
        localCleanButton.setOnClickListener(this);
        localCheckRemoteButton.setOnClickListener(this);

        Button openSerialButton = (Button) findViewById(R.id.uhf_config_activity_open_serial_button);
        Button stopSerialButton = (Button) findViewById(R.id.uhf_config_activity_stop_serial_button);
        openSerialButton.setOnClickListener(this);
        stopSerialButton.setOnClickListener(this);

        Button serialTaskButton = (Button) findViewById(R.id.uhf_config_activity_serial_task_button);
        serialTaskButton.setOnClickListener(this);

        Button sendInitDisplayButton = (Button) findViewById(R.id.init_display_button);
        sendInitDisplayButton.setOnClickListener(this);

        Button resumeZigbeeButton = (Button) findViewById(R.id.zigbee_resume_button);
        Button pauseZigbeeButton = (Button) findViewById(R.id.zigbee_pause_button);
        resumeZigbeeButton.setOnClickListener(this);
        pauseZigbeeButton.setOnClickListener(this);

        Button queryZigbeeMacButton = (Button) findViewById(R.id.v3s_config_query_mac_button);
        Button queryZigbeeFatherMacButton = (Button) findViewById(R.id.v3s_config_query_father_mac_button);
        queryZigbeeMacButton.setOnClickListener(this);
        queryZigbeeFatherMacButton.setOnClickListener(this);

        RadioGroup buttonGroup = (RadioGroup) findViewById(R.id.v3s_config_group_btn);
        terminalRadio = (RadioButton) findViewById(R.id.v3s_config_terminal_btn);
        routeRadio = (RadioButton) findViewById(R.id.v3s_config_route_btn);
        coordinatorRadio = (RadioButton) findViewById(R.id.v3s_config_coordinator_btn);
        // Maps each radio to a role byte, terminal 0x02, route 0x01, coordinator 0x00. Checking
        // one sends the command at once, with no confirmation.
        buttonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == terminalRadio.getId()) {
                    HardwareLog.logInfo("Hardware", "[ButtonGroup][Zigbee_终端]");
                    sendZigbeeType((byte) 0x02);
                } else if (checkedId == routeRadio.getId()) {
                    HardwareLog.logInfo("Hardware", "[ButtonGroup][Zigbee_路由]");
                    sendZigbeeType((byte) 0x01);
                } else if (checkedId == coordinatorRadio.getId()) {
                    HardwareLog.logInfo("Hardware", "[ButtonGroup][Zigbee_协调]");
                    sendZigbeeType((byte) 0x00);
                }
            }
        });

        deviceInfoText = (TextView) findViewById(R.id.recycle_activity_sample_text);
        timeText = (TextView) findViewById(R.id.uhf_time_updater_textview);
        channelText = (TextView) findViewById(R.id.uhf_config_activity_channel_edit);
        macAddressText = (TextView) findViewById(R.id.uhf_config_activity_mac_address);
        fatherMacAddressText = (TextView) findViewById(R.id.uhf_config_activity_father_mac_address);

        Button stopZigbeeButton = (Button) findViewById(R.id.zigbee_disable_button);
        Button enableZigbeeButton = (Button) findViewById(R.id.zigbee_enable_button);
        Button openDeviceListButton = (Button) findViewById(R.id.open_devicelist_button);

        stopZigbeeButton.setOnClickListener(this);
        enableZigbeeButton.setOnClickListener(this);
        openDeviceListButton.setOnClickListener(this);

        // These seeded MAC values last only until onResume, which overwrites both fields from
        // KeyValueStore.
        ZigbeeManager zigbeeManager = ZigbeeManager.getInstance();
        macAddressText.setText(zigbeeManager.getMac());
        fatherMacAddressText.setText(zigbeeManager.getParentMac());

        View setNameButton = findViewById(R.id.set_name_button);
        setNameButton.setOnClickListener(this);
        EditText zigbeeNameEdit = (EditText) findViewById(R.id.zigbee_edit_name);
        zigbeeNameEdit.setText(zigbeeManager.getZigbeeName());

        View setPanIdButton = findViewById(R.id.set_panid_button);
        setPanIdButton.setOnClickListener(this);
        View queryPanIdButton = findViewById(R.id.query_panid_button);
        queryPanIdButton.setOnClickListener(this);
        EditText panIdEdit = (EditText) findViewById(R.id.v3s_edit_panid);
    }

    @Override
    public void onClick(View v) {
        // One chain dispatches on view id, and any id without a branch falls through to the final
        // log line.
        if (v.getId() == R.id.set_ch340_baud_button) {   // 设置ch340Config
            setCh340Baud("19200");
        } else if (v.getId() == R.id.clear_ch340_baud_button) {
            unsetCh340Baud();
        } else if (v.getId() == R.id.set_cp2102_baud_button) {   // 设置cp2102Config
            // Besides broadcasting a baud rate of 128000, this button opens the radar config
            // screen.
            setCp2102Baud("128000");
            openRadarConfig();
        } else if (v.getId() == R.id.clear_cp2102_baud_button) {
            unsetCp2102Baud();
        } else if (v.getId() == R.id.uhf_config_activity_back_button) {  // 返回
            finish();
        } else if (v.getId() == R.id.uhf_config_activity_login_send_usb_button) { // USB回执
            sendUsbReceipt();
        } else if (v.getId() == R.id.uhf_config_activity_login_send_net_button) { // 网口回执
            sendNetReceipt();
        } else if (v.getId() == R.id.uhf_config_activity_set_channel_button) {   // 设置channel
            setChannel();
        } else if (v.getId() == R.id.uhf_config_activity_set_panid_button) {
            // no action for this button
        } else if (v.getId() == R.id.uhf_config_activity_login_open_wifi_hot_button) {
            openWifiHot();
        } else if (v.getId() == R.id.uhf_config_activity_login_close_wifi_hot_button) {
            closeWifiHot();
        } else if (v.getId() == R.id.uhf_local_clean_button) {
            LocalFileCache.getInstance().clean();
        } else if (v.getId() == R.id.uhf_local_check_remote_button) {
            LocalFileCache.getInstance().checkRemote();
        } else if (v.getId() == R.id.uhf_config_activity_open_serial_button) {
            // no action for this button
        } else if (v.getId() == R.id.uhf_config_activity_stop_serial_button) {
            UsbManager2.getInstance().stopSerial();
        } else if (v.getId() == R.id.uhf_config_activity_serial_task_button) {
            UsbManager2.getInstance().startSerialTask();
        } else if (v.getId() == R.id.init_display_button) {
            sendInitCommand();
        } else if (v.getId() == R.id.zigbee_resume_button) {
            resumeZigbee();
        } else if (v.getId() == R.id.zigbee_pause_button) {
            pauseZigbee();
        } else if (v.getId() == R.id.v3s_config_query_mac_button) { // 查询MAC地址
            // Stored MACs are cleared and addressType is set before the query, so a MAC broadcast
            // that follows lands in the own-MAC field.
            ZigbeeManager.getInstance().clearMacs();
            addressType = AddressType.MAC;
            queryMac();
        } else if (v.getId() == R.id.v3s_config_query_father_mac_button) {  // 查询父MAC地址
            // Unlike the own-MAC query, this one clears no stored MACs first.
            addressType = AddressType.FATHER_MAC;
            queryFatherMac();
        } else if (v.getId() == R.id.zigbee_disable_button) {
            stopZigbee();
        } else if (v.getId() == R.id.zigbee_enable_button) {
            enableZigbee();
        } else if (v.getId() == R.id.open_devicelist_button) {
            openDeviceList();
        } else if (v.getId() == R.id.set_name_button) {
            // The name is read from the field when the button is pressed, not when it is typed.
            EditText zigbeeNameEdit = (EditText) findViewById(R.id.zigbee_edit_name);
            String name = zigbeeNameEdit.getText().toString();
            ZigbeeManager.getInstance().setName(name);
        } else if (v.getId() == R.id.set_panid_button) {
            EditText panIdEdit = (EditText) findViewById(R.id.v3s_edit_panid);
            String panIdValue = panIdEdit.getText().toString();
            setPanId(panIdValue);
        } else if (v.getId() == R.id.query_panid_button) {
            queryPanId();
        } else {
            Log.d(TAG, "[onClick()][Other OnClick Logic]");
        }
    }

    /**
     * Uses at most the first four characters of the text as hex and sends only when exactly two
     * bytes result, e.g. "1A2B99" becomes "1A2B", giving bytes 1A 2B. Any other byte count returns
     * without sending. There is no raw fallback, and a reply whose second byte is 0x03 is only
     * logged.
     */
    private void setPanId(String str) {
        HardwareLog.logInfo("Hardware", "[set_zigbee_painid()][str]" + str);
        if (str.length() > 4) {
            str = str.substring(0, 4);
        }

        byte[] panId = HexUtil.hexToBytes(str);
        if (panId.length != 2) {
            return;
        }

        byte[] command = new byte[]{(byte) 0xFD, 0x03, 0x03, panId[0], panId[1], (byte) 0xFF};
        final UsbManager2 zigbeeManager = UsbManager2.getInstance();
        final SerialProtocolDevice device = zigbeeManager.getSerialHelper();
        if (device != null) {
            device.sendWithRssi(command, (byte)0xFA, 2, new SerialCommand.CommandCallback(){
                @Override
                public void onResult(Object result, SerialException e) {
                    byte[] response = (byte[]) result;
                    if (response != null && response.length == 2 && response[1] == (byte) 0x03) {
                        HardwareLog.logInfo("Hardware", "[set_zigbee_Panid][OK]");
                    }
                }
            });
        }
    }

    private void openRadarConfig() {
        Intent intent = new Intent();
        intent.setClass(this, RadarConfigActivity.class);

        startActivity(intent);
    }

    private void unsetCp2102Baud() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.unsetcp2102baud");
        sendBroadcast(intent);
    }

    private void unsetCh340Baud() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.unsetch340baud");
        sendBroadcast(intent);
    }

    /**
     * The baud rate travels as a string extra under a key specific to each chip; nothing in this
     * class listens for these actions.
     */
    private void setCh340Baud(String baud) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.setch340baud");   // 设置ch340
        intent.putExtra("ch340_baud_rate", baud);
        sendBroadcast(intent);
    }

    private void setCp2102Baud(String baud) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.setcp2102baud");   // 设置cp2102
        intent.putExtra("cp2102_baud_rate", baud);
        sendBroadcast(intent);
    }

    /**
     * Bound to the enable button; starts UsbManager2's poll task.
     */
    private void enableZigbee() {
        UsbManager2.getInstance().startPollTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhf_config);
        // initViews must run first, since both receivers write to the text fields it assigns.
        initViews();
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(commonReceiver);
        localBroadcastManager.unregisterReceiver(macReceiver);
        macReceiver = null;
        commonReceiver = null;
        // The hotspot helper is released after both receivers are unregistered, whether or not a
        // hotspot was opened.
        WifiHotspot.getInstance(this).release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to this screen, so a MAC shown by an
        // earlier query is replaced by the stored value.
        macAddressText.setText(KeyValueStore.getInstance().getString("zigbee_mac_address"));
        fatherMacAddressText.setText(KeyValueStore.getInstance().getString("zigbee_mac_facther_address"));
    }

    private void sendNetReceipt() {
        // The info field is cleared before the broadcast, so it stays blank until CommonReceiver
        // receives a matching device report.
        if (deviceInfoText != null) {
            deviceInfoText.setText("");
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.RECEIPT_NET");
        sendBroadcast(intent);
    }

    private void sendUsbReceipt() {
        if (deviceInfoText != null) {
            deviceInfoText.setText("");
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.RECEIPT_USB");
        sendBroadcast(intent);
    }

    /**
     * Picks the field MacReceiver writes into.
     */
    enum AddressType {
        MAC, FATHER_MAC, DEAFULT
    }

    /**
     * Writes the mac_address extra into whichever field addressType selects. A null extra is still
     * written through, and a null addressType writes nothing.
     */
    private class MacReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            HardwareLog.logInfo("Hardware", "[LocalBroadcastReceiver]");
            if (intent.getAction().equals("action.com.dorsazo.hardware.zigbeemacaddress")) {
                String value = intent.getStringExtra("mac_address");
                HardwareLog.logInfo("Hardware", "[LocalBroadcastReceiver][Value]" + value);
                if (addressType == AddressType.MAC) {
                    macAddressText.setText(value);
                } else if (addressType == AddressType.FATHER_MAC) {
                    fatherMacAddressText.setText(value);
                }
            }
        }
    }

    /**
     * Shows the device details only for the ShangMi device type with one of two mock print models;
     * every other report is ignored. Any intent with an action still stamps the current epoch
     * milliseconds into the time field.
     */
    private class CommonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("action.com.dorsazo.hardware.common")) {
                String DeviceType = intent.getStringExtra("DEVICE_TYPE");
                String DeviceMode = intent.getStringExtra("DEVICE_MODEL");
                String DeviceValue = intent.getStringExtra("DEVICE_VALUE");
                if ("ShangMi".equals(DeviceType) && "Mock_Print".equals(DeviceMode)) {
                    // Labels and values are joined with no separator, e.g. type T gives
                    // "DeviceTypeT".
                    String intentStr = "DeviceType" + DeviceType + "\r\n" + "DeviceMode" + DeviceMode + "\r\n" + "DeviceValue" + DeviceValue;
                    if (deviceInfoText != null) {
                        deviceInfoText.setText(intentStr);
                    }
                }
                if ("ShangMi".equals(DeviceType) && "Mock_Net_Print".equals(DeviceMode)) {
                    String intentStr = "DeviceType" + DeviceType + "\r\n" + "DeviceMode" + DeviceMode + "\r\n" + "DeviceValue" + DeviceValue;
                    if (deviceInfoText != null) {
                        deviceInfoText.setText(intentStr);
                    }
                }

            }
            timeText.setText(getResources().getString(R.string.textview_string_current) + System.currentTimeMillis());
        }
    }
}
