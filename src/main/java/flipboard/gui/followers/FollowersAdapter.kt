/*
 * Shows a paged list of followers where every row is a FeedSectionLink, with two marker rows told
 * apart by their subhead: a loading row and a follower-count row. The owner calls appendItems with
 * each page. That call drops any trailing loading row, adds the new links and can put the loading
 * row back at the end. When the loading row is bound, loadMoreListener is invoked, which is how
 * the owner knows to request the next page. Clicks on user rows are passed to
 * sectionClickListener.
 */
package flipboard.gui.followers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.UsernameTextView
import flipboard.gui.ViewBinder
import flipboard.gui.ViewBinder.bindView
import flipboard.model.FeedSectionLink
import flipboard.toolbox.Formatter
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

/**
 * [RecyclerView.Adapter] which powers the main body of the view which displays
 * the followers list.
 */
internal class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read only when the count row is bound, and setting it sends no notify, so a change shows
     * only on a later bind.
     */
    var followerCount = 0
    var sectionClickListener: ((FeedSectionLink) -> Unit)? = null
    var loadMoreListener: (() -> Unit)? = null
    val items: MutableList<FeedSectionLink> = mutableListOf()
    /**
     * May be set to null; binding then falls back to the same default noun.
     */
    var userNoun: String? = "user"
    /**
     * Picks the "my followers" strings when true and the "other user's followers" strings, which
     * include userNoun, when false.
     */
    var showMyFollowers = true
    /**
     * One instance is reused as the loading row each time; the subhead set in init is what
     * getItemViewType maps to view type 0.
     */
    val loadingRow = FeedSectionLink()

    init {
        loadingRow.subhead = "loadingRow"
    }

    /**
     * Example: items [a, b, loading] with [c, d] and showLoading true removes position 2, inserts
     * 2 items at position 2, then inserts loading at position 4. Each notify follows its list
     * change, so the positions stay consistent.
     */
    fun appendItems(listToAppend: List<FeedSectionLink>, showLoading: Boolean) {
        // Removing the old loading row first keeps at most one loading row, always last.
        if (items.isNotEmpty() && items.last() == loadingRow) {
            val loadingRowIndex = items.lastIndex
            items.removeAt(loadingRowIndex)
            notifyItemRemoved(loadingRowIndex)
        }
        // An empty page is skipped, so with showLoading true the only change is re-adding the
        // loading row, which is how the first fetch is started.
        if (listToAppend.isNotEmpty()) {
            val oldItemCount = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(oldItemCount, listToAppend.size)
        }

        // Binding the loading row at the end requests the next page.
        if (showLoading) {
            items.add(loadingRow)
            notifyItemInserted(items.lastIndex)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Any subhead other than the two markers, including null, gives an ordinary user row (type 2).
     */
    override fun getItemViewType(position: Int): Int {
        // These subheads are used as markers in the follower list to signify that we
        // should display the follower count view or the loading row.
        return when (items[position].subhead) {
            "magazineFollowerCount" -> {
                1
            }
            "loadingRow" -> {
                0
            }
            else -> {
                2
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> LoadingViewHolder(parent)
            1 -> FollowerCountViewHolder(parent)
            else -> UserRowViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Runs on every bind of the loading row, so each time it scrolls back into view it
            // asks for another page.
            0 -> loadMoreListener?.invoke()
            1 -> {
                val followerCountViewHolder = holder as FollowerCountViewHolder
                val realFollowerCount = followerCount
                followerCountViewHolder.followersCountTextView.text =
                        if (showMyFollowers) {
                            // Only a count of exactly 1 uses the singular text; 0 and 3 both use
                            // the plural format, e.g. the format filled with 3.
                            if (realFollowerCount == 1) {
                                followerCountViewHolder.myFollowersSingular
                            } else {
                                Formatter.format(followerCountViewHolder.myFollowersPluralFormat,
                                        realFollowerCount)
                            }
                        } else {
                            val noun = userNoun ?: "user"
                            if (realFollowerCount == 1) {
                                Formatter.format(followerCountViewHolder.otherFollowersSingularFormat,
                                        noun)
                            } else {
                                Formatter.format(followerCountViewHolder.otherFollowersPluralFormat,
                                        realFollowerCount,
                                        noun)
                            }
                        }
            }
            2 -> {
                val userRowViewHolder = holder as UserRowViewHolder
                // Stored on the holder so its click listener reports the link last bound to it.
                val sectionLink = items[position]
                userRowViewHolder.sectionLink = sectionLink
                userRowViewHolder.titleTextView.setText(sectionLink.title)
                userRowViewHolder.titleTextView.setVerifiedType(sectionLink.verifiedType)
                setTextOrHide(userRowViewHolder.descriptionTextView, sectionLink.description)
                val context = userRowViewHolder.avatarImageView.context
                // Shows the default avatar until sectionLink.image has loaded.
                ImageManager.createBuilder(context)
                        .placeholder(R.drawable.avatar_default)
                        .load(sectionLink.image)
                        .loadInto(userRowViewHolder.avatarImageView)
            }
        }
    }

    /**
     * ViewHolder which shows how many magazine followers a user has.
     */
    private inner class FollowerCountViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_follower_count, parent, false)) {
        val followersCountTextView: TextView by bindView(R.id.user_list_follower_count)

        /**
         * Read from itemView's resources through the delegate instead of being passed in.
         */
        val myFollowersSingular: String by ViewBinder.bindStringFromView(itemView, R.string.follower_list_magazine_my_followers_singular)
        val myFollowersPluralFormat: String by ViewBinder.bindStringFromView(itemView, R.string.follower_list_magazine_my_followers_plural_format)
        val otherFollowersSingularFormat: String by ViewBinder.bindStringFromView(itemView, R.string.follower_list_magazine_other_followers_singular_format)
        val otherFollowersPluralFormat: String by ViewBinder.bindStringFromView(itemView, R.string.follower_list_magazine_other_followers_plural_format)
    }

    /**
     * ViewHolder which shows the name, avatar and description of a user.
     */
    private inner class UserRowViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row, parent, false)) {
        val titleTextView: UsernameTextView by bindView(R.id.user_list_row_title)
        val descriptionTextView: TextView by bindView(R.id.user_list_row_description)
        val avatarImageView: ImageView by bindView(R.id.user_list_row_avatar)
        /**
         * Null until the first bind; a click before then is ignored.
         */
        var sectionLink: FeedSectionLink? = null

        init {
            // Set once when the holder is created and reads sectionLink at click time, so a
            // recycled holder reports its current row.
            itemView.setOnClickListener {
                sectionClickListener?.invoke(sectionLink ?: return@setOnClickListener)
            }
        }
    }

    private inner class LoadingViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))
}
