/*
 * Registers a PackageMonitor listener created with flags 1, then sends a package-added broadcast
 * for demo.app. Once the main looper drains, the listener has seen exactly one event, carrying
 * those flags and the package name taken from the package: URI.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's singletons keep the application of the first test, so one test a class here. */
@RunWith(RobolectricTestRunner.class)
public class PackageMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packageAddedReachesItsListener() {
        List<String> events = new ArrayList<>();
        PackageMonitor.getInstance(app).addListener(new PackageMonitor.PackageListener(1) {
            @Override
            protected void onPackageEvent(PackageMonitor.PackageEvent e) {
                events.add(e.flags + ":" + e.packageName);
            }
        });
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:demo.app")));
        // The receiver runs on the main looper, so the looper is idled before the event list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1:demo.app"), events);
    }
}
