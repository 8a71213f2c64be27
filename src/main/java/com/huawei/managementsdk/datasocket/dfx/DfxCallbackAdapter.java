/*
 * Lazily created, process-wide singleton that holds the log callback, the file callback and an
 * Android Context supplied by the host. DfxWrapper fetches both callbacks through getInstance on
 * every call that logs or asks for an upload file. Until a callback is set, its getter returns
 * null and those DfxWrapper calls do nothing. Every setter ignores null, so a value that has been
 * set can be replaced but never cleared.
 */
package com.huawei.managementsdk.datasocket.dfx;

import android.content.Context;

import com.huawei.managementsdk.callback.DfxFileCallbackMethods;
import com.huawei.managementsdk.callback.DfxLogCallbackMethods;

/**
 * DfxCallbackAdapter
 *
 */
public class DfxCallbackAdapter {
    private static DfxCallbackAdapter sInstance;

    private DfxLogCallbackMethods mDfxLogCallbackMethods;
    private DfxFileCallbackMethods mDfxFileCallbackMethods;

    private Context mContext;

    /**
     * Synchronized so that two threads making the first call at the same moment cannot create two
     * instances; the fields themselves are read and written without locking.
     */
    public static synchronized DfxCallbackAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new DfxCallbackAdapter();
        }
        return sInstance;
    }

    /**
     * set DfxLogCallbackMethods
     *
     * @param dfxLogCallbackMethods dfxLogCallbackMethods
     */
    public void setDfxLogCallbackMethods(DfxLogCallbackMethods dfxLogCallbackMethods) {
        // A null argument is ignored rather than stored, so passing null cannot unregister a
        // callback that is already set.
        if (dfxLogCallbackMethods != null) {
            mDfxLogCallbackMethods = dfxLogCallbackMethods;
        }
    }

    /**
     * set DfxFileCallbackMethods
     *
     * @param dfxFileCallbackMethods dfxFileCallbackMethods
     */
    public void setDfxFileCallbackMethods(
        DfxFileCallbackMethods dfxFileCallbackMethods) {
        if (dfxFileCallbackMethods != null) {
            mDfxFileCallbackMethods = dfxFileCallbackMethods;
        }
    }

    /**
     * get DfxLogCallbackMethods
     *
     * @return DfxLogCallbackMethods
     */
    public DfxLogCallbackMethods getDfxLogCallbackMethods() {
        return mDfxLogCallbackMethods;
    }

    /**
     * get DfxFileCallbackMethods
     *
     * @return DfxFileCallbackMethods
     */
    public DfxFileCallbackMethods getDfxFileCallbackMethods() {
        return mDfxFileCallbackMethods;
    }

    /**
     * get Context
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * set Context
     *
     * @param context context
     */
    public void setContext(Context context) {
        if (context != null) {
            this.mContext = context;
        }
    }
}
