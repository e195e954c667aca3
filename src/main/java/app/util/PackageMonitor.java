/*
 * Turns system package broadcasts into PackageEvent objects carrying action bits and modifier
 * bits, and passes each event to the listeners whose interestFlags share a bit with it. Each time
 * a listener is added or removed, the receiver's IntentFilter is rebuilt from the union of all
 * listeners' interestFlags, so only wanted actions arrive. The receiver is unregistered when no
 * listener wants any action.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class PackageMonitor {

    private static PackageMonitor instance;

    private boolean registered = false;
    private int registeredFlags;
    private UniqueList listeners = new UniqueList();
    private final Context context;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action bits go in flags and modifiers in extraFlags, using the values listed on
            // PackageEvent; an unknown action leaves flags at 0 and so reaches no listener.
            int flags = 0;
            int extraFlags = 0;
            if (Logger.isLoggable("Package", Log.DEBUG)) {
                Logger.debug("Package", "" + intent.getAction());
            }
            String action = intent.getAction();
            // The data string is a package: URI; stripping the scheme leaves the bare name, e.g.
            // "package:example.app" becomes "example.app".
            String packageName = intent.getDataString();
            if (packageName != null) {
                String prefix = "package:";
                if (packageName.startsWith(prefix)) {
                    packageName = packageName.substring(prefix.length());
                }
            }

            String[] changedFullComponents = null;
            // A missing uid extra reads as 0.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                flags |= 1;
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    extraFlags |= 1;
                }
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                flags |= 4;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                flags |= 8;
                if (intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false)) {
                    extraFlags |= 2;
                }

                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    extraFlags |= 1;
                }
            } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                // A fully removed package has its data gone, so bit 2 is set without reading an
                // extra.
                flags |= 16;
                extraFlags |= 2;
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                flags |= 32;
                // Only the changed action carries the list of changed component names; for every
                // other action the event holds null.
                changedFullComponents = intent.getStringArrayExtra(
                        Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                if (intent.getBooleanExtra(Intent.EXTRA_DONT_KILL_APP, false)) {
                    extraFlags |= 4;
                }
            } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                flags |= 64;
            }

            notifyListeners(new PackageEvent(flags, uid, extraFlags, packageName, changedFullComponents));
        }
    };

    private PackageMonitor(Context c) {
        context = c;
    }

    /**
     * Keeps the application context rather than the caller's, and checks again under the class
     * lock so only one instance is created.
     */
    public static PackageMonitor getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (PackageMonitor.class) {
            if (instance == null) {
                instance = new PackageMonitor(context.getApplicationContext());
            }

            return instance;
        }
    }

    /**
     * Delivery needs only a bitwise overlap: a listener with interestFlags 24 (8|16) gets a
     * removed event (flags 8) but not an added one (flags 1).
     */
    private void notifyListeners(PackageEvent e) {
        for (PackageListener listener : (Iterable<PackageListener>) listeners) {
            if ((listener.interestFlags & e.flags) != 0) {
                listener.onPackageEvent(e);
            }
        }
    }

    /**
     * Ors every listener's interestFlags together, and an unchanged union means the current
     * registration already fits. Otherwise the receiver is unregistered and registered again with
     * a filter built from the new union; for example, listeners wanting 1 and 8 give a filter for
     * the added and removed actions.
     */
    private void updateRegistration() {
        int flags = 0;
        for (PackageListener listener : (Iterable<PackageListener>) listeners) {
            flags |= listener.interestFlags;
        }

        if (registeredFlags == flags) {
            return;
        }

        registeredFlags = flags;

        if (flags == 0) {
            if (!registered) {
                return;
            }
            registered = false;
            context.unregisterReceiver(receiver);
        } else {
            if (registered) {
                context.unregisterReceiver(receiver);
            }

            registered = true;
            IntentFilter filter = new IntentFilter();

            if ((flags & 1) != 0) {
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            }

            if ((flags & 4) != 0) {
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            }

            if ((flags & 8) != 0) {
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            }

            if ((flags & 0x10) != 0) {
                filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            }

            if ((flags & 0x20) != 0) {
                filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            }

            if ((flags & 0x40) != 0) {
                filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            }

            // Package broadcasts carry package: data URIs, so the filter must name that scheme to
            // match them.
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
        }
    }

    public void addListener(PackageListener l) {
        listeners.add(l);
        updateRegistration();
    }

    public void removeListener(PackageListener l) {
        listeners.remove(l);
        updateRegistration();
    }

    public static class PackageEvent {
        public final int extraFlags; // 1 replacing, 2 data removed, 4 don't kill app
        public final int flags; // 1 added, 4 replaced, 8 removed, 16 fully removed, 32 changed, 64 data cleared
        public final String packageName;
        public final int uid;
        public final String[] changedComponents;

        public PackageEvent(int f, int u, int ef, String p, String[] c) {
            flags = f;
            uid = u;
            extraFlags = ef;
            packageName = p;
            changedComponents = c;
        }
    }

    /**
     * Interest bits are fixed at construction, so the monitor's filter only needs rebuilding when
     * the listener set changes.
     */
    public static abstract class PackageListener {
        public final int interestFlags; // action bits of PackageEvent.flags this listener wants

        protected PackageListener(int interestFlags) {
            this.interestFlags = interestFlags;
        }

        protected abstract void onPackageEvent(PackageEvent e);
    }
}
