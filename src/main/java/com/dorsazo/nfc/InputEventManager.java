/*
 * Keeps the known USB input devices, read from the "device.json" asset plus a custom entry stored
 * in SharedPreferences, and matches USB and input devices against them by vendor and product id.
 * Loading runs on the file task through parseFileTask into loadDeviceConfig, which fills devices
 * under lock and sets loadState to 1. scheduleLoadIfIdle posts only while loadState is 0. As an
 * ImClient interceptor, the class accepts an "add_input_device" command, stores the device, resets
 * loadState to 0 and reloads. submitKey sends a key with the current screen id through
 * SendNfcKeyApi and sets loadState to 2; all mutable fields share one lock.
 */
package com.dorsazo.nfc;

import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;

import app.util.AbstractRetryPolicy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;

import ashy.earl.common.app.App;

import apirequest.ResultCallback;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.net.ApiRequest;
import app.device3.SendNfcKeyApi;

import app.im.ImClient;
import app.im.CommandListener;

import hardware.HardwareLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.screen.ScreenClient2;

public class InputEventManager implements CommandListener {

    private static InputEventManager instance;
    /**
     * Adapts ObjectRunner's generic run overloads to a typed call that ends in loadDeviceConfig.
     */
    private static final ObjectRunner parseFileTask = new ObjectRunner(
            InputEventManager.class, "parseAssectFile") {

        public Void call(InputEventManager thiz, PooledEmptyArgs args) {
            thiz.loadDeviceConfig();
            return null;
        }

        @Override
        public Object run(Object o, PoolableObject args) {
            return call((InputEventManager) o, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object o, PooledEmptyArgs args) {
            return call((InputEventManager) o, args);
        }
    };

    /**
     * debugMessage, errorCode and serviceConnected are written under lock by the setters that
     * MyKeyEventService calls.
     */
    private String debugMessage;
    private boolean serviceConnected = false;
    private final byte[] lock = new byte[0];
    // 0: not loaded, 1: loaded, 2: key submitted
    private int loadState = 0;
    private int errorCode = 0;
    private ScreenClient2 screenClient = ScreenClient2.getInstance();
    private ImClient imClient = ImClient.getInstance();
    private ArrayList devices = new ArrayList<>();
    private AssetManager assets = App.getAppContext().getAssets();
    /**
     * Under key "device", the "device" preferences file holds a JSON array string.
     * saveCustomDevice overwrites it with a single-element array, so it holds at most one custom
     * entry.
     */
    private SharedPreferences prefs = App.getAppContext().getSharedPreferences("device", Context.MODE_PRIVATE);

    /**
     * The constructor runs only once, through getInstance, so the interceptor is registered
     * exactly once.
     */
    private InputEventManager() {
        ImClient.getInstance().addInterceptor(this);
    }

    // Stores a device sent by command and reloads the device list.
    private void saveCustomDevice(JSONObject json) {
        if (json == null) {
            return;
        }
        int vendorId = json.optInt("vendorId");
        int productId = json.optInt("productId");
        int startCode = json.optInt("startCode");
        int endCode = json.optInt("endCode");
        JSONArray ignoreKeycodes = json.optJSONArray("ignoreKeycodes");
        String deviceType = json.optString("deviceType");
        // Missing ids and endCode default to 0 and pass these checks. Negative values, a missing
        // ignoreKeycodes array or an empty deviceType reject the command silently, after the
        // sender has already been told work started. startCode is not checked.
        if (vendorId >= 0 && productId >= 0 && endCode >= 0 && ignoreKeycodes != null && !TextUtils.isEmpty(deviceType)) {
            JSONObject deviceJson = InstallInputDevice.toJson(
                    new InstallInputDevice(vendorId, productId, startCode, endCode, deviceType, ignoreKeycodes));
            JSONArray array = new JSONArray();
            array.put(deviceJson);
            prefs.edit().putString("device", array.toString()).apply();
            // The state must go back to 0 before scheduleLoadIfIdle. Otherwise a state of 1 or 2
            // would block the reload, and the new device would not appear until restart.
            setLoadState(0);
            scheduleLoadIfIdle();
        }
    }

    /**
     * Called inside loadDeviceConfig's synchronized block; the reentrant monitor lets the nested
     * lock succeed.
     */
    private void clearDevices() {
        ArrayList list = getDevices();
        synchronized (lock) {
            list.clear();
        }
    }

    /**
     * Double-checked creation, so racing threads end up sharing one instance.
     */
    static InputEventManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (InputEventManager.class) {
            if (instance == null) {
                instance = new InputEventManager();
            }
            return instance;
        }
    }

    /**
     * Returns the live list. Callers that iterate must copy it or hold lock.
     */
    private ArrayList getDevices() {
        synchronized (lock) {
            return devices;
        }
    }

    private int getLoadState() {
        synchronized (lock) {
            return loadState;
        }
    }

