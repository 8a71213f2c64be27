package com.huawei.hiview;

/**
 * Stand-in for HiView's log label (outside code): log type, domain and tag.
 */
public class HiLogLabel {
    final int mType;

    final int mDomain;

    final String mTag;

    public HiLogLabel(int type, int domain, String tag) {
        mType = type;
        mDomain = domain;
        mTag = tag;
    }
}
