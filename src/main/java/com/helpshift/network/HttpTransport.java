/*
 * Contract for sending an HttpRequest and getting an ApiResponse, reporting failures as
 * ApiException.
 */
package com.helpshift.network;

import com.helpshift.network.exception.ApiException;
import com.helpshift.network.request.HttpRequest;
import com.helpshift.network.response.ApiResponse;

public interface HttpTransport {
    ApiResponse send(HttpRequest request) throws ApiException;
}
