package com.helpshift.network;

import java.io.IOException;
import java.io.InputStream;

public final class ResponseBody {
    InputStream stream;
    long length;
    String encoding;
    String contentType;

    /**
     * Does nothing when the stream is null, as when there is no error stream.
     */
    public final void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }
}
