/*
 * Defines the contract for a remote network-core service and a Binder proxy that turns each method
 * call into a numbered transaction. NetCoreModuleStub.asInterface returns the local object when
 * the binder lives in the same process, and otherwise wraps the binder in NetCoreModuleProxy. Each
 * proxy method writes the descriptor token and its arguments into a fresh Parcel and calls
 * transact with a fixed code. Two-way calls then rethrow any remote exception and unpack the reply
 * through ModuleParcels or a Parcel array reader. Both Parcels are recycled in a finally block, so
 * no state is kept between calls.
 */
package app.netcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.DnsResult;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import java.util.List;

public interface NetCoreModule extends IInterface {
    abstract class ModuleParcels {
        private static Object readNullableParcelable(Parcel from, Parcelable.Creator creator) {
            // This is the counterpart of writeNullableParcelable. It builds an object through the
            // creator only when the presence int is nonzero, and returns null for 0.
            int flag = from.readInt();
            if (flag != 0) {
                return creator.createFromParcel(from);
            } else {
                return null;
            }

        }

        static Object readNullable(Parcel from, Parcelable.Creator creator) {
            return readNullableParcelable(from, creator);
        }

        private static void writeNullableParcelable(Parcel to, Parcelable p, int flags) {
            // The marker lets the reader tell null apart. For example, a null record produces the
            // single int 0, while a non-null one produces 1 followed by the object's own fields.
            if (p != null) {
                to.writeInt(1);
                p.writeToParcel(to, flags);
            } else {
                to.writeInt(0);
            }
        }

        static void writeNullable(Parcel to, Parcelable p, int flags) {
            writeNullableParcelable(to, p, flags);

        }

    }

    EnvInfo getEnvInfo() throws RemoteException;

    Lookup getLookup() throws RemoteException;

    ClientInfo getClientInfo() throws RemoteException;

    UserInfo getUserInfo() throws RemoteException;

    Token getToken() throws RemoteException;

    TimeSyncInfo getTimeSync() throws RemoteException;

    NetCoreConfig getConfig() throws RemoteException;

    List<String> listServices() throws RemoteException;

    DnsResult getRecord(String id) throws RemoteException;

    void saveRecord(DnsResult record) throws RemoteException;

    void registerCallback(NetCoreCallback callback, int value) throws RemoteException;

    void restart() throws RemoteException;

    void sendReport(String type, int first, int second, int third, int fourth, String content) throws RemoteException;

    boolean checkPermission(String permission) throws RemoteException;

    /**
     * Unlike the other methods, this one declares no RemoteException. The proxy instead lets
     * failures escape through rethrowUnchecked.
     */
    FatalError getNetState();

    List<String> listEntries() throws RemoteException;

    boolean isRunning(String name) throws RemoteException;

    byte[] getFileBytes(String path) throws RemoteException;

    abstract class NetCoreModuleStub extends Binder implements NetCoreModule {
        private static final String DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreModule";

        public static NetCoreModule asInterface(IBinder obj) {
            // A null binder yields null. A local object registered under DESCRIPTOR that
            // implements this interface is returned as is, so calls skip Parcel copying. Any other
            // binder is wrapped in a new proxy that marshals every call.
            if (obj == null) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);

            if (iInterface != null && iInterface instanceof NetCoreModule) {
                return (NetCoreModule) iInterface;
            } else {
                return new NetCoreModuleProxy(obj);
            }
        }

        private static class NetCoreModuleProxy implements NetCoreModule {
            /**
             * This is the binder every transaction goes through. asBinder hands it back so callers
             * can compare against the remote object or link to it.
             */
            private IBinder remote;

            NetCoreModuleProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public EnvInfo getEnvInfo() throws RemoteException {
                EnvInfo _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because the receiving side checks it before reading any
                    // arguments.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 1 selects this call on the far side. Flags of 0 make transact block
                    // until the reply arrives.
                    remote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception that the service wrote into the reply,
                    // before any result bytes are read.
                    _reply.readException();
                    _result = (EnvInfo) ModuleParcels.readNullable(_reply, EnvInfo.CREATOR);
                } finally {
                    // Running the recycle in finally returns both Parcels to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public Lookup getLookup() throws RemoteException {
                Lookup _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    _result = (Lookup) ModuleParcels.readNullable(_reply, Lookup.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public ClientInfo getClientInfo() throws RemoteException {
                ClientInfo _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    _result = (ClientInfo) ModuleParcels.readNullable(_reply, ClientInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public UserInfo getUserInfo() throws RemoteException {
                UserInfo _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    _result = (UserInfo) ModuleParcels.readNullable(_reply, UserInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public Token getToken() throws RemoteException {
                Token _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    _result = (Token) ModuleParcels.readNullable(_reply, Token.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public TimeSyncInfo getTimeSync() throws RemoteException {
                TimeSyncInfo _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    _result = (TimeSyncInfo) ModuleParcels.readNullable(_reply, TimeSyncInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public NetCoreConfig getConfig() throws RemoteException {
                NetCoreConfig _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Transaction codes do not follow declaration order: getConfig uses 8 while
                    // listServices uses 7, and isRunning and listEntries use 16 and 17. Each code
                    // must stay paired with its method rather than be renumbered by position.
                    remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    _result = (NetCoreConfig) ModuleParcels.readNullable(_reply, NetCoreConfig.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public List<String> listServices() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    // createStringArrayList reads a length and then that many strings. A negative
                    // length written by the sender produces null rather than an empty list.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public DnsResult getRecord(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DnsResult _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments follow the token in the order the receiver reads them. A null id
                    // is written as the Parcel's null string form.
                    _data.writeString(id);
                    remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    _result = (DnsResult) ModuleParcels.readNullable(_reply, DnsResult.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public void saveRecord(DnsResult record) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The record is wrapped in the presence marker, so a null record reaches the
                    // receiver as null through a matching readNullable.
                    ModuleParcels.writeNullable(_data, record, 0);
                    // FLAG_ONEWAY with a null reply makes transact return without waiting. No
                    // result and no remote exception come back to the caller.
                    remote.transact(10, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }


            @Override
            public void registerCallback(NetCoreCallback callback, int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface places the callback's binder in the parcel so the
                    // service can later call into its CallbackStub. The int is written after it
                    // and must be read in that order.
                    _data.writeStrongInterface(callback);
                    _data.writeInt(value);
                    // Although this call returns nothing, it blocks and reads the reply, so a
                    // failure on the service side surfaces here as an exception.
                    remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }


            @Override
            public void restart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The call is sent one-way with only the token, so the caller cannot tell
                    // whether the restart happened.
                    remote.transact(12, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }


            @Override
            public void sendReport(String type, int first, int second, int third, int fourth, String content) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The fields go out as a string, four ints and a string. A Parcel carries no
                    // field names, so the receiver must read them in exactly this sequence.
                    _data.writeString(type);
                    _data.writeInt(first);
                    _data.writeInt(second);
                    _data.writeInt(third);
                    _data.writeInt(fourth);
                    _data.writeString(content);
                    remote.transact(13, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }


            @Override
            public boolean checkPermission(String permission) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(permission);
                    remote.transact(14, _data, _reply, 0);
                    _reply.readException();
                    // The boolean travels as an int in which any nonzero value means true. A reply
                    // of 1 yields true and 0 yields false.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public FatalError getNetState() {
                // The outer try catches everything, including RemoteException, which this method
                // does not declare, so it can still escape through rethrowUnchecked.
                try {
                    FatalError _result;
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(15, _data, _reply, 0);
                        _reply.readException();
                        _result = (FatalError) ModuleParcels.readNullable(_reply, FatalError.CREATOR);
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable e) {
                    // The throw keyword gives the compiler a terminating path; rethrowUnchecked
                    // itself never returns normally.
                    throw rethrowUnchecked(e);
                }
            }


            @Override
            public List<String> listEntries() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(17, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public boolean isRunning(String name) throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    remote.transact(16, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }


            @Override
            public byte[] getFileBytes(String path) throws RemoteException {
                byte[] _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    remote.transact(18, _data, _reply, 0);
                    _reply.readException();
                    // createByteArray reads a length and then that many bytes. A negative length
                    // yields null.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }

            // Rethrows any throwable unchanged, without declaring checked exceptions.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                // T is inferred as an unchecked type at the call site, and the cast is erased at
                // runtime. The original throwable therefore propagates as is, even when it is a
                // checked exception.
                throw (T) thrown;
            }
        }
    }
}
