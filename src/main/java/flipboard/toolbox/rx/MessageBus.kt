package flipboard.toolbox.rx

import e.Observable
import e.i.SerializedSubject
import e.i.b_2

class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>> {
    private val subject: SerializedSubject<T, T> = b_2.k<T>().l()

    fun post(message: T) {
        this.subject.onNext(message)
    }

    fun observe(): Observable<T> {
        return this.subject.onBackpressureBuffer()
    }

    /**
     * With no messages given, nothing passes the filter.
     */
    fun observeMessages(vararg messages: M): Observable<T> {
        return observe().filter(MessageFilter(messages))
    }

    /**
     * The Message
     * @property M Enum types that identify different types of messages.
     * @property message The type of the message (used for filtering, see [MessageFilter]).
     */
    abstract class Message<M : Enum<*>>(val message: M)
}
