/*
 * Volley JSON-object request that routes results to an HttpManager.HttpCallback, builds its own
 * cache entry from the response headers, and falls back to cached data when the network fails.
 * Each callback-taking constructor wraps the callback in a listener that calls onSuccess,
 * switching to onFail if onSuccess throws, and in an error listener that calls onFail.
 * parseNetworkResponse stores a CustomEntry carrying the request parameters. On a
 * NoConnectionError or TimeoutError, deliverError reparses the entry Volley attached to the
 * request and delivers it as a success if it parses. The ISchedulable flags let
 * AgileExecutorDelivery decide whether delivery happens on the UI thread.
 */
package cn.mellator.hicar.net;

import cn.mellator.hicar.utils.DFLog;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheJsonObjectRequest extends JsonObjectRequest implements ISchedulable {
    private boolean mResponseOnUIThread = true;
    private boolean mErrorOnUIThread = true;

    private HttpManager.HttpCallback mCallback;
    public CacheJsonObjectRequest(int method, String url, HttpManager.HttpCallback callback) {
        super(method, url, getResponseListener(callback), getResponseErrorListener(callback));
        mCallback = callback;
    }

    public CacheJsonObjectRequest(int method, String url, String requestBody, HttpManager.HttpCallback callback){
        super(method, url, requestBody, getResponseListener(callback), getResponseErrorListener(callback));
        mCallback = callback;
    }

    public CacheJsonObjectRequest(int method, String url, JSONObject jsonRequest, HttpManager.HttpCallback callback) {
        super(method, url, jsonRequest, getResponseListener(callback), getResponseErrorListener(callback));
        mCallback = callback;
    }

    /**
     * Takes Volley listeners directly instead of a callback, so results bypass the HttpCallback
     * wrappers.
     */
    public CacheJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public CacheJsonObjectRequest(String url, HttpManager.HttpCallback callback) {
        super(url, getResponseListener(callback), getResponseErrorListener(callback));
        mCallback = callback;
    }

    public CacheJsonObjectRequest(String url, JSONObject jsonRequest, HttpManager.HttpCallback callback) {
        super(url, jsonRequest, getResponseListener(callback), getResponseErrorListener(callback));
        mCallback = callback;
    }

    /**
     * 获取Body参数
     * @return body
     */
    @Override
    public byte[] getBody() {
        // In debug builds the body bytes are logged as a string together with the URL; either way
        // the bytes returned come from the superclass.
        if (DFLog.DEBUG) {
            byte[] value = super.getBody();
            DFLog.d("CacheJsonObjectRequest", "url %s body : %s",super.getUrl(),new String(value));
            return value;
        } else {
            return super.getBody();
        }
    }

    @Override
    public String getCacheKey() {
        // The cache key comes from HttpManager.createKey over the URL and getParams(). If
        // getParams throws AuthFailureError, the key is null.
        try {
            return HttpManager.createKey(this.getUrl(), this.getParams());
        } catch (AuthFailureError error) {
            error.printStackTrace();
        }

        return null;
    }


    /**
     * @param error VolleyError
     *              NetworkResponse networkResponse 为null 没有网络，
     *              NetworkResponse networkResponse.statusCode != 200 请求错误
     *              error instanceof TimeoutError/NoConnectionError
     */
    @Override
    public void deliverError(VolleyError error) {
        DFLog.e("无网络 VolleyError error = " + error);
        // Only these two errors lead to a cache lookup; any other VolleyError goes straight to the
        // error listener.
        if (error instanceof NoConnectionError  || error instanceof TimeoutError) {
            // 无网络时尝试使用缓存数据
            Cache.Entry entry = getCacheEntry();
            if (DFLog.DEBUG)DFLog.e("无网络 取缓存 entry = " + entry);
            // getCacheEntry returns whatever entry Volley attached to this request, or null. With
            // null, the original error reaches the error listener unchanged.
            if(entry == null) {
                super.deliverError(error);
            } else {
                if (DFLog.DEBUG)try {
                    DFLog.e("CacheJsonObjectRequest", "缓存 = %s" , new String(entry.data,"utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A NetworkResponse is rebuilt from the cached bytes and headers so that the
                // charset can be read from the stored Content-Type, with UTF-8 as the default.
                NetworkResponse response = new NetworkResponse(entry.data,entry.responseHeaders);
                CacheVolleyError cacheVolleyError = new CacheVolleyError(error,response);
                Response<JSONObject> jsonObjectResponse = null;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    jsonObjectResponse = Response.success(new JSONObject(jsonString),
                            entry);
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                }
                // A null result means the cached bytes did not decode or parse as a JSON object.
                // The listener then gets a CacheVolleyError holding the original error and the
                // cached response.
                if(jsonObjectResponse == null) {
                    super.deliverError(cacheVolleyError);
                } else {
                    // Cached JSON reaches the success listener just as fresh data would, with
                    // nothing marking it as coming from the cache.
                    deliverResponse(jsonObjectResponse.result);
                }
            }
        }else{
            super.deliverError(error);
        }
    }

    /**
     * A null callback is ignored; otherwise every error, including a CacheVolleyError, reaches
     * onFail.
     */
    private static Response.ErrorListener getResponseErrorListener(final HttpManager.HttpCallback callback){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null){
                    callback.onFail(error);
                }
            }
        };
    }
    private static Response.Listener<JSONObject> getResponseListener(final HttpManager.HttpCallback callback){
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Exceptions thrown by onSuccess are caught and passed to onFail on the same
                // callback, so a failure while handling the data is reported as a request failure.
                try{
                    if(callback == null){
                        return;
                    }
                    callback.onSuccess(response);
                }catch (Exception e){
                    callback.onFail(e);
                    e.printStackTrace();
                }
            }
        };
    }
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Fresh responses decode with the charset from Content-Type, defaulting to UTF-8. An
        // unsupported charset, malformed JSON or a getParams failure all become a ParseError.
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(jsonString),
                    parseCacheHeaders(response, getParams()));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        } catch (AuthFailureError e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * This overload parses like the one above, but attaches oldEntry unchanged instead of building
     * a new entry from the headers.
     */
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response, Cache.Entry oldEntry) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(jsonString),
                    oldEntry);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    /**
     * Derives soft and hard expiry in milliseconds from the response headers. Returning null for
     * no-cache or no-store leaves Volley with no entry to store.
     */
    private static Cache.Entry parseCacheHeaders(NetworkResponse response, Map requestParams) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;

        long serverDate = 0;
        long lastModified = 0;
        long serverExpires = 0;
        long softExpire = 0;
        long finalExpire = 0;
        long maxAge = 0;
        long staleWhileRevalidate = 0;
        boolean hasCacheControl = false;
        boolean mustRevalidate = false;

        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        headerValue = headers.get("Cache-Control");
        if (headerValue != null) {
            hasCacheControl = true;
            // Tokens are trimmed, so "max-age=60, no-store" still finds no-store and returns null,
            // even after max-age was read.
            String[] tokens = headerValue.split(",");
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // 8 is the length of "max-age="; a value that is not a number is ignored
                        // and leaves maxAge at 0.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (Exception ignore) {
                    }
                } else if (token.startsWith("stale-while-revalidate=")) {
                    try {
                        staleWhileRevalidate = Long.parseLong(token.substring(23));
                    } catch (Exception ignored) {
                    }
                } else if (token.equals("must-revalidate") || token.equals("proxy-revalidate")) {
                    mustRevalidate = true;
                }
            }
        }

        headerValue = headers.get("Expires");
        if (headerValue != null) {
            serverExpires = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        headerValue = headers.get("Last-Modified");
        if (headerValue != null) {
            lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        serverEtag = headers.get("ETag");

        // Cache-Control takes precedence over an Expires header, even if both exist and Expires
        // is more restrictive.
        if (hasCacheControl) {
            // Example: max-age=60 with stale-while-revalidate=30 gives a softTtl of now+60,000 ms
            // and a ttl of now+90,000 ms; with must-revalidate both are now+60,000. A
            // Cache-Control header without max-age makes softTtl equal to now, so the entry is
            // stale at once.
            softExpire = now + maxAge * 1000;
            finalExpire = mustRevalidate
                    ? softExpire
                    : softExpire + staleWhileRevalidate * 1000;
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            // Default semantic for Expire header in HTTP specification is softExpire.
            softExpire = now + (serverExpires - serverDate);
            // Example: an Expires 300 s after Date gives softTtl and ttl of now+300,000 ms,
            // measured from the local clock. If neither header is usable, both stay 0 and the
            // entry is already expired when stored.
            finalExpire = softExpire;
        }
        // The entry also records the request parameters, replacing CustomEntry's empty default
        // with whatever getParams() returned.
        CustomEntry entry = new CustomEntry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = finalExpire;
        entry.serverDate = serverDate;
        entry.lastModified = lastModified;
        entry.responseHeaders = headers;
        entry.mRequestParams = requestParams;

        return entry;
    }

    /**
     * Cache entry subclass that adds the request parameters that were current when the response
     * was parsed.
     */
    public static class CustomEntry extends Cache.Entry{
        public Map<String, String> mRequestParams = Collections.emptyMap();
    }
    /**
     * Both flags default to true. When either is false, AgileExecutorDelivery runs the matching
     * listener on the thread that delivered the result instead of through its normal delivery.
     */
    @Override
    public boolean postResponseToUIThread() {
        return mResponseOnUIThread;
    }

    @Override
    public boolean postErrorToUIThread() {
        return mErrorOnUIThread;
    }

    public void enablePostResponseOnUIThread(boolean toUIThread) {
        mResponseOnUIThread = toUIThread;
    }

    public void enablePostErrorOnUIThread(boolean toUIThread) {
        mErrorOnUIThread = toUIThread;
    }
}
