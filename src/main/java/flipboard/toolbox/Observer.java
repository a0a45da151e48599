/*
 * Receives events from a Notifier.
 */
package flipboard.toolbox;

/**
 * Listens to events of a source: the source, what happened, and a value that goes with it.
 */
public interface Observer<T, E, V> {

    void onEvent(T source, E event, V value);
}
