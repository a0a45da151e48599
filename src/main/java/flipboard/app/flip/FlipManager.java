/*
 * Static hub for page-flip activity. It publishes flip lifecycle events through one shared event
 * subject, and any subscriber can observe them. It also keeps a global count of running animations
 * that never stays negative after a decrement. It pushes an enable flag down a view tree so that
 * only the page at each flip container's current index stays active. Each event takes a snapshot
 * of the container's current index and current view at the moment it is created.
 */
package flipboard.app.flip;

import android.view.View;
import android.view.ViewGroup;

import rx.Observable;

import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.rx.EventSubject;

import java.util.List;

public final class FlipManager {

    /**
     * Global counter shared by every caller: animationStarted adds one, animationsEnded subtracts
     * and floors at zero, and clearRunningAnimations resets it.
     */
    private static int runningAnimations;

    private final static EventSubject<FlipEvent> flipEvents = new EventSubject<FlipEvent>();

    public static Observable<FlipEvent> getFlipEvents() {
        return flipEvents.observe();
    }

    public static void notifyFlipStarted(FlipContainer pager, Direction direction) {
        flipEvents.emit(FlipEvent.create(pager, FlipEventType.FLIP_STARTED, direction));
    }

    public static void notifyFlipWillComplete(FlipContainer pager, Direction direction) {
        flipEvents.emit(FlipEvent.create(pager, FlipEventType.FLIP_WILL_COMPLETE, direction));
    }

    public static void notifyFlipFinished(FlipContainer pager, Direction direction) {
        flipEvents.emit(FlipEvent.create(pager, FlipEventType.FLIP_FINISHED, direction));
    }

    public static void notifyFlipsIdle(FlipContainer pager) {
        // Idle events carry no direction, so subscribers must handle a null direction for
        // FLIPS_IDLE.
        flipEvents.emit(FlipEvent.create(pager, FlipEventType.FLIPS_IDLE, null));
    }

    public enum FlipEventType {
        FLIP_STARTED, FLIP_FINISHED, FLIP_WILL_COMPLETE, FLIPS_IDLE, FLIP_NEXT_TO_LOAD_MORE
    }

    public final static class FlipEvent {
        public FlipContainer pager;
        public Direction direction;
        public FlipEventType type;
        public int pageIndex;
        public FlipPage pageView;

        private FlipEvent(FlipEventType type) {
            this.type = type;
        }

        /**
         * Reads the index and view from the pager when the event is built, so pager must be
         * non-null and the values reflect the state at emit time, not at delivery.
         */
        public static FlipEvent create(FlipContainer pager, FlipEventType type, Direction direction) {
            FlipEvent event = new FlipEvent(type);
            event.pager = pager;
            event.direction = direction;
            event.pageIndex = pager.getCurrentViewIndex();
            event.pageView = pager.getCurrentView();
            return event;
        }
    }

    public enum Direction {
        NEXT,
        PREVIOUS
    }

    public static void animationStarted() {
        ScreenUtil.logTrace("FlipboardManager:animationStarted");
        runningAnimations++;
    }

    public static void animationEnded() {
        ScreenUtil.logTrace("FlipboardManager:animationEnded");
        animationsEnded(1);
    }

    public static void animationsEnded(int numberOfAnimations) {
        ScreenUtil.logTrace("FlipboardManager:animationsEnded");
        runningAnimations -= numberOfAnimations;
        // Extra end calls cannot drive the count negative: with 1 running and animationsEnded(3),
        // the count goes to -2 and is then clamped to 0.
        runningAnimations = Math.max(runningAnimations, 0);
    }

    public static void clearRunningAnimations() {
        ScreenUtil.logTrace("FlipboardManager:clearRunningAnimations");
        runningAnimations = 0;
    }

    public static int getRunningAnimations() {
        ScreenUtil.logTrace("FlipboardManager:getRunningAnimations");
        return runningAnimations;
    }


    public static void propagateFlipEnabled(View view, boolean flipEnabled) {
        if (view instanceof Activatable) {
            // An Activatable may refuse or alter the change, and its returned value, not the
            // requested one, is what its descendants receive.
            flipEnabled = ((Activatable) view).setActive(flipEnabled);
        }
        if (view instanceof FlipContainer) {
            FlipContainer pager = (FlipContainer) view;
            // The offset starts at minus the current index so that it reaches zero exactly at the
            // current page. With current index 2, pages 0 to 3 get offsets -2, -1, 0 and 1, and
            // only page 2 keeps flipEnabled.
            int pageOffset = -pager.getCurrentViewIndex();
            List<FlipPage> flippableViews = pager.getFlippableViews();
            int count = flippableViews.size();
            for (int i = 0; i < count; i++) {
                propagateFlipEnabled(flippableViews.get(i), flipEnabled && pageOffset == 0);
                pageOffset++;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                propagateFlipEnabled(parent.getChildAt(i), flipEnabled);
            }
        }
    }
}
