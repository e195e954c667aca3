/*
 * Mutable container with public fields and no logic; the three-argument constructor leaves
 * ItemDesc null until it is assigned later.
 */
package com.dorsazo.reportdata.data;

/**
 * Holder of one check result: pass flag, info text, suggestion, and the item's description
 * (filled by CheckSession).
 */
public class DebugData {
    public static class DebugInfo {
        public boolean resultBool;
        public String info;
        public String suggestion;
        public String ItemDesc;

        /**
         * Leaves every field at its default: resultBool false, strings null.
         */
        public DebugInfo() {
        }

        public DebugInfo(boolean resultBool, String info, String suggestion) {
            this.resultBool = resultBool;
            this.info = info;
            this.suggestion = suggestion;
        }
    }
}
