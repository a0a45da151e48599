/*
 * Implements Tracer on the platform's android.os.Trace, so each begin and end pair becomes a
 * section in a system trace.
 */
package flipboard.toolbox.tracing;

import android.os.Trace;

/**
 * Marks sections in the system trace; sections nest and end on the thread that began them.
 */
public class DefaultTracer implements Tracer {

    @Override
    public void beginSection(String name) {
        Trace.beginSection(name);
    }

    @Override
    public void endSection() {
        Trace.endSection();
    }
}
