/*
 * Connects an Android app to a depth sensor through OpenNI. The constructor loads UI strings,
 * builds a retry dialog, lists matching USB devices through UsbDeviceManager and, when one exists,
 * requests permission for the first; the answer arrives as onDevicePermissionGranted or
 * onDevicePermissionDenied. A grant opens the USB device, creates the OpenNI context from
 * SamplesConfig.xml and reads a shortened serial number, and only then reports success to the
 * PermissionCallbacks, while a failure shows an exit dialog. m_opennicontext stays null until that
 * succeeds, so start, the wait methods, setGlobalMirror and getContextForNative need a prior
 * successful grant.
 */
package com.selvalix.astrakernel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;
import android.view.WindowManager;

import com.selvalix.android.PermissionListener;
import com.selvalix.android.SensorType;
import com.selvalix.android.UsbDeviceManager;
import com.selvalix.astrastartlibs.StringResources;

import java.util.HashMap;

import org.openni.Context;
import org.openni.Device;
import org.openni.DeviceIdentificationCapability;
import org.openni.GeneralException;
import org.openni.Generator;
import org.openni.OutArg;
import org.openni.ScriptNode;

public class AstraContext implements PermissionListener {
    private android.content.Context context;
    StringResources startupConfig;
    private PermissionCallbacks callbacks;
    private String serialNumber;
    UsbDeviceManager usbManager;
    /**
     * Self reference that RetryDialogListener passes as the listener when it requests permission
     * again.
     */
    AstraContext instance;
    /**
     * Filtered device map; RetryDialogListener replaces it on each rescan, and the grant handler
     * compares against its first entry.
     */
    HashMap<String, UsbDevice> usbDevices;
    /**
     * native openni context for connecting sensors
     */
    public Context m_opennicontext;
    /**
     * Filled by Context.createFromXmlFile and disposed in close.
     */
    private OutArg<ScriptNode> scriptNode;
    private UsbDeviceConnection deviceConnection = null;
    private UpdateWaitListener waitListener;
    /**
     * Most recently created dialog; each createDialog call overwrites it.
     */
    AlertDialog dialog = null;

    /**
     * AstraContext
     *
     * @param context   context
     * @param callbacks PermissionCallbacks
     */
    public AstraContext(android.content.Context context, PermissionCallbacks callbacks) {
        this.context = context;
        this.startupConfig = new StringResources(context);

        this.startupConfig.loadStrings();
        this.context = context;
        this.callbacks = callbacks;
        usbManager = new UsbDeviceManager(context);
        instance = this;
        // The retry dialog is built before devices are listed, so it is ready when none are found.
        DialogConfig dialogConfig = new RetryDialogListener(this, this.startupConfig.getDeviceNotFoundText(), this.startupConfig.getWarningTitle(), this.startupConfig.getConfirmText());
        createDialog(context, dialogConfig);
        usbDevices = usbManager.listUsbDevices();
        // Permission is asked for the first device in map order when any device is listed; with
        // behavior text "2" and no device listed, nothing is asked and no dialog is shown.
        if (this.startupConfig.getBehaviorText().compareTo("2") == 0 || !usbDevices.isEmpty()) {
            if (!usbDevices.isEmpty()) {
                usbManager.requestPermission2(usbDevices.values().toArray(new UsbDevice[0])[0], this);
            }
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }

    /**
     * RegisterWaitListener
     *
     * @param listener OnUpdate()
     */
    public void RegisterWaitListener(UpdateWaitListener listener) {
        this.waitListener = listener;
    }

    /**
     * close
     */
    public void close() {
        if (null != scriptNode) {
            if (null != scriptNode.value) {
                scriptNode.value.dispose();
            }
        }

        scriptNode = null;

        // Kept inside the try so that a context never created, which makes this call throw, is
        // only logged and teardown continues.
        try {
            m_opennicontext.stopGeneratingAll();
        } catch (Exception e) {
            Log.e("AstraContext", "openni stop err:" + e.getMessage());
        }

        if (null != m_opennicontext) {
            m_opennicontext.release();
            m_opennicontext.dispose();
            m_opennicontext = null;
        }

        if (null != deviceConnection) {
            deviceConnection.close();
            deviceConnection = null;
        }

        // Unregisters the permission receiver; nulling the field keeps a second close from
        // unregistering twice.
        if (null != usbManager) {
            usbManager.release();
            usbManager = null;
        }
    }

    /**
     * createDialog
     *
     * @param context      context
     * @param dialogconfig DialogConfig
     * @return Dialog
     */
    public Dialog createDialog(android.content.Context context, DialogConfig dialogconfig) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(dialogconfig.getMessage());
        builder.setTitle(dialogconfig.getTitle());
        // The config doubles as the positive button's click listener.
        builder.setPositiveButton(dialogconfig.getButtonText(), dialogconfig);
        dialog = builder.create();

        return dialog;
    }

