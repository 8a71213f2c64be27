/*
 * Singleton that stores the session key published when authentication succeeds. The key is copied
 * both on the way in and on the way out.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.service.utils.LogUtils;

/**
 * save session key information
 *
 */
public class AuthInfoAdapter {
    /**
     * log tag
     *
     */
    private static final String TAG = "AuthInfoAdapter ";

    private static AuthInfoAdapter sInstance;

    private byte[] mSessionKeys;

    /**
     * get AuthInfoAdapter singleton
     *
     * @return AuthInfoAdapter singleton
     */
    public static synchronized AuthInfoAdapter getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init AuthInfoAdapter.");
            sInstance = new AuthInfoAdapter();
        }
        return sInstance;
    }

    /**
     * get SessionKey
     *
     * @return SessionKey
     */
    public byte[] getSessionKey() {
        if (mSessionKeys != null) {
            LogUtils.i(TAG, "Sessionkey size is : " + mSessionKeys.length);
        }
        // Returns an empty array rather than null when no key is set. Each call returns a new
        // copy, so callers cannot change the stored key.
        return mSessionKeys == null ? new byte[0] : mSessionKeys.clone();
    }

    /**
     * set SessionKey
     *
     * @param sessionKeys sessionKeys
     */
    public void setSessionKey(byte[] sessionKeys) {
        // The argument must not be null, because calling clone on null throws
        // NullPointerException.
        mSessionKeys = sessionKeys.clone();
    }
}
