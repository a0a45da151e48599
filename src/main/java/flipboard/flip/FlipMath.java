/*
 * Provides the angle range of a page turn and a clamp for keeping values in a range.
 */
package flipboard.flip;

/**
 * Angles of a turning page. A page turns from 0 (lying flat where it started) to
 * {@link #MAX_ANGLE} (turned over onto the other half of the view).
 */
public final class FlipMath {

    /** A fully turned page, in radians. */
    public static final float MAX_ANGLE = (float) Math.PI;

    private FlipMath() {
    }

    /**
     * For example, clamp(4f, 0f, MAX_ANGLE) returns MAX_ANGLE, about 3.14, and clamp(-1f, 0f,
     * MAX_ANGLE) returns 0.
     */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }
}
