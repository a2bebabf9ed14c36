package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult (a device service): a result that arrives later
 * and is handed to the callback set here.
 */
public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
