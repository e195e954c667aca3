/*
 * Plays Android's part for the program's own started services. startPending drains the
 * started-service intents Robolectric recorded, creates each service class once and delivers every
 * start to it. get hands a test the instance created so far. Tests and the launcher call
 * startPending from their polling loops.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for services the program starts: each startService/startForegroundService the
 * program made for one of its own services is answered by creating that service and delivering
 * the start, as Android would.
 */
public final class Services {
    /**
     * One instance per class, kept across calls, so a second start reaches the same service, as on
     * Android.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();

    private Services() {
    }

    @SuppressWarnings("unchecked")
    public static void startPending() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName())) {
                continue; // another app's service: its stand-in answers, if the run has one
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = running.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls, intent).create().get();
                    running.put(cls, service);
                }
                // Flags 0 and start id 1 on every delivery.
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> cls) {
        // null when the class was never started.
        return (T) running.get(cls);
    }
}
