/*
 * Holds a reply's status and body as fixed values once built; the body is already text, not a
 * stream.
 */
package com.helpshift.network.response;

/**
 * The answer a transport gives for one request: the HTTP status and the body as text.
 */
public final class ApiResponse {
    public final int statusCode;
    public final String body;

    public ApiResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
