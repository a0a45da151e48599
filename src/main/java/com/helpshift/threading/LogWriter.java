package com.helpshift.threading;

/**
 * Writer of queued events to the log.
 */
public final class LogWriter {
}
