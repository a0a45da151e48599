/*
 * Lets a source notify its Observers. Each Notifier keeps a copy-on-write list of observers and
 * passes them its source with every event.
 */
package flipboard.toolbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sources of {@link Observer} events.
 */
public final class Observables {

    private Observables() {
    }

    /**
     * Tells its observers about the events of one source. Observers may be added and removed
     * while it notifies, from any thread.
     */
    public static class Notifier<T, E, V> {

        private final T source;
        /**
         * The copy-on-write list gives each notification pass a snapshot of the observers. An
         * observer added during a pass gets only later events; one removed during a pass still
         * gets the current event.
         */
        private final List<Observer<T, E, V>> observers = new CopyOnWriteArrayList<>();

        public Notifier(T source) {
            this.source = source;
        }

        public void addObserver(Observer<T, E, V> observer) {
            // Repeated adds are ignored, so an observer registered twice still receives each event
            // only once.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void removeObserver(Observer<T, E, V> observer) {
            observers.remove(observer);
        }

        public void removeAllObservers() {
            observers.clear();
        }

        public int observerCount() {
            return observers.size();
        }

        public void notifyObservers(E event, V value) {
            // Observers run on the caller's thread in the order they were added; an exception
            // thrown by one stops the pass.
            for (Observer<T, E, V> observer : observers) {
                observer.onEvent(source, event, value);
            }
        }
    }
}
