/*
 * Parcelable record of a DMSDP device: an id and a type fixed at construction, plus a name and a
 * Bluetooth MAC that may be set later. The parcel holds the id, type, name and MAC in that order.
 * CREATOR reads them in the same order and passes the id and type to the constructor, so both
 * sides must change together.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A DMSDP device: the car itself or a connected phone.
 *
 */
public class DMSDPDevice implements Parcelable {
    public static final Creator<DMSDPDevice> CREATOR = new Creator<DMSDPDevice>() {
        @Override
        public DMSDPDevice createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the id is read before the type, as
            // writeToParcel wrote them.
            DMSDPDevice device = new DMSDPDevice(source.readString(), source.readInt());
            // Name and MAC follow in the order writeToParcel used. Null values round-trip through
            // writeString and readString.
            device.mDeviceName = source.readString();
            device.mBluetoothMac = source.readString();
            return device;
        }

        @Override
        public DMSDPDevice[] newArray(int size) {
            return new DMSDPDevice[size];
        }
    };

    private final String mDeviceId;

    private final int mDeviceType;

    private String mDeviceName;

    private String mBluetoothMac;

    public DMSDPDevice(String deviceId, int deviceType) {
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getBluetoothMac() {
        return mBluetoothMac;
    }

    public void setBluetoothMac(String bluetoothMac) {
        mBluetoothMac = bluetoothMac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeInt(mDeviceType);
        dest.writeString(mDeviceName);
        dest.writeString(mBluetoothMac);
    }
}
