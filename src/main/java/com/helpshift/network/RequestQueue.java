package com.helpshift.network;

import com.helpshift.network.request.HttpRequest;

/**
 * Priority is boxed, so callers may pass null.
 */
public interface RequestQueue {
    void setPriority(Integer priority);
    HttpRequest nextRequest();
    HttpRequest currentRequest();
}
