/*
 * Holds the current session id and timestamp in static fields shared across the whole process.
 */
package flipboard.usage;

public final class SessionState {
    public static String sessionId;
    public static long timestamp;
}
