/*
 * Builds the styled text, badge and face-pile settings that show who acted on a feed item and how:
 * added, liked, tweeted, retweeted or quoted. The three constructors inflate one horizontal
 * layout, and the view then exposes its face pile, title and subtitle. Callers must set `item` and
 * `section` before calling buildAttribution or buildSubtitle, because both read them alongside the
 * list passed in. In that list the first element drives most branches, so it must not be empty.
 * formatUsername and formatWithArgument splice styled fragments into resource templates, and the
 * companion helpers choose faces and match an author's section against the current one.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.util.FeedTextUtil
import flipboard.util.Navigator
import flipboard.util.TimeFormatter

/**
 * A specialized View that wraps [AttributionBadgeView], [OverlappingFacePileView], and two [FLTextView]s to present
 * attribution information for a [FeedItem]
 */
class ItemActionBarAttribution : LinearLayout {

    /**
     * Each constructor inflates the layout before setting the avatar size, because the face pile
     * with id attribution_face_pile only exists as a child once attribution_item_action_bar has
     * been inflated into this view.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.attribution_item_action_bar, this)
        setOrientation(LinearLayout.HORIZONTAL)
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        LayoutInflater.from(getContext()).inflate(R.layout.attribution_item_action_bar, this)
        setOrientation(LinearLayout.HORIZONTAL)
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        LayoutInflater.from(getContext()).inflate(R.layout.attribution_item_action_bar, this)
        setOrientation(LinearLayout.HORIZONTAL)
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Both are lateinit, so reading them before assignment throws
     * UninitializedPropertyAccessException; buildAttribution and buildSubtitle read `item`, and
     * several branches also read `section`.
     */
    lateinit var item: FeedItem
    lateinit var section: Section

    internal val avatarView: OverlappingFacePileView by bindView(R.id.attribution_face_pile)

    private val badgeView: AttributionBadgeView by bindView(R.id.attribution_badge)

    internal val titleView: FLTextView by bindView(R.id.attribution_title)

    internal val subtitleView: FLTextView by bindView(R.id.attribution_subtitle)

