/*
 * Connects a call-number module to messaging, screen info and a menu service. On startup, or on
 * reconfig with a non-empty "entityid", init3 registers screen and message listeners, requests the
 * partner call list and creates a CallListPusher. If the screen name contains "menu", it also
 * starts the menu service. Accepted "pt_queue_calling" messages go to the pusher, whose converted
 * list comes back through dispatchCallback and handler to notifyNewCall. onTeardown undoes the
 * registrations, cancels a pending request and releases the pusher.
 */
package app.callnum3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.im.ImClient;
import app.im.ImMessageListener;
import app.screen.ScreenClient2;
import app.screen.ScreenListener;

import apirequest.ResultCallback;

import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.callnum.keruyun.menu.MenuApiManager;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.data.Status;
import com.dorsazo.net.NetCoreException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeRuYunCallNum extends CallnumModule {
    private final int msgCallList = 22;
    private final ScreenClient2 screenManager = ScreenClient2.getInstance();
    private final ImClient messageManager = ImClient.getInstance();
    /**
     * Non-null while a partner request is outstanding. fetchPartnerCallNum uses it to avoid
     * overlapping requests, and onReconfig skips re-initialisation while it is set.
     */
    private CancelableTask requestTask;
    /**
     * Set by the first accepted calling message and cleared in onTeardown. onStateChanged
     * re-reports "working" only while this is true.
     */
    private boolean working;
    /**
     * Remembers the screen name the menu service was started for, so init3 does not start it again
     * for the same name.
     */
    private String menuName = null;
    private final String menuKey = "menu";
    private final String callKey = "call";
    private final String rootGroupInfoKey = "rootgroup_info";
    private final String partnerRootStoreKey = "partner_rootstoreid";
    private CallListPusher dispatcher;
    /**
     * Menu data goes to notifyNewCall directly, without passing through CallListPusher.
     */
    MenuApiManager.MenuListener menuCallback = new MenuApiManager.MenuListener() {
        public void onStatusMessage(int errorCode, String s) {
            KeRuYunCallNum.this.notifyStateChange(Status.info(s));
        }

        public void showMenuData(JSONArray jsonArray) {
            KeRuYunCallNum.this.notifyNewCall(jsonArray);
        }
    };
    private final ScreenListener screenListener = new ScreenListener() {
        public void onOnOffChanged(List list) {
        }

        public void onScreenFetchStateChanged(ScreenFetchState screenFetchState) {
        }

        public void onScreenInfoChanged(ScreenInfo screenInfo, String screenInfoJson) {
            Log.d("KeRuYunCallnum", "onScreenInfoChanged: " + screenInfo.toString());
            // Every screen info change retries the partner request. The request only goes out once
            // the shop and screen ids are positive.
            KeRuYunCallNum.this.fetchPartnerCallNum();
        }
    };
    private final ImMessageListener messageListener = new ImMessageListener() {
        public void onNewMsg(String topic, String msg) {
            JSONObject message = ImClient.parseControlMessage(msg);
            if (message == null) {
                return;
            }
            // Only "pt_queue_calling" commands whose "from_type" matches are handled; every other
            // message is ignored without any state change.
            if ("pt_queue_calling".equals(message.optString("cmd"))) {
                if (!"keruyun".equals(message.optString("from_type"))) {
                    return;
                }
                if (!KeRuYunCallNum.this.working) {
                    KeRuYunCallNum.this.working = true;
                    KeRuYunCallNum.this.notifyStateChange(Status.ok("working"));
                }
                Log.d("KeRuYunCallnum", "onNewMsg() -> " + message.toString());
                // Screens whose name contains "menu" get no call lists dispatched. The working
                // state is still set before this check.
                if (KeRuYunCallNum.this.screenManager.getScreenInfo() != null && screenManager.getScreenInfo().getName().contains(menuKey)) {
                    return;
                }
                KeRuYunCallNum.this.dispatchCallList(message);
            }
        }

        public void onStateChanged(int state) {
            // State 5 re-announces "working" only after calls have started. State 8 reports the
            // "wait-im-online" error, and other states change nothing.
            if (state == 5) {
                if (KeRuYunCallNum.this.working) {
                    KeRuYunCallNum.this.notifyStateChange(Status.ok("working"));
                }
            } else if (state == 8) {
                KeRuYunCallNum.this.notifyStateChange(Status.error("wait-im-online"));
            }
        }
    };
    private CallListPusher.Callback dispatchCallback = new CallListPusher.Callback() {
        // Hands the converted list to handler as message msgCallList, so notifyNewCall runs on the
        // looper captured when this module was constructed.
        public void onCallsReady(JSONArray calls) {
            Message msg = new Message();
            msg.what = msgCallList;
            msg.obj = calls;
            handler.sendMessage(msg);
        }
    };
    /**
     * Bound to Looper.myLooper() at construction time, which is the constructing thread's looper.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgCallList) {
                KeRuYunCallNum.this.notifyNewCall((JSONArray) msg.obj);
            }
        }
    };

    public KeRuYunCallNum() {
        super("keruyun", "waitready", 1, "keruyun_call");
    }

    /**
     * A message without "call_list" is dropped. A missing array under key "222" is passed on as
     * null, which the pusher turns into an empty list.
     */
    private void dispatchCallList(JSONObject listInfoJson) {
        JSONObject callList = listInfoJson.optJSONObject("call_list");
        if (callList == null) {
            return;
        }
        Log.d("KeRuYunCallnum", "genCallInfo: " + callList.toString());
        JSONArray calls = callList.optJSONArray("222");
        this.dispatcher.dispatchCalls(calls);
    }

    private void init3(String entityid) {
        notifyStateChange(Status.info("客如云叫号或者菜单屏配置和版本正常，正在初始化。" + "1.菜单屏设备长时间停在此步骤，请检查屏幕名称是否包含关键词\"menu\";" + "2.叫号屏停在此步骤请联系Server;"));
        this.screenManager.addScreenListener(this.screenListener);
        fetchPartnerCallNum();
        // The dispatcher must exist before messageListener is registered, because the listener
        // calls dispatcher.dispatchCalls for every accepted message.
        this.dispatcher = new CallListPusher(this.dispatchCallback);
        this.messageManager.addListener(this.messageListener);
        Log.d("KeRuYunCallnum", "init() ");
        // The menu service needs both a non-empty id and known screen info; without screen info
        // this branch is skipped until a later init3.
        if (!TextUtils.isEmpty(entityid) && this.screenManager.getScreenInfo() != null) {
            String name = this.screenManager.getScreenInfo().getName();
            if (name.contains(this.menuKey) && !name.equals(this.menuName)) {
                this.menuName = name;
                notifyStateChange(Status.info("客如云菜单屏正在启动功能中....，若长时间停在此步骤，请检查门店ID是否填写正确"));
                MenuApiManager.getInstance().addListener(this.menuCallback);
                MenuApiManager.getInstance().start3(entityid);
            }
        }
    }

    /**
     * Returns early while a request is outstanding. With no screen info, or with ids that are not
     * positive, nothing is sent and requestTask stays null, so a later screen change can retry.
     */
    private void fetchPartnerCallNum() {
        if (this.requestTask != null) {
            return;
        }
        ScreenInfo info = this.screenManager.getScreenInfo();
        if (info != null && info.getShopId() > 0 && info.getId() > 0) {
            this.requestTask = new PartnerCallNumListRequest(info.getShopId(), info.getId(), this.configKey).makeRequest(new ResultCallback() {
                public void handleError(String module, NetCoreException exception) {
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                    // Clearing requestTask on completion lets the next screen change or reconfig
                    // send a new request.
                    KeRuYunCallNum.this.requestTask = null;
                }

                @Override
                public void onResult(Object result, Object error) {
                    // Results and errors both go through handleError, so every completion reported
                    // here clears requestTask.
                    handleError((String) result, (NetCoreException) error);
                }
            });
        }
    }

    protected void onReconfig(JSONObject config) {
        String entityid = config.optString("entityid");
        // An empty id tears the module down; otherwise re-initialisation is skipped while a
        // request is still outstanding.
        if ("".equals(entityid) || TextUtils.equals(entityid, null)) {
            onTeardown();
        } else if (this.requestTask == null) {
            // Only the part before the first "@" is kept; for example, "123@abc" becomes "123".
            if (entityid.contains("@")) {
                entityid = entityid.split("@")[0];
            }
            init3(entityid);
        }
    }

    protected void onStartup(JSONObject config) {
        String entityid = config.optString("entityid");
        if (!"".equals(entityid) && !TextUtils.equals(entityid, null)) {
            Log.d("KeRuYunCallnum", "KeRuYunCallNum onStartup() KeRuYun = " + entityid);
            if (entityid.contains("@")) {
                entityid = entityid.split("@")[0];
            }
            init3(entityid);
        }
    }

    /**
     * Resetting working and menuName means the next init3 announces working again and may start
     * the menu service again for the same screen name.
     */
    protected void onTeardown() {
        notifyStateChange(Status.info("客如云叫号或者售罄功能已关闭！"));
        this.working = false;
        this.menuName = null;
        this.screenManager.removeScreenListener(this.screenListener);
        this.messageManager.removeListener(this.messageListener);
        MenuApiManager.getInstance().removeListener(this.menuCallback);
        if (this.requestTask != null) {
            this.requestTask.cancel();
            this.requestTask = null;
        }
        if (this.dispatcher != null) {
            this.dispatcher.release();
            this.dispatcher = null;
        }
    }
}
