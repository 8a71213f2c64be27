/*
 * Mutable Parcelable for the car's own record: a fixed id, a type, an optional Surface and a
 * property map keyed by integers. writeToParcel sends the id, the type, a presence flag with the
 * Surface when there is one, then the map. CREATOR reads them back in the same order into a new
 * instance and fills that instance's own map.
 */
package com.huawei.dmsdpsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * The car's own information for the device service: type, projection surface and numbered
 * properties (for example 2003 model id, 1005/1006 video size, 5007 USB switch).
 *
 */
public class DeviceInfo implements Parcelable {
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            // Only the id goes through the constructor. The other fields are assigned after it, in
            // parcel order.
            DeviceInfo deviceInfo = new DeviceInfo(source.readString());
            deviceInfo.mDeviceType = source.readInt();
            // A 0 flag means writeToParcel had no Surface, so the field stays null.
            if (source.readInt() != 0) {
                deviceInfo.mSurface = Surface.CREATOR.createFromParcel(source);
            }
            // Entries go into the map already created by the field initializer.
            source.readMap(deviceInfo.mProperties, DeviceInfo.class.getClassLoader());
            return deviceInfo;
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private final String mDeviceId;

    private int mDeviceType;

    private Surface mSurface;

    /**
     * Values are String, Integer, Boolean or int[], the kinds a Parcel map carries.
     */
    private final HashMap<Integer, Object> mProperties = new HashMap<>();

    public DeviceInfo(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public Surface getSurface() {
        return mSurface;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * A key given twice keeps the last value.
     */
    public void addProperties(int key, Object value) {
        mProperties.put(key, value);
    }

    public Map<Integer, Object> getProperties() {
        // Returns the live map, so changes made through it alter what writeToParcel sends.
        return mProperties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeInt(mDeviceType);
        if (mSurface != null) {
            dest.writeInt(1);
            mSurface.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        // writeMap writes each key and value with writeValue. A value of a type writeValue cannot
        // handle makes this call throw.
        dest.writeMap(mProperties);
    }
}
