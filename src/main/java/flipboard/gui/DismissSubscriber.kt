package flipboard.gui

import flipboard.toolbox.ActivityTracker
import flipboard.util.getActivity
import rx.functions.Action1

/**
 * Subscription helper that dismisses the popoverWindow when the containing activity has stopped
 */
class DismissSubscriber<T>(private val popover: PopoverWindow) : Action1<ActivityTracker.ActivityEvent> {

    /**
     * Dismissal is skipped when the activity is finishing, presumably because the window goes away
     * along with it.
     */
    override fun call(o: ActivityTracker.ActivityEvent?) {
        if (o is ActivityTracker.ActivityEvent.ActivityStopped && !popover.layout.getActivity().isFinishing) {
            popover.dismiss()
        }
    }
}
