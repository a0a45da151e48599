/*
 * Feed card linking to another section, showing a cover image, a title, an optional byline and
 * description, a follow button for the linked section, and an action bar. bind fills these from
 * the item. The follow button receives the current user's section for the item's detail link,
 * carrying the item's ad metrics when the item has a flint ad. Top padding on the content
 * container is set from two places: isActionActive applies the given offset, and setIsFullBleed
 * applies the action bar height, so the later call wins.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.util.ImageManager;

/**
 * Item view for a FeedSectionLink.
 */
public class SectionLinkItemView extends FrameLayout implements SectionItemView {

    private FeedItem item;

    @BindView(R.id.section_link_image)
    public FLMediaView image;

    @BindView(R.id.section_link_name)
    public FLTextView name;

    @BindView(R.id.section_link_author)
    public FLTextView author;

    @BindView(R.id.section_link_description)
    public FLTextView description;

    @BindView(R.id.follow_button)
    public FollowButton followButton;

    @BindView(R.id.item_action_bar)
    public ItemActionBar itemActionBar;

    @BindView(R.id.section_link_content)
    public ViewGroup contentContainer;

    public SectionLinkItemView(Context context) {
        super(context);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        // The cover image loads with no placeholder.
        ImageManager.createBuilder(getContext()).load(item.getCoverImage()).loadIntoMediaView(image);
        name.setText(item.getTitle());
        if (item.getAuthorDisplayName() != null) {
            // The byline is the format string with the author's display name inserted; a null name
            // hides the byline.
            author.setText(Formatter.format(getResources().getString(R.string.toc_magazine_byline), item.getAuthorDisplayName()));
            author.setVisibility(VISIBLE);
        } else {
            author.setVisibility(GONE);
        }
        FeedSectionLink detailSectionLink = item.getDetailSectionLink();
        // The description comes from the item's own section, not from the detail link; a null
        // section or null description hides it.
        String itemDescription = null;
        if (item.getSection() != null) {
            itemDescription = item.getSection().description;
        }

        if (itemDescription != null) {
            description.setText(itemDescription);
            description.setVisibility(VISIBLE);
        } else {
            description.setVisibility(GONE);
        }

        // The button is reset and inverted before the new section is set, so a reused view starts
        // from a reset state.
        followButton.reset();
        followButton.setInverted(true);
        Section linkedSection = FlipboardManager.getInstance().getCurrentUser().sectionForLink(detailSectionLink);
        Ad flintAd = item.getFlintAd();
        // The ad's metrics are attached to the linked section before the section reaches the
        // follow button.
        if (flintAd != null) {
            linkedSection.adMetrics = flintAd.getMetricValues();
        }
        followButton.setSection(linkedSection);
        followButton.setAd(flintAd);
        itemActionBar.bind(section, item);
        itemActionBar.setInverted(true);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int actionType) {
        // Only action type 0 is passed on to the action bar; every other type has no view.
        switch (actionType) {
            case 0: return itemActionBar.getActionView(actionType);
        }
        return null;
    }

    @Override
    public final void setActionClickListener(int actionType, OnClickListener onClickListener) {
        // Does nothing when the action type has no view.
        View v = getActionView(actionType);
        if (v != null) {
            v.setOnClickListener(onClickListener);
        }
    }

    @Override
    public final boolean isActionActive(int top) {
        // Always applies the given top offset as content padding and reports the action as active.
        contentContainer.setPadding(0, top, 0, 0);
        return true;
    }

    @Override
    public final boolean isHighlighted() {
        return true;
    }

    public void setIsFullBleed(boolean isFullBleed) {
        // A full-bleed card on a phone gets padding equal to the action bar height; any other case
        // sets 0, which also clears padding set earlier by isActionActive.
        int actionBarMargin = (isFullBleed && FlipboardManager.getInstance().isPhone()) ? getResources().getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        contentContainer.setPadding(0, actionBarMargin, 0, 0);
    }
}
