/*
 * Reports a discovered device to a listener in another process over Binder. Proxy.onDeviceFound
 * writes the interface token, then the device behind a 1/0 presence flag, and blocks in transact
 * under the single transaction code. Stub.onTransact verifies the token, rebuilds the device or
 * null and invokes onDeviceFound. It then writes a success header, which the Proxy reads back with
 * readException.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the DMSDP service reports discovered devices. The layout follows
 * IDMSDPAdapter.
 */
public interface IDiscoverListener extends IInterface {
    /**
     * device may be null, since a null from the sender travels as a zero flag.
     */
    void onDeviceFound(DMSDPDevice device) throws RemoteException;

    /**
     * Server-side base, implemented in the client process by DiscoverListenerTransport.
     */
    public abstract class Stub extends Binder implements IDiscoverListener {
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDiscoverListener";

        /**
         * Apart from INTERFACE_TRANSACTION, this is the only code; Proxy and Stub must use the
         * same value.
         */
        static final int TRANSACTION_onDeviceFound = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the object itself in the same process, a Proxy otherwise.
         */
        public static IDiscoverListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDiscoverListener) {
                return (IDiscoverListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDeviceFound:
                    data.enforceInterface(DESCRIPTOR);
                    DMSDPDevice device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    onDeviceFound(device);
                    reply.writeNoException();
                    return true;
            }
            // Other codes go to Binder's default handling, which answers the framework's own codes
            // and rejects the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub used by the DMSDP service process; each call is one transaction.
         */
        private static class Proxy implements IDiscoverListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IDiscoverListener.Stub.DESCRIPTOR;
            }

            @Override
            public void onDeviceFound(DMSDPDevice device) throws RemoteException {
                // Parcels are taken from the pool and recycled in finally, whether transact
                // succeeds or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDiscoverListener.Stub.DESCRIPTOR);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Blocks until the listener's onDeviceFound returns; a dead listener process
                    // surfaces here as RemoteException.
                    this.mRemote.transact(Stub.TRANSACTION_onDeviceFound, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
