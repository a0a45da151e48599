/*
 * Runs a bottom-sheet flow that creates either a board built from chosen sources or a magazine,
 * and hands the new id back to the screen that started it. The current Mode picks which
 * ViewFlipper child is visible, remembers the mode to return to, and owns the back handler that is
 * active while it is current. The create button does a different thing in each mode: it opens the
 * source picker, closes the search screen, or sends the create request. Each request runs on the
 * IO scheduler and may also add the new item as a favorite. On the main thread it then sets a
 * result Intent and closes the sheet with a slide-out animation.
 */
package flipboard.create_magazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import com.jakewharton.rxbinding.widget.RxTextView
import com.google.firebase.perf.metrics.AppStartTrace

import rx.functions.Action1
import rx.Observable

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.bag.BagBoardSourcesView
import flipboard.bag.SourceItem
import flipboard.gui.FLEditText
import flipboard.gui.FLSearchView
import flipboard.gui.IconButton
import flipboard.gui.bind
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.board.SectionMagazineActions
import flipboard.io.FavoritesManager
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.ServiceStateException
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.EmptyObserver
import flipboard.util.FlipboardUtils

class CreateCustomMagazineActivity : FlipboardActivity() {

    /**
     * index is the ViewFlipper child to show: 0 is the form, 1 the source picker and 2 the search
     * screen. lastMode is where the member goBack returns. Default, GroupMagazine and Magazine2
     * all show the form and have no earlier mode or back handler.
     */
    sealed class Mode(val index: Int, val lastMode: Mode?, val onBackPressedListener: FlipboardActivity.OnBackPressedListener?) {
        class Default : Mode(0, null, null)
        class GroupMagazine : Mode(0, null, null)
        class Magazine2 : Mode(0, null, null)
        class BagBoard(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(1, lastMode, onBackPressedListener)
        class Search(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(2, lastMode, onBackPressedListener)
    }

    /**
     * key is the int carried in the start Intent. onCreate maps any key other than Magazine or
     * GroupMagazine, Board included, to Mode.Default.
     */
    enum class Type2(val key: Int) {
        Board(0), Magazine(1), GroupMagazine(2)
    }

    val contentSheetView by bind<View>(R.id.create_magazine_content)
    private val spaceView by bind<View>(R.id.create_magazine_space)

    val titleView by bind<FLEditText>(R.id.create_magazine_title)
    val descriptionView by bind<FLEditText>(R.id.create_magazine_description)
    val createButton by bind<IconButton>(R.id.create_magazine_button)
    private val privacyTextView by bind<TextView>(R.id.create_magazine_privacy_text)
    private val privacyToggle by bind<SwitchCompat>(R.id.create_magazine_privacy_toggle)
    private val modeTextView by bind<TextView>(R.id.create_magazine_mode_text)
    var mode: Mode = Mode.Default()
        set(value) {
            // The current back handler is only dropped when not moving deeper into the flow
            if (field.index >= value.index) {
                // Worked example: going from BagBoard (1) to Search (2) keeps the picker's handler
                // registered. Going from Search (2) back to BagBoard (1) removes the search
                // handler.
                field.onBackPressedListener?.let { removeOnBackPressedListener(it) }
            }
            val isDefault = value is Mode.Default
            if (isDefault) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }
            // The field is stored before the child is flipped and the new handler is added, so
            // both of those steps, and the title below, read the new mode.
            field = value
            viewFlipper.displayedChild = field.index
            field.onBackPressedListener?.let { addOnBackPressedListener(it) }
            // INVISIBLE rather than GONE keeps the toggle's space in the layout, so the form does
            // not shift between modes.
            privacyToggle.visibility = if (isDefault) View.INVISIBLE else View.VISIBLE
            // Magazine2, BagBoard and Search all fall through to the collecting title.
            modeTextView.setText(when (field) {
                is Mode.Default -> R.string.make_a_magazine_for_specific_sources_title
                is Mode.GroupMagazine -> R.string.make_a_magazine_for_sharing_in_group_title
                else -> R.string.make_a_magazine_for_collecting_title
            })
        }
    val viewFlipper by bind<ViewFlipper>(R.id.create_magazine_view_flipper)
    /**
     * Remote ids of the sources chosen in the picker. createBagBoard sends them, and goBack uses
     * whether the list is empty to enable the button.
     */
    private var sources: List<String> = emptyList()
    /**
     * Search screen view, set only while it is added to the flipper. goBack clears it.
     */
    private var searchView: View? = null
    /**
     * Read from the start Intent. It decides whether the new board or magazine is also added as a
     * favorite, and it is echoed in the result Intent.
     */
    private var createSectionOnSave: Boolean = false
    private var navFrom: String? = null

