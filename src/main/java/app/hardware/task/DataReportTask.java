/*
 * Reports the registered device list to a remote API and retries on certain network errors.
 * execute starts sendDataWithRetry with a budget of five attempts. Each attempt rebuilds the
 * message from the registry, and a NetCoreException of type 2 or 3 recurses with one fewer
 * attempt. The response is parsed only to log whether the server status was 1.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import app.device.StatusResponse;
import app.hardware.DeviceRegistry;
import app.protocol.RstParser;
import app.screen.ScreenClient2;
import com.dorsazo.net.ResponseParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import hardware.HardwareLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReportTask implements HardwareMessage {

    @Override
    public void execute() {
        sendDataWithRetry(5);
    }

    /**
     * Returns null when the registry is empty or JSON building fails, and the caller treats null
     * as nothing to send. The screen id comes from awaitScreenInfo, and broadcastState runs each
     * time a message is built, retries included.
     */
    private String createExternalDeviceMsg2() {
        JSONObject message = new JSONObject();
        try {

            if (DeviceRegistry.toJsonArray().length() == 0) {
                return null;
            }

            message.put("screen_id", String.valueOf(ScreenClient2.getInstance().awaitScreenInfo().getId()));
            HardwareLog.logInfo("Hardware", "[DataReportTask][createExternalDeviceMsg()][Device Size]" + DeviceRegistry.devices.size());
            message.put("sub_list", DeviceRegistry.toJsonArray());
            DeviceRegistry.broadcastState();

        } catch (JSONException e) {
            e.printStackTrace();
            HardwareLog.logError("Hardware", "[DataReportTask][createExternalDeviceMsg()][Exception]" + e.getMessage());
            return null;
        }
        return message.toString();
    }

    /**
     * i counts the attempts left, and 0 or less returns at once. Example: with 5 and five failures
     * of type 2 in a row, the calls run at i = 5, 4, 3, 2, 1, then i = 0 logs the out-of-range
     * message.
     */
    private void sendDataWithRetry(int i) {
        HardwareLog.logInfo("Hardware", "[DataReportTask][sendDataMethod()]");
        if (i <= 0) {
            HardwareLog.logInfo("Hardware", "[DataReportTask][Times Of Retry Is Out Range]");
            return;
        }
        String msg = createExternalDeviceMsg2();
        // A null message stops without a retry, because no network call was made.
        if (msg == null) {
            HardwareLog.logError("Hardware", "[DataReportTask][sendDataMethod()][Device Msg Is Null Or Device List Is 0]");
            return;
        }
        try {
            NetCore.getInstance().callApi("GC", "/geo/api_ds/json", "screen_exp_register", msg, new ResponseParser<String>() {

                @Override
                public String parse(String s) {
                    StatusResponse response = RstParser.parseResult(s);
                    if (response.getStatus() == 1) {
                        HardwareLog.logInfo("Hardware", "[DataReportTask][sendExternalDevice][Report Msg Success]");
                    } else {
                        HardwareLog.logInfo("Hardware", "[DataReportTask][sendExternalDevice][Report Msg Fail]status:" + response.getStatus());
                    }
                    // The body is returned unchanged, and the status check only affects logging.
                    return s;
                }
            }, NetCore.getDefaultErrorHandler());
        } catch (Exception ex) {
            // callApi (Kotlin) declares no NetCoreException, so javac needs the wide catch
            if (!(ex instanceof NetCoreException)) throw ex;
            // Any other exception has already been rethrown, so this cast cannot fail.
            NetCoreException e = (NetCoreException) ex;
            e.printStackTrace();
            // only error types 2 and 3 are retried
            if (e.type == 2 || e.type == 3) {
                // The retry runs at once in the same call stack, with no delay.
                sendDataWithRetry(i - 1);
            }
        }
    }
}
