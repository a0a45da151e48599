package com.helpshift.network;

public final class StatusLine {
    int statusCode;
    String reasonPhrase;

    /**
     * The reason phrase may be null when the server sends none.
     */
    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }
}
