/*
 * Links a screen to a Meituan POS through the third-party SDK. onStart posts SearchPosTask, which
 * initializes the SDK with propertiesBuilder and polls for the master POS. A found device goes
 * through mHandler to onThirdPartyInit and StartTask, which starts the SDK and registers
 * messageHandler. For the call message type, QueryTokenTask then polls for a token. A token and
 * each incoming SDK message both lead to queryCallOrder. mDeviceInfo and mPosToken are shared
 * between the handler and the background tasks, and the network listener stops the SDK on
 * disconnect and searches again on reconnect.
 */
package com.dorsazo.callnum.meituan.call;

import app.util.Logger;
import app.util.NetworkMonitor;
import app.screen.ScreenClient2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.google.gson.Gson;
import com.dorsazo.callnum.meituan.MeiTuanSession;
import com.dorsazo.data.ScreenInfo;
import com.sankuai.ng.common.websocket.IMessageHandler;
import com.sankuai.ng.common.websocket.WebSocketManager;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.ThirdPartyPlatformManager;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain.DeviceInfo;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.listener.EventListener;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties.PropertiesBuilder;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support.ILogger;

import java.io.File;
import java.io.IOException;

public abstract class MeiTuanManager {

    private static final String TAG = "MeiTuanManager";
    private final String DEVELOPER_ID = "YOUR_DEVELOPER_ID"; // 开发者唯一标识 ID
    private final String SIGN_KEY = "YOUR_SIGN_KEY"; // 签名密钥 Sign KEY
    /**
     * The constructor replaces this with a meituan_cache.txt path in the app files directory.
     * SearchPosTask creates that file before SDK init, and propertiesBuilder hands the path to the
     * SDK.
     */
    private static String fileCacheName = "test";

    protected final String MSG_TYPE_CALL = "KDSThirdPartyCallOrder";  // 美团叫号订单消息类型
    protected final String MSG_TYPE_ORDER = "ORDER_CART_CHANGED";// 美团实时消息类型

    /**
     * Set only by QueryTokenTask and cleared on stop or on a disconnect that stops the SDK.
     * SearchPosTask treats a non-empty token together with an unchanged POS IP as a session that
     * has already started.
     */
    protected String mPosToken;// 授权Token
    protected String mGroupToken;

    private ScreenClient2 screenClient = ScreenClient2.getInstance();

    // 美团Pos回调的数据
    private DeviceInfo mDeviceInfo;
    private QueryTokenTask mQueryTokenTask;

    protected Gson mGson = new Gson();
    /**
     * Reported to the SDK as the serial number through getSn; for example, id 42 becomes "42".
     */
    private long mScreenId;
    /**
     * Also the fallback for propertiesBuilder.getMerchantNo until a device has been found.
     */
    private String mMerchantNo;// 门店ID
    private PackageInfo packageInfo;
    private PackageManager packageManager;

    /**
     * 网络监听
     */
    private final NetworkMonitor mNetwork = NetworkMonitor.getInstance();
    private final String TOP_MENU = "topmenu";
    private final String CALL = "call";
    private boolean disconnectNetworkBool = false;/* 断开网络后恢复时，重新做一次搜索Pos */
    private SearchPosTask mSearchPosTask;
    /**
     * Runs on each network change. A reconnect that follows a recorded disconnect replaces any
     * running search with a new one. The subclass hook sees every event unless the early return
     * below fires.
     */
    private NetworkMonitor.NetworkListener mNetworkListener = (isConnected, typeName, extraInfo) -> {
        if (isConnected && disconnectNetworkBool) {
            if (mSearchPosTask != null) {
                mSearchPosTask.cancel();
            }
            mSearchPosTask = new SearchPosTask(mMerchantNo);
            App.getBgTask().post(mSearchPosTask);
            disconnectNetworkBool = false;
        } else if (!isConnected) {
            // A disconnected event stops the SDK.
            // Stopping happens only if init has run and a websocket exists.
            if (ThirdPartyPlatformManager.getProperties() != null) {
                // With no websocket the listener returns here, so for this event neither the
                // disconnect flag nor networkListener is reached.
                if (WebSocketManager.getInstance().getWebSocket() == null) {
                    return;
                }
                ThirdPartyPlatformManager.getInstance().stop();
                // Clearing the token makes the next successful search go through StartTask again
                // instead of only re-querying.
                mPosToken = null;
            }
            disconnectNetworkBool = true;
        }
        networkListener(isConnected, typeName, extraInfo);
    };

