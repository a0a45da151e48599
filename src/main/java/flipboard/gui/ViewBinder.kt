
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.app.R
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    lazyViewFinder(id) { thisRef, viewId -> thisRef.findViewById(viewId) }

fun <V : View> Activity.bindActivityView(id: Int): ReadOnlyProperty<Activity, V> =
    lazyViewFinder(id) { thisRef, viewId -> thisRef.findViewById(viewId) }

fun <V : View> RecyclerView.ViewHolder.bindHolderView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    lazyViewFinder(id) { thisRef, viewId -> thisRef.itemView.findViewById(viewId) }

/**
 * Both the null check and the cast run inside the delegate. A missing id throws with the id and
 * property name. The cast to V is unchecked, so a wrong view type surfaces as a ClassCastException
 * where the value is used.
 */
private fun <T, V : View> lazyViewFinder(id: Int, finder: (T, Int) -> View?): LazyDelegate<T, V> =
    LazyDelegate { thisRef, property ->
            @Suppress("UNCHECKED_CAST") val view = finder(thisRef, id) ?: failMissingView(id, property)
            view as V
    }

/** A factory to create a [Lazy] color binding from a [Context] given [id]. */
fun Context.colorOfContext(id: Int): Lazy<Int> =
    lazy { ContextCompat.getColor(this, id) }

/** A factory to create a [Lazy] color binding from a [View] given [id]. */
fun View.colorOfView(id: Int): Lazy<Int> =
    lazy { ContextCompat.getColor(context, id) }

/** A factory to create a [Lazy] dimension binding from a [View] given [id]. */
fun View.dimensionOfView(id: Int): Lazy<Int> =
    lazy { resources.getDimensionPixelSize(id) }

/** A factory to create a [Lazy] dimension binding from a [ViewHolder] given [id]. */
fun RecyclerView.ViewHolder.dimensionOfHolder(id: Int): Lazy<Int> =
    lazy { itemView.resources.getDimensionPixelSize(id) }

/** A factory to create a [Lazy] dimension binding from a [Context] given [id]. */
fun Context.dimensionOfContext(id: Int): Lazy<Int> =
    lazy { resources.getDimensionPixelSize(id) }

/** A factory to create a [Lazy] string binding from a [View] given [id]. */
fun View.stringOfView(id: Int): Lazy<String> =
        lazy { resources.getString(id) }

/** A factory to create a [Lazy] string binding from a [ViewHolder] given [id]. */
fun RecyclerView.ViewHolder.stringOfHolder(id: Int): Lazy<String> =
        lazy { itemView.resources.getString(id) }

/** A factory to create a [Lazy] string binding from a [Context] given [id]. */
fun Context.stringOfContext(id: Int): Lazy<String> =
        lazy { getString(id) }

/**
 * Returning Nothing lets this sit on the right of `?:` so the caller's result stays non-null.
 */
fun failMissingView(id: Int, property: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${property.name}' not found.")

/**
 * Reads the action bar height from [resources].
 */
class ActionBarHeightProvider(val resources: Resources) : () -> Int {

    // Pixel size is rounded from the dimension, and the resource is read on every call.
    override fun invoke(): Int =
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
}

/**
 * Reads the maximum length of a user's full name from [context].
 */
class AvatarChooserInit(val context: Context) : () -> Int {

    override fun invoke(): Int =
            context.resources.getInteger(R.integer.user_full_name_max_length)
}

/**
 * Looks up every view in [ids] with [finder], failing on the first one that is missing.
 */
class ViewIdLookup<T>(val ids: IntArray, val finder: (T, Int) -> View?) : (T, KProperty<*>) -> List<View> {

    /**
     * Views come back in the order of ids. The first missing id throws, so no partial list is
     * returned. An empty ids gives an empty list.
     */
    override fun invoke(thisRef: T, property: KProperty<*>): List<View> {
        val views = ArrayList<View>(ids.size)

        for (id in ids) {
            val view = finder(thisRef, id) ?: failMissingView(id, property)
            views.add(view)
        }

        return views
    }
}