    override fun getScreenName() = "create_custom_magazine"

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(this::class.java.name)
        super.onStart()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(this::class.java.name)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Records a start-up timing mark before the framework call runs.
        AppStartTrace.setLauncherActivityOnCreateTime(this::class.java.name)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine_flow)

        intent.let {
            createSectionOnSave = it.getBooleanExtra(addToHomeKey, false)
            navFrom = it.getStringExtra("extra_nav_from")
            val type = it.getIntExtra(magazineTypeKey, Type2.Board.key)
            // Assigning mode runs its setter, which touches the bound views and the flipper, so it
            // has to come after setContentView.
            mode = when (type) {
                Type2.Magazine.key -> Mode.Magazine2()
                Type2.GroupMagazine.key -> Mode.GroupMagazine()
                else -> Mode.Default()
            }
        }


        // A tap on the empty area above the sheet goes through the overridden finish, so the sheet
        // slides out before the activity closes.
        spaceView.setOnClickListener { finish() }
        // The button follows whether the title is blank. distinctUntilChanged only passes flips:
        // typing "a" into an empty title enables it, while going from "a" to "ab" emits nothing.
        // RxBinding emits the current text on subscribe, so an empty title starts out disabled.
        RxTextView.textChanges(titleView).map { text: CharSequence -> text.isNotBlank() }.distinctUntilChanged().doOnNext {
            updateNextButton(it)
        }.subscribe()
        createButton.setOnClickListener {
            // The mode is copied into a local so that the when checks one snapshot of the
            // property.
            val mode = mode
            when (mode) {
                is Mode.Default -> showSourcesScreen(this)
                is Mode.BagBoard -> createBagBoard(this, titleView.text.toString(), descriptionView.text.toString(), getSources(this))
                is Mode.Search -> goBack()
                is Mode.Magazine2, is Mode.GroupMagazine -> createMagazine(this)
            }
        }

        // post waits until layout has run, so the heights are real. The sheet starts one sheet
        // height plus one button height below its resting place and rises over 300 ms, with the
        // button rising by its own height.
        contentSheetView.post {
            contentSheetView.translationY = (contentSheetView.height + createButton.height).toFloat()
            contentSheetView.animate().translationY(0f)
                    .setInterpolator(DecelerateInterpolator()).setDuration(300)
            createButton.translationY = (createButton.height).toFloat()
            createButton.animate().translationY(0f)
                    .setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
    }