    /**
     * Asset entries are parsed before the stored custom entry, so a lookup returns the asset entry
     * when both carry the same ids. An IOException or a null config returns before
     * setLoadState(1): loadState stays 0, the custom entry is not loaded either, and the next
     * scheduleLoadIfIdle tries again. The finally block closes the stream on every path.
     */
    private void loadDeviceConfig() {
        InputStream stream = null;
        try {
            stream = assets.open("device.json");
            JSONObject config = JsonUtils.parseJsonObject(JsonUtils.readStream(stream));
            if (config == null) {
                return;
            }
            synchronized (lock) {
                clearDevices();
                parseDevices(config.optJSONArray("devices"));
                // With no stored entry, getString yields null, parseJsonArray returns null and
                // parseDevices does nothing.
                parseDevices(JsonUtils.parseJsonArray(prefs.getString("device", null)));
            }
        } catch (IOException e) {
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setLoadState(1);
    }

    /**
     * Runs with lock held. Unlike saveCustomDevice it validates nothing: ignoreKeycodes may be
     * null and ids may be 0 or negative.
     */
    private void parseDevices(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        int size = jsonArray.length();
        if (size <= 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            int vendorId = json.optInt("vendorId");
            int productId = json.optInt("productId");
            int startCode = json.optInt("startCode");
            int endCode = json.optInt("endCode");
            JSONArray ignoreKeycodes = json.optJSONArray("ignoreKeycodes");
            String deviceType = json.optString("deviceType");
            InstallInputDevice device = new InstallInputDevice(vendorId, productId, startCode, endCode, deviceType, ignoreKeycodes);
            getDevices().add(device);
        }
    }

    private void setLoadState(int loadState) {
        synchronized (lock) {
            this.loadState = loadState;
        }
    }

    @Override
    public boolean intercept(String from, String content) {
        // Content that is not a JSON object is ignored. Every path, including a handled command,
        // returns false.
        JSONObject message = JsonUtils.parseJsonObject(content);
        if (message == null) {
            return false;
        }
        // An accepted message looks like
        // {"cmd":"add_input_device","device":{"vendorId":1,"productId":2,"endCode":0,"ignoreKeycodes":[],"deviceType":"NFC"}}.
        // Both replies go back to the sender.
        if ("add_input_device".equals(message.optString("cmd"))) {
            JSONObject device = message.optJSONObject("device");
            if (device == null) {
                imClient.sendMsg(from, "invalid content");
                return false;
            }
            imClient.sendMsg(from, "receive cmd,start working...");
            saveCustomDevice(device);
        }
        return false;
    }

    /**
     * Copies the list under lock and searches the copy, so a concurrent reload cannot change the
     * list mid-iteration. The first entry matching both ids wins.
     */
    InstallInputDevice findUsbDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return null;
        }
        int productId = usbDevice.getProductId();
        int vendorId = usbDevice.getVendorId();
        ArrayList<InstallInputDevice> list;
        synchronized (lock) {
            list = new ArrayList<>(getDevices());
        }
        if (list.isEmpty()) {
            HardwareLog.logInfo("Hardware", "[InputEventManager][Local InputDevice Size Is 0]");
            return null;
        }
        for (InstallInputDevice device : list) {
            if (device.productId == productId && device.vendorId == vendorId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Same search as findUsbDevice, without the empty-list log, for devices reached through key
     * events.
     */
    InstallInputDevice findInputDevice(InputDevice inputDevice) {
        if (inputDevice == null) {
            return null;
        }
        int productId = inputDevice.getProductId();
        int vendorId = inputDevice.getVendorId();
        ArrayList<InstallInputDevice> list;
        synchronized (lock) {
            list = new ArrayList<>(getDevices());
        }
        if (!list.isEmpty()) {
            for (InstallInputDevice device : list) {
                if (device.productId == productId && device.vendorId == vendorId) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Posts a load only in state 0. States 1 (loaded) and 2 (key submitted) both skip it.
     */
    void scheduleLoadIfIdle() {
        if (getLoadState() < 1) {
            App.getFileTask().postTask(CallFactory.newObjectTask(parseFileTask, InputEventManager.this).toTask());
        }
    }

    /**
     * Null is stored as "", so the field is never set to null.
     */
    void setDebugMessage(String debugMessage) {
        if (debugMessage == null) {
            debugMessage = "";
        }
        synchronized (lock) {
            this.debugMessage = debugMessage;
        }
    }

    void setErrorCode(int errorCode) {
        synchronized (lock) {
            this.errorCode = errorCode;
        }
    }

    void setServiceConnected(boolean connected) {
        synchronized (lock) {
            serviceConnected = connected;
        }
    }

    /**
     * An empty key, missing screen info, or a screen id below 1 returns without a request and
     * leaves loadState unchanged. The request uses no callback and no retry, so its outcome is
     * ignored. State 2 is set right after posting, not on success.
     */
    void submitKey(String key) {
        Log.d("InputEventManager", "[InputEventManager][submitKey] key :" + key);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ScreenInfo info = screenClient.getScreenInfo();
        if (info == null) {
            return;
        }
        if (info.getId() < 1L) {
            return;
        }
        new SendNfcKeyApi(key, info.getId()).makeRequest((ResultCallback) null, App.getApiTask(), (AbstractRetryPolicy) ApiRequest.getNO_RETRY());
        setLoadState(2);
    }
}
