/*
 * Turns a section's page groups into flippable pages for a FlipAdapter host, and builds the item
 * views inside them. instantiateItem takes groups[position] and gets either a carousel cover from
 * CarouselCoverHelper or a SectionPage from the companion ViewFactory, then fits that page's
 * header with a toolbar. destroyItem detaches the toolbar into toolbarPool so that a later page
 * with the same title style can reuse it. createGroupPage picks the page class and the page-level
 * layout flags item by item, and hands each item to createItemView. createItemView picks the view
 * class by item kind and calls itself to build wrapped child views. hiddenItemIds is filled from
 * user feedback events and read whenever item views are created.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView2
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.CarouselCoverHelper
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.BigCaptionItemView
import flipboard.gui.section.item.GenericSuggestedFollowItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.FlaggedItemHolder
import flipboard.gui.section.item.StoryBoardView
import flipboard.gui.section.item.StoryboardVideoItemView
import flipboard.gui.section.item.AutoplayVideoItemView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.ItemFacebookAdView
import flipboard.gui.section.item.SectionPostView
import flipboard.gui.section.item.PageboxEducationView
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.OverflowItemView
import flipboard.gui.section.item.RoundUpView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionPageTemplate
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ConfigAccess
import flipboard.service.User
import flipboard.service.audio.AudioPlayer
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.ObjectPool2
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.util.CrashReporter
import flipboard.util.FlipLog
import flipboard.util.FlipboardUtils
import flipboard.util.ImageManager
import flipboard.util.SocialActions
import flipboard.util.bindToActivity
import flipboard.util.getActivity
import rx.functions.Action1

/**
 * The constructor arguments serve every page it creates: listeners and the tracker go down to each
 * page and item view, isPaged sets each group's hasTweetList, hideTitle decides follow button
 * visibility, and openedFromThirdParty decides navigation and masthead click handling.
 */
class SectionViewAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val onClickListener: View.OnClickListener,
        private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        private val mastheadClickListener: View.OnClickListener,
        private val onHorizontalPageChange: () -> Unit,
        private val navFrom: String,
        private val isPaged: Boolean,
        private val hideTitle: Boolean,
        private val openedFromThirdParty: Boolean,
        private val sectionViewUsageTracker: SectionViewTracker?) : FlipAdapter() {

    /**
     * getCount and instantiateItem read this list directly by position, and getItemPosition looks
     * groups up in it to tell the host where an existing page now sits.
     */
    @JvmField
    var groups: List<SectionPageGroup> = emptyList()

    /**
     * The same set instance is handed to every page and item builder, so a page created after a
     * hide sees the id; createItemView only checks the set at the moment a view is built.
     */
    var hiddenItemIds: MutableSet<String> = mutableSetOf()
        private set

    /**
     * Holds toolbars that destroyItem detached from a page header, for instantiateItem to hand to
     * a later page whose title style matches.
     */
    private val toolbarPool = ObjectPool2()

    override fun getCount() = groups.size

    /**
     * Builds the view for groups[position], adds it to the container and returns that same view as
     * the page key, which is why isViewFromObject compares by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        val view: View

        // Must be set before createGroupPage, which copies hasTweetList into each item's
        // hasOpaqueHeader flag.
        group.hasTweetList = !isPaged

        // Favorite covers go through FlipView.addPage, so the container must be a FlipView in this
        // case; they get no header toolbar and no bindItems call.
        if (group.pageType == SectionPageGroup.PageType.FAVORITE_COVER) {
            view = CarouselCoverHelper.createCarouselCover(activity, container as FlipView, section,
                    hiddenItemIds, onClickListener, onHorizontalPageChange, sectionViewUsageTracker, navFrom)
            container.addPage(view, false)
        } else {
            // enablePaging is false here, so createItemView never picks the phone OverflowItemView
            // for posts on these pages.
            val page = ViewFactory.createGroupPage(activity, section, group, false, hiddenItemIds, onClickListener,
                    onHorizontalPageChange, sectionViewUsageTracker, navFrom)
            view = page
            // Only the first page of a topic or of a qualifying profile becomes a cover page;
            // these flags then steer the header choice, title color and divider below.
            if (position == 0) {
                if (section.isTopic) {
                    page.hideTitle()
                    page.coverPage = true
                    page.topicCoverPage = true
                    page.fullBleed = false
                    page.setBlackBackground(false)
                } else if (section.isFlipboardProfile && (section.hasStyle("privateProfile") || section.sidebarGroups
                                .orEmpty()
                                .asSequence()
                                .map(Section.RenderHintsSelector)
                                .filter(Section.ProfileHintFilter(section))
                                .any())) {
                    // A profile qualifies when it has the privateProfile style or any sidebar
                    // group whose render hints pass ProfileHintFilter; a null sidebarGroups counts
                    // as having none.
                    page.hideTitle()
                    page.coverPage = true
                    page.profileCoverPage = true
                    page.alwaysHideSeperator = true
                    page.fullBleed = false
                    page.setBlackBackground(false)
                }
            }

            page.setIsOpenedFromThirdParty(openedFromThirdParty)

            page.mastheadClickListener = mastheadClickListener
            // Pages without a header view skip all toolbar work and are only bound and added.
            val headerView = page.headerView
            if (headerView != null) {
                // A divider shows unless the page forbids separators, the user turned dividers off
                // in preferences, or the page is an image page that is not full bleed.
                var showDivider = !page.alwaysHideSeperator && (page.fullBleed || !page.imagePage)
                        && !FlipboardManager.getPreferences().getBoolean("pref_key_hide_fullbleed_dividers", false)
                // blackTitleText means white text on a dark background; because && binds tighter
                // than ||, either a black background alone or a full-bleed non-cover page is
                // enough.
                var blackTitleText = page.blackBackground || page.fullBleed && !page.coverPage

                if (page.topicCoverPage) {
                    headerView.addTopicHeader(page.section)
                } else if (page.profileCoverPage) {
                    headerView.addProfileHeader(page.section)
                } else {
                    val franchise = page.group.franchise
                    // A franchise with a non-blank section title gets its own header, which
                    // overrides both the title color and the divider.
                    if (franchise != null && franchise.sectionTitle != null && !franchise.sectionTitle.isBlank()) {
                        headerView.addFranchiseHeader(page.section, franchise)
                        blackTitleText = false
                        showDivider = false
                    } else {
                        // The gradient goes only behind light title text on non-cover pages that
                        // allow it.
                        if (blackTitleText && !page.coverPage && page.useGradient) {
                            headerView.setBackgroundResource(R.drawable.top_text_gradient)
                        }
                    }
                }

                val user = FlipboardManager.instance.currentUser

                // Reuse a pooled toolbar of the same style if one is available
                var toolbar: FLToolbar? = null
                // A pooled toolbar must match the inverted style, since blackTitleText chose its
                // layout when it was inflated; removing it from the pool keeps two pages from
                // sharing one toolbar.
                val pooledIndex = toolbarPool.items.indexOfFirst { it is FLToolbar && it.styled.inverted == blackTitleText }
                if (pooledIndex >= 0) {
                    toolbar = toolbarPool.items.removeAt(pooledIndex) as FLToolbar
                }
                // Only a freshly inflated toolbar gets the setup in this block. A pooled toolbar
                // keeps what this block set when it was first made, and only the steps after the
                // block are redone for the new page.
                if (toolbar == null) {
                    val layoutId = if (blackTitleText) R.layout.toolbar_inverted else R.layout.toolbar_regular
                    toolbar = LayoutInflater.from(page.context).inflate(layoutId, view as ViewGroup?, false) as FLToolbar
                    headerView.setToolbar(toolbar)
                    toolbar.addMenuItemClickListener(onMenuItemClickListener)
                    // Users without a Flipboard account get none of the section menu items and
                    // none of the web links.
                    if (!user.hasNoFlipboardAccount()) {
                        toolbar.inflateMenu(R.menu.section_screen)
                        // Search shows only on tablets, audio controls only while the shared
                        // player exists and is playing, and the content drawer only in TOC home
                        // mode.
                        toolbar.setMenuItemVisible(R.id.section_open_search, FlipboardManager.instance.isTablet)
                        toolbar.setMenuItemVisible(R.id.audio_controls, AudioPlayer.instance != null && AudioPlayer.instance.isPlaying)
                        toolbar.setMenuItemVisible(R.id.section_open_content_drawer, FlipboardManager.instance.homeMode == FlipboardManager.HomeMode.TOC)
                        toolbar.setMenuItemVisible(R.id.section_share_section, false)
                        toolbar.setMenuItemVisible(R.id.section_reset_cover_magazine, false)

                        val contentService = page.section.contentServiceName
                        // Maps each link title's hashCode to its url for
                        // SectionPage.MenuItemLinkListener. A link with a null title still gets a
                        // menu item but no url, and when two links share a title, only the later
                        // url is kept.
                        val linkUrls = android.support.v4.util.ArrayMap<Int, String>()

                        for (link in user.getWebLinks(contentService)) {
                            toolbar.menu.add(Menu.NONE, Menu.NONE, Menu.NONE, link.title)
                            if (link.title != null) {
                                linkUrls.put(link.title.hashCode(), link.url)
                            }
                        }

                        // The link listener is added only when at least one titled link exists.
                        if (!linkUrls.isEmpty()) {
                            toolbar.addMenuItemClickListener(SectionPage.MenuItemLinkListener(page, linkUrls))
                        }
                    }

                    toolbar.setCustomTitleView(R.layout.section_title_view)

                    // Muting a profile needs its profileSectionLink; a profile cover without one
                    // is counted as an unwanted event, and the mute item stays hidden.
                    var canBlockProfileSection = false
                    if (page.profileCoverPage) {
                        if (page.section.meta.profileSectionLink != null) {
                            canBlockProfileSection = true
                        } else {
                            AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "profile_has_null_profile_section_link")
                        }
                    }
                    toolbar.setMenuItemVisible(R.id.section_mute_user, canBlockProfileSection)

                    // The toggle is hidden on the current user's own profile
                    val showBlockUserToggle = page.section.isFlipboardProfile && !(page.section.isProfile
                            && FlipboardManager.instance.currentUser.uid.let { uid ->
                        uid != null && uid != "0" && uid == page.section.tocSection.userid
                    })
                    toolbar.setMenuItemVisible(R.id.section_block_user_toggle,
                            showBlockUserToggle)
                    // The item reads as unblock or block depending on whether the author is
                    // already blocked, and is filled with the section title.
                    val menuText = page.context.getString(if (page.section.tocSection.isBlockingAuthor) R.string.unblock_user_with_name else R.string.block_user_with_name, page.section.title)
                    toolbar.setMenuItemTitle(R.id.section_block_user_toggle, menuText)

                    // configureFollowButton runs only for sections visible to the user, and the
                    // button's visibility is set again after this block from hideTitle.
                    if (page.section.isVisibleTo(user)) {
                        toolbar.configureFollowButton(page.section, page.navFrom)
                    } else {
                        toolbar.setFollowButtonVisibility(View.GONE)
                    }
                    toolbar.setNavigation(true, page.openedFromThirdParty, null)
                    // The cart item is hidden for account holders when the section has no checkout
                    // URL; otherwise its state stays as inflated.
                    if (!user.hasNoFlipboardAccount() && page.section.meta.ecommerceCheckoutURL == null) {
                        toolbar.setMenuItemVisible(R.id.section_shopping_cart, false)
                    }
                    // The density item's title shows a fixed prefix followed by the section's
                    // current prominence override label.
                    val prominenceOverrideLabel = SettingsDensityActivity.getOverrideLabel(page.section.prominenceOverrideType, true)
                    toolbar.setMenuItemTitle(R.id.section_item_prominence_override, page.mgr.resources.getString(R.string.prominence_override_density_display) + ": " + prominenceOverrideLabel)
                }

                // The steps from here on run for pooled and new toolbars alike, so all
                // page-dependent menu state lives here. Sharing, editing and leaving a magazine as
                // contributor are offered only when the page's first item is a section cover; an
                // empty group counts as not.
                val isSectionCover = page.group.items.firstOrNull()?.isSectionCover == true
                toolbar.setMenuItemVisible(R.id.section_share_section, isSectionCover && page.section.isPublicMagazine)

                // userIsContributor is checked only when the user does not own the magazine, so an
                // owner never sees both the edit item and the remove-self item.
                val userOwnsMagazine = page.section.isMagazine && page.section.isOwnedBy(page.mgr.currentUser)
                toolbar.setMenuItemVisible(R.id.section_edit_magazine,
                        isSectionCover && userOwnsMagazine)

                val userIsContributor = !userOwnsMagazine && page.mgr.currentUser.isContributorSection(page.section)
                toolbar.setMenuItemVisible(R.id.section_remove_self_as_contributor,
                        isSectionCover && userIsContributor)

                // Composing a flip needs a magazine the user owns, or one found in the user's
                // magazines by its remote id.
                toolbar.setMenuItemVisible(R.id.menu_flip_compose, page.section.isMagazine
                        && (page.section.isOwnedBy(user)
                        || user.findMagazine(page.section.tocSection.remoteid) != null))
                // The flip item is hidden for private sections.
                toolbar.setMenuItemVisible(R.id.menu_flip, !page.section.tocSection._private)

                val titleView = toolbar.getTitleView()
                if (titleView != null) {
                    titleView.visibility = if (page.titleHidden) View.GONE else View.VISIBLE
                    // Pages opened from a third party keep the title's visibility setting but get
                    // no masthead click, logo or drop arrow handling.
                    if (!page.openedFromThirdParty) {
                        titleView.setOnClickListener(mastheadClickListener)
                        val headerTitle = titleView.findViewById<View>(R.id.header_title) as FLTextView2
                        // The light logo goes on dark backgrounds and the dark logo on light ones;
                        // without a logo that has a valid URL, the text title is shown in the
                        // color opposite to the background.
                        val mastheadLogo: Image? = if (blackTitleText) page.section.meta.getMastheadLogoLight() else page.section.meta.getMastheadLogoDark()
                        if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                            val headerTitleImage = titleView.findViewById<View>(R.id.header_title_image) as FLMediaView
                            headerTitleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                            ImageManager.createBuilder(titleView.getContext())
                                    .load(mastheadLogo)
                                    .loadIntoMediaView(headerTitleImage)
                            headerTitleImage.visibility = View.VISIBLE
                            headerTitle.setVisibility(View.GONE)
                        } else {
                            headerTitle.setText(page.section.title)
                            headerTitle.setTextColor(ContextCompat.getColor(titleView.getContext(), if (blackTitleText) R.color.text_white else R.color.text_black))
                        }
                        val headerDropArrow = titleView.findViewById<View>(R.id.header_drop_arrow) as ImageView
                        if (page.section.isCoverStories) {
                            headerDropArrow.visibility = View.GONE
                        } else {
                            // mutate keeps the tint from changing the shared drawable instance,
                            // and the !! requires the drawable resource to load.
                            val dropArrow = ResourcesCompat.getDrawable(titleView.getResources(), R.drawable.ic_section_content_guide, null)!!.mutate()
                            val tinted = ColorUtils.tint(dropArrow, if (blackTitleText) Color.WHITE else Color.BLACK)
                            headerDropArrow.setImageDrawable(tinted)
                            headerDropArrow.setOnClickListener(SectionPage.PerformClickListener(titleView))
                        }
                    }
                }
                toolbar.styled.showDivider = showDivider
                // This replaces whatever visibility configureFollowButton set: the follow button
                // shows only when the adapter hides titles and the section is visible to the user.
                toolbar.setFollowButtonVisibility(if (hideTitle && page.section.isVisibleTo(user)) View.VISIBLE else View.GONE)
                // Called again so that a pooled toolbar, which skipped the earlier call, is
                // attached to this header.
                headerView.setToolbar(toolbar)
            }
            // Items are bound only after the header is configured, and the page is added to the
            // container last.
            page.bindItems()
            container.addView(view)
        }

        return view
    }

    /**
     * The page is removed first, then its toolbar is detached from the header and pooled. A
     * toolbar that still has a parent is reported rather than pooled, since a view with a parent
     * cannot be added to another header.
     */
    override fun destroyItem(container: ViewGroup, obj: Any) {
        container.removeView(obj as ViewGroup)
        if (obj is SectionPage) {
            val headerView = obj.headerView
            if (headerView != null) {
                val toolbar = headerView.getToolbar()
                if (toolbar != null) {
                    headerView.removeView(toolbar)
                    if (toolbar.parent == null) {
                        toolbarPool.recycle(toolbar)
                    } else {
                        CrashReporter.reportNonFatal(IllegalStateException("Toolbar still had a parent"), "Parent was a " + toolbar.parent?.javaClass)
                    }
                }
            }
        }
    }

    /**
     * instantiateItem returns the page view itself as the key, so identity is the match.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Tells the host where an existing page now belongs after groups changes. A SectionPage is
     * found by its group, and any other page, which here is a carousel cover, maps to the first
     * FAVORITE_COVER group. When nothing matches, the result is POSITION_NONE.
     */
    override fun getItemPosition(obj: Any): Int {
        var index = POSITION_NONE
        if (obj is SectionPage) {
            index = groups.indexOf(obj.group)
            if (index < 0) {
                index = POSITION_NONE
            }
        } else {
            for (i in groups.indices) {
                if (groups[i].pageType == SectionPageGroup.PageType.FAVORITE_COVER) {
                    index = i
                    break
                }
            }
            if (index < 0) {
                index = POSITION_NONE
            }

        }
        return index
    }

    /**
     * Every feedback event except an unmuted source adds the event item's id, when it has one, to
     * hiddenItemIds; hiding an id twice changes nothing because it is a set.
     */
    init {
        /**
         * Collect the ids of items the user hides.
         */
        val user = FlipboardManager.instance.currentUser
        bindToActivity(user.messageBus.observe(), activity).subscribe(object : Action1<User.FeedbackEvent> {
            override fun call(event: User.FeedbackEvent) {
                if (event.reason != User.FeedbackReason.UNMUTED_SOURCE) {
                    event.item.id?.let { hiddenItemIds.add(it) }
                }
            }
        })
    }

    /**
     * Layout facts passed from a page to each item view. The fields other than area are mutable,
     * and a nested child built by createItemView gets the same instance rather than a copy, so
     * setting hasOpaqueHeader there changes the caller's flags too.
     */
    data class ItemViewFlags(
            val area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            var positionInSection: Int,
            var itemsOnPage: Int,
            var positionInGroup: Int)

    /**
     * A view factory for section pages and their item views.
     */
    companion object ViewFactory {
        /**
         * Builds one page for a group and fills it with a view for each item. The page class comes
         * from the group's pageType or adSource. On ordinary pages each item is classified and may
         * switch page-level flags such as fullBleed, fullMargin or the black background, and where
         * items set a flag more than once, the last one wins. Must run on the UI thread.
         */
        fun createGroupPage(
                activity: FlipboardActivity, section: Section, group: SectionPageGroup,
                enablePaging: Boolean, hiddenItemSet: MutableSet<String>,
                onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit,
                sectionViewUsageTracker: SectionViewTracker?, navFrom: String
        ): SectionPage {
            FlipboardUtils.checkUiThread("SectionViewAdapter.getPageForGroup")
            val page: SectionPage

            // No-content and loading groups share the loader page; for no content, the loader only
            // hides its loading indicator.
            if (group.pageType == SectionPageGroup.PageType.NO_CONTENT) {
                page = SectionLoader(activity, section, navFrom)
                page.hideLoading()
            } else if (group.pageType == SectionPageGroup.PageType.LOADING) {
                page = SectionLoader(activity, section, navFrom)
            } else if (group.adSource != null) {
                val ad = group.adSource.ad
                val adPage = AdGroupPage(activity, group, section, navFrom, ad)
                val adItemView = View.inflate(activity, R.layout.item_ad, null) as AdItemView
                adItemView.bind(section, group.adSource)
                adItemView.setVideoInfo(adPage.ad)
                adPage.addItemViewHolder(adItemView)
                adPage.fullBleed = true
                page = adPage
            } else {
                page = SectionPage(activity, group, section, sectionViewUsageTracker, navFrom)
                var blackBg = false
                // The page kind is decided only when every item has the same type, and mixed
                // groups keep the plain layout. Only all-image pages on tablets ask for a black
                // background.
                if (group.allItemsOfType("image")) {
                    page.imagePage = true
                    blackBg = FlipboardManager.instance.isTablet
                } else if (group.allItemsOfType("video")) {
                    page.videoPage = true
                } else if (group.allItemsOfType("section")) {
                    page.sectionTilePage = true
                } else if (group.allItemsOfType("audio")) {
                    page.audioPage = true
                }
                // setBlackBackground returns the value actually applied, and that value, not the
                // request, becomes each item's inverted flag.
                blackBg = page.setBlackBackground(blackBg)
                var allowAutoPlay = true
                val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                val num = group.items.size
                // for each item in the group...
                for (positionInGroup in 0..num - 1) {
                    var item = group.items[positionInGroup]

                    var type = item.type
                    // items of unknown type are shown as status items
                    if (type == null || !FeedItemUtil.ITEM_TYPES.contains(type.toLowerCase())) {
                        // An unknown or missing type is rendered from the first item that refers
                        // to it, if any, and typed as status, so the type-based layout branches
                        // below skip it.
                        AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "unknown_item_in_group")
                        FlipLog.MAIN.debug("Not sure what kind of item %s is!", item)
                        val referredItems = item.referredByItems
                        item = referredItems?.firstOrNull() ?: item
                        type = "status"
                    }

                    // The template must have an area for each item position in the current
                    // orientation, and fullBleed comes from that area's flag for the orientation.
                    val area = group.template.getAreas(portrait)[positionInGroup]

                    val fullBleed = portrait && area.fullBleedPortrait || !portrait && area.fullBleedLandscape

                    val hasFranchise = group.franchise != null
                    // True for cover-stories sections on phones; this case, topic sections and
                    // franchise groups all turn full bleed off.
                    val isTabletCoverStory = section.isCoverStories && FlipboardManager.instance.isPhone
                    val isTopic = section.isTopic
                    val useFullBleed = fullBleed && !hasFranchise && !isTabletCoverStory && !isTopic

                    // A null excerpt or title counts as absent; a post with neither and with an
                    // available image is laid out like an image below.
                    val hasCaptionText = item.strippedExcerptText?.isNotEmpty() ?: false
                    val hasTitle = item.title?.isNotEmpty() ?: false

                    val inflater = LayoutInflater.from(activity)
                    var holder: SectionItemView?
                    if ("pagebox" == type) {
                        // The pagebox hint type picks the view; a hint type not listed yields no
                        // holder, and the item is left off the page.
                        val hints = group.pagebox.pageboxHints
                        val isPhone = FlipboardManager.instance.isPhone

                        holder = when (hints.type) {
                            "pageboxSuggestedFollows", "recommendedMagmakers" -> View.inflate(activity, R.layout.suggested_follow_pagebox_flipping, null) as GenericSuggestedFollowItemView
                            "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile" -> PageboxEducationView(activity)
                            "pageboxCarousel" -> {
                                // A carousel pagebox makes the whole page full bleed and is bound
                                // immediately with a null item.
                                val paginatedCarousel = View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                                page.fullBleed = true
                                paginatedCarousel.bind(section, null)
                                paginatedCarousel
                            }
                            "pageboxGrid" -> View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                            "pageboxList" -> {
                                // List pageboxes use the flipping suggested-follow layout with
                                // full bleed on phones, and the list layout without full bleed on
                                // tablets.
                                val tmpHolder = if (isPhone)
                                    View.inflate(activity, R.layout.suggested_follow_pagebox_flipping, null) as GenericSuggestedFollowItemView
                                else
                                    View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                                page.fullBleed = isPhone
                                tmpHolder
                            }
                            else -> null
                        }
                    } else {
                        // inverted follows the page's applied black background, and
                        // positionInSection offsets by the group index: group index 10 and
                        // position 2 give 12. itemsOnPage is the template's item count, not the
                        // group's.
                        val viewFlags = ItemViewFlags(area, blackBg, (hasFranchise || group.hasTweetList),
                                group.index + positionInGroup, group.template.numberOfItems, positionInGroup)


                        // Only the first video with an h264 URL may autoplay: in a group of three
                        // such videos, the first gets true, and the flag is then cleared for the
                        // other two.
                        var itemAllowAutoPlay = item.isVideo && item.h264URL != null && allowAutoPlay
                        if (itemAllowAutoPlay) {
                            allowAutoPlay = false
                        }

                        // The item is rendered as a hidden placeholder when its id is in the
                        // shared hidden set.
                        holder = createItemView(inflater, page, section, group, item, enablePaging, viewFlags,
                                itemAllowAutoPlay, hiddenItemSet.contains(item.id), onClickListener,
                                onHorizontalPageChange, false, sectionViewUsageTracker)


                        val isPhone = FlipboardManager.instance.isPhone

                        // Once the view is built, the item's kind decides the page layout, and a
                        // caption item always turns full bleed off for the page.
                        if (item.getCaptionItem() != null) {
                            page.fullBleed = false
                        } else if ("image" == type || "post" == type && !hasCaptionText && !hasTitle && item.getAvailableImage() != null || "video" == type) {
                            if (!FlipboardManager.instance.isTablet) {
                                if (ImageItemViewPhone.isNearAspectRatio(item, area.getWidth(portrait), area.getHeight(portrait))
                                        && useFullBleed) {

                                    page.fullBleed = true
                                }
                            }
                        } else if ("post" == type || "promotedAction" == type) {
                            if (section.meta.isNumbered) {
                                // Enumerated posts have their own layout
                            } else {
                                // A post with 12 or more images on a one-area template counts as
                                // too many images, and full bleed is not set for it here.
                                val wontFitAllImages = item.getImageCount() >= 12 && group.template.areas.size == 1

                                val hasCaptionItem = item.getCaptionItem() != null
                                if (!wontFitAllImages
                                        && useFullBleed
                                        && item.canShowFullBleedImage(area.getWidth(portrait), area.getHeight(portrait))
                                        && !hasCaptionItem) {
                                    page.fullBleed = true
                                }
                            }
                        } else if (item.isAlbum) {
                            // A single album with sub-items, alone on the page, gets full margins
                            // instead of full bleed.
                            if (!item.items.isNullOrEmpty() && positionInGroup == 0 && group.items.size == 1) {
                                page.fullMargin = true
                            }
                        } else if ("audio" == type) {
                            if (!FlipboardManager.instance.isTablet && useFullBleed) {
                                page.fullBleed = true
                            }
                        } else if ("section" == type) {
                            // On phones this follows useFullBleed; on tablets isPhone is false, so
                            // the page is set to not full bleed.
                            page.fullBleed = if (isPhone) useFullBleed else isPhone
                        } else if ("sectionCover" == type) {
                            // A section cover forces a black background, hides the title, and may
                            // clear full bleed set by an earlier item.
                            page.setBlackBackground(true)
                            page.fullBleed = useFullBleed
                            page.hideTitle()
                        } else if (item.isVideoAd) {
                            // On a one-item template the header takes the item's background color
                            // with scaled alpha, and a VAST video ad alone on the page goes full
                            // bleed.
                            if (group.template.numberOfItems == 1) {
                                page.setHeaderBackground(ColorUtils.scaleAlpha(ColorUtils.parseColor(item.backgroundColor)))
                            }
                            if (item.VAST != null && viewFlags.itemsOnPage == 1) {
                                page.fullBleed = true
                            }
                        } else if (item.isStoryBoard) {
                            page.alwaysHideSeperator = true
                        }
                    }

                    if (holder != null) {

                        // A muted item's holder is swapped for a flagged placeholder, so the
                        // listeners below attach to the placeholder.
                        if (Section.isMuted(item)) {
                            holder = FlaggedItemHolder(activity, page)
                        }

                        holder.view.setOnClickListener(onClickListener)

                        // bind the flip action to the item tagged on the view
                        val itemView = holder.view
                        // Action 0 flips whatever item is in the view's tag at click time, and the
                        // cast needs that tag to be a FeedItem.
                        holder.setActionClickListener(0, View.OnClickListener {
                            val taggedItem = itemView.tag as FeedItem
                            SocialActions.flipItem(activity, itemView, section, taggedItem, "layout")
                        })
                        page.addItemViewHolder(holder)
                    }
                }
            }
            return page
        }

        /**
         * Builds the view for one item, with checks in a fixed order: hidden, storyboard, a lone
         * round-up on phones, status, the optional big-caption wrapper, then media or item kind.
         * isFullBleed is true on the nested calls made for wrapper children, which keeps those
         * children from being wrapped again as round-ups or big captions. Any case that finds no
         * view returns a flagged placeholder, so the result is never null.
         */
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section, group: SectionPageGroup?,
                           item: FeedItem, enablePaging: Boolean, itemViewFlags: ItemViewFlags, allowAutoPlay: Boolean,
                           isHidden: Boolean, onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit, isFullBleed: Boolean,
                           sectionViewUsageTracker: SectionViewTracker?): SectionItemView {
            var result: SectionItemView? = null

            val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val fullBleed = portrait && itemViewFlags.area.fullBleedPortrait || !portrait && itemViewFlags.area.fullBleedLandscape

            val isTabletCoverStory = section.isCoverStories && FlipboardManager.instance.isPhone
            val isTopic = section.isTopic
            // Here an opaque header, rather than a franchise, turns full bleed off, along with the
            // same cover-stories and topic cases as in createGroupPage.
            val useFullBleed = fullBleed && !itemViewFlags.hasOpaqueHeader && !isTabletCoverStory && !isTopic
            val sectionTileAspectRatio = 1.25


            // Screen-relative aspect of the item's area. On a 1080 by 1920 screen, a full-width
            // area of height 0.5 gives 1080 / 960 = 1.125, which is not wide; height 0.4 gives
            // 1080 / 768 = 1.41, which is wide. Audio and section links use their wide layouts
            // above 1.25.
            val itemAspectRatio = ScreenUtil.getScreenWidth() * itemViewFlags.area.getWidth(portrait) /
                    (ScreenUtil.getScreenHeight() * itemViewFlags.area.getHeight(portrait))
            val isSectionWideAspect = itemAspectRatio > sectionTileAspectRatio // is this itemView wide screen

            // A hidden item shows the placeholder with the hidden text, whatever its kind.
            if (isHidden) {
                result = FlaggedItemHolder(inflater.context, parent)
                val textView = result.view.findViewById<View>(R.id.removed_text) as FLTextView2
                textView.setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
            } else if (item.isStoryBoard) {
                val storyBoardView = StoryBoardView(inflater.context)
                storyBoardView.sectionViewUsageTracker = sectionViewUsageTracker
                storyBoardView.setViewFlags(itemViewFlags)
                storyBoardView.storyBoardClickListener = onClickListener
                storyBoardView.onHorizontalPageChange = onHorizontalPageChange
                result = storyBoardView
            } else {
                val items = group?.let { it.items }

                // A round-up is wrapped only on phones, when it is its group's only item and not
                // already inside a wrapper. Its child comes from the recursive call with autoplay
                // off and not hidden, and is then bound, tagged and given the click listener here.
                if (FlipboardManager.instance.isPhone
                        && items != null && items.size == 1
                        && !isFullBleed
                        && item.isRoundUp) {

                    val roundUpView = RoundUpView(inflater.context)
                    roundUpView.sectionViewUsageTracker = sectionViewUsageTracker
                    roundUpView.tag = item
                    val holder = createItemView(inflater, roundUpView, section, group, item, enablePaging, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                    roundUpView.setChildView(holder)
                    val view = holder.view
                    holder.bind(section, item)
                    view.setOnClickListener(onClickListener)
                    view.tag = item
                    result = roundUpView
                } else if (item.isStatus) {
                    result = inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                } else {
                    var bigCaptionView: BigCaptionItemView? = null
                    if (!isFullBleed) {

                        // The big caption wrapper is off unless the preference enables it, and
                        // even then applies only to phone items with a caption item and an image,
                        // alone on the page. It marks an opaque header on the caller's own flags
                        // object before building the child.
                        val useBigCaptionLayout = FlipboardManager.getPreferences().getBoolean("use_big_caption_layout", false)
                        if (useBigCaptionLayout) {
                            if (FlipboardManager.instance.isPhone
                                    && item.getCaptionItem() != null && item.hasImage() && itemViewFlags.itemsOnPage == 1) {
                                val captionItemView = inflater.inflate(R.layout.item_big_caption, parent, false) as BigCaptionItemView
                                val newFlags = itemViewFlags
                                newFlags.hasOpaqueHeader = true
                                captionItemView.bind(section, item)
                                val holder = createItemView(inflater, captionItemView, section, group, item, enablePaging, newFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                                holder.bind(section, item)
                                holder.view.setTag(item)
                                holder.view.setOnClickListener(onClickListener)
                                captionItemView.setChildView(holder)
                                captionItemView.view.setTag(item)
                                bigCaptionView = captionItemView
                            }
                        }
                    }
                    if (bigCaptionView != null) {
                        result = bigCaptionView
                    } else if (item.isVideo && item.getCustomizerVideoUrl() != null) {
                        result = StoryboardVideoItemView(inflater.context)
                    } else if (item.isVideo && item.h264URL != null) {
                        val videoItemView = AutoplayVideoItemView(inflater.context)
                        videoItemView.sectionViewUsageTracker = sectionViewUsageTracker
                        // Only the item createGroupPage marked gets autoplay; the nested calls
                        // always pass false.
                        videoItemView.allowAutoPlay = allowAutoPlay
                        videoItemView.setTag(item)
                        result = videoItemView
                    } else if (item.isImage || item.isVideo) {
                        if (FlipboardManager.instance.isTablet) {
                            result = inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet
                            // The attribution view, when the layout has one, carries the item as
                            // its tag.
                            result.findViewById<View>(R.id.attribution)?.tag = item
                        } else {
                            val imageItemViewPhone = inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone
                            imageItemViewPhone.bind(section, item)
                            imageItemViewPhone.setInverted(itemViewFlags.inverted)

                            // Full bleed only when the image is near the area's aspect ratio
                            val isNearAspectRatio = ImageItemViewPhone.isNearAspectRatio(item, itemViewFlags.area.getWidth(portrait), itemViewFlags.area.getHeight(portrait))
                            imageItemViewPhone.setIsFullBleed(isNearAspectRatio && useFullBleed)
                            result = imageItemViewPhone
                        }
                    } else if (item.isPost || item.isPromotedAction) {
                        // Overflow post views need a phone and paging enabled; pages built through
                        // instantiateItem pass false, so they never get one.
                        if (FlipboardManager.instance.isPhone && enablePaging) {
                            // create view that keeps vertical scroll with child link preview view
                            val overflowItemView = OverflowItemView(inflater.context)
                            overflowItemView.bind(section, item)
                            overflowItemView.getOverflowIconView().setOnClickListener(OverflowClickListener(overflowItemView, section))
                            result = overflowItemView
                            overflowItemView.getView().setTag(item)
                        } else if (section.meta.isNumbered) {
                            val enumeratedView = inflater.inflate(R.layout.item_post_enumerated, parent, false) as PostItemEnumeratedView
                            // Numbered sections show the item's position in the section, which is
                            // the group index plus its position in the group.
                            enumeratedView.setNumber(itemViewFlags.positionInSection)
                            result = enumeratedView
                            result!!.view.setTag(item)
                        } else {
                            // This local shadows the isFullBleed parameter; here it means the post
                            // may show its image full bleed within its area.
                            var isFullBleed = useFullBleed
                            isFullBleed = isFullBleed && item.canShowFullBleedImage(itemViewFlags.area.getWidth(portrait),
                                    itemViewFlags.area.getHeight(portrait))

                            if (FlipboardManager.instance.isPhone) {
                                val postView = SectionPostView(inflater.context)
                                postView.bind(section, item)
                                // A gallery post, with 12 or more images alone on the page, is
                                // never forced to full bleed. canFullBleed needs the area at the
                                // top and full width, with one item or at least three on the page,
                                // so two-item pages never allow it.
                                val isGalleryPost = item.getImageCount() >= 12 && itemViewFlags.itemsOnPage == 1
                                postView.setCanFullBleed(itemViewFlags.area.getY(portrait) == 0f && itemViewFlags.area.getWidth(portrait) == 1f && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                                if (!isGalleryPost && isFullBleed) {
                                    postView.setMustFullBleed(true)
                                }
                                postView.setIsGalleryPost(isGalleryPost)
                                result = postView
                            } else {
                                val postView = PostItemView(inflater.context)
                                postView.setIsFullBleed(isFullBleed)
                                result = postView
                            }
                            result!!.view.setTag(item)
                        }
                    } else if (item.isAlbum) {
                        // An album without sub-items leaves result null, and so becomes the
                        // flagged placeholder.
                        if (!item.items.isNullOrEmpty()) {
                            result = inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView
                            result.findViewById<View>(R.id.attribution)?.tag = item
                        }
                    } else if (item.isAudio) {
                        val audioView: AudioView
                        if (isSectionWideAspect) {
                            audioView = inflater.inflate(R.layout.audio_item_land, parent, false) as AudioView
                        } else {
                            audioView = inflater.inflate(R.layout.audio_item_core, parent, false) as AudioView
                        }
                        audioView.setFlippingUI(useFullBleed)
                        audioView.setTag(item)
                        result = audioView
                    } else if (item.isType("list")) {
                        result = inflater.inflate(R.layout.item_list_tablet, parent, false) as ListItemView
                    } else if (item.isSection) {
                        if (isSectionWideAspect) {
                            result = inflater.inflate(R.layout.section_link_item_land, parent, false) as SectionLinkItemView
                        } else {
                            result = inflater.inflate(R.layout.section_link_item_core, parent, false) as SectionLinkItemView
                        }
                        (result as SectionLinkItemView).setIsFullBleed(useFullBleed)
                        // Added for section page transition
                        result.view.tag = item
                    } else if (item.isSectionCover) {
                        result = inflater.inflate(R.layout.section_cover, parent, false) as SectionCover
                        // Added for section page transition
                        result!!.view.tag = item
                    } else if (item.isActivityItem) {
                        result = inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView
                        // newFlags is the same object as itemViewFlags, so marking an opaque
                        // header also changes the caller's flags. The child is built from
                        // refersTo, which must be non-null, and both the wrapper and the child are
                        // tagged with it.
                        val newFlags = itemViewFlags
                        newFlags.hasOpaqueHeader = true
                        val holder = createItemView(inflater, result, section, group, item.refersTo!!, enablePaging, newFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                        result.setChildView(holder)
                        result.view.tag = item.refersTo
                        holder.view.tag = item.refersTo
                    } else if (item.isNativeAd) {
                        var tryAdItemTopLayout = ConfigAccess.getConfigSetting().DisableFacebookAdImageTopLayout
                        // When the config setting is true, Facebook native ads also go into the
                        // wrapped native-ad layout.
                        if (item.facebookNativeAd != null && !tryAdItemTopLayout) {
                            result = ItemFacebookAdView(inflater.context)
                        } else {
                            result = inflater.inflate(R.layout.item_native_ad, parent, false) as NativeAdItemView
                            val newFlags = itemViewFlags
                            newFlags.hasOpaqueHeader = true
                            val holder = createItemView(inflater, result, section, group, item.refersTo!!, enablePaging, newFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker)
                            val view = holder.view

                            // The click listener and tags are set on the wrapped child only for
                            // ads without a Facebook native ad.
                            if (item.facebookNativeAd == null) {
                                view.setOnClickListener(onClickListener)
                                view.tag = item.refersTo
                                result.tag = item.refersTo
                            }
                            result.setChildView(holder)
                        }
                    } else if (item.isRateMe) {
                        result = inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
                    } else if (item.isVideoAd) {
                        val videoAdView = inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView
                        // Video ads that share a page with other items are set to blend.
                        if (itemViewFlags.itemsOnPage > 1) {
                            videoAdView.setBlend(true)
                        }
                        result = videoAdView
                    } else if (item.type == "follow_discovery") {
                        result = inflater.inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView
                        result.sectionViewUsageTracker = sectionViewUsageTracker
                    }
                }
            }

            // The selector background follows inverted, which carries the page's applied black
            // background.
            if (result != null) {
                if (itemViewFlags.inverted) {
                    result.view.setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    result.view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
                return result
            } else {
                //Unsupported Item type
                return FlaggedItemHolder(inflater.context, parent)
            }
        }

        /**
         * Opens the cover menu anchored on the overflow icon, in the activity that hosts the item
         * view.
         */
        private class OverflowClickListener(private val itemView: OverflowItemView, private val section: Section) : View.OnClickListener {
            override fun onClick(v: View) {
                CarouselCoverHelper.showCoverMenu(itemView.getActivity(), itemView.getOverflowIconView(), section, UsageEvent.MethodEventData.overflow_menu)
            }
        }
    }
}
