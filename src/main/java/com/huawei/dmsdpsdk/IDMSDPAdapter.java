/*
 * Defines a Binder IPC contract for discovering, connecting to and driving remote devices and
 * their services, with a service-side Stub and a client-side Proxy sharing one wire format. A
 * client passes the service's IBinder to Stub.asInterface. In the same process it gets the Stub
 * implementation itself and calls go straight through; across processes it gets a Proxy. Each
 * Proxy method writes the interface token and its arguments into a Parcel in a fixed order, sends
 * it under a transaction code and reads back an exception marker, then the result. The matching
 * onTransact case reads the arguments in that same order, calls the abstract method and writes the
 * reply, so codes and argument order must change on both sides together.
 */
package com.huawei.dmsdpsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import java.util.List;
import java.util.Map;

/**
 * Every method throws RemoteException because a call may cross processes. Results are passed back
 * from the service unchanged, so callers see exactly the status the implementation returned.
 * Listener parameters travel as binders, which lets the service call back into the client's
 * process later.
 */
public interface IDMSDPAdapter extends IInterface {
    /**
     * reservedMap goes over the wire with Parcel.writeMap and comes back as a HashMap from
     * readHashMap. Its keys and values must therefore be types Parcel can write, and the service
     * never receives the caller's own map object.
     */
    int connectDevice(int sdkVersion, int dataId, DMSDPDevice remoteDmsdpDev, Map reservedMap) throws RemoteException;

    int deleteTrustDevice(int dataId, String deviceId) throws RemoteException;

    int disconnectDevice(int sdkVersion, int dataId, DMSDPDevice remoteDmsdpDev) throws RemoteException;

    /**
     * The list is both input and output. The proxy sends its current contents, and the reply's
     * entries are then written back into the same list object, so callers pass a list they expect
     * to be filled.
     */
    int getTrustDeviceList(int dataId, List<DMSDPDevice> list) throws RemoteException;

    /**
     * The boolean crosses the wire as an int, 1 for true and 0 for false, and the proxy treats any
     * nonzero value as true.
     */
    boolean hasInit() throws RemoteException;

    int registerDMSDPListener(int id, IDMSDPListener dmsdpListener) throws RemoteException;

    int registerDataListener(int sdkVersion, DMSDPDevice remoteDmsdpDev, int dataId, IDataListener dataListener) throws RemoteException;

    int registerDmsdpCarAudioListener(int dataId, IDMSDPCarAudioListener dmsdpCarAudioListener) throws RemoteException;

    /**
     * Returns nothing, but the proxy still waits for the reply so that an exception raised on the
     * service side reaches the caller.
     */
    void reportData(Map map) throws RemoteException;

    int requestDeviceService(int sdkVersion, DMSDPDevice remoteDmsdpDev, int serviceId) throws RemoteException;

    int sendData(int sdkVersion, DMSDPDevice remoteDmsdpDev, int dataId, byte[] dataBuf) throws RemoteException;

    int setDeviceInfo(int dataId, DeviceInfo info) throws RemoteException;

    void setSecureFileListener(int dataId, ISecureFileListener listener) throws RemoteException;

    /**
     * The Surface is in/out: the service may write a Surface back in the reply, and the proxy
     * loads it into the caller's object.
     */
    int setVideoSurface(int sdkVersion, Surface surface) throws RemoteException;

    int startDeviceService(int sdkVersion, DMSDPDeviceService deviceService, int serviceId, Map reservedMap) throws RemoteException;

    int startDiscover(int id, int discoveryDistance, int type, int discoveryBandType, IDiscoverListener discoverListener) throws RemoteException;

    int startScan(int id, int type) throws RemoteException;

    int stopDeviceService(int sdkVersion, DMSDPDeviceService deviceService, int serviceId) throws RemoteException;

    int stopDiscover(int id, int type, IDiscoverListener discoverListener) throws RemoteException;

    int stopScan(int id, int type) throws RemoteException;

