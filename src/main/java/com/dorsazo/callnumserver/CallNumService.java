/*
 * An Android Service hands out a CallNumAidlInterface binder and relays updates from two
 * singletons, the call-number manager and the position manager, to every registered remote
 * listener. Each listener registers with a version number, which is kept as its cookie in the
 * callback list. That version decides the payload: 4 or more gets gzip bytes (plain JSON if
 * compression fails), 3 gets a ParcelableText, lower gets a plain string, and position updates go
 * only to version 2 or higher. A newly registered listener also receives a snapshot of current
 * state, built on the main task. Listeners attach to both singletons in onCreate and detach in
 * onDestroy.
 */
package com.dorsazo.callnumserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.data.Caller;
import com.dorsazo.data.ParcelableText;
import com.dorsazo.data.PosId;
import com.dorsazo.data.Status;

import hardware.HardwareLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import app.pos.PosManager;

import org.json.JSONArray;

import app.posdata.PosDataListener;

public class CallNumService extends Service {
    /**
     * Keeps each listener's version as its cookie and drops listeners whose process dies.
     */
    private RemoteCallbackList<CallNumListener> callbacks = new RemoteCallbackList<>();
    private final CallNumManager core = CallNumManager.getInstance();
    private final PosManager cache = PosManager.getInstance();

    /**
     * Encodes the text as UTF-8 and gzips it. It returns null on any exception so callers can fall
     * back to sending the uncompressed JSON.
     */
    private static byte[] gzipCompress(String text) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream out = new GZIPOutputStream(baos);
            out.write(text.getBytes("utf-8"));
            // Closing finishes the gzip stream and writes its trailer; reading the buffer before
            // this would give incomplete data.
            out.close();
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private final CallNumManager.CallListener coreListener = new CallNumManager.CallListener() {
        @Override
        public void onCall(Caller caller, JSONArray callnums) {
            // The JSON string is built once, but gzipCompress runs again for each version-4
            // listener in the loop.
            String json = callnums.toString();
            // beginBroadcast takes a snapshot of the listeners and must be paired with
            // finishBroadcast. A second broadcast started before that throws
            // IllegalStateException.
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; ++i) {
                // A RemoteException is swallowed per listener, so one dead client does not stop
                // delivery to the others.
                try {
                    // The cookie is the Integer boxed from the version passed to register.
                    int version = (Integer) callbacks.getBroadcastCookie(i);
                    if (version >= 4) {
                        byte[] compressed = gzipCompress(json);
                        if (compressed != null) {
                            callbacks.getBroadcastItem(i).onCompressed(caller, compressed);
                        } else {
                            callbacks.getBroadcastItem(i).onSyncJson(caller, json);
                        }
                    } else if (version == 3) {
                        callbacks.getBroadcastItem(i).onCallData(caller, new ParcelableText(json));
                    } else {
                        callbacks.getBroadcastItem(i).onSyncJson(caller, json);
                    }
                } catch (RemoteException e) {
                }
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onState(Caller caller, Status status) {
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; ++i) {
                try {
                    callbacks.getBroadcastItem(i).onStatus(caller, status);
                } catch (RemoteException e) {
                }
            }
            callbacks.finishBroadcast();
        }
    };

    private final PosDataListener dataListener = new PosDataListener() {
        @Override
        public void onStatusChanged(PosId pos, Status status) {
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; ++i) {
                try {
                    // Clients below version 2 get no position status or number updates.
                    if ((int) callbacks.getBroadcastCookie(i) < 2) {
                        continue;
                    }
                    callbacks.getBroadcastItem(i).onPosStatus(pos, status);
                } catch (RemoteException e) {
                }
            }
            callbacks.finishBroadcast();
        }

