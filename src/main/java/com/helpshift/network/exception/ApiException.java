/*
 * Checked, so callers must handle a failed call; it wraps the underlying cause.
 */
package com.helpshift.network.exception;

/**
 * The one failure a transport reports; the cause carries the underlying error.
 */
public class ApiException extends Exception {
    public ApiException(Throwable cause) {
        super(cause);
    }
}
