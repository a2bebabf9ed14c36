package com.lorredex.push;

/**
 * Result of an asynchronous call: onSuccess with its value, or onFailure with the cause.
 */
public interface Callback<T> {

    void onSuccess(T value);

    /**
     * UnsubscribeTask calls this from its background thread, so implementations cannot assume the
     * main thread.
     */
    void onFailure(Throwable t);
}
