/*
 * Turns the asynchronous requests inherited from ResponseCallback into blocking calls that return
 * a boolean. Each public method starts a request and passes an anonymous callback. The callback
 * writes its result into a one-element array and releases a semaphore created with zero permits,
 * while the calling thread waits on tryAcquire. A timeout or interruption becomes a
 * DeviceException, so a false return means the device answered negatively rather than not
 * answering at all.
 */
package app.device3;

import android.content.Context;

import app.protocol2.ResponseCallback;
import exceptions.DeviceException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DeviceCommander extends ResponseCallback {

    public DeviceCommander(Context context) {
        super(context);
    }


    public boolean ping() throws DeviceException {
        byte[][] response = new byte[1][1];
        // A final one-element array lets the anonymous callback write a value the waiting thread
        // can read. The semaphore release happens-before the successful acquire, so the write is
        // visible by the time res[0] is returned.
        final boolean res[] = {false};
        // Zero permits makes tryAcquire block until onResult releases. If the callback fires
        // before the wait starts, the permit is already there and the wait returns at once.
        final Semaphore semaphore = new Semaphore(0);
        response[0] = null;

        requestPing(new PingCallback() {
            @Override
            public void onResult(boolean b) {
                if (b) {
                    res[0] = true;
                } else {
                    res[0] = false;
                }
                semaphore.release();
            }
        });

        try {
            // Waits at most one second. If the callback is delivered on this same thread, it
            // cannot run until the wait ends, so the call would time out.
            boolean acquire = semaphore.tryAcquire(1000, TimeUnit.MILLISECONDS);
            if (!acquire) {
                throw new DeviceException("设备无响应");
            }
        } catch (InterruptedException e) {
            throw new DeviceException("设备无响应");
        }
        return res[0];
    }

    /**
     * Works like ping, but the wait length is the caller's timeout in milliseconds. The status,
     * data and extraData reported by the device are dropped, and only isSuccess is returned.
     */
    public boolean sendCommand(byte command, int timeout) throws DeviceException {
        byte[][] response = new byte[1][1];
        final boolean res[] = {false};
        final Semaphore semaphore = new Semaphore(0);
        response[0] = null;

        requestSend(command, new SendCallback() {

            @Override
            public void onResult(boolean isSuccess, int status, byte[] data, byte[] extraData) {
                if (isSuccess) {
                    res[0] = true;
                } else {
                    res[0] = false;
                }
                semaphore.release();
            }
        });

        try {
            // A timeout of 0 or less makes tryAcquire return immediately, so the call throws
            // unless the callback has already run.
            boolean acquire = semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            if (!acquire) {
                throw new DeviceException("设备无响应");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new DeviceException("设备无响应");
        }
        return res[0];
    }


    /**
     * Passes the three ints unchanged to requestConfig and reports whether the device accepted
     * them, waiting up to one second.
     */
    public boolean setConfig(int unionMode, int option, int value) throws DeviceException {
        byte[][] response = new byte[1][1];
        final boolean res[] = {false};
        final Semaphore semaphore = new Semaphore(0);
        response[0] = null;

        requestConfig(unionMode, option, value, new ConfigCallback() {

            @Override
            public void onResult(boolean b) {
                if (b) {
                    res[0] = true;
                } else {
                    res[0] = false;
                }
                semaphore.release();
            }
        });

        try {
            boolean acquire = semaphore.tryAcquire(1000, TimeUnit.MILLISECONDS);
            if (!acquire) {
                throw new DeviceException("设备无响应");
            }
        } catch (InterruptedException e) {
            throw new DeviceException("InterruptedException 设备无响应");
        }

        return res[0];
    }

    public boolean isOnline() throws DeviceException {

        byte[][] response = new byte[1][1];
        final boolean res[] = {false};
        final Semaphore semaphore = new Semaphore(0);
        response[0] = null;

        // Queries with fixed arguments. An unanswered query throws instead of returning false, so
        // callers can tell a reachable-but-offline answer apart from no answer.
        queryOnline(false, (byte) 100, (byte) 0, new ResponseCallback.OnlineCallback() {
            @Override
            public void onResult(boolean b) {
                if (b) {
                    res[0] = true;
                } else {
                    res[0] = false;
                }
                semaphore.release();
            }

        });


        try {
            boolean acquire = semaphore.tryAcquire(1000, TimeUnit.MILLISECONDS);
            if (!acquire) {
                throw new DeviceException("设备无响应");
            }
        } catch (InterruptedException e) {
            throw new DeviceException("设备无响应");

        }


        return res[0];
    }


}
