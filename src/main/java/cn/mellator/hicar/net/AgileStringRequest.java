/*
 * Volley string request that tells AgileExecutorDelivery, through ISchedulable, whether its
 * response and its error go to the UI thread. Both flags start true, so unless a setter turns one
 * off, delivery takes the normal path. When a flag is off, the listener runs on the thread that
 * delivered the result.
 */
package cn.mellator.hicar.net;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class AgileStringRequest extends StringRequest implements ISchedulable {
    private boolean mResponseOnUIThread = true;
    private boolean mErrorOnUIThread = true;

    public AgileStringRequest(int method, String url, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public AgileStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }
    @Override
    public boolean postResponseToUIThread() {
        return mResponseOnUIThread;
    }

    @Override
    public boolean postErrorToUIThread() {
        return mErrorOnUIThread;
    }

    /**
     * The flag is read at delivery time, so it must be set before the result can arrive.
     */
    public void enablePostResponseOnUIThread(boolean toUIThread) {
        mResponseOnUIThread = toUIThread;
    }

    public void enablePostErrorOnUIThread(boolean toUIThread) {
        mErrorOnUIThread = toUIThread;
    }
}
