/*
 * T has no Session bound here, unlike the real interface.
 */
package com.google.android.gms.cast.framework;

/** Stand-in for Google Cast's session callbacks. */
public interface SessionManagerListener<T> {
    void onSessionStarting(T session);
    void onSessionStarted(T session, String id);
    void onSessionStartFailed(T session, int error);
    void onSessionEnding(T session);
    void onSessionEnded(T session, int error);
    void onSessionResuming(T session, String id);
    void onSessionResumed(T session, boolean wasSuspended);
    void onSessionResumeFailed(T session, int error);
    void onSessionSuspended(T session, int reason);
}
