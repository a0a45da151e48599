/*
 * Supplies a stream of activity lifecycle events that bindActivityLifecycle watches for DESTROY.
 */
package flipboard.toolbox.rx;

import rx.Observable;

public interface ActivityLifecycleProvider {

    Observable<com.trello.rxlifecycle.android.ActivityEvent> lifecycleEvents();
}
