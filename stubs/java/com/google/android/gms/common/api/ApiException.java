// Stand-in for Google Play services' ApiException (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

/**
 * A failed Google API call, with its status code.
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
