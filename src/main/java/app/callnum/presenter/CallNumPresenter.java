/*
 * Base presenter for call-number screens that turns screen, config and network events into
 * subclass hooks and fans results out to registered ViewListeners. start2 registers three
 * listeners with NetworkMonitor and ScreenClient2 and seeds the screen fields and config from
 * cached values. stop unregisters them and clears screenName and shopName. Config changes run
 * processConfig and then onConfigUpdated, network changes go to onNetworkConnected or
 * onNetworkDisconnected, and Handler messages go to onMessage. Subclasses push data to views
 * through the notify methods, and isMenu, isCall and isTopMenu classify the screen by substrings
 * of its name.
 */
package app.callnum.presenter;

import app.screen.ConfigListener;
import app.screen.ScreenClient2;
import app.screen.ScreenListener;
import app.util.NetworkMonitor;

import android.os.Handler;
import android.os.Message;

import ashy.earl.common.app.App;

import com.dorsazo.callnum.pelvatix.menu.MenuStorage;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.ScreenFetchState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CallNumPresenter {

    protected final String simpleName = getClass().getSimpleName();
    protected final String menuType = "menu";
    protected final String callType = "call";
    protected final String orderType = "order";
    /**
     * Starts empty, is replaced by screen info from start2 or screenListener, and becomes null in
     * stop; the is* checks test for that null.
     */
    protected String screenName = "";
    private final String topMenuType = "topmenu";
    protected final String errorCodeKey = "error_code";
    protected final int successCode = 200;
    protected final int failCode = 400;
    protected final String serverName = "hllDataServer";
    private final NetworkMonitor dataManager = NetworkMonitor.getInstance();
    private final ScreenClient2 serverManager = ScreenClient2.getInstance();
    protected final JSONObject emptyJson = new JSONObject();
    protected final MenuStorage menuStorage = new MenuStorage();
    protected final String defaultCode = "000";
    protected final String codeKey = "code";
    protected final String messageKey = "message";
    protected String lastState = "";
    protected String lastOrder = "";
    private String shopName = "";
    private long screenId = 0L;
    protected final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * The handler is bound to the main looper, so onMessage runs on the main thread whichever
     * thread sends the message.
     */
    protected final Handler handler = new Handler(App.requireContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };
    ConfigListener configListener = new ConfigListener() {
        @Override
        public void onConfigChanged(ConfigInfo configInfo) {
            // The config is parsed first, so by the time onConfigUpdated sees it, processConfig
            // has already walked it.
            onConfigReceived(configInfo);
            onConfigUpdated(configInfo);
        }

        @Override
        public void onConfigExtraInfo(String s, String s1) {}
    };
    /**
     * Keeps the screen fields current. start2 also sets them from cached screen info.
     */
    ScreenListener screenListener = new ScreenListener() {
        @Override
        public void onScreenInfoChanged(ScreenInfo info, String source) {
            // Each change overwrites all three fields, so getScreenId and getShopName always
            // reflect the latest screen info received.
            screenName = info.getName();
            screenId = info.getId();
            shopName = info.getShopName();
        }

        @Override
        public void onScreenFetchStateChanged(ScreenFetchState state) {}

        @Override
        public void onOnOffChanged(List schedules) {}
    };
    NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, String type, String ssid) {
            if (isConnected) {
                onNetworkConnected();
            } else {
                onNetworkDisconnected();
            }
        }
    };

    private void onConfigReceived(ConfigInfo configInfo) {
        processConfig(configInfo);
    }

    /**
     * Returns at once on a null config. Each level (call_number, then rq_dict) is null-checked, so
     * a missing key ends the walk without an exception.
     */
    private void processConfig(ConfigInfo configInfo) {
        if (configInfo == null) {
            return;
        }
        JSONObject jsonObject = configInfo.get("call_number");
        JSONObject configRqDict = null;
        if (jsonObject != null) {
            configRqDict = jsonObject.optJSONObject("rq_dict");
        }
        if (configRqDict != null) {
            configRqDict.optJSONObject("call_num");
        }
    }

    /**
     * This is a raw list of ViewListener. The notify methods cast each entry back to ViewListener.
     * Duplicates are kept, so a listener added twice receives every notification twice, and
     * removeListener drops only one copy.
     */
    private final List listeners = new ArrayList();

    public void addListener(ViewListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }
    /**
     * String concatenation renders the long as text, for example "0" before any screen info
     * arrives.
     */
    public String getScreenId() {
        return "" + screenId;
    }

    /**
     * After stop sets shopName to null, the concatenation yields the text "null" instead of
     * throwing.
     */
    public String getShopName() {
        return "" + shopName;
    }

    /**
     * Substring matching overlaps: a name containing "topmenu" also contains "menu", so isMenu is
     * true for top-menu screens as well.
     */
    public boolean isTopMenu() {
        return screenName != null && screenName.contains(topMenuType);
    }

    public boolean isCall() {
        return screenName != null && screenName.contains(callType);
    }

    /**
     * Compares the toString forms, so the arrays count as equal only if they serialize to
     * identical text. A null on either side, including both, returns false.
     */
    protected boolean isSameData(JSONArray jsonArray1, JSONArray jsonArray2) {
        if (jsonArray1 == null) {
            return false;
        } else if (jsonArray2 == null) {
            return false;
        } else {
            String a = jsonArray1.toString();
            String b = jsonArray2.toString();
            return a.contentEquals(b);
        }
    }

    public boolean isMenu() {
        return screenName != null && screenName.contains(menuType);
    }

    /**
     * Listeners are registered before the cached screen and config info is read, so values already
     * present take effect without waiting for a change event.
     */
    public void start2(String first, String second) {
        dataManager.addListener(networkListener);
        serverManager.addScreenListener(screenListener);
        serverManager.addConfigListener(configListener);

        if (serverManager.getScreenInfo() != null) {
            screenName = serverManager.getScreenInfo().getName();
            screenId = serverManager.getScreenInfo().getId();
            shopName = serverManager.getScreenInfo().getShopName();
        }
        processConfig(serverManager.getConfigInfo());
    }

    /**
     * Afterwards screenName is null, so every is* check returns false and getShopName returns
     * "null". screenId keeps its last value until start2 seeds it again.
     */
    public void stop() {
        dataManager.removeListener(networkListener);
        serverManager.removeScreenListener(screenListener);
        serverManager.removeConfigListener(configListener);
        screenName = null;
        shopName = null;
    }

    /**
     * Iterates the live list. A listener that adds or removes listeners from inside its callback
     * makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public void notifyStatistics(int totalCount, int pendingCount) {
        for (Object obj : listeners) {
            ((ViewListener) obj).onStatistics(totalCount, pendingCount);
        }
    }

    protected void notifyCallData(JSONArray jsonArray) {
        for (Object obj : listeners) {
            ((ViewListener) obj).showCallData(jsonArray);
        }
    }

    protected void notifyMenuData(JSONArray jsonArray) {
        for (Object obj : listeners) {
            ((ViewListener) obj).showMenuData(jsonArray);
        }
    }

    protected void notifyStatus(int code, String message) {
        for (Object obj : listeners) {
            ((ViewListener) obj).onStatusMessage(code, message);
        }
    }

    public void notifyOnline(boolean isOnline) {
        for (Object obj : listeners) {
            ((ViewListener) obj).onOnlineChanged(isOnline);
        }
    }

    public void removeListener(ViewListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }
    /**
     * Receives every message sent to handler, on the main looper.
     */
    protected abstract void onMessage(Message msg);

    protected abstract void onNetworkConnected();

    protected abstract void onNetworkDisconnected();

    protected abstract void onConfigUpdated(ConfigInfo configInfo);

    /**
     * Receiver of presenter output. Each notify method calls one of these methods on every
     * registered listener, in registration order.
     */
    public interface ViewListener {
        void showMenuData(JSONArray jsonArray);

        void showCallData(JSONArray jsonArray);

        void onStatistics(int totalCount, int pendingCount);

        void onStatusMessage(int code, String message);

        void onOnlineChanged(boolean isOnline);
    }
}
