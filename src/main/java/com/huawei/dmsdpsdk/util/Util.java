package com.huawei.dmsdpsdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

/**
 * 工具类
 *
 */
public final class Util {
    private Util() {
    }

    /**
     * Four bytes, most significant first.
     */
    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    /**
     * The object's parcel bytes, as the device service rebuilds it with the type's CREATOR.
     */
    public static byte[] parcelableToByteArray(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
