/*
 * Parcelable that carries how the car should play a phone audio stream. It is the result returned
 * through IDMSDPCarAudioListener. An instance built from AudioAttributes keeps STREAM_TYPE_NONE as
 * its stream type, and one built from a stream type has null attributes. writeToParcel and CREATOR
 * share one field order: a presence flag with the optional AudioAttributes, then the stream type,
 * the focus gain and the extra map.
 */
package com.huawei.dmsdpsdk;

import android.media.AudioAttributes;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * How the car plays one of the phone's audio streams: either audio attributes or a car stream
 * type, with the focus gain to request and extra information.
 *
 */
public class CustomizedAudioAttributes implements Parcelable {
    public static final Creator<CustomizedAudioAttributes> CREATOR = new Creator<CustomizedAudioAttributes>() {
        @Override
        public CustomizedAudioAttributes createFromParcel(Parcel source) {
            AudioAttributes audioAttributes = null;
            // This int is the presence flag from writeToParcel. 0 means no AudioAttributes
            // follows.
            if (source.readInt() != 0) {
                audioAttributes = AudioAttributes.CREATOR.createFromParcel(source);
            }
            int streamType = source.readInt();
            int audioFocusGain = source.readInt();
            Map<String, String> extraInfo = new HashMap<>();
            // readMap fills the new HashMap, so a null map that was written comes back empty, not
            // null.
            source.readMap(extraInfo, CustomizedAudioAttributes.class.getClassLoader());
            // The stream-type constructor is used for both kinds of instance, so the stream type
            // read above is kept. The attributes are assigned directly afterwards.
            CustomizedAudioAttributes attributes = new CustomizedAudioAttributes(streamType, audioFocusGain, extraInfo);
            attributes.mAudioAttributes = audioAttributes;
            return attributes;
        }

        @Override
        public CustomizedAudioAttributes[] newArray(int size) {
            return new CustomizedAudioAttributes[size];
        }
    };

    /**
     * Stream type of attributes given as AudioAttributes.
     */
    private static final int STREAM_TYPE_NONE = -1;

    private AudioAttributes mAudioAttributes;

    /**
     * STREAM_TYPE_NONE when the AudioAttributes constructor was used.
     */
    private final int mStreamType;

    private final int mAudioFocusGain;

    private final Map<String, String> mExtraInfo;

    public CustomizedAudioAttributes(AudioAttributes audioAttributes, int audioFocusGain, Map<String, String> extraInfo) {
        this(STREAM_TYPE_NONE, audioFocusGain, extraInfo);
        // Assigned after the delegated constructor, which leaves it null.
        mAudioAttributes = audioAttributes;
    }

    public CustomizedAudioAttributes(int streamType, int audioFocusGain, Map<String, String> extraInfo) {
        mStreamType = streamType;
        mAudioFocusGain = audioFocusGain;
        // The caller's map is stored as given, so later changes the caller makes to it show up
        // here.
        mExtraInfo = extraInfo;
    }

    public AudioAttributes getAudioAttributes() {
        return mAudioAttributes;
    }

    public int getStreamType() {
        return mStreamType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mAudioAttributes != null) {
            dest.writeInt(1);
            // flags are passed on, so a PARCELABLE_WRITE_RETURN_VALUE from the Stub also reaches
            // the nested AudioAttributes.
            mAudioAttributes.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(mStreamType);
        dest.writeInt(mAudioFocusGain);
        dest.writeMap(mExtraInfo);
    }
}
