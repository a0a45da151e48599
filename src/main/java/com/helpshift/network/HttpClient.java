/*
 * Contract for executing one HttpRequest and returning the raw HttpResponse, failing with
 * HelpshiftException or IOException.
 */
package com.helpshift.network;

import java.io.IOException;

import com.helpshift.exception.HelpshiftException;
import com.helpshift.network.request.HttpRequest;

public interface HttpClient {
    HttpResponse execute(HttpRequest request) throws HelpshiftException, IOException;
}
