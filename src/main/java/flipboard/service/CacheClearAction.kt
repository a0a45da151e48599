/*
 * Ignores the emitted event and asks HappyUserManager to emit an update.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.util.HappyUserManager

internal object CacheClearAction : Action1<Any> {
    override fun call(event: Any) {
        HappyUserManager.emitUpdate()
    }
}
