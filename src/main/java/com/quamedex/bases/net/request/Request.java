/*
 * Describes one HTTP request (URL, method, params or body, parser, callback and options) for an
 * IRequestManager to run. The executor reads it through the accessors. body() and
 * bodyContentType() choose between a body provider and form-encoded params, and parser() falls
 * back to a parser that decodes the response as a String. Cancellation is a volatile flag that the
 * executing side can poll from another thread.
 */
package com.quamedex.bases.net.request;

import com.quamedex.bases.net.impl.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 一次网络请求的描述，由 Builder 创建，交给 IRequestManager 执行
 */
public class Request {
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Holds no state, so this one instance serves every request that sets no parser of its own.
     */
    private static final IParser DEFAULT_PARSER = new StringParser();

    /**
     * Package-private, so code in this package sets these directly; the method starts as GET and
     * callbacks default to the main thread.
     */
    Map<String, Object> mParam;
    String[] mExcludeCacheKeys;
    CacheMode mCacheMode;
    String mUrl;
    String mRequestMethod = "GET";
    Object mTag;
    IRequestBodyProvider mBodyProvider;
    Class<?> mClazz;
    RequestOption mRequestOption;
    RequestCallback mRequestCallback;
    boolean mCallbackOnMainThread = true;
    IParser mParser;

    private IRequestManager mRequestManager;
    /**
     * Volatile, so a cancel made on one thread is seen by isCanceled() on another.
     */
    private volatile boolean mCanceled;

    void requestManager(IRequestManager requestManager) {
        mRequestManager = requestManager;
    }

    /**
     * 只标记取消，不通知 IRequestManager
     */
    void justCancelSelf() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public String url() {
        return mUrl;
    }

    public String requestMethod() {
        return mRequestMethod;
    }

    public Object tag() {
        return mTag;
    }

    public RequestOption requestOption() {
        return mRequestOption;
    }

    public IRequestBodyProvider bodyProvider() {
        return mBodyProvider;
    }

    public Class<?> clazz() {
        return mClazz;
    }

    public RequestCallback callback() {
        return mRequestCallback;
    }

    public boolean isCallbackOnMainThread() {
        return mCallbackOnMainThread;
    }

    public IParser parser() {
        // A null parser means the shared String parser.
        return mParser == null ? DEFAULT_PARSER : mParser;
    }

    /**
     * The body provider wins; otherwise the params are sent form-encoded. Null when there is neither.
     */
    public byte[] body() {
        if (mBodyProvider != null) {
            return mBodyProvider.body();
        }
        if (mParam == null || mParam.isEmpty()) {
            return null;
        }
        // Example: params {q: "a b", n: null} give q=a+b&n=null, since URLEncoder turns a space
        // into + and String.valueOf(null) is "null"; pair order follows the map's iteration order.
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : mParam.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), DEFAULT_CHARSET)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), DEFAULT_CHARSET));
            }
            return sb.toString().getBytes(DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Must agree with body(): the provider's own type when one is set, otherwise the form type
     * matching the encoded params.
     */
    public String bodyContentType() {
        if (mBodyProvider != null) {
            return mBodyProvider.contentType();
        }
        return "application/x-www-form-urlencoded; charset=" + DEFAULT_CHARSET;
    }

    @Override
    public String toString() {
        return mRequestMethod + " " + mUrl + " tag = " + mTag;
    }

    /**
     * Supplies a plain Request from makeRequest().
     */
    public static class Builder extends BaseBuilder {
        @Override
        protected Request makeRequest() {
            return new Request();
        }
    }

    /**
     * 用于按条件取消请求
     */
    public interface Filter {
        /**
         * Returns true for each request that should be cancelled.
         */
        boolean apply(Request request);
    }

    /**
     * 默认解析：按响应头 Content-Type 的 charset（缺省 UTF-8）转成 String
     */
    private static class StringParser implements IParser {
        @Override
        public Object parse(Request request, byte[] data, List<Header> headers, Class<?> clazz) {
            if (data == null) {
                return null;
            }
            // Starts from UTF-8 and takes the charset parameter of any Content-Type header, with
            // the name matched case-insensitively; with several, the last wins. Example:
            // "text/html; charset=GBK" splits into "text/html" and " charset=GBK", and the trimmed
            // second part yields GBK.
            String charset = DEFAULT_CHARSET;
            for (Header header : headers) {
                if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    for (String part : header.getValue().split(";")) {
                        String[] pair = part.trim().split("=");
                        if (pair.length == 2 && "charset".equalsIgnoreCase(pair[0])) {
                            charset = pair[1];
                        }
                    }
                }
            }
            try {
                return new String(data, charset);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name falls back to the platform default charset.
                return new String(data);
            }
        }
    }
}
