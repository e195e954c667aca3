/*
 * Binder interface for a callback object identified by the DESCRIPTOR string. asInterface returns
 * null for a null binder, returns the local object when the binder lives in the same process, and
 * otherwise wraps the binder in a proxy whose only operation is returning that binder.
 */
package app.restrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface UnusedAppCallback extends IInterface {
    String DESCRIPTOR
            = "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportCallback".replace('$', '.');

    abstract public static class CallbackStub extends Binder implements UnusedAppCallback {
        public static UnusedAppCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Finds a same-process implementation registered under DESCRIPTOR, which avoids going
            // through a proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof UnusedAppCallback) {
                return (UnusedAppCallback) iInterface;
            }
            return new CallbackProxy(binder);
        }


        private static class CallbackProxy implements UnusedAppCallback {
            private IBinder remote;

            CallbackProxy(IBinder iBinder) {
                remote = iBinder;
            }


            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }

}
