/*
 * Builds the bottom-sheet guides that show a board, magazine, profile, topic or other section, and
 * tracks their usage events. The board guide goes into the activity's own bottom sheet as a
 * ViewFlipper. Child 0 lists the board's topics; adding a source stacks a source picker (child 1)
 * and, from it, a search screen (child 2), and FlipperReset drops back to child 0 before the add
 * request runs. The other guides fill the same layout inside a BottomActionSheet. They bind the
 * title and byline at once, and the subtitle and list later, through binder objects that receive
 * Rx results on the main thread. On the board path, the initial board load and AddSourceAction
 * share the adapter's topics and section version and the currentTopics holder.
 */
package flipboard.gui.board

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ContentGuideAdapter
import flipboard.gui.ContentGuideAdapter2
import flipboard.gui.ContentGuideAdapter3
import flipboard.gui.FLSearchView
import flipboard.gui.FLTextView
import flipboard.gui.PopupMenuHelper
import flipboard.gui.SearchResultAdapter
import flipboard.gui.SidebarContributorsAdapter
import flipboard.gui.Toaster
import flipboard.gui.dialog.ProgressDialogFragment
import flipboard.gui.section.SectionCoverHelper
import flipboard.gui.section.adapter.SectionOptionsMenu
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.bag.BagBoardSourcesView
import flipboard.bag.SourceItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.toObservable
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.BottomActionSheet
import flipboard.util.FeedTextUtil
import flipboard.util.ImageManager
import flipboard.util.Navigator
import kotlin.jvm.internal.Ref
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * Holds no state of its own; every guide keeps its state in the views, adapters and listener
 * objects created for that call.
 */
object ContentGuide {

