/*
 * Runs caller code and turns a NullPointerException thrown inside it into null or a caller-given
 * fallback, so a deep getter chain can be read in one call. Other exceptions still propagate.
 */
package com.sankuai.ng.commonutils;

public final class NPEHelper {
    public static final String TAG = "NPEUtils";

    private NPEHelper() {

    }

    public static <T> T get(RunCode<T> runCode) {
        if (runCode == null) {
            return null;
        }
        try {
            return runCode.run();
        } catch (NullPointerException e) {
            // 出现空指针时返回 null
        }
        return null;
    }

    public static <T> T get(RunCode<T> runCode, T defaultValue) {
        if (runCode == null) {
            return defaultValue;
        }
        try {
            // A null returned by run() is passed through as is; the default is used only for a
            // null runCode or a caught NullPointerException.
            return runCode.run();
        } catch (NullPointerException e) {
            // 出现空指针时返回默认值
        }
        return defaultValue;
    }

    public interface RunCode<T> {
        T run();
    }
}
