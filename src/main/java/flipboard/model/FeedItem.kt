/*
 * Models one feed entry read from JSON through Gson (one field is renamed with @SerializedName),
 * plus client-side state that the @Transient fields keep out of Gson. Many getters fall back to
 * related objects: the parent group, the section, or the primary item, which is the first
 * non-comment entry in referredByItems. Engagement data sits in a lazily created commentary
 * object. setLiked edits it on the calling thread and posts only the notification to the UI
 * thread. setShared, setActivity and setNewCommentary post the whole update through
 * FlipboardManager. Each change ends by notifying CommentaryChangedObserver instances, which are
 * held through weak references.
 */
package flipboard.model

import android.os.Build
import android.text.Html
import android.text.TextUtils
import com.facebook.ads.NativeAd
import com.google.gson.annotations.SerializedName
import flipboard.activities.SettingsDefaults
import flipboard.base.BaseModel
import flipboard.metric.MetricHelper
import flipboard.model.utils.ConversionHelper
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.WebUtils
import flipboard.toolbox.LazyProperty
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.neitherContainsOther
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Equality and hashing use only id and the Long field named hashCode, so two instances with the
 * same pair count as equal whatever their other fields hold.
 */
class FeedItem constructor() : BaseModel(), Cloneable {
    var EOS: Boolean = false
    /**
     * A non-null value makes isVast true, and through it isVideoAd.
     */
    var VAST: Vast? = null
    /**
     * Holds the JSON key "private" under a different Kotlin name.
     */
    @SerializedName("private")
    var _private: Boolean = false
    var action: String? = null
    var actionTitle: String? = null
    var actionURL: String? = null
        private set
    /**
     * Expiry time of the cached activity. shouldFetchActivity compares it with the caller's now.
     * The default of 0 makes any non-negative now count as expired until setActivity stores a new
     * value.
     */
    @Transient
    var activityExpires = 0L

    /**
     * Falls back to the additional usage of the enclosing group.
     */
    var additionalUsage: Map<String, Any>? = null
        get() = field ?: parentGroup?.additionalUsage
    var albumArtImage: Image? = null
    var article: FeedArticle? = null
    var artist: String? = null
    var audioURL: String? = null
    var backgroundColor: String? = null
    /**
     * Reads actionTitle whenever no explicit text was stored.
     */
    var callToActionText: String? = null
        get() = field ?: actionTitle
    var canRead: Boolean = false
    var caption: String? = null
    var clickTrackingUrls: List<String>? = null
    var clickValue: String? = null
    var contentImage: Image? = null
        private set
    var contentService: String? = null
    var coverImage: Image? = null
        get() = field ?: section?.tileImage ?: tileImage ?: section?.image ?: getAvailableImage()
    var crossPosts: List<FeedItem>? = null
    var cta_text: String? = null
        private set
    var customizer: FeedItemCustomizer? = null
    var dateCreated: Long = 0L
    var description: String? = null
    var duration: Float = 0f
    var endOfArticleHTML: String? = null
    var excerptText: String? = null
    @Transient
    var facebookNativeAd: NativeAd? = null
    var feedTitle: String? = null
    var feedType: String? = null
    @Transient
    var flintAd: Ad? = null
    var flipboardSocialId: String? = null
        private set
    var fullText: String? = null
    var groupId: String? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var groupType: String? = null
    var groups: List<SidebarGroup>? = null
    var h264URL: String? = null
    /**
     * A plain data field, not the result of hashCode(). equals() compares it and hashCode() mixes
     * it in.
     */
    var hashCode: Long = 0L
    var height: Int = 0
    @Transient
    var hideAvatar: Boolean = false
    @Transient
    var hideCaptionInAttribution: Boolean = false
    var hideCaretIcon: Boolean = false
    var hideContributors: Boolean = false
    var hideOnCover: Boolean = false
    var hideTimelineDate: Boolean = false
    var hostDisplayName: String? = null
    var id: String? = null
    var image: Image? = null
    var imageAttribution: String? = null
    var imageURL: String? = null
    var impressionValue: String? = null
    var inlineImage: Image? = null
    var inlineItems: List<FeedItem>? = null
    var invite: Invite? = null
    var isRead: Boolean = false

    /**
     * True when comment is a retweet, candidate for hiding.
     */
    var isRetweetText: Boolean = false
        private set
    var itemPrice: String? = null
    var items: MutableList<FeedItem>? = null
    var language: String? = null
    var license: String? = null
    var magazineTarget: String? = null
    var magazineVisibility: String? = null
    var mainItem: FeedItem? = null

