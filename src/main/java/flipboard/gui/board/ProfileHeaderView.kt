/*
 * Renders the signed-in user's profile header and animates it as an enclosing AppBarLayout
 * collapses. onMeasure stacks the avatar, name, username/followers row and bio, then derives the
 * scroll range and the avatar's collapsed scale. onLayout places the children and computes how far
 * the avatar must move to sit centered on its placeholder. The offset listener, registered only
 * while attached under an AppBarLayout, reads those values on each offset change to shrink and
 * slide the avatar. So a measure and a layout pass must precede the first offset callback.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.annotation.SuppressLint
import android.content.Context
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager
import kotlin.math.min

class ProfileHeaderView : MarginViewGroup {

    private val avatarImageViewPlaceholder by bindView<View>(R.id.profile_header_avatar_placeholder)
    val avatarImageView by bindView<ImageView>(R.id.profile_header_avatar)
    private val cardView by bindView<View>(R.id.profile_header_card)
    val nameTextView by bindView<TextView>(R.id.profile_header_name)
    private val usernameAndFollowersCountLayout by bindView<View>(R.id.profile_header_username_and_followers_count)
    val usernameTextView by bindView<TextView>(R.id.profile_header_username)
    private val followersCountSeparatorView by bindView<View>(R.id.profile_header_followers_count_separator)
    private val followersCountTextView by bindView<TextView>(R.id.profile_header_followers_count)
    val bioTextView by bindView<TextView>(R.id.profile_header_bio)

    val profileAvatarSize by bindDimen(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize by bindDimen(R.dimen.home_carousel_header_profile_icon_size)
    val verifiedIconPadding by bindDimen(R.dimen.item_space_very_small)

    /**
     * One instance is kept so the same listener object added on attach is the one removed on
     * detach.
     */
    private val offsetListener = AppBarOffsetListener()
    private val floatEvaluator = FloatEvaluator()

    /**
     * Written in onLayout and read by the offset listener as the avatar's full travel at progress
     * 1.
     */
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0
    /**
     * Collapsed size as a fraction of the avatar's measured width; it stays 1 until a measure sees
     * a non-zero width.
     */
    private var avatarScale = 1f

    /**
     * Negative whenever the content is taller than minimumHeight, matching the sign of the app
     * bar's collapsing offsets.
     */
    private var scrollRange = 0f

    var onProfileClickListener: (() -> Unit)? = null

    var onFollowersClickListener: (() -> Unit)? = null

    /**
     * Each of the three constructors repeats the same steps: inflate, set the light background and
     * route avatar, name and username clicks to the profile callback and follower clicks to the
     * followers callback.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)

        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))

        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)

        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))

        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)

        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))

        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    /**
     * Height sums only the avatar, name, username row and bio; the card and placeholder are
     * measured but add no height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoPadding(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(bioTextView, widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                             resolveSize(getOuterHeight(avatarImageView) +
                                                 getOuterHeight(nameTextView) +
                                                 getOuterHeight(usernameAndFollowersCountLayout) +
                                                 getOuterHeight(bioTextView),
                                         heightMeasureSpec))

        // Example: minimumHeight 200 and measured height 600 give -400.
        scrollRange = (minimumHeight - measuredHeight).toFloat()

        // Guards the division; for an icon size of 32 and avatar width 96 the scale is about 0.33.
        if (avatarImageView.measuredWidth > 0) {
            avatarScale = profileButtonsIconSize / avatarImageView.measuredWidth.toFloat()
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val start = paddingLeft
        var currentTop = paddingTop
        val width = right - left - paddingRight

        // Its returned advance is not added, so the avatar starts at the same top and the card
        // sits behind the stacked content.
        layoutTopToBottom(cardView, currentTop, start, width, Gravity.CENTER_HORIZONTAL)

        currentTop += layoutTopToBottom(avatarImageView, currentTop, start, width, Gravity.LEFT)
        currentTop += layoutTopToBottom(nameTextView, currentTop, start, width, Gravity.LEFT)
        currentTop += layoutTopToBottom(usernameAndFollowersCountLayout, currentTop, start, width, Gravity.LEFT)
        layoutTopToBottom(bioTextView, currentTop, start, width, Gravity.LEFT)

        // The placeholder is centered vertically in the band from the top up to minimumHeight,
        // which is the strip left when the bar is fully collapsed.
        layoutLeftToRight(avatarImageViewPlaceholder,
                          paddingLeft,
                          0,
                          minimumHeight,
                          Gravity.CENTER_VERTICAL)

        // Aligns the centers, which fits scaling around the view's default center pivot;
        // placeholder left 16 width 40 against avatar left 16 width 96 gives -28.
        avatarOffsetX = avatarImageViewPlaceholder.left - avatarImageView.left +
                (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        avatarOffsetY = avatarImageViewPlaceholder.top - avatarImageView.top +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    /**
     * Registration happens only when the direct parent is an AppBarLayout; otherwise no animation
     * runs.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetListener)
    }

    /**
     * Removal precedes super so the parent link is still in place when it runs.
     */
    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetListener)
        super.onDetachedFromWindow()
    }

    /**
     * With no account every derived value is null, so the avatar falls back to the drawable
     * generated from the name and null goes to each setTextOrHide call.
     */
    fun bindAccount(context: Context) {
        val account = FlipboardManager.instance.currentUser.getAccountForService("flipboard")
        val avatarUrl = account?.profileImageUrl
        val name = account?.getName()
        val username = account?.let { "@" + it.screenName }
        val description = account?.userService?.description
        val defaultAvatarDrawable = SectionCoverHelper.getAvatarDrawable(context, name, profileAvatarSize)
        // The generated drawable also serves as the placeholder while the remote image loads.
        if (avatarUrl != null) {
            ImageManager.createBuilder(context)
                    .transform()
                    .placeholder(defaultAvatarDrawable)
                    .load(avatarUrl)
                    .loadInto(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatarDrawable)
        }
        setTextOrHide(nameTextView, name)
        setTextOrHide(usernameTextView, username)
        setTextOrHide(bioTextView, description)
    }

    fun setFollowersCount(followersCount: String?) {
        // The separator is hidden for null and for blank text alike.
        followersCountSeparatorView.visibility = if (followersCount.isNullOrBlank()) View.GONE else View.VISIBLE
        setTextOrHide(followersCountTextView, followersCount)
    }

    // Shrinks the avatar and moves it toward the placeholder as the app bar collapses.
    private inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // Cancels the app bar's scroll so the card stays put on screen.
            cardView.translationY = -verticalOffset.toFloat()

            // Both operands are negative while collapsing; with scrollRange -400, an offset of -80
            // gives 0.2/0.4 = 0.5, and from -160 on progress is capped at 1, so the avatar
            // finishes within the first 40% of the collapse.
            val progress = min(verticalOffset.toFloat() / scrollRange / 0.4f, 1f)
            val scale = floatEvaluator.evaluate(progress, 1f, avatarScale)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale
            avatarImageView.translationX = avatarOffsetX * progress
            // Subtracting the offset undoes the scroll, so the avatar travels only by its own
            // share of avatarOffsetY.
            avatarImageView.translationY = avatarOffsetY * progress - verticalOffset
        }
    }
}
