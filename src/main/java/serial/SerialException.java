/*
 * IOException carrying a numeric error type from the TYPE_ constants, which toString renders by a
 * short name through typeName. Types without a case show as "unknow-" plus the number. The
 * single-argument constructor leaves the message null, so toString then prints "msg=null".
 */
package serial;

import java.io.IOException;
import java.util.Locale;

public class SerialException extends IOException {

    public final static String typeName(int type) {
        switch (type) {
            case TYPE_IO_ERROR:
                return "io-error";
            case TYPE_PARAM_ERROR:
                return "param-error";
            case TYPE_ILLEGAL_STATE:
                return "state-error";
            case TYPE_PERMISSION:
                return "no-permission";
            case TYPE_NO_DEVICE:
                return "no-device";
            case TYPE_TIMEOUT:
                return "timeout";
            case TYPE_PROGRAM_ERROR:
                return "inner-error";
            default:
                return "unknow-" + type;
        }
    }

    public final int errorType;

    public SerialException(int type, String errorString) {
        super(errorString);
        this.errorType = type;
    }

    public SerialException(int type) {
        errorType = type;
    }

    public String toString() {
        return String.format(Locale.CHINA, "SerialException{type=%s, msg=%s}",
                typeName(this.errorType),
                getMessage());
    }

    public static final int TYPE_IO_ERROR = 2;
    public static final int TYPE_PARAM_ERROR = 4;
    public static final int TYPE_ILLEGAL_STATE = 5;
    public static final int TYPE_PERMISSION = 1;
    public static final int TYPE_NO_DEVICE = 6;
    public static final int TYPE_TIMEOUT = 7;
    public static final int TYPE_PROGRAM_ERROR = 3;
}