    /**
     * Shows the guide for a board inside the activity's bottom sheet: the header and byline come
     * from the current user and appear at once, and the board's topics, description and version
     * fill in when getBoardInfo answers.
     */
    @JvmStatic
    fun showContentGuide(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Inflated against the bottom sheet with attachToRoot false, so the layout gets the
        // sheet's layout params but is only attached by the call at the end. The cast requires the
        // layout root to be a ViewFlipper, which FlipperReset and ActionPanelLoader rely on for
        // their child indexes.
        val sidebarRootLayout = flipboardActivity.layoutInflater.inflate(R.layout.content_guide_magazine, flipboardActivity.bottomSheet, false) as ViewFlipper
        val contentGuideMainContainer = sidebarRootLayout.findViewById<View>(R.id.content_guide_main_layout) as View
        val headerTextView = sidebarRootLayout.findViewById<View>(R.id.content_guide_header) as FLTextView
        val avatarImageView = sidebarRootLayout.findViewById<View>(R.id.content_guide_avatar) as ImageView
        val smartIconImageView = sidebarRootLayout.findViewById<View>(R.id.content_guide_mag_icon) as ImageView
        val overflowAvatarTextView = sidebarRootLayout.findViewById<View>(R.id.content_guide_overflow_options) as View
        val preIconTextView = sidebarRootLayout.findViewById<View>(R.id.content_guide_pre_icon_text) as FLTextView
        val postIconTextView = sidebarRootLayout.findViewById<View>(R.id.content_guide_post_icon_text) as FLTextView
        val recyclerView = sidebarRootLayout.findViewById<View>(R.id.content_guide_content_list) as RecyclerView
        val subtitleView = sidebarRootLayout.findViewById<View>(R.id.content_guide_subtitle) as FLTextView

        // Only the board guide adds this top padding; the BottomActionSheet guides leave the main
        // container as inflated.
        contentGuideMainContainer.setPadding(0, flipboardActivity.resources.getDimensionPixelSize(R.dimen.container_margin), 0, 0)
        smartIconImageView.visibility = View.GONE
        preIconTextView.visibility = View.GONE

        // topics currently on the board, shared with the add-source flow
        val currentTopics = Ref.ObjectRef<List<TopicInfo>>()
        // Starts empty, so SectionInListPredicate treats no section as already on the board until
        // getBoardInfo or an add replaces the list.
        currentTopics.element = emptyList()

        // The add-source action gets the same holder, so a successful add updates the list the
        // picker checks against.
        val navigation = AddSourceAction(flipboardActivity, section, navMethod, navFrom, currentTopics)

        recyclerView.layoutManager = LinearLayoutManager(flipboardActivity, LinearLayoutManager.VERTICAL, false)
        // The flipper itself is wired in twice: FlipperReset pops back to the list, and
        // ActionPanelLoader pushes the picker screens onto it.
        val resetAdapterPanel = FlipperReset(sidebarRootLayout)
        val actionPanelLoader = ActionPanelLoader(flipboardActivity, resetAdapterPanel, navigation, currentTopics, sidebarRootLayout)
        // The adapter calls actionPanelLoader with itself when the user asks to add a source. That
        // call is the only route into the picker and search screens.
        val adapter = ContentGuideAdapter2(flipboardActivity, section, navMethod, navFrom, actionPanelLoader)
        recyclerView.adapter = adapter
        recyclerView.visibility = View.VISIBLE

        // The doOnNext step updates the adapter's topics, the shared currentTopics and the
        // adapter's sectionVersion together. AddSourceAction later sends that version with
        // updateBoardAddSection, so the add is made against the version this load returned. Only
        // the first entry of results is read, so the response must hold at least one.
        FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext(Action1<BoardsResponse> { response ->
                    val boardSection = response.results.first()
                    val sectionList = boardSection.subsections
                    adapter.topicInfos = sectionList
                    currentTopics.element = sectionList
                    adapter.sectionVersion = boardSection.version
                    subtitleView.setTextOrHide(boardSection.description)
                })
                .subscribe(EmptyObserver<BoardsResponse>())
        headerTextView.text = section.title // Board Name
        // The byline and avatar always describe the current user's "flipboard" account, not the
        // section's owner. With no such account, authorName is null and the placeholder avatar is
        // built from it.
        val author: Account? = FlipboardManager.instance.currentUser.getAccountForService("flipboard")

        val baseUrl = author?.profileImageUrl
        val authorName = author?.getName()
        postIconTextView.text = Formatter.format(flipboardActivity.resources.getString(R.string.toc_magazine_byline), authorName)
        val placeholder = SectionCoverHelper.getAvatarDrawable(flipboardActivity, authorName, flipboardActivity.resources.getDimensionPixelSize(R.dimen.content_guide_icon_size))
        // Without a profile image URL the generated placeholder is shown directly; with one, it
        // covers the image while the image loads.
        if (baseUrl != null) {
            ImageManager.createBuilder(flipboardActivity).placeholder(placeholder).load(baseUrl).loadInto(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholder)
        }
        // Closes the board guide before opening the board options dialog, then logs an enter event
        // of type magazine_settings for this section's remote id.
        overflowAvatarTextView.setOnClickListener {
            flipboardActivity.bottomSheet.c()
            BoardEditor.showBoardOptionsDialog(flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
                    .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                    .submit()
        }

        // Peeks at two thirds of the sheet's current height, in integer math before the float
        // conversion: height 900 gives 600f, and height 1000 gives 2000 / 3 = 666, so 666f.
        flipboardActivity.bottomSheet.setPeekSheetTranslation((flipboardActivity.bottomSheet.height * 2 / 3).toFloat())
        flipboardActivity.bottomSheet.a(sidebarRootLayout, NoOpSheetSlideListener())
        submitSectionSwitchEvent(section)
    }

    /**
     * Exactly 1 picks the singular string. Every other count, including 0, goes through the
     * compact formatter and the plural format, so 2500 becomes the compact text for 2500 placed
     * into follower_header_view_placeholder_format.
     */
    @JvmStatic
    fun formatFollowerCount(flipboardActivity: FlipboardActivity, count: Int): String {
        return if (count == 1) {
            flipboardActivity.resources.getString(R.string.follower_header_view_placeholder_singular)
        } else {
            val followersString = SectionCoverHelper.formatCompactCount(count.toLong())
            Formatter.format(flipboardActivity.resources.getString(R.string.follower_header_view_placeholder_format), followersString)
        }
    }

    /**
     * Shows a magazine's guide in a new BottomActionSheet. The magazine's own title, description
     * and author win over the section's when it is given, and contributors fill the list when the
     * contributors request answers.
     */
    @JvmStatic
    fun showMagazineGuide(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine?, navFrom: String) {
        val actionSheet = BottomActionSheet.create(flipboardActivity)
        val sidebarRootView = actionSheet.inflateActionView(R.layout.content_guide_magazine)
        val headerTextView = sidebarRootView.findViewById<View>(R.id.content_guide_header) as FLTextView
        val avatarImageView = sidebarRootView.findViewById<View>(R.id.content_guide_avatar) as ImageView
        val smartIconImageView = sidebarRootView.findViewById<View>(R.id.content_guide_mag_icon) as ImageView
        val overflowAvatarTextView = sidebarRootView.findViewById<View>(R.id.content_guide_overflow_options) as View
        val preIconTextView = sidebarRootView.findViewById<View>(R.id.content_guide_pre_icon_text) as FLTextView
        val postIconTextView = sidebarRootView.findViewById<View>(R.id.content_guide_post_icon_text) as FLTextView
        val recyclerView = sidebarRootView.findViewById<View>(R.id.content_guide_content_list) as RecyclerView
        val subtitleView = sidebarRootView.findViewById<View>(R.id.content_guide_subtitle) as FLTextView

        smartIconImageView.visibility = View.GONE
        preIconTextView.visibility = View.GONE

        // The subscriber only fills the list if the response reports success; it also needs the
        // section's sidebar groups for the config group.
        val contributorsSubscriber = ContributorsSubscriber(section, recyclerView, flipboardActivity)
        FlipboardManager.instance.flapClient.client.magazineContributors(section.tocSection.remoteid)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(contributorsSubscriber)

        // A null magazine or a null magazine title both fall back to the section title; the
        // description falls back to the toc section's description the same way.
        headerTextView.text = magazine?.title ?: section.title
        var description = magazine?.description ?: section.tocSection.description
        // Looks through the cover item's commentary profile metrics for the first followers
        // metric. Any null along that chain leaves followerMetric null, and the description stays
        // as chosen above.
        val followerMetric = section.coverItem?.commentary?.profileMetrics?.filter {
            it.type == Metric.TYPE_FOLLOWERS
        }?.firstOrNull()

        val coverItem = section.coverItem

        // When a followers metric exists, the description is rebuilt as the follower count, the
        // list separator, then the cover item's description, replacing the magazine or section
        // description entirely.
        followerMetric?.let {
            description = formatFollowerCount(flipboardActivity, it.raw) +
                    flipboardActivity.resources.getString(R.string.list_tags_separator) +
                    coverItem?.description
        }
        subtitleView.setTextOrHide(description)

        // With a magazine, ownership means its author's userid equals the current user's uid, so a
        // magazine with no author counts as not the user's. Without a magazine, the section
        // decides through isOwnedBy.
        var isUsers = false
        if (magazine != null) {
            isUsers = (magazine.author?.userid) == FlipboardManager.instance.currentUser.uid
        } else {
            isUsers = section.isOwnedBy(FlipboardManager.instance.currentUser)
        }

        // The user's own magazine shows their flipboard account name and avatar with a generated
        // placeholder, as in the board guide.
        if (isUsers) {
            val author: Account? = FlipboardManager.instance.currentUser.getAccountForService("flipboard")

            val baseUrl = author?.profileImageUrl
            val authorName = author?.getName()
            postIconTextView.text = Formatter.format(flipboardActivity.resources.getString(R.string.toc_magazine_byline), authorName)
            val placeholder = SectionCoverHelper.getAvatarDrawable(flipboardActivity, authorName, flipboardActivity.resources.getDimensionPixelSize(R.dimen.content_guide_icon_size))
            if (baseUrl != null) {
                ImageManager.createBuilder(flipboardActivity).placeholder(placeholder).load(baseUrl).loadInto(avatarImageView)
            } else {
                avatarImageView.setImageDrawable(placeholder)
            }
        } else {
            // Someone else's magazine takes the author name and image from the magazine if given,
            // or else from the section, with the default avatar drawable as placeholder.
            val authorString = if (magazine != null) {
                magazine.author?.authorDisplayName
            } else {
                section.authorDisplayName
            }
            val imageUrl = if (magazine != null) {
                magazine.author?.authorImage
            } else {
                section.meta.profileSectionLink?.image
            }
            postIconTextView.text = Formatter.format(flipboardActivity.resources.getString(R.string.toc_magazine_byline), authorString)
            ImageManager.createBuilder(flipboardActivity).placeholder(R.drawable.avatar_default).load(imageUrl).loadInto(avatarImageView)
        }
        // The listener gets isUsers and the magazine, and it opens the editor only when both say
        // this is the user's magazine; otherwise it opens the generic magazine actions sheet.
        overflowAvatarTextView.setOnClickListener(MagazineOverflowClickListener(actionSheet, isUsers, magazine, flipboardActivity, section, navFrom))
        // The content is added before show so the sheet opens already filled; the section switch
        // event is logged for every guide shown.
        actionSheet.addView(sidebarRootView)
        submitSectionSwitchEvent(section)
        actionSheet.show()
    }

    /**
     * The guide of one of the user's own magazines: like [showMagazineGuide], with the magazine's
     * edit actions behind the overflow button.
     */
    @JvmStatic
    fun showMagazineEditGuide(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Uses GuideViews instead of separate lookups, but otherwise binds like the user's branch
        // of showMagazineGuide, with the title and description always taken from the section.
        val actionSheet = BottomActionSheet.create(flipboardActivity)
        val guide = GuideViews(actionSheet.inflateActionView(R.layout.content_guide_magazine))
        guide.smartIconImageView.visibility = View.GONE
        guide.preIconTextView.visibility = View.GONE
        guide.headerTextView.text = section.title
        guide.subtitleView.setTextOrHide(section.tocSection.description)
        val author: Account? = FlipboardManager.instance.currentUser.getAccountForService("flipboard")
        val authorName = author?.getName()
        guide.postIconTextView.text = Formatter.format(flipboardActivity.resources.getString(R.string.toc_magazine_byline), authorName)
        val placeholder = SectionCoverHelper.getAvatarDrawable(flipboardActivity, authorName, flipboardActivity.resources.getDimensionPixelSize(R.dimen.content_guide_icon_size))
        val baseUrl = author?.profileImageUrl
        if (baseUrl != null) {
            ImageManager.createBuilder(flipboardActivity).placeholder(placeholder).load(baseUrl).loadInto(guide.avatarImageView)
        } else {
            guide.avatarImageView.setImageDrawable(placeholder)
        }
        // Contributors load here exactly as in showMagazineGuide, so the list stays hidden unless
        // ContributorsBinder finds something to show.
        FlipboardManager.instance.flapClient.client.magazineContributors(section.tocSection.remoteid)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(ContributorsSubscriber(section, guide.recyclerView, flipboardActivity))
        guide.overflowView.setOnClickListener(EditMagazineClickListener(actionSheet, flipboardActivity, section, navFrom))
        actionSheet.addView(guide.root)
        submitSectionSwitchEvent(section)
        // Passes null topics, so the magazine edit event carries no target_id.
        submitMagazineEdit(navMethod, navFrom, null)
        actionSheet.show()
    }

    /**
     * The guide of a section whose sidebar groups carry guide items: the items (a group opens in
     * place), the section's avatar and its followers.
     */
    @JvmStatic
    fun showHeaderGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
        // Hides the avatar, yet SidebarHeaderBinder makes it visible again once the groups arrive
        // if the section's profile link has an image. This works because showGuide hides views
        // before setUp runs.
        showGuide(flipboardActivity, section, { guide -> listOf(guide.avatarImageView, guide.preIconTextView, guide.postIconTextView) }) { actionSheet, guide ->
            section.loadSidebarGroups()
                    .observeOnMainThread()
                    .subscribe(SidebarHeaderBinder(flipboardActivity, section, guide.headerTextView, guide.smartIconImageView,
                            guide.avatarImageView, guide.subtitleView, guide.recyclerView))
            guide.overflowView.setOnClickListener(EditSectionClickListener(actionSheet, flipboardActivity, section, navFrom))
        }
    }

