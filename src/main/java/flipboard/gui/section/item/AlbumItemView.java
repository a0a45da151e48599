/*
 * Renders an album feed item as a custom ViewGroup that shows a grid of images plus surrounding
 * chrome. bind stores the section and item and picks between gallery mode, driven by per-image
 * frames and an optional footer, and normal mode with title, controls and attribution. onMeasure
 * sizes the chrome first, derives the height left for images, and on its first run builds a page
 * layout and inflates one media view per laid-out item. onLayout positions the chrome and calls
 * layoutAreas to place each media view from its area fractions. bind must run before the first
 * measure, because onMeasure reads feedItem and section.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionItem;
import flipboard.gui.section.CarouselActivatable;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionPageGroup;
import flipboard.gui.section.SectionPageTemplates;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.GalleryCustomizations;
import flipboard.model.SectionPageTemplate;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumItemView extends ViewGroup implements CarouselActivatable, SectionItemView {

    /**
     * Built once, on the first onMeasure; its template areas match mediaViews index by index, and
     * later measures reuse it unchanged.
     */
    private SectionPageGroup pageLayout;
    private ArrayList<FLMediaView> mediaViews;

    /**
     * The footer is inflated lazily only in gallery mode with a gallery description; otherwise
     * galleryFooterHeight stays 0, and the compact tests compare width with the image height
     * alone.
     */
    private View galleryFooter;
    private boolean galleryMode = false;
    private int galleryFooterHeight = 0;

    @BindView(R.id.attribution) public AttributionItem attribution;
    @BindView(R.id.host) public FLStaticTextView hostMention;
    @BindView(R.id.section_button) public FLButton imageCount;
    @BindView(R.id.share) public View share;
    @BindView(R.id.flip_it_button) public View flipIt;
    @BindView(R.id.title) public FLStaticTextView title;
    @BindView(R.id.album_item_action_bar) public ItemActionBar itemActionBar;
    @BindView(R.id.item_album_topic_tag) TopicTagView topicTagView;

    FeedItem feedItem;
    Section section;

    /**
     * Kept so that media views created later in onMeasure can be given the same listener.
     */
    private OnClickListener clickListener;

    final int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
    final int albumPhotoMargin = getResources().getDimensionPixelSize(R.dimen.section_item_album_photo_margin);

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        setPadding(0, 0, 0, 0);
        // Views are bound before the device check hides them: a phone hides the tablet controls
        // and attribution, while a tablet hides the compact action bar.
        ButterKnife.bind(this);
        if (!FlipboardManager.getInstance().isTablet()) {
            share.setVisibility(View.GONE);
            flipIt.setVisibility(View.GONE);
            imageCount.setVisibility(View.GONE);
            hostMention.setVisibility(View.GONE);
            attribution.setVisibility(View.GONE);
        } else {
            itemActionBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void bind(final Section section, final FeedItem feedItem) {
        this.section = section;
        this.feedItem = feedItem;
        // Gallery mode is chosen from the first child alone; later children may still lack
        // customizations and are skipped when areas are built.
        if (feedItem.getItems().size() > 0 && feedItem.getItems().get(0).getGalleryCustomizations() != null) {
            // The first image has GalleryCustomizations: hide the regular chrome and use the gallery layout
            title.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            flipIt.setVisibility(View.GONE);
            imageCount.setVisibility(View.GONE);
            hostMention.setVisibility(View.GONE);
            itemActionBar.setVisibility(View.GONE);
            attribution.setVisibility(View.GONE);

            galleryMode = true;

            // The footer height and footer are set only when a gallery description exists, so
            // gallery mode can run without a footer.
            CustomizationsRenderHints renderHintsForPost = feedItem.getItems().get(0).getItemRenderHints();
            if (renderHintsForPost != null && renderHintsForPost.getGalleryDescription() != null) {
                galleryFooterHeight = getResources().getDimensionPixelSize(R.dimen.storyboard_album_footer_height);
                setGalleryFooter(renderHintsForPost);
            }
        } else {
            // The tags let click handlers recover the item from the clicked view.
            share.setTag(feedItem);
            flipIt.setTag(feedItem);
            attribution.bind(section, feedItem);
        }
        title.setText(feedItem.getTitle());
        setTag(feedItem);
        // When the primary item is a status without a detail link, each child that has no
        // referrers gets the primary item as its sole referrer; children that already have
        // referrers keep them.
        if (feedItem.getPrimaryItem().getDetailSectionLink() == null) {
            FeedItem primaryItem = feedItem.getPrimaryItem();
            if (primaryItem.isStatus()) {
                for (FeedItem item : feedItem.getItems()) {
                    if (item != null && item.getReferredByItems() == null) {
                        item.setReferredByItems(Collections.singletonList(primaryItem));
                    }
                }
            }
        }
        // The larger value wins. For example, a total of 12 with 4 items loaded shows 12, and a
        // total of 0 with 3 items loaded shows 3.
        int count = Math.max(feedItem.getTotalCount(), feedItem.getItems().size());
        if (count > 0) {
            imageCount.setText(Formatter.format(getContext().getString(R.string.n_pictures_format), count));
            imageCount.setTag(feedItem);
        } else {
            imageCount.setVisibility(View.GONE);
        }

        // On a tablet the host display name is preferred, with the host taken from the source URL
        // as a fallback. If neither is found, hostMention keeps its current visibility.
        if (FlipboardManager.getInstance().isTablet()) {
            String host = null;
            FeedItem original = feedItem.getPrimaryItem().findOriginal();
            if (original.getHostDisplayName() != null) {
                host = original.getHostDisplayName();
            } else if (original.getSourceURL() != null){
                host = WebUtils.hostFromUrl(original.getSourceURL());
            } else if (original.getSourceURL() != null){
                host = WebUtils.hostFromUrl(original.getSourceURL());
            }
            if (host != null) {
                hostMention.setVisibility(View.VISIBLE);
                hostMention.setText(host);
            }
        } else {
            itemActionBar.bind(section, feedItem);
        }

        // The topic tag is shown only for a link that has a non-empty title.
        final FeedSectionLink sectionLink = feedItem.getTopicSectionLink();
        if (sectionLink != null && !TextUtils.isEmpty(sectionLink.title)) {
            topicTagView.bindTopic(section, feedItem, sectionLink);
            topicTagView.setVisibility(View.VISIBLE);
        } else {
            topicTagView.setVisibility(View.GONE);
        }
        topicTagView.setSelected(true);
    }

    /**
     * The footer is inflated and added as a child on the first call only; later calls reuse it and
     * refresh its texts. An empty subtitle or title hides its view.
     */
    private void setGalleryFooter(CustomizationsRenderHints renderHintsForPost) {
        if (galleryFooter == null) {
            galleryFooter = LayoutInflater.from(getContext()).inflate(R.layout.storyboard_album_footer, this, false);
            galleryFooter.setOnClickListener(null);
            addView(galleryFooter);
        }

        final FLTextView albumTitle = (FLTextView)galleryFooter.findViewById(R.id.storyboard_album_title);
        final FLTextView albumSubtitle = (FLTextView)galleryFooter.findViewById(R.id.storyboard_album_subtitle);
        final Button button = (Button) galleryFooter.findViewById(R.id.storyboard_album_button);

        String subtitle = renderHintsForPost.getGalleryDescription();
        if (TextUtils.isEmpty(subtitle)) {
            albumSubtitle.setVisibility(View.GONE);
        } else {
            albumSubtitle.setText(subtitle);
        }

        final String title = renderHintsForPost.getGalleryTitle();
        if (TextUtils.isEmpty(title)) {
            albumTitle.setVisibility(View.GONE);
        } else {
            albumTitle.setText(title);
        }

        String buttonText = renderHintsForPost.getGalleryClickOutButtonText();
        final String url = renderHintsForPost.getGalleryClickOutButtonURL();
        // The button is hidden only when both the text and the URL are empty, so a URL with no
        // text still shows the button.
        if (TextUtils.isEmpty(buttonText) && TextUtils.isEmpty(url)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(buttonText);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the item carries an ad, the ad handler gets the URL, which may be empty,
                    // and the click is tracked. Otherwise a non-empty URL goes to the in-app
                    // handler, with an ACTION_VIEW intent as the fallback when the handler returns
                    // false.
                    Ad ad = feedItem.getFlintAd();
                    if (ad != null) {
                        AdManager.handleAdClickUrl((FlipboardActivity) getContext(), section, ad, url);
                        AdManager.trackAdClick(ad.click_value, ad.click_tracking_urls, ad);
                    } else if (!TextUtils.isEmpty(url)) {
                        if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(url), "advertisement", null)) {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                        }
                    }
                }
            });
        }
    }

    /**
     * Media views receive this listener only if it is set before the first measure that creates
     * them.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        clickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as this view's size whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        int widthAtMost = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightAtMost = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        int titleWidth = width;

        // On phones these controls are not measured here, so their measured sizes are whatever
        // they already hold.
        if (FlipboardManager.getInstance().isTablet()) {
            share.measure(widthAtMost, heightAtMost);
            flipIt.measure(widthAtMost, heightAtMost);
            imageCount.measure(widthAtMost, widthAtMost);
        }

        topicTagView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        // Four gaps and three control widths are subtracted. For example, width 1000, itemSpace 10
        // and widths 40, 40 and 120 leave 1000 − 40 − 200 = 760.
        titleWidth -= itemSpace;
        titleWidth -= share.getMeasuredWidth();
        titleWidth -= itemSpace;
        titleWidth -= flipIt.getMeasuredWidth();
        titleWidth -= itemSpace;
        titleWidth -= imageCount.getMeasuredWidth();
        titleWidth -= itemSpace;

        int titleLength = ((feedItem.getTitle() != null) ? feedItem.getTitle().length() : 0);
        // On phones a title of 80 characters or more uses the smaller title size.
        if (!FlipboardManager.getInstance().isTablet()) {
            if (titleLength >= 80) {
                title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.section_post_title_small_phone));
            } else {
                title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.section_post_title_normal_phone));
            }
        }
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), heightAtMost);
        if (FlipboardManager.getInstance().isTablet()) {
            hostMention.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), heightAtMost);
        }

        // actionBottomPos is the height of the title and host stack; actionAreaHeight is the
        // height of the tallest control.
        int actionBottomPos = title.getMeasuredHeight() + hostMention.getMeasuredHeight();
        int actionAreaHeight = StringUtil.max(new int[]{ share.getMeasuredHeight(), flipIt.getMeasuredHeight(), imageCount.getMeasuredHeight() });

        int imagesHeight;

        // Gallery mode gives images the full height minus the footer, if one exists. A tablet
        // subtracts the taller of the text stack and control row, then the attribution and two
        // gaps. A phone subtracts the text stack, the action bar and one gap, e.g. 800 − 60 − 100
        // − 10 = 630.
        if (galleryMode) {
            if (galleryFooter == null) {
                imagesHeight = height;
            } else {
                imagesHeight = height - galleryFooterHeight;
            }
        } else if (FlipboardManager.getInstance().isTablet()) {
            imagesHeight = height - Math.max(actionBottomPos, actionAreaHeight);
            attribution.measure(MeasureSpec.makeMeasureSpec(width - 2 * itemSpace, MeasureSpec.EXACTLY), heightAtMost);
            imagesHeight = imagesHeight - attribution.getMeasuredHeight();
            imagesHeight = imagesHeight - 2 * itemSpace;
        } else {
            itemActionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            imagesHeight = height - actionBottomPos - itemActionBar.getMeasuredHeight() - itemSpace;
        }

        // Compact means the image region plus footer is taller than it is wide, e.g. width 600
        // against 630 is compact.
        boolean compact = width < imagesHeight + galleryFooterHeight;
        if (pageLayout == null) {
            if (galleryMode) {
                // Each child contributes the frame of its first customization, in item order.
                // Children with no customizations, or with a frame that does not have exactly four
                // values, add no area.
                List<SectionPageTemplate.Area> areas = new ArrayList<>();
                for (int i = 0; i < feedItem.getItems().size(); i++) {
                    FeedItem childItem = feedItem.getItems().get(i);
                    if (childItem.getGalleryCustomizations() == null || childItem.getGalleryCustomizations().isEmpty()) {
                        continue;
                    }
                    GalleryCustomizations galleryCustomizations = childItem.getGalleryCustomizations().get(0);
                    List<Float> frame = galleryCustomizations.getFrame();
                    if (frame != null && frame.size() == 4) {
                        // Appends the area after those of earlier items. The frame values are x, y,
                        // width and height as fractions of the image region.
                        areas.add(new SectionPageTemplate.Area(frame.get(0), frame.get(1), frame.get(2), frame.get(3), true, false, false));
                    }
                }

                SectionPageTemplate template = new SectionPageTemplate("StoryBoard", "Custom StoryBoard Layout", Collections.singletonList("Custom"), 0, 0, width, imagesHeight, 0, areas, null, true, true, false, false, false);
                pageLayout = new SectionPageGroup(section, template, feedItem.getItems(), null, compact, width, imagesHeight, true);
            } else {
                // Every shared template that fits the item count is scored against the items. The
                // highest score wins, and on a tie the earlier template is kept.
                int bestScore = Integer.MIN_VALUE;
                for (SectionPageTemplate template : SectionPageTemplates.templates) {
                    // Single-area templates are skipped when the album has several items
                    if (template.getAreas().size() <= 1 && feedItem.getItems().size() > 1) {
                        continue;
                    }

                    SectionPageGroup group = new SectionPageGroup(section, template, feedItem.getItems(), null, compact, width, imagesHeight, false);
                    if (group.score > bestScore) {
                        pageLayout = group;
                        bestScore = group.score;
                    }
                }
            }
            // One media view is created per laid-out item, in the same order as the template
            // areas; each loads its item's image and carries the item as its tag.
            mediaViews = new ArrayList(pageLayout.items.size());
            for (int i = 0, count = pageLayout.items.size(); i < count; i++) {
                FLMediaView mediaView = (FLMediaView) inflate(getContext(), R.layout.item_album_image_tablet, null);
                mediaViews.add(mediaView);
                if (clickListener != null) {
                    mediaView.setTag(pageLayout.items.get(i));
                    mediaView.setOnClickListener(clickListener);
                }
                FeedItem albumItem = pageLayout.items.get(i);
                ImageManager.createBuilder(getContext()).load(albumItem.getAvailableImage()).loadIntoMediaView(mediaView);
                mediaView.setTag(albumItem);
                addView(mediaView);
            }
            // The topic tag was added before these media views, so it is moved back to the top of
            // the drawing order.
            bringChildToFront(topicTagView);
        }

        // Area fractions are turned into pixels and clamped to the image region. Areas away from
        // the left or top edge lose albumPhotoMargin to leave a gap: with width 1000, x 0.5, w 0.5
        // and margin 4, the area gets x 500 and width 496.
        for (int i = 0, count = mediaViews.size(); i < count; i++) {
            FLMediaView view = mediaViews.get(i);
            SectionPageTemplate.Area area = pageLayout.template.getAreas(compact).get(i);
            int w = (int) (width * area.getWidth(compact));
            int h = (int) (imagesHeight * area.getHeight(compact));
            int x = (int) (width * area.getX(compact));
            int y = (int) (imagesHeight * area.getY(compact));
            w = Math.min(width - x,w);
            h = Math.min(imagesHeight - y, h);
            if (area.getX(compact) > 0) {
                w-=albumPhotoMargin;
            }
            if (area.getY(compact) > 0) {
                h-=albumPhotoMargin;
            }
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        // The footer gets exactly the full width and the footer height.
        if (galleryFooter != null) {
            galleryFooter.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(galleryFooterHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int itemX = itemSpace;
        int itemY = itemSpace;
        int imagesY;

        if (FlipboardManager.getInstance().isTablet()) {
            // title and host on the left, share, flipIt and image count on the right
            int titleHostBottomY = itemY + title.getMeasuredHeight();
            title.layout(itemX, itemY, itemX + title.getMeasuredWidth(), titleHostBottomY);
            titleHostBottomY += hostMention.getMeasuredHeight();
            if (hostMention.getVisibility() != GONE) {
                hostMention.layout(itemX, titleHostBottomY - hostMention.getMeasuredHeight(), itemX + hostMention.getMeasuredWidth(), titleHostBottomY);
            }

            // Controls are placed from the right edge leftward, each centred on a shared line.
            // With itemSpace 10 and a tallest control of 40, actionBottomY is 50 and the centre is
            // 25 + 10 = 35.
            itemX = width - itemSpace;
            itemY = itemSpace;
            int actionBottomY = itemSpace + StringUtil.max(new int[]{ share.getMeasuredHeight(), flipIt.getMeasuredHeight(), imageCount.getMeasuredHeight() });
            for (View item : new View[]{ share, flipIt, imageCount }) {
                int itemRight = itemX;
                int itemBottom = (actionBottomY / 2) + itemY;
                item.layout(itemRight - item.getMeasuredWidth(), itemBottom - (item.getMeasuredHeight() / 2), itemRight, itemBottom + (item.getMeasuredHeight() / 2));
                itemX = itemRight - item.getMeasuredWidth() - itemSpace;
            }
            // attribution, then the images
            itemX = itemSpace;
            // The attribution starts below whichever is lower, the text stack or the control row,
            // and the images fill the rest.
            itemY = Math.max(actionBottomY, titleHostBottomY);
            attribution.layout(itemX, itemY, itemX + attribution.getMeasuredWidth(), itemY + attribution.getMeasuredHeight());

            itemY = itemY + attribution.getMeasuredHeight() + itemSpace;
            imagesY = itemY;
            layoutAreas(imagesY, width, height - itemY);
        } else {
            // In phone gallery mode, the images fill the space above the footer, which is pinned
            // to the bottom.
            if (galleryMode) {
                if (galleryFooter != null) {
                    imagesY = height - galleryFooter.getMeasuredHeight();
                    layoutAreas(0, width, imagesY);
                    galleryFooter.layout(0, imagesY, galleryFooter.getMeasuredWidth(), imagesY + galleryFooter.getMeasuredHeight());
                } else {
                    layoutAreas(0, width, height);
                }
            } else {
                // The normal phone layout stacks from the bottom up: action bar, attribution, then
                // title. The images fill from the top to one gap above the title, and the topic
                // tag sits two gaps above the title's top, over the bottom of the images.
                itemY = height - itemActionBar.getMeasuredHeight();
                itemActionBar.layout(0, itemY, itemActionBar.getMeasuredWidth(), itemY + itemActionBar.getMeasuredHeight());
                itemY = itemY - attribution.getMeasuredHeight();
                attribution.layout(0, itemY, width, itemY + attribution.getMeasuredHeight());
                itemY = itemY - title.getMeasuredHeight();
                title.layout(itemX, itemY, itemX + title.getMeasuredWidth(), itemY + title.getMeasuredHeight());
                imagesY = 0;
                layoutAreas(imagesY, width, itemY - itemSpace);
                itemY = itemY - itemSpace * 2;
                topicTagView.layout(itemX, itemY - topicTagView.getMeasuredHeight(), itemX + topicTagView.getMeasuredWidth(), itemY);
            }
        }
    }

    /**
     * Compact is recomputed with the same rule as in onMeasure, so the same area list is used.
     * Positions come from the fractions plus the margin for areas away from an edge, and sizes
     * come from measurement: x 0.5 of 1000 with margin 4 gives 504, so width 496 ends at 1000.
     */
    private void layoutAreas(int imagesY, int width, int availableHeight) {
        boolean compact = width < availableHeight + galleryFooterHeight;
        for (int i = 0, count = mediaViews.size(); i < count; i++) {
            View view = mediaViews.get(i);
            SectionPageTemplate.Area area = pageLayout.template.getAreas(compact).get(i);
            int x = (int) (width * area.getX(compact));
            if (area.getX(compact) > 0) {
                x += albumPhotoMargin;
            }
            int y = (int)(availableHeight * area.getY(compact));
            if (area.getY(compact) > 0) {
                y += albumPhotoMargin;
            }
            y += imagesY;
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Only action id 0 maps to a view: the flip button on a tablet, or the action bar's view on a
     * phone. Any other id yields null.
     */
    @Override
    public final View getActionView(int actionId) {
        View v = null;

        switch (actionId) {
            case 0:
                if (FlipboardManager.getInstance().isTablet()) {
                    v = flipIt;
                } else {
                    v = itemActionBar.getActionView(actionId);
                }
                break;
        }

        return v;
    }

    /**
     * Ids with no view are ignored.
     */
    @Override
    public final void setActionClickListener(int actionId, OnClickListener listener) {
        View v = getActionView(actionId);
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    @Override
    public final boolean isActionActive(int actionId) {
        return true;
    }

    @Override
    public final boolean isHighlighted() {
        return true;
    }

    /**
     * Forwards the state to every media view; the list is filled on the first measure.
     */
    @Override
    public void setCarouselPageActive(boolean active) {
        for (FLMediaView mediaView : mediaViews) {
            if (active) {
                mediaView.setActive(true);
            } else {
                mediaView.setActive(false);
            }
        }
    }
}
