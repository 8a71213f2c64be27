/*
 * Binder interface, in the standard AIDL layout, for two blocking questions the DMSDP service asks
 * the car: how to play given audio streams, and what the recording status is. On the receiving
 * side, Stub.onTransact checks the interface token and reads the arguments in the order the Proxy
 * wrote them. It then calls the implementation and writes a no-exception header followed by the
 * result. The Proxy writes the arguments, waits in transact for the reply, rethrows any remote
 * exception through readException, then reads the result. Transaction codes and argument order are
 * shared by both sides and must change together.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder callback through which the DMSDP service asks the car how to play the phone's audio.
 * The layout follows IDMSDPAdapter; both calls return a result in the reply.
 */
public interface IDMSDPCarAudioListener extends IInterface {
    CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamType, int[] activeStreamType, int type,
                                                           Map extra) throws RemoteException;

    int getCarAudioRecordingStatus() throws RemoteException;

    /**
     * Server-side base, implemented in the client process by DMSDPCarAudioListenerTransport.
     */
    public abstract class Stub extends Binder implements IDMSDPCarAudioListener {
        /**
         * Sent as the interface token on every call and checked by enforceInterface, so it must be
         * the same on both sides.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPCarAudioListener";

        /**
         * Starts at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Each code selects one case in
         * onTransact.
         */
        static final int TRANSACTION_getCustomizedAudioAttributes = 1;

        static final int TRANSACTION_getCarAudioRecordingStatus = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns it to callers
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the object itself in the same process, a Proxy otherwise.
         */
        public static IDMSDPCarAudioListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDMSDPCarAudioListener) {
                return (IDMSDPCarAudioListener) iin;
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
                // INTERFACE_TRANSACTION is the framework's request for the descriptor. It carries
                // no token to check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getCustomizedAudioAttributes:
                    // enforceInterface throws SecurityException when the incoming token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order: two int arrays, the type, then
                    // the map.
                    int[] streamType = data.createIntArray();
                    int[] activeStreamType = data.createIntArray();
                    int type = data.readInt();
                    // This class's loader is used to rebuild the map values. A null map written by
                    // the Proxy comes back as null here.
                    Map extra = data.readHashMap(getClass().getClassLoader());
                    CustomizedAudioAttributes attributes = getCustomizedAudioAttributes(streamType, activeStreamType,
                            type, extra);
                    // The no-exception header must come first, because the Proxy's readException
                    // consumes it before reading the result.
                    reply.writeNoException();
                    // A null result is sent as flag 0, so the Proxy hands back null.
                    if (attributes != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this as a return value and is passed
                        // on to the nested AudioAttributes.
                        attributes.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_getCarAudioRecordingStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int status = getCarAudioRecordingStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub used by the DMSDP service process; each call is one transaction.
         */
        private static class Proxy implements IDMSDPCarAudioListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IDMSDPCarAudioListener.Stub.DESCRIPTOR;
            }

            @Override
            public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] streamType, int[] activeStreamType,
                                                                          int type, Map extra) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPCarAudioListener.Stub.DESCRIPTOR);
                    _data.writeIntArray(streamType);
                    _data.writeIntArray(activeStreamType);
                    _data.writeInt(type);
                    _data.writeMap(extra);
                    // Flag 0 makes this a two-way call: the thread waits until the Stub's reply is
                    // filled.
                    this.mRemote.transact(Stub.TRANSACTION_getCustomizedAudioAttributes, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote, so a failure there surfaces
                    // here instead of as a misread result.
                    _reply.readException();
                    // The int is the Stub's presence flag. Nonzero means a
                    // CustomizedAudioAttributes follows, and 0 gives null.
                    return _reply.readInt() != 0 ? CustomizedAudioAttributes.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCarAudioRecordingStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPCarAudioListener.Stub.DESCRIPTOR);
                    // Only the token is sent. The reply holds the exception header, then the
                    // status int.
                    this.mRemote.transact(Stub.TRANSACTION_getCarAudioRecordingStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