    /**
     * The guide of a profile: its avatar, its followers and the magazines it makes or
     * contributes to.
     */
    @JvmStatic
    fun showProfileGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
        // The avatar is loaded at once from the profile link's image when there is one, or else
        // from the toc section's image URL, with the default avatar as placeholder.
        showGuide(flipboardActivity, section, { guide -> listOf(guide.smartIconImageView, guide.preIconTextView, guide.postIconTextView) }) { actionSheet, guide ->
            val avatarBuilder = ImageManager.createBuilder(flipboardActivity).placeholder(R.drawable.avatar_default)
            val profileImage = section.meta.profileSectionLink?.image
            (if (profileImage != null) avatarBuilder.load(profileImage) else avatarBuilder.load(section.tocSection.getImageUrl()))
                    .loadInto(guide.avatarImageView)
            // The same observable is subscribed twice. One branch maps the groups to a followers
            // metric for the subtitle; the other keeps only magazine and contributor groups for
            // the list.
            val sidebarGroups = section.loadSidebarGroups().observeOnMainThread()
            sidebarGroups.map(TopicFollowerMetricFinder).subscribe(FollowerCountBinder(flipboardActivity, guide.subtitleView))
            sidebarGroups.map(MagazineGroupFilter).subscribe(SidebarGroupsBinder(flipboardActivity, section, guide.recyclerView))
            guide.overflowView.setOnClickListener(EditSectionClickListener(actionSheet, flipboardActivity, section, navFrom))
        }
    }

    /**
     * The guide of a topic (or any other section): its followers and the content guide the
     * server has for it; the overflow button opens the section's options.
     */
    @JvmStatic
    fun showTopicGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
        // The subtitle shows only the followers metric from topic groups, and the list shows the
        // server's content guide for the section.
        showGuide(flipboardActivity, section, { guide -> listOf(guide.avatarImageView, guide.preIconTextView, guide.postIconTextView) }) { actionSheet, guide ->
            section.loadSidebarGroups()
                    .map(TopicFollowerMetricFinder)
                    .observeOnMainThread()
                    .subscribe(FollowerCountBinder(flipboardActivity, guide.subtitleView))
            // An error from the content guide request hides the list; an empty response hides it
            // as well, inside ContentGuideBinder.
            FlipboardManager.instance.flapClient.client.getContentGuide(section.tocSection.remoteid)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .subscribe(ContentGuideBinder(guide.recyclerView, flipboardActivity), Action1<Throwable> { guide.recyclerView.visibility = View.GONE })
            // The popup is anchored to the overflow view kept by the listener, and the listener
            // dismisses the guide sheet before showing it.
            guide.overflowView.setOnClickListener(OverflowClickListener(actionSheet, flipboardActivity, guide.overflowView, section))
        }
    }

    /**
     * Shows a guide sheet for the section: its title, the views [hidden] names gone, what [setUp]
     * binds, then the sheet itself (and the section switch event).
     */
    private inline fun showGuide(flipboardActivity: FlipboardActivity, section: Section, hidden: (GuideViews) -> List<View>,
                                 setUp: (BottomActionSheet, GuideViews) -> Unit) {
        val actionSheet = BottomActionSheet.create(flipboardActivity)
        val guide = GuideViews(actionSheet.inflateActionView(R.layout.content_guide_magazine))
        hidden(guide).forEach { it.visibility = View.GONE }
        guide.headerTextView.text = section.title
        setUp(actionSheet, guide)
        actionSheet.addView(guide.root)
        submitSectionSwitchEvent(section)
        actionSheet.show()
    }

    /**
     * The views of a guide sheet (R.layout.content_guide_magazine).
     */
    private class GuideViews(val root: View) {
        val headerTextView = root.findViewById<View>(R.id.content_guide_header) as FLTextView
        val avatarImageView = root.findViewById<View>(R.id.content_guide_avatar) as ImageView
        val smartIconImageView = root.findViewById<View>(R.id.content_guide_mag_icon) as ImageView
        val overflowView = root.findViewById<View>(R.id.content_guide_overflow_options) as View
        val preIconTextView = root.findViewById<View>(R.id.content_guide_pre_icon_text) as FLTextView
        val postIconTextView = root.findViewById<View>(R.id.content_guide_post_icon_text) as FLTextView
        val recyclerView = root.findViewById<View>(R.id.content_guide_content_list) as RecyclerView
        val subtitleView = root.findViewById<View>(R.id.content_guide_subtitle) as FLTextView
    }

    @JvmStatic
    fun submitSectionSwitchEvent(section: Section) {
        // Logs a tap_fast_section_switcher event in the section category for the given section;
        // every show* entry point calls it once.
        UsageTracker.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
    }

    /**
     * Takes only groups whose groupId contains "topic" and which have metrics, flattens their
     * metrics in group order, and returns the first followers metric. For example, groups
     * "topic_a" with [views] and "topic_b" with [followers 40, followers 7] give the metric of 40;
     * with no match the result is null.
     */
    object TopicFollowerMetricFinder : Func1<List<SidebarGroup>, Metric?> {
        override fun call(sidebarGroups: List<SidebarGroup>): Metric? {
            return sidebarGroups.filter {
                it.groupId.contains("topic") && it.metrics != null
            }.flatMap { it.metrics }.filter {
                it != null && Metric.TYPE_FOLLOWERS == it.type
            }.firstOrNull()
        }
    }

    /**
     * A null metric, or a metric with no raw count, passes null to setTextOrHide; otherwise the
     * count goes through formatFollowerCount, so 1 gives the singular string.
     */
    class FollowerCountBinder(private val flipboardActivity: FlipboardActivity, private val followerView: FLTextView) : Action1<Metric?> {
        override fun call(metric: Metric?) {
            val followersCount = metric?.raw
            val followerCountString = followersCount?.let { formatFollowerCount(flipboardActivity, it) }
            followerView.setTextOrHide(followerCountString)
        }
    }

    /**
     * Always dismisses the guide dialog first, so the editor or the new actions sheet is never
     * stacked on top of it.
     */
    private class MagazineOverflowClickListener(private val bottomSheet: BottomActionSheet, private val isUsers: Boolean,
                                                private val magazine: Magazine?, private val flipboardActivity: FlipboardActivity,
                                                private val section: Section, private val navFrom: String) : View.OnClickListener {
        override fun onClick(view: View) {
            bottomSheet.dialog.dismiss()
            if (isUsers && magazine != null) {
                SectionMagazineActions.editMagazine(flipboardActivity, section, magazine, UsageEvent.MethodEventData.overflow_menu, navFrom)
            } else {
                val actionSheet = BottomActionSheet.create(flipboardActivity)
                SectionMagazineActions.addMagazineActions(actionSheet, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
                actionSheet.show()
            }
        }
    }

    /**
     * Builds a subtitle from up to three of the board's topic titles, each titled part linked
     * through a FastSwitcherSpan and followed by a "personalize" link. With no topics it falls
     * back to the root topic's follower count, and with neither it gives null.
     */
    class TopicSubtitleBinder(private val flipboardActivity: FlipboardActivity, private val section: Section,
                              private val bottomSheet: BottomActionSheet, private val subtitleView: FLTextView) : Action1<BoardsResponse> {
        override fun call(response: BoardsResponse) {
            val tocSection = response.results.first()
            val rootTopic = tocSection.rootTopic
            // Only the first three subsections count, so a board with five topics uses the
            // three-title format.
            val subsections = tocSection.subsections.take(3)

            val hasTopics = subsections.isNotEmpty()
            val content: CharSequence? = if (hasTopics) {
                val topicTitles = subsections.map { it.title }

                // The number of titles picks the format string: 2 and 3 have their own formats,
                // and a single title falls to the else branch.
                val titlesLabel = when (subsections.size) {
                    2 -> Formatter.format(flipboardActivity.resources.getString(R.string.with_two_and_more_format),
                            topicTitles[0], topicTitles[1])
                    3 -> Formatter.format(flipboardActivity.resources.getString(R.string.with_three_and_more_format),
                            topicTitles[0], topicTitles[1], topicTitles[2])
                    else -> Formatter.format(flipboardActivity.resources.getString(R.string.with_one_and_more_format),
                            topicTitles[0])
                }

                val spannable = SpannableStringBuilder(titlesLabel)
                topicTitles.forEach { topic ->
                    val span = FastSwitcherSpan(flipboardActivity, section, bottomSheet)
                    // indexOf finds the first occurrence of the title in the formatted label, and
                    // the span runs the title's length from there. SPAN_EXCLUSIVE_EXCLUSIVE keeps
                    // text appended later, such as the separator, out of the span.
                    spannable.setSpan(span, titlesLabel.indexOf(topic), titlesLabel.indexOf(topic) + topic.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                spannable.append(flipboardActivity.resources.getString(R.string.list_tags_separator))

                // This link gets its own span coloured brand_red, unlike the topic spans, which
                // use the constructor without a colour.
                FeedTextUtil.appendLink(spannable, flipboardActivity.resources.getString(R.string.magazine_menu_personalize),
                        FastSwitcherSpan(flipboardActivity, section, bottomSheet, ContextCompat.getColor(flipboardActivity, R.color.brand_red)))
                spannable
            } else if (rootTopic != null) {
                // Exactly 1 follower gives the singular header, more than 1 gives the compact
                // count, and 0 or fewer give no subtitle.
                if (rootTopic.followers == 1L) {
                    flipboardActivity.resources.getString(R.string.follower_list_header_singular)
                } else if (rootTopic.followers > 1) {
                    val followersText = SectionCoverHelper.formatCompactCount(rootTopic.followers)
                    Formatter.format(flipboardActivity.resources
                            .getString(R.string.follower_header_view_placeholder_format),
                            followersText)
                } else null
            } else {
                null
            }

            subtitleView.setTextOrHide(content)
            // Runs even when content is null and the view is hidden; it is what makes the spans
            // added above respond to taps.
            FeedTextUtil.enableLinks(subtitleView)
        }
    }

    /**
     * An empty groups list hides the list. Otherwise a fresh ContentGuideAdapter3 and vertical
     * layout manager replace whatever was set, and the list is made visible.
     */
    class ContentGuideBinder(private val recyclerView: RecyclerView, private val flipboardActivity: FlipboardActivity) : Action1<ContentGuideResponse> {
        override fun call(response: ContentGuideResponse) {
            if (response.groups.size == 0) {
                recyclerView.visibility = View.GONE
            } else {
                val contentGuideAdapter = ContentGuideAdapter3(flipboardActivity, response.groups)
                // Turns off nested scrolling for this list, so it does not pass its scrolls on to
                // a nested-scrolling parent.
                recyclerView.isNestedScrollingEnabled = false
                recyclerView.layoutManager = LinearLayoutManager(flipboardActivity, LinearLayoutManager.VERTICAL, false)
                recyclerView.adapter = contentGuideAdapter
                recyclerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Always installs the adapter and shows the list, even for an empty group list, since
     * filtering happens upstream in MagazineGroupFilter.
     */
    class SidebarGroupsBinder(private val flipboardActivity: FlipboardActivity, private val section: Section,
                              private val recyclerView: RecyclerView) : Action1<List<SidebarGroup>> {
        override fun call(magazineSidebarGroups: List<SidebarGroup>) {
            val contentGuideAdapter = ContentGuideAdapter(flipboardActivity, section, magazineSidebarGroups)
            recyclerView.layoutManager = LinearLayoutManager(flipboardActivity, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = contentGuideAdapter
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps a group only if its usage type is "magazines" or "contributor", at least one render
     * hint has type "sidebar", and items is not null. A magazines group with only a "header" hint
     * is dropped.
     */
    object MagazineGroupFilter : Func1<List<SidebarGroup>, List<SidebarGroup>> {
        override fun call(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
            return sidebarGroups.filter { group ->
                (group.usageType == "magazines" || group.usageType == "contributor") && group.renderHints.any { it.type == "sidebar" } && group.items != null
            }
        }
    }

    /**
     * Acts only on a successful contributors response. It then loads the section's sidebar groups
     * to find the config group, and binds both on the main thread; an unsuccessful response leaves
     * the list untouched.
     */
    class ContributorsSubscriber(private val section: Section, private val recyclerView: RecyclerView, private val flipboardActivity: FlipboardActivity) : EmptyObserver<ContributorsResponse>() {

        override fun onNext(response: ContributorsResponse) {
            if (response.success) {
                section.loadSidebarGroups()
                        .map(ConfigSidebarGroupFinder)
                        .observeOnMainThread()
                        .subscribe(ContributorsBinder(response))
            }
        }

        /**
         * Returns the first group with usage type "config", a "sidebar" render hint and non-null
         * items, or null when none matches.
         */
        private object ConfigSidebarGroupFinder : Func1<List<SidebarGroup>, SidebarGroup?> {
            override fun call(allSidebarGroups: List<SidebarGroup>): SidebarGroup? {
                return allSidebarGroups.filter {
                    it.usageType == "config" && it.renderHints.any { it.type == "sidebar" } && it.items != null
                }.firstOrNull()
            }
        }

        /**
         * Inner class so it can reach the outer subscriber's section, list and activity; the
         * contributors response is captured when the groups request starts.
         */
        private inner class ContributorsBinder(private val response: ContributorsResponse) : Action1<SidebarGroup?> {

            override fun call(configSidebarGroup: SidebarGroup?) {
                // The contributors are stored on the section before the event is posted, so any
                // handler of ContributorsLoaded reads the new list from the section.
                section.contributors = response.contributors
                Section.eventBus.post(Section.SectionEvent.ContributorsLoaded(section))

                // Initialize the contributors list
                recyclerView.isNestedScrollingEnabled = false
                recyclerView.layoutManager = LinearLayoutManager(flipboardActivity, LinearLayoutManager.VERTICAL, false)

                // Owners can always edit. Anyone else can only when the section has a magazine
                // target, the current user contributes to that magazine, and the magazine lets
                // contributors invite others.
                var viewerHasEditPermission = section.isOwnedBy(FlipboardManager.instance.currentUser)
                if (!viewerHasEditPermission) {
                    val magazineTarget = section.meta.magazineTarget
                    viewerHasEditPermission = magazineTarget != null &&
                            FlipboardManager.instance.currentUser.isContributorMagazine(magazineTarget) &&
                            section.meta.magazineContributorsCanInviteOthers
                }

                recyclerView.adapter = SidebarContributorsAdapter(flipboardActivity, section, response.contributors, configSidebarGroup, viewerHasEditPermission)
                // The list is shown if there is a config group, at least one contributor or edit
                // permission. This only ever makes it visible; nothing here hides it again.
                if (configSidebarGroup != null || response.contributors.isNotEmpty() ||
                        viewerHasEditPermission) {
                    recyclerView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Binds a section's sidebar groups to the guide: one flat list of the items from "sidebar"
     * groups, the section's own avatar, and the first followers metric from any group.
     */
    class SidebarHeaderBinder(private val flipboardActivity: FlipboardActivity, private val section: Section,
                              private val titleView: FLTextView, private val smartIconView: ImageView,
                              private val avatarView: ImageView, private val followerView: FLTextView,
                              private val recyclerView: RecyclerView) : Action1<List<SidebarGroup>> {
        override fun call(allSidebarGroups: List<SidebarGroup>) {
            val sidebarGroups = allSidebarGroups.filter {
                it.renderHints.any { it.type == "sidebar" } && it.items != null
            }
            // Drops items missing a title or remote id, so every row can be opened by remote id or
            // shown with its title.
            val sidebarItems = sidebarGroups.flatMap { it.items }
                    .filter { it.title != null && it.remoteid != null }

            // Unlike TopicFollowerMetricFinder, this looks at metrics from every group, not only
            // topic groups, and takes the first followers entry.
            val followersCount = allSidebarGroups.filter {
                it.metrics != null
            }.flatMap { it.metrics }.filter {
                it != null && Metric.TYPE_FOLLOWERS == it.type
            }.getOrNull(0)?.raw

            val pageActivatorAdapter = SearchResultAdapter(flipboardActivity, section, sidebarItems, ItemSelectionHandler())

            // adds this source's avatar, not the current user's avatar
            val profileSectionLink = section.meta.profileSectionLink
            // The avatar is shown and loaded only when the profile link has an image; otherwise it
            // stays as showGuide left it, which is hidden for the header guide.
            if (profileSectionLink != null) {
                val image = profileSectionLink.image
                if (image != null) {
                    avatarView.visibility = View.VISIBLE

                    ImageManager.createBuilder(flipboardActivity)
                            .load(image)
                            .loadInto(avatarView)
                }
            }

            val followerCountString = followersCount?.let { formatFollowerCount(flipboardActivity, it) }
            followerView.setTextOrHide(followerCountString)

            // setup sidebarItems adapter
            if (sidebarItems.isNotEmpty()) {
                recyclerView.layoutManager = LinearLayoutManager(flipboardActivity, LinearLayoutManager.VERTICAL, false)
                recyclerView.adapter = pageActivatorAdapter
                recyclerView.visibility = View.VISIBLE
            }
        }

        /**
         * Handles a tapped row. A row with nested items becomes the new header title and replaces
         * the adapter's items in place, hiding the smart icon. Any other row opens its section
         * through Navigator with "fast_section_switcher" as the origin.
         */
        private inner class ItemSelectionHandler : (FeedItem, SearchResultAdapter) -> Unit {
            override fun invoke(item: FeedItem, adapter: SearchResultAdapter) {
                // a group header with nested items shows them in place instead of opening a section
                val parentGroupSubitems = item.items
                if (parentGroupSubitems != null && parentGroupSubitems.isNotEmpty()) {
                    titleView.text = item.title
                    smartIconView.visibility = View.GONE

                    // Replaces the list in the same adapter and refreshes all rows, so the opened
                    // group keeps this same handler for its own nested items.
                    adapter.items = parentGroupSubitems
                    adapter.notifyDataSetChanged()
                } else {
                    val feedItem = item
                    Navigator.addAndOpenSection(flipboardActivity, feedItem.remoteid, feedItem.feedType, feedItem.title,
                            feedItem.service, feedItem.imageURL, "fast_section_switcher")
                }
            }
        }
    }

    /**
     * Dismisses the guide dialog before building and showing a new sheet with the section's
     * magazine actions, so only one sheet is on screen.
     */
    class EditBoardClickListener(private val bottomSheet: BottomActionSheet, private val flipboardActivity: FlipboardActivity, private val section: Section, private val navFrom: String) : View.OnClickListener {
        override fun onClick(view: View) {
            bottomSheet.dialog.dismiss()
            val actionSheet = BottomActionSheet.create(flipboardActivity)
            SectionMagazineActions.addMagazineActions(actionSheet, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
            actionSheet.show()
        }
    }

    /**
     * Takes the same steps as EditBoardClickListener; the magazine edit guide passes it as its
     * overflow action.
     */
    class EditMagazineClickListener(private val bottomSheet: BottomActionSheet, private val flipboardActivity: FlipboardActivity, private val section: Section, private val navFrom: String) : View.OnClickListener {
        override fun onClick(view: View) {
            bottomSheet.dialog.dismiss()
            val actionSheet = BottomActionSheet.create(flipboardActivity)
            SectionMagazineActions.addMagazineActions(actionSheet, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
            actionSheet.show()
        }
    }

    /**
     * Takes the same steps again; the header and profile guides use it for their overflow button.
     */
    class EditSectionClickListener(private val bottomSheet: BottomActionSheet, private val flipboardActivity: FlipboardActivity, private val section: Section, private val navFrom: String) : View.OnClickListener {
        override fun onClick(view: View) {
            bottomSheet.dialog.dismiss()
            val actionSheet = BottomActionSheet.create(flipboardActivity)
            SectionMagazineActions.addMagazineActions(actionSheet, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, navFrom)
            actionSheet.show()
        }
    }

    /**
     * Dismisses the guide and then shows the section options popup anchored to the view given at
     * construction, not to the clicked view.
     */
    class OverflowClickListener(private val bottomSheet: BottomActionSheet, private val flipboardActivity: FlipboardActivity, private val overflowTextView: View, private val section: Section) : View.OnClickListener {
        override fun onClick(view: View) {
            bottomSheet.dialog.dismiss()
            showOverflowMenu(flipboardActivity, overflowTextView, section, UsageEvent.MethodEventData.overflow_menu)
        }
    }

    /**
     * Runs through doOnTerminate, so the progress dialog closes after both a successful add and an
     * error.
     */
    private class DialogDismissAction(private val progressDialogFragment: ProgressDialogFragment) : Action0 {
        override fun call() {
            progressDialogFragment.dismiss()
        }
    }

    /**
     * Adds the source with the given remote id to the board while a progress dialog is shown. On
     * success it records the edit as count 1, refreshes the adapter's topics and version and the
     * shared currentTopics from the response, and shows a done toast. On error it records count 0
     * and shows a failure toast.
     */
    private class AddSourceAction(private val flipboardActivity: FlipboardActivity,
                                  private val section: Section,
                                  private val navMethod: UsageEvent.MethodEventData,
                                  private val navFrom: String,
                                  private val currentTopics: Ref.ObjectRef<List<TopicInfo>>) :
            (String, ContentGuideAdapter2) -> Unit {
        override fun invoke(remoteid: String, adapter: ContentGuideAdapter2) {
            val progressDialogFragment = ProgressDialogFragment()
            progressDialogFragment.setMessage(R.string.editing_magazine_progress_text)
            // showIfAttached uses the tag "adding_source", and the dialog is dismissed by
            // DialogDismissAction once the request ends.
            progressDialogFragment.showIfAttached(flipboardActivity, "adding_source")

            // Sends the adapter's sectionVersion, which the initial getBoardInfo or the previous
            // successful add stored. Each success stores the new version from the response for the
            // next add.
            FlipboardManager.instance.flapClient.client.updateBoardAddSection(section.boardId, remoteid, adapter.sectionVersion)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext(Action1<BoardsResponse> { response ->
                        SectionMagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.edit_sources, navMethod, navFrom, 1)
                        val boardSection = response.results.first()

                        adapter.topicInfos = boardSection.subsections
                        currentTopics.element = boardSection.subsections
                        adapter.sectionVersion = boardSection.version

                        Toaster.showCheckToast(flipboardActivity, flipboardActivity.getString(R.string.done_button))
                    })
                    .doOnError(Action1<Throwable> {
                        SectionMagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.edit_sources, navMethod, navFrom, 0)
                        Toaster.showFailToast(flipboardActivity, flipboardActivity.getString(R.string.edit_magazine_error_message))
                    })
                    .doOnTerminate(DialogDismissAction(progressDialogFragment))
                    .subscribe(EmptyObserver<BoardsResponse>())
        }
    }

    /**
     * Shows the first child and removes every later child, last first. A flipper with list, picker
     * and search (3 children) ends with only the list: index 2 goes, then index 1.
     */
    private class FlipperReset(private val flipper: ViewFlipper) : () -> Unit {
        override fun invoke() {
            // The first child is displayed before the others are removed, so the flipper never
            // removes the child it is showing.
            flipper.displayedChild = 0
            while (flipper.childCount > 1) flipper.removeViewAt(flipper.childCount - 1)
        }
    }

    /**
     * The section's options (home add or remove, delete where allowed) as a popup menu at [anchor].
     */
    @JvmStatic
    fun showOverflowMenu(flipboardActivity: FlipboardActivity, anchor: View, section: Section, navMethod: UsageEvent.MethodEventData) {
        // The menu entries come from SectionOptionsMenu with "fast_section_switcher" as nav_from,
        // whatever guide opened it.
        val menu = PopupMenuHelper(flipboardActivity, anchor)
        SectionOptionsMenu.showSectionOptions(menu, flipboardActivity, section, navMethod, "fast_section_switcher")
        menu.popupMenu.show()
    }

    /**
     * Logs a tap_edit magazine event with the method and origin. A non-null topic list adds
     * target_id as the remote ids joined by commas: topics "a" and "b" give "a,b", and an empty
     * list gives an empty string. A null list adds no target_id.
     */
    @JvmStatic
    fun submitMagazineEdit(method: UsageEvent.MethodEventData, navFrom: String, existingTopics: List<TopicInfo>?) {
        UsageEvent.create(UsageEvent.EventAction.tap_edit, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .apply {
                    existingTopics?.let {
                        this.set(UsageEvent.CommonEventData.target_id, it.map { it.remoteid }.joinToString(","))
                    }
                }
                .submit()
    }

    /**
     * Called by ContentGuideAdapter2 with itself. It pushes a BagBoardSourcesView as flipper child
     * 1 and shows it; that view's callbacks either add the picked topic or open the search screen
     * as child 2. The child indexes assume only the list was present, which FlipperReset restores
     * before each add.
     */
    private class ActionPanelLoader(
            private val flipboardActivity: FlipboardActivity,
            private val flipperReset: FlipperReset,
            private val addSource: AddSourceAction,
            private val currentTopics: Ref.ObjectRef<List<TopicInfo>>,
            private val flipper: ViewFlipper) : (ContentGuideAdapter2) -> Unit {
        override fun invoke(adapter: ContentGuideAdapter2) {
            val searchScreen = BagBoardSourcesView(flipboardActivity,
                    TopicPickedAction(adapter),
                    SectionInListPredicate(),
                    SearchScreenOpener(adapter))

            flipper.addView(searchScreen.view)
            flipper.displayedChild = 1

            flipboardActivity.bottomSheet.a()
        }

        /**
         * Reads currentTopics.element on every call, so it always checks against the latest topic
         * list.
         */
        private inner class SectionInListPredicate : (Section) -> Boolean {
            override fun invoke(section: Section): Boolean {
                return currentTopics.element.any { it.remoteid == section.tocSection.remoteid }
            }
        }

        /**
         * Inflates the search layout into the flipper with attachToRoot false, sets its section
         * listener and opens search before adding it as child 2 and showing it.
         */
        private inner class SearchScreenOpener(private val adapter: ContentGuideAdapter2) : (BagBoardSourcesView) -> Unit {
            override fun invoke(picker: BagBoardSourcesView) {
                val searchLayout = flipboardActivity.layoutInflater.inflate(R.layout.search_screen_layout, flipper, false)

                (searchLayout.findViewById<View>(R.id.search_view) as FLSearchView).apply {
                    sectionListener = SearchSectionHandler()
                    showSearch()
                }

                flipper.addView(searchLayout)
                flipper.displayedChild = 2
            }

            /**
             * A section chosen in search first resets the flipper to the topic list, then adds the
             * section's remote id to the board through the same adapter.
             */
            private inner class SearchSectionHandler : Action1<Section> {
                override fun call(section: Section) {
                    flipperReset()
                    addSource(section.tocSection.remoteid, adapter)
                }
            }
        }

        /**
         * Uses only the first picked item, so the list must hold at least one. It resets the
         * flipper before adding, like the search path.
         */
        private inner class TopicPickedAction(private val adapter: ContentGuideAdapter2) : (List<SourceItem>) -> Unit {
            override fun invoke(items: List<SourceItem>) {
                flipperReset()
                addSource(items.first().remoteId, adapter)
            }
        }
    }
}
