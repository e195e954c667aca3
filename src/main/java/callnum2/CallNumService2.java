/*
 * Connects a call-number module to a remote queue service through two WebSocket channels, a
 * register channel and a login channel, and fetches queue reports over HTTP. On startup or
 * reconfig, the qxt_sn and qxt_token config values choose the path. When a stored shop id is
 * nonzero and the stored SN matches, it logs in directly; otherwise it opens the register channel.
 * Each register-channel message runs RegisterTask on a worker thread, which stores the returned
 * credentials in SocketPrefs and opens the login channel. Each login-channel message runs
 * LoginTask, which signs a request from the stored credentials and hands it through messageHandler
 * to requestCallNum, whose parsed table list goes to notifyNewCall.
 */
package callnum2;

import app.util.Logger;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;

import callnum.client.CallNumSigner;
import callnum.client.SocketPrefs;
import callnum.client.TableListParser;
import callnum.model.TerminalInfo;
import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.data.Status;
import com.dorsazo.net.NetCoreException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallNumService2 extends CallnumModule {

    /**
     * Hands each register-channel message to a RegisterTask on the worker thread, together with
     * the snCode value current at that moment.
     */
    private SocketClient.CallNumListener registerListener;
    private SocketClient.CallNumListener loginListener;
    private Handler workerHandler;
    private SocketClient loginChannel;
    /**
     * Set only by initRegister, and handed to RegisterTask as its termId, which it persists as the
     * stored SN code.
     */
    private String snCode = "";
    private Handler messageHandler;
    private SocketClient registerChannel;

    public CallNumService2() {
        super("qixintian", "bigsmall", 1, "qxt_call");
        // Register and login tasks run on this dedicated thread, so JSON parsing and SocketPrefs
        // writes stay off the socket callback threads; the thread must be started before its
        // looper is taken at workerHandler creation.
        HandlerThread workerThread = new HandlerThread("Qixintian");
        workerThread.start();
        this.registerListener = new SocketClient.CallNumListener() {
            @Override
            public void onCmd(String msg) {
                Logger.debug("QiXinTianCallNum  ", "[Callnum]  registerListener msg : " + msg);
                // If a register message arrives before initRegister has set snCode, the task gets
                // the empty string and stores that as the SN.
                RegisterTask registerTask = CallNumService2.this.new RegisterTask(msg, snCode);
                workerHandler.post(registerTask);
            }

            @Override
            public void onStateChanged(int state, String desc) {
                // The label uses the channel's own state name; for example, state 3 is reported as
                // "WebSocket-Register-connected".
                notifyStateChange(Status.ok("WebSocket-Register-" + registerChannel.stateName(state)));
            }
        };
        this.loginListener = new SocketClient.CallNumListener() {
            @Override
            public void onCmd(String msg) {
                Logger.debug("QiXinTianCallNum  ", "[Callnum]  loginListener msg : " + msg);
                // The message text is only logged: every login-channel message, whatever it holds,
                // triggers a fresh signed report request.
                LoginTask loginTask = CallNumService2.this.new LoginTask();
                workerHandler.post(loginTask);
            }

            @Override
            public void onStateChanged(int state, String desc) {
                notifyStateChange(Status.ok("WebSocket-Login-" + loginChannel.stateName(state)));
            }
        };
        this.registerChannel = new SocketClient();
        this.loginChannel = new SocketClient();
        this.workerHandler = new Handler(workerThread.getLooper());
        // A Handler built without a Looper binds to the looper of the thread constructing this
        // service, so requestCallNum is started on that thread rather than on the worker.
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 1 is the what code LoginTask sends; any other message is ignored.
                if (msg.what == 1) {
                    QueueRequestParams params = (QueueRequestParams) msg.obj;
                    CallNumService2.this.requestCallNum(params);
                }

            }
        };
    }


    /**
     * Chooses login or register from the SN. For example, with stored shop id 12, stored SN "A1"
     * and info.snCode "A1", it logs in; with a different SN or a stored shop id of 0, it
     * registers. An empty SN does nothing.
     */
    private void checkTerminalInfo(TerminalInfo info) {
        Logger.debug("QiXinTianCallNum  ", "[Callnum]  qxTianInfo = " + info.toString());
        String sn_code = info.snCode;
        if (!TextUtils.isEmpty(sn_code)) {
            long shopId = SocketPrefs.getShopId(App.requireContext(), 0L);
            boolean snSame = sn_code.equals(SocketPrefs.getSnCode(App.requireContext(), null));
            if (shopId != 0L && snSame) {
                // The task is posted before the channel opens, so one report request goes out at
                // once from stored credentials without waiting for a first socket message.
                LoginTask loginTask = this.new LoginTask();
                workerHandler.post(loginTask);
                // The login URL uses the stored shop id as sid, while the register URL in
                // initRegister uses the config token.
                String regUrl = "wss://orderqueuebridge.acewill.net/api/register?sid=" + shopId + "&termId=" + sn_code;
                loginChannel.setup3(regUrl, loginListener);
            } else {
                initRegister(info);
            }
        }
    }

    private void initRegister(TerminalInfo info) {
        Logger.debug("QiXinTianCallNum  ", "[Callnum]  initRegister");
        if (info == null) {
            return;
        }

        Logger.debug("QiXinTianCallNum  ", "[Callnum]  " + info);
        String sn_code = info.snCode;
        if (!TextUtils.isEmpty(sn_code)) {
            // Kept so that RegisterTask can persist the SN the terminal registered with.
            snCode = sn_code;
            Logger.debug("QiXinTianCallNum  ", "[Callnum]  initRegister -> sid is : " + info.token + " , sn_code : " + sn_code);
            registerChannel.setup3("wss://orderqueuebridge.acewill.net/api/register?sid=" + info.token + "&termId=" + sn_code, registerListener);
        }

    }

    private void handleCallNumResponse(String result, NetCoreException e) {
        // An error is reported but does not stop processing, so any non-empty result is still
        // parsed and delivered.
        if (e != null) {
            notifyStateChange(Status.error(e));
        }
        if (!TextUtils.isEmpty(result)) {
            JSONArray data = TableListParser.parseTableList(result);
            Logger.debug("QiXinTianCallNum  ", "[Callnum]  JSONArray " + data);
            notifyNewCall(data);
        } else {
            Logger.debug("QiXinTianCallNum  ", "[Callnum]   LoginTask-> request is null");
        }
    }

    private void handleConfig(JSONObject config) {
        // optString yields "" for a missing key, so a missing qxt_sn passes the "None" check and
        // is then ignored by checkTerminalInfo's empty-SN test.
        String qxt_sn = config.optString("qxt_sn");
        String qxt_token = config.optString("qxt_token");
        if (!TextUtils.equals(qxt_sn, "None") && !TextUtils.isEmpty(qxt_token)) {
            TerminalInfo qxTianInfo = new TerminalInfo(qxt_token, qxt_sn);
            checkTerminalInfo(qxTianInfo);
        }
    }


    @Override
    protected void onStartup(JSONObject config) {
        Log.d("QiXinTianCallNum  ", "onStartup: config = " + config);
        handleConfig(config);
    }


    @Override
    protected void onReconfig(JSONObject config) {
        handleConfig(config);
    }


    private void requestCallNum(QueueRequestParams params) {
        QueueReportRequest request = new QueueReportRequest(params);
        // The callback receives the response as an Object, and the cast assumes requestApi's
        // String result.
        request.makeRequest((response, error) -> {
            handleCallNumResponse((String) response, error);
        });
    }

    private void releaseChannels() {
        // The null checks keep teardown from failing if it runs on a partly built instance.
        if (registerChannel != null) {
            registerChannel.close();
        }
        if (loginChannel != null) {
            loginChannel.close();
        }
    }


    @Override
    protected void onTeardown() {
        releaseChannels();
    }

    /**
     * The payload is outer JSON whose "body" field is itself a JSON-encoded string that holds the
     * credentials.
     */
    class RegisterTask implements Runnable {
        private String payload;
        private String termId;

        RegisterTask(String payload, String termId) {
            this.payload = payload;
            this.termId = termId;
        }

        @Override
        public void run() {
            Log.d("QiXinTianCallNum  ", "[Callnum]  RegisterTask run: ");

            try {
                // A missing "body" yields "", and parsing that throws JSONException, which the
                // catch below swallows.
                String body = (new JSONObject(this.payload)).optString("body");
                Logger.debug("QiXinTianCallNum  ", "[Callnum]  body : " + body);

                JSONObject json = new JSONObject(body);
                String appKey = json.optString("appkey");
                String appId = json.optString("appid");
                // A missing or non-numeric shop_id or cashier_id throws NumberFormatException,
                // which is only logged, and nothing is stored.
                long shopId = Long.parseLong(json.optString("shop_id"));
                long cashierId = Long.parseLong(json.optString("cashier_id"));

                // All five values are written before shopId is checked, so a shop id of 0 still
                // overwrites the stored ones; checkTerminalInfo then treats the terminal as
                // unregistered.
                SocketPrefs.setAppid(App.requireContext(), appId);
                SocketPrefs.setAppkey(App.requireContext(), appKey);
                SocketPrefs.setShopId(App.requireContext(), shopId);
                SocketPrefs.setCashierId(App.requireContext(), cashierId);
                SocketPrefs.setSnCode(App.requireContext(), this.termId);

                if (shopId != 0L) {
                    Logger.debug("QiXinTianCallNum  ", "[Callnum]  RegisterTask -> login setup");
                    String regUrl = "wss://orderqueuebridge.acewill.net/api/register?sid=" + shopId + "&termId=" + this.termId;
                    loginChannel.setup3(regUrl, loginListener);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the credentials saved by RegisterTask, with null and 0 defaults when nothing has been
     * stored yet.
     */
    class LoginTask implements Runnable {
        @Override
        public void run() {
            Logger.debug("QiXinTianCallNum  ", "[Callnum]  LoginTask run: ");
            String appId = SocketPrefs.getAppid(App.requireContext(), null);
            String appKey = SocketPrefs.getAppkey(App.requireContext(), null);
            long shopId = SocketPrefs.getShopId(App.requireContext(), 0L);
            long cashierId = SocketPrefs.getCashierId(App.requireContext(), 0L);
            // The app key is printed only when it is empty; any non-empty key is shown as "***".
            Logger.debug("QiXinTianCallNum  ", "[Callnum]  loginTask -> appId=" + appId + " ,appKey=" + (TextUtils.isEmpty(appKey) ? appKey : "***") + " ,shop_id=" + shopId + " ,cashier_id=" + cashierId);
            QueueRequestParams params = CallNumSigner.createSignedRequest(shopId, cashierId, appId, appKey);
            // what = 1 matches the check in messageHandler, which moves the request off the worker
            // thread.
            Message message = Message.obtain();
            message.what = 1;
            message.obj = params;
            messageHandler.sendMessage(message);
        }
    }
}
