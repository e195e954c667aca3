/*
 * Process-wide singleton that owns the registered PosModules, feeds them config from ScreenClient2
 * and fans their data and status events out to PosDataListeners. Creating it subscribes to config
 * changes and installs the "pos" dump shell command. register stores a module and applies the
 * current config to it at once. applyModuleConfig starts, updates or stops the module, depending
 * on whether its config key is present. The manager also lazily builds a shared message loop and a
 * body-logging HTTP client, answers URI queries across modules, and hands modules their storage
 * tables through a single PosTable.PosDatabase.
 */
package app.pos;

import android.net.Uri;
import android.util.Log;

import app.posdata.PosDataListener;
import app.screen.ConfigListener;
import app.screen.ScreenClient2;
import app.util.CommonUtils;
import app.util.Logger;
import app.util.UniqueList;

import ashy.earl.common.task.MessageLoop;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.PosQueryRst;
import com.dorsazo.data.Status;
import com.dorsazo.net.LoggingInterceptor;
import com.dorsazo.net.NetCore;
import com.dorsazo.shell.RemoteShell;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class PosManager {
    private static final JSONObject EMPTY_CONFIG = new JSONObject();
    /**
     * Keyed by module id name; register rejects a second module with the same name.
     */
    private final HashMap modules = new HashMap();
    private final ScreenClient2 configManager = ScreenClient2.getInstance();
    private final PosTable.PosDatabase database = new PosTable.PosDatabase();
    private static PosManager instance;
    private final UniqueList listeners = new UniqueList();
    private MessageLoop taskExecutor;
    private OkHttpClient httpClient;

    private PosManager() {
        // Each config change is pushed to every registered module; extra info is ignored.
        configManager.addConfigListener(new ConfigListener() {
            @Override
            public void onConfigChanged(ConfigInfo config) {
                applyConfig(config);
            }

            @Override
            public void onConfigExtraInfo(String type, String extra) {

            }
        });
        // The shell command exists from the first getInstance call on.
        RemoteShell.getInstance().addHandler(new PosDumpCommand());
    }

    private void applyConfig(ConfigInfo config) {
        for (Object o : modules.values()) {
            PosModule module = (PosModule) o;
            applyModuleConfig(config, module);
        }
    }

    public static PosManager getInstance() {
        // The fast path returns without locking; the null check is repeated under the lock so
        // concurrent first calls create one instance.
        if (instance != null)
            return instance;
        synchronized (CallNumManager.class) {
            if (instance == null)
                instance = new PosManager();
        }
        return instance;
    }

    /**
     * Modules without a config key always get EMPTY_CONFIG. For keyed modules, a null ConfigInfo
     * changes nothing, a missing key stops the module, and a present key updates it if running or
     * starts it otherwise. Example: a module keyed "a" that is running, given a config without
     * "a", is stopped.
     */
    private void applyModuleConfig(ConfigInfo config, PosModule module) {
        if (module.configKey == null || module.configKey.isEmpty()) {
            // start ignores the call unless the module is stopped, so later config changes don't
            // restart a keyless module.
            module.start(EMPTY_CONFIG, listener);
            return;
        }

        // A null config leaves keyed modules running or stopped as they were.
        if (config == null) {
            return;
        }

        JSONObject moduleConfig = config.get(module.configKey);
        if (moduleConfig == null) {
            module.stop();
            return;
        }

        if (module.isRunning()) {
            module.updateConfig(moduleConfig);
        } else {
            module.start(moduleConfig, listener);
        }
    }

    public void addListener(PosDataListener listener) {
        CommonUtils.assertMainThread();
        listeners.add(listener);
    }

    public void removeListener(PosDataListener listener) {
        CommonUtils.assertMainThread();
        listeners.remove(listener);
    }

    /**
     * Appends each module's dump in map iteration order.
     */
    public void dumpAll(StringBuilder dumpString, boolean detail) {
        for (Object value : modules.values()) {
            PosModule module = (PosModule) value;
            module.dump(dumpString, detail);
        }
    }

    /**
     * Used by the dump command from the db task.
     */
    void dumpStorage(FileOutputStream stream) throws IOException {
        database.dumpTables(stream);
    }

    public synchronized MessageLoop getTaskQueue() {
        if (taskExecutor != null)
            return taskExecutor;
        // Created on the first call and reused afterwards; synchronized so concurrent callers
        // share one loop.
        taskExecutor = MessageLoop.newWithId("pos", 3);
        return taskExecutor;
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient != null)
            return httpClient;

        OkHttpClient.Builder builder = NetCore.getInstance().getHttpClient(30000L).newBuilder();
        // Starts from NetCore's client but drops its application interceptors, so only the logger
        // added below remains.
        builder.interceptors().clear();

        LoggingInterceptor.Sink httpLogger = new LoggingInterceptor.Sink() {

            private final Logger.FileLogger fileLogger = new Logger.FileLogger(2 * 1024 * 1024, Logger.FileLogger.getLogFile("pos"));

            @Override
            public void log(String message) {
                fileLogger.debug("pos", null, message);
                String[] lines = message.split("\n");
                for (String line : lines) {
                    Log.v("pos", line);
                }
            }
        };
        LoggingInterceptor interceptor = new LoggingInterceptor(httpLogger);
        interceptor.setLevel(LoggingInterceptor.Level.BODY);
        builder.addInterceptor(interceptor);
        httpClient = builder.build();
        return httpClient;
    }

    /**
     * Keys are the modules' PosId objects, not their names; values are each module's current
     * Status.
     */
    public Map getStatusMap() {
        CommonUtils.assertMainThread();
        HashMap map = new HashMap();
        for (Object value : modules.values()) {
            PosModule module = (PosModule) value;
            map.put(module.id, module.getStatus());
        }
        return map;
    }

    PosTable getTable(String pos, String category) {
        return database.getTable(pos, category);
    }

    /**
     * Reads "compress" (only "true" enables it) and "pos", a comma list of module names, from the
     * query URI. Listed modules are queried in list order and unknown names are skipped; without
     * "pos" every module is queried. Modules returning null or an empty map are left out. Example:
     * "pos=a,b&compress=true" with only "a" registered and holding data yields one compressed
     * result for "a".
     */
    public List queryPos(String query) {
        Uri queryUri = Uri.parse(query);
        boolean compress = "true".equals(queryUri.getQueryParameter("compress"));
        List rsts = new ArrayList();
        String queryPos = queryUri.getQueryParameter("pos");
        if (queryPos != null && !queryPos.isEmpty()) {
            for (String pos : queryPos.split(",")) {
                PosModule module = (PosModule) modules.get(pos);
                if (module == null) {
                    continue;
                }
                HashMap categoryRecords = module.query(queryUri);
                if (categoryRecords == null || categoryRecords.isEmpty()) {
                    continue;
                }
                // The version is the module id's, last set when any of its categories changed.
                rsts.add(new PosQueryRst(module.id.name, module.id.version, categoryRecords, compress));
            }
        } else {
            for (Object value : modules.values()) {
                PosModule module = (PosModule) value;
                HashMap categoryRecords = module.query(queryUri);
                if (categoryRecords == null || categoryRecords.isEmpty()) {
                    continue;
                }
                rsts.add(new PosQueryRst(module.id.name, module.id.version, categoryRecords, compress));
            }
        }

        return rsts;
    }

    public void register(PosModule module) {
        PosModule old = (PosModule) modules.get(module.id.name);
        if (old != null) {
            // A duplicate name throws and leaves the first module registered.
            throw new IllegalArgumentException(module.id.name + " already registered!");
        }
        modules.put(module.id.name, module);
        // The new module gets the current config at once; later changes arrive through the
        // constructor's listener.
        applyModuleConfig(configManager.getConfigInfo(), module);
    }

    /**
     * Handed to every module on start. PosModule re-posts off-thread events to the main looper, so
     * these callbacks run on the main thread.
     */
    private final PosModule.Listener listener = new PosModule.Listener() {
        @Override
        public void onDataChanged(PosModule module, String category, int version) {
            // Per-category counters all write this one field. Example: category "a" reaching 3 and
            // then "b" reaching 1 leaves the version at 1.
            module.id.version = version;
            for (Object listener2 : listeners) {
                PosDataListener listener = (PosDataListener) listener2;
                listener.onDataChanged(module.id, category);
            }
        }

        @Override
        public void onStatusChanged(PosModule module, Status status) {
            for (Object l : listeners) {
                PosDataListener listener = (PosDataListener) l;
                listener.onStatusChanged(module.id, status);
            }
        }
    };
}
