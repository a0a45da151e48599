/*
 * Wraps a serialized publish subject, so emits from several threads arrive one at a time;
 * subscribers get only later events, buffered under backpressure.
 */
package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.SerializedSubject
import rx.subjects.PublishSubject

class EventSubject<T> {
    private val subject: SerializedSubject<T, T> = PublishSubject.create<T>().toSerialized()

    fun emit(value: T) {
        subject.onNext(value)
    }

    fun observe(): Observable<T> {
        return subject.onBackpressureBuffer()
    }
}