    var meteringEnabled: Boolean = false
    var metricValues: AdMetricValues? = null
    var neverLoadMore: Boolean = false
    /**
     * With no stored key, the item's id serves as the next page key.
     */
    var nextPageKey: String? = null
            get() = field ?: id
    var noItemsText: String? = null
    var notificationType: String? = null
    var nsfw: Int = 0
    /**
     * findOriginal follows this link before originalFlip.
     */
    private var original: FeedItem? = null
    var originalFlip: FeedItem? = null
    var pageKey: String? = null

    @Transient
    var parentGroup: FeedItem? = null
    var partnerID: String? = null
    var pinnedNotification: Boolean = false
    var postedBy: String? = null
    var posterImage: Image? = null
        private set
    var preselected: Boolean = false
    var profileSectionLink: FeedSectionLink? = null
    var publisher: String? = null
    var reason: Note? = null
    var referredByItems: MutableList<FeedItem>? = null
    var refersTo: FeedItem? = null
    var remoteid: String? = null
    var rssBaseURL: String? = null
    var rssCustomClasses: String? = null
    var rssText: String? = null
    var section: FeedSection? = null
        private set
    var sectionID: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
    var sidebarType: String? = null
    var similarItems: MutableList<FeedItem>? = null
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null

    /**
     * Not returned on Android 8.0 (API 26).
     */
    var sourceMagazineURL: String? = null
        get() = if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) field else null

    var sponsored: Boolean = false

    var strippedExcerptText: String? = null
        /**
         * Synchronized so that concurrent first reads convert only once. The first read turns
         * excerptText from HTML into text, flattens its leading part and then clears excerptText.
         * Later reads return the cached field. For example, a 100-character excerpt has line
         * breaks and tabs replaced only within its first 80 characters.
         */
        @Synchronized get() {
            if (field == null && excerptText != null) {
                field = stripInitialIndentsAndNewlines(WebUtils.htmlToText(excerptText!!))
                excerptText = null
            }
            return field
        }

    var subhead: String? = null
    var subtitle: String? = null

    /**
     * optional subtype to be more specific on the type.
     */
    var subtype: String? = null
    var success: Boolean = false
    var text: String? = null
    var textColor: String? = null
    var tileImage: Image? = null
    var time: Long = 0L
    var title: String? = null
    var totalCount: Int = 0
    var urls: MutableList<String>? = null
    var urlsToPrepareForMinimalOffline: List<String>? = null
    var user: UserServices? = null
    var videoClipURL: String? = null
    var videoEmbedHTML: String? = null
    var videoInfo: Ad.VideoInfo? = null
    var videoSiteURL: String? = null
    var visibilityDisplayName: String? = null
    var wantsFullPage: Boolean = false
    var width: Int = 0

    var prominence = 0.5f
    var canLike = true
    var canUnlike = true
    @delegate:Transient
    val itemForFlipboardLike: FeedItem by lazy {
        when (flipboardSocialId) {
            null -> this
            else -> {
                val item = FeedItem("post")
                item.service = "flipboard"
                item.userid = flipboardSocialId
                item.authorDisplayName = title
                item.sourceURL = sourceURL
                item.contentService = contentService
                item.id = id
                item.originalFlip = this
                item
            }
        }
    }
    var canFetchCommentary = true
    var canReply = true
    var canShare = true
    var canShareLink = true
    var canUnread = true
    var noItemStatus = -1

    @delegate:Transient
    val plainText: String? by lazy {
        // Lazy, so it reflects text as it was on first access. Html.fromHtml removes the markup.
        if (text != null) Html.fromHtml(text).toString() else null
    }

    var canAutoplay = true
    @delegate:Transient
    val strippedTitle: String? by lazy {
        title?.replace("\\((https?:\\/\\/)?\\s*\\)".toRegex(), "")
    }

    var canSaveImage = true
    @delegate:Transient
    var commentary: CommentaryResult.Item by LazyProperty {
        CommentaryResult.Item.make()
    }
    @delegate:Transient
    var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyProperty {
        Collections.synchronizedList(mutableListOf())
    }

    var service: String? = null
    var authorUsername: String? = null
    var userid: String? = null

    var authorDisplayName: String? = null
        get() = hostDisplayName ?: field ?: authorUsername

    /**
     * Falls back to the source URL of the primary item.
     */
    var sourceURL: String? = null
        get() {
            // Without a stored URL, the item borrows the primary item's URL. When the primary item
            // is this item, it returns null rather than calling itself again.
            if (field != null) {
                return field
            }
            val item = primaryItem
            return if (item === this) null else item.sourceURL
        }
    var authorImage: Image? = null
    var type: String? = null

    /**
     * Copies identity and display fields from a section link. Only the link's imageURL fills the
     * author image. The other Image arguments stay null.
     */
    constructor(link: FeedSectionLink) : this() {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(link.imageURL, null, null, null, null, null)
    }

    constructor(type: String) : this() {
        this.type = type
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    fun findOriginal(): FeedItem {
        // Follows original first and then originalFlip, recursively, until it reaches an item that
        // has neither. For example, if A.originalFlip is B and B.original is C, the result for A
        // is C.
        return original?.findOriginal() ?: originalFlip?.findOriginal() ?: this
    }

    /**
     * See [.setLiked].
     */
    val isLiked: Boolean
        get() {
            // Looks up the user's account for socialServiceName(). If there is no such account,
            // the answer is false.
            val account = FlipboardManager.instance.currentUser.getAccountForService(this.socialServiceName())
            return account?.let { MetricHelper.hasLikeFrom(commentary, it) } ?: false
        }

    /**
     * Tries to set [.getCommentary] to reflect the specified like state and optionally notify observers.
     * @param liked the like state to set
     *
     * @see .getCommentary
     */
    fun setLiked(liked: Boolean) {
        // If an account exists for the service and its liked state needs to change,
        // update the commentary and signal observers; otherwise, do nothing.
        var changed = false
        // Nothing happens when the user has no account for the service. Liking puts a new "like"
        // entry at index 0. Unliking removes only the first "like" entry that belongs to this
        // account. Both change likeCount, and the global count too when it exists. The edit runs
        // on the calling thread, and only the notification is posted to the UI thread.
        FlipboardManager.instance.currentUser.getAccountForService(this.socialServiceName())?.run {
            val commentary = commentary
            if (liked != MetricHelper.hasLikeFrom(commentary, this)) {
                if (liked) {
                    commentary.commentary.add(0, ConversionHelper.accountToCommentary("like", null, this))
                    commentary.likeCount++
                    if (commentary.global != null) {
                        commentary.global.likeCount++
                    }
                } else {
                    val likes = commentary.commentary.iterator()
                    while (likes.hasNext()) {
                        val like = likes.next()
                        if ("like" == like.type && this.isAccountOf(like.service, like.userid)) {
                            likes.remove()
                            commentary.likeCount--
                            if (commentary.global != null) {
                                commentary.global.likeCount--
                            }
                            break
                        }
                    }
                }
                changed = true
            }
            if (changed) {
                FlipboardManager.instance.runOnUiThread { notifyCommentaryChanged() }
            }
        }
    }

    val flipboardSocialActivityId: String?
        get() {
            // For Flipboard-native items the item id is the activity id. Other items use their
            // Flipboard social id.
            return if (service == "flipboard") id else flipboardSocialId
        }

    fun canShowOnCover(): Boolean {
        // Checks the same images as getAvailableImage except posterImage and the album's child
        // images.
        return inlineImage?.canShowOnCover() == true
                || albumArtImage?.canShowOnCover() == true
                || image?.canShowOnCover() == true
    }

    fun hasImage(): Boolean {
        val availableImage = getAvailableImage()
        // An image counts if it has a valid URL or already holds a drawable.
        return availableImage != null && (availableImage.hasValidUrl() || availableImage.drawable != null)
    }

    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && canLike
    }

    fun canUnlike(service: ConfigService): Boolean {
        // Unliking also requires that liking is allowed.
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    fun canShare(service: ConfigService): Boolean {
        // The service must offer at least one share button title key.
        return canShare && service.canShare && (service.primaryShareButtonTitleKey !== null || service.secondaryShareButtonTitleKey !== null)
    }

    /**
     * Returns the primary item only when it is a different item, has non-empty plain text, and
     * neither its text nor this title contains the other.
     */
    fun getCaptionItem(): FeedItem? {
        val item = primaryItem
        val plainText = item.plainText
        return if (item !== this && !TextUtils.isEmpty(plainText) && neitherContainsOther(title, plainText)) item else null
    }

    /**
     * Checks this item first, then the first inline audio item whose audioURL matches. A null url
     * always gives null.
     */
    fun getAudioItem(url: String?): FeedItem? {
        return when (url) {
            null -> null
            else -> if (isAudio && url == audioURL) this else inlineItems?.find {
                it.isAudio && url == it.audioURL
            }
        }
    }

    fun getInlineH264VideoItem(): FeedItem? {
        return inlineItems?.find { it.isVideo && it.h264URL !== null }
    }

    val inlineH264OrYoutubeVideoItem: FeedItem? get() {
        // Accepts inline videos with an H.264 URL, or YouTube items that have a source URL.
        return inlineItems?.find { it.isVideo && (it.h264URL !== null || (it.sourceDomain == "youtube.com" && it.sourceURL !== null)) }
    }

    /**
     * When the animate_gifs preference is on and the large URL's extension maps to a GIF MIME
     * type, the large URL is returned at any size. Otherwise, or when the preference is off, the
     * best-fit URL for the bounds is returned.
     */
    fun getBestUrl(maxWidth: Int, maxHeight: Int): String? {
        return getAvailableImage()?.run {
            largeURL?.takeIf {
                val mimeType = if (FlipboardManager.instance.preferences.getBoolean("animate_gifs", SettingsDefaults.ANIMATE_GIFS)) {
                    WebUtils.detectMimeType(null, WebUtils.fileExtension(it))
                } else {
                    null
                }
                mimeType != null && mimeType.contains("gif")
            } ?: getBestFitUrl(maxWidth, maxHeight)
        }
    }

    fun getCroppableImages(limit: Int): List<Image> {
        // Takes this item's image first, then the images of inline image items, skips any marked
        // noCrop, and keeps at most limit. For example, with limit 2, an own image and three
        // inline images give the own image plus the first inline one.
        return (listOf(this) + (inlineItems?.filter { it.isImage } ?: emptyList())).mapNotNull { it.getAvailableImage() }.filter { !it.noCrop() }.take(limit)
    }

    fun getCustomizerVideoUrl(): String? {
        // Returns the customizer URL only when its render hints ask for autoplay.
        return if (customizer?.url != null && customizer?.customizations?.itemRenderHints?.autoplay == true) customizer?.url else null
    }

    fun getDetailSectionLink(): FeedSectionLink? {
        return getSectionLink("link")
    }

    fun getAuthorSectionLink(): FeedSectionLink? {
        return getSectionLink("author")
    }

    fun getMagazineSectionLink(): FeedSectionLink? {
        return getSectionLink("magazine")
    }

    fun getTopicSectionLink(): FeedSectionLink? {
        return getSectionLink("topic")
    }

    fun getRelatedTopics(): List<FeedSectionLink> {
        return sectionLinks.orEmpty().filter { it.isType("topic") }
    }

    fun getMoreStoriesSectionLink(): FeedSectionLink? {
        return getSectionLink("moreStories")
    }

    fun getOptOutSectionLink(): FeedSectionLink? {
        // Matches on type and linkType directly instead of using isType.
        return sectionLinks?.find { it.type == "subsection" && it.linkType == "feature" }
    }

    fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        // Returns the first link of the requested type, or null.
        return sectionLinks?.find { it.isType(sectionLinkType) }
    }

    fun hasReferredByItems(): Boolean {
        return referredByItems?.isNotEmpty() ?: false
    }

    fun isType(type: String): Boolean {
        return type == this.type
    }

    val isActivityItem: Boolean
        get() {
            return isType("activity")
        }

    val isAlbum: Boolean
        get() {
            return isType("album")
        }

    val isAMP: Boolean
        get() {
            return sourceAMPURL.isNullOrEmpty().not()
        }

    val isAttributionAdd: Boolean
        get() {
            // Status items from the "twitter" service are not counted as attribution adds.
            return !isAttributionTweet && "status" == this.type
        }

    val isAttributionLike: Boolean
        get() {
            return "like" == this.type
        }

    val isAudio: Boolean
        get() {
            return isType("audio")
        }

    val isComment: Boolean
        get() {
            return "comment" == this.type
        }

    val isImage: Boolean
        get() {
            return isType("image")
        }

    val isNativeAd: Boolean
        get() {
            return isType(TYPE_NATIVE_AD)
        }

    val isLikeSubtype: Boolean
        get() {
            return "like" == subtype
        }

    val isMultiPage: Boolean
        get() {
            val span = customizer?.customizations?.itemRenderHints?.multipageSpan
            // A missing span or a span of 0 or less means a single page.
            return span != null && span > 0
        }

    val isPagebox: Boolean
        get() {
            return isType("pagebox")
        }

    val isPost: Boolean
        get() {
            return isType("post")
        }

    val isPromotedAction: Boolean
        get() = isType(TYPE_PROMOTED_ACTION)

    val isVideoAd: Boolean
        get() {
            return isType(TYPE_PROMOTED_VIDEO) || isVast
        }

    val isVast: Boolean
        get() {
            return null != VAST
        }

    val isRateMe: Boolean
        get() {
            return isType(TYPE_RATE_ME)
        }

    val isRoundUp: Boolean
        get() {
            // An item is a roundup only when similarItems has at least one entry.
            return similarItems?.size?.let { it > 0 } ?: false
        }

    val isRssItem: Boolean
        get() {
            return rssText !== null && rssBaseURL !== null
        }

    val isSection: Boolean
        get() {
            return isType(TYPE_SECTION)
        }

    val isSectionCover: Boolean
        get() {
            return isType("sectionCover")
        }

    val isSidebar: Boolean
        get() {
            return isType("sidebar")
        }

    val isStatus: Boolean
        get() {
            return isType("status")
        }

    val isStoryBoard: Boolean
        get() {
            // The carousel layout hint counts only on phones.
            return FlipboardManager.instance.isPhone && "carousel" == groupRenderHints?.preferredLayoutStyle
        }

    val isVideo: Boolean
        get() {
            return isType("video")
        }

    /**
     * @return `true` if the item's service is Flipboard or Google Reader, `false` otherwise
     */
    val isFlipboardItem: Boolean
        get() {
            return service != null && (service.equals("flipboard", ignoreCase = true) || service.equals("googlereader", ignoreCase = true))
        }

    val isFlipmagItem: Boolean
        get() {
            return this.sourceMagazineURL != null
        }

    val isGoogleReaderItem: Boolean
        get() {
            // The section id must be exactly "googlereader" or start with "auth/googlereader".
            return "googlereader" == this.service && ("googlereader" == this.sectionID || (this.sectionID?.startsWith("auth/googlereader") ?: false))
        }

    val isGroup: Boolean
        get() {
            return isType("group")
        }

    /**
     * The first referring item that is not a comment, or this item.
     */
    val primaryItem: FeedItem
        get() {
            // Returns the first referrer that is not a comment, falling back to this item. Many
            // methods test primaryItem !== this to tell whether a separate service item exists.
            return referredByItems?.find { !it.isComment } ?: this
        }

    val isAttributionTweet: Boolean
        get() {
            return "twitter" == this.service
        }

    fun hasServiceItem(): Boolean {
        return primaryItem !== this
    }

    fun hideTimelineDate(): Boolean {
        // A dateCreated of 0 is treated as no date, so the date is hidden.
        return hideTimelineDate || dateCreated == 0L
    }

    fun canShareUrl(): Boolean {
        return canShareLink && !sourceURL.isNullOrEmpty()
    }

    /**
     * Adds [observer] to this item's commentary change signals.
     * Calling this will not prevent it from being garbage collected.
     */
    fun addObserver(observer: CommentaryChangedObserver): Boolean {
        // Duplicates are not checked. Adding the same observer twice gives two callbacks per
        // change.
        return commentaryChangedObservers.add(WeakReference(observer))
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Iterates a filtered copy, so removing from the live list does not disturb the loop.
        // Every reference to the observer is removed.
        commentaryChangedObservers.filter { it.get() === observer }.forEach { commentaryChangedObservers.remove(it) }
    }

    private fun notifyCommentaryChanged() {
        // Clean up garbage collected observers, and notify the living ones
        commentaryChangedObservers.toList().forEach { observer ->
            val living = observer.get()
            if (living != null) {
                living.onCommentaryChanged(this@FeedItem)
            } else {
                commentaryChangedObservers.remove(observer)
            }
        }
    }

    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        // A null activity is ignored. In the posted task, hasChanged is computed against the old
        // commentary before it is replaced. The expiry is stored even when nothing changed.
        if (activity != null) {
            FlipboardManager.instance.post(Runnable {
                this.activityExpires = activityExpires
                val hasChanged = commentary.hasChanged(activity)
                this@FeedItem.commentary = commentary.withActivity(activity)
                if (hasChanged) {
                    notifyCommentaryChanged()
                }
            })
        }
    }

    /**
     * Updates the current commentary with [commentary] on the UI thread and signals observers.
     *
     * [reset] replaces the current commentary instead of appending to its list.
     */
    @JvmOverloads
    fun setNewCommentary(commentary: CommentaryResult.Item?, reset: Boolean = true) {
        // With reset, when the incoming list has no facepile entry, the current facepile entries
        // are appended to the incoming list, which is mutated, and then it replaces the
        // commentary. Without reset, incoming entries are appended and one page key is updated. If
        // either list is null, nothing changes, but observers are still notified.
        if (commentary != null) {
            FlipboardManager.instance.post(Runnable {
                if (this.commentary.commentary != null && commentary.commentary != null) {
                    if (reset) {
                        var foundFacepile = false
                        for (i in commentary.commentary.indices) {
                            if (commentary.commentary[i].isFacepile) {
                                foundFacepile = true
                                break
                            }
                        }
                        if (!foundFacepile) {
                            for (i in this.commentary.commentary.indices) {
                                if (this.commentary.commentary[i].isFacepile) {
                                    commentary.commentary.add(this.commentary.commentary[i])
                                }
                            }
                        }
                        this.commentary = commentary
                    } else {
                        this.commentary.commentary.addAll(commentary.commentary)

                        // Update respective page keys
                        val commentType = if (commentary.commentary.isEmpty()) "" else commentary.commentary[0].type
                        when (commentType) {
                            "like" -> this.commentary.likesPageKey = commentary.likesPageKey
                            "share" -> this.commentary.sharesPageKey = commentary.sharesPageKey
                            "comment" -> this.commentary.commentsPageKey = commentary.commentsPageKey
                        }
                    }
                }
                notifyCommentaryChanged()
            })
        }
    }

    fun canFetchActivity(): Boolean {
        // Activity is fetched only for types listed in FeedItemUtil.SECTION_ITEM_TYPES, and only
        // while canFetchCommentary is set.
        return FeedItemUtil.SECTION_ITEM_TYPES.contains(type) && canFetchCommentary
    }

    /**
     * Whether the cached activity of this item has expired at [now].
     */
    fun shouldFetchActivity(now: Long): Boolean {
        // Equality counts as expired. For example, with activityExpires at 1000, a now of 1000
        // returns true.
        return activityExpires <= now
    }

    fun setShared() {
        FlipboardManager.instance.post(Runnable {
            // Finds the account by service rather than by socialServiceName(), unlike setLiked.
            // Observers are notified even when the share was already recorded.
            FlipboardManager.instance.currentUser.getAccountForService(this.service)?.run {
                val commentary = commentary
                if (!MetricHelper.hasShareFrom(commentary, this)) {
                    commentary.commentary.add(0, ConversionHelper.accountToCommentary("share", null, this))
                    commentary.shareCount++
                }
                notifyCommentaryChanged()
            }
        })
    }

    /**
     * Returns true when this item has one or more comments, likes, or shares, or when it has one or more cross posts
     * with one or more comments, likes, or shares.
     */
    fun hasAnyActivity(): Boolean {
        // Recursion covers cross posts of cross posts. The reversed order only changes which one
        // is checked first.
        return commentary.anyActivity() || crossPosts?.asReversed()?.any { it.hasAnyActivity() } ?: false
    }

    fun canShowFullBleedImage(widthPercentage: Float, heightPercentage: Float): Boolean {
        val availableImage = getAvailableImage() ?: return false
        // Items with nsfw above 0 never show full-bleed.
        if (nsfw > 0) {
            return false
        }
        val density = FlipboardManager.instance.resources.displayMetrics.density
        // The minimum size is a fraction of the screen divided by density. For example, a
        // 1080x1920 screen at density 3 with fractions 1.0 and 0.5 gives a minimum of 360x320 and
        // a minimum aspect of 1.125. The image's aspectRatio() must then lie within 0.5 of 1.125.
        val minWidth = ScreenUtil.getWidth() * widthPercentage / density
        val minHeight = ScreenUtil.getHeight() * heightPercentage / density
        if (availableImage.original_width < minWidth || availableImage.original_height < minHeight || !availableImage.canShowFullBleed()) {
            return false
        }
        val imageAspect = availableImage.aspectRatio()
        val minAspect = minWidth / minHeight
        return Math.abs(imageAspect - minAspect) < 0.5
    }

    fun hasDoubleChinAttribution(): Boolean {
        val item = primaryItem
        val original = item.findOriginal()
        // Both this check and hasRetweetAttribution need the primary item's original to differ
        // from it. Whether the primary item's service is "flipboard" decides which one is true.
        return original !== item && "flipboard" == item.service
    }

    fun hasRetweetAttribution(): Boolean {
        val item = primaryItem
        val original = item.findOriginal()
        return original !== item && "flipboard" != item.service
    }

    fun hasSocialContext(): Boolean {
        // Status items always have social context. Other items need at least one referrer.
        return isStatus || referredByItems.orEmpty().isNotEmpty()
    }

    fun hasItemActionBarAttribution(): Boolean {
        return referredByItems?.any { it.authorDisplayName != null } ?: false
    }

    fun hasReason(): Boolean {
        return reason?.sectionLinks?.isNotEmpty() ?: false
    }

    val sectionIdToReportWhenFlagged: String?
        get() {
            // Prefers the first reason link's remote id and otherwise uses sectionID. For cover
            // stories, the author link's remote id is used instead when one exists. It comes from
            // the primary item, or from this item when only this item has section links.
            var reportedSectionId = reason?.sectionLinks?.firstOrNull()?.remoteid ?: sectionID
            if (Section.coverStoriesRemoteId == reportedSectionId) {
                // For cover stories, the author of the story is reported; if the primary item has no section links, fall back to this item
                var item = primaryItem
                if (item.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty()) {
                    item = this
                }
                val authorRemoteId = item.getAuthorSectionLink()?.remoteid
                if (!authorRemoteId.isNullOrEmpty()) {
                    reportedSectionId = authorRemoteId
                }
            }
            return reportedSectionId
        }

    fun isAuthor(user: User): Boolean {
        // A uid of "0" never counts as an author, and there must be a primary item other than this
        // one.
        return primaryItem !== this && user.uid != null && "0" != user.uid && user.uid == primaryItem.userid
    }

    val idString: String?
        get() {
            return id?.toString()
        }

    val captionText: String?
        get() {
            val primaryItem = primaryItem
            val attributed = this.referredByItems?.firstOrNull()

            // Retweet text hides the caption. A tweet that has a different original uses this
            // item's plain text. Otherwise the first referrer's text is used when it is non-empty,
            // not a retweet and not overlapping the title. Failing all of that, the caption item's
            // raw text is used.
            return if (primaryItem.isRetweetText) {
                null
            } else if (primaryItem.isAttributionTweet && !primaryItem.isRetweetText && primaryItem.findOriginal() != primaryItem) {
                plainText
            } else if (attributed != null
                    && attributed.plainText != null
                    && !attributed.plainText!!.isEmpty()
                    // Don't dedupe if it's the result of retweeting.
                    && !attributed.isRetweetText
                    && neitherContainsOther(this.title, attributed.plainText)) {
                attributed.plainText
            } else {
                getCaptionItem()?.text
            }
        }

    val itemActivityId: String?
        get() {
            val serviceName = this.socialServiceName()
            // Same choice as activityId, but it returns null instead of throwing when id is
            // missing.
            return if ("flipboard" == serviceName && flipboardSocialId !== null) flipboardSocialId else id
        }

    val activityId: String
        get() {
            val section = this.section
            val flipboardSocialId = this.flipboardSocialId
            // The section's socialId comes first for section items, then the Flipboard social id.
            // Otherwise id!! throws a NullPointerException when id is null.
            return if (isSection && section != null && section.socialId != null) {
                section.socialId
            } else if ("flipboard" == this.socialServiceName() && flipboardSocialId != null) {
                flipboardSocialId
            } else {
                id!!
            }
        }

    fun getSocialId(): String? {
        // The Flipboard social id takes priority over the item id.
        return flipboardSocialId ?: id
    }

    fun getAdMetricValues(): AdMetricValues? {
        // Explicit metric values win over those of the attached Flint ad.
        return if (metricValues !== null) metricValues else if (flintAd !== null) flintAd?.metric_values else null
    }

    fun getArticleUrl(): String? {
        return article?.url
    }

    fun getAvailableImage(): Image? {
        // Video poster first. An album then takes the first child that yields an image,
        // recursively. Otherwise the order is inline image, album art, then image.
        if (isVideo && posterImage != null) {
            return posterImage
        }
        if (isAlbum && items != null) {
            val albumImage = items?.mapNotNull { it.getAvailableImage() }?.firstOrNull()

            if (albumImage != null) {
                return albumImage
            }
        }

        return inlineImage ?: albumArtImage ?: image
    }

    fun getContentConfigService(): ConfigService? {
        return contentService?.let { FlipboardManager.instance.getConfigService(it) }
    }

    fun getGalleryCustomizations(): List<GalleryCustomizations>? {
        return customizer?.customizations?.itemRenderHints?.galleryLayout
    }

    fun getImageCount(): Int {
        var imageCount = 0
        val image = getAvailableImage()
        // The item's own image counts once when hasImage() holds and it is not noCrop. Each inline
        // image item adds one more when its image is not noCrop. For example, an own image plus
        // two croppable inline images gives 3.
        if (hasImage() && image != null && !image.noCrop()) {
            imageCount += 1
        }

        inlineItems?.let {
            inlineItems?.forEach { item ->
                if (item.isImage) {
                    val inlineItemImage = item.getAvailableImage()
                    inlineItemImage?.run {
                        if (!inlineItemImage.noCrop()) {
                            imageCount++
                        }
                    }
                }
            }
        }

        return imageCount
    }

    fun getImageUrl(): String? {
        // Album children are searched recursively. After that, medium URLs are tried across all
        // three images before any large URL, and large before small.
        if (isVideo && posterImage != null) {
            return posterImage?.image
        }
        if (isAlbum && items != null) {
            val albumImage = items?.mapNotNull { it.getImageUrl() }?.firstOrNull()
            if (albumImage != null) {
                return albumImage
            }
        }

        return inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
                ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
                ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL
    }

    fun getLargestUrl(): String? {
        // With unlimited bounds, the best fit is the largest available URL.
        return getBestUrl(Integer.MAX_VALUE, Integer.MAX_VALUE)
    }

    fun getMultiPageSpan(): Int {
        // Returns -1 when no span is configured. isMultiPage treats that as a single page.
        return customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
    }

    fun getOriginalHeight(): Int {
        return getAvailableImage()?.original_height ?: 0
    }

    fun getOriginalWidth(): Int {
        return getAvailableImage()?.original_width ?: 0
    }

    fun getOverlayCustomizations(): List<OverlayCustomizations>? {
        return getItemRenderHints()?.overlays
    }

    fun getItemRenderHints(): CustomizationsRenderHints? {
        return customizer?.customizations?.itemRenderHints
    }

    val articlePartnerID: String? get() {
        return article?.partnerID ?: partnerID
    }

    fun socialServiceName(): String? {
        // getSocialId() returns flipboardSocialId whenever it is non-null, so the test holds
        // exactly when flipboardSocialId is set. That gives "flipboard". Otherwise the item's own
        // service is used.
        return if (getSocialId() != null && flipboardSocialId != null && getSocialId() == flipboardSocialId) "flipboard" else this.service
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            // Two items with null ids and equal hashCode fields are equal.
            other is FeedItem -> other.id == this.id && this.hashCode == other.hashCode
            else -> false
        }
    }

    override fun hashCode(): Int {
        // Uses the same two values as equals, so equal items hash alike.
        return (id?.hashCode() ?: 0) * 31 + hashCode.hashCode()
    }

    /**
     * Called on whichever thread runs notifyCommentaryChanged, which is the posted task or the
     * UI-thread runnable.
     */
    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    /**
     * The reason an item was shown. Its first section link is the one reported when the item is
     * flagged.
     */
    class Note : BaseModel() {
        var sectionLinks: List<FeedSectionLink>? = null
        var text: String? = null
    }

    companion object {
        @JvmField
        var TYPE_ALBUM = "album"
        @JvmField
        var TYPE_NATIVE_AD = "native-ad"
        @JvmField
        var TYPE_PROMOTED_ACTION = "promotedAction"
        @JvmField
        var TYPE_PROMOTED_VIDEO = "promotedVideo"
        @JvmField
        var TYPE_RATE_ME = "synthetic-rate-me"
        @JvmField
        var TYPE_SECTION = "section"
        @JvmField
        var TYPE_UNKNOWN = "synthetic-client-unknown-item-type"
        const val TYPE_VAST = "vast"
        /**
         * Only this many leading characters of an excerpt have line breaks and tabs flattened.
         */
        private var CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80

        /**
         * Replaces line breaks and tabs with spaces in the leading part of [text].
         */
        private fun stripInitialIndentsAndNewlines(text: String): String {
            var head = text
            var tail: String? = null
            if (text.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                head = text.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                tail = text.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, text.length)
            }
            // "\r\n" is replaced before "\n", so a Windows line break becomes one space rather
            // than two.
            val stripped = head.replace("\r\n", " ").replace("\n", " ").replace("\t", " ")
            return if (tail != null) stripped + tail else stripped
        }
    }

}
