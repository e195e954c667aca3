/*
 * Abstract base for a data source module that PosManager starts, configures, stops, queries and
 * dumps. Subclasses implement onStart, onStop, onConfigUpdated and queryData. They report progress
 * through updateStatus and notifyDataChanged, which may be called from any thread; calls off the
 * main thread are re-posted to a main-looper handler. A generation counter, bumped on each start
 * and stop, tags those messages so that events posted under an earlier generation are dropped. The
 * module begins in the "stop" state, and dump renders its status, config, last query and result
 * for the shell command.
 */
package app.pos;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.time.TimeUtils;
import app.util.CommonUtils;
import app.util.Logger;

import com.dorsazo.data.PosId;
import com.dorsazo.data.PosRecord;
import com.dorsazo.data.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public abstract class PosModule {
    /**
     * Starts at -1, so the first start makes it 0; volatile because worker threads read it when
     * tagging messages.
     */
    private volatile int generation = -1;
    public final PosId id;
    public final String configKey;

    private JSONObject config;
    private Listener listener;
    /**
     * Per-category change counters used only on the main thread; a category absent here counts as
     * 0, so its first change reports 1.
     */
    private HashMap categoryVersions = new HashMap();
    private Status status = new Status("stop", SystemClock.uptimeMillis(), null);
    private Uri request;
    private HashMap result;
    /**
     * Zero means no query yet; request and result hold the latest query for dump.
     */
    private long lastRequestTime;

    private void bumpGeneration() {
        generation++;
    }

    private void dispatchMessage(Message msg) {
        // Drop messages posted before the latest start/stop.
        if (msg.arg1 != generation)
            return;

        // 1 carries a Status and 2 a category, matching the obtainMessage calls below.
        switch (msg.what) {
            case 1:
                updateStatus((Status) msg.obj);
                break;
            case 2:
                notifyDataChanged((String) msg.obj);
                break;
        }
    }

    /**
     * Main thread only. Writes a "--------name[version]----------" header, then state with age,
     * config, subclass extras, and the last request with its age. Each result category follows
     * with its record count, plus every record's text when dumpRecords is set.
     */
    public void dump(StringBuilder sb, boolean dumpRecords) {
        CommonUtils.assertMainThread();

        long now = SystemClock.uptimeMillis();
        sb.append("\n");
        sb.append("--------");
        sb.append(id.name);
        sb.append("[");
        sb.append(id.version);
        sb.append("]");
        sb.append("----------");

        sb.append("\nstate: ");
        sb.append(status.state);
        sb.append("(");
        sb.append(TimeUtils.format(status.updateTime, now));
        sb.append(")");
        sb.append(" - ");
        sb.append(status.extra);

        sb.append("\nconfig");
        sb.append("[");
        sb.append(configKey);
        sb.append("]");
        sb.append(": ");
        sb.append(config);

        // Hook for subclasses to add lines between the config and request sections.
        dumpExtra(sb);

        sb.append("\nlastRequest");
        sb.append("(");
        if (lastRequestTime != 0) {
            sb.append(TimeUtils.format(lastRequestTime, now));
        } else {
            sb.append("no-request");
        }
        sb.append("):\nrequest: ");
        sb.append(request);
        if (result != null && !result.isEmpty()) {
            sb.append("\nresult: ");
            sb.append("\n");
            for (Object o :result.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String category = (String) entry.getKey();
                List<PosRecord> records = (List) entry.getValue();
                sb.append("=> "); sb.append(category); sb.append("[");
                if (records != null && !records.isEmpty()) {
                    sb.append(records.size());
                    sb.append(" records]");
                    sb.append("\n");
                    if (dumpRecords) {
                        for (PosRecord record : records) {
                            sb.append(record.record);
                            sb.append("\n");
                        }
                    }
                } else {
                    sb.append("0 record]");
                    sb.append("\n");
                }
            }
        } else {
            sb.append("\nresult: ");
            sb.append("Empty!!!");
        }
    }

    protected void dumpExtra(StringBuilder sb) {
    }

    final HashMap query(Uri query) {
        // Request and time are recorded before queryData, so they are set even if it throws, while
        // result then keeps its previous value.
        lastRequestTime = SystemClock.uptimeMillis();
        request = query;
        result = queryData(query);
        return result;
    }

    protected abstract HashMap queryData(Uri query);

    /**
     * Bound to the main looper, so messages sent from worker threads are handled on the main
     * thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PosModule.this.dispatchMessage(msg);
        }
    };

    public Status getStatus() {
        return status;
    }

    /**
     * No state check here; PosManager calls this only for running modules.
     */
    public void updateConfig(JSONObject config) {
        this.config = config;
        onConfigUpdated(config);
    }

    protected abstract void onConfigUpdated(JSONObject config);

    protected final PosTable getTable(String category) {
        return PosManager.getInstance().getTable(id.name, category);
    }

    protected boolean isRunning() {
        // Any state other than "stop", including "starting", counts as running.
        return !"stop".equals(status.state);
    }

    /**
     * Acts only from the "stop" state, which it leaves for "starting", so a later config only
     * updates the running module. Config and listener are set before onStart so the module can use
     * them.
     */
    public void start(JSONObject config, Listener l) {
        if (!"stop".equals(status.state)) {
            return;
        }
        Log.d("pos", id.name + "~ startup: config = " + config);
        this.config = config;
        this.listener = l;
        // Bumped before onStart so messages left over from the previous run are discarded.
        bumpGeneration();
        status = Status.starting(null);
        onStart(config);
    }

    protected abstract void onStart(JSONObject config);

    public void stop() {
        if ("stop".equals(status.state)) {
            return;
        }
        // Bumped so events the stopping run still posts are ignored.
        bumpGeneration();
        status = new Status("stop", SystemClock.uptimeMillis(), null);
        onStop();
    }

    protected abstract void onStop();

    /**
     * A null or empty category throws. Off the main thread the call is re-posted with the current
     * generation and counted later on the main thread. Example: the first change to a category
     * goes 0 -> 1 and the listener receives version 1.
     */
    protected final void notifyDataChanged(String category) {
        if (TextUtils.isEmpty(category)) {
            throw new NullPointerException("category must not be null!");
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Message message = handler.obtainMessage(2, generation, 0, category);
            message.sendToTarget();
            return;
        }

        Integer version = (Integer) categoryVersions.get(category);
        int oldVersion = version == null ? 0 : version;
        int currentVersion = oldVersion + 1;
        Logger.debugFormat("pos", "%s~ data changed[%s]: %d -> %d", id.name, category, oldVersion, currentVersion);
        categoryVersions.put(category, currentVersion);
        if (listener != null) {
            listener.onDataChanged(this, category, currentVersion);
        }
    }

    /**
     * A null status throws and off-thread calls are re-posted. On the main thread the listener
     * hears only of a change in state or extra. Example: "running" with null extra, set again,
     * replaces the object without a callback.
     */
    protected final void updateStatus(Status status) {
        if (status == null) {
            throw new NullPointerException("state must not be null!");
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Message message = handler.obtainMessage(1, generation, 0, status);
            message.sendToTarget();
            return;
        }

        if (!Objects.equals(this.status.state, status.state)
                || !Objects.equals(this.status.extra, status.extra)) {
            Logger.debugFormat("pos", "%s~ state changed: %s -> %s", id.name, this.status, status);
            this.status = status;
            if (listener != null) {
                listener.onStatusChanged(this, status);
            }
        } else {
            this.status = status;
        }
    }

    protected PosModule(String name, int version, String configKey) {
        // PosId starts with the given version. A null or empty configKey makes PosManager start
        // the module with an empty config.
        this.id = new PosId(name, version);
        this.configKey = configKey;
    }

    public interface Listener {
        void onDataChanged(PosModule module, String category, int version);
        void onStatusChanged(PosModule module, Status status);
    }
}
