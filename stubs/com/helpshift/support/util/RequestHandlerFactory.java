// Stand-in for the help-centre SDK's RequestHandlerFactory (the SDK is not served by any
// registry), written from SupportStatusTracker: the HTTP request a SupportRequest stands for.
package com.helpshift.support.util;

import android.content.Context;

import com.helpshift.network.request.HttpRequest;

public final class RequestHandlerFactory {
    public static HttpRequest create(Context context, SupportRequest request) {
        return new HttpRequest(request.method, request.path, request.params);
    }
}
