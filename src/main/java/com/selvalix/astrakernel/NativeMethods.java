/*
 * Static native entry points implemented in a JNI library that is loaded when the class is first
 * initialized. initFromContext takes a long handle such as the one
 * AstraContext.getContextForNative returns, and the remaining methods take surface and frame
 * calls.
 */
package com.selvalix.astrakernel;

public class NativeMethods {
    /**
     * initFromContext
     *
     * @param context context
     * @return int
     */
    public static native int initFromContext(long context);

    /**
     * nativeOnSurfaceCreated
     */
    public static native void nativeOnSurfaceCreated();

    /**
     * nativeOnDrawFrameTrans
     *
     * @return int
     */
    public static native int nativeOnDrawFrameTrans();

    /**
     * nativeOnSurfaceChanged
     *
     * @param width  width
     * @param height height
     */
    public static native void nativeOnSurfaceChanged(int width, int height);

    /**
     * nativeReadFrameTrans
     */
    public static native void nativeReadFrameTrans();

    static {
        // The library is chosen by the PROCESSOR_ARCHITECTURE environment variable: only AMD64 or
        // IA64 load OpenNIAssistant.jni64, while an unset variable or any other value loads
        // NativeMethods.jni.
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        boolean is64bit = (arch != null && (arch.equals("AMD64") || arch.equals("IA64")));
        if (is64bit) {
            System.loadLibrary("OpenNIAssistant.jni64");
        } else {
            System.loadLibrary("NativeMethods.jni");
        }
    }
}
