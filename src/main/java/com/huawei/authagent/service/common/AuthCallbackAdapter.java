/*
 * Lazily created singleton that holds the single AuthCallbackMethods registered by the host.
 * ConnectAuthCallBack reads it on each request and falls back to default values when it is null.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.callback.AuthCallbackMethods;
import com.huawei.authagent.service.utils.LogUtils;

/**
 * AuthCallback adapter
 *
 */
public class AuthCallbackAdapter {

    private static final String TAG = "AuthCallbackAdapter ";

    private static AuthCallbackAdapter sInstance;

    /**
     * This is null until setAuthCallbackMethods is called. A later call replaces it, and passing
     * null unregisters it.
     */
    private AuthCallbackMethods mAuthCallbackMethods;

    /**
     * get AuthCallbackAdapter
     *
     * @return AuthCallbackAdapter
     */
    public static synchronized AuthCallbackAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new AuthCallbackAdapter();
        }
        return sInstance;
    }

    public AuthCallbackMethods getAuthCallbackMethods() {
        return mAuthCallbackMethods;
    }

    /**
     * set AuthCallbackMethods
     *
     * @param authCallbackMethods authCallbackMethods
     */
    public void setAuthCallbackMethods(AuthCallbackMethods authCallbackMethods) {
        LogUtils.i(TAG, "setAuthCallbackMethods :" + authCallbackMethods);
        mAuthCallbackMethods = authCallbackMethods;
    }
}
