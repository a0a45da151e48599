/*
 * rebuildRows is the only place rows are made. It runs in init and again after every state change:
 * a page of comments loaded, hidden comments revealed, or the overflow row tapped. It then calls
 * notifyDataSetChanged, so a row position is valid only until the next rebuild. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all dispatch on the same row classes, so a new row class
 * needs a case in all three. threadId and shownHiddenComments are the state that decides which
 * rows appear, and both carry over from one rebuild to the next.
 */
package flipboard.gui.comments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CommentsView
import flipboard.gui.comments.viewholders.HiddenCommentsViewHolder
import flipboard.gui.comments.viewholders.ReplyToThreadButtonHolder
import flipboard.gui.comments.viewholders.ShowMoreViewHolder
import flipboard.gui.comments.viewholders.ThreadOverflowHolder
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import java.util.Locale

/**
 * The rows of a comments list. Each commentary result (index 0 is the item itself, later ones its
 * cross posts) gives a header, its comment threads (replies nested under their comment), a row
 * standing for its hidden comments, a "more" row while the server has further pages, and a reply
 * button. With a threadId set, only the threads of that comment id or that author name are shown
 * and the others are counted in an overflow row that shows them all when tapped.
 */
class CommentsAdapter(
        private val commentsView: CommentsView,
        private val context: Context,
        private val section: Section?,
        var feedItem: FeedItem,
        var items: List<CommentaryResult.Item>,
        private val commentaryHandler: ReplyHandler,
        var threadId: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        CommentViewHolder.OnVoteListener,
        ShowMoreViewHolder.ShowMoreListener,
        HiddenCommentsViewHolder.HiddenCommentsListener,
        ThreadOverflowHolder.OverflowListener,
        CommentHeaderHolder.LikeListener {

    private val inflater = LayoutInflater.from(context)

    /**
     * Rebuilt by rebuildRows from feedItem, items and threadId.
     */
    val rows = ArrayList<CommentListItem>()

    /**
     * The header of the item itself, once it has been bound.
     */
    var headerHolder: CommentHeaderHolder? = null
        private set

    /**
     * Ids of the results whose hidden comments were asked for; kept across reloads.
     */
    private val shownHiddenComments = HashSet<String?>()

    init {
        rebuildRows()
    }

    /**
     * Builds the rows for each result in this order: header, overflow spacer, comments depth
     * first, hidden row, show-more row, reply button. Example with threadId "c2": a result has
     * threads c1, c2 (c2 has reply r1) and hidden c3. The rows are header, SpacerItem(2), c2 at
     * depth 0, r1 at depth 1, then the reply button. The spacer counts c1 and c3, the threads left
     * out by the filter.
     */
    fun rebuildRows() {
        rows.clear()
        for ((index, result) in items.withIndex()) {
            // Cross posts without their item were dropped by ValidItemFilter; index 0 is always
            // the item the comments were opened for.
            val replyItem = if (index == 0) feedItem else result.item ?: continue
            // Only index 0 gets a SectionItem, so the headerHolder kept in onBindViewHolder is
            // always the header of the item itself.
            rows += if (index == 0) SectionItem(section, feedItem) else CommentResultItem(result)

            // Entries for which isComment() is false never become rows, and a null commentary list
            // gives no threads.
            val threads = result.commentary.orEmpty().filter { it.isComment() }
            // The property is copied to a local val so the null check smart-casts inside the
            // filter lambda; a mutable property cannot be smart-cast.
            val threadId = threadId
            val visibleThreads = if (threadId == null) threads else threads.filter { isInThread(it, threadId) }
            // The spacer appears only when the filter dropped something, and its count is the
            // number of dropped threads.
            if (visibleThreads.size < threads.size) {
                rows += SpacerItem(threads.size - visibleThreads.size)
            }

            // Whether hidden comments are shown is decided per result, by the result's id.
            val showHidden = result.id in shownHiddenComments
            val hiddenComments = ArrayList<Commentary>()
            for (comment in visibleThreads) {
                addComment(comment, replyItem, 0, null, showHidden, hiddenComments)
            }
            // With showHidden true, nothing is ever collected, so the hidden row disappears once
            // it has been tapped.
            if (hiddenComments.isNotEmpty()) {
                rows += HiddenCommentsItem(result, hiddenComments)
            }
            // This row stays while a page key remains; onShowMore clears the key when the server
            // answers without one.
            if (result.commentsPageKey != null) {
                rows += ResultItemWithPosition(result, index)
            }
            rows += FeedItemEntry(replyItem, index, showHidden)
        }
        // A full refresh of the list, with no diffing, so every visible holder is bound again.
        notifyDataSetChanged()
    }

    /**
     * Adds the comment and, below it, its replies one level deeper. A hidden comment goes with
     * its replies into hiddenComments unless hidden comments are shown.
     */
    private fun addComment(comment: Commentary, replyItem: FeedItem, depth: Int, parent: Commentary?,
                           showHidden: Boolean, hiddenComments: MutableList<Commentary>) {
        // The hidden comment returns before its replies are visited, so only the comment itself
        // goes into the list. The number shown on the hidden row counts these comments, not their
        // replies. A hidden reply inside a visible thread lands in the same list as the hidden
        // top-level comments.
        if (comment.hidden && !showHidden) {
            hiddenComments += comment
            return
        }
        rows += CommentItem(comment, replyItem, depth, parent)
        // Replies come straight after their parent, one level deeper each time. For example, c1 →
        // r1 → r2 gives rows at depths 0, 1 and 2.
        comment.referredByItems?.filter { it.isComment() }?.forEach {
            addComment(it, replyItem, depth + 1, comment, showHidden, hiddenComments)
        }
    }

    private fun isInThread(comment: Commentary, threadId: String): Boolean {
        // A thread is kept whole when any comment in it matches, however deep. For example,
        // threadId equal to the author name of a depth-2 reply keeps its top-level comment and all
        // of that comment's replies.
        return threadId == comment.id || threadId == comment.authorDisplayName
                || comment.referredByItems?.any { isInThread(it, threadId) } == true
    }

    /**
     * The number of comments of the result that are loaded, replies included.
     */
    private fun loadedCommentCount(comments: List<Commentary>?): Int {
        // Counts each comment plus its replies, recursively, and includes hidden ones. For
        // example, two comments, one of them with two replies, gives 4.
        return comments.orEmpty().filter { it.isComment() }.sumBy { 1 + loadedCommentCount(it.referredByItems) }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The else branch covers FeedItemEntry, the reply button.
     */
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is SectionItem, is CommentResultItem -> VIEW_TYPE_HEADER
            is CommentItem -> VIEW_TYPE_COMMENT
            is SpacerItem -> VIEW_TYPE_THREAD_OVERFLOW
            is HiddenCommentsItem -> VIEW_TYPE_HIDDEN_COMMENTS
            is ResultItemWithPosition -> VIEW_TYPE_SHOW_MORE
            else -> VIEW_TYPE_REPLY_BUTTON
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> CommentHeaderHolder(this, inflater.inflate(R.layout.commentary_viewholder_header, parent, false))
            VIEW_TYPE_COMMENT -> CommentViewHolder(commentaryHandler, this, inflater.inflate(R.layout.commentary_viewholder_comment, parent, false))
            VIEW_TYPE_THREAD_OVERFLOW -> ThreadOverflowHolder(this, inflater.inflate(R.layout.commentary_viewholder_thread_overflow, parent, false))
            VIEW_TYPE_HIDDEN_COMMENTS -> HiddenCommentsViewHolder(this, inflater.inflate(HiddenCommentsViewHolder.layoutRes, parent, false))
            // The click listener is set once, when the holder is created; the result it acts on is
            // the one onBindViewHolder stores in holder.item.
            VIEW_TYPE_SHOW_MORE -> ShowMoreViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_show_more, parent, false)).apply {
                itemView.setOnClickListener(ShowMoreViewHolder.ShowMoreClickListener(this))
            }
            else -> ReplyToThreadButtonHolder(context, inflater.inflate(R.layout.commentary_viewholder_reply_to_thread_button, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // The casts hold only because getItemViewType maps each row class to the view type that
        // created this holder.
        when (row) {
            is SectionItem -> {
                holder as CommentHeaderHolder
                holder.bind(row.section, row.item)
                headerHolder = holder
            }
            is CommentResultItem -> (holder as CommentHeaderHolder).bindItem(row.commentaryResultItem)
            is CommentItem -> (holder as CommentViewHolder).bind(row.comment, row.item, row.depth, row.parent)
            is SpacerItem -> (holder as ThreadOverflowHolder).setOverflowCount(row.count)
            is HiddenCommentsItem -> {
                holder as HiddenCommentsViewHolder
                holder.overflowCountTextView.text = row.hiddenComments.size.toString()
                // The listener is replaced on every bind, so a recycled holder always acts on its
                // current row.
                holder.itemView.setOnClickListener(HiddenCommentsViewHolder.HiddenCommentsClickListener(holder, row))
            }
            is ResultItemWithPosition -> {
                holder as ShowMoreViewHolder
                holder.item = row.resultItem
                // Example: commentCount 10 with 4 comments loaded gives "6 more" through the
                // format string. A count of 0 or less falls back to the plain more label.
                val remaining = row.resultItem.commentCount - loadedCommentCount(row.resultItem.commentary)
                holder.remainderDisplay.text = if (remaining > 0) Formatter.format(context.getString(R.string.toc_n_more_format), remaining) else context.getString(R.string.more_button)
                // Resets the spinner that onShowMore showed, because the rebuild after a load
                // binds this row again.
                holder.progressBar.visibility = View.GONE
            }
            is FeedItemEntry -> (holder as ReplyToThreadButtonHolder).bind(row.feedItem, commentaryHandler, row.position, false)
        }
    }

    override fun onVote(commentary: Commentary, vote: Commentary.CommentVote, usageAction: String) {
        // The local vote state is set first so the row shows it at once; the request sends the
        // enum constant's name in lower case, and its answer is not used.
        commentary.setUserVoteState(vote)
        FlipboardManager.instance.flapClient.client
                .voteComment(commentary.id, vote.name.toLowerCase(Locale.US))
                .subscribeOnIo()
                .subscribe(EmptyObserver())
        // item_id is always this adapter's feedItem, even when the comment belongs to a cross
        // post.
        UsageEvent.create(UsageEvent.EventAction.vote_comment, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.type, usageAction)
                .set(UsageEvent.CommonEventData.item_id, feedItem.id)
                .set(UsageEvent.CommonEventData.target_id, commentary.id)
                .submit()
    }

    /**
     * Loads the next page of comments of the row's result and adds the ones not yet shown.
     */
    override fun onShowMore(viewHolder: ShowMoreViewHolder) {
        // A holder that was never bound has no item, and then the tap does nothing.
        val result = viewHolder.item ?: return
        viewHolder.progressBar.visibility = View.VISIBLE
        // The request asks for the next page of this one result, by its page key and id. The
        // answer is observed on the main thread because rebuildRows changes rows.
        FlipboardManager.instance.flapClient.client
                .fullCommentary(CommentaryResult.TYPE_COMMENT, result.commentsPageKey, listOf(result.id))
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : EmptyObserver<CommentaryResult>() {
                    override fun onNext(commentaryResult: CommentaryResult) {
                        // Only the first result in the answer is read.
                        val page = commentaryResult.items?.firstOrNull()
                        // When the result had no comment list yet, a new one is created and stored
                        // on it, so later counts and rebuilds see the comments added here.
                        val loaded = result.commentary ?: ArrayList<Commentary>().also { result.commentary = it }
                        // Comments already loaded are matched by id and not added a second time.
                        page?.commentary?.forEach { comment ->
                            if (loaded.none { it.id == comment.id }) {
                                loaded += comment
                            }
                        }
                        // No page key in the answer means this was the last page.
                        result.commentsPageKey = page?.commentsPageKey
                        rebuildRows()
                    }

                    override fun onError(e: Throwable) {
                        // The page key is left as it was, so tapping again repeats the same
                        // request.
                        viewHolder.progressBar.visibility = View.GONE
                    }
                })
    }

    override fun onHiddenCommentsClicked(item: HiddenCommentsItem) {
        // This set is never cleared, so the result's hidden comments stay shown across later
        // rebuilds.
        shownHiddenComments += item.resultItem.id
        rebuildRows()
    }

    override fun onOverflowClicked() {
        // With no threadId, every thread is shown and the overflow row disappears.
        threadId = null
        rebuildRows()
    }

    override fun onLikeClicked(activity: FlipboardActivity) {
        // Liking needs a section; without one the tap is ignored.
        val section = section ?: return
        SocialActions.toggleLike(feedItem, activity, section, "social_card")
    }

    companion object {
        /**
         * The values only need to be distinct, since they are matched by getItemViewType and
         * onCreateViewHolder alone.
         */
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_COMMENT = 1
        private const val VIEW_TYPE_THREAD_OVERFLOW = 2
        private const val VIEW_TYPE_HIDDEN_COMMENTS = 3
        private const val VIEW_TYPE_SHOW_MORE = 4
        private const val VIEW_TYPE_REPLY_BUTTON = 5
    }
}
