package com.huawei.hiview;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for HiView's event (outside code): an event id with named values.
 */
public class HiEvent {
    private final int mEventId;

    private final Map<String, Integer> mValues = new LinkedHashMap<>();

    public HiEvent(int eventId) {
        mEventId = eventId;
    }

    public HiEvent putInt(String key, int value) {
        mValues.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mEventId + " " + mValues;
    }
}
