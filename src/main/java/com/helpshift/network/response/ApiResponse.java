package com.helpshift.network.response;

/**
 * The answer a transport gives for one request.
 */
public final class ApiResponse {
}