    /**
     * The first matching flag wins, checked in the order add, like, tweet, so an item flagged both
     * as a like and a tweet shows LIKE. With no flag the badge is set to GONE, so it takes no
     * space in the row.
     */
    fun setBadge(item: FeedItem) {
        val badgeType = when {
            item.isAttributionAdd -> AttributionBadgeView.AttributionType.ADD
            item.isAttributionLike -> AttributionBadgeView.AttributionType.LIKE
            item.isAttributionTweet -> AttributionBadgeView.AttributionType.TWEET
            else -> null
        }
        if (badgeType != null) {
            badgeView.setAttribution(badgeType)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    /**
     * True gives both text views the white_50 color and false gives black, and the same flag goes
     * to setSpanColor. The setter does not run for the initial false, so colors come from the
     * layout until the first assignment.
     */
    var inverted: Boolean = false
        set(value) {
            field = value
            val color = if (value) ContextCompat.getColor(context, R.color.white_50) else ContextCompat.getColor(context, R.color.black)
            listOf<FLTextView>(titleView, subtitleView).forEach {
                it.setTextColor(color)
                it.setSpanColor(value)
            }
        }

    /**
     * Produces the title line. It covers three cases in turn: the bound item's primaryItem is
     * retweet text, the bound item is a status that added another item, or the default case. The
     * default case splits into a quote tweet, one author, or several authors. Calling
     * items.first() throws on an empty list, and when no branch appends anything the returned text
     * is empty.
     */
    fun buildAttribution(items: List<FeedItem>): CharSequence {
        val builder = SpannableStringBuilder()
        val firstItem = items.first()
        val primaryItem = item.primaryItem
        // The test is on the bound item's primaryItem, but the author shown is the original of the
        // first list item.
        if (primaryItem.isRetweetText) {
            val originalItem = firstItem.findOriginal()
            builder.append(FeedTextUtil.getAuthorText(originalItem, section, "layout"))
            val username = originalItem.authorUsername
            if (username != null) {
                builder.append(" ")
                builder.append(formatUsername(username))
            }
        } else if (item.isStatus && item.isAttributionAdd && item.findOriginal() != item) {
            // a status that added another item is attributed to the original author
            val originalItem = item.findOriginal()
            // When the original has no display name, the author text is skipped but the username
            // is still appended after its space.
            if (originalItem.authorDisplayName != null) {
                builder.append(FeedTextUtil.getAuthorText(originalItem, section, "layout"))
            }
            val username = originalItem.authorUsername
            if (username != null) {
                builder.append(" ")
                builder.append(formatUsername(username))
            }
        } else {
            // The tweet flag comes from the first list item, while the quote test compares the
            // bound item's primaryItem with its own original.
            if (firstItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
                // quote: attribute with the author of quote-tweet, not the original author
                if (isAuthorFromSection(item, section)) {
                    // author belongs to this section: show the bolded name
                    val nameBuilder = SpannableStringBuilder((item.authorDisplayName ?: ""))
                    // The whole display name is bolded; a null name becomes an empty builder, so
                    // the span covers zero characters.
                    nameBuilder.setSpan(FeedTextUtil.TypefaceSpan(FlipboardManager.instance.boldTypeface), 0, nameBuilder.length, 0)
                    builder.append(nameBuilder)
                } else {
                    item.authorDisplayName?.let {
                        builder.append(FeedTextUtil.getAuthorText(item, section, "layout"))
                    }
                }

                val username = item.authorUsername
                if (username != null) {
                    builder.append(" ")
                    builder.append(formatUsername(username))
                }
            } else if (items.size == 1) {
                // Attribute to the single author
                val authorText = FeedTextUtil.getAuthorText(firstItem, section, "layout")
                // When getAuthorText returns null nothing is appended, not even the username.
                if (authorText != null) {
                    builder.append(authorText)

                    if (firstItem.isAttributionTweet) {
                        val username = firstItem.authorUsername
                        if (username != null) {
                            builder.append(" ")
                            builder.append(formatUsername(username))
                        }
                    }
                }
            } else if (items.size > 1) {
                // Attribute to the first of a collection of authors
                val name = firstItem.authorDisplayName
                if (name != null && name.isNotEmpty()) {
                    // The count excludes the named author. Three items use the plural format with
                    // 2, while two items use the singular format with 1.
                    val countRef =
                            if (items.size > 2) R.string.multiple_person_like_plural_format
                            else R.string.multiple_person_like_singular_format

                    val likeFormat = resources.getString(countRef)
                    builder.append(Formatter.format(likeFormat, name, items.size - 1))

                    // Wrap the author's name in a clickable span
                    val userIndex = builder.indexOf(name)
                    builder.setSpan(object : FeedTextUtil.LinkSpan(Color.BLACK) {
                        override fun onClick(view: View) {
                            // A click resolves the first author's section link through the current
                            // user and opens it, passing "layout".
                            val section = FlipboardManager.instance.currentUser.sectionForLink(firstItem.getAuthorSectionLink())
                            Navigator.openSection(context, section, "layout")
                        }

                        // Only the paint color is set, to the span's color; the superclass method
                        // is not called.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = color
                        }
                    }, userIndex, userIndex + name.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    // Set font on the author's name
                    builder.setSpan(FeedTextUtil.TypefaceSpan(FlipboardManager.instance.boldTypeface), userIndex, userIndex + name.length, 0)
                }
            }
        }
        return builder
    }

    /**
     * Fills the username into the flipboard_username_format template and colors the whole result
     * gray_light, so it reads as secondary next to the display name.
     */
    private fun formatUsername(username: String): SpannableString {
        val spannableString = SpannableString(Formatter.format(context.getString(R.string.flipboard_username_format), username))
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_light)),
            0,
            spannableString.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannableString
    }

