/*
 * Shows a sidebar group as a swipeable carousel of magazine tiles over a background pager of the
 * items' images, with a title line above. setPagebox loads the items into both pagers and records
 * the render hints and usage data, and bind records the section and header height. The carousel
 * calls getView2 for each tile and onPageSelected as pages change. Images are preloaded in windows
 * of preloadCount items, and a new window starts as the selected page nears the end of the current
 * one.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.CarouselView;
import flipboard.gui.DepthPageTransformer;
import flipboard.gui.FLTextView;
import flipboard.gui.ImagePagerAdapter;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.SyncedViewPager;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pagebox showing its items as a paginated carousel of magazine tiles.
 */
public class PageboxPaginatedCarousel extends MarginViewGroup implements ViewPager.OnPageChangeListener, CarouselView.ItemFactory, PageboxItemView {
    /**
     * Size of each preload window; with 5, a window starting at 0 covers items 0 to 4.
     */
    public static int preloadCount = 5;
    /**
     * Items shared by the carousel and the background pager adapter; setPagebox refills this one
     * list in place.
     */
    private final List<FeedItem> items = new ArrayList<>();
    @BindView(R.id.carousel_background_pager)
    protected SyncedViewPager backgroundPager;
    @BindView(R.id.carousel)
    protected CarouselView carouselView;
    private FeedItem feedItem;
    private Section section;
    @BindView(R.id.carousel_title)
    protected FLTextView pageboxCarouselTitleView;
    @BindView(R.id.carousel_background_darkening)
    protected View backgroundDarkeningView;
    /**
     * Height reserved at the top for the action bar. bind sets it and both onMeasure and onLayout
     * use it, so bind must come before measurement.
     */
    private int headerHeight;

    //Tracking
    SidebarGroup.RenderHints renderHints;
    String usageType;
    int itemCount;

    /**
     * Index of the last item whose image has been preloaded
     */
    private int preloadEnd;

    public PageboxPaginatedCarousel(Context context) {
        super(context);
    }

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fields must be bound before the next lines, which use carouselView to register this
        // object as the adapter and page listener.
        ButterKnife.bind(this);
        this.carouselView.setViewAdapter(this);
        this.carouselView.setOnPageChangeListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure title
        measureChildWithMargins(pageboxCarouselTitleView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        // carousel size
        int carouselWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        // The carousel gets the full inner width and only the height left after padding, the
        // measured title and the header. For example, 1000 px tall with no padding, a 60 px title
        // and a 120 px header leaves 820 px. The background views take the parent's specs
        // unchanged.
        int carouselHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() -pageboxCarouselTitleView.getMeasuredHeight() - headerHeight, MeasureSpec.EXACTLY);

        // measure background pager
        backgroundPager.measure(widthMeasureSpec, heightMeasureSpec);

        // measure background darkening view
        backgroundDarkeningView.measure(widthMeasureSpec, heightMeasureSpec);

