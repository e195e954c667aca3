/*
 * Lazily creates one shared instance around an SmdtManager and turns backlight and brightness
 * requests into model-specific calls. On rk3399-mid, on/off and brightness go through SmdtManager;
 * on the two TV model strings, only on/off goes through TvPictureManager. Any other model gets no
 * effect from these methods.
 */
package com.dorsazo.hardware.screencontrol;

import ashy.earl.common.app.App;

import hardware.HardwareLog;

import tvservice.TvPictureManager;

import android.app.smdt.SmdtManager;
import android.os.Build;

public class ScreenConfigManager {
    private SmdtManager smdt;
    private static ScreenConfigManager screenConfigManager;

    private ScreenConfigManager(){
        HardwareLog.logInfo("Hardware","[ScreenConfigManager][ScreenConfigManager()]");

        smdt = SmdtManager.create(App.getAppContext());
    }
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ScreenConfigManager getScreenConfigManager(){
        if(screenConfigManager==null){
            screenConfigManager = new ScreenConfigManager();
        }
        return screenConfigManager;
    }
    public  void closeScreenBackLight(){
        if(Build.MODEL.equals("rk3399-mid")) {
            // On rk3399-mid a null SmdtManager logs an error and returns before the TV model
            // check, which cannot match on that model anyway.
            if(smdt==null) {
                HardwareLog.logError("Hardware", "[ScreenConfigManager][closeScreenBackLight()][Smdt is null]");
                return;
            }
            smdt.smdtSetLcdBackLight(0);//值为1,open,值为0,close
        }
        if(Build.MODEL.equals("dorsazo-ms928-01")||Build.MODEL.equals("MStar Android TV"))
            TvPictureManager.getInstance().disableBacklight();
    }
    public  void openScreenBackLight(){
        if(Build.MODEL.equals("rk3399-mid")) {
            if(smdt==null) {
                HardwareLog.logError("Hardware", "[ScreenConfigManager][openScreenBackLight()][Smdt is null]");
                return;
            }
            smdt.smdtSetLcdBackLight(1);//值为1,open,值为0,close
        }
        if(Build.MODEL.equals("dorsazo-ms928-01")||Build.MODEL.equals("MStar Android TV"))
            TvPictureManager.getInstance().enableBacklight();

    }
    public  void setScreenLight(int light){
        // Accepts 10 to 255 inclusive; for example 5 or 300 are logged and ignored. Only
        // rk3399-mid applies a valid value; every other model does nothing.
        if(light<10||light>255) {
            HardwareLog.logInfo("Hardware", "[ScreenConfigManager][setScreenLight()][light is out scope]" + light);
            return;
        }
        if(Build.MODEL.equals("rk3399-mid")) {
            if(smdt==null) {
                HardwareLog.logInfo("Hardware", "[ScreenConfigManager][setScreenLight()][Smdt is null]");
                return;
            }
            smdt.setBrightness(App.getAppContext().getContentResolver(),light);
        }


    }

}