    /**
     * Returns a string directly describing the type of attribution that occurred, such as "liked" or "tweeted",
     * followed by the elapsed time since the first item was created.
     */
    fun buildSubtitle(items: List<FeedItem>): CharSequence {
        // Picks one attribution phrase from the first matching branch, then appends the elapsed
        // time. The retweet and quote checks use the bound item's primaryItem, while the add, like
        // and tweet checks use the first list item.
        val builder = SpannableStringBuilder()
        val firstItem = items.first()
        val primaryItem = item.primaryItem
        val attributionText = if (primaryItem.isRetweetText) {
            val authorDisplayName = primaryItem.authorDisplayName
            // A null or empty name is returned unchanged, so at most an empty string gets appended
            // below.
            if (authorDisplayName.isNullOrEmpty()) {
                authorDisplayName
            } else if (isAuthorFromSection(primaryItem, section)) {
                // retweeter belongs to this section: show the bolded name and username
                val builder = SpannableStringBuilder(authorDisplayName).apply {
                    setSpan(FeedTextUtil.TypefaceSpan(FlipboardManager.instance.boldTypeface), 0, length, 0)
                    primaryItem.authorUsername?.let {
                        append(" ")
                        append(formatUsername(it))
                    }
                }
                // formatWithArgument is used instead of Formatter.format so that the bold span and
                // the gray username span survive the insertion.
                formatWithArgument(R.string.attribution_retweet_subtitle, builder)
            } else {
                FeedTextUtil.getAuthorText(primaryItem, section, "layout")?.let {
                    formatWithArgument(R.string.attribution_retweet_subtitle, it)
                }
            }
        } else if (primaryItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            val originalItem = primaryItem.findOriginal()
            val builder = SpannableStringBuilder((originalItem.authorDisplayName ?: "")).apply {
                setSpan(FeedTextUtil.TypefaceSpan(FlipboardManager.instance.boldTypeface), 0, length, 0)
                originalItem.authorUsername?.let {
                    append(" ")
                    append(formatUsername(it))
                }
            }
            formatWithArgument(R.string.attribution_quote_tweet_subtitle, builder)
        } else if (firstItem.isAttributionAdd) {
            // This is a "Magazine" subtitle

            // Retrieve the name of the magazine from its section link
            val magazineLink = firstItem.getMagazineSectionLink()
            val magazineName = magazineLink?.title

            // This falls back to the plain phrase when the magazine has no usable title or is the
            // section being shown, compared by remoteid.
            if (magazineName.isNullOrBlank() || section.tocSection.remoteid == magazineLink?.remoteid) {
                context.resources.getString(R.string.added_this_story)
            } else {
                // Make the name of the section a link to that section
                val formattedString = context.resources.getString(R.string.added_to_magazine_format)
                val clickableSpan = object : FeedTextUtil.LinkSpan(R.color.brand_red) {
                    override fun onClick(view: View) {
                        val section = FlipboardManager.instance.currentUser.sectionForLink(magazineLink)
                        Navigator.openSection(context, section, "layout")
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = color
                    }
                }
                // The span is placed where %s sat in the unformatted template, since the name
                // replaces it at the same index when no earlier placeholder shifts the text. For
                // example, a template "in %s" gives start 3, and a 4-character name gives end 7.
                val start = formattedString.indexOf("%s")
                // magazineName cannot be null here, because isNullOrBlank returned false for this
                // branch.
                val end = start + magazineName!!.length
                val magazineText = SpannableStringBuilder(Formatter.format(formattedString, magazineName))
                magazineText.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                magazineText.setSpan(FeedTextUtil.TypefaceSpan(FlipboardManager.instance.boldTypeface), start, end, 0)
                magazineText
            }
        } else if (firstItem.isAttributionLike) {
            context.resources.getString(R.string.liked_this_story)
        } else if (firstItem.isAttributionTweet) {
            // A tweet subtitle prefers the shortSummary of the author's section link and uses the
            // generic tweeted phrase only when that is null or empty.
            val providerDisplayName = firstItem.getAuthorSectionLink()?.shortSummary
            if (providerDisplayName.isNullOrEmpty()) {
                context.resources.getString(R.string.tweeted_this_story)
            } else {
                providerDisplayName
            }
        } else {
            null
        }

        // Append the attribution text if not null
        if (attributionText != null) {
            builder.append(attributionText)
        }

        // Append elapsed time from the first item
        if (firstItem.dateCreated > 0) {
            if (builder.isNotEmpty()) {
                builder.append(resources.getString(R.string.attribution_inline_activity_separator))
            }
            builder.append(TimeFormatter.formatElapsed(context, firstItem.dateCreated * 1000, true))
        }

        return builder
    }

