/*
 * Draws a home-carousel header that morphs between a resting layout and two side layouts as a
 * scroll position moves from -1 through 0 to 1. Inflation, avatar loading and the
 * unread-notification badge subscription happen once at construction. onLayout places every child
 * once, records where the logo should land on each side and then reapplies the current position.
 * applyPosition interpolates scale, translation, alpha and visibility from that position: negative
 * values move toward the profile layout, positive values toward the creator layout, and values
 * outside [-1, 1] are stored but change no view.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.graphics.Matrix
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import flipboard.app.R
import flipboard.build.AppVariant
import flipboard.build.SearchButtonStyle
import flipboard.gui.BaseViewGroup
import flipboard.gui.FLChameleonImageView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.DefaultAvatars
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.applyMatrix
import flipboard.toolbox.observeOnMainThread
import flipboard.util.ImageManager
import flipboard.util.RxBindings

class HomeCarouselHeaderView : BaseViewGroup {

    /**
     * Last position given to applyPosition; onLayout and setEnabled(true) replay it with force so
     * views can be rebuilt after a layout change.
     */
    private var scrollPosition = 0f
    /**
     * Left x that would centre the unscaled logo over its placeholder. onLayout computes it and
     * the negative branch uses it, so it stays 0 until the first layout.
     */
    private var profileLogoX: Int = 0
    private var creatorLogoX: Int = 0

    /**
     * Last fraction of travel in which the arrow fades in, on both sides. For example, at 0.975
     * the alpha is (0.975 - 0.95) / 0.05 = 0.5.
     */
    private val profileFadeStart = 0.95f
    /**
     * On the creator side, the main buttons fade out over positions 0 to 0.9 and are hidden beyond
     * that.
     */
    private val mainFadeEnd = 0.9f

    val logoView: View by bindView(R.id.home_carousel_header_logo)
    val mainButtonsContainer: View by bindView(R.id.home_carousel_header_main_buttons_container)
    val avatarContainer: View by bindView(R.id.home_carousel_header_main_avatar_container)
    val avatarImageView: ImageView by bindView(R.id.home_carousel_header_main_avatar)
    val tocButton: View by bindView(R.id.home_carousel_header_main_toc)
    val searchButton: FLChameleonImageView by bindView(R.id.home_carousel_header_profile_search)
    val notificationsContainer: View by bindView(R.id.home_carousel_header_main_notifications_container)
    val notificationsBadge: View by bindView(R.id.home_carousel_header_main_notifications_badge)
    val findFriendsButton: View by bindView(R.id.home_carousel_header_profile_find_friends)
    val settingsButton: View by bindView(R.id.home_carousel_header_profile_settings)
    val profileLogoPlaceholder: View by bindView(R.id.home_carousel_header_profile_logo_placeholder)
    val profileArrowView: ImageView by bindView(R.id.home_carousel_header_profile_arrow)
    val creatorLogoPlaceholder: View by bindView(R.id.home_carousel_header_creator_logo_placeholder)
    val creatorArrowView: ImageView by bindView(R.id.home_carousel_header_creator_arrow)

    private val mainButtonsIconSize by bindDimen(R.dimen.home_carousel_header_main_icon_size)
    private val profileButtonsIconSize by bindDimen(R.dimen.home_carousel_header_profile_icon_size)
    private val mainButtonsTranslationDistance by bindDimen(R.dimen.home_carousel_header_main_icon_touch_size)

    private val floatEvaluator = FloatEvaluator()
    private val arrowMatrix = Matrix()

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        // Inflates into this view, so the bindView properties below can only resolve after this
        // line.
        LayoutInflater.from(getContext()).inflate(R.layout.home_carousel_header, this)
        loadAvatar(getContext())

        bindNotificationsBadge()

        // Suggested follows being off in the config hides the find-friends button for the life of
        // this view.
        if (!ConfigSettingStore.getConfig().EnableSuggestedFollows) {
            findFriendsButton.visibility = View.GONE
        }
        // The when is an expression over the enum, so adding a SearchButtonStyle constant will not
        // compile until it gets a branch here.
        searchButton.setImageResource(when (AppVariant.searchButtonStyle) {
            SearchButtonStyle.SEARCH -> R.drawable.search
            SearchButtonStyle.EXPLORE -> R.drawable.ic_explore_black
            SearchButtonStyle.PLAYLIST_ADD -> R.drawable.ic_playlist_add_black
            SearchButtonStyle.PUBLIC -> R.drawable.ic_public_black
        })
    }

    fun loadAvatar(context: Context) {
        // A missing account leaves both the URL and the name null, and that case falls through to
        // the plain placeholder.
        val account = FlipboardManager.instance.currentUser.getAccountForService("flipboard")
        val avatarURL = account?.profileImageUrl
        val accountUserName = account?.getName()
        if (AppVariant.useGenericAvatar) {
            // Use a tinted generic profile icon instead of the account avatar
            val tintColor = ResourcesCompat.getColor(resources, R.color.nav_gray, null)
            // mutate() keeps the tint from spreading to other users of the same drawable resource.
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_android_profileicon, null)!!.mutate()
            DrawableCompat.setTint(drawable, tintColor)
            avatarImageView.setImageDrawable(drawable)
        } else {
            // The placeholder is shown while the remote image loads and on its own when no URL
            // exists.
            val placeholder = DefaultAvatars.create(context, accountUserName, mainButtonsIconSize)
            if (avatarURL != null) {
                ImageManager.createBuilder(context)
                        .placeholder(placeholder)
                        .load(avatarURL)
                        .loadInto(avatarImageView)
            } else {
                avatarImageView.setImageDrawable(placeholder)
            }
        }
    }

    private fun bindNotificationsBadge() {
        // On each UNREAD_NOTIFICATIONS_UPDATED message, delivered on the main thread, the badge is
        // shown when the unread count is above zero and removed from layout otherwise.
        observeOnMainThread(RxBindings.bindToView(FlipboardManager.instance.currentUser.eventBus.observeMessages(User.UserEventType.UNREAD_NOTIFICATIONS_UPDATED), this))
                .doOnNext { _ -> notificationsBadge.visibility = if (FlipboardManager.instance.currentUser.unreadNotificationCount > 0) View.VISIBLE else View.GONE }
                .subscribe()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoPadding(logoView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(mainButtonsContainer, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(profileArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(profileLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(settingsButton, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(findFriendsButton, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(creatorArrowView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(creatorLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)

        // The header takes the size part of each spec as its own size, whatever the spec mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))

        // The same arrowMatrix is applied to both arrows after measuring.
        profileArrowView.applyMatrix(arrowMatrix)
        creatorArrowView.applyMatrix(arrowMatrix)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val startLeft = paddingLeft
        // Bounds are relative to this view, so the parent offsets are subtracted before padding is
        // removed.
        val endRight = right - left - paddingRight
        val startTop = paddingTop
        val endBottom = bottom - top - paddingBottom

        layoutLeftToRight(logoView, startLeft, startTop, endBottom, Gravity.CENTER_VERTICAL)
        layoutRightToLeft(mainButtonsContainer, endRight, startTop, endBottom, Gravity.CENTER_VERTICAL)

        val endRightProfile: Int
        // The profile row is built right to left. Each call's return value is subtracted from the
        // current right edge, so the arrow, logo placeholder, settings and find-friends buttons
        // sit side by side. All of them share the right edge with mainButtonsContainer and are
        // told apart only by translation and visibility.
        endRightProfile = endRight - layoutRightToLeft(profileArrowView, endRight, startTop, endBottom, Gravity.CENTER_VERTICAL)
        val endRightProfileButtons = endRightProfile - layoutRightToLeft(profileLogoPlaceholder, endRightProfile, startTop, endBottom, Gravity.CENTER_VERTICAL)
        val endRightNotifications = endRightProfileButtons - layoutRightToLeft(settingsButton, endRightProfileButtons, startTop, endBottom, Gravity.CENTER_VERTICAL)
        layoutRightToLeft(findFriendsButton, endRightNotifications, startTop, endBottom, Gravity.CENTER_VERTICAL)

        // Example: placeholder left 500, placeholder width 48, logo width 96 gives 500 + (48 - 96)
        // / 2 = 476.
        profileLogoX = profileLogoPlaceholder.left + (profileLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // The creator row mirrors the profile row from the left edge: the arrow comes first, then
        // the logo placeholder after the width it returns.
        val startLeftCreator = startLeft + layoutLeftToRight(creatorArrowView, startLeft, startTop, endBottom, Gravity.CENTER_VERTICAL)
        layoutLeftToRight(creatorLogoPlaceholder, startLeftCreator, startTop, endBottom, Gravity.CENTER_VERTICAL)

        creatorLogoX = creatorLogoPlaceholder.left+ (creatorLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // Forced because widths and logo targets may have changed even though scrollPosition did
        // not, and setPosition would skip an equal value.
        applyPosition(scrollPosition, true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Re-enabling reapplies the position so the creator-side logo and arrow return to their
        // enabled alpha values.
        if (enabled) {
            applyPosition(scrollPosition, true)
        }
    }

    /**
     * When the view is disabled, super is never called, so no child sees the touch and false is
     * returned.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = isEnabled && super.dispatchTouchEvent(event)

    fun setFindFriendsClickListener(onClickListener: (View) -> Unit) {
        findFriendsButton.setOnClickListener(onClickListener)
    }

    fun setSettingsClickListener(onClickListener: (View) -> Unit) {
        settingsButton.setOnClickListener(onClickListener)
    }

    fun setProfileClickListener(onClickListener: (View) -> Unit) {
        avatarContainer.setOnClickListener(onClickListener)
    }

    fun setTocClickListener(onClickListener: (View) -> Unit) {
        tocButton.setOnClickListener(onClickListener)
    }

    fun setSearchClickListener(onClickListener: (View) -> Unit) {
        searchButton.setOnClickListener(onClickListener)
    }

    fun setNotificationsClickListener(onClickListener: (View) -> Unit) {
        notificationsContainer.setOnClickListener(onClickListener)
    }

    /**
     * One listener goes on the logo and on both placeholder/arrow pairs, so a tap on the logo in
     * any layout reaches it.
     */
    fun setLogoClickListener(onClickListener: (View) -> Unit) {
        logoView.setOnClickListener(onClickListener)
        profileLogoPlaceholder.setOnClickListener(onClickListener)
        profileArrowView.setOnClickListener(onClickListener)
        creatorLogoPlaceholder.setOnClickListener(onClickListener)
        creatorArrowView.setOnClickListener(onClickListener)
    }

    /**
     * Repeated calls with an unchanged value do nothing. Use applyPosition with force when views
     * must be refreshed anyway.
     */
    fun setPosition(position: Float) {
        applyPosition(position, false)
    }

    private fun applyPosition(position: Float, force: Boolean) {
        // Exact float equality is intended here. It only skips work when the caller passes the
        // identical value again.
        if (!force && scrollPosition == position) {
            return
        }

        scrollPosition = position
        val width = measuredWidth

        // Resting state. Settings and find friends are parked one full width to the left, and both
        // side placeholders and arrows are hidden.
        if (position == 0.0f) {
            logoView.scaleX = 1f
            logoView.scaleY = 1f
            logoView.translationX = 0f
            logoView.alpha = 1f

            mainButtonsContainer.translationX = 0f
            mainButtonsContainer.alpha = 1f
            mainButtonsContainer.visibility = View.VISIBLE

            settingsButton.translationX = (-width).toFloat()
            findFriendsButton.translationX = (-width).toFloat()

            profileArrowView.visibility = View.INVISIBLE
            profileLogoPlaceholder.visibility = View.INVISIBLE
            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE
        } else if (position >= -1.0f && position <= 0.0f) {
            val positionScaled  = -position
            // Target scale makes the logo as wide as a profile icon. For example, 24 / 96 = 0.25
            // gives 1 + 0.5 * (0.25 - 1) = 0.625 at the midpoint.
            val iconScale = profileButtonsIconSize.toFloat() / logoView.measuredWidth
            logoView.scaleX = floatEvaluator.evaluate(positionScaled, 1.0f, iconScale)
            logoView.scaleY = floatEvaluator.evaluate(positionScaled, 1.0f, iconScale)
            logoView.translationX = floatEvaluator.evaluate(positionScaled, 0.0f, (profileLogoX - logoView.left).toFloat())
            logoView.alpha = 1.0f

            mainButtonsContainer.translationX = floatEvaluator.evaluate(positionScaled, 0.0f, width.toFloat())
            mainButtonsContainer.alpha = 1.0f
            mainButtonsContainer.visibility = View.VISIBLE

            val settingsButtonTranslation = floatEvaluator.evaluate(positionScaled, (-width).toFloat(), 0.0f)
            settingsButton.translationX = settingsButtonTranslation
            findFriendsButton.translationX = settingsButtonTranslation

            profileArrowView.translationX = settingsButtonTranslation
            // The arrow slides with the settings button but stays invisible until the final 5% of
            // travel.
            if (positionScaled >= profileFadeStart) {
                profileArrowView.alpha = (positionScaled - profileFadeStart) / (1.0f - profileFadeStart)
                profileArrowView.visibility = View.VISIBLE
                profileLogoPlaceholder.visibility = View.VISIBLE
            } else {
                profileArrowView.visibility = View.INVISIBLE
                profileLogoPlaceholder.visibility = View.INVISIBLE
            }
            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE
        } else if (position >=  0.0f && position <= 1.0f) {
            val iconScale = profileButtonsIconSize.toFloat() / logoView.measuredWidth
            logoView.scaleX = floatEvaluator.evaluate(position, 1.0f, iconScale)
            logoView.scaleY = floatEvaluator.evaluate(position, 1.0f, iconScale)
            logoView.translationX = floatEvaluator.evaluate(position, 0.0f, (creatorLogoX - logoView.left).toFloat())
            // Used only while the view is disabled. It dims the logo linearly to 0.25 at position
            // 1, for example 0.625 at 0.5.
            val alpha = 1.0f - 0.75f * position
            logoView.alpha = if (isEnabled) 1.0f else alpha

            val settingsButtonTranslation = (-width).toFloat()
            settingsButton.translationX = settingsButtonTranslation
            findFriendsButton.translationX = settingsButtonTranslation

            profileArrowView.visibility = View.INVISIBLE
            profileLogoPlaceholder.visibility = View.INVISIBLE

            if (position >= profileFadeStart) {
                // When the view is disabled, the arrow takes the same dimmed alpha as the logo
                // instead of the fade-in ramp.
                creatorArrowView.alpha = if (isEnabled) (position - profileFadeStart) / (1.0f - profileFadeStart) else alpha
                creatorArrowView.visibility = View.VISIBLE
                creatorLogoPlaceholder.visibility = View.VISIBLE
            } else {
                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            }

            if (position <= mainFadeEnd) {
                // Rescales 0 to 0.9 onto 0 to 1. At 0.45, mainPosition is 0.5, so the buttons are
                // half faded and moved half the touch-size distance to the left.
                val mainPosition = position / mainFadeEnd
                mainButtonsContainer.translationX = floatEvaluator.evaluate(mainPosition, 0.0f,  (-mainButtonsTranslationDistance).toFloat())
                mainButtonsContainer.alpha = 1.0f - mainPosition
                mainButtonsContainer.visibility = View.VISIBLE
            } else {
                mainButtonsContainer.visibility = View.INVISIBLE
            }
        }
    }
}
