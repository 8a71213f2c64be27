/*
 * Lets the DMSDP service process size, read, write and delete named files held by another process,
 * each as one blocking Binder transaction that returns a value. Proxy writes the interface token,
 * the file name and, for writes, the bytes. Stub.onTransact verifies the token, reads the same
 * fields in order and calls the abstract method. It then writes a success header followed by the
 * result. Proxy reads the header with readException before the result, so each Stub branch writes
 * writeNoException ahead of the value.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the DMSDP service keeps its secure files in the car app's
 * storage. The layout follows IDMSDPAdapter; every call returns a result in the reply.
 */
public interface ISecureFileListener extends IInterface {
    /**
     * The size travels back as a long; what a missing file yields is left to the implementation.
     */
    long getSecureFileSize(String fileName) throws RemoteException;

    byte[] readSecureFile(String fileName) throws RemoteException;

    /**
     * The success flag returns to the caller as an int in the reply.
     */
    boolean writeSecureFile(String fileName, byte[] data) throws RemoteException;

    boolean removeSecureFile(String fileName) throws RemoteException;

    /**
     * Server-side base, implemented in the car app.
     */
    public abstract class Stub extends Binder implements ISecureFileListener {
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.ISecureFileListener";

        /**
         * Proxy and Stub share these four codes; each selects one branch in onTransact and must
         * not be renumbered on one side only.
         */
        static final int TRANSACTION_getSecureFileSize = 1;

        static final int TRANSACTION_readSecureFile = 2;

        static final int TRANSACTION_writeSecureFile = 3;

        static final int TRANSACTION_removeSecureFile = 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the object itself in the same process, a Proxy otherwise.
         */
        public static ISecureFileListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISecureFileListener) {
                return (ISecureFileListener) iin;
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
                case TRANSACTION_getSecureFileSize:
                    data.enforceInterface(DESCRIPTOR);
                    // A null file name written by the Proxy reads back as null here and reaches
                    // the implementation unchanged.
                    long size = getSecureFileSize(data.readString());
                    reply.writeNoException();
                    reply.writeLong(size);
                    return true;
                case TRANSACTION_readSecureFile:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] content = readSecureFile(data.readString());
                    reply.writeNoException();
                    // A null result is written with a negative length, which the Proxy's
                    // createByteArray turns back into null.
                    reply.writeByteArray(content);
                    return true;
                case TRANSACTION_writeSecureFile:
                    data.enforceInterface(DESCRIPTOR);
                    String writeName = data.readString();
                    // The name is read into a local before createByteArray, matching the Proxy,
                    // which writes the name ahead of the bytes.
                    boolean written = writeSecureFile(writeName, data.createByteArray());
                    reply.writeNoException();
                    // A boolean goes over the wire as an int, 1 for true and 0 for false.
                    reply.writeInt(written ? 1 : 0);
                    return true;
                case TRANSACTION_removeSecureFile:
                    data.enforceInterface(DESCRIPTOR);
                    boolean removed = removeSecureFile(data.readString());
                    reply.writeNoException();
                    reply.writeInt(removed ? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side stub used by the DMSDP service process; each call is one transaction.
         */
        private static class Proxy implements ISecureFileListener {
            /**
             * The remote binder that every call goes through; asBinder also returns it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ISecureFileListener.Stub.DESCRIPTOR;
            }

            @Override
            public long getSecureFileSize(String fileName) throws RemoteException {
                // The return expression is evaluated before finally recycles the reply, so the
                // value is read while the parcel is still valid.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISecureFileListener.Stub.DESCRIPTOR);
                    _data.writeString(fileName);
                    this.mRemote.transact(Stub.TRANSACTION_getSecureFileSize, _data, _reply, 0);
                    // Rethrows an exception the implementation reported; only after that is the
                    // long read.
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] readSecureFile(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISecureFileListener.Stub.DESCRIPTOR);
                    _data.writeString(fileName);
                    this.mRemote.transact(Stub.TRANSACTION_readSecureFile, _data, _reply, 0);
                    _reply.readException();
                    // Yields null when the implementation returned null.
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean writeSecureFile(String fileName, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISecureFileListener.Stub.DESCRIPTOR);
                    _data.writeString(fileName);
                    // The whole array is copied into the transaction, so large files count against
                    // the Binder buffer limit.
                    _data.writeByteArray(data);
                    this.mRemote.transact(Stub.TRANSACTION_writeSecureFile, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true; the Stub writes only 1 or 0.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean removeSecureFile(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISecureFileListener.Stub.DESCRIPTOR);
                    _data.writeString(fileName);
                    this.mRemote.transact(Stub.TRANSACTION_removeSecureFile, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
