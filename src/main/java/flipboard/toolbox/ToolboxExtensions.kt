package flipboard.toolbox

import android.content.Intent
import android.graphics.Matrix
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * A null receiver yields false rather than throwing.
 */
fun <T> Collection<T>?.isNotNullOrEmpty() = this != null && this.isNotEmpty()

/**
 * A null receiver never contains anything, so the result is false.
 */
fun CharSequence?.containsText(other: CharSequence, ignoreCase: Boolean) = this != null && this.contains(other, ignoreCase)

fun TextView.setTextOrHide(text: CharSequence?) {
    // Blank text such as spaces counts as absent, and the view is hidden instead of showing empty
    // space.
    if (text != null && text.isNotBlank()) {
        setText(text)
        visibility = View.VISIBLE
    } else {
        // On hide the old text is left in place; only visibility changes.
        visibility = View.GONE
    }
}

fun ImageView.applyMatrix(matrix: Matrix): Boolean {
    return ScreenUtil.applyMatrix(this, matrix)
}

/**
 * Reads then removes, so a second call for the same key returns null.
 */
fun Intent.getAndRemoveStringExtra(key: String): String? {
    val value = getStringExtra(key)
    removeExtra(key)
    return value
}

fun <T> Observable<T>.subscribeOnIo(): Observable<T> {
    return subscribeOn(Schedulers.io())
}

/** The same as [subscribeOnIo], for callers that pass the observable in. */
@JvmName("subscribeOnIoOf")
fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> {
    return subscribeOn(Schedulers.computation())
}

fun <T> Observable<T>.observeOnMainThread(): Observable<T> {
    return observeOn(AndroidSchedulers.mainThread())
}

/** The same as [observeOnMainThread], for callers that pass the observable in. */
@JvmName("observeOnMainThreadOf")
fun <T> observeOnMainThread(observable: Observable<T>): Observable<T> = observable.observeOnMainThread()

fun <T> Observable<T>.observeOnComputation(): Observable<T> {
    return observeOn(Schedulers.computation())
}

/**
 * False if either side is null; otherwise true only when neither string, after the trim()
 * transform, appears in the other, ignoring case.
 */
fun String?.neitherContainsOther(other: String?): Boolean {
    return this != null && other != null && !other.contains(this.trim(), true) &&
            !this.contains(other.trim(), true)
}

/**
 * The emitter lambda runs once per subscription, through EmitterAction.
 */
fun <T> createObservable(backpressure: Emitter.BackpressureMode, emitter: (Emitter<T>) -> Unit): Observable<T> {
    return Observable.create(EmitterAction<T>(emitter), backpressure)
}

/*
 * The same helpers called with the receiver as the first argument.
 */
@JvmName("setTextOrHideOf")
fun setTextOrHide(view: TextView, text: CharSequence?) = view.setTextOrHide(text)

@JvmName("isNotNullOrEmptyOf")
fun <T> isNotNullOrEmpty(collection: Collection<T>?) = collection.isNotNullOrEmpty()

@JvmName("containsTextOf")
fun containsText(text: CharSequence?, other: CharSequence, ignoreCase: Boolean) = text.containsText(other, ignoreCase)

@JvmName("neitherContainsOtherOf")
fun neitherContainsOther(first: String?, second: String?) = first.neitherContainsOther(second)

