// Client of the shell service's "runtime" module: runs shell commands as the shell service.
package shell.client;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.ipc.IRuntimeModule;
import app.ipc.ProcessInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Single per-process client for the "runtime" module.
 */
public class RuntimeModule extends ServiceClient {
    private static RuntimeModule instance;

    private RuntimeModule() {
        super("runtime");
    }

    public static RuntimeModule getInstance() {
        if (RuntimeModule.instance != null) {
            return RuntimeModule.instance;
        }
        synchronized (RuntimeModule.class) {
            if (RuntimeModule.instance == null) {
                RuntimeModule.instance = new RuntimeModule();
            }
        }
        return RuntimeModule.instance;
    }

    /**
     * Runs cmd with sh -c and returns what it wrote to its output, read to the end. Returns null
     * when the service is missing or the call fails.
     */
    public String runShell(String cmd) {
        // Read once into a local, so the whole call uses one binder even if the field changes
        // meanwhile.
        IRuntimeModule s = (IRuntimeModule) this.remoteService;
        if (s == null) {
            logError("runShell", "service not available!", null);
            return null;
        }
        ProcessInfo info = null;
        try {
            // cmd is passed as a single argument, so the shell parses any pipes, quoting and
            // redirects in it.
            info = s.startProcess(null, new String[]{"sh", "-c", cmd}, null, null, false);
            if (info == null || info.primaryFd == null) {
                logError("runShell", "no process for " + cmd, null);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Try-with-resources closes primaryFd through the stream once reading ends or fails.
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(info.primaryFd)) {
                byte[] buffer = new byte[4096];
                int n;
                // Reads until end of stream, so the call returns only after the process closes its
                // output.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // Decoded with the platform default charset.
            return out.toString();
        } catch (RemoteException | IOException ex) {
            logError("runShell", cmd, ex);
            return null;
        } finally {
            // Runs on every path, including the early null return, so the two unread descriptors
            // are closed.
            if (info != null) {
                closeQuietly(info.secondaryFd);
                closeQuietly(info.tertiaryFd);
            }
        }
    }

    private static void closeQuietly(ParcelFileDescriptor fd) {
        // Accepts null and swallows close errors, so cleanup never throws.
        if (fd == null) {
            return;
        }
        try {
            fd.close();
        } catch (IOException ex) {
            // ignore
        }
    }

    @Override
    protected IRuntimeModule toInterface(IBinder binder) {
        return IRuntimeModule.Stub.asInterface(binder);
    }
}
