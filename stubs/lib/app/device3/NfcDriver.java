// Stand-in for the DK NFC reader's driver (vendor code with its native library, not in the repository nor
// on any registry): only the members NfcManager calls. The reader's events come from the file (or named
// pipe) that -Dstandin.nfc names, one a line: "A <msg>" (NFC-A card), "B <msg>" (NFC-B card),
// "S <status> <msg>" (status change), "E <code> <msg>" (error).
package app.device3;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Reads the reader's events on its own thread and hands them to the listener. */
public class NfcDriver {
    public interface NfcListener {
        void onNfcAMessage(String msg);

        void onNfcBMessage(String msg, String str);

        void onStatusChange(int status, String msg);

        void onError(int code, String msg);
    }

    private volatile NfcListener listener;
    private volatile Thread reader;

    public void setListener(NfcListener listener) {
        this.listener = listener;
    }

    public void start() {
        String device = System.getProperty("standin.nfc");
        if (device == null) {
            if (listener != null) listener.onError(-1, "no NFC reader");
            return;
        }
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new FileReader(device))) {
                String line;
                while (reader == Thread.currentThread() && (line = in.readLine()) != null) {
                    deliver(line.trim());
                }
            } catch (IOException e) {
                if (listener != null) listener.onError(-2, e.toString());
            }
        }, "NfcDriver");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    private void deliver(String line) {
        NfcListener l = listener;
        String[] p = line.split(" ", 3);
        if (l == null || p.length < 2) return;
        switch (p[0]) {
            case "A": l.onNfcAMessage(line.substring(2)); break;
            case "B": l.onNfcBMessage("B", line.substring(2)); break;
            case "S": l.onStatusChange(Integer.parseInt(p[1]), p.length > 2 ? p[2] : ""); break;
            case "E": l.onError(Integer.parseInt(p[1]), p.length > 2 ? p[2] : ""); break;
            default: break;
        }
    }

    public void stop() {
        reader = null;
    }
}