    public long getContextForNative() {
        return this.m_opennicontext.toNative();
    }

    public SensorType getSensorType() {
        return usbManager.getSensorType();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getXmlFilePath(android.content.Context context) {
        // UsbDeviceManager copies the openni assets with openFileOutput, which writes into
        // getFilesDir, so a SamplesConfig.xml among them ends up at this path.
        return context.getFilesDir() + "/SamplesConfig.xml";
    }

    public boolean isUVC() {
        SensorType curDeviceType = usbManager.getSensorType();

        // Only ASTRA_PRO_TYPE counts as UVC; every other type, including NO_DEFINE_TYPE, returns
        // false.
        if (SensorType.ASTRA_PRO_TYPE == curDeviceType) {
            Log.d("AstraContext", "Astra Pro Detected!!");
            return true;
        } else {
            Log.d("AstraContext", "Astra Detected!!");
            return false;
        }
    }

    @Override
    public void onDevicePermissionDenied(UsbDevice usbdevice) {
        callbacks.onDevicePermissionDenied();
    }

    @Override
    public void onDevicePermissionGranted(UsbDevice usbdevice) {
        // Only a grant whose product id matches the first listed device is acted on; other grants
        // are ignored with no callback.
        if (usbDevices.values().toArray(new UsbDevice[0])[0].getProductId() == usbdevice.getProductId()) {
            Log.d("AstraContext", "Permission granted for device " + usbdevice);
            deviceConnection = usbManager.openDevice2(usbdevice);
            try{
                try {
                    scriptNode = new OutArg<ScriptNode>();
                    Log.d("AstraContext", "myInitFunction --1!");
                    m_opennicontext = Context.createFromXmlFile(getXmlFilePath(context), scriptNode);
                    Log.d("AstraContext", "myInitFunction --2!");
                    if (null == m_opennicontext) {
                        Exception e = new Exception("Driver is not installed");
                        Log.e("AstraContext", "Driver is not installed");
                        throw e;
                    }
                    Device device = Device.create(m_opennicontext);
                    Log.d("AstraContext", "myInitFunction --3!");
                    DeviceIdentificationCapability capDevice = device
                            .getDeviceIdentificationCapability();
                    capDevice.getDeviceName();
                    capDevice.getVendorSpecificData();
                    String sn = capDevice.getSerialNumber();
                    Log.d("AstraContext", "myInitFunction --4!");
                    // Keeps the first six characters, for example "ABC1234567" becomes "ABC123";
                    // null or shorter values pass through unchanged.
                    if (null != sn && sn.length() >= 6) {
                        sn = sn.substring(0, 6);
                    }
                    serialNumber = sn;
                    // Mirroring is on by default; setGlobalMirror can change it later.
                    m_opennicontext.setGlobalMirror(true);
                } catch (org.openni.GeneralException e) {
                    e.fillInStackTrace();
                    Log.e("AstraContext", " Exception: " + e.getMessage() + " "
                            + e.getStackTrace().toString());
                    // Rethrown so the outer handler releases the context and shows the exit
                    // dialog.
                    throw e;
                }
                Log.d("AstraContext", "call back for permissionGranted!");
                // Reached only when every step above succeeded.
                callbacks.onDevicePermissionGranted();

            }
            catch (Exception ex){
                ex.printStackTrace();

                // Any failure, including a null context, releases what was created and shows a
                // dialog whose button exits the process.
                if (null != m_opennicontext) {
                    m_opennicontext.release();
                    m_opennicontext.dispose();
                    m_opennicontext = null;
                }

                DialogConfig dialogConfig = new ExitDialogListener(this, this.startupConfig.getOpenniErrorText(), this.startupConfig.getWarningTitle(), this.startupConfig.getQuitText());
                createDialog(context, dialogConfig);
                dialog.show();
            }
        }
    }

    public void setGlobalMirror(boolean mirror) {
        m_opennicontext.setGlobalMirror(mirror);
    }

    public void start() {
        m_opennicontext.startGeneratingAll();
    }

    public void waitAnyUpdateAll() {
        // Blocks until OpenNI reports an update, then notifies the listener on the calling thread.
        m_opennicontext.waitAnyUpdateAll();

        if (null != waitListener) {
            waitListener.onUpdate();
        }
    }

    public void waitOneUpdateAll(Generator node) {
        // Waits for the given node to update, then notifies the listener the same way.
        m_opennicontext.waitOneUpdateAll(node);

        if (null != waitListener) {
            waitListener.onUpdate();
        }
    }
}
