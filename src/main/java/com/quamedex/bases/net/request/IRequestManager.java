/*
 * Executes requests: it takes an option, runs each request it is given, and cancels those a filter
 * selects.
 */
package com.quamedex.bases.net.request;

/**
 * Request 的具体执行者
 */
public interface IRequestManager {
    void onConfig(RequestOption requestOption);

    void request(Request request);

    void cancel(Request.Filter filter);
}