    /**
     * Runs on mHandler's thread. Storing the device before StartTask is posted lets
     * propertiesBuilder answer with this POS's IP, poi id and merchant number when the SDK starts.
     */
    private void onThirdPartyInit(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        App.getBgTask().post(new StartTask(mDeviceInfo));
    }

    private final int MSG_WHAT_INIT = 0x10;
    protected final int MSG_WHAT_QUERY_ORDER = 0x11;
    protected final int MSG_QUERY_WAIT_TIME = 0x12;
    /**
     * Uses the looper of the thread that constructs the manager. Every message goes to the
     * subclass handlerMessage first, and the switch then handles init and order queries, so
     * MSG_QUERY_WAIT_TIME is acted on only by the subclass.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handlerMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_INIT:
                    DeviceInfo delInfo = (DeviceInfo) msg.obj;
                    onThirdPartyInit(delInfo);
                    break;
                case MSG_WHAT_QUERY_ORDER:
                    queryCallOrder();
                    break;

            }
        }
    };

    /**
     * Returns without registering anything when screen info is missing. onAbsStart runs before the
     * screen id, merchant number and group token are stored, so at that point it still sees the
     * previous values.
     */
    public void onStart(String merchantNo, String groupToken) {
        Logger.debug(TAG, "onStart() merchantNo = " + merchantNo);
        ScreenInfo screenInfo = screenClient.getScreenInfo();
        if (screenInfo == null) {
            return;
        }
        mNetwork.addListener(mNetworkListener);
        onAbsStart(merchantNo, groupToken);
        mScreenId = screenInfo.getId();
        String mScreeName = screenInfo.getName();
        mMerchantNo = merchantNo;
        mGroupToken = groupToken;
        try {
            // On failure packageInfo keeps its earlier value, which is null on the first start, so
            // propertiesBuilder then reports version "1.00.0" and code 1000.
            packageInfo = packageManager.getPackageInfo(App.requireContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // A POS search starts only for screens whose name contains "topmenu" or "call".
        if (mScreeName.contains(TOP_MENU) || mScreeName.contains(CALL)) {
            //搜索Pos
            MeiTuanSession.get().notifyWarning(785, "若长时间未搜索到美团POS," +
                    "请检查：1.示例叫号屏和美团POS是否在同一个局域网或者网段下;2.POS的店铺ID填写是否正确;3.重启美团POS或者示例叫号屏；");
            // Cancelling flags the earlier search loop to end at its next cancel check before a
            // new loop is posted.
            if (mSearchPosTask != null) {
                mSearchPosTask.cancel();
            }
            mSearchPosTask = new SearchPosTask(mMerchantNo);
            App.getBgTask().post(mSearchPosTask);
        }
    }

    /**
     * Tears down in this order: forget the token and device, cancel both polling tasks, unregister
     * the network listener, let the subclass stop, then stop the SDK only if init has run and a
     * websocket exists.
     */
    public void onStop() {
        mPosToken = null;
        mDeviceInfo = null;
        if (mQueryTokenTask != null) {
            mQueryTokenTask.cancel();
            mQueryTokenTask = null;
        }
        if (mSearchPosTask != null) {
            mSearchPosTask.cancel();
            mSearchPosTask = null;
        }
        mNetwork.removeListener(mNetworkListener);
        onAbsStop();
        if (ThirdPartyPlatformManager.getProperties() != null) {
            if (WebSocketManager.getInstance().getWebSocket() == null) {
                return;
            }
            ThirdPartyPlatformManager.getInstance().stop();
        }
    }

    /**
     * Removing any pending query message first means several triggers within the delay collapse
     * into one queryCallOrder call; a delay of 0 runs it on the handler's next turn.
     */
    protected void sendQueryOrder(long delayMillis) {
        mHandler.removeMessages(MSG_WHAT_QUERY_ORDER);
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_QUERY_ORDER, delayMillis);
    }

    /**
     * Uses the same collapsing rule for the wait-time message, which only the subclass
     * handlerMessage handles.
     */
    protected void sendQueryWaitData(long delayMillis) {
        mHandler.removeMessages(MSG_QUERY_WAIT_TIME);
        mHandler.sendEmptyMessageDelayed(MSG_QUERY_WAIT_TIME, delayMillis);
    }

    protected abstract void onAbsStop();

    protected abstract void onAbsStart(String merchantNo, String groupToken);

    /**
     * Chooses the SDK message type that messageHandler is registered for; only MSG_TYPE_CALL also
     * starts the token poll.
     */
    protected abstract String getMsgType();

    protected abstract void networkListener(boolean isConnected, String typeName, String extraInfo);

    protected abstract void notifyStatus(int code, String message);

    protected abstract void handlerMessage(Message msg);

    protected abstract void queryCallOrder();

    protected abstract void receiveMenuData(com.sankuai.ng.common.websocket.Message message);

    /**
     * 获取美团POS配置信息
     */

    PropertiesBuilder propertiesBuilder = new PropertiesBuilder() {
        // The SDK reads these values after init. Each getter reads the manager's current fields,
        // so changes made by onStart or by a found device take effect without rebuilding the
        // object.
        @Override
        public String getDeveloperId() {
            return DEVELOPER_ID;
        }

        @Override
        public String getDevelopAuthSignKey() {
            return SIGN_KEY;
        }

        @Override
        public String getCacheFile() {
            return fileCacheName;
        }

        @Override
        public Integer getAppCode() {
            return 73;
        }

        @Override
        public String getAccessToken() {
            return mGroupToken;
        }

        @Override
        public String getSn() {
            return mScreenId + "";
        }

        @Override
        public String getVersionName() {
            if (packageInfo == null) {
                return "1.00.0";
            }
            return packageInfo.versionName;
        }

        @Override
        public int getVersionCode() {
            if (packageInfo == null) {
                return 1000;
            }
            return packageInfo.versionCode;
        }

        @Override
        public String getMasterPosIp() {
            // 防止空指针
            if (mDeviceInfo == null) {
                // With no device yet, this returns the IP of a freshly built DeviceInfo instead of
                // dereferencing null.
                DeviceInfo emptyInfo = new DeviceInfo();
                return emptyInfo.getDeviceIp();
            }
            Log.d(TAG, "[propertiesBuilder] getMasterPosIp() -> " + mDeviceInfo.getDeviceIp());
            return mDeviceInfo.getDeviceIp();
        }

        @Override
        public int getPoiId() {
            // Reports 0 until a device has been found.
            if (mDeviceInfo == null) {
                return 0;
            }
            return mDeviceInfo.getPoiId();
        }

        @Override
        public String getMerchantNo() {
            // Falls back to the merchant number given to onStart until a POS has been found.
            if (mDeviceInfo == null) {
                return mMerchantNo;
            }
            return mDeviceInfo.getMerchantNo();
        }
    };

    IMessageHandler messageHandler = new IMessageHandler() {
        // Each message of type getMsgType() calls queryCallOrder directly, not through
        // sendQueryOrder, so no collapsing applies. The message, even a null one, is then passed
        // to receiveMenuData.
        @Override
        public void handleMessage(com.sankuai.ng.common.websocket.Message message) {
            if (message != null) {
                Log.d(TAG, "[MeiTuan] handleMessage()  message = " + message.toString());
            }
            // New msg data
            queryCallOrder();
            receiveMenuData(message);
        }
    };

    EventListener eventListener = new EventListener() {
        @Override
        public void onDisconnect() {
            Logger.error(TAG, "eventListener -> onDisconnect() ");
        }

        @Override
        public void onDeveloperAuthExpire() {
            Logger.error(TAG, "eventListener -> onDeveloperAuthExpire()");
            MeiTuanSession.get().notifyError(788, "美团叫号/实时订单功能模块:此门店未开通授权叫号/实时订单功能，请检查是否进行了总部授权");
        }
    };

    ILogger logger = new ILogger() {
        @Override
        public void printLog(int i, String s, String s1, Throwable throwable) {
            // Forwards SDK log lines at debug level whatever their level i is, and appends the
            // throwable's message when there is one.
            if (throwable != null) {
                Logger.debug(TAG, "printLog() [level=" + i + "] - [tag=" + s + "] ~ " + s1 + " " + throwable.getMessage());
            } else {
                Logger.debug(TAG, "printLog() [level=" + i + "] - [tag=" + s + "] ~ " + s1);
            }
        }
    };

    /**
     * Needs an app context at construction. onStart later uses packageManager, and because
     * fileCacheName is static, the cache path set here applies to all instances.
     */
    public MeiTuanManager() {
        packageManager = App.requireContext().getPackageManager();
        fileCacheName = App.requireContext().getFilesDir().getPath() + File.separator + "meituan_cache.txt";
    }

    class QueryTokenTask extends CancelableTask {
        @Override
        public void run() {
            // Polls every 10 s until the SDK returns a token or onStop cancels the task, reporting an
            // error on each empty poll. An interrupt only logs and the loop continues.
            while (!isCanceled()) {
                try {
                    String localToken2 = ThirdPartyPlatformManager.getInstance().getAppToken();
                    // Any non-null token, even an empty one, ends the loop, and then both queries
                    // are triggered at once.
                    if (localToken2 != null) {
                        mPosToken = localToken2;
                        Logger.debug(TAG, "QueryTokenTask ->  token received");
                        MeiTuanSession.get().notifySuccess(788, "获取美团POS授权信息成功，localToken2:" + mPosToken);
                        // 触发查询
                        sendQueryOrder(0);
                        sendQueryWaitData(0);
                        return;
                    } else {
                        MeiTuanSession.get().notifyError(788, "美团POS的本地授权认证信息获取为空,请检查是否在示例总控是否正常授权");
                    }
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    Logger.error(TAG, "[QueryTokenTask] " + e.getMessage());
                }
            }
        }
    }

    class StartTask extends CancelableTask {
        /**
         * Keeps the device it was posted with instead of reading mDeviceInfo, so a later change
         * does not affect this run.
         */
        private DeviceInfo deviceInfo;

        public StartTask(DeviceInfo info) {
            deviceInfo = info;
        }

        @Override
        public void run() {
            // A device without an IP never starts the SDK.
            if (deviceInfo == null || deviceInfo.getDeviceIp() == null) {
                return;
            }
            MeiTuanSession.get().notifyWarning(788, "美团叫号/实时订单功能模块正在获取美团POS的密钥中...");

            try {
                ThirdPartyPlatformManager.getInstance().start();
                // Registration follows start. If either call throws, the error is reported and no
                // token poll is posted.
                ThirdPartyPlatformManager.getInstance().addMessageHandler(getMsgType(), messageHandler);

                if (getMsgType().equals(MSG_TYPE_CALL)) {
                    mQueryTokenTask = new QueryTokenTask();
                    App.getBgTask().post(mQueryTokenTask);
                }
            } catch (Exception exception) {
                MeiTuanSession.get().notifyError(788, "和美团POS本地授权认证失败：" + exception.getMessage());
                Logger.error(TAG, "[onThirdPartyInit]" + exception.getMessage());
            }
        }
    }

    class SearchPosTask extends CancelableTask {
        String merchantNo;

        public SearchPosTask(String merchantNo) {
            this.merchantNo = merchantNo;
        }

        @Override
        public void run() {
            // 初始化开发者，并搜索 POS端（初始化传入：开发者ID,密钥,appCode,sn,versionName,versionCode）。
            File tx = new File(fileCacheName);
            // The SDK is given this path as its cache file, so the file is created first. A
            // creation failure is only printed, and init still runs.
            if (!tx.exists()) {
                try {
                    tx.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Init runs on every search, including the search after a reconnect, and always before
            // any searchMasterPos call.
            ThirdPartyPlatformManager.init(propertiesBuilder, eventListener, logger);

            DeviceInfo info = null;
            // Retries every 5 s until a device with an IP is found; a result without an IP is
            // discarded and retried. Once a usable result arrives, the loop always ends through
            // the break.
            while (info == null && !isCanceled()) {
                info = ThirdPartyPlatformManager.searchMasterPos(merchantNo);
                if (info == null || info.getDeviceIp() == null) {
                    Log.d(TAG, "SearchPosTask -> run() " + info);

                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    info = null;
                    continue;
                }
                // Cancelling during the search call discards its result.
                if (isCanceled()) {
                    break;
                }

                // The same IP with a token already held means the session is live, so only the
                // queries are triggered again. Otherwise the device goes to mHandler, which runs
                // onThirdPartyInit and then StartTask.
                if (mDeviceInfo != null && TextUtils.equals(mDeviceInfo.getDeviceIp(),
                        info.getDeviceIp()) && !TextUtils.isEmpty(mPosToken)) {

                    // 触发查询
                    sendQueryOrder(0);
                    sendQueryWaitData(0);
                } else {
                    // --------实际业务逻辑 获取token------
                    MeiTuanSession.get().notifySuccess(785, "当前搜索到美团POS：" + info);
                    Message m = mHandler.obtainMessage(MSG_WHAT_INIT, info);
                    mHandler.sendMessage(m);
                    Logger.debug(TAG, "SearchPosTask -> run() " + info);
                }
                break;
            }
        }
    }
}
