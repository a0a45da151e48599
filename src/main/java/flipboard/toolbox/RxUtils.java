/*
 * Small helpers for RxJava observables.
 */
package flipboard.toolbox;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * RxJava helpers.
 */
public final class RxUtils {

    private RxUtils() {
    }

    /**
     * The observable, run later on the main thread: when subscribed from the main thread, its
     * work waits until the current pass (e.g. a layout) is done.
     */
    public static <T> Observable<T> schedule(Observable<T> observable) {
        // subscribeOn moves the subscription, and the work it starts, onto the Android main-thread
        // scheduler.
        return observable.subscribeOn(AndroidSchedulers.mainThread());
    }
}
