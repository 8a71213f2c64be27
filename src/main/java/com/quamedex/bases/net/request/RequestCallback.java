/*
 * Receives a request's outcome: the parsed result on success, or the exception that stopped it.
 */
package com.quamedex.bases.net.request;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onError(Exception exception);
}
