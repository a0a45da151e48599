/*
 * Groups view and resource delegates in one object. Every view delegate goes through find, which
 * throws IllegalStateException naming the id and the property when the id is missing. The cast to
 * V is unchecked, so a wrong view type fails only where the value is used. The colour, dimension
 * and string helpers return lazy values that read the resource on first access.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that take the view, holder or context to read from as an argument.
 * `by ViewBinder<T>(id)` finds the view under the view that holds the property. Views and
 * resources are looked up on first read and kept.
 */
object ViewBinder {

    /**
     * The property's owner is the view that is searched, so this works only for properties
     * declared in a View subclass.
     */
    operator fun <V : View> invoke(id: Int): ReadOnlyProperty<View, V> =
            LazyDelegate { view, property -> find(view, id, property) }

    /**
     * An alias for bindView(view, id).
     */
    fun <V : View> bind(view: View, id: Int): ReadOnlyProperty<Any?, V> = bindView(view, id)

    fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> =
            LazyDelegate { _, property -> find(view, id, property) }

    /**
     * Searches holder.itemView, whichever object owns the property.
     */
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> =
            LazyDelegate { _, property -> find(holder.itemView, id, property) }

    /**
     * The JVM name avoids a clash with the holder overload above, because both would otherwise
     * compile to bindView(ViewHolder, int).
     */
    @JvmName("bindHolderView")
    fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
            LazyDelegate { holder, property -> find(holder.itemView, id, property) }

    fun bindColor(view: View, id: Int): Lazy<Int> = lazy { ContextCompat.getColor(view.context, id) }

    fun bindColor(context: Context, id: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, id) }

    /** A dimension in whole pixels. */
    fun bindDimen(view: View, id: Int): Lazy<Int> = lazy { view.resources.getDimensionPixelSize(id) }

    /** A dimension in whole pixels. */
    fun bindDimen(context: Context, id: Int): Lazy<Int> = lazy { context.resources.getDimensionPixelSize(id) }

    /** A dimension in whole pixels. */
    fun bindDimension(context: Context, id: Int): Lazy<Int> = lazy { context.resources.getDimensionPixelSize(id) }

    fun bindString(view: View, id: Int): Lazy<String> = lazy { view.resources.getString(id) }

    fun bindString(context: Context, id: Int): Lazy<String> = lazy { context.getString(id) }

    /**
     * Same as bindString(view, id).
     */
    fun bindStringFromView(view: View, id: Int): Lazy<String> = lazy { view.resources.getString(id) }

    /**
     * findViewById checks the parent itself as well as its descendants.
     */
    private fun <V : View> find(parent: View, id: Int, property: KProperty<*>): V {
        @Suppress("UNCHECKED_CAST")
        return (parent.findViewById<View>(id)
                ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")) as V
    }
}
