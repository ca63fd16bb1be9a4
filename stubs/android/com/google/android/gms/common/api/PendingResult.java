/*
 * This class is concrete and adds deliver; the real PendingResult is abstract and also offers
 * await and cancel.
 */
package com.google.android.gms.common.api;

/** Stand-in for Google Play services' PendingResult: hands the result to the callback once both are there. */
public class PendingResult<R extends Result> {
    R result;
    ResultCallback<? super R> callback;
    public void setResultCallback(ResultCallback<? super R> callback) { this.callback = callback; if (result != null) callback.onResult(result); }
    public void deliver(R result) { this.result = result; if (callback != null) callback.onResult(result); }
}