    int takeoverDmsdpPinShow(IDMSDPListener dmsdpListener) throws RemoteException;

    int unRegisterDMSDPListener(int id, IDMSDPListener dmsdpListener) throws RemoteException;

    int unRegisterDataListener(int sdkVersion, DMSDPDevice remoteDmsdpDev, int dataId) throws RemoteException;

    int unRegisterDmsdpCarAudioListener(int dataId, IDMSDPCarAudioListener dmsdpCarAudioListener) throws RemoteException;

    int updateDeviceService(int sdkVersion, DMSDPDeviceService deviceService, int serviceId, Map reservedMap) throws RemoteException;

    /**
     * Service-side base. Implementations subclass it and supply the interface methods, while
     * onTransact turns incoming parcels into calls on them.
     */
    public abstract class Stub extends Binder implements IDMSDPAdapter {

        /**
         * Interface token. Every proxy call writes it first and every dispatched case checks it
         * with enforceInterface. It is also the key that attachInterface and queryLocalInterface
         * use to detect a same-process binder.
         */
        private static final String DESCRIPTOR = "com.huawei.dmsdpsdk.IDMSDPAdapter";

        /**
         * Transaction codes 1 through 25 identify the methods on the wire. Some Proxy methods pass
         * the literal numbers 2, 3, 4 and 6 instead of these constants, so renumbering a constant
         * also means editing those literals.
         */
        static final int TRANSACTION_startDiscover = 1;

        static final int TRANSACTION_stopDiscover = 2;

        static final int TRANSACTION_startScan = 3;

        static final int TRANSACTION_stopScan = 4;

        static final int TRANSACTION_connectDevice = 5;

        static final int TRANSACTION_disconnectDevice = 6;

        static final int TRANSACTION_requestDeviceService = 7;

        static final int TRANSACTION_startDeviceService = 8;

        static final int TRANSACTION_stopDeviceService = 9;

        static final int TRANSACTION_updateDeviceService = 10;

        static final int TRANSACTION_registerDMSDPListener = 11;

        static final int TRANSACTION_unRegisterDMSDPListener = 12;

        static final int TRANSACTION_registerDataListener = 13;

        static final int TRANSACTION_unRegisterDataListener = 14;

        static final int TRANSACTION_sendData = 15;

        static final int TRANSACTION_setDeviceInfo = 16;

        static final int TRANSACTION_hasInit = 17;

        static final int TRANSACTION_getTrustDeviceList = 18;

        static final int TRANSACTION_deleteTrustDevice = 19;

        static final int TRANSACTION_setSecureFileListener = 20;

        static final int TRANSACTION_reportData = 21;

        static final int TRANSACTION_registerDmsdpCarAudioListener = 22;

        static final int TRANSACTION_unRegisterDmsdpCarAudioListener = 23;

        static final int TRANSACTION_setVideoSurface = 24;

        static final int TRANSACTION_takeoverDmsdpPinShow = 25;

        /**
         * attachInterface registers this object under DESCRIPTOR, so that queryLocalInterface on
         * it returns the Stub itself and asInterface can skip the proxy in the same process.
         */
        public Stub() {

            attachInterface(this, DESCRIPTOR);

        }

