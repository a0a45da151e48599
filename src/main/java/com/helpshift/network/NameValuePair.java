package com.helpshift.network;

/**
 * A plain mutable pair; both fields are public and may be null.
 */
public final class NameValuePair {
    public String name;
    public String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
