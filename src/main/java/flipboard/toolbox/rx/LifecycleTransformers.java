/*
 * Static factories for RxLifecycle transformers that end a stream when its owner goes away: at the
 * DESTROY event from the given activity or fragment provider, or, for a view, when
 * RxLifecycleAndroid sees it detach. Apply the result with compose before subscribing so the
 * binding wraps the whole chain.
 */
package flipboard.toolbox.rx;

import android.view.View;

import rx.Observable;

public final class LifecycleTransformers {

    public static <T> Observable.Transformer<T, T> bindActivityLifecycle(ActivityLifecycleProvider provider) {

        return com.trello.rxlifecycle.RxLifecycle.bindUntilEvent(provider.lifecycleEvents(), com.trello.rxlifecycle.android.ActivityEvent.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindFragmentLifecycle(FragmentLifecycleProvider provider) {

        return com.trello.rxlifecycle.RxLifecycle.bindUntilEvent(provider.fragmentLifecycleEvents(), com.trello.rxlifecycle.android.FragmentEvent.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindView(View view) {

        return com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(view);
    }
}