    /**
     * Adds a source picker as a new flipper child and switches to BagBoard mode. The button
     * becomes Done and stays disabled until at least one source is selected.
     */
    private fun showSourcesScreen(activity: CreateCustomMagazineActivity) {
        // Called by the picker whenever its selection changes. It enables the button for a
        // non-empty selection and stores the selected remote ids.
        fun createBagBoardOnClick(selectedSources: List<SourceItem>) {
            setNextEnabled(activity, selectedSources.isNotEmpty())
            setSources(activity, selectedSources.map { it.remoteId })
        }

        fun addSource(picker: BagBoardSourcesView) {
            showSearchScreen(activity, picker)
        }

        val sourcePicker = BagBoardSourcesView(activity, ::createBagBoardOnClick, showSearch = ::addSource)
        // This local goBack differs from the member goBack: it removes the picker view itself,
        // restores the Next label, enables the button and resets straight to Default.
        fun goBack() {
            val viewFlipper = activity.viewFlipper
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
            viewFlipper.removeView(sourcePicker.view)
            activity.createButton.setText(R.string.next_button)
            setNextEnabled(activity, true)
            activity.mode = Mode.Default()
        }
        val viewFlipper = activity.viewFlipper
        viewFlipper.addView(sourcePicker.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
        // activity.mode is still the form mode when this runs, so it becomes the BagBoard's
        // lastMode.
        activity.mode = Mode.BagBoard(activity.mode, onBackPressedListener = FlipboardActivity.OnBackPressedListener {
            goBack()
            true
        })
        activity.createButton.setText(R.string.done_button)
        activity.updateNextButton(false)
        ScreenUtil.hideSoftKeyboard(activity)
    }

    /**
     * Adds a search screen on top of the picker. Choosing a section turns it into a SourceItem,
     * puts it at the front of the picker's list and returns to the picker.
     */
    private fun showSearchScreen(activity: CreateCustomMagazineActivity, sourcePicker: BagBoardSourcesView) {
        // Inflated with attachToRoot false because it is added to the flipper by hand below, and
        // removed again by goBack.
        val searchView = activity.layoutInflater.inflate(R.layout.search_screen_layout, activity.viewFlipper, false)
        activity.searchView = searchView
        val realSearch = searchView.findViewById<View>(R.id.search_view) as FLSearchView
        realSearch.sectionListener = Action1<Section> { section ->
            val sectionItem = listOf(section).map {
                // The title falls back to "Unknown". The image is the first one available of: the
                // TOC item's image, the topic image, then the TOC section's image URL wrapped as
                // an Image.
                SourceItem(it.tocSection.remoteid, it.displayTitle ?: "Unknown", it.authorDisplayName,
                        it.tocItem?.getAvailableImage() ?: it.meta.topicImage ?: (it.tocSection.getImageUrl()?.let { url -> Image(url) }),
                        !it.isMagazine, true)
            }
            // Prepending puts the newly found source first in the picker.
            sourcePicker.sourceItems = sectionItem + sourcePicker.sourceItems
            sourcePicker.adapter.notifyDataSetChanged()
            // The currently selected items are passed back through the picker's update hook after
            // the list changes.
            sourcePicker.onSourcesUpdated(sourcePicker.sourceItems.filter { it.selected })
            activity.goBack()
        }
        realSearch.showSearch()
        val viewFlipper = activity.viewFlipper

        viewFlipper.addView(searchView)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
        // The button stays enabled here because, in Search mode, a tap on it only calls goBack.
        activity.updateNextButton(true)
        // The current mode here is the BagBoard, so back and goBack return to the picker.
        activity.mode = Mode.Search(activity.mode, onBackPressedListener = FlipboardActivity.OnBackPressedListener {
            activity.goBack()
            true
        })
    }

    /**
     * Used to leave the search screen. It removes that view if present and restores lastMode;
     * modes without a lastMode are left unchanged. It then bases the button state on the stored
     * sources.
     */
    fun goBack() {
        val viewFlipper = viewFlipper
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)
        searchView?.let { viewFlipper.removeView(it) }
        searchView = null
        mode.lastMode?.let { mode = it }
        // For example, returning with no sources chosen leaves the button disabled.
        updateNextButton(sources.isNotEmpty())
    }

    private fun updateNextButton(enabled: Boolean) {
        createButton.setTextColor(ContextCompat.getColor(this,
                if (enabled) R.color.white else R.color.white_50))
        createButton.isEnabled = enabled
    }