        /**
         * Converts a raw binder into the interface. A null binder gives null, a binder whose local
         * interface is this type is returned as-is, and any other binder is wrapped in a new
         * Proxy. Two calls on a remote binder therefore return two distinct Proxy objects.
         */
        public static IDMSDPAdapter asInterface(IBinder obj) {

            if (obj == null) {

                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // A local hit means arguments are passed by reference with no parceling, so the
            // implementation sees the caller's actual objects, including the list and Surface
            // arguments.
            if (iin != null && iin instanceof IDMSDPAdapter) {

                return (IDMSDPAdapter) iin;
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
                // Standard descriptor query. It answers with the token and skips enforceInterface,
                // because the caller is asking which interface this binder is.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_startDiscover:
                    // Rejects parcels whose leading token is not DESCRIPTOR;
                    // Parcel.enforceInterface throws SecurityException on a mismatch. This check
                    // also consumes the token, so the following reads start at the first real
                    // argument.
                    data.enforceInterface(DESCRIPTOR);
                    int startDiscoverId = data.readInt();
                    int startDiscoverDistance = data.readInt();
                    int startDiscoverType = data.readInt();
                    int startDiscoverBandType = data.readInt();
                    // The client's listener arrives as a binder and is turned into an
                    // IDiscoverListener, normally a proxy back to the client's process. If the
                    // client sent null, readStrongBinder gives null and asInterface passes null
                    // through.
                    IDiscoverListener startDiscoverListener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    int startDiscoverResult = startDiscover(startDiscoverId, startDiscoverDistance, startDiscoverType, startDiscoverBandType, startDiscoverListener);
                    reply.writeNoException();
                    reply.writeInt(startDiscoverResult);
                    return true;
                case TRANSACTION_stopDiscover:
                    data.enforceInterface(DESCRIPTOR);
                    int stopDiscoverId = data.readInt();
                    int stopDiscoverType = data.readInt();
                    IDiscoverListener stopDiscoverListener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
                    int stopDiscoverResult = stopDiscover(stopDiscoverId, stopDiscoverType, stopDiscoverListener);
                    reply.writeNoException();
                    reply.writeInt(stopDiscoverResult);
                    return true;
                case TRANSACTION_startScan:
                    data.enforceInterface(DESCRIPTOR);
                    int startScanId = data.readInt();
                    int startScanType = data.readInt();
                    int startScanResult = startScan(startScanId, startScanType);
                    reply.writeNoException();
                    reply.writeInt(startScanResult);
                    return true;
                case TRANSACTION_stopScan:
                    data.enforceInterface(DESCRIPTOR);
                    int stopScanId = data.readInt();
                    int stopScanType = data.readInt();
                    int stopScanResult = stopScan(stopScanId, stopScanType);
                    reply.writeNoException();
                    reply.writeInt(stopScanResult);
                    return true;
                case TRANSACTION_connectDevice:
                    data.enforceInterface(DESCRIPTOR);
                    int connectSdkVersion = data.readInt();
                    int connectDataId = data.readInt();
                    // Nullable parcelables are preceded by a presence flag. The proxy writes 1
                    // followed by the device's fields, or a lone 0 for null. With 0, no device
                    // fields are read, so the next read, readHashMap, starts right after the flag.
                    DMSDPDevice connectDev = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    // The class loader of this Stub's class is handed to readHashMap so that
                    // Parcelable values inside the map can be resolved when they are read.
                    Map connectMap = data.readHashMap(getClass().getClassLoader());
                    int connectResult = connectDevice(connectSdkVersion, connectDataId, connectDev, connectMap);
                    reply.writeNoException();
                    reply.writeInt(connectResult);
                    return true;
                case TRANSACTION_disconnectDevice:
                    data.enforceInterface(DESCRIPTOR);
                    int disconnectSdkVersion = data.readInt();
                    int disconnectDataId = data.readInt();
                    // Same presence-flag layout as connectDevice, but with no map after it,
                    // because the disconnect proxy writes none.
                    DMSDPDevice disconnectDev = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int disconnectResult = disconnectDevice(disconnectSdkVersion, disconnectDataId, disconnectDev);
                    reply.writeNoException();
                    reply.writeInt(disconnectResult);
                    return true;
                case TRANSACTION_requestDeviceService:
                    data.enforceInterface(DESCRIPTOR);
                    int requestSdkVersion = data.readInt();
                    // Here the device comes before the trailing int, which mirrors
                    // requestDeviceService in the Proxy: version, flag plus device, then the int.
                    DMSDPDevice requestDev = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int requestServiceId = data.readInt();
                    int requestResult = requestDeviceService(requestSdkVersion, requestDev, requestServiceId);
                    reply.writeNoException();
                    reply.writeInt(requestResult);
                    return true;
                case TRANSACTION_startDeviceService:
                    data.enforceInterface(DESCRIPTOR);
                    int startServiceSdkVersion = data.readInt();
                    // DMSDPDeviceService uses the same flag-then-fields scheme as DMSDPDevice. The
                    // service id int and the map follow it in that order.
                    DMSDPDeviceService startService = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int startServiceId = data.readInt();
                    Map startServiceMap = data.readHashMap(getClass().getClassLoader());
                    int startServiceResult = startDeviceService(startServiceSdkVersion, startService, startServiceId, startServiceMap);
                    reply.writeNoException();
                    reply.writeInt(startServiceResult);
                    return true;
                case TRANSACTION_stopDeviceService:
                    data.enforceInterface(DESCRIPTOR);
                    int stopServiceSdkVersion = data.readInt();
                    DMSDPDeviceService stopService = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int stopServiceId = data.readInt();
                    int stopServiceResult = stopDeviceService(stopServiceSdkVersion, stopService, stopServiceId);
                    reply.writeNoException();
                    reply.writeInt(stopServiceResult);
                    return true;
                case TRANSACTION_updateDeviceService:
                    data.enforceInterface(DESCRIPTOR);
                    int updateServiceSdkVersion = data.readInt();
                    DMSDPDeviceService updateService = data.readInt() != 0 ? DMSDPDeviceService.CREATOR.createFromParcel(data) : null;
                    int updateServiceId = data.readInt();
                    Map updateServiceMap = data.readHashMap(getClass().getClassLoader());
                    int updateServiceResult = updateDeviceService(updateServiceSdkVersion, updateService, updateServiceId, updateServiceMap);
                    reply.writeNoException();
                    reply.writeInt(updateServiceResult);
                    return true;
                case TRANSACTION_registerDMSDPListener:
                    data.enforceInterface(DESCRIPTOR);
                    int registerListenerId = data.readInt();
                    // Registration and unregistration both receive a fresh IDMSDPListener from the
                    // binder. A service that matches listeners for removal has to compare by their
                    // underlying binder, because the wrapper objects differ between calls.
                    IDMSDPListener registerListener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int registerListenerResult = registerDMSDPListener(registerListenerId, registerListener);
                    reply.writeNoException();
                    reply.writeInt(registerListenerResult);
                    return true;
                case TRANSACTION_unRegisterDMSDPListener:
                    data.enforceInterface(DESCRIPTOR);
                    int unRegisterListenerId = data.readInt();
                    IDMSDPListener unRegisterListener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int unRegisterListenerResult = unRegisterDMSDPListener(unRegisterListenerId, unRegisterListener);
                    reply.writeNoException();
                    reply.writeInt(unRegisterListenerResult);
                    return true;
                case TRANSACTION_registerDataListener:
                    data.enforceInterface(DESCRIPTOR);
                    int registerDataSdkVersion = data.readInt();
                    // Layout: version, device flag and fields, data id, then the listener binder,
                    // matching registerDataListener in the Proxy.
                    DMSDPDevice registerDataDev = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int registerDataId = data.readInt();
                    IDataListener registerDataListenerArg = IDataListener.Stub.asInterface(data.readStrongBinder());
                    int registerDataResult = registerDataListener(registerDataSdkVersion, registerDataDev, registerDataId, registerDataListenerArg);
                    reply.writeNoException();
                    reply.writeInt(registerDataResult);
                    return true;
                case TRANSACTION_unRegisterDataListener:
                    data.enforceInterface(DESCRIPTOR);
                    int unRegisterDataSdkVersion = data.readInt();
                    DMSDPDevice unRegisterDataDev = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int unRegisterDataId = data.readInt();
                    int unRegisterDataResult = unRegisterDataListener(unRegisterDataSdkVersion, unRegisterDataDev, unRegisterDataId);
                    reply.writeNoException();
                    reply.writeInt(unRegisterDataResult);
                    return true;
                case TRANSACTION_sendData:
                    data.enforceInterface(DESCRIPTOR);
                    int sendSdkVersion = data.readInt();
                    DMSDPDevice sendDev = data.readInt() != 0 ? DMSDPDevice.CREATOR.createFromParcel(data) : null;
                    int sendDataId = data.readInt();
                    // createByteArray reads a length and then the bytes. A null array written by
                    // the proxy comes out as null here rather than as an empty array.
                    byte[] sendBuf = data.createByteArray();
                    int sendResult = sendData(sendSdkVersion, sendDev, sendDataId, sendBuf);
                    reply.writeNoException();
                    reply.writeInt(sendResult);
                    return true;
                case TRANSACTION_setDeviceInfo:
                    data.enforceInterface(DESCRIPTOR);
                    int deviceInfoDataId = data.readInt();
                    // DeviceInfo follows the data id with the usual presence flag, and 0 leaves
                    // deviceInfo null.
                    DeviceInfo deviceInfo = data.readInt() != 0 ? DeviceInfo.CREATOR.createFromParcel(data) : null;
                    int deviceInfoResult = setDeviceInfo(deviceInfoDataId, deviceInfo);
                    reply.writeNoException();
                    reply.writeInt(deviceInfoResult);
                    return true;
                case TRANSACTION_hasInit:
                    data.enforceInterface(DESCRIPTOR);
                    boolean hasInitResult = hasInit();
                    reply.writeNoException();
                    // The boolean goes back as an int, 1 for true and 0 for false.
                    reply.writeInt(hasInitResult ? 1 : 0);
                    return true;
                case TRANSACTION_getTrustDeviceList:
                    data.enforceInterface(DESCRIPTOR);
                    int trustListDataId = data.readInt();
                    // Rebuilds the client's list from the parcel. The implementation may add to it
                    // or change it, and the reply carries the result code first and then the list,
                    // the order in which the proxy reads them.
                    List<DMSDPDevice> trustList = data.createTypedArrayList(DMSDPDevice.CREATOR);
                    int trustListResult = getTrustDeviceList(trustListDataId, trustList);
                    reply.writeNoException();
                    reply.writeInt(trustListResult);
                    // Writes the possibly modified list back so that the proxy can copy its
                    // entries into the caller's list.
                    reply.writeTypedList(trustList);
                    return true;
                case TRANSACTION_deleteTrustDevice:
                    data.enforceInterface(DESCRIPTOR);
                    int deleteDataId = data.readInt();
                    // readString returns null when the proxy wrote a null device id, so the
                    // implementation receives null.
                    String deleteDeviceId = data.readString();
                    int deleteResult = deleteTrustDevice(deleteDataId, deleteDeviceId);
                    reply.writeNoException();
                    reply.writeInt(deleteResult);
                    return true;
                case TRANSACTION_setSecureFileListener:
                    data.enforceInterface(DESCRIPTOR);
                    int secureFileDataId = data.readInt();
                    ISecureFileListener secureFileListener = ISecureFileListener.Stub.asInterface(data.readStrongBinder());
                    // A void method, so the reply holds only the exception marker and the proxy
                    // reads nothing after it.
                    setSecureFileListener(secureFileDataId, secureFileListener);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reportData:
                    data.enforceInterface(DESCRIPTOR);
                    // The map is the only argument here and, like the others, is read with this
                    // class's class loader.
                    Map reportMap = data.readHashMap(getClass().getClassLoader());
                    reportData(reportMap);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerDmsdpCarAudioListener:
                    data.enforceInterface(DESCRIPTOR);
                    int registerCarAudioDataId = data.readInt();
                    // Car-audio listeners arrive as binders the same way as the other listeners,
                    // and a null binder gives a null listener.
                    IDMSDPCarAudioListener registerCarAudioListener = IDMSDPCarAudioListener.Stub.asInterface(data.readStrongBinder());
                    int registerCarAudioResult = registerDmsdpCarAudioListener(registerCarAudioDataId, registerCarAudioListener);
                    reply.writeNoException();
                    reply.writeInt(registerCarAudioResult);
                    return true;
                case TRANSACTION_unRegisterDmsdpCarAudioListener:
                    data.enforceInterface(DESCRIPTOR);
                    int unRegisterCarAudioDataId = data.readInt();
                    IDMSDPCarAudioListener unRegisterCarAudioListener = IDMSDPCarAudioListener.Stub.asInterface(data.readStrongBinder());
                    int unRegisterCarAudioResult = unRegisterDmsdpCarAudioListener(unRegisterCarAudioDataId, unRegisterCarAudioListener);
                    reply.writeNoException();
                    reply.writeInt(unRegisterCarAudioResult);
                    return true;
                case TRANSACTION_setVideoSurface:
                    data.enforceInterface(DESCRIPTOR);
                    int surfaceSdkVersion = data.readInt();
                    // The Surface is read from its presence flag and fields, and it may be null if
                    // the client sent none.
                    Surface videoSurface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    int surfaceResult = setVideoSurface(surfaceSdkVersion, videoSurface);
                    reply.writeNoException();
                    reply.writeInt(surfaceResult);
                    // Sends the Surface back after the result, using its own presence flag. The
                    // write flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks it as
                    // a return value. The proxy reads this flag right after the result int.
                    if (videoSurface != null) {
                        reply.writeInt(1);
                        videoSurface.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_takeoverDmsdpPinShow:
                    data.enforceInterface(DESCRIPTOR);
                    // This call has no int arguments, so the listener binder follows the token
                    // directly.
                    IDMSDPListener pinShowListener = IDMSDPListener.Stub.asInterface(data.readStrongBinder());
                    int pinShowResult = takeoverDmsdpPinShow(pinShowListener);
                    reply.writeNoException();
                    reply.writeInt(pinShowResult);
                    return true;
            }
            // Codes not listed above go to Binder's own handling, which covers the standard
            // framework transactions and reports other codes as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDMSDPAdapter {
            /**
             * The remote service's binder, which every call is sent through and which asBinder
             * returns.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Gives the token this proxy speaks. The interface does not declare it, so only
             * callers holding a Proxy reference can use it.
             */
            public String getInterfaceDescriptor() {
                return IDMSDPAdapter.Stub.DESCRIPTOR;
            }

            @Override
            public int startDiscover(int id, int discoveryDistance, int type, int discoveryBandType, IDiscoverListener discoverListener) throws RemoteException {
                // Both parcels come from the framework pool, and the finally block recycles them
                // on both the normal and the exception path. Neither may be used after the method
                // returns.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(discoveryDistance);
                    _data.writeInt(type);
                    _data.writeInt(discoveryBandType);
                    // A null listener is sent as a null binder, which the service side turns back
                    // into null.
                    _data.writeStrongBinder(discoverListener != null ? discoverListener.asBinder() : null);
                    // Flag 0 makes this a blocking two-way call: transact returns only after the
                    // service's onTransact has filled _reply.
                    this.mRemote.transact(Stub.TRANSACTION_startDiscover, _data, _reply, 0);
                    // readException must come before readInt. It consumes the status header and
                    // rethrows any exception the service reported, and otherwise leaves the parcel
                    // positioned at the result.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopDiscover(int id, int type, IDiscoverListener discoverListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(type);
                    _data.writeStrongBinder(discoverListener != null ? discoverListener.asBinder() : null);
                    // Literal 2 is the value of TRANSACTION_stopDiscover. Arguments are written as
                    // id, type, then listener, the order the Stub reads them.
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startScan(int id, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(type);
                    // Literal 3 is TRANSACTION_startScan. Only the two ints follow the token.
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopScan(int id, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(type);
                    // Literal 4 is TRANSACTION_stopScan, with the same two-int layout as
                    // startScan.
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int connectDevice(int sdkVersion, int dataId, DMSDPDevice remoteDmsdpDev, Map reservedMap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    _data.writeInt(dataId);
                    // Writes the presence flag before the device: 1 followed by its fields, or 0
                    // alone for null.
                    if (remoteDmsdpDev != null) {
                        _data.writeInt(1);
                        remoteDmsdpDev.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The map comes last, matching the Stub's readHashMap after the device.
                    _data.writeMap(reservedMap);
                    this.mRemote.transact(Stub.TRANSACTION_connectDevice, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int disconnectDevice(int sdkVersion, int reserved, DMSDPDevice remoteDmsdpDev) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    // The second int is written where the Stub reads its data id for
                    // disconnectDevice.
                    _data.writeInt(reserved);
                    if (remoteDmsdpDev != null) {
                        _data.writeInt(1);
                        remoteDmsdpDev.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Literal 6 is TRANSACTION_disconnectDevice. No map follows the device for
                    // this call.
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestDeviceService(int sdkVersion, DMSDPDevice remoteDmsdpDev, int reserved) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    if (remoteDmsdpDev != null) {
                        _data.writeInt(1);
                        remoteDmsdpDev.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The trailing int goes after the device block, where the Stub reads it as the
                    // service id.
                    _data.writeInt(reserved);
                    this.mRemote.transact(Stub.TRANSACTION_requestDeviceService, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startDeviceService(int sdkVersion, DMSDPDeviceService deviceService, int reserved, Map reservedMap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    if (deviceService != null) {
                        _data.writeInt(1);
                        deviceService.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Order is version, service flag and fields, int, then map. Changing it would
                    // misalign the Stub's reads for startDeviceService.
                    _data.writeInt(reserved);
                    _data.writeMap(reservedMap);
                    this.mRemote.transact(Stub.TRANSACTION_startDeviceService, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopDeviceService(int sdkVersion, DMSDPDeviceService deviceService, int reserved) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    if (deviceService != null) {
                        _data.writeInt(1);
                        deviceService.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same layout as startDeviceService but with no map, matching the Stub's
                    // stopDeviceService case.
                    _data.writeInt(reserved);
                    this.mRemote.transact(Stub.TRANSACTION_stopDeviceService, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int updateDeviceService(int sdkVersion, DMSDPDeviceService deviceService, int reserved, Map reservedMap) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    if (deviceService != null) {
                        _data.writeInt(1);
                        deviceService.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(reserved);
                    // The map is written last, as for startDeviceService.
                    _data.writeMap(reservedMap);
                    this.mRemote.transact(Stub.TRANSACTION_updateDeviceService, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerDMSDPListener(int dataId, IDMSDPListener dmsdpListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(dataId);
                    // The listener travels as its binder, so the service can call it back in this
                    // process until it is unregistered.
                    _data.writeStrongBinder(dmsdpListener != null ? dmsdpListener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_registerDMSDPListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterDMSDPListener(int dataId, IDMSDPListener dmsdpListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(dataId);
                    // Passes the listener's binder again so that the service can find the
                    // registration made with the same binder.
                    _data.writeStrongBinder(dmsdpListener != null ? dmsdpListener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_unRegisterDMSDPListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerDataListener(int sdkVersion, DMSDPDevice remoteDmsdpDev, int dataId, IDataListener dataListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    if (remoteDmsdpDev != null) {
                        _data.writeInt(1);
                        remoteDmsdpDev.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The data id comes after the device block and before the listener binder,
                    // matching the Stub's read order.
                    _data.writeInt(dataId);
                    _data.writeStrongBinder(dataListener != null ? dataListener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_registerDataListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterDataListener(int sdkVersion, DMSDPDevice remoteDmsdpDev, int dataId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    if (remoteDmsdpDev != null) {
                        _data.writeInt(1);
                        remoteDmsdpDev.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // There is no listener argument here, so unregistering relies on the version,
                    // device and data id alone.
                    _data.writeInt(dataId);
                    this.mRemote.transact(Stub.TRANSACTION_unRegisterDataListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int sendData(int sdkVersion, DMSDPDevice remoteDmsdpDev, int dataId, byte[] dataBuf) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    if (remoteDmsdpDev != null) {
                        _data.writeInt(1);
                        remoteDmsdpDev.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(dataId);
                    // writeByteArray writes a length and then the bytes. A null array is sent as a
                    // length of -1 and arrives as null.
                    _data.writeByteArray(dataBuf);
                    this.mRemote.transact(Stub.TRANSACTION_sendData, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setDeviceInfo(int sdkVersion, DeviceInfo deviceInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    // The first int is written where the Stub reads the data id for setDeviceInfo.
                    _data.writeInt(sdkVersion);
                    if (deviceInfo != null) {
                        _data.writeInt(1);
                        deviceInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_setDeviceInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasInit() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_hasInit, _data, _reply, 0);
                    _reply.readException();
                    // Only 0 maps to false, so any nonzero int from the service counts as true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getTrustDeviceList(int sdkVersion, List<DMSDPDevice> list) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    // Sends the caller's current entries. The same list is then updated from the
                    // reply.
                    _data.writeTypedList(list);
                    this.mRemote.transact(Stub.TRANSACTION_getTrustDeviceList, _data, _reply, 0);
                    _reply.readException();
                    // The result int comes before the list in the reply, mirroring the Stub's
                    // write order, so these two reads cannot be swapped.
                    int _result = _reply.readInt();
                    // readTypedList rewrites the caller's list in place with the entries the
                    // service returned. For example, a caller list of three devices becomes
                    // exactly the two devices the service wrote back.
                    _reply.readTypedList(list, DMSDPDevice.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int deleteTrustDevice(int sdkVersion, String deviceid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    // The device id is written as a String and may be null, which the Stub
                    // receives as null.
                    _data.writeString(deviceid);
                    this.mRemote.transact(Stub.TRANSACTION_deleteTrustDevice, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSecureFileListener(int dataId, ISecureFileListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(dataId);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_setSecureFileListener, _data, _reply, 0);
                    // Only the exception header is read, because the service writes no result for
                    // this void call.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reportData(Map map) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    // writeMap serializes every entry. A value of a type Parcel cannot write makes
                    // this call fail before anything is sent.
                    _data.writeMap(map);
                    this.mRemote.transact(Stub.TRANSACTION_reportData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerDmsdpCarAudioListener(int sdkVersion, IDMSDPCarAudioListener dmsdpCarAudioListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(sdkVersion);
                    // The car-audio listener is sent as its binder, and null is sent as a null
                    // binder.
                    _data.writeStrongBinder(dmsdpCarAudioListener != null ? dmsdpCarAudioListener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_registerDmsdpCarAudioListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterDmsdpCarAudioListener(int dataId, IDMSDPCarAudioListener dmsdpCarAudioListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(dataId);
                    // Passes the same listener binder that was used at registration so that the
                    // service can match it.
                    _data.writeStrongBinder(dmsdpCarAudioListener != null ? dmsdpCarAudioListener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_unRegisterDmsdpCarAudioListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setVideoSurface(int reserved, Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    _data.writeInt(reserved);
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_setVideoSurface, _data, _reply, 0);
                    _reply.readException();
                    // Reads the status int first, then the Surface presence flag that the Stub
                    // writes after it.
                    int _result = _reply.readInt();
                    // A nonzero flag means the service returned Surface state, which is read into
                    // the caller's Surface object itself rather than into a new one.
                    if (_reply.readInt() != 0) {
                        surface.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int takeoverDmsdpPinShow(IDMSDPListener dmsdpListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDMSDPAdapter.Stub.DESCRIPTOR);
                    // Only the listener binder follows the token, because this call carries no
                    // other arguments.
                    _data.writeStrongBinder(dmsdpListener != null ? dmsdpListener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_takeoverDmsdpPinShow, _data, _reply, 0);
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
