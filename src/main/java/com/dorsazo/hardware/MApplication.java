package com.dorsazo.hardware;

import android.app.Application;
import android.os.Process;

import app.crash.CrashHandler;
import app.util.Logger;
import ashy.earl.common.app.App;

import app.pos.PosManager;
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
            CallNumManager.getInstance().register(new app.callnum.CallNumberServer());
            CallNumManager.getInstance().register(new app.callnum.hdl.HdlZkCallNum());
            CallNumManager.getInstance().register(new app.callnum3.KeRuYunCallNum());
            CallNumManager.getInstance().register(new app.callnum4.CallNumPoller());
            CallNumManager.getInstance().register(new callnum2.CallNumService2());
            CallNumManager.getInstance().register(new park.callnum.ParkCallNum());
            CallNumManager.getInstance().register(new app.zenremex.ZenremexCallnumSource());
            CallNumManager.getInstance().register(new callnum.CallNumService2());
            CallNumManager.getInstance().register(new app.socket2.YinBaoHandler());
            CallNumManager.getInstance().register(new app.callnum2.NsdCallnumMiddleware());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.meituan.MeiTuanCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.tcslpos.TcslPosService());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.qimai.QiMaiCallNum());
            CallNumManager.getInstance().register(com.dorsazo.callnum.pos2.PosV2CallNum.get());
            PosManager.getInstance().register(new app.httpcache.StarbucksContentProvider());
            PosManager.getInstance().register(new app.api.PosConfig());
            PosManager.getInstance().register(new app.pos.qdm.PosDiscoveryCache());
        }
        CallNumManager.getInstance().start();
    }

    /** Ends the process, after CrashHandler has written its report. */
    public static void exitApp() {
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
