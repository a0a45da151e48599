/*
 * Holds one process-wide tracer, created eagerly as a DefaultTracer.
 */
package flipboard.app;

import flipboard.toolbox.tracing.DefaultTracer;
import flipboard.toolbox.tracing.Tracer;

public final class AppHolder {
    public static final Tracer sharedInstance = new DefaultTracer();
}
