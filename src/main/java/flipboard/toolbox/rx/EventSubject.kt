package flipboard.toolbox.rx

import e.Observable
import e.i.SerializedSubject
import e.i.b_2

class EventSubject<T> {
    /**
     * Serialized so emit may be called from any thread.
     */
    private val subject: SerializedSubject<T, T> = b_2.k<T>().l()

    fun emit(value: T) {
        subject.onNext(value)
    }

    fun observe(): Observable<T> {
        // Buffers events for slow subscribers instead of failing on backpressure.
        return subject.onBackpressureBuffer()
    }
}
