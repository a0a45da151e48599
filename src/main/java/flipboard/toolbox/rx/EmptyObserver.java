package flipboard.toolbox.rx;

import rx.Observer;

/**
 * Useful for subscribing to an Observable and effectively ignoring the result and errors
 */
public class EmptyObserver<T> implements Observer<T> {
    @Override
    public void onCompleted() {
    }

    /**
     * Errors are dropped here on purpose, so a failing stream is never reported.
     */
    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onNext(T t) {
    }
}
