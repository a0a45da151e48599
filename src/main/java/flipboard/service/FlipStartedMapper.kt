/*
 * Maps a FlipManager.FlipEvent to a Boolean that is true only for FLIP_STARTED. Other event types
 * give false, and any input that is not a FlipEvent throws on the cast.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.app.flip.FlipManager

internal object FlipStartedMapper : Func1<Any, Any> {
    override fun call(event: Any): Any = (event as FlipManager.FlipEvent).type == FlipManager.FlipEventType.FLIP_STARTED
}
