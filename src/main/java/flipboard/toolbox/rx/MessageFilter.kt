/*
 * Filter predicate that passes a bus message only when its message enum is one of the requested
 * values.
 */
package flipboard.toolbox.rx

import rx.functions.Func1

internal class MessageFilter(private val messages: Array<out Enum<*>>) : Func1<MessageBus.Message<*>, Boolean> {
    override fun call(busMessage: MessageBus.Message<*>): Boolean {
        return messages.contains(busMessage.message)
    }
}
