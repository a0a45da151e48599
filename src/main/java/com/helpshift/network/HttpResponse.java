/*
 * Status, body and headers of one response; headers start as an empty list and body is assigned
 * later.
 */
package com.helpshift.network;

import java.util.ArrayList;
import java.util.List;

public final class HttpResponse {
    StatusLine status;
    ResponseBody body;
    List<HttpHeader> headers;

    public HttpResponse(StatusLine status) {
        this.status = status;
        this.headers = new ArrayList<>(16);
    }
}