        // measure carousel
        carouselView.measure(carouselWidthSpec, carouselHeightSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int xPosition = getPaddingLeft();
        int containerWidth = right - left - getPaddingRight();
        int yPositionTop = getPaddingTop() + headerHeight;

        // Backgrounds start at the top; title and carousel follow below the header
        layoutTopToBottom(backgroundPager, 0, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
        layoutTopToBottom(backgroundDarkeningView, 0, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
        // The helper's return value advances y, so the carousel starts directly below the title.
        yPositionTop += layoutTopToBottom(pageboxCarouselTitleView, yPositionTop, xPosition, containerWidth, Gravity.START);
        layoutTopToBottom(carouselView, yPositionTop, xPosition, containerWidth, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        // The same list is handed to the carousel and the background adapter below.
        items.clear();
        items.addAll(sidebarGroup.items);
        carouselView.setItems(items);

        // Set up the background pager
        carouselView.viewPager.setViewPager(backgroundPager);
        // Links the carousel's pager to the background pager so both page over the same items;
        // background pages animate with a depth transform.
        carouselView.viewPager.setSyncEnabled(true);
        backgroundPager.setSyncEnabled(false);
        backgroundPager.setPageTransformer(false, new DepthPageTransformer());

        backgroundPager.setAdapter(new ImagePagerAdapter(items) {
            @Override
            public final Image getImage(Object object) {
                return ((FeedItem) object).getAvailableImage();
            }
        });

        // With no items the title keeps its previous text; otherwise the first item's subhead
        // takes priority over the group title.
        if (!items.isEmpty()) {
            FeedItem firstItem = items.get(0);
            if (firstItem.getSubhead() != null) {
                pageboxCarouselTitleView.setText(firstItem.getSubhead());
            } else {
                pageboxCarouselTitleView.setText(sidebarGroup.title);
            }
        }

        // This can run before the view is measured, in which case preloadImages sizes its requests
        // from the screen.
        preloadImages(0);
        this.renderHints = sidebarGroup.getPageboxHints();
        this.usageType = sidebarGroup.usageType;
        // Matches the size of items and feeds the number_items field of tap events.
        this.itemCount = sidebarGroup.items.size();
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        feedItem = item;
        this.section = section;
        // A null section, or one that hides the action bar, reserves no header height.
        if (this.section != null && !this.section.hidesActionBar()) {
            headerHeight = getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        } else {
            headerHeight = 0;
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

    @Override
    public final View getActionView(int actionId) {
        return null;
    }


    @Override
    public final void setActionClickListener(int actionId, OnClickListener listener) {
    }

    @Override
    public final boolean isActionActive(int actionId) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // NOOP
    }

    @Override
    public final void onPageSelected(int position) {
        // Worked example with 12 items: the first window preloads 0 to 4. Selecting page 2 meets 2
        // + 2 >= 4 and preloads 4 to 8, and selecting 6 then preloads 8 to 11. Each new window
        // starts at the old end, so that item is requested twice.
        if (position + 2 >= preloadEnd) {
            preloadImages(preloadEnd);
        }
    }

    @Override
    public final int getItemViewType(Object item) {
        // Every item uses the one tile type, so a recycled view passed to getView2 can be cast to
        // PaginatedMagazineTile.
        return 0;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    private static int getItemViewType() {
        return 0;
    }

    @Override
    public final View getView2(final Object item, View view, ViewGroup parent) {
        final FeedItem feedItem = (FeedItem) item;
        PaginatedMagazineTile itemView;

        // A non-null view is reused as a tile; otherwise a new one is inflated without a parent.
        if (view != null) {
            itemView = (PaginatedMagazineTile) view;
        } else {
            itemView = (PaginatedMagazineTile) View.inflate(parent.getContext(), R.layout.paginated_magazine_tile, null);
        }

        // Listeners are set on every call, so a reused tile replaces the handlers of the item it
        // showed before.
        itemView.setItem(feedItem);

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A click value marks a tracked ad, which is reported before the tap is logged and
                // the item's section is opened.
                if (feedItem.getClickValue() != null) {
                    AdManager.trackAdClick(feedItem.getClickValue(), null, (feedItem.getFlintAd()));
                }
                // The item is converted to a section link and resolved through the current user,
                // and that section's remote id becomes the logged target.
                Section targetSection = FlipboardManager.getInstance().getCurrentUser().sectionForLink(
                        ConversionHelper.INSTANCE.feedItemToFeedSectionLink(feedItem));
                trackTap(targetSection.tocSection.getRemoteid(), UsageEvent.EventAction.enter);
                Navigator.openSection(getContext(), targetSection, SidebarGroup.getPageboxNavFrom(usageType));
            }
        });

        itemView.followButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Logs a subscribe tap, with the item's link remote id as the target.
                trackTap(ConversionHelper.INSTANCE.feedItemToFeedSectionLink(feedItem).remoteid, UsageEvent.EventAction.subscribe);
            }
        });
        return itemView;
    }

    /**
     * For the items in the range (start, Math.min(start + preloadCount - 1, size() - 1)), preload the item's image URLs
     */
    private void preloadImages(int start) {
        // The window is preloadCount items from start, clipped to the last index. With 7 items and
        // start 4 it ends at 6; with no items it is -1 and the loop does nothing.
        preloadEnd = Math.min(start + preloadCount - 1, items.size() - 1);
        for (int i = start; i <= preloadEnd; i++) {
            FeedItem item = items.get(i);
            String url;
            // Before the first measure the width is 0, so the screen dimensions are used to pick
            // each item's best image URL.
            if (getMeasuredWidth() > 0) {
                url = item.getBestUrl(getMeasuredWidth(), getMeasuredHeight());
            } else {
                url = item.getBestUrl(FlipboardManager.getInstance().screenWidth, FlipboardManager.getInstance().screenHeight);
            }

            if (url != null) {
                ImageManager.createBuilder(getContext()).load(url).preload();
            }
        }
    }

    final void trackTap(String target, UsageEvent.EventAction action) {
        // Reads the bound section and the render hints from setPagebox, so both bind and
        // setPagebox must have run before a tap is tracked.
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.number_items, itemCount)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .set(UsageEvent.CommonEventData.target_id, target)
                .set(UsageEvent.CommonEventData.method, action)
                .submit();
    }
}
