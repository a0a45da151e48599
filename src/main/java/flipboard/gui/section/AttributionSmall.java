/*
 * A small attribution row for a tile that shows either an item price, an author line with an
 * optional date, or a topic tag, plus an overflow button that opens the item's actions. The
 * constructor inflates the layout, binds the children and reads the showDate attribute. bind picks
 * the content from the item and displayMode, and setInverted recolors the row. bind and
 * setInverted share the inverted flag, so the flip button gets the right tint whichever of them
 * runs last.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.TimeFormatter;

public class AttributionSmall extends RelativeLayout implements AttributionItem {
    public static View getComponentView() { return null; }
    private boolean inverted;
    @BindView(R.id.item_action_bar_overflow)
    FLChameleonImageView flipButton;

    @BindView(R.id.attribution_title)
    FLTextView titleTextView;

    @BindView(R.id.attribution_topic_tag)
    TopicTagView topicTagView;

    /**
     * Starts as "author" and is not changed in this class; any other value shows the topic tag
     * instead of the title.
     */
    String displayMode = "author";

    private boolean touchFeedbackDisabled;
    private Section section;
    private FeedItem feedItem;

    boolean showDate = false;

    public AttributionSmall(Context context) {
        this(context, null, 0);
    }


    public AttributionSmall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_small, this);
        ButterKnife.bind(this);

        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.AttributionSmall);
        // Index 0 of the AttributionSmall styleable is read, and false remains when the attribute
        // is absent; recycle returns the array once it has been read.
        showDate = attributeArray.getBoolean(0, showDate);
        attributeArray.recycle();
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.section = section;
        this.feedItem = feedItem;

        setTag(feedItem);

        // PRICE
        String itemPrice = feedItem.getItemPrice();
        // A price takes priority over both the author line and the topic tag.
        if (!TextUtils.isEmpty(itemPrice)) {
            // Show price instead of time/author
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(itemPrice);

            topicTagView.setVisibility(View.GONE);
            // Show time/author
        } else if (displayMode.equals("author")) {
            String authorName = SectionCoverHelper.getAuthorLabel(feedItem);
            String attributionText = null;

            // getDateCreated is in seconds and is multiplied by 1000 for milliseconds. With an
            // author, the publisher format joins the name and the time; without one, only the time
            // shows; with the date off or hidden, only the author shows.
            if (showDate && !feedItem.hideTimelineDate()) {
                attributionText = TimeFormatter.formatTimestamp(getContext(), feedItem.getDateCreated() * 1000L).toString();

                if (!TextUtils.isEmpty(authorName)) {
                    attributionText = Formatter.format(getContext().getString(R.string.publisher_author_attribution_format), authorName, attributionText);
                }
            } else {
                attributionText = authorName;
            }

            // Hide the title if neither part exists
            if (!StringUtil.isEmpty(attributionText)) {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(attributionText);
            } else {
                titleTextView.setVisibility(View.GONE);
            }

            topicTagView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.GONE);

            FeedSectionLink topic = feedItem.getTopicSectionLink();
            // A topic needs a non-empty title; otherwise the tag is hidden too, and the row may
            // show nothing but the flip button.
            if (topic != null && !TextUtils.isEmpty(topic.title)) {
                topicTagView.setVisibility(View.VISIBLE);
                topicTagView.bindTopic(section, feedItem, topic);
            } else {
                topicTagView.setVisibility(View.GONE);
            }
        }

        // The flip button is shown only for shareable items on phones and hidden otherwise.
        if (feedItem.getCanShareLink() && FlipboardManager.getInstance().isPhone()) {
            flipButton.setVisibility(View.VISIBLE);
            // The stored inverted flag is reused, so the tint matches even when setInverted ran
            // before bind.
            updateFlipButton(inverted);
        } else {
            flipButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when any of the three children is VISIBLE; before bind, it reflects the visibilities
     * from the inflated layout.
     */
    public final boolean hasVisibleContent() {
        return titleTextView.getVisibility() == View.VISIBLE || topicTagView.getVisibility() == View.VISIBLE || flipButton.getVisibility() == View.VISIBLE;
    }

    @Override public void setInverted(boolean inverted) {
        this.inverted = inverted;
        topicTagView.setInverted(inverted);
        updateFlipButton(inverted);
        int color = ContextCompat.getColor(getContext(), inverted ? R.color.white : R.color.gray);
        titleTextView.setTextColor(color);
        // With touch feedback disabled, the background is left alone, so setTouchFeedbackDisabled
        // must run before setInverted to take effect.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(inverted ? R.drawable.rich_item_white_selector : R.drawable.rich_item_grey_selector);
        }
    }

    private void updateFlipButton(boolean inverted) {
        FlipboardUtils.styleChameleonView(flipButton, inverted, false);
    }

    public void setTouchFeedbackDisabled(boolean disabled) {
        touchFeedbackDisabled = disabled;
    }

    @OnClick public void showItemActions(View view) {
        // The context must be a FlipboardActivity or the cast throws; before bind has supplied a
        // section and an item, the menu is not shown.
        FlipboardActivity activity = (FlipboardActivity) getContext();
        if (section != null && feedItem != null) {
            FeedItemActions.showOverflowMenu(activity, view, feedItem, section);
        }
    }

}
