package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.SerializedSubject
import rx.subjects.PublishSubject

class MessageBus<T : MessageBus.Message<out M>, M : Enum<*>> {
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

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
