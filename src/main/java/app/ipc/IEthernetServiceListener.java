/*
 * Receives Ethernet state callbacks from a service. A subclass of Stub registers itself under the
 * listener descriptor, and onTransact decodes each incoming transaction into one of the eight
 * listener methods. Codes 1 to 8 map, in order, to link, DHCP, enabled, error code, interface
 * added, removed, updated and status. Booleans arrive as ints, where any nonzero value means true,
 * and the sender must write the arguments in the same order this switch reads them.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEthernetServiceListener extends IInterface {
    void onDhcpChanged(boolean enabled);

    void onEnabledChanged(boolean enabled);

    void onErrorCode(int code);

    void onInterfaceAdded(String iface, boolean cached);

    void onInterfaceRemoved(String iface, boolean cached);

    void onInterfaceStatus(String iface, int status);

    void onInterfaceUpdated(String iface, boolean cached);

    void onLinkChanged(boolean linked);

    abstract class Stub extends Binder implements IEthernetServiceListener {
        // Construct

        public Stub() {
            // attachInterface lets queryLocalInterface on this binder return the object itself, so
            // in-process callers skip parceling.
            attachInterface(this, "ashy.earl.magicshell.module.IEthernetServiceListener");
        }

        // As binder

        @Override
        public IBinder asBinder() {
            return this;
        }

        // On transact

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Checks the descriptor token that opens the data before any argument is read.
                data.enforceInterface("ashy.earl.magicshell.module.IEthernetServiceListener");
            }
            // Any code but the interface transaction is dispatched to a listener method
            if (code != INTERFACE_TRANSACTION) {
                // value starts false, so a 0 flag leaves it false and any nonzero flag sets it;
                // each case uses it at most once.
                boolean value = false;
                switch (code) {
                    case 1:
                        if (data.readInt() != 0) {
                            value = true;
                        }
                        onLinkChanged(value);
                        return true;
                    case 2:
                        if (data.readInt() != 0) {
                            value = true;
                        }
                        onDhcpChanged(value);
                        return true;
                    case 3:
                        if (data.readInt() != 0) {
                            value = true;
                        }
                        onEnabledChanged(value);
                        return true;
                    case 4:
                        onErrorCode(data.readInt());
                        return true;
                    case 5:
                        // The interface name is read before its flag, so the sender must write
                        // them in that order or both values are misread.
                        String iface = data.readString();
                        if (data.readInt() != 0) {
                            value = true;
                        }
                        onInterfaceAdded(iface, value);
                        return true;
                    case 6:
                        String iface2 = data.readString();
                        if (data.readInt() != 0) {
                            value = true;
                        }
                        onInterfaceRemoved(iface2, value);
                        return true;
                    case 7:
                        String iface3 = data.readString();
                        if (data.readInt() != 0) {
                            value = true;
                        }
                        onInterfaceUpdated(iface3, value);
                        return true;
                    case 8:
                        // Java evaluates arguments left to right, so the name is read before the
                        // status int.
                        onInterfaceStatus(data.readString(), data.readInt());
                        return true;
                    default:
                        // Codes outside 1 to 8 go to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // Only INTERFACE_TRANSACTION reaches this point; it answers with the descriptor so a
            // caller can identify the interface.
            reply.writeString("ashy.earl.magicshell.module.IEthernetServiceListener");
            return true;
        }
    }
}
