/*
 * Runs in Application.onCreate on the main thread. It first sets up NetCore, logging and the crash
 * handler, then creates the shell client, RemoteShell, the USB check, IotGateway and the
 * permission module. It feeds screen-info changes into the people-flow and big-screen table, and
 * registers every call-number source and POS provider once per process. Last, it starts the
 * call-number hub and the hardware service. NetCore gets its context before its instance is first
 * requested, and all sources are registered before the hub's start() is called.
 */
package com.dorsazo.hardware;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import app.crash.CrashHandler;
import app.util.Logger;
import ashy.earl.common.app.App;

import app.pos.PosManager;
import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.hardware.arduino.service.ExternalDeviceService;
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
    /**
     * Being static, the flag lives as long as the loaded class, not one Application instance, and
     * it guards the register block below.
     */
    private static boolean modulesRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is set before NetCore.getInstance() runs further down.
        NetCore.initContext(this);
        // A sink installed earlier is kept; logcat is only the fallback.
        if (Logger.getSink() == null) {
            Logger.setSink(new Logger.LogcatSink());
        }
        // Installed before any module starts, so it is in place for the rest of startup.
        CrashHandler.getInstance().init2(this);
        Logger.info("MApplication", "started " + App.getPackageName());
        NetCore.getInstance();
        // The client is installed before the listener is added, and the listener then receives
        // every later state change.
        MagicShellClient.getInstance().install(this);
        MagicShellClient.getInstance().addStateListener(new RemoteServiceClient.StateListener() {
            @Override
            public void onStateChanged(int state) {
                // The listener fires on every change, so the accessibility service is enabled
                // again each time the state returns to 3.
                if (state == 3) {
                    SettingsModule.getInstance().setAccessibilityServiceEnabled(MApplication.this, true, MyKeyEventService.class);
                }
            }
        });
        RemoteShell.getInstance();
        usb.UsbControlHelper.getInstance().scheduleInstallCheck(); // once the shell is ready: USB OTG mode on RK3288 boxes (Android 5.1 and older) with com.banu.interactive
        IotGateway.getInstance();
        GrantPermissionModule.getInstance().start();
        // The people-flow and big-screen pollers take their table (shop code, shop name, screen id) from the screen info.
        ScreenClient2.getInstance().addScreenListener(new ScreenListener() {
            @Override
            public void onScreenInfoChanged(ScreenInfo info, String apiStr) {
                if (info.getShopId() == 0) return; // no shop yet: no store code to poll for
                // Shop id and screen id go into the table as text.
                TableDataStore.Companion.getInstance().updateTable(String.valueOf(info.getShopId()), info.getShopName(), String.valueOf(info.getId()));
            }
        });
        // Both pollers start after the screen listener is registered.
        PeopleFlowHelper.Companion.getInstance().start();
        BigScreenHelper.Companion.getInstance().start();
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
            CallNumManager.getInstance().register(new app.pelvatix.PelvatixCallNumService());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.thirdpartypos.ThirdPartyPosModule());
            CallNumManager.getInstance().register(new app.renteren.RenteRenModule());
            CallNumManager.getInstance().register(new callnum.CallNumService2());
            CallNumManager.getInstance().register(new app.socket2.YinBaoHandler());
            CallNumManager.getInstance().register(new app.callnum2.NsdCallnumMiddleware());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.meituan.MeiTuanCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.BabiManTouPos.BaBiManTouCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.httpserver.HttpServerCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.shuaishoupos.ShuaiShouCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.kebide.KeBiDeCallnum());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.chowbus.ChowBusMenuModule());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.aaden.AadenCallProvider());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.tcslpos.TcslPosService());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.qimai.QiMaiCallNum());
            // This source is registered as its shared get() instance, while the others are new
            // objects.
            CallNumManager.getInstance().register(com.dorsazo.callnum.pos2.PosV2CallNum.get());
            CallNumManager.getInstance().register(new com.dorsazo.callnum.hukupos.HuKuPosModule());
            CallNumManager.getInstance().register(new callnum3.ShuyiCallnumModule());
            // POS providers go to PosManager under the same one-time guard.
            PosManager.getInstance().register(new app.httpcache.StarbucksContentProvider());
            PosManager.getInstance().register(new app.api.PosConfig());
            PosManager.getInstance().register(new app.pos.qdm.PosDiscoveryCache());
        }
        // start() runs on every onCreate, unlike the guarded registration above.
        CallNumManager.getInstance().start();
        // The hardware service calls startForeground in its onCreate: a foreground-service start.
        Intent hardware = new Intent(this, ExternalDeviceService.class);
        // From Android 8.0, a service the app starts while in the background must be started with
        // startForegroundService. Older versions only offer startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(hardware);
        } else {
            startService(hardware);
        }
    }

    /** Ends the process, after CrashHandler has written its report. */
    public static void exitApp() {
        // killProcess ends this process at once. System.exit(1) is reached only if the process is
        // still running after it.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }
}