        @Override
        public void onDataChanged(PosId pos, String num) {
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; ++i) {
                try {
                    if ((int) callbacks.getBroadcastCookie(i) < 2) {
                        continue;
                    }
                    // The third argument is always 1, whatever the listener's version is.
                    callbacks.getBroadcastItem(i).onCallNum(pos, num, 1);
                } catch (RemoteException e) {
                }
            }
            callbacks.finishBroadcast();
        }
    };

    private CallNumAidlInterface.Stub binder = new CallNumAidlInterface.Stub() {
        // Runs on a binder thread. The listener is registered before the snapshot is posted, so
        // updates arriving in between also reach it through the broadcasts.
        @Override public void registerListener(final CallNumListener listener, final int version) {
            Log.d("CallNumService", "setCallListener: " + listener);
            callbacks.register(listener, version);
            App.getMainTask().postTask(new CancelableTask() {
                @Override public void run() {
                    syncAllTo(listener, version);
                }
            });
        }

        @Override public void unregisterListener(CallNumListener listener) {
            callbacks.unregister(listener);
        }

        // A null or empty position returns null, which writeList sends as a null list.
        @Override public List query(String pos) {
            if (TextUtils.isEmpty(pos)) {
                return null;
            }
            return cache.queryPos(pos);
        }
    };

    // runs in main task
    private void syncAllTo(CallNumListener listener, int version) {
        // Sends the latest call numbers for each caller and then every position status to one
        // listener, choosing the payload form by version just as the broadcast does.
        Map data = core.getLastCallnums();
        // One try covers the whole loop, so a RemoteException ends the caller part early, and the
        // method still goes on to position statuses.
        try {
            Iterator<Map.Entry<Caller,JSONArray>> iitLastCallnums = data.entrySet().iterator();
            while (iitLastCallnums.hasNext()) {
                Map.Entry<Caller,JSONArray> entry = iitLastCallnums.next();
                Caller caller = entry.getKey();
                String json = entry.getValue().toString();
                if (version >= 4) {
                    byte[] compressed = gzipCompress(json);
                    if (compressed != null) {
                        listener.onCompressed(caller, compressed);
                    } else {
                        listener.onSyncJson(caller, json);
                    }
                } else if (version >= 3) {
                    listener.onCallData(caller, new ParcelableText(json));
                } else {
                    // Old clients skip an entry whose JSON exceeds 204800 chars. For example, a
                    // 300000-char entry is logged and dropped, its status is also skipped by the
                    // continue, and later entries are still sent.
                    if (json.length() > 204800) {
                        Log.e("CallNumService", "Sync data too large for old client (version " + version + "): " + json.length());
                        continue;
                    }
                    listener.onSyncJson(caller, json);
                }
                // From version 2 up, each caller's current state follows its call numbers.
                if (version >= 2) {
                    listener.onStatus(caller, core.getStateOf(caller));
                }
            }
        } catch (RemoteException e) {
        }

        // Version 0 and 1 clients never receive position statuses.
        if (version < 2) {
            return;
        }

        Map statuses = cache.getStatusMap();
        try {
            Iterator<Map.Entry<PosId,Status>> iitStatuses = statuses.entrySet().iterator();
            while (iitStatuses.hasNext()) {
                Map.Entry<PosId,Status> entry = iitStatuses.next();
                PosId pos = entry.getKey();
                listener.onPosStatus(pos, entry.getValue());
            }
        } catch (RemoteException e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        HardwareLog.logInfo("CallNum", "[CallNumService][onBind()]");
        // Every bind gets the same binder object, so all clients share one callback list.
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        HardwareLog.logInfo("CallNum", "[CallNumService][onStart()]");
        super.onStart(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HardwareLog.logInfo("CallNum", "[CallNumService][onCreate()]");
        // Updates raised before onCreate are not relayed, but a new listener still receives the
        // latest snapshot through syncAllTo.
        core.addListener(coreListener);
        cache.addListener(dataListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listeners stops the singletons, which outlive this service, from calling
        // into a destroyed service.
        core.removeListener(coreListener);
        cache.removeListener(dataListener);
    }

}