    override fun finish() {
        // On the form (child 0) only the sheet slides away. On the picker or search screen the
        // whole flipper does.
        val viewToAnimate = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        viewToAnimate.animate().translationY((viewToAnimate.height + createButton.height).toFloat())
                .setInterpolator(DecelerateInterpolator()).setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The real finish is deferred until the slide ends, and the system
                        // transition is turned off so the slide is the only exit motion.
                        super@CreateCustomMagazineActivity.finish()
                        overridePendingTransition(0, 0)
                    }
                })
        createButton.animate().translationY((createButton.height).toFloat())
                .setInterpolator(DecelerateInterpolator()).setDuration(300)
    }

    companion object {
        /**
         * Launches for a result with the type key, the favorite flag and the navigation source as
         * extras. The system transition is turned off so that the sheet's own animation is the
         * only entry motion.
         */
        fun start(activity: FlipboardActivity, type: Type2, createSectionOnSave: Boolean, navFrom: String, requestCode: Int) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra(magazineTypeKey, type.key)
                putExtra(addToHomeKey, createSectionOnSave)
                putExtra("extra_nav_from", navFrom)
            }
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(0, 0)
        }

        /**
         * The picker callback lives inside showSourcesScreen, so these helpers reach the
         * activity's private state through the instance passed in.
         */
        private fun setSources(activity: CreateCustomMagazineActivity, sources: List<String>) {
            activity.sources = sources
        }

        private fun setNextEnabled(activity: CreateCustomMagazineActivity, enabled: Boolean) {
            activity.updateNextButton(enabled)
        }

        fun getSources(activity: CreateCustomMagazineActivity) = activity.sources

        fun getNavFrom(activity: CreateCustomMagazineActivity): String? = activity.navFrom

        fun shouldCreateSection(activity: CreateCustomMagazineActivity): Boolean = activity.createSectionOnSave

        /**
         * Shows loading on the button and sends a blank description as null. The first result is
         * announced to the favorites stream. When shouldCreateSection is set, the result is then
         * added as a favorite. Success returns the board id as RESULT_OK and closes the sheet.
         */
        fun createBagBoard(activity: CreateCustomMagazineActivity, title: String, description: String, sourceIds: List<String>) {
            activity.createButton.showLoading(activity.getString(R.string.create_magazine_progress_text))
            val nonBlankDescription = if (description.isBlank()) null else description
            FlipboardManager.instance.flapClient.client.createBagBoard(title, nonBlankDescription, sourceIds).subscribeOnIo().flatMap {
                FavoritesManager.favoritesSubject.emit(FavoritesManager.FavoritesEvent.SectionAddedEvent(it.results.first().remoteid))
                if (shouldCreateSection(activity)) {
                    // Mapping back to the original response means the steps below receive the same
                    // type whether or not a favorite was added.
                    FavoritesManager.addFavorite(Section(it.results.first()), "board_creation").map { _ -> it }
                } else {
                    Observable.just(it)
                }
            }
                    .observeOnMainThread()
                    .doOnUnsubscribe { activity.createButton.hideLoading() }
                    .doOnError { ex ->
                        SectionMagazineActions.trackSectionError("bag_feed", getNavFrom(activity))
                        AlertDialogFragment().apply {
                            setTitle(R.string.compose_upload_failed_title)
                            // A ServiceStateException gets the maximum-number message; every other
                            // error gets the generic retry message.
                            setMessage(if (ex is ServiceStateException) R.string.home_maximum_number_error_message else R.string.please_try_again_later)
                        }.showIfAttached(activity, "error_creating_board")
                        ex.printStackTrace()
                    }
                    .doOnNext {
                        // Same first result as above, used for tracking and for its remote id.
                        val section = it.results[0]
                        SectionMagazineActions.trackSectionEvent("bag_feed", 1, getNavFrom(activity), section)
                        val intent = Intent()
                        intent.apply {
                            putExtra(magazineIdKey, section.remoteid)
                            putExtra(addToHomeKey, shouldCreateSection(activity))
                        }
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                    .subscribe(EmptyObserver())
        }

        /**
         * Reads the description, with blank sent as null, and the privacy toggle, then creates the
         * magazine on IO. The magazine is tracked, added to the current user and optionally added
         * as a favorite. On the main thread, success emits a section-added event and returns the
         * id as RESULT_OK.
         */
        fun createMagazine(activity: CreateCustomMagazineActivity) {
            val magazineDescription = if (!activity.descriptionView.text.isNullOrBlank()) activity.descriptionView.text.toString() else null
            val visibility = if (activity.privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            activity.createButton.showLoading(activity.getString(R.string.create_magazine_progress_text))
            FlipboardManager.instance.flapClient.client.createMagazine(activity.titleView.text.toString(), magazineDescription, visibility.key)
                    .subscribeOnIo()
                    .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
                    .flatMap {
                        FlipboardUtils.trackMagazineOpen(it, "magazine_create")
                        FlipboardManager.instance.currentUser.addMagazine(it)
                        if (CreateCustomMagazineActivity.shouldCreateSection(activity)) {
                            // The favorite's Section is built from the new magazine and is marked
                            // private when the magazine's visibility is private.
                            FavoritesManager.addFavorite(Section(it.remoteid, Section.magazineFeedType, it.title,
                                    "flipboard", null, it.magazineVisibility == MagazineVisibility.privateMagazine),
                                    "magazine_creation").map { _ -> it }
                        } else {
                            Observable.just(it)
                        }
                    }
                    .observeOnMainThread()
                    .doOnTerminate { activity.createButton.hideLoading() }
                    .doOnError { ex ->
                        SectionMagazineActions.trackVisibilityEvent(visibility, CreateCustomMagazineActivity.getNavFrom(activity))
                        AlertDialogFragment().apply {
                            setTitle(R.string.compose_upload_failed_title)
                            setMessage(R.string.please_try_again_later)
                        }.showIfAttached(activity, "error_creating_magazine")
                        ex.printStackTrace()
                    }
                    .doOnNext { magazine ->
                        SectionMagazineActions.trackVisibilityResult(visibility, 1, CreateCustomMagazineActivity.getNavFrom(activity), magazine.authStrippedRemoteId, magazine.title)
                        FavoritesManager.favoritesSubject.emit(FavoritesManager.FavoritesEvent.SectionAddedEvent(magazine.remoteid))
                        val intent = Intent().apply {
                            putExtra(magazineIdKey, magazine.remoteid)
                            putExtra(addToHomeKey, CreateCustomMagazineActivity.shouldCreateSection(activity))
                            // The group flag is only put in the Intent for group magazines; other
                            // results simply lack that extra.
                            if (activity.mode is Mode.GroupMagazine) {
                                putExtra(magazineWasGroupKey, true)
                            }
                        }
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                    .subscribe(EmptyObserver())

        }
    }
}
