// Stand-in for the help-centre SDK's SupportException (the SDK is not served by any registry),
// written from its callers: a support call refused before it is sent.
package com.helpshift.exceptions;

public class SupportException extends Exception {
    public SupportException(String message) {
        super(message);
    }
}
