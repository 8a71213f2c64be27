/*
 * Delivers data from a remote device to a listener in another process. Proxy writes the interface
 * token, a presence flag with the device, the data type and the byte buffer, then blocks in
 * transact. Stub.onTransact checks the token, reads the same fields in the same order and calls
 * onDataReceive before writing a success header. The classes share only the descriptor and the
 * single transaction code.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the DMSDP service hands on data sent by a remote device. The
 * layout follows IDMSDPAdapter.
 */
public interface IDataListener extends IInterface {
    /**
     * dataType passes through unchanged as an int; this layer gives it no meaning.
     */
    void onDataReceive(DMSDPDevice device, int dataType, byte[] data) throws RemoteException;

    /**
     * Server-side base, implemented in the client process by DataListenerTransport.
     */
    public abstract class Stub extends Binder implements IDataListener {
        /**
         * Must equal the token Proxy writes, or enforceInterface rejects the call with
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDataListener";

        static final int TRANSACTION_onDataReceive = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the object itself in the same process, a Proxy otherwise.
         */
        public static IDataListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDataListener) {
                return (IDataListener) iin;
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
                case TRANSACTION_onDataReceive:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the flag first and parses a device only when it is nonzero, mirroring
                    // the Proxy's 1/0 write.
                    DMSDPDevice device = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int dataType = data.readInt();
                    // A null buffer arrives as null, as in IDMSDPAdapter.sendData.
                    byte[] buffer = data.createByteArray();
                    // The listener runs on the binder thread that received the call while the
                    // sender waits for the reply.
                    onDataReceive(device, dataType, buffer);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub used by the DMSDP service process; each call is one transaction.
         */
        private static class Proxy implements IDataListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IDataListener.Stub.DESCRIPTOR;
            }

            @Override
            public void onDataReceive(DMSDPDevice device, int dataType, byte[] data) throws RemoteException {
                // Pooled parcels, returned in finally even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDataListener.Stub.DESCRIPTOR);
                    if (device != null) {
                        _data.writeInt(1);
                        device.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(dataType);
                    // The whole array is copied into the parcel, so the payload size counts toward
                    // the Binder transaction buffer limit.
                    _data.writeByteArray(data);
                    this.mRemote.transact(Stub.TRANSACTION_onDataReceive, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
