/*
 * Shows one follow suggestion as a row: an avatar on the left, a title and subtitle stacked beside
 * it, and a follow button on the right. Both setItem overloads resolve a Section, preferring one
 * the current user already has, then hand off to bindItem. bindItem builds the subtitle, loads the
 * avatar and wires the click handlers. A follow-button click is reported through onFollow, and
 * tapping the row opens the section. onMeasure and onLayout place the children by hand, giving the
 * texts the width the avatar and button leave over.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.toolbox.setTextOrHide
import flipboard.util.Navigator

class FollowDiscoveryItemView(context: Context) : MarginViewGroup(context) {

    private val titleView: TextView by bindView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_list_item_subtitle)
    private val avatarView: FLMediaView by bindView(R.id.follow_discovery_list_item_avatar)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_list_item_follow_button)

    private val avatarSize: Int by bindDimen(R.dimen.search_row_magazine_icon_width)
    private val borderThicknessPx: Int by bindDimen(R.dimen.facepile_border_thickness)

    /**
     * Called with this view when the follow button is clicked; FollowDiscoveryListView uses it to
     * swap in the next suggestion.
     */
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    fun setItem(configSection: ConfigSection) {
        // With no remoteid the section is null, so bindItem wires no click handlers. A remoteid
        // the user already has reuses that Section; otherwise one is built from the config entry.
        val section = configSection.remoteid?.toString()?.let {
            FlipboardManager.instance.currentUser.findSection(it)
                    ?: Section.fromConfigSection(configSection)
        }
        // Config entries pass a follower count of 0, so the subtitle stays as the description
        // alone.
        bindItem(configSection.title, configSection.description, configSection.imageURL, section, 0)
    }

    fun setItem(recommendationItem: ContentGuideItem) {
        // If the user has no section for this id, a minimal Section is built from the id and
        // title.
        val section = recommendationItem.remoteid?.let {
            FlipboardManager.instance.currentUser.findSection(it)
                    ?: Section(it, null, recommendationItem.title, null, null, false)
        }
        bindItem(recommendationItem.title, recommendationItem.description, recommendationItem.image?.getSmallestAvailableUrl(), section, recommendationItem.followers)
    }

    private fun bindItem(title: String?, subtitle: String?, imageUrl: String?, section: Section?, followers: Int) {
        titleView.text = title

        var finalSubtitle = subtitle
        // A positive count is placed before the description: exactly 1 uses the singular header,
        // and larger counts format the plural header. A non-blank description follows after the
        // dot separator; a null or blank one leaves the header alone.
        if (followers > 0) {
            val followerStatsHeader = when (followers) {
                1 -> context.getString(R.string.follower_list_header_singular)
                else -> Formatter.format(context.getString(R.string.follower_list_header_plural_format), followers)
            }
            finalSubtitle = if (subtitle.isNullOrBlank()) {
                followerStatsHeader
            } else {
                followerStatsHeader + context.getString(R.string.dot_separator) + subtitle
            }
        }
        subtitleView.setTextOrHide(finalSubtitle)

        SectionCoverHelper.loadAvatar(context, title, imageUrl, avatarView, avatarSize, borderThicknessPx)

        // Nothing is reset when section is null, so listeners and button state from an earlier
        // bind stay on this view.
        if (section != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            followButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onFollow?.invoke(this@FollowDiscoveryItemView)
                }
            })
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Navigator.openSection(context, section, "follow_discovery")
                }
            })
        }
    }

    /**
     * Avatar and button are measured first because their outer widths are taken from the width the
     * two text views may use. The height is the tallest of avatar, stacked texts and button, plus
     * vertical padding. For example, avatar 48, texts 20+16=36 and button 32 give 48 plus padding.
     * The width is always the full spec size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoPadding(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(followButton, widthMeasureSpec, heightMeasureSpec)

        val usedWidth = getOuterWidth(avatarView) + getOuterWidth(followButton)
        measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)

        val verticalPadding = paddingBottom + paddingTop
        val textHeight = getOuterHeight(titleView) + getOuterHeight(subtitleView)
        val height = Math.max(getOuterHeight(avatarView), Math.max(textHeight, getOuterHeight(followButton)))
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height + verticalPadding)
    }

    /**
     * r and b are the inner right and bottom edges in local coordinates. x moves past the avatar
     * so both texts start at its right edge. The follow button is placed against r on its own.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val r = right - left - paddingRight
        val b = bottom - top - paddingBottom

        var x = paddingLeft
        x += layoutLeftToRight(avatarView, x, paddingTop, b, Gravity.TOP)

        var y = paddingTop
        y += layoutTopToBottom(titleView, y, x, r, Gravity.LEFT)
        layoutTopToBottom(subtitleView, y, x, r, Gravity.LEFT)

        layoutRightToLeft(followButton, r, paddingTop, b, Gravity.TOP)
    }
}
