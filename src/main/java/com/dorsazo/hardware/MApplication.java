package com.dorsazo.hardware;

import android.app.Application;
import android.os.Process;

import app.crash.CrashHandler;
import app.util.Logger;
import ashy.earl.common.app.App;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.iot.IotGateway;
import com.dorsazo.pos.schedule.controller.BigScreenHelper;
import com.dorsazo.pos.schedule.controller.PeopleFlowHelper;
import com.dorsazo.pos.schedule.controller.TableDataStore;
import com.dorsazo.net.NetCore;
import com.dorsazo.shell.RemoteShell;
import hardware.GrantPermissionModule;

import app.util.RemoteServiceClient;
import com.dorsazo.nfc.MyKeyEventService;
import shell.client.MagicShellClient;
import shell.client.SettingsModule;
import app.screen.ScreenClient2;
import app.screen.ScreenListener;

/**
 * The program's start: sets the App context, the log sink and the crash handler, then starts the
 * program's parts.
 */
public class MApplication extends Application {
    private static boolean modulesRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        NetCore.initContext(this);
        if (Logger.getSink() == null) {
            Logger.setSink(new Logger.LogcatSink());
        }
        CrashHandler.getInstance().init2(this);
        Logger.info("MApplication", "started " + App.getPackageName());
        NetCore.getInstance();
        MagicShellClient.getInstance().install(this);
        MagicShellClient.getInstance().addStateListener(new RemoteServiceClient.StateListener() {
            @Override
            public void onStateChanged(int state) {
                if (state == 3) {
                    SettingsModule.getInstance().setAccessibilityServiceEnabled(MApplication.this, true, MyKeyEventService.class);
                }
            }
        });
        RemoteShell.getInstance();
        IotGateway.getInstance();
        GrantPermissionModule.getInstance().start();
        // The people-flow and big-screen pollers take their table (shop code, shop name, screen id) from the screen info.
        ScreenClient2.getInstance().addScreenListener(new ScreenListener() {
            @Override
            public void onScreenInfoChanged(ScreenInfo info, String apiStr) {
                if (info.getShopId() == 0) return; // no shop yet: no store code to poll for
                TableDataStore.Companion.getInstance().updateTable(String.valueOf(info.getShopId()), info.getShopName(), String.valueOf(info.getId()));
            }
        });
        PeopleFlowHelper.Companion.getInstance().start();
        BigScreenHelper.Companion.getInstance().start();
        if (!modulesRegistered) { // the hub outlives an Application that a host re-creates in one process
            modulesRegistered = true;
            CallNumManager.getInstance().register(new com.dorsazo.callnum.starbucks.StarbucksCallnum());
        }
        CallNumManager.getInstance().start();
    }

    /** Ends the process, after CrashHandler has written its report. */
    public static void exitApp() {
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
