/*
 * A checked exception with a message and no cause, so callers must handle it.
 */
package com.helpshift.exception;

/**
 * Thrown when a request is refused before any network I/O, e.g. while install data is missing.
 */
public class HelpshiftException extends Exception {
    public HelpshiftException(String message) {
        super(message);
    }
}
