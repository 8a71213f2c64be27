/*
 * Immutable Parcelable for one service of a DMSDP device, naming the owning device, the service id
 * and the service type. The parcel holds device id, device name, service id, then service type,
 * and CREATOR reads them back in that order straight into the constructor.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service of a DMSDP device, such as the phone's display (projection) service.
 *
 */
public class DMSDPDeviceService implements Parcelable {
    public static final Creator<DMSDPDeviceService> CREATOR = new Creator<DMSDPDeviceService>() {
        @Override
        public DMSDPDeviceService createFromParcel(Parcel source) {
            // The three readString calls run left to right and fill deviceId, deviceName and
            // serviceId in the order they were written. Reordering fields in writeToParcel needs
            // the same change here.
            return new DMSDPDeviceService(source.readString(), source.readString(), source.readString(),
                    source.readInt());
        }

        @Override
        public DMSDPDeviceService[] newArray(int size) {
            return new DMSDPDeviceService[size];
        }
    };

    private final String mDeviceId;

    private final String mDeviceName;

    private final String mServiceId;

    private final int mServiceType;

    public DMSDPDeviceService(String deviceId, String deviceName, String serviceId, int serviceType) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mServiceId = serviceId;
        mServiceType = serviceType;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public int getServiceType() {
        return mServiceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceName);
        dest.writeString(mServiceId);
        dest.writeInt(mServiceType);
    }
}
