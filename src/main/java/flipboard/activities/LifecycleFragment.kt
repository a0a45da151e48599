/*
 * Serves as a base fragment that republishes each lifecycle callback as an Rx event through a
 * BehaviorSubject, so subscribers can tie their work to the fragment's lifecycle. Creation-side
 * events are emitted after the super call, and teardown events are emitted before it, so
 * subscribers see setup only once it is done and see teardown before it runs. The class also tags
 * outgoing activity intents, routes toolbar menu clicks to onOptionsItemSelected, and offers
 * property delegates that read fragment arguments.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.rx.FragmentLifecycleProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Base fragment whose lifecycle methods emit observable events that can be monitored by
 * other classes, allowing for lifecycle-specific subscription behavior.
 */
open class LifecycleFragment : Fragment(), FragmentLifecycleProvider {

    /**
     * BehaviorSubject replays the latest event to each new subscriber, so a late subscriber still
     * learns the current lifecycle state.
     */
    private val lifecycleSubject: rx.subjects.BehaviorSubject<com.trello.rxlifecycle.android.FragmentEvent> = rx.subjects.BehaviorSubject.create()
    /**
     * Holds true from onDetach until the next onAttach, and only this class can change it.
     */
    var detached = false
    private set

    /**
     * Provides an observable of fragment lifecycle events.
     */
    override fun fragmentLifecycleEvents() = lifecycleSubject.asObservable().onBackpressureBuffer()

    override fun startActivity(intent: Intent) {
        // The extra is added only when it is absent, so any value the caller already set is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }

        super.startActivity(intent)
    }

    public override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }

        super.startActivityForResult(intent, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.CREATE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.CREATE_VIEW)

        if (hasOptionsMenu()) {
            // Prefers a toolbar inside this fragment's own layout and falls back to the host
            // activity's toolbar; if neither exists, no listener is attached.
            val toolbar = view.findViewById<FLToolbar>(R.id.toolbar) ?: hostActivity.toolbar
            toolbar?.addMenuItemClickListener(MenuClickListener())
        }
    }

    /**
     * Implements both the support and the framework toolbar listener interfaces, so one listener
     * works with either kind of toolbar.
     */
    private inner class MenuClickListener : Toolbar.OnMenuItemClickListener, android.widget.Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            return onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.DESTROY)
        super.onDestroy()
        // Tracker shutdown runs only after the framework's onDestroy has finished.
        FlipboardApplication.shutdownTracker()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.ATTACH)
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(com.trello.rxlifecycle.android.FragmentEvent.DETACH)
        super.onDetach()
    }

    /**
     * Reads a string argument under the given key or, when no key is given, under the property
     * name, so "val title by StringArgument()" reads the "title" argument; it throws if the
     * arguments or the value are missing.
     */
    class StringArgument(private val key: String? = null) : ReadOnlyProperty<Fragment, String> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String {
            return thisRef.arguments!!.getString(this.key ?: property.name)!!
        }
    }

    /**
     * Uses the same lookup for booleans, but a missing key yields false because Bundle.getBoolean
     * defaults to false; missing arguments still throw.
     */
    class BooleanArgument(private val key: String? = null) : ReadOnlyProperty<Fragment, Boolean> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean {
            return thisRef.arguments!!.getBoolean(this.key ?: property.name)
        }
    }

    /**
     * The unchecked cast throws if the fragment is detached or is hosted by an activity that is
     * not a FlipboardActivity.
     */
    val hostActivity: FlipboardActivity
        get() = activity as FlipboardActivity

}
