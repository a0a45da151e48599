/*
 * Binds one comment into a RecyclerView row: author name and avatar, linkified body, elapsed time,
 * an optional service icon, an actions line with Reply and More links, and up/down vote toggles.
 * bind must run before any tap is handled, because the listeners set in init read the lateinit
 * comment and the Reply span reads replyItem, parentComment and depth. Whenever the vote state
 * changes, the actions line is rebuilt by buildVoteLabel, which calls buildActionsText and appends
 * the vote label. Votes go out through OnVoteListener, while replies go through the ReplyHandler,
 * which stores the reply target and owns the reply edit text.
 */
package flipboard.gui.comments

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.FeedTextUtil
import flipboard.util.ImageManager
import flipboard.util.Navigator
import flipboard.util.SocialActions
import flipboard.util.TimeFormatter
import flipboard.gui.section.SectionCoverHelper
import flipboard.toolbox.ScreenUtil

/**
 * commentaryHandler is a var, so a Reply tap writes its target into whichever handler is set at
 * the time of the tap.
 */
class CommentViewHolder(var commentaryHandler: ReplyHandler, private val onVoteListener: OnVoteListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val context = itemView.context

    private val avatarImageView: ImageView by bindView(R.id.comment_avatar)
    private val usernameTextView: TextView by bindView(R.id.comment_name)
    private val commentBodyTextView: TextView by bindView(R.id.comment_body)
    private val commentActionsTextView: TextView by bindView(R.id.comment_stats)
    private val timestampTextView: TextView by bindView(R.id.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_downvote)
    private val serviceIconView: FLMediaView by bindView(R.id.comment_service_icon)

    private val replyString: String by bindString(R.string.reply_button)
    private val separator: String by bindString(R.string.list_tags_separator)
    private val moreString: String by bindString(R.string.more_button)
    private val upvotedLabel: String by bindString(R.string.upvoted_label)
    private val downvotedLabel: String by bindString(R.string.downvoted_label)

    /**
     * Pixel size of the generated avatar that serves as fallback and as the placeholder while
     * loading.
     */
    private val avatarSize: Int by bindDimen(R.dimen.content_drawer_notification_avatar)
    private val baseLeftPadding: Int by bindDimen(R.dimen.comments_view_margin_large)
    private val indentationPadding: Int by bindDimen(R.dimen.comments_view_margin_indent)

    /**
     * Lateinit, so any click handled before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary
    private lateinit var replyItem: FeedItem
    /**
     * Null when bound through bindReply; at depth 1 a non-null parent becomes the reply target in
     * place of this comment.
     */
    private var parentComment: Commentary? = null
    var depth: Int = 0

    /**
     * Invoked by the More link; while null, tapping More does nothing.
     */
    var onReplyClick: (() -> Unit)? = null

    init {
        // Tapping the name or the avatar opens the author's section link; if the comment has no
        // such link, the tap is ignored.
        val onClickListener = View.OnClickListener {
            val link = comment.findAuthorSectionLink()
            if (link != null) {
                Navigator.openSectionLink(itemView.context, link, "social_card")
            }
        }
        usernameTextView.setOnClickListener(onClickListener)
        avatarImageView.setOnClickListener(onClickListener)
        // The two toggles exclude each other: the opposite one is cleared first, then this one is
        // flipped by hand from its current state.
        upvoteToggle.setOnClickListener {
            downvoteToggle.isChecked = false
            val isChecked = !upvoteToggle.isChecked
            upvoteToggle.isChecked = isChecked
            // Unchecking sends NONE with a cancel_ usage action, so the listener can tell a cancel
            // apart from a new vote.
            val vote = if (isChecked) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
            commentActionsTextView.text = buildVoteLabel(vote)
            onVoteListener.onVote(comment, vote, if (isChecked) "upvote" else "cancel_upvote")
        }
        // Mirror of the upvote handler, with DOWN in place of UP.
        downvoteToggle.setOnClickListener {
            upvoteToggle.isChecked = false
            val isChecked = !downvoteToggle.isChecked
            downvoteToggle.isChecked = isChecked
            val vote = if (isChecked) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
            commentActionsTextView.text = buildVoteLabel(vote)
            onVoteListener.onVote(comment, vote, if (isChecked) "downvote" else "cancel_downvote")
        }
    }

    /**
     * With no parent, a Reply tap from this row always targets this comment itself, even at depth
     * 1.
     */
    fun bindReply(comment: Commentary, replyItem: FeedItem, depth: Int) {
        bind(comment, replyItem, depth, null)
    }

    fun bind(comment: Commentary, replyItem: FeedItem, depth: Int, parent: Commentary?) {
        this.comment = comment
        parentComment = parent
        this.depth = depth
        this.replyItem = replyItem

        usernameTextView.text = comment.authorDisplayName
        // The start padding grows by one indent per level: at depth 2 it is baseLeftPadding + 2 *
        // indentationPadding. Top, end and bottom padding stay as they are.
        itemView.setPaddingRelative(baseLeftPadding + indentationPadding * depth, itemView.paddingTop,
                itemView.paddingEnd, itemView.paddingBottom)

        val drawable = SectionCoverHelper.getAvatarDrawable(context, comment.authorDisplayName, avatarSize)
        // Clearing the old drawable first means a recycled row does not show the previous
        // comment's avatar.
        avatarImageView.setImageDrawable(null)
        val image = comment.authorImage?.image
        // A null or blank URL uses the generated avatar directly; otherwise that avatar only shows
        // as the placeholder until the image loads.
        if (image == null || image.isBlank()) {
            avatarImageView.setImageDrawable(drawable)
        } else {
            ImageManager.createBuilder(context).transform()
                    .load(image).placeholder(drawable).loadInto(avatarImageView)
        }
        commentBodyTextView.text = FeedTextUtil.linkifyTextWithColor(comment.text, comment.sectionLinks, null, null, "sectionLink", Color.BLACK, null)
        // Long press is enabled only for comments the user can delete or that
        // SocialActions.isOtherFlipboardComment accepts.
        itemView.isLongClickable = comment.canDelete || SocialActions.isOtherFlipboardComment(comment)
        // dateCreated is treated as seconds and converted to milliseconds, e.g. 1500000000 becomes
        // 1500000000000. The Long literal keeps the product in Long.
        timestampTextView.text = TimeFormatter.formatElapsed(context, comment.dateCreated * 1000L, true)

        val service = comment.service
        // Visibility depends only on the service name. The view is shown for any non-null service
        // other than "flipboard", whether or not a config icon is found.
        val showServiceIcon = service != null && service != "flipboard"
        if (showServiceIcon) {
            FlipboardManager.instance.getConfigService(service)?.icon?.let {
                ImageManager.createBuilder(context).load(it).loadIntoMediaView(serviceIconView)
            }
        }
        serviceIconView.visibility = if (showServiceIcon) View.VISIBLE else View.GONE

        commentActionsTextView.text = buildActionsText()
        // Needed so the ClickableSpans in the actions line respond to taps.
        FeedTextUtil.enableLinks(commentActionsTextView)

        // Hidden comments are drawn at 40% opacity; the actions line and the vote toggles stay
        // fully opaque.
        val commentAlpha = if (comment.hidden) 0.4f else 1f
        avatarImageView.alpha = commentAlpha
        timestampTextView.alpha = commentAlpha
        usernameTextView.alpha = commentAlpha
        commentBodyTextView.alpha = commentAlpha
        val voteState = comment.commentVoteState
        // At most one toggle ends up checked, because the stored state equals at most one of UP
        // and DOWN.
        upvoteToggle.isChecked = voteState == Commentary.CommentVote.UP
        downvoteToggle.isChecked = voteState == Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildVoteLabel(voteState)
        // Responses show a header and no vote toggles; buildActionsText also leaves out Reply for
        // them.
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        upvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (comment.isResponse) View.GONE else View.VISIBLE
    }

    /**
     * Builds "Reply<separator>More" for normal comments and only "More" for responses. Both links
     * are gray and not underlined.
     */
    private fun buildActionsText(): SpannableStringBuilder {
        var builder = SpannableStringBuilder()
        if (!comment.isResponse) {
            builder = FeedTextUtil.appendLink(builder, replyString, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The edit text is cleared first, so a new reply does not keep text or a
                    // mention from an earlier one.
                    commentaryHandler.replyEditText?.clear()
                    // At depth 1 with a known parent, the reply goes to the parent comment, with a
                    // mention of this comment's author prefilled. The mention id is null when the
                    // author has no section link.
                    if (depth == 1 && parentComment != null) {
                        commentaryHandler.replyEditText?.addMention(comment.findAuthorSectionLink()?.userID,
                                comment.authorDisplayName)
                        commentaryHandler.setReplyTarget(replyItem, parentComment!!)
                    } else {
                        commentaryHandler.setReplyTarget(replyItem, comment)
                    }
                    // Focus is requested before the keyboard is shown, so the keyboard attaches to
                    // the reply field.
                    commentaryHandler.replyEditText?.let {
                        it.requestFocus()
                        ScreenUtil.showKeyboard(itemView.context, it, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ContextCompat.getColor(context, R.color.gray_medium)
                }
            })
            builder.append(separator)
        }
        return FeedTextUtil.appendLink(builder, moreString, object : ClickableSpan() {
            override fun onClick(widget: View) {
                onReplyClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(context, R.color.gray_medium)
            }
        })
    }

    /**
     * Appends the bold vote label after the actions text. For example, UP gives
     * "Reply<separator>More<separator>" followed by upvotedLabel, while NONE returns the actions
     * text unchanged.
     */
    private fun buildVoteLabel(commentState: Commentary.CommentVote): SpannableStringBuilder {
        var builder = buildActionsText()
        if (commentState != Commentary.CommentVote.NONE) {
            builder.append(separator)
            val label = if (commentState == Commentary.CommentVote.UP) upvotedLabel else downvotedLabel
            builder = FeedTextUtil.appendStyled(builder, label, FlipboardManager.instance.boldTypeface)
        }
        return builder
    }

    /**
     * Receives the comment, the new vote (NONE when a vote is cancelled) and the usage action
     * string.
     */
    interface OnVoteListener {
        fun onVote(commentary: Commentary, vote: Commentary.CommentVote, usageAction: String)
    }

    companion object
}
