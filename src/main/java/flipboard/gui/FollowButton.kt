/*
 * Shows a two-state follow control for one Section by flipping a ViewFlipper between a follow view
 * (child 0) and a following view (child 1). A tap on either inner view calls setFollowing, which
 * does one of three things: it follows at once, asks the user to confirm an unfollow, or asks a
 * profile follower with no account to log in. The external click listener is called afterwards in
 * every case. The tap itself never flips the control; only setSection, reset, attach and user
 * events carrying a matching Section do. Every dialog path needs the view's context to be a
 * FlipboardActivity.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User.UserEventType
import flipboard.toolbox.Formatter
import flipboard.toolbox.observeOnMainThread
import flipboard.util.Navigator
import flipboard.util.bindToView

class FollowButton : FrameLayout {
    /**
     * Null until setSection is called and again after reset. While it is null, setFollowing does
     * nothing and incoming user events are ignored.
     */
    private var section: Section? = null
    /**
     * Holds the listener given to setOnClickListener. It is invoked from the inner views' click
     * handlers and is never attached to this frame.
     */
    private var onClickListener: OnClickListener? = null
    private val followButton: TextView by bindView<TextView>(this, R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by bindView<FLChameleonImageView>(this, R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by bindView<ViewFlipper>(this, R.id.follow_button_flipper)
    /**
     * Passed with ad to followSection and unfollowSection, and to Navigator.openFavorites from the
     * login prompt.
     */
    var from: String? = null
    var ad: Ad? = null

    /**
     * Confirms an unfollow. It reads from and ad off the button only when the positive choice is
     * made, so values changed while the dialog is open are the ones sent.
     */
    internal inner class UnfollowListener(
            private val button: FollowButton,
            private val section: Section)
        : DialogListenerAdapter() {
        override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
            FlipboardManager.instance.currentUser.unfollowSection(section, button.from, section.adMetrics?.unfollow, button.ad)
        }
    }

    /**
     * All three constructors inflate the same layout into this frame and wire the same handlers.
     * The bound views can only be reached after inflate has attached them.
     */
    constructor(context: Context) : super(context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.follow_button, this, true)
        // Following is requested before the external listener runs. The listener still runs if
        // setFollowing shows a dialog or does nothing.
        followButton.setOnClickListener {
            setFollowing(true)
            onClickListener?.onClick(it)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            onClickListener?.onClick(it)
        }
        // These fades play whenever the flipper's displayed child changes.
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            onClickListener?.onClick(it)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            onClickListener?.onClick(it)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            onClickListener?.onClick(it)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            onClickListener?.onClick(it)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out)
    }

    /**
     * Each branch sets the background and colour of both inner views, so either call fully
     * replaces the look left by the other.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(ContextCompat.getColor(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(ContextCompat.getColor(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * Does not change the displayed child itself. The control flips when a matching user event
     * reaches the subscription made in onAttachedToWindow.
     */
    fun setFollowing(following: Boolean) {
        val section = section
        if (section != null) {
            if (section.isProfile) {
                // For a profile section with no account, both follow and unfollow stop here and
                // show a login prompt whose OK opens favorites.
                if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
                    val activity = context as FlipboardActivity
                    val alertDialog = AlertDialogFragment()
                    alertDialog.setTitle(R.string.login_alert_title)
                    alertDialog.setMessage(R.string.login_alert_follow_item_msg_format)
                    alertDialog.setPositiveText(R.string.ok_button)
                    alertDialog.setNeutralText(R.string.cancel_button)
                    alertDialog.setListener(object : DialogListenerAdapter() {
                        override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
                            Navigator.openFavorites(activity, from)
                        }
                    })
                    alertDialog.show(activity.supportFragmentManager, "login")
                    return
                }
            }
            if (following) {
                FlipboardManager.instance.currentUser.followSection(section, from, section.adMetrics?.follow, ad)
            } else {
                // An unfollow needs confirmation first. The actual call happens in
                // UnfollowListener.onPositive, and the message is filled in with the section's
                // displayTitle.
                val dialog = AlertDialogFragment()
                dialog.setTitle(R.string.remove_subscription_alert_title)
                dialog.setMessage(Formatter.format(resources.getString(R.string.remove_subscription_alert_message), section.displayTitle))
                dialog.setPositiveText(R.string.unfollow_button)
                dialog.setNeutralText(R.string.cancel_button)
                dialog.setListener(UnfollowListener(this, section))
                dialog.show((context as FlipboardActivity).supportFragmentManager, "unfollow_confirmation")
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-syncs the control with the bound section on attach, since its follow state may have
        // changed while the view was detached.
        val section = section
        if (section != null) {
            Companion.setFlipperChild(followingButtonFlipper, section.isFollowed)
        }
        // Skipped in edit mode so the layout preview never reaches the user's event bus.
        if (!isInEditMode) {
            FlipboardManager.instance.currentUser.eventBus
                    .observeMessages(UserEventType.SECTION_ADDED, UserEventType.SECTION_REMOVED,
                            UserEventType.FOLLOWING_CHANGED, UserEventType.SYNC_FAILED)
                    .bindToView(this)
                    .observeOnMainThread()
                    .doOnNext { userEventData ->
                        val sectionFromEvent = userEventData.payload as? Section
                        // Only events whose payload is a Section are handled.
                        if (sectionFromEvent != null) {
                            val sectionId = sectionFromEvent.tocSection.remoteid
                            val oldSection = this@FollowButton.section
                            // Matching is by remote id, so a different Section object for the same
                            // remote id still updates this button. SYNC_FAILED shows a failure
                            // toast and leaves the control as it is; any other event shows the
                            // event section's isFollowed.
                            if (oldSection != null && oldSection.matchesRemoteId(sectionId)) {
                                if (userEventData.message == UserEventType.SYNC_FAILED) {
                                    Toaster.showFailToast(context as FlipboardActivity, resources.getString(R.string.generic_social_error_message_generic))
                                } else {
                                    Companion.setFlipperChild(followingButtonFlipper, sectionFromEvent.isFollowed)
                                }
                            }
                        }
                    }
                    .subscribe()
        }
    }

    /**
     * Binds the section and shows its current state at once. from and ad are left unchanged.
     */
    fun setSection(section: Section) {
        this.section = section
        Companion.setFlipperChild(followingButtonFlipper, section.isFollowed)
    }

    /**
     * The listener is stored rather than set on this frame, so it fires only after a tap on one of
     * the inner views.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        onClickListener = l
    }

    /**
     * Changes only the following view's gravity; the follow view keeps its layout.
     */
    fun centerFollowingButton() {
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER
        followingButton.layoutParams = params
    }

    /**
     * Drops the bound section and ad and shows the follow control, so a recycled view keeps
     * nothing of the item it showed before until setSection binds the next one.
     */
    fun reset() {
        section = null
        ad = null
        Companion.setFlipperChild(followingButtonFlipper, false)
    }

    companion object {
        @JvmStatic
        fun setFlipperChild(flipper: ViewFlipper, followed: Boolean) {
            flipper.displayedChild = if (followed) 1 else 0
        }
    }
}
