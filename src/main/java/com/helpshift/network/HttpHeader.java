/*
 * Name and value of one response header, kept in package-visible fields.
 */
package com.helpshift.network;

public final class HttpHeader {
    String name;
    String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
