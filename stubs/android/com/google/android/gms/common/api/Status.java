/*
 * There is no getStatusCode, which the real Status has.
 */
package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status: code 0 is success. */
public class Status {
    final int code;
    public Status(int code) { this.code = code; }
    public boolean isSuccess() { return code == 0; }
}
