/*
 * A LinearLayout that shows the comments for one FeedItem and its cross posts in a RecyclerView.
 * showComments attaches a CommentsAdapter if there is none, records whether to scroll, and calls
 * loadComments. loadComments fetches commentary for every activity id off the main thread, drops
 * invalid results and hands the list to the adapter on the main thread. As a commentary observer,
 * onCommentaryChanged gathers the comments already on the item and its cross posts, filters and
 * sorts them, then performs the pending scroll. item and commentaryHandler must be set before
 * showComments, and onDetachedFromWindow unregisters from the item.
 */
package flipboard.gui

import android.annotation.TargetApi
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import flipboard.app.R
import flipboard.gui.comments.CommentItem
import flipboard.gui.comments.CommentsAdapter
import flipboard.gui.comments.ReplyHandler
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.CommentaryApplier
import flipboard.service.CommentaryNonEmptyFilter
import flipboard.service.CommentaryItemsFlattener
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bindToView

class CommentsView : LinearLayout, FeedItem.CommentaryChangedObserver {
    /**
     * Null until showComments or the first successful load creates it; onCommentaryChanged does
     * nothing while it is null.
     */
    private var adapter: CommentsAdapter? = null
    /**
     * Chosen once in init, by device type.
     */
    private val layoutManager: LinearLayoutManager

    /**
     * Views are looked up by id, so they are usable only after inflation.
     */
    val commentaryRecyclerView: RecyclerView by bindView(R.id.comments_list)
    val loadingIndicator: FLBusyView by bindView(R.id.comments_progress)
    val preview: SocialItemPreview by bindView(R.id.comments_preview)

    private val pageSize = 5
    /**
     * Set by showComments and cleared by onCommentaryChanged after one scroll attempt.
     */
    private var pendingScroll: Boolean = false
    /**
     * Read only for newestCommentsFirst; when null, comments sort oldest first.
     */
    var service: ConfigService? = null
    var section: Section? = null
    /**
     * Must be assigned before showComments, loadComments or detach, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var item: FeedItem
    /**
     * Supplies replyItem, the comment that the pending scroll targets.
     */
    lateinit var commentaryHandler: ReplyHandler

    // the last comment written, held in commentCache
    class SocialCardComment(val socialCardItem: FeedItem, val comment: CharSequence, val parentItem: FeedItem?)

    /**
     * commentCache is static, so one value is shared by every CommentsView; JvmStatic exposes it
     * to Java as a static accessor.
     */
    companion object {
        @JvmStatic
        var commentCache: SocialCardComment? = null
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // In the layout editor the && short-circuits, so the FlipboardManager singleton is not
        // touched there.
        layoutManager = if (!isInEditMode && FlipboardManager.instance.isTablet)
            FixedLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        else
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Done here rather than in init because the bound RecyclerView is found only once children
        // are inflated.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    fun setPreviewClickListener(listener: View.OnClickListener) {
        preview.setOnClickListener(listener)
    }

    fun showComments(scrollToCommentStream: Boolean, threadId: String?) {
        // An empty adapter is attached at once so the list has an adapter while the load runs.
        if (commentaryRecyclerView.adapter == null) {
            adapter = CommentsAdapter(this, context, section, item, listOf(), commentaryHandler, threadId)
            commentaryRecyclerView.adapter = adapter
        }
        pendingScroll = scrollToCommentStream;
        loadComments(threadId);
    }

