package com.dorsazo.hardware;

import android.app.Application;
import android.os.Process;

import app.crash.CrashHandler;
import app.util.Logger;
import ashy.earl.common.app.App;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.NetCore;
import com.dorsazo.shell.RemoteShell;

import app.util.RemoteServiceClient;
import com.dorsazo.nfc.MyKeyEventService;
import shell.client.MagicShellClient;
import shell.client.SettingsModule;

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
        if (!modulesRegistered) { // the hub outlives an Application that a host re-creates in one process
            modulesRegistered = true;
            CallNumManager.getInstance().register(new com.dorsazo.callnum.starbucks.StarbucksCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.BabiManTouPos.BaBiManTouCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.httpserver.HttpServerCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.shuaishoupos.ShuaiShouCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.kebide.KeBiDeCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.chowbus.ChowBusMenuModule());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.aaden.AadenCallProvider());
        }
        CallNumManager.getInstance().start();
    }

    /** Ends the process, after CrashHandler has written its report. */
    public static void exitApp() {
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
