/*
 * Loads USB camera descriptions from the "camera.json" asset on a background file task, then
 * matches attached USB devices against them by vendor and product id. scheduleLoad posts
 * parseFileTask to App.getFileTask(), and the runner calls loadCameraConfig, which clears and
 * refills the shared devices list while holding lock. findCamera reads the same list under the
 * same lock. Until a load has finished the list is empty, so findCamera returns null for every
 * device.
 */
package com.dorsazo.nfc;

import app.message.CallFactory;
import app.message.ObjectRunner;
import app.message.PoolableObject;
import app.message.PooledEmptyArgs;

import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;

import ashy.earl.common.app.App;

import hardware.HardwareLog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class CameraDeviceManager {


    /**
     * Created lazily by getInstance and set only under the class monitor.
     */
    private static CameraDeviceManager instance;
    /**
     * Adapts ObjectRunner's generic run entry points to a typed call: both run overloads cast the
     * target to the manager and end in loadCameraConfig.
     */
    private static final ObjectRunner parseFileTask = new ObjectRunner(
            CameraDeviceManager.class, "parseAssectFile") {

        public Void call(CameraDeviceManager thiz, PooledEmptyArgs args) {
            thiz.loadCameraConfig();
            return null;
        }

        @Override
        public Object run(Object o, PoolableObject args) {
            return call((CameraDeviceManager) o, (PooledEmptyArgs) args);
        }

        @Override
        public Object run(Object o, PooledEmptyArgs args) {
            return call((CameraDeviceManager) o, args);
        }
    };

    /**
     * A zero-length array used only as the monitor that guards devices.
     */
    private final byte[] lock = new byte[0];
    /**
     * Holds CameraDevice entries. It is cleared and refilled but never reassigned, so every caller
     * of getDevices sees the same list object.
     */
    private ArrayList devices = new ArrayList<>();
    private AssetManager assets = App.getAppContext().getAssets();
    private CameraDeviceManager() {
    }


    /**
     * Called from loadCameraConfig while lock is already held. Java monitors are reentrant, so the
     * nested synchronized does not block.
     */
    private void clearDevices() {
        ArrayList<CameraDevice> list = getDevices();
        synchronized (lock) {
            list.clear();
        }
    }

    /**
     * The first check skips locking once the instance exists. The second check, under the class
     * monitor, stops two racing threads from each building an instance.
     */
    static CameraDeviceManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (CameraDeviceManager.class) {
            if (instance == null) {
                instance = new CameraDeviceManager();
            }
            return instance;
        }
    }

    /**
     * The lock covers only the read of the field. Callers that iterate or mutate the returned list
     * must hold lock themselves, as findCamera and loadCameraConfig do.
     */
    private ArrayList getDevices() {
        synchronized (lock) {
            return devices;
        }
    }


    /**
     * Runs on the file-task thread. A null config, from an empty or malformed file, returns early
     * and leaves the previous list intact; a missing or unreadable asset is only printed. The
     * clear and the parse share one synchronized block, so findCamera never sees a half-filled
     * list.
     */
    private void loadCameraConfig() {
        try {
            final JSONObject config = JsonUtils.parseJsonObject(JsonUtils.readStream(assets.open("camera.json")));
            if (config == null) {

                return;
            }
            synchronized (lock) {
                clearDevices();
                parseDevices(config.optJSONArray("devices"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs with lock held. Entries that are not objects are skipped. Missing numbers default to 0
     * and missing strings to "", so {"vendorId":1133,"productId":2085} becomes CameraDevice(1133,
     * 2085, "", "").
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
            final JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            int vendorId = json.optInt("vendorId");
            int productId = json.optInt("productId");
            String model = json.optString("model");
            String deviceType = json.optString("deviceType");
            CameraDevice device = new CameraDevice(vendorId, productId, model, deviceType);
            getDevices().add(device);
        }
    }


    /**
     * A linear search that needs both ids to match. The first match in file order wins, so later
     * duplicates are never returned.
     */
    CameraDevice findCamera(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return null;
        }

        int productId = usbDevice.getProductId();
        int vendorId = usbDevice.getVendorId();
        ArrayList<CameraDevice> list = getDevices();
        synchronized (lock) {
            if (list.isEmpty()) {
                HardwareLog.logInfo("Hardware", "[CameraDeviceManager][Local Camera Device Size Is 0]");
                return null;
            }
            for (CameraDevice device : list) {
                int productId2 = device.getProductId();
                int vendorId2 = device.getVendorId();
                if (productId2 == productId && vendorId2 == vendorId) {
                    return device;
                }
            }
        }
        return null;
    }


    /**
     * Has no guard, so every call posts another full re-parse. It returns before the load runs.
     */
    void scheduleLoad() {
        App.getFileTask().postTask(CallFactory.newObjectTask(parseFileTask, CameraDeviceManager.this).toTask());
    }
}
