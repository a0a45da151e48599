/*
 * Process-wide tracker that publishes activity start and stop events through one shared event
 * subject. It also keeps a started count that notifyStopped decrements, and a stopped event is
 * emitted only when that decrement reaches zero.
 */
package flipboard.toolbox

import android.app.Activity
import rx.Observable
import flipboard.toolbox.rx.EventSubject

object ActivityTracker {
    var startedCount = 0
    private val eventSubject = EventSubject<ActivityEvent>()

    fun notifyStarted(activity: Activity) {
        eventSubject.emit(ActivityEvent.ActivityStarted(activity))
    }

    @Synchronized
    fun notifyStopped(activity: Activity): Boolean {
        // Synchronized, so two concurrent stops cannot read the same count: 1 becomes 0, emits and
        // returns true, while 2 becomes 1 and returns false.
        startedCount--
        if (startedCount == 0) {
            eventSubject.emit(ActivityEvent.ActivityStopped(activity))
            return true
        }
        return false
    }

    @JvmStatic
    fun hasStartedActivity(): Boolean {
        return startedCount != 0
    }

    @JvmStatic
    fun observeEvents(): Observable<ActivityEvent> {
        return eventSubject.observe()
    }

    sealed class ActivityEvent(val activity: Activity) {
        class ActivityStarted(activity: Activity) : ActivityEvent(activity)
        class ActivityStopped(activity: Activity) : ActivityEvent(activity)
    }
}
