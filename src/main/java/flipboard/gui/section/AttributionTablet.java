/*
 * Renders a tablet attribution row for one feed item. bind picks one of two modes. In section-link
 * mode it shows the author link. Otherwise it fills the author or original source, with a
 * flipped-by line or a retweet row, the service icon and the topic tag. It then calls
 * setCommentaryCounts, which builds the subtitle from the time, activity counts and referral, and
 * then calls bindSocialState for colours. onMeasure and onLayout place the children by hand: the
 * flipped line on top, then the avatar and caption, the topic tag at the right edge, the retweet
 * row, and the service icon beside the subtitle. setCommentaryCounts reads attachedItem, boundItem
 * and section, so bind must run before it.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.AttributionTextBuilder;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.util.FeedTextUtil;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;
import flipboard.util.TimeFormatter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Attribution view showing the author avatar and name, an optional flipped-by line,
 * a retweet row, the service icon with a subtitle line and a topic tag.
 */
public class AttributionTablet extends FeedItemSocialBarView {

    private FLTextView subtitleView;
    private FLTextView flippedTitleView;
    /**
     * Set in bind only when the primary item differs from its original; it then holds the item
     * that flipped or reshared the original.
     */
    protected FeedItem flippedItem;
    private FLStaticTextView retweetAuthorView;
    private ImageView retweetIconView;
    /**
     * Built only when the retweet row is shown; onLayout passes it to layoutRow, which places the
     * icon and then the author name.
     */
    private List<View> retweetViews;
    protected TopicTagView topicTagView;
    /**
     * Set to "sectionLink" by every bind and passed to each linkify call as the referrer.
     */
    private String referrer;