    /**
     * Splits the template at its first "%s" and inserts the argument as a CharSequence, so spans
     * on the argument are kept. The template must contain "%s": otherwise indexOf returns -1 and
     * subSequence(0, -1) throws. Any later "%s" is left as literal text.
     */
    private fun formatWithArgument(resId: Int, formatArgument: CharSequence): SpannableStringBuilder {
        val template = context.resources.getString(resId)
        val token = "%s"
        val formatIndex = template.indexOf(token)
        val out = SpannableStringBuilder()
        out.append(template.subSequence(0, formatIndex))
        out.append(formatArgument)
        out.append(template.subSequence(formatIndex + token.length, template.length))
        return out
    }

    /**
     * A click listener that opens the author's section of the only item in [list].
     *
     * Does nothing if called for a list of more or fewer than one item
     *
     * @param attribution the attribution that the action should be taken for
     * @param list a list of feed items to decide what section to show; if this is not of length 1, the OnClickListener
     * does nothing
     */
    internal class SectionClickListener(private val attribution: ItemActionBarAttribution,
                                        private val list: List<FeedItem>) : View.OnClickListener {
        override fun onClick(view: View?) {
            // After the size check, firstOrNull always yields the single item.
            if (list.size == 1) {
                list.firstOrNull()?.run {
                    Navigator.openSection(attribution.context,
                            FlipboardManager.instance.currentUser.sectionForLink(this.getAuthorSectionLink()),
                            "layout")
                }
            }
        }
    }

    companion object {
        /**
         * If an item is a `retweet-text` attribution, returns the original author as the only
         * [OverlappingFacePileView.Face].
         *
         * In all other cases, returns a `Face` for each item with an author name, in the order provided.
         *
         * Does not modify items or list.
         */
        fun getFacePileAuthors(items: List<FeedItem>): List<OverlappingFacePileView.Face> {
            // The result is null when no item is retweet text or when the first such item's
            // original has no display name. For example, [retweet whose original is "A", plain
            // item "B"] gives only A, but if that original had no name the code falls back to
            // faces for "B" and any other named items.
            val retweetAttribution = items
                    .filter { it.isRetweetText }
                    .firstOrNull().let {
                        // face of the original author
                        it?.takeIf { it.isRetweetText }?.findOriginal()?.run {
                            authorDisplayName?.let { displayName ->
                                val imageUrl = authorImage?.getSmallestAvailableUrl()
                                listOf(OverlappingFacePileView.Face(displayName, imageUrl))
                            }
                        }
                    }
            // Items without a display name are dropped, and the rest keep their order.
            return retweetAttribution ?: items.mapNotNull {
                it.authorDisplayName?.let { displayName ->
                    val imageUrl = it.authorImage?.getSmallestAvailableUrl()
                    OverlappingFacePileView.Face(displayName, imageUrl)
                }
            }
        }

        /**
         * True only when the author's section link and its remoteid are both present and the
         * current section's TOC remoteid contains that id as a case-sensitive substring. It does
         * not require equality, so an id that is part of a longer remoteid also matches.
         */
        private fun isAuthorFromSection(item: FeedItem, section: Section): Boolean {
            return item.getAuthorSectionLink()?.remoteid?.let {
                section.tocSection.remoteid.contains(it, false)
            } == true
        }
    }

}
