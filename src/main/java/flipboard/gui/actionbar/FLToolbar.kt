/*
 * Extends the support Toolbar with a centered title view, an optional follow button, an optional
 * busy spinner, a back arrow or up-link view, and a divider drawn along the bottom edge. Each
 * constructor first wraps the context in a theme picked from the same attributes, then parses them
 * into Styled, then builds child views in setUpViews, which must run after styled is assigned. All
 * menu clicks pass through one internal listener that walks a list of added listeners. Icon colors
 * follow Styled's gray and inverted settings, and setUpSocialActions fills the menu with item
 * actions bound to a feed item and section.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import flipboard.activities.SettingsActivity
import flipboard.app.AppAttrs
import flipboard.app.R
import flipboard.gui.AttributionTextBuilder
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.LazyProperty
import flipboard.toolbox.StringUtil
import flipboard.util.FlipboardUtils
import flipboard.util.FeedTextUtil
import flipboard.util.ImageSavePolicy
import flipboard.util.ImageSaver
import flipboard.util.Navigator
import flipboard.util.SocialActions
import flipboard.util.getActivity
import me.grantland.widget.AutofitHelper

/**
 * Toolbar with an optional follow button, loading indicator, title and divider.
 */
class FLToolbar : Toolbar {
    /**
     * Size in pixels of the square busy spinner, read from a dimension resource through the
     * LazyProperty delegate.
     */
    private var busyViewSize: Int by LazyProperty { resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size) }

    /**
     * Parsed toolbar attributes; assigned in each constructor before setUpViews, which reads it
     * throughout.
     */
    val styled: Styled

    private var loadingIndicator: FLBusyView? = null
    /**
     * Holds either the inflated up-link view or a view from setCustomTitleView; replaceTitleView
     * keeps at most one of them attached.
     */
    private var customTitleView: View? = null
    /**
     * Created together with the title view; null when the title flag is off, which makes
     * setAutoFitTitleEnabled a no-op.
     */
    private var autoFitHelper: AutofitHelper? = null
    /**
     * Set by setUpSocialActions to an observer that reloads the like icon when an item's
     * commentary changes.
     */
    var likeObserver: FeedItem.CommentaryChangedObserver? = null
    /**
     * Sent as the "usage_partner_id" extra when the up-link view is clicked; set through
     * setNavigation.
     */
    private var usagePartnerId: String? = null
    private var followButton: FollowButton? = null
    private var titleView: FLTextView? = null

    /**
     * Kept newest first by addMenuItemClickListener.
     */
    private val menuItemClickListeners = ArrayList<Toolbar.OnMenuItemClickListener>()
    /**
     * The only listener handed to the base Toolbar; any() stops at the first listener returning
     * true and reports whether one did, so with an empty list every click returns false.
     */
    private val internalMenuClickListener = Toolbar.OnMenuItemClickListener { menuItem ->
        menuItemClickListeners.any { it.onMenuItemClick(menuItem) }
    }

    /**
     * Color comes from updateDividerPaint; used only in dispatchDraw.
     */
    private val dividerPaint = Paint()

    /**
     * Styled is built with a null attribute set and the context is not wrapped in a theme.
     */
    constructor(context: Context) : super(context) {
        styled = Styled()
        setUpViews()
    }

    /**
     * The base class gets a context themed by createThemedContext, so theme defaults follow the
     * inverted and index-7 attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(createThemedContext(context, attrs, 0), attrs) {
        styled = Styled(attrs)
        setUpViews()
    }

    /**
     * Like the two-argument form, with defStyleAttr passed to both the theme lookup and the base
     * class.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(createThemedContext(context, attrs, defStyleAttr), attrs, defStyleAttr) {
        styled = Styled(attrs)
        setUpViews()
    }

    /**
     * A getter, so it follows the current value of styled.inverted each time it is read.
     */
    private val defaultDividerColor: Int
        get() = ContextCompat.getColor(context, if (styled.inverted) R.color.separator_inverted else R.color.separator)

    /**
     * Adds children in the order follow button, spinner, title, then applies colors, the divider
     * and the default menu handler. The menu listener field is ready here because property
     * initializers run before constructor bodies.
     */
    private fun setUpViews() {
        // Only internalMenuClickListener gets through the overridden setter; it dispatches to
        // menuItemClickListeners.
        setOnMenuItemClickListener(internalMenuClickListener)
        setUpNavigation()

        // Each flag is one bit of styled.flags; for example flags 0x5 enables the title (0x1) and
        // the spinner (0x4) but not the follow button (0x2).
        val hasFollowButton = (styled.flags and FOLLOW_ENABLED) == FOLLOW_ENABLED
        val hasTitle = (styled.flags and TITLE_ENABLED) == TITLE_ENABLED
        val hasBusy = (styled.flags and BUSY_ENABLED) == BUSY_ENABLED

        // Read before any child is added; used as the spinner's top and bottom margin.
        val inset = contentInsetStart

        // On first launch no follow button is created even with the flag set, so
        // configureFollowButton does nothing and getFollowButton throws.
        if (hasFollowButton && !FlipboardManager.instance.isFirstLaunch) {
            followButton = FollowButton(getActivity()).apply {
                setInverted(styled.inverted)
                // Phones place the button at the end edge, other devices at the start.
                val gravity = if (FlipboardManager.instance.isPhone) Gravity.END else Gravity.START
                val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity or Gravity.CENTER_VERTICAL)
                this@FLToolbar.addView(this, params)
            }
        }

        if (hasBusy) {
            // Starts hidden; callers reach it through getLoadingIndicator. The fixed id lets it be
            // found by id lookup.
            loadingIndicator = FLBusyView(getActivity()).apply {
                visibility = View.GONE
                id = R.id.loading_indicator_spinner
                val params = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
                params.setMargins(0, inset, 0, inset)
                this@FLToolbar.addView(this, params)
            }
        }

        if (hasTitle) {
            titleView = FLTextView(context).apply {
                setTextColor(ContextCompat.getColor(context, if (styled.inverted) R.color.white else R.color.true_black))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.header_title_fltoolbar))
                maxLines = DEFAULT_TITLE_MAX_LINES
                // Edit mode is the layout preview, where the typeface from the manager singleton
                // is skipped.
                if (!isInEditMode) {
                    setTypeface(FlipboardManager.instance.mediumTypeface)
                }
                // Text shrinks to fit, down to the min dimension, within DEFAULT_TITLE_MAX_LINES
                // lines.
                autoFitHelper = AutofitHelper.create(this).setMinTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.header_title_fltoolbar_min))
                val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                this@FLToolbar.addView(this, params)
            }
            // Runs after titleView exists so the overridden setTitle has a view to write into.
            title = styled.title
        }

        // Applies the inverted colors again to whichever of these views exists.
        followButton?.setInverted(styled.inverted)
        titleView?.setTextColor(ContextCompat.getColor(context, if (styled.inverted) R.color.white else R.color.true_black))

        // A divider color of -1 is replaced with the theme's separator color, chosen by inverted.
        // The -1 is also used when the attribute is absent. Any other value is kept as is.
        if (styled.dividerColor == -1) {
            styled.dividerColor = defaultDividerColor
        }
        // With showDivider off the paint keeps its default color until the showDivider setter
        // calls updateDividerPaint.
        if (styled.showDivider) {
            updateDividerPaint()
        }

        // Registered first, so it is asked after any listener added later, such as the one from
        // setUpSocialActions.
        addMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                return when (item.itemId) {
                    // The platform's up-button id; handled by navigating up in the hosting
                    // activity.
                    android.R.id.home -> {
                        getActivity().navigateUp()
                        true
                    }

                    R.id.debug_report_bug -> {
                        getActivity().reportBugWithScreenshot(null, null)
                        true
                    }
                    R.id.debug_settings -> {
                        getActivity().startActivity(Intent(getActivity(), SettingsActivity::class.java))
                        true
                    }
                    else -> {
                        // Returning false lets the internal listener report the click as
                        // unhandled.
                        false
                    }
                }
            }
        })
    }

    /**
     * Runs from setUpViews and again on each setNavigation call; replaceTitleView removes an
     * earlier up-link view, so repeats do not stack views.
     */
    private fun setUpNavigation() {
        if (styled.showNavigationIcon) {
            // The back-arrow drawable is tinted white when inverted and black otherwise.
            val backIcon = ContextCompat.getDrawable(context, R.drawable.material_arrow_back_white_24dp)!!
            val color = if (styled.inverted) Color.WHITE else Color.BLACK
            // Lollipop and later use ColorUtils.tint; older versions get a color filter on a
            // mutated drawable so other users of the same resource keep their color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                navigationIcon = ColorUtils.tint(backIcon, color)
            } else {
                backIcon.mutate().colorFilter = ColorUtils.createColorFilter(color)
                navigationIcon = backIcon
            }
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener {
                getActivity().navigateUp()
            }
        } else {
            // Clears any arrow set by an earlier call.
            navigationIcon = null
        }

        if (styled.showUpLink) {
            val navigationView = LayoutInflater.from(context).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            val navigationText = navigationView.findViewById<FLTextView>(R.id.toolbar_up_text)!!
            val text = resources.getString(R.string.read_more_on_flipboard)
            // Searches the lowercased string so the word matches in any case, then bolds that
            // range of the original text; if absent the plain text is used. For example, a match
            // at index 12 bolds from 12 up to 12 plus the length of FLAVOR_FLIPBOARD.
            val begin = text.toLowerCase().indexOf(FLAVOR_FLIPBOARD)
            if (begin >= 0) {
                val sb = SpannableString(text)
                val typefaceSpan = FeedTextUtil.TypefaceSpan(FlipboardManager.instance.boldTypeface)
                sb.setSpan(typefaceSpan, begin, begin + FLAVOR_FLIPBOARD.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                navigationText.text = sb
            } else {
                navigationText.text = text
            }
            navigationText.maxLines = DEFAULT_NAV_TEXT_MAX_LINES

            // Starts the navigation intent with the "single_item_back" source and finishes the
            // current activity.
            navigationView.setOnClickListener {
                val intent = getActivity().createNavigationIntent("single_item_back")
                intent.putExtra("usage_partner_id", usagePartnerId)
                getActivity().startActivityAndFinish(intent)
            }

            replaceTitleView(navigationView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))

            // Moves every current menu item into the overflow; items inflated later are handled by
            // the same call in setUpSocialActions.
            hideMenuItemActions()
        } else {
            // Removes any logo when no up link is shown.
            setLogo(null)
        }
    }

    private fun hasLoadingIndicator() = loadingIndicator != null

    /**
     * Does nothing when no follow button was created.
     */
    fun configureFollowButton(section: Section, navFrom: String) {
        followButton?.run {
            setSection(section)
            this@run.from = navFrom
            visibility = View.VISIBLE
        }
    }

    /**
     * Throws when the follow flag was off or the toolbar was built on first launch.
     */
    fun getFollowButton() = followButton ?: throw RuntimeException("No FollowButton in this FLToolbar")

    /**
     * Prefers the built-in title view and falls back to the custom or up-link view.
     */
    fun getTitleView(): View? = titleView ?: customTitleView

    /**
     * Inflated with this toolbar as parent only for layout params, then added centered at full
     * height through replaceTitleView.
     */
    fun setCustomTitleView(resId: Int) {
        val customTitleView = LayoutInflater.from(context).inflate(resId, this, false)
        replaceTitleView(customTitleView, customTitleParams)
    }

    /**
     * An internal method for creating a centralized way to
     * set the custom title view or the view that completely
     * replaces the title view
     *
     * Note: This ensures we never have both the custom title view
     * and a navigation up title.
     */
    private fun replaceTitleView(customView: View, layoutParams: ViewGroup.LayoutParams) {
        // Removes the previous custom view before attaching the new one, so repeated calls swap
        // views instead of piling them up.
        customTitleView?.let { removeView(it) }
        customTitleView = null
        customTitleView = customView
        addView(customTitleView, layoutParams)
    }

    /**
     * Throws when the busy flag was off, and also after addHomeButton has removed the spinner.
     */
    fun getLoadingIndicator(): FLBusyView = loadingIndicator ?: throw RuntimeException("No FLBusyView in this FLToolbar")

    /**
     * Null when the title flag is off; the base Toolbar's own title is bypassed.
     */
    override fun getTitle(): CharSequence? = titleView?.text

    // Updates the navigation options and rebuilds the navigation views.
    fun setNavigation(showNavigationIcon: Boolean, showUpLink: Boolean, usagePartnerId: String?) {
        styled.showNavigationIcon = showNavigationIcon
        styled.showUpLink = showUpLink
        // The up-link click reads this field when it fires, so the latest value set here is what
        // gets sent.
        this.usagePartnerId = usagePartnerId
        setUpNavigation()
    }

    /**
     * Newly inflated items are tinted at once to match the gray or inverted styling.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**
     * Subtitle and text-appearance calls are ignored and getSubtitle always returns null, since
     * text is shown only through titleView.
     */
    override fun getSubtitle(): CharSequence? = null
    override fun setSubtitle(resId: Int) {}
    override fun setSubtitle(subtitle: CharSequence) {}
    override fun setSubtitleTextAppearance(context: Context, resId: Int) {}
    override fun setTitleTextAppearance(context: Context, resId: Int) {}
    override fun setSubtitleTextColor(resId: Int) {}

    /**
     * Acts only when the item exists and its visibility actually changes. On becoming visible its
     * icon is retinted by the same rule as tintMenuIcons; the compose item and a checked like item
     * keep their own icon.
     */
    fun setMenuItemVisible(itemId: Int, visible: Boolean) {
        val menuItem = menu.findItem(itemId)
        if (menuItem != null && menuItem.isVisible != visible) {
            menuItem.isVisible = visible
            if (visible && menuItem.itemId !== R.id.menu_flip_compose && (menuItem.itemId !== R.id.menu_like || !menuItem.isChecked)) {
                val icon = menuItem.icon
                if (icon != null) {
                    menuItem.icon = ColorUtils.tint(icon, if (styled.useGrayIcons) ContextCompat.getColor(context, R.color.nav_gray) else if (styled.inverted) Color.WHITE else Color.BLACK)
                }
            }
        }
    }

    /**
     * Ids not present in the menu are silently ignored.
     */
    fun setMenuItemTitle(itemId: Int, title: String) {
        val menuItem = menu.findItem(itemId)
        if (menuItem != null) {
            menuItem.title = title
        }
    }

    /**
     * SHOW_AS_ACTION_NEVER moves each item into the overflow menu; an empty menu gives the range
     * 0..-1, which runs no iteration.
     */
    private fun hideMenuItemActions() {
        val menu = menu
        for (i in 0..menu.size() - 1) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Goes through getFollowButton, so it throws when no follow button exists.
     */
    fun setFollowButtonVisibility(visibility: Int) {
        getFollowButton()?.visibility = visibility
    }

    /**
     * Tint order: gray when useGrayIcons, else white when inverted, else black. A checked like
     * item keeps its red liked icon and the compose item is never retinted.
     */
    fun tintMenuIcons() {
        val menu = menu
        for (i in 0..menu.size() - 1) {
            val menuItem = menu.getItem(i)
            if (menuItem.itemId !== R.id.menu_flip_compose && (menuItem.itemId !== R.id.menu_like || !menuItem.isChecked)) {
                val icon = menuItem.icon
                if (icon != null) {
                    menuItem.icon = ColorUtils.tint(icon, if (styled.useGrayIcons) ContextCompat.getColor(context, R.color.nav_gray) else if (styled.inverted) Color.WHITE else Color.BLACK)
                }
            }
        }
    }

    /**
     * Adds a home button "<section title>" to the actionbar.
     */
    fun addHomeButton(originSection: Section?, from: String?, title: String?) {
        // Inverted toolbars inflate the inverted layout.
        val homeRes = if (styled.inverted) R.layout.actionbar_home_button_sstream_inverted else R.layout.actionbar_home_button_sstream
        val homeButton = getActivity().getLayoutInflater().inflate(homeRes, this, false) as Button
        // Autofit is set up on the home button with a minimum size of 11dp.
        AutofitHelper.create(homeButton).setMaxLines(1).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, homeButton.textSize).setMinTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
        // When title is null, originSection must be non-null, since its displayTitle is read with
        // !!.
        homeButton.setText(title ?: originSection!!.displayTitle)
        // Top and bottom padding become zero; horizontal padding is kept.
        homeButton.setPadding(homeButton.paddingLeft, 0, homeButton.paddingRight, 0)
        val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)
        // Index 0 puts the button before all other children.
        addView(homeButton, 0, params)
        // Shared by the button and the navigation icon, and needs a non-null originSection at
        // click time. Opens the section by its remote id with the two launch extras, swaps in the
        // app-switch animations and finishes the current activity.
        val onClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Navigator.createSectionIntent(getActivity(), originSection!!.tocSection.remoteid, from)
                intent.putExtra("launched_by_flipboard_activity", false)
                intent.putExtra("launched_by_sstream", true)
                getActivity().startActivity(intent)
                getActivity().overridePendingTransition(R.anim.switch_app_in, R.anim.switch_app_out)
                getActivity().finish()
            }
        }
        homeButton.setOnClickListener(onClickListener)
        setNavigationOnClickListener(onClickListener)

        // The spinner is removed and cleared, so later getLoadingIndicator calls throw.
        if (hasLoadingIndicator()) {
            removeView(loadingIndicator)
            loadingIndicator = null
        }
    }

    /**
     * No-op when the title flag was off.
     */
    fun setAutoFitTitleEnabled(enabled: Boolean) {
        autoFitHelper?.setEnabled(enabled)
    }

    /**
     * Goes through the CharSequence overload below.
     */
    override fun setTitle(resId: Int) {
        title = resources.getString(resId)
    }

    /**
     * titleView is null until setUpViews creates it, so earlier calls and calls on toolbars
     * without the title flag are dropped.
     */
    override fun setTitle(sequence: CharSequence?) {
        titleView?.text = sequence
    }

    /**
     * invalidate schedules a redraw so dispatchDraw picks up the new color.
     */
    private fun updateDividerPaint() {
        dividerPaint.color = styled.dividerColor
        invalidate()
    }

    /**
     * Draws after the children, so the divider lies on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        if (styled.showDivider) {
            // The rect ends at the bottom padding line and is dividerHeight tall. Example: height
            // 56, paddingBottom 0, dividerHeight 1 and no scroll give top 55, bottom 56; width 400
            // with inset 16 spans x 16 to 384.
            val top = (scrollY + height - paddingBottom - dividerHeight).toFloat()
            canvas.drawRect((scrollX + styled.dividerInset).toFloat(), top, (width + scrollX - styled.dividerInset).toFloat(), top + dividerHeight, dividerPaint)
        }
    }

    /**
     * Inflates social_actions into the existing menu, removes the actions this item or user cannot
     * use, wires a click listener for the rest and tints the icons. Each call inflates again and
     * adds another listener.
     */
    fun setUpSocialActions(section: Section, feedItem: FeedItem, canComment: Boolean, rootItem: FeedItem, navFrom: String) {
        // Throws if the config service is missing, due to !!.
        val service = FlipboardManager.instance.getConfigService("flipboard")!!
        // Looks up menu_like on each commentary change and swaps its icon for the liked or unliked
        // form.
        val observer = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                menu.findItem(R.id.menu_like)?.let {
                    val isLiked = item.isLiked
                    it.icon = getLikeIcon(service, isLiked)
                }
            }
        }
        likeObserver = observer
        val currentUser = FlipboardManager.instance.currentUser
        val loggedOut = currentUser.hasNoFlipboardAccount()
        val menu = menu
        getActivity().menuInflater.inflate(R.menu.social_actions, menu)

        // The social share item stays only when loggedOut is true and the root item can be shared
        // through the service; its title and icon then come from that service.
        if (loggedOut && rootItem.canShare(service)) {
            menu.findItem(R.id.menu_share_social).setTitle(StringUtil.capitalize(service.singularShareItemString())).setIcon(FlipboardUtils.getShareIconRes(service))
        } else {
            menu.removeItem(R.id.menu_share_social)
        }

        // Without a shareable link the system share item is removed; otherwise an active messenger
        // thread swaps in the messenger icon.
        if (!rootItem.canShareLink) {
            menu.removeItem(R.id.menu_share_system)
        } else if (FacebookMessengerProxy.messengerThreadActive) {
            // Override system intent to Messenger icon
            val item = menu.findItem(R.id.menu_share_system)
            if (item != null) {
                item.setIcon(R.drawable.actionbar_facebook_messenger)
            }
        }

        // add/comment/like
        val itemForFlipboardLike = feedItem.itemForFlipboardLike
        // The like item follows the same loggedOut rule and also needs a like target; its title,
        // icon and checked state reflect the current like.
        if (loggedOut && itemForFlipboardLike != null) {
            val isLiked = itemForFlipboardLike.isLiked
            menu.findItem(R.id.menu_like).setTitle(StringUtil.capitalize(AttributionTextBuilder.getSocialActionName(getActivity(), service))).setIcon(getLikeIcon(service, isLiked)).setChecked(isLiked)
            // The observer is registered only while the toolbar is attached and dropped on detach,
            // so a detached toolbar gets no updates.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    itemForFlipboardLike.addObserver(observer)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    itemForFlipboardLike.removeObserver(observer)
                }
            })
        } else {
            menu.removeItem(R.id.menu_like)
        }

        // The comment item needs both the item's reply ability and canComment.
        if (feedItem.primaryItem.canReply && canComment) {
            menu.findItem(R.id.menu_comment).setIcon(FlipboardUtils.getCommentIconRes(service))
        } else {
            menu.removeItem(R.id.menu_comment)
        }

        // The add item follows the same canShareLink rule as the system share item.
        if (rootItem.canShareLink) {
            menu.findItem(R.id.menu_flip).setTitle(StringUtil.capitalize(resources.getString(R.string.add_button)))
        } else {
            menu.removeItem(R.id.menu_flip)
        }

        // Saving images is offered only where ImageSavePolicy allows it.
        if (!ImageSavePolicy.isSaveable(rootItem)) {
            menu.removeItem(R.id.menu_save_image)
        }

        // Fixed to true, so flipItem always gets the "detail" source.
        val fromDetail = true
        // Added at the front, so it runs before the default home and debug handler; ids it does
        // not know return false and fall through to that handler.
        addMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.menu_like -> {
                        // A like click with no like target is still reported as handled.
                        if (itemForFlipboardLike != null) {
                            SocialActions.likeItem(getActivity(), section, rootItem, itemForFlipboardLike, navFrom)
                        }
                        return true
                    }
                    R.id.menu_comment -> {
                        SocialActions.openComments(feedItem, section, getActivity(), "detail_button")
                        return true
                    }
                    R.id.menu_flip -> {
                        SocialActions.flipItem(getActivity(), getActivity().contentContainer, section, rootItem, if (fromDetail) "detail" else "social_card")
                        return true
                    }
                    R.id.menu_share_social -> {
                        SocialActions.shareWithLogin(getActivity(), section, rootItem, navFrom)
                        return true
                    }
                    R.id.menu_share_system -> {
                        // Checked again at click time, so the share target follows the messenger
                        // state at that moment, not at setup.
                        if (FacebookMessengerProxy.messengerThreadActive) {
                            FacebookMessengerProxy.shareToMessenger(section, rootItem)
                        } else {
                            SocialActions.shareItem(getActivity(), rootItem, section, navFrom)
                        }
                        return true
                    }
                    R.id.menu_save_image -> {
                        ImageSaver.saveImage(getActivity(), rootItem, section)
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            }
        })

        // Retints after all removals and icon changes, skipping compose and a checked like item.
        tintMenuIcons()

        // Keeps every action in the overflow while the up link is shown, matching setUpNavigation.
        if (styled.showUpLink) {
            hideMenuItemActions()
        }
    }

    /**
     * Liked icons use brand red; otherwise the same gray, white or black order as other menu
     * icons. The drawable is mutated before tinting so the tint does not reach other users of the
     * same resource.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val tintColor = if (isLiked)
            ContextCompat.getColor(context, R.color.brand_red)
        else
            if (styled.useGrayIcons) ContextCompat.getColor(context, R.color.nav_gray) else if (styled.inverted) Color.WHITE else Color.BLACK
        val icon = ResourcesCompat.getDrawable(resources, FlipboardUtils.getLikeIconRes(service, isLiked), null)!!.mutate()
        ColorUtils.tint(icon, tintColor)
        return icon
    }

    // Listeners added later are asked first; the first one that handles the click stops the rest.
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Inserting at index 0 is what puts later listeners first.
        menuItemClickListeners.add(0, listener)
    }

    // Don't expose setOnMenuItemClickListener. Client should use addMenuItemClickListener instead.
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Any other listener is ignored, so outside code cannot replace the dispatcher.
        if (listener === internalMenuClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Reads the FLToolbar attributes by index: 0 flags, 1 divider color, 2 show divider, 3 divider
     * inset, 4 navigation icon, 5 inverted, 6 up link, 7 gray icons, 8 title. Initializers run top
     * to bottom and init recycles the array, so any property that reads it must be declared above
     * init.
     */
    inner class Styled(set: AttributeSet? = null) {
        // Attribute indices of the FLToolbar styleable
        private var styledAttributes: TypedArray? = context.obtainStyledAttributes(set, AppAttrs.Styleable.FLToolbar)
        var showNavigationIcon = booleanAttr(4)
        var showUpLink = booleanAttr(6)
        var inverted = booleanAttr(5)
        var useGrayIcons = booleanAttr(7)
        /**
         * Null when the attribute is absent; handed to titleView in setUpViews.
         */
        var title: String? = styledAttributes?.getString(8)
        /**
         * Bit set tested against TITLE_ENABLED, FOLLOW_ENABLED and BUSY_ENABLED; 0 when absent.
         */
        var flags = styledAttributes?.getInt(0, 0) ?: 0
        /**
         * Its setter repaints with the current dividerColor when the value is changed later.
         */
        var showDivider = booleanAttr(2)
            set(showDivider) {
                field = showDivider
                updateDividerPaint()
            }
        /**
         * -1 when absent; setUpViews then replaces -1 with the theme separator color.
         */
        var dividerColor = styledAttributes?.getColor(1, -1) ?: -1
        /**
         * Falls back to container_margin when the attribute is missing; trimmed from both ends of
         * the divider.
         */
        var dividerInset = context.resources.getDimensionPixelSize(R.dimen.container_margin).let { fallback ->
            styledAttributes?.getDimensionPixelSize(3, fallback) ?: fallback
        }

        init {
            // Recycled once after all reads; set to null so helpers called later read nothing.
            styledAttributes?.recycle()
            styledAttributes = null
        }

        /**
         * A missing attribute, or a null array after recycle, gives false.
         */
        private fun booleanAttr(index: Int) = styledAttributes?.getBoolean(index, false) ?: false

        // The background the toolbar had before it was made transparent
        private var opaqueBackground: Drawable? = null

        /** Shows the toolbar without its background (over the content), or with it again. */
        fun makeTransparent(transparent: Boolean) {
            if (transparent) {
                // Only the first transparent call saves the background, so repeated calls do not
                // save the transparent color over it.
                if (opaqueBackground == null) {
                    opaqueBackground = background
                }
                setBackgroundColor(Color.TRANSPARENT)
            } else if (opaqueBackground != null) {
                background = opaqueBackground
                opaqueBackground = null
            }
        }
    }

    /**
     * Holds the flag bits, line limits and the theme selection needed before an instance exists.
     */
    companion object ThemeHelper {
        private const val FLAVOR_FLIPBOARD = "flipboard"

        // Bits of the flags attribute of FLToolbar
        private const val TITLE_ENABLED = 0x1
        private const val FOLLOW_ENABLED = 0x2
        private const val BUSY_ENABLED = 0x4

        private const val DEFAULT_TITLE_MAX_LINES = 2
        private const val DEFAULT_NAV_TEXT_MAX_LINES = 2

        /**
         * Divider thickness in pixels, shared by every toolbar.
         */
        private var dividerHeight = 1

        /**
         * One LayoutParams object used by setCustomTitleView: content width, full height,
         * centered.
         */
        private val customTitleParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        /**
         * Runs before the base constructor, so it reads the attributes itself, with defStyleAttr.
         * Index 7, read by Styled as useGrayIcons, selects the tablet footer style and wins over
         * inverted at index 5; with neither set the regular style is used.
         */
        fun createThemedContext(context: Context, set: AttributeSet, defStyleAttr: Int): Context {
            val styledAttributes: TypedArray = context.obtainStyledAttributes(set, AppAttrs.Styleable.FLToolbar, defStyleAttr, 0)
            val inverted = styledAttributes.getBoolean(5, false)
            val tabletFooter = styledAttributes.getBoolean(7, false)
            styledAttributes.recycle()
            val style = if (tabletFooter) R.style.FLToolbar_TabletFooter else if (inverted) R.style.FLToolbar_Inverted else R.style.FLToolbar_Regular
            return ContextThemeWrapper(context, style)
        }
    }
}
