/*
 * A process-wide singleton over a synchronized Hashtable of name-to-path entries. setFiles
 * replaces the whole map, clean deletes each path on disk and then empties the map, and
 * checkRemote only logs names whose path no longer exists.
 */
package cache;

import hardware.HardwareLog;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * The files (name → local path) the box shares with V3s units over its hotspot: set by the
 * firmware and image tasks, cleaned or checked from the serial screen.
 */
public class LocalFileCache {
    private static final LocalFileCache instance = new LocalFileCache();
    private final Hashtable<Object, Object> files = new Hashtable<>();

    public static LocalFileCache getInstance() {
        return instance;
    }

    public void setFiles(Hashtable table) {
        files.clear();
        // A null table, or a null key or value in it, throws after the clear, which leaves the
        // cache empty.
        files.putAll(table);
    }

    /** Deletes the cached files and forgets them. */
    public void clean() {
        for (Object path : files.values()) {
            new File(String.valueOf(path)).delete();
        }
        files.clear();
    }

    /** Logs each cached entry whose file is missing. */
    public void checkRemote() {
        for (Map.Entry<Object, Object> e : files.entrySet()) {
            if (!new File(String.valueOf(e.getValue())).exists()) {
                HardwareLog.logError("Hardware", "[LocalFileCache][missing]" + e.getKey());
            }
        }
    }
}
