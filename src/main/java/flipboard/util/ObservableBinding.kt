/*
 * Extension helpers bind an RxJava observable to the lifecycle of an activity, view or fragment by
 * composing the matching LifecycleTransformers transformer. The file also provides Java-facing
 * forms for activities and views that take the observable as the first argument.
 */
package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.LifecycleFragment
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.rx.LifecycleTransformers
import rx.Observable

fun View.getActivity(): FlipboardActivity {
    // Throws ClassCastException when the view's unwrapped context is not a FlipboardActivity.
    return ScreenUtil.unwrapContext(context) as FlipboardActivity
}

fun <T> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> {
    return compose(LifecycleTransformers.bindActivityLifecycle(bindable))
}

fun <T> Observable<T>.bindToView(bindable: View): Observable<T> {
    return compose(LifecycleTransformers.bindView(bindable))
}

fun <T> Observable<T>.bindToHost(bindable: LifecycleFragment): Observable<T> {
    return compose(LifecycleTransformers.bindFragmentLifecycle(bindable))
}

/*
 * The same bindings called with the observable as the first argument.
 */
@JvmName("bindObservableToActivity")
fun <T> bindToActivity(observable: Observable<T>, bindable: FlipboardActivity): Observable<T> = observable.bindToActivity(bindable)

@JvmName("bindObservableToView")
fun <T> bindToView(observable: Observable<T>, bindable: View): Observable<T> = observable.bindToView(bindable)
