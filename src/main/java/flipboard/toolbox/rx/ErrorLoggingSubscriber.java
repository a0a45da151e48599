/*
 * Subscriber that drops every value and completion, and prints an error's stack trace only while
 * ScreenUtil.debugEnabled is true, so errors never propagate past it.
 */
package flipboard.toolbox.rx;

import rx.Subscriber;

import flipboard.toolbox.ScreenUtil;

public class ErrorLoggingSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {

        if (ScreenUtil.debugEnabled) {

            e.printStackTrace();
        }
    }
}
