/*
 * Call-number module that, when its config enables it, runs a SocketServer and turns each JSON
 * message received into a list of call, wait and ready entries for notifyNewCall. The
 * prepareNumber and waitGetNumber arrays of the last message are kept, so a message that omits one
 * of them falls back to the stored copy. Each number text is mapped to a sourceChild code
 * according to the marks 美, 饿 or 网单 (or the letters M and E), and its part after a "-" becomes the
 * value. onStartup and onReconfig start the server through init, and onTeardown stops it.
 */
package app.socket2;

import app.util.Logger;

import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.callnum.core.CallnumModule;
import com.dorsazo.data.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YinBaoHandler extends CallnumModule {

    private final String tag = this.getClass().getSimpleName();
    private SocketServer socketServer;

    /**
     * Called on the SocketServer's background thread, so parseNewCall and the array fields it
     * updates run there.
     */
    private final SocketServer.ResultListener listener = new SocketServer.ResultListener() {
        @Override
        public void onResult(String result) {
            parseNewCall(result);
        }
    };
    /**
     * The arrays from the most recent message that carried them. prepareArray may also be changed
     * in place by removeFirstMatch.
     */
    private JSONArray prepareArray = new JSONArray();
    private JSONArray waitArray = new JSONArray();
    private final String meiMark;
    private final String eMark;
    private final String onlineOrderMark;
    private final String mLetter;
    private final String eLetter;

    public YinBaoHandler() {
        super("yinbao", "waitready", 1, "yinbao_call");
        meiMark = "美";
        eMark = "饿";
        onlineOrderMark = "网单";
        mLetter = "M";
        eLetter = "E";
    }

    @Override
    protected void onStartup(JSONObject config) {
        // optInt yields 0 for a missing key, so an absent "enable" leaves the module not started.
        if (config.optInt("enable") != 1) {
            return;
        }
        Log.d(tag, "onStartup: yinbao");
        init();
        notifyStateChange(Status.ok());
    }

    @Override
    protected void onReconfig(JSONObject config) {
        // A missing "enable" also reads as 0 and stops the server. Any other value starts it only
        // if it is not already running.
        if (config.optInt("enable") == 0) {
            onTeardown();
        } else if (socketServer == null) {
            init();
        }
    }

    @Override
    protected void onTeardown() {
        if (socketServer != null) {
            socketServer.stop();
            socketServer = null;
        }
    }

    private void init() {
        socketServer = new SocketServer();
        socketServer.setListener(listener);
        socketServer.start5();
    }

    private void parseNewCall(String newCallContent) {
        if (TextUtils.isEmpty(newCallContent)) {
            return;
        }
        try {
            Logger.debug(tag, "parse new call [YinBaoPos] -> " + newCallContent);
            JSONObject object = new JSONObject(newCallContent);

            JSONArray jsonArray = new JSONArray();

            JSONArray prepareNumber = object.optJSONArray("prepareNumber");
            JSONArray waitGetNumber = object.optJSONArray("waitGetNumber");
            String numberName = object.optString("numberName");
            // Without a numberName, only the digits of callMsg are used, so a callMsg with no
            // digits gives an empty call number.
            if (TextUtils.isEmpty(numberName)) {
                String callMsg = object.optString("callMsg");
                numberName = extractDigits(callMsg);
            }

            JSONObject callNumberObj = new JSONObject();

            // A message without prepareNumber reuses the stored list, dropping the first entry
            // that also appears in the new waitGetNumber. This must run before the waitGetNumber
            // fallback below, because a null waitGetNumber here leaves the stored list unchanged.
            if (prepareNumber == null) {
                prepareNumber = this.removeFirstMatch(prepareArray, waitGetNumber);
            } else {
                this.prepareArray = prepareNumber;
            }

            if (waitGetNumber == null) {
                waitGetNumber = this.waitArray;
            } else {
                this.waitArray = waitGetNumber;
            }

            // The output order is fixed: one "call" entry first, then prepareNumber entries as
            // "wait", then waitGetNumber entries as "ready".
            putCallValue("call", jsonArray, numberName);
            putValues("wait", jsonArray, prepareNumber);
            putValues("ready", jsonArray, waitGetNumber);
            notifyNewCall(jsonArray);
            Log.i(tag, "parseNewCall jsonArray:" + jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code "1" is the default. A mark sets 181, 161 or 444, and a value of the form mark-number
     * keeps only the part after the dash. Examples: "美-24" gives code 181 and value "24", "网单-13"
     * gives code 444 and value "13", and "P201" has no mark, so its letters are stripped to give
     * "201" with code "1".
     */
    private void putValues(String call, JSONArray jsonArray, JSONArray numbers) {
        for (int i = 0; i < numbers.length(); i++) {
            String number = numbers.optString(i);
            if (number == null) {
                continue;
            }

            String code = "1";
            String s[] = number.split("-");
            // The mark checks run in this order, so a text containing both 美 or M and 饿 or E gets
            // 181.
            if (number.contains("美") || number.contains("M")) {
                code = "181";
                if (s != null && s.length == 2) {
                    number = s[1];
                }
            } else if (number.contains("饿") || number.contains("E")) {
                code = "161";
                if (s != null && s.length == 2) {
                    number = s[1];
                }
            } else if (number.contains("网单")) {
                code = "444";
                if (s != null && s.length == 2) {
                    number = s[1];
                }
            } else {
                number = number.replaceAll("[a-zA-Z]", "");
            }
            jsonArray.put(parseValue(call, code, number));
        }
    }

    /**
     * Applies the same mark-to-code choice as putValues to a single call number. For 网单, dots are
     * removed instead of splitting on "-". Without any mark, letters are stripped, and "-" is
     * split only in the 美 and 饿 cases.
     */
    private void putCallValue(String call, JSONArray jsonArray, String numberName) {
        String callCode = "1";
        String value = numberName;
        if (value == null) {
            jsonArray.put(parseValue(call, callCode, null));
        } else {
            if (value.contains("美") || value.contains("M")) {
                String s[] = value.split("-");
                if (s != null && s.length == 2) {
                    value = s[1];
                }
                callCode = "181";
                jsonArray.put(parseValue(call, callCode, value));
            } else if (value.contains("饿") || value.contains("E")) {
                String s[] = value.split("-");
                if (s != null && s.length == 2) {
                    value = s[1];
                }
                callCode = "161";
                jsonArray.put(parseValue(call, callCode, value));
            } else if (value.contains("网单")) {
                value = value.replace(".", "");
                callCode = "444";

                jsonArray.put(parseValue(call, callCode, value));
            } else {
                value = value.replaceAll("[a-zA-Z]", "");
                jsonArray.put(parseValue(call, callCode, value));
            }
        }
    }

    /**
     * Removes at most one entry, the first in prepareNumber order that equals any waitGetNumber
     * entry, and changes the array passed in. For example, prepare ["A", "B", "C"] with wait ["C",
     * "B"] removes "B" and returns ["A", "C"].
     */
    private JSONArray removeFirstMatch(JSONArray prepareNumber, JSONArray waitGetNumber) {
        if (waitGetNumber == null) {
            return prepareNumber;
        }
        boolean needRemove = false;
        for (int index = 0; index < prepareNumber.length(); index++) {
            String prepareStr = prepareNumber.optString(index);
            for (int j = 0; j < waitGetNumber.length(); j++) {
                String waitGetStr = waitGetNumber.optString(j);
                if (prepareStr != null && prepareStr.equals(waitGetStr)) {
                    needRemove = true;
                    break;
                }
            }
            if (needRemove) {
                prepareNumber.remove(index);
                break;
            }
        }
        return prepareNumber;
    }

    /**
     * Builds {"state": state, "values": [value], "sourceChild": sourceChild}, always with a
     * single-element values array.
     */
    private JSONObject parseValue(String state, String sourceChild, String value) {
        JSONObject object = new JSONObject();
        JSONArray values = new JSONArray();
        values.put(value);
        try {
            object.put("state", state);
            object.put("values", values);
            object.put("sourceChild", sourceChild);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Deletes every character that is not an ASCII digit. For example, "请取 A-105 号" gives "105",
     * and text with no digits gives an empty string.
     */
    public String extractDigits(String str) {
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }
}
