/*
 * Static helpers: quiet closing, a cached parse of the major CM version from a system property,
 * and the current user id read through UserHandle.myUserId by reflection. Two more helpers read
 * and write a whole file as text. getCmVersion caches its result in a static field whose start
 * value -100 means not yet computed.
 */
package ashy.earl.magicshell.module.util;

import app.util.IoUtils;

import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * util functions
 */
@Keep
public class Util {

    private static final MethodCache<UserHandle, Integer> myUserIdMethod = new MethodCache<>(UserHandle.class, "myUserId");

    private static int sCmVersion = -100;

    @Keep
    public static void closeQuitly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * return CM version number
     *
     * @return -1 if cannot parse or error
     */
    public static int getCmVersion() {
        if (sCmVersion == -100) {
            // Set to -1 before parsing, so every failure path, a missing property included, caches
            // -1 and the property is read only once.
            sCmVersion = -1;
            String version = SystemProperties.get("ro.cm.display.version", null);
            if (version == null) {
                return sCmVersion;
            }
            // Keeps the text before the first dot; "14.1" yields 14. A value with no dot or with a
            // non-numeric prefix leaves -1.
            int dot = -1;
            for (int i = 0; i < version.length(); i++) {
                if (version.charAt(i) == '.') {
                    dot = i;
                    break;
                }
            }
            if (dot == -1) {
                return sCmVersion;
            }
            String intStr = version.substring(0, dot);
            try {
                sCmVersion = Integer.valueOf(intStr);
            } catch (NumberFormatException ignored) {
            }
            return sCmVersion;
        }
        return sCmVersion;
    }

    public static int myUserId() {
        // The receiver is null because myUserId is static; the Integer result is unboxed.
        return (Integer) myUserIdMethod.invoke(null);
    }

    public static String readAsString(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        FileInputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        String result;
        try {
            is = new FileInputStream(file);
            int len;
            byte[] buf = new byte[1024];
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            // Bytes are decoded with the platform default charset; a read error returns null
            // rather than partial text.
            result = new String(os.toByteArray());
        } catch (IOException e) {
            result = null;
        } finally {
            closeQuitly(is);
            closeQuitly(os);
        }
        return result;
    }

    public static boolean writeToFile(File file, String content) {
        if (file == null) {
            return false;
        }
        File dir = file.getParentFile();
        // Missing parent directories are created first; if that fails, nothing is written and
        // false is returned.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("zht", "writeToFile can't create dir:" + dir);
            return false;
        }
        FileOutputStream os = null;
        try {
            if (!file.exists() && !file.createNewFile()) {
                Log.e("zht", "writeToFile can't create file:" + file);
                return false;
            }
            // Opening the stream truncates any existing content, so the file holds only the new
            // text, encoded with the default charset.
            os = new FileOutputStream(file);
            os.write(content.getBytes());
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

}
