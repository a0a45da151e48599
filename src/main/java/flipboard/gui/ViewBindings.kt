/*
 * Top-level extension and plain functions that return view delegates and lazy resource values.
 * Every single-view delegate goes through findOnFirstRead, which takes a finder lambda that says
 * where to search for a given owner. The owner given to the finder is the object the property is
 * read on. Resources use Kotlin lazy, which is synchronized by default, so each value is read once
 * even across threads.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/*
 * Property delegates that look a child view or a resource up on first read and keep it. A view
 * id that is not found throws with the id and the property's name; a view of the wrong type
 * surfaces as a ClassCastException where it is read.
 */

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
        findOnFirstRead(id) { activity, viewId -> activity.findViewById(viewId) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        findOnFirstRead(id) { holder, viewId -> holder.itemView.findViewById(viewId) }

/** Finds the view under [view], whatever object holds the property. */
fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> =
        findOnFirstRead(id) { _, viewId -> view.findViewById(viewId) }

/** Finds the view under [view], whatever object holds the property. */
fun <V : View> bind(view: View, id: Int): ReadOnlyProperty<Any?, V> = bindView(view, id)

/**
 * The JVM name avoids a clash with bind(view, id) above, because both would otherwise compile to
 * bind(View, int). Here the owner is the view itself.
 */
@JvmName("bindInView")
fun <V : View> View.bind(id: Int): ReadOnlyProperty<View, V> =
        findOnFirstRead(id) { view, viewId -> view.findViewById(viewId) }

/**
 * Gives the same delegate as Activity.bindView.
 */
@JvmName("bindInActivity")
fun <V : View> Activity.bind(id: Int): ReadOnlyProperty<Activity, V> = bindView(id)

/** The views in the order of [ids]; the first id not found throws. */
fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> =
        LazyDelegate { holder, property ->
            ids.map { id ->
                @Suppress("UNCHECKED_CAST")
                (holder.itemView.findViewById<View>(id) ?: viewNotFound(id, property)) as V
            }
        }

/**
 * Both colour helpers go through ContextCompat, which resolves against the theme where the
 * platform supports it.
 */
fun Context.bindColor(id: Int): Lazy<Int> = lazy { ContextCompat.getColor(this, id) }

fun View.bindColor(id: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, id) }

/** A dimension in whole pixels. */
fun View.bindDimen(id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

/** A dimension in whole pixels. */
fun RecyclerView.ViewHolder.bindDimen(id: Int): Lazy<Int> = lazy { itemView.resources.getDimensionPixelSize(id) }

/** A dimension in whole pixels. */
fun View.bindDimension(id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

/** A dimension of [view]'s resources in whole pixels. */
fun dimen(view: View, id: Int): Lazy<Int> = lazy { view.resources.getDimensionPixelSize(id) }

/** A dimension in whole pixels. */
fun Context.lazyDimen(id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

fun Context.bindString(id: Int): Lazy<String> = lazy { getString(id) }

fun View.bindString(id: Int): Lazy<String> = lazy { resources.getString(id) }

fun RecyclerView.ViewHolder.bindString(id: Int): Lazy<String> = lazy { itemView.resources.getString(id) }

/**
 * Generic over the owner type T, so one implementation serves activities, holders, views and
 * owner-free bindings; the finder decides where to look from the owner passed in on read.
 */
private fun <T, V : View> findOnFirstRead(id: Int, finder: (T, Int) -> View?): ReadOnlyProperty<T, V> =
        LazyDelegate { thisRef, property ->
            @Suppress("UNCHECKED_CAST")
            (finder(thisRef, id) ?: viewNotFound(id, property)) as V
        }

/**
 * Returns Nothing, so it can sit on the right of an elvis operator and the compiler knows the
 * result is non-null.
 */
private fun viewNotFound(id: Int, property: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${property.name}' not found.")
