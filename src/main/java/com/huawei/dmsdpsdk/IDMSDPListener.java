/*
 * Carries device and device-service change events over Binder from the DMSDP service process to a
 * listener in another process. Proxy packs each call into a Parcel under a fixed transaction code
 * and calls transact with flags 0, so the sender blocks until the listener returns.
 * Stub.onTransact checks the interface token, reads the arguments in the same order, calls the
 * abstract method and writes an empty success reply. The two classes share only the descriptor,
 * the codes and the argument order, so all three must change together.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder callback through which the DMSDP service reports device and service events. The layout
 * follows IDMSDPAdapter: one transaction code per method, arguments written by Proxy in the order
 * Stub.onTransact reads them.
 */
public interface IDMSDPListener extends IInterface {
    /**
     * Runs on a binder thread of the receiving process; device is null when the sender passed
     * null, and info is whatever map the sender wrote.
     */
    void onDeviceChange(DMSDPDevice device, int state, Map info) throws RemoteException;

    void onDeviceServiceChange(DMSDPDeviceService service, int state, Map info) throws RemoteException;

    /**
     * Server-side base, implemented in the client process by DMSDPListenerTransport.
     */
    public abstract class Stub extends Binder implements IDMSDPListener {
        /**
         * Every Proxy call writes this first and enforceInterface checks it, throwing
         * SecurityException on a mismatch, so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPListener";

        /**
         * Proxy and Stub must agree on each code; if two methods shared a value, both calls would
         * reach the same branch.
         */
        static final int TRANSACTION_onDeviceChange = 1;

        static final int TRANSACTION_onDeviceServiceChange = 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object,
            // so callers in the same process skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the object itself in the same process, a Proxy otherwise.
         */
        public static IDMSDPListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDMSDPListener) {
                return (IDMSDPListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each branch reads in exactly the order its Proxy method wrote; an unknown code falls
            // through to Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDeviceChange:
                    data.enforceInterface(DESCRIPTOR);
                    // The presence flag precedes the device, as in IDMSDPAdapter.
                    DMSDPDevice device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int deviceState = data.readInt();
                    // Map values are unparcelled with the class loader of the concrete Stub
                    // subclass, so entries of custom Parcelable types load only if that loader can
                    // see them.
                    Map deviceInfo = data.readHashMap(getClass().getClassLoader());
                    onDeviceChange(device, deviceState, deviceInfo);
                    // Proxy's readException reads this header before anything else in the reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDeviceServiceChange:
                    data.enforceInterface(DESCRIPTOR);
                    DMSDPDeviceService service = data.readInt() != 0
                            ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int serviceState = data.readInt();
                    Map serviceInfo = data.readHashMap(getClass().getClassLoader());
                    onDeviceServiceChange(service, serviceState, serviceInfo);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub used by the DMSDP service process; each call is one transaction.
         */
        private static class Proxy implements IDMSDPListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IDMSDPListener.Stub.DESCRIPTOR;
            }

            @Override
            public void onDeviceChange(DMSDPDevice device, int state, Map info) throws RemoteException {
                // Both parcels come from the shared pool and go back to it in finally, so a failed
                // transact does not leak them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPListener.Stub.DESCRIPTOR);
                    // The 1/0 presence flag lets a null device cross the call; Stub rebuilds a
                    // device only when it reads a nonzero flag.
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(state);
                    _data.writeMap(info);
                    // Flags 0 make this a blocking two-way call; if the listener's process has
                    // died, transact throws RemoteException to the caller here.
                    this.mRemote.transact(Stub.TRANSACTION_onDeviceChange, _data, _reply, 0);
                    // Rethrows here an exception that the Stub side reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceServiceChange(DMSDPDeviceService service, int state, Map info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPListener.Stub.DESCRIPTOR);
                    if (service != null) {
                        _data.writeInt(1);
                        service.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(state);
                    _data.writeMap(info);
                    this.mRemote.transact(Stub.TRANSACTION_onDeviceServiceChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
