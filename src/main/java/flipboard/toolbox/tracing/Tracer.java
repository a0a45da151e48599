/*
 * Callers pair each beginSection with one endSection, closing inner sections before outer ones.
 */
package flipboard.toolbox.tracing;

/**
 * Marks named sections of work, for profiling.
 */
public interface Tracer {

    void beginSection(String name);

    void endSection();
}
