/*
 * Static wrappers over RxLifecycle's Android transformers, so Java and Kotlin callers can bind a
 * stream to a view's attachment or an activity's lifecycle in one call. bind and lifecycleOf both
 * need the activity to be an RxActivity that exposes its lifecycle events.
 */
package flipboard.util

import android.view.View
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.rx.RxActivity
import rx.Observable

/**
 * Binds streams to what shows their results, so they end (unsubscribe) when it goes away.
 */
object RxBindings {

    /** The stream, ending when the view is detached from its window. */
    @JvmStatic
    fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> {
        return observable.compose(RxLifecycleAndroid.bindView<T>(view))
    }

    /** The lifecycle of the activity showing the view, which must be an [RxActivity]. */
    @JvmStatic
    fun lifecycleOf(view: View): Observable<ActivityEvent> {
        // The cast fails with an exception when the activity found for the view's context is not
        // an RxActivity.
        return (ScreenUtil.findActivity(view.context) as RxActivity).lifecycle()
    }

    /**
     * The stream, ending at the lifecycle event that matches the one it was bound in (e.g. bound
     * while resumed, it ends at pause; bound at create, at destroy).
     */
    @JvmStatic
    fun <T> bindToLifecycle(observable: Observable<T>, lifecycle: Observable<ActivityEvent>): Observable<T> {
        return observable.compose(RxLifecycleAndroid.bindActivity<T>(lifecycle))
    }

    /** The stream, bound to the activity's lifecycle as by [bindToLifecycle]. */
    @JvmStatic
    fun <T> bind(observable: Observable<T>, activity: RxActivity): Observable<T> {
        return bindToLifecycle(observable, activity.lifecycle())
    }
}
