/*
 * Sends one event of kind v3s_event to the event reporter, carrying a serial id and free-form
 * content. The inner EventMessage builds the JSON body when execute runs, and adds the app name,
 * app version, screen id and a timestamp in seconds.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import ashy.earl.common.app.App;
import app.screen.ScreenClient2;
import app.report.EventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportV3sEventTask implements HardwareMessage {

    private String serialId;
    private String content;

    public ReportV3sEventTask(String serialId, String content) {
        this.serialId = serialId;
        this.content = content;
    }

    @Override
    public void execute() {
        // The body is built on each execute, so its timestamp shows when the task ran, not when it
        // was created.
        EventReporter.getInstance().report("v3s_event", buildMessage(), 3);
    }

    private String buildMessage() {
        return new EventMessage(serialId, content).toString();
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing task, yet it
     * uses only its own copies of the two fields.
     */
    class EventMessage {
        private final String serialId;
        private final String content;

        public EventMessage(String serialId, String content) {
            this.serialId = serialId;
            this.content = content;
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("app_name", "com.example.hardware");
                json.put("version", App.getVersion());
                json.put("screen_id", String.valueOf(ScreenClient2.getInstance().awaitScreenInfo().getId()));
                // Integer division truncates to whole seconds: 12345 ms becomes 12.
                json.put("time", System.currentTimeMillis() / 1000);
                json.put("serial_id", serialId);
                json.put("content", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }
}