    @Suppress("UNCHECKED_CAST")
    fun loadComments(threadId: String?) {
        val flapClient = FlipboardManager.instance.flapClient
        val items = arrayOf(item)
        val flCommentary: Observable<List<CommentaryResult.Item>>
        if (items.isEmpty()) {
            flCommentary = Observable.just<List<CommentaryResult.Item>?>(null) as Observable<List<CommentaryResult.Item>>
        } else {
            // maps each activity id to its item, cross posts included
            val itemsById = android.support.v4.util.ArrayMap<String, FeedItem>()
            // Ids are kept in discovery order; an item with id "a" and a cross post with id "b"
            // gives ["a","b"].
            val activityIds = ArrayList<String>()
            for (feedItem in items) {
                // An item without an activity id is skipped, but its cross posts are still
                // requested.
                val itemActivityId = feedItem.itemActivityId
                if (itemActivityId != null) {
                    itemsById.put(itemActivityId, feedItem)
                    activityIds.add(itemActivityId)
                }
                val crossPosts = feedItem.crossPosts
                if (crossPosts != null) {
                    for (crossPost in crossPosts) {
                        val crossPostActivityId = crossPost.itemActivityId
                        if (crossPostActivityId != null) {
                            itemsById.put(crossPostActivityId, crossPost)
                            activityIds.add(crossPostActivityId)
                        }
                    }
                }
            }
            // On the IO thread, empty responses are dropped, the rest are flattened to items, each
            // item is applied to its FeedItem through itemsById, and all are gathered into one
            // list.
            flCommentary = flapClient.client.commentary(activityIds, true)
                    .subscribeOnIo()
                    .filter(CommentaryNonEmptyFilter)
                    .flatMap(CommentaryItemsFlattener)
                    .doOnNext(CommentaryApplier(itemsById))
                    .toList()
        }

        // ValidItemFilter keeps index 0 and drops later items without an item or commentary;
        // results move to the main thread before the views are touched.
        flCommentary.subscribeOnIo().map(ValidItemFilter).observeOnMainThread().doOnSubscribe(Action0 {
            loadingIndicator.visibility = View.VISIBLE
        }).subscribe(object : EmptyObserver<List<CommentaryResult.Item>>() {
            override fun onNext(items: List<CommentaryResult.Item>) {
                loadingIndicator.visibility = View.GONE
                // Reuses the adapter when it exists and rebuilds its rows from the new data.
                if (adapter == null) {
                    adapter = CommentsAdapter(this@CommentsView, context, section, item, items, commentaryHandler, threadId)
                } else {
                    adapter?.feedItem = item
                    adapter?.items = items
                    adapter?.threadId = threadId
                    adapter?.rebuildRows()
                }

                commentaryRecyclerView.adapter = adapter
            }

            // A failure only hides the spinner and leaves the current rows as they are.
            override fun onError(e: Throwable?) {
                loadingIndicator.visibility = View.GONE
            }
        })
    }

    /**
     * Called when the item's commentary changes.
     */
    override fun onCommentaryChanged(item: FeedItem) {
        val adapter = adapter
        if (adapter != null) {
            val itemsWithCommentary = ArrayList<FeedItem>()
            itemsWithCommentary.add(item)
            val crossPosts = item.crossPosts
            if (crossPosts != null) {
                itemsWithCommentary.addAll(crossPosts)
            }

            // if the item shows its caption, only comments newer than the item are kept
            var dateTimeAfter: Long = 0
            // The caption counts as shown when it is not hidden and plainText is non-empty; with a
            // threshold of 0, every comment with a positive dateCreated passes.
            if (!adapter.feedItem.hideCaptionInAttribution &&
                    !adapter.feedItem.plainText.isNullOrEmpty()) {
                dateTimeAfter = adapter.feedItem.dateCreated
            }

            // bindToView ties the subscription to this view.
            bindToView(
                    Observable.from(itemsWithCommentary)
                            .subscribeOnIo()
                            .flatMap(CommentaryFlattener)
                            .filter(CommentsAfterFilter(dateTimeAfter))
                            .toSortedList({ o1, o2 ->
                                val diff = o1.dateCreated - o2.dateCreated
                                // Read on every comparison, so it uses the current service
                                // setting.
                                val newestFirst = service?.newestCommentsFirst == true
                                // toss in a +-1 depending on what kind of ordering we have
                                (if (diff > 0) 1 else if (diff == 0L) 0 else -1) * if (newestFirst) -1 else 1
                            })
                            .observeOnMainThread()
                            .doOnNext(Action1<Any> {
                                if (pendingScroll) {
                                    // scroll to the last row showing the reply item
                                    val replyItem = commentaryHandler.replyItem
                                    if (replyItem != null) {
                                        var index: Int = -1
                                        // Walking backwards from the end finds the last matching
                                        // row.
                                        val rowsListIterator = adapter.rows.listIterator(adapter.rows.size)
                                        while (rowsListIterator.hasPrevious()) {
                                            val commentListItem = rowsListIterator.previous()
                                            if ((commentListItem is CommentItem)
                                                    && (commentListItem.item == replyItem)) {
                                                // After previous() returns the element at index 3,
                                                // nextIndex() is 3, which is that row's position.
                                                index = rowsListIterator.nextIndex()
                                                break;
                                            }
                                        }

                                        commentaryRecyclerView.smoothScrollToPosition(index)
                                    }

                                    // Cleared even when there is no reply item, so each
                                    // showComments call allows at most one scroll.
                                    pendingScroll = false;
                                }
                            })
                            .doOnTerminate(Action0 { loadingIndicator.visibility = View.GONE }),
                    this
            ).subscribe(EmptyObserver<Any>())

            // refresh the header as well, if it exists
            adapter.headerHolder?.refreshSocialStats();
        }
    }

    /**
     * Stops observing the item's commentary.
     */
    override fun onDetachedFromWindow() {
        // Removes this view as an observer before detaching.
        this.item.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
