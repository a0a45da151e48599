/*
 * Builds the followers screen for one userId and feeds FollowersAdapter one page at a time.
 * Construction inflates the layout and wires the adapter's callbacks. It then adds only the
 * loading row, and binding that row calls loadMoreListener. That call requests followers with the
 * current pageKey on the IO scheduler and hands the result to FollowersSubscriber on the main
 * thread. The subscriber appends users plus either another loading row or, on the last page, the
 * count row, then switches between list and empty state. Separately, a commentary fetch sets the
 * adapter's follower count.
 */
package flipboard.gui.followers

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ViewBinder
import flipboard.model.CommentaryResult
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Navigator
import flipboard.util.SocialActions

internal class FollowersListView(
        private val context: Context,
        private val userId: String,
        userNoun: String?
) {
    /**
     * Subject and HTML body for the invite email sent from the empty-state button.
     */
    private val emailInviteSubject: String by ViewBinder.bindString(context, R.string.follow_invite_email_subject)
    private val emailInviteBody: String by ViewBinder.bindString(context, R.string.follow_invite_email_body_html)
    private val adapter = FollowersAdapter()
    /**
     * True when userId matches the signed-in user's uid. It selects the "my followers" wording and
     * the empty state with the invite button.
     */
    private val isCurrentUser: Boolean

    private val emptyStateContainer: View
    private val emptyStateIcon: ImageView
    private val emptyStateTitle: TextView
    private val emptyStateDescription: TextView
    private val emptyStateButton: TextView
    private val recyclerView: RecyclerView

    val contentView: View

    /**
     * Null for the first request. It is replaced from every non-empty response, and null after
     * that marks the last page.
     */
    private var pageKey: String? = null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
        // A missing view fails here at construction, through !! or the casts.
        emptyStateContainer = contentView.findViewById<View>(R.id.followers_list_empty_state_container)!!
        emptyStateIcon = contentView.findViewById<View>(R.id.followers_list_empty_state_icon) as ImageView
        emptyStateTitle = contentView.findViewById<View>(R.id.followers_list_empty_state_title) as TextView
        emptyStateDescription = contentView.findViewById<View>(R.id.followers_list_empty_state_description) as TextView
        emptyStateButton = contentView.findViewById<View>(R.id.followers_list_empty_state_button) as TextView
        recyclerView = contentView.findViewById<View>(R.id.followers_list_recyclerview) as RecyclerView

        emptyStateButton.setOnClickListener {
            SocialActions.shareByEmail(context,
                    emailInviteSubject,
                    emailInviteBody)
        }
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        isCurrentUser = userId == FlipboardManager.instance.currentUser.uid
        adapter.showMyFollowers = isCurrentUser
        adapter.userNoun = userNoun
        adapter.sectionClickListener = { sectionLink ->
            Navigator.openSectionLink(context, sectionLink, "followers_list")
        }
        // Reads pageKey when it runs, so each request continues from the last page received.
        adapter.loadMoreListener = {
            FlipboardManager.instance
                    .flapClient.client
                    .getFollowers(userId, pageKey)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .subscribe(FollowersSubscriber())
        }

        // The commentary result is used only if its first item has this exact id.
        val postsSectionId = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.fetchCommentary(listOf(postsSectionId), object : FlapService.CommentaryCallback {
            override fun onSuccess(result: CommentaryResult) {
                result.items?.let { myArticles ->
                    if (myArticles.isNotEmpty()) {
                        val myLatest = myArticles.first()
                        if (postsSectionId == myLatest.id) {
                            // Example: subscribersCount 50 and authorFollowerCount 12 give 38. The
                            // count row is only added on the last page, so this value is normally
                            // set before that row binds.
                            adapter.followerCount = myLatest.subscribersCount - myLatest.authorFollowerCount
                        }
                    }
                }
            }

            // On failure followerCount keeps its earlier value, 0 unless it was set before.
            override fun onError(msg: String) {}
        })

        // The empty list plus showLoading leaves only the loading row, and its bind triggers the
        // first getFollowers call.
        adapter.appendItems(listOf(), true)
    }

    private fun updateEmptyState(error: Boolean) {
        val itemsSize = adapter.items.size
        // The list counts as empty when it has no items or just the loading row. The === check
        // compares that exact instance.
        if (itemsSize == 0 || (itemsSize == 1 && adapter.items[0] === adapter.loadingRow)) {
            if (error) {
                emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
                // On error the title tells a network failure apart from having no connection,
                // using networkManager.connected.
                emptyStateTitle.setText(
                        if (FlipboardManager.instance.networkManager.connected)
                            R.string.find_friends_request_error_text
                        else
                            R.string.find_friends_no_internet_text
                )
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else if (isCurrentUser) {
                emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                emptyStateTitle.setText(R.string.zero_state_followers_title)
                emptyStateDescription.visibility = View.VISIBLE
                emptyStateButton.visibility = View.VISIBLE
            } else {
                emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            }
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Subscriber for hitting the followers API to populate this view.
     */
    private inner class FollowersSubscriber : EmptyObserver<UserListResult>() {
        override fun onNext(userListResult: UserListResult?) {
            if (userListResult != null) {
                val newUsers = userListResult.items
                // With null or no items, pageKey and the adapter are left unchanged. If nothing
                // was loaded before, the empty state then replaces the lone loading row.
                if (newUsers != null && newUsers.isNotEmpty()) {
                    pageKey = userListResult.pageKey
                    // On the last page, append the magazine follower count row instead of a loading row.
                    if (pageKey != null) {
                        adapter.appendItems(newUsers, true)
                    } else {
                        // A new link whose only role is to carry the marker subhead that
                        // getItemViewType maps to the count row.
                        val magazineFollowerCountFeedSectionLink = FeedSectionLink()
                        magazineFollowerCountFeedSectionLink.subhead = "magazineFollowerCount"
                        val newItems = newUsers.toMutableList()
                        newItems.add(magazineFollowerCountFeedSectionLink)
                        // Passing false leaves no loading row after the count row, so no more
                        // pages are requested.
                        adapter.appendItems(newItems, false)
                    }
                }
            }
            // Runs even for a null or empty result, so the empty state is always re-evaluated.
            updateEmptyState(false)
        }

        override fun onError(e: Throwable) {
            // The loading row stays in the list. A list that already has followers looks
            // unchanged, while an empty one shows the error state.
            updateEmptyState(true)
        }
    }
}
