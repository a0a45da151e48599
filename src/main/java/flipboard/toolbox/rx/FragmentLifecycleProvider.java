/*
 * Supplies a stream of fragment lifecycle events that bindFragmentLifecycle watches for DESTROY.
 */
package flipboard.toolbox.rx;

import rx.Observable;

public interface FragmentLifecycleProvider {

    Observable<com.trello.rxlifecycle.android.FragmentEvent> fragmentLifecycleEvents();
}
