// Client of the shell service's "serial" module: opens serial ports the app has no access to itself.
package shell.client;

import android.os.IBinder;
import android.os.RemoteException;

import app.ipc.ISerialManagerModule;
import app.ipc.ISerialPort;

import java.io.IOException;

/**
 * Single per-process client for the "serial" module.
 */
public class SerialModule extends ServiceClient {
    /** A serial port held open by the shell service. */
    public static class SerialPort2 {
        private final String path;
        /**
         * Remote handle; every read goes through it.
         */
        private final ISerialPort port;

        /**
         * Package-private, so callers outside shell.client get instances only through this
         * package, here openSerialPort.
         */
        SerialPort2(String path, ISerialPort port) {
            this.path = path;
            this.port = port;
        }

        public String getPath() {
            return path;
        }

        /**
         * Returns whatever the remote port returns. A RemoteException is rethrown as IOException,
         * so callers handle one exception type.
         */
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                return port.read(buffer, offset, length);
            } catch (RemoteException ex) {
                throw new IOException(ex);
            }
        }
    }

    private static SerialModule instance;

    private SerialModule() {
        super("serial");
    }

    public static SerialModule getInstance() {
        if (SerialModule.instance != null) {
            return SerialModule.instance;
        }
        synchronized (SerialModule.class) {
            if (SerialModule.instance == null) {
                SerialModule.instance = new SerialModule();
            }
        }
        return SerialModule.instance;
    }

    /**
     * Returns null when the service is missing or it opened no port.
     */
    public SerialPort2 openSerialPort(String path, int baudRate) throws IOException {
        // Read once into a local. A missing service is logged and gives null, while a failed call
        // throws IOException, so callers must handle both.
        ISerialManagerModule s = (ISerialManagerModule) this.remoteService;
        if (s == null) {
            logError("openSerialPort", "service not available!", null);
            return null;
        }
        try {
            ISerialPort port = s.openSerialPort(path, baudRate);
            // A null port from the service also gives null, without logging.
            return port == null ? null : new SerialPort2(path, port);
        } catch (RemoteException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    protected ISerialManagerModule toInterface(IBinder binder) {
        return ISerialManagerModule.Stub.asInterface(binder);
    }
}
