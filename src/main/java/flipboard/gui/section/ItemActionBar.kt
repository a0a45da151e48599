/*
 * Shows the action row under a feed item: flip, like and more buttons, a social-count line, an
 * attribution header, a caption and a comment-box decoration. The caller calls bind to fill every
 * child from a Section and FeedItem and to install the click handlers. Attaching and detaching the
 * view then register and remove commentary observers on the bound item, and they do this only when
 * bind has marked the item social. Observer callbacks post their work through FlipboardManager,
 * and that work re-renders the count text or restyles the buttons. onMeasure has the last word on
 * caption visibility, based on the height offered to the bar.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bind
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.util.FeedTextUtil
import flipboard.util.FlipboardUtils
import flipboard.util.SocialActions
import flipboard.util.getActivity

class ItemActionBar : LinearLayout, FeedItem.CommentaryChangedObserver {
    var section: Section? = null
    var item: FeedItem? = null
    val flipButton by bind<FLChameleonImageView>(flipboard.app.R.id.item_action_bar_flip_button)
    val likeButton by bind<FLChameleonImageView>(flipboard.app.R.id.item_action_bar_like_button)
    val moreButton by bind<FLChameleonImageView>(flipboard.app.R.id.item_action_bar_more_button)
    val socialTextView by bind<FLTextView>(flipboard.app.R.id.item_action_bar_social_text)
    val attribution by bind<ItemActionBarAttribution>(flipboard.app.R.id.item_action_bar_attribution)
    val captionView by bind<FLTextView>(flipboard.app.R.id.item_action_bar_caption)
    val commentBoxDecorationView by bind<CommentBoxDecorationView>(flipboard.app.R.id.item_action_bar_comment_box)
    /**
     * Tracks the current light-on-dark state, so setInverted only restyles when the value actually
     * changes.
     */
    private var inverted = false
    /**
     * This is kept as a separate observer because like changes only need the button styling
     * refreshed, while the bar itself observes the primary item's commentary to refresh the count
     * text.
     */
    val likeObserver: FeedItem.CommentaryChangedObserver = CommentaryObserver()
    /**
     * Stays null until bind runs, and updateButtons treats null as "not bound yet" and skips
     * styling.
     */
    private var configService: ConfigService? = null
    /**
     * This is decided in bind and later read by the attach and detach hooks, so both hooks agree
     * on whether observers were added.
     */
    private var socialEnabled = false

    var showCommentBoxDecoration: Boolean = false
        set(show) {
            field = show
            commentBoxDecorationView.setVisibility(if (show) VISIBLE else GONE)
        }

    /**
     * All three constructors inflate the same layout into this LinearLayout, and the bind
     * delegates above resolve their ids inside that inflated content.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(flipboard.app.R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(flipboard.app.R.drawable.rich_item_grey_selector)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(flipboard.app.R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(flipboard.app.R.drawable.rich_item_grey_selector)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(getContext()).inflate(flipboard.app.R.layout.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(flipboard.app.R.drawable.rich_item_grey_selector)
    }

    /**
     * Only position 0 maps to a view: the flip button, and only while it is not GONE. Every other
     * position returns null.
     */
    fun getActionView(position: Int): View? {
        when (position) {
            0 -> return if (flipButton.getVisibility() != View.GONE) flipButton else null
            else -> return null
        }
    }

    fun setInverted(inverted: Boolean) {
        if (inverted != this.inverted) {
            this.inverted = inverted
            // If this runs before bind, updateButtons does nothing, but bind calls it again later
            // with the stored flag, so the styling catches up.
            updateButtons()

            val color = ContextCompat.getColor(context, if (inverted) flipboard.app.R.color.white else flipboard.app.R.color.black)
            socialTextView.setTextColor(color)
            attribution.inverted = this.inverted
            captionView.setTextColor(color)
            captionView.setSpanColor(inverted)
            commentBoxDecorationView.inverted = inverted
        }
    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // Items with no social service name fall back to the "flipboard" config service.
        val service = item.socialServiceName() ?: "flipboard"
        configService = FlipboardManager.instance.getConfigService(service)

        // Stores the item on the flip button's tag, so whatever reads the tag gets the currently
        // bound item.
        flipButton.tag = item

        fun View.setVisible(visible: Boolean) {
            visibility = if (visible) View.VISIBLE else View.GONE
        }

        likeButton.setVisible(item.itemForFlipboardLike != null)
        flipButton.setVisible(item.canShareLink)
        updateButtons()

        val serviceName = item.primaryItem.service
        // The item counts as social when it has a Flipboard social id or its service is
        // "flipboard", and only then are the counts shown and observers registered.
        socialEnabled = item.primaryItem.flipboardSocialId != null || serviceName == "flipboard"
        if (socialEnabled) {
            showCommentary(item.primaryItem)
        }

        if (item.canReply) {
            socialTextView.setVisibility(View.VISIBLE)
            socialTextView.setOnClickListener {
                SocialActions.openComments(item, section, context as FlipboardActivity, "layout_item")
            }
        } else {
            // INVISIBLE rather than GONE keeps the text's space in the layout, so the row height
            // does not change between items.
            socialTextView.setVisibility(View.INVISIBLE)
            socialTextView.setOnClickListener(null)
        }

        if (item.hasItemActionBarAttribution()) {
            attribution.setVisibility(View.VISIBLE)
            attribution.item = item
            attribution.section = section
            val referredByItems = item.referredByItems

            // The last referrer drives the title choice and the badge. For example, with three
            // referrers, the third one decides whether the attribution shows one author or a
            // group.
            val referrer = referredByItems?.lastOrNull()

            if (referredByItems == null || referrer == null) {
                attribution.visibility = View.GONE
            } else {
                val attributionItems: List<FeedItem>
                val shortSummary = referrer.getAuthorSectionLink()?.shortSummary

                // A referrer without text or summary is shown together with the other authors of the same type
                if (!referrer.plainText.isNullOrEmpty()) {
                    attributionItems = listOf(referrer)
                } else if (!shortSummary.isNullOrEmpty()) {
                    attributionItems = listOf(referrer)
                } else {
                    attributionItems = referredByItems
                            .filter { it.type == referrer.type }
                            .distinctBy { it.authorUsername }
                }

                attribution.titleView.text = attribution.buildAttribution(attributionItems)
                FeedTextUtil.ellipsize(attribution.titleView)
                attribution.subtitleView.text = attribution.buildSubtitle(attributionItems)
                FeedTextUtil.ellipsize(attribution.subtitleView)
                attribution.avatarView.setFacePileList(ItemActionBarAttribution.getFacePileAuthors(attributionItems))
                attribution.avatarView.setOnClickListener(ItemActionBarAttribution.SectionClickListener(attribution, attributionItems))
                attribution.setBadge(referrer)
            }
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            attribution.item = item
            attribution.section = section
            val feedItemList: List<FeedItem>

            // When a status item only adds attribution to another item, the header shows the
            // original item instead, provided findOriginal returns a different item.
            if (item.isStatus && item.primaryItem.isAttributionAdd && item.findOriginal() != item) {
                feedItemList = listOf(item.findOriginal())
            } else {
                feedItemList = listOf(item)
            }
            attribution.titleView.text = attribution.buildAttribution(feedItemList)
            attribution.subtitleView.text = attribution.buildSubtitle(feedItemList)
            attribution.avatarView.setFacePileList(ItemActionBarAttribution.getFacePileAuthors(feedItemList))
            // feedItemList always holds exactly one element here, so last() cannot fail.
            attribution.setBadge(feedItemList.last())
        } else {
            attribution.visibility = View.GONE
        }

        // A null caption leaves captionView with an empty string, so later checks on the text
        // length see 0 rather than null.
        val captionText = item.captionText
        captionView.text = captionText?.let {
            FeedTextUtil.linkifyTextWithTheme(
                    it,
                    null,
                    null,
                    null,
                    "layout",
                    inverted,
                    FlipboardManager.instance.normalSerifTypeface)
        } ?: ""

        // The comment box follows whether a caption exists. When there is no caption, captionView
        // is cleared.
        commentBoxDecorationView.setVisibility(if (captionText == null) View.GONE else View.VISIBLE)

        // The handler reads item, section and the like target when it is clicked, not when bind
        // runs. A later bind therefore changes what it acts on, and it does nothing if any of the
        // three is null.
        likeButton.setOnClickListener {
            val activity = context as FlipboardActivity
            val currentItem = this@ItemActionBar.item
            val currentSection = this@ItemActionBar.section
            val flipboardLike = this@ItemActionBar.item?.itemForFlipboardLike
            if (currentItem != null && currentSection != null && flipboardLike != null) {
                SocialActions.likeItem(activity, currentSection, currentItem, flipboardLike, "layout")
            }
        }
        moreButton.setOnClickListener {
            val currentSection = this@ItemActionBar.section
            val currentItem = this@ItemActionBar.item
            if (currentSection != null && currentItem != null) {
                FeedItemActions.showOverflowMenu(getActivity(), moreButton, currentItem, currentSection)
            }
        }
    }

    /**
     * onMeasure recalculates caption and comment-box visibility on the next layout pass, so the
     * visibility set here only lasts until then.
     */
    fun setCaptionText(text: String) {
        captionView.setText(text)
        commentBoxDecorationView.setVisibility(if (captionView.getText() != null) View.VISIBLE else View.GONE)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The 400dp threshold is converted to pixels for the current screen. For example, at
        // density 2.0 it becomes 800px, so a height spec of 700px hides the caption even when it
        // has text.
        val minCaptionHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, getResources().getDisplayMetrics())
        val chromeHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // The caption shows only when there is room and the text is non-empty. It runs on every
        // measure pass and overrides the visibility set by bind and setCaptionText.
        val enableCaption = if (chromeHeight > minCaptionHeight) captionView.getText().length > 0 else false

        captionView.setVisibility(if (enableCaption) View.VISIBLE else View.GONE)
        commentBoxDecorationView.setVisibility(if (enableCaption) View.VISIBLE else View.GONE)

        // Visibility is changed before super.onMeasure, so the hidden children are measured as
        // GONE and take no space in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    protected override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observer registration uses whichever item and socialEnabled value are current at attach
        // time. showCommentary is re-run here so counts that changed while detached are shown.
        if (socialEnabled) {
            item?.primaryItem?.addObserver(this)
            item?.primaryItem?.let { showCommentary(it) }
            item?.itemForFlipboardLike?.addObserver(likeObserver)
        }
    }

    protected override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This mirrors the attach hook, so the same two observers are removed for the same item.
        if (socialEnabled) {
            item?.primaryItem?.removeObserver(this)
            item?.itemForFlipboardLike?.removeObserver(likeObserver)
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // The re-render is posted through FlipboardManager rather than done directly inside the
        // observer callback.
        FlipboardManager.instance.post {
            showCommentary(item)
        }
    }

    fun showCommentary(item: FeedItem) {
        val commentary = item.commentary
        // Builds labels for the comment count and the like count, and drops any that come back
        // null or empty. For example, if both labels exist they are joined as
        // "comments<sep>likes", and if neither exists the placeholder is shown.
        val labels = listOf(
                SectionCoverHelper.getCountLabel(resources, commentary.getCountForType("comments"), flipboard.app.R.string.comment_single_inline_format, flipboard.app.R.string.comments_multiple_inline_format),
                SectionCoverHelper.getCountLabel(resources, commentary.getCountForType("likes"), flipboard.app.R.string.liked_this_inline_n_person_format, flipboard.app.R.string.liked_this_inline_n_people_format))
                .filter { !it.isNullOrEmpty() }
        val separator = context.resources.getString(flipboard.app.R.string.attribution_inline_activity_separator)
        val defaultCaption: String
        val countsText = labels.joinToString(separator)

        // For Twitter items the placeholder formats the reply title with the capitalized service
        // name, "Twitter". Every other service gets the generic write-a-caption placeholder.
        if ("twitter" == item.socialServiceName()) {
            defaultCaption = Formatter.format(context.getString(flipboard.app.R.string.reply_on_service_title), item.socialServiceName()?.capitalize())
        } else {
            defaultCaption = context.getString(flipboard.app.R.string.write_a_caption_placeholder)
        }
        socialTextView.text = if (countsText.isNullOrEmpty()) defaultCaption else countsText
    }

    private fun updateButtons() {
        configService?.let {
            item?.itemForFlipboardLike?.let {
                // The like button's styled state follows isLiked on the like target. The flip and
                // more buttons are always styled as not selected.
                FlipboardUtils.styleChameleonView(likeButton, inverted, it.isLiked)
            }
            FlipboardUtils.styleChameleonView(flipButton, inverted, false)
            FlipboardUtils.styleChameleonView(moreButton, inverted, false)
        }
    }

    /**
     * This is registered on itemForFlipboardLike, and it only restyles the buttons so a like
     * toggle updates the heart without rebuilding the counts.
     */
    private inner class CommentaryObserver : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            FlipboardManager.instance.post { updateButtons() }
        }
    }
}
