/*
 * Supplies the rows of a notifications list to an Android list view from an internal copy of
 * NotificationItem values, which setItems replaces in full. Each item's type picks one of four row
 * kinds: header (1), loading (2), "shared with you" (3), and notification rows for any other type.
 * Notification rows keep their child views in a ViewHolder stored in the view's tag. The feed
 * item's notificationType string decides which of the image, badge, reply and follow controls are
 * shown. Binding the loading row asks for the next page of the current user's notifications
 * section, so scrolling to the end of the list drives paging.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.util.FeedTextUtil
import flipboard.util.ImageManager
import flipboard.util.Navigator
import flipboard.util.TimeFormatter

/**
 * The context inflates rows, loads images and resolves resources, and the reply click casts it to
 * Activity, so replies only work when an Activity is passed.
 */
internal class NotificationsAdapter(var context: Context) : BaseAdapter() {
    /**
     * The adapter owns this list, so later changes to a list passed into setItems do not reach the
     * rows.
     */
    private val notificationItems = ArrayList<NotificationItem>()
    /**
     * Clears before adding so the result matches newItems exactly, then notifies the list view so
     * it asks for rows again.
     */
    fun setItems(newItems: List<NotificationItem>) {
        notificationItems.clear()
        notificationItems.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return notificationItems.size
    }

    override fun getItem(position: Int): NotificationItem {
        return notificationItems[position]
    }

    /**
     * The position doubles as the id, so ids do not follow an item when setItems reorders the
     * list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Passes item.type through unchanged, so every type must fall in 0..3 to match
     * getViewTypeCount; the list view then hands back only recycled views of the same type.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    /**
     * Four kinds: types 0 to 3 inclusive.
     */
    override fun getViewTypeCount(): Int {
        return 4
    }

    /**
     * Header (1) and loading (2) rows stay disabled, so they ignore taps.
     */
    override fun isEnabled(position: Int): Boolean {
        val itemViewType = getItemViewType(position)
        // only notification rows and the "shared with you" row are clickable
        return itemViewType == 0 || itemViewType == 3
    }

