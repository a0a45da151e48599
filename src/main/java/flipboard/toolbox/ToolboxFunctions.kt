package flipboard.toolbox

import rx.Observable

/**
 * This value limited to the range [min, max]; min wins if the range is empty.
 */
fun Float.clamp(min: Float, max: Float): Float = Math.max(min, Math.min(max, this))

/**
 * A start position limited to [0, max], where max is the last start that keeps the content
 * inside its container. Content larger than the container starts at 0.
 */
fun constrainPosition(position: Int, max: Int): Int = Math.max(0, Math.min(position, max))

/**
 * Emits the elements in iteration order, then completes.
 */
fun <T> Iterable<T>.toObservable(): Observable<T> = Observable.from(this)