    public AttributionTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Throws ClassCastException unless the view is inflated with a FlipboardActivity context.
        this.activity = (FlipboardActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.attribution_avatar);
        captionView = (FLTextView) findViewById(R.id.attribution_title);
        subtitleView = (FLTextView) findViewById(R.id.attribution_subtitle);
        flippedTitleView = (FLTextView) findViewById(R.id.flipped_attribution_title);
        mediaView = (FLMediaView) findViewById(R.id.attribution_service_icon);
        retweetIconView = (ImageView) findViewById(R.id.retweet_icon);
        retweetAuthorView = (FLStaticTextView) findViewById(R.id.attribution_retweet_author);
        topicTagView = (TopicTagView) findViewById(R.id.attribution_topic_tag);
        // A click acts on the view's tag. bind sets the tag to the item, so a bound row opens its
        // comments. A String tag is parsed as a URI and opened with ACTION_VIEW, and a null tag
        // does nothing.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tapTarget = getTag();
                if (tapTarget == null) {
                    return;
                } else if (tapTarget instanceof String) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) tapTarget));
                    getContext().startActivity(intent);
                } else if (tapTarget instanceof FeedItem) {
                    SocialActions.openComments((FeedItem) tapTarget, section, (FlipboardActivity) getContext(), "layout_button");
                }
            }
        });
    }

    /**
     * Binds the whole row for one item. The flipped line, the retweet row and the topic tag start
     * hidden and are switched on only when the item needs them.
     */
    @Override
    public final void bind(Section section, FeedItem item) {
        attachedItem = item;
        this.section = section;
        setTag(item);
        // The view may be reused, so optional parts shown for a previous item are hidden again
        // before this item turns on only the ones it needs.
        flippedTitleView.setVisibility(GONE);
        retweetAuthorView.setVisibility(GONE);
        retweetIconView.setVisibility(GONE);
        topicTagView.setVisibility(GONE);

        boundItem = item.getPrimaryItem();
        FeedItem original = boundItem.findOriginal();
        referrer = "sectionLink";
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        // Section-link mode needs two things: the item is its own primary item, and it has an
        // author section link. A wrapper item whose primary item differs goes down the author
        // path.
        boolean showAsSectionLink = item == boundItem && authorSectionLink != null;
        // Bind to the author section link, or else to the author or original source
        if (showAsSectionLink) {
            captionView.setText(authorSectionLink.title);
            if (authorSectionLink.image != null) {
                iconView.setVisibility(VISIBLE);
                ImageManager.createBuilder(activity).load(authorSectionLink.image).placeholder(R.drawable.avatar_default).loadInto(iconView);
            } else {
                iconView.setVisibility(GONE);
            }
            mediaView.setVisibility(GONE);
        } else {
            // check if original and source are different
            if (original != boundItem) {
                // From here boundItem is the original, so the avatar, title, service icon and
                // commentary all describe the original. flippedItem keeps the item that carried
                // it.
                this.flippedItem = boundItem;
                boundItem = original;

                // Flipped: show who flipped it, and into which magazine if linkable
                if ("flipboard".equals(flippedItem.getService())) {
                    flippedTitleView.setVisibility(VISIBLE);
                    String displayName = flippedItem.getAuthorDisplayName();
                    FeedSectionLink magazineLink = flippedItem.getMagazineSectionLink();
                    // The magazine name is linked only when the current section is not that
                    // magazine; otherwise only the flipper's name is shown.
                    if (magazineLink != null && !section.matchesSectionLink(magazineLink)) {
                        // Linked magazine name, flipped from author x
                        String flippedByString = Formatter.format(getResources().getString(R.string.flipped_by_user_in_magazine_tablet_format), displayName, magazineLink.title);
                        CharSequence finalMagazineText = FeedTextUtil.linkifyTextWithTheme(flippedByString, Collections.singletonList(magazineLink), section, item.getFlintAd(), referrer, highlighted, null);
                        flippedTitleView.setText(finalMagazineText);
                    } else {
                        String flipByString = Formatter.format(getResources().getString(R.string.flipped_by_user_format), displayName);
                        flippedTitleView.setText(flipByString);
                    }
                } else {
                    // Retweeted by X
                    FeedItem statusItem = item.isStatus() ? item : boundItem;
                    retweetAuthorView.setVisibility(VISIBLE);
                    retweetAuthorView.setText(statusItem.getAuthorDisplayName());
                    retweetIconView.setVisibility(VISIBLE);
                    retweetViews = Arrays.asList(new View[]{retweetIconView, retweetAuthorView});
                }
            }

            // Figure out where to load the author image from (either itself, or its original if applicable)
            if (boundItem.getAuthorImage() != null && boundItem.getAuthorImage().getImage() != null) {
                iconView.setVisibility(VISIBLE);
                ImageManager.createBuilder(activity).load(boundItem.getAuthorImage().getImage()).placeholder(R.drawable.avatar_default).loadInto(iconView);
            } else {
                iconView.setVisibility(GONE);
            }

            // Title: linked magazine or just author name
            boolean magazineTitleSet = false;
            if (boundItem.getService() != null && boundItem.getService().equals("flipboard")) {
                FeedSectionLink magazineLink = boundItem.getMagazineSectionLink();
                // Unlike the flipped line, this path also needs a non-null magazine title before
                // it uses the magazine format.
                if (magazineLink != null && !section.matchesSectionLink(magazineLink) && magazineLink.title != null) {
                    // Linked magazine name, flipped from author x
                    String flippedByString = Formatter.format(getResources().getString(R.string.flipped_by_user_in_magazine_format), boundItem.getAuthorDisplayName(), magazineLink.title);
                    CharSequence finalMagazineText = FeedTextUtil.linkifyTextWithTheme(flippedByString, Collections.singletonList(magazineLink), section, item.getFlintAd(), referrer, highlighted, null);
                    captionView.setText(finalMagazineText);
                    magazineTitleSet = true;
                }
            }
            if (!magazineTitleSet) {
                // This is the fallback caption: the author name, linkified against the bound
                // item's section links.
                captionView.setText(FeedTextUtil.linkifyText(boundItem.getAuthorDisplayName(), boundItem.getSectionLinks(), section, null, "layout"));
            }

            // Icon: service icon
            ConfigService service = FlipboardManager.getInstance().getConfigService(boundItem.getService());
            // The icon is hidden when the service is missing, is "googlereader", has no config
            // entry or has no 32px icon URL.
            if (boundItem.getService() == null || boundItem.getService().equals("googlereader") || service == null || service.icon32URL == null) {
                mediaView.setVisibility(GONE);
            } else {
                mediaView.setVisibility(VISIBLE);
                ImageManager.createBuilder(getContext()).load(service.icon32URL).loadIntoMediaView(mediaView);
            }
        }

        // Builds the subtitle from attachedItem and boundItem; the latter is the original when the
        // item was flipped.
        setCommentaryCounts(boundItem.getCommentary());

        // The topic tag shows only when the item has section links and a topic link with a
        // non-empty title.
        if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
            FeedSectionLink topicLink = item.getTopicSectionLink();
            if (topicLink != null && !TextUtils.isEmpty(topicLink.title)) {
                topicTagView.bindTopic(section, item, topicLink);
                topicTagView.setVisibility(VISIBLE);
            }
        }
        // Hiding the avatar comes last, so it overrides any visibility set above in either mode.
        if (item.getHideAvatar()) {
            iconView.setVisibility(GONE);
        }
    }

    @Override
    public void setInverted(boolean isInverted) {
        // The text is recoloured only when the state changes, but the background selector is reset
        // on every call.
        if (isInverted != highlighted) {
            highlighted = isInverted;
            bindSocialState();
            flippedTitleView.setSpanColor(isInverted);
            captionView.setSpanColor(isInverted);
            subtitleView.setSpanColor(isInverted);
        }
        setBackgroundResource(isInverted ? R.drawable.rich_item_white_selector : R.drawable.rich_item_grey_selector);
    }

    @Override
    protected final void setCommentaryCounts(CommentaryResult.Item commentaryResult) {
        // subtitle: timestamp · attribution · section link referral

        StringBuilder sb = new StringBuilder();
        // getDateCreated is scaled by 1000L, so it is read as seconds; the long literal keeps the
        // product in long arithmetic.
        if (!attachedItem.hideTimelineDate()) {
            CharSequence timeFormatted = TimeFormatter.formatRelativeTime(getContext(), attachedItem.getDateCreated() * 1000L);
            sb.append(timeFormatted.toString());
        }
        String attributionString = AttributionTextBuilder.getActivityCountsText(getContext(), boundItem);
        if (attributionString.length() > 0) {
            // The separator goes in only when a date came first, giving for example "3h · 5
            // likes", or just "5 likes" when the date is hidden.
            if (!attachedItem.hideTimelineDate()) {
                sb.append(" · ");
            }
            sb.append(attributionString);
        }

        FeedSectionLink referringLink = null;
        String referringText = null;

        // The referral uses the first section link of the item's reason, and only when that list
        // is non-empty.
        if (attachedItem.getReason() != null && attachedItem.getReason().getSectionLinks() != null && !attachedItem.getReason().getSectionLinks().isEmpty()) {
            referringText = attachedItem.getReason().getText();
            referringLink = attachedItem.getReason().getSectionLinks().get(0);
        }

        boolean setSecondSubtitle = false;
        if (referringLink != null) {
            // A referral to the section being viewed is dropped; the subtitle then falls through
            // to the plain-text path below.
            if (section.matchesSectionLink(referringLink)) {
                // don't show referring text
            } else {
                setSecondSubtitle = true;
                subtitleView.setVisibility(VISIBLE);

                // The reason's own text is preferred; the link's referringText is used only when
                // the reason gives none.
                if (referringText == null) {
                    referringText = referringLink.referringText;
                }

                sb.append(" · ").append(referringText);
                // The whole subtitle string is linkified against the referring link, so only the
                // matching referral text becomes tappable.
                CharSequence finalText = FeedTextUtil.linkifyTextWithTheme(sb.toString(), Collections.singletonList(referringLink), section, attachedItem.getFlintAd(), referrer, highlighted, null);
                subtitleView.setText(finalText);
            }
        }

        // When no referral applies and sb is empty, the subtitle's text and visibility stay as
        // they were.
        if (!setSecondSubtitle && sb.length() > 0) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(sb.toString());
        }
        bindSocialState();
    }

    @Override
    protected final void bindSocialState() {
        // Caption and flipped title are white when highlighted and black otherwise.
        int color = ContextCompat.getColor(getContext(), highlighted ? R.color.white : R.color.true_black);
        this.captionView.setTextColor(color);
        this.flippedTitleView.setTextColor(color);

        // Highlighting hides the topic tag; clearing the highlight here does not show it again.
        if (highlighted) {
            topicTagView.setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        if (iconView.getVisibility() != GONE) {
            measureExactly(iconView);
        }
        // availableWidth now holds the room left beside the avatar. The avatar width still counts when the
        // avatar is GONE if it was measured before.
        availableWidth -= iconView.getMeasuredWidth() + itemSpacing + getPaddingRight() + getPaddingLeft();
        // The tag may take at most half the remaining width. For example, 600 available minus
        // avatar 40, spacing 10 and padding 20+20 leaves 510, so the tag gets at most 255.
        int maxTagWidth = availableWidth / 2;
        if (topicTagView.getVisibility() != GONE) {
            topicTagView.measure(MeasureSpec.makeMeasureSpec(maxTagWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED));
        }
        int captionWidth = availableWidth - topicTagView.getMeasuredWidth();

        if (captionView.getVisibility() != GONE) {
            captionView.measure(View.MeasureSpec.makeMeasureSpec(captionWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED));
        }

        if (retweetIconView.getVisibility() != GONE && retweetAuthorView.getVisibility() != GONE) {
            // Each retweet view is capped separately at the caption width.
            retweetIconView.measure(View.MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED));
            retweetAuthorView.measure(View.MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED));
        }

        if (mediaView.getVisibility() != GONE) {
            measureExactly(mediaView);
        }

        if (subtitleView.getVisibility() != GONE) {
            int secondLineWidth;
            if (mediaView.getVisibility() != GONE) {
                // The subtitle shares its line with the service icon. For example, a caption width
                // of 400 with a 16px icon and an 8px margin leaves 376.
                secondLineWidth = captionWidth - (mediaView.getMeasuredWidth() + serviceIconMargin);
            } else {
                secondLineWidth = captionWidth;
            }
            subtitleView.measure(View.MeasureSpec.makeMeasureSpec(secondLineWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED));
        }
        // The content height is caption plus subtitle plus the taller retweet view, and never less
        // than the avatar height.
        int contentHeight = captionView.getMeasuredHeight() + subtitleView.getMeasuredHeight() + Math.max(retweetAuthorView.getMeasuredHeight(), retweetIconView.getMeasuredHeight());
        contentHeight = Math.max(iconView.getMeasuredHeight(), contentHeight);
        int flippedMargin = 0;

        if (flippedTitleView.getVisibility() != GONE) {
            // The flipped line may use the full width given to this view, not the width left
            // beside the avatar.
            flippedTitleView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED));
            flippedMargin = serviceIconMargin;
            contentHeight += flippedTitleView.getMeasuredHeight();
        }

        // The height is 0 when there is no content. Otherwise a margin is added above and below,
        // plus one more margin after the flipped line. For example, content 80, margin 8 and a
        // flipped line give 8*2+80+8=104.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), contentHeight == 0 ? 0 : (serviceIconMargin * 2) + contentHeight + flippedMargin);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Starts one margin down, matching the top margin added in onMeasure.
        int top = serviceIconMargin;
        if (flippedTitleView.getVisibility() != GONE) {
            flippedTitleView.layout(getPaddingLeft(), top, flippedTitleView.getMeasuredWidth(), top + flippedTitleView.getMeasuredHeight());
            top += flippedTitleView.getMeasuredHeight() + serviceIconMargin;
        }

        int left = getPaddingLeft();

        int tagTop;

        if (iconView.getVisibility() != GONE) {
            // The avatar's measured width is used for both sides, so it is laid out as a square.
            iconView.layout(left, top, left + iconView.getMeasuredWidth(), top + iconView.getMeasuredWidth());
            left += iconView.getMeasuredWidth() + serviceIconMargin;

            // layout topic section link.
            tagTop = top + (iconView.getMeasuredHeight() - topicTagView.getMeasuredHeight()) / 2;
        } else {
            tagTop = top;
        }
        captionView.layout(left, top, left + captionView.getMeasuredWidth(), top + captionView.getMeasuredHeight());

        // The tag is pinned to the right padding edge, independent of where the caption ends.
        int tagRight = (r - l) - getPaddingRight();
        int tagLeft = tagRight - topicTagView.getMeasuredWidth();
        topicTagView.layout(tagLeft, tagTop, tagRight, tagTop + topicTagView.getMeasuredHeight());
        top += captionView.getMeasuredHeight();

        if (retweetIconView.getVisibility() != GONE && retweetAuthorView.getVisibility() != GONE) {
            // layoutRow's result is added to top, so the service icon and subtitle sit below the
            // retweet row.
            top += layoutRow(left, top, retweetViews);
        }

        if (mediaView.getVisibility() != GONE) {
            // The service icon is centred in a caption-height band that starts at top. For
            // example, a caption of 24 and an icon of 16 give an offset of 4.
            mediaView.layout(left, top + (captionView.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2, left + mediaView.getMeasuredWidth(), (captionView.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2 + top + mediaView.getMeasuredHeight());
            // The subtitle starts to the right of the icon, after a serviceIconMargin gap.
            left += mediaView.getMeasuredWidth() + serviceIconMargin;
        }
        if (subtitleView.getVisibility() != GONE) {
            subtitleView.layout(left, top, left + subtitleView.getMeasuredWidth(), top + subtitleView.getMeasuredHeight());
        }
    }
}