    /**
     * A recycled convertView arrives only for the same view type, which makes the casts of its tag
     * to a holder class sound.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val item = getItem(position)
        when (item.type) {
            // section header row
            1 -> {
                val headerViewHolder: ViewHolderHeader
                if (convertView == null) {
                    val titleView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, parent, false) as FLTextView
                    headerViewHolder = ViewHolderHeader(titleView)
                    titleView.tag = headerViewHolder
                    convertView = titleView
                } else {
                    headerViewHolder = convertView.tag as ViewHolderHeader
                }
                headerViewHolder.titleView.text = item.title
            }
            // loading row: reaching it triggers loading of the next page
            2 -> {
                val notifications = FlipboardManager.instance.currentUser.notificationsSection
                // Paging is only requested once the section already holds items, so an empty
                // section never triggers a load from here.
                if (notifications.hasItems()) {
                    // This runs on every bind of the loading row, not once, so each time the row
                    // comes back into view it asks again.
                    FeedUpdater.loadNextPage(notifications)
                }
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false)
                }
            }
            // "shared with you" row
            3 -> if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.notifications_shared_with_you_row, parent, false)
            }
            else -> {
                val notificationViewHolder: ViewHolderNotification
                val feedItem = item.item
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_notification, parent, false)
                    notificationViewHolder = ViewHolderNotification(convertView)
                    convertView.tag = notificationViewHolder
                } else {
                    notificationViewHolder = convertView.tag as ViewHolderNotification
                    // Clears the image left over from the row this view showed before, so it
                    // cannot flash while the new image loads.
                    notificationViewHolder.itemImage.reset()
                }

                val type = feedItem.notificationType
                // Every branch sets the visibility of all four controls, because a recycled view
                // still carries the state set for its previous item.
                if (type == NotificationType.TYPE_COMMENT.typeName) {
                    notificationViewHolder.itemImage.visibility = View.GONE
                    notificationViewHolder.attributionBadge.visibility = View.VISIBLE
                    notificationViewHolder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.COMMENT)
                    notificationViewHolder.followButton.visibility = View.GONE
                    val referredByItems = feedItem.referredByItems
                    // The reply button appears only when there is at least one referring item; its
                    // listener captures the first one as the card to open.
                    if (referredByItems != null && !referredByItems.isEmpty()) {
                        notificationViewHolder.replyButton.visibility = View.VISIBLE
                        notificationViewHolder.replyButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val activity = context as Activity
                                Navigator.openSocialCard(activity, FlipboardManager.instance.currentUser.notificationsSection, referredByItems[0], "notification_list", true, true, feedItem.authorDisplayName)
                            }
                        })
                    } else {
                        notificationViewHolder.replyButton.visibility = View.GONE
                    }
                } else if (type == NotificationType.TYPE_FOLLOW_YOU.typeName) {
                    notificationViewHolder.itemImage.visibility = View.GONE
                    notificationViewHolder.attributionBadge.visibility = View.GONE
                    notificationViewHolder.replyButton.visibility = View.GONE
                    val sectionLinks = feedItem.sectionLinks
                    if (sectionLinks != null && !sectionLinks.isEmpty()) {
                        notificationViewHolder.followButton.visibility = View.VISIBLE
                        // The follow button is bound to the section of the first link only; with
                        // no links the button is hidden.
                        notificationViewHolder.followButton.setSection(FlipboardManager.instance.currentUser.sectionForLink(sectionLinks[0]))
                    } else {
                        notificationViewHolder.followButton.visibility = View.GONE
                    }
                } else if (type == NotificationType.TYPE_ADD.typeName || type == NotificationType.TYPE_RETWEET.typeName) {
                    notificationViewHolder.itemImage.visibility = View.VISIBLE
                    notificationViewHolder.attributionBadge.visibility = View.VISIBLE
                    notificationViewHolder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.ADD)
                    notificationViewHolder.replyButton.visibility = View.GONE
                    notificationViewHolder.followButton.visibility = View.GONE
                } else if (type == NotificationType.TYPE_LIKE.typeName) {
                    notificationViewHolder.itemImage.visibility = View.VISIBLE
                    notificationViewHolder.attributionBadge.visibility = View.VISIBLE
                    notificationViewHolder.attributionBadge.setAttribution(AttributionBadgeView.AttributionType.LIKE)
                    notificationViewHolder.replyButton.visibility = View.GONE
                    notificationViewHolder.followButton.visibility = View.GONE
                } else {
                    notificationViewHolder.itemImage.visibility = View.VISIBLE
                    notificationViewHolder.attributionBadge.visibility = View.GONE
                    notificationViewHolder.replyButton.visibility = View.GONE
                    notificationViewHolder.followButton.visibility = View.GONE
                }
                // Image source order: the first referring item's image, otherwise the content
                // image sized for a square icon. For example, with no referring items and a
                // content image, the URL is getBestFitUrl(imageSize, imageSize).
                val referredByItems = feedItem.referredByItems
                var imageUrl: String? = null
                if (referredByItems != null && !referredByItems.isEmpty()) {
                    imageUrl = referredByItems[0].getImageUrl()
                }
                val imageSize = context.resources.getDimensionPixelSize(R.dimen.row_icon_size_notification)
                if (imageUrl == null) {
                    val contentImage = feedItem.contentImage
                    if (contentImage != null) {
                        imageUrl = contentImage.getBestFitUrl(imageSize, imageSize)
                    }
                }
                // Loads only if the branch above left the image visible; a row with no URL hides
                // it, even for types that normally show one.
                if (notificationViewHolder.itemImage.visibility == View.VISIBLE && imageUrl != null) {
                    val loader = ImageManager.createBuilder(context)
                    loader.load(imageUrl).loadIntoMediaView(notificationViewHolder.itemImage)
                } else {
                    notificationViewHolder.itemImage.visibility = View.GONE
                }
                // The author avatar is loaded for every notification row, with the default avatar
                // as a placeholder.
                val loader = ImageManager.createBuilder(context)
                loader
                        .placeholder(R.drawable.avatar_default)
                        .load(feedItem.authorImage)
                        .loadInto(notificationViewHolder.authorAvatar)
                val notificationText = feedItem.text
                // Null text becomes an empty builder, so the styling below always has a string to
                // work on.
                var sb = SpannableStringBuilder(notificationText ?: "")
                // Sets the author's display name in bold where it appears in the text.
                sb = FeedTextUtil.applyTypeface(sb, feedItem.authorDisplayName, FlipboardManager.instance.boldTypeface)
                // dateCreated is in seconds and is converted to milliseconds, e.g. 1,000 s becomes
                // 1,000,000 ms. The elapsed time is appended after a space in light gray.
                sb = FeedTextUtil.appendColored(sb, " " + TimeFormatter.formatElapsed(context,
                    (feedItem.dateCreated * DateUtils.SECOND_IN_MILLIS), true),
                        context.resources.getColor(R.color.text_lightgray))
                notificationViewHolder.textView.text = sb
            }
        }
        return convertView
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row needs no
     * findViewById calls.
     */
    internal class ViewHolderNotification {
        val authorAvatar: ImageView
        val attributionBadge: AttributionBadgeView
        val textView: TextView
        val itemImage: FLMediaView
        val replyButton: View
        val followButton: FollowButton

        constructor(view: View) {
            authorAvatar = view.findViewById<View>(R.id.row_notification_author_avatar) as ImageView
            attributionBadge = view.findViewById<View>(R.id.row_notification_attribution_badge) as AttributionBadgeView
            textView = view.findViewById<View>(R.id.row_notification_text) as TextView
            itemImage = view.findViewById<View>(R.id.row_notification_item_image) as FLMediaView
            replyButton = view.findViewById<View>(R.id.row_notification_reply_button) as View
            followButton = view.findViewById<View>(R.id.row_notification_follow_button) as FollowButton
        }
    }

    /**
     * Holds the title view for header rows.
     */
    internal class ViewHolderHeader {
        val titleView: TextView

        constructor(view: View) {
            titleView = view.findViewById<View>(R.id.title) as TextView
        }
    }

    // values of FeedItem.notificationType
    internal enum class NotificationType(var typeName: String) {
        /**
         * Each typeName is compared, as an exact string, to FeedItem.notificationType in getView.
         */
        TYPE_ADD("addedPost"), TYPE_COMMENT("comment"), TYPE_FOLLOW_YOU("followYou"), TYPE_LIKE("like"), TYPE_RETWEET("retweet");
    }
}
