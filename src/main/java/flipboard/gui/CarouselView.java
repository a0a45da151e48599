/*
 * A horizontally paging carousel built on a SyncedViewPager, with an optional page indicator, a
 * story header and an animated swipe hint placed around it. Callers must call setViewAdapter with
 * an ItemFactory before setItems. The inner ItemPagerAdapter then asks the factory for each page
 * view, reuses views pooled by view type and tracks the live ones by position. This class receives
 * the pager callbacks, recolours the header between video and non-video page styles, moves the
 * indicator and forwards each callback to an optional outer listener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.gui.board.BoardEditor;
import flipboard.gui.section.item.SectionItemView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ObjectPool;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.activation.Activatable;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends MarginViewGroup implements ViewPager.OnPageChangeListener, Activatable {
    public SyncedViewPager viewPager;
    /**
     * Read from styleable index 0. When non-empty, init creates a PageIndicator.
     */
    String indicatorType;
    /**
     * Computed in onMeasure. Pushed to CarouselItem pages when they are instantiated and used by
     * the page transformer to offset pages.
     */
    int itemWidth;
    int itemHeight;
    /**
     * Optional outer listener. Each pager callback received here is forwarded to it.
     */
    ViewPager.OnPageChangeListener pageChangeListener;
    ImageView optOutIcon;
    private final ItemPagerAdapter adapter = new ItemPagerAdapter();
    /**
     * Both are clamped to 0..1 in init. itemHeightRatio scales the available height, and
     * itemWidthRatio scales the resulting itemHeight.
     */
    private float itemWidthRatio;
    private float itemHeightRatio;
    private PageIndicator indicator;
    private View headerView;
    private FLTextView titleView;
    private FLTextView subtitleView;
    private FLTextView pageCountView;
    private ImageView swipeHint;
    private FlipboardActivity activity;
    /**
     * True after setActive(true). It makes the next setActive(false) unlock rotation, so a
     * deactivation without a prior activation leaves rotation alone.
     */
    private boolean pulling = false;

    public CarouselView(Context context) {
        super(context);
        init(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        // The context must be a FlipboardActivity or this cast throws. setActive relies on it to
        // lock and unlock rotation.
        activity = (FlipboardActivity) context;
        float endRatio = 1;
        float startRatio = 1;
        int margin = ScreenUtil.dpToPixelSize(0, context);       // margin between page and the item
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.CarouselView);
            // Attributes are read by styleable index: 1 and 2 give the width and height ratios,
            // each defaulting to 1 and clamped into 0..1, so a value of 1.4 becomes 1. Index 3
            // overrides the zero page margin.
            startRatio = StringUtil.clamp(a.getFloat(1, 1f), 0, 1);
            endRatio = StringUtil.clamp(a.getFloat(2, 1f), 0, 1);
            margin = a.getDimensionPixelSize(3, margin);
            indicatorType = a.getString(0);
            // recycle comes after the last read, because the TypedArray must not be used once it
            // is recycled.
            a.recycle();
        }
        itemWidthRatio = startRatio;
        itemHeightRatio = endRatio;

        setPadding(0, 0, 0, 0);
        viewPager = new SyncedViewPager(context);
        viewPager.setPageMargin(margin);
        viewPager.setOverScrollMode(OVER_SCROLL_NEVER);
        // This view listens to its own pager and relays each event through pageChangeListener.
        viewPager.setOnPageChangeListener(this);

        addView(viewPager);
        if (!TextUtils.isEmpty(indicatorType)) {
            indicator = new PageIndicator(context, indicatorType, this);
            indicator.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(indicator);
        }
        // Passing true makes ViewPager draw pages in reverse order. The transformer runs for every
        // page on each scroll step.
        viewPager.setPageTransformer(true, new CarouselPageTransformer());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the indicator's space is taken from the height, twice its measured height. For
        // example, height 1000, indicator 20 and ratios 0.8 (height) and 0.5 (width) give
        // itemHeight (int)(960*0.8)=768 and itemWidth 384. The header and swipe hint are measured
        // but do not reduce the item size.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int availHeight = height;
        int availWidth = MeasureSpec.getSize(widthMeasureSpec);

        measureChildNoPadding(headerView, widthMeasureSpec, heightMeasureSpec);
        measureChildNoPadding(swipeHint, widthMeasureSpec, heightMeasureSpec);
        if (indicator != null) {
            measureChildWithMargins(indicator, widthMeasureSpec, 0, heightMeasureSpec, 0);
            availHeight -= indicator.getMeasuredHeight() * 2;
        }
        itemHeight = (int) (availHeight * itemHeightRatio);
        itemWidth = (int) (itemHeight * itemWidthRatio);

        // The pager always gets the full width and the full height exactly. The smaller item size
        // reaches pages only through CarouselItem.setItemSize and the transformer.
        viewPager.measure(MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        // The indicator starts at the offset returned after placing the header. The pager is laid
        // out from top 0 whether or not a header exists.
        int t = layoutTopToBottom(headerView, 0, 0, width, Gravity.CENTER);
        layoutTopToBottom(indicator, t, 0, width, Gravity.CENTER);
        layoutTopToBottom(viewPager, 0, 0, width, Gravity.CENTER);
        int spaceMore = getResources().getDimensionPixelSize(R.dimen.item_space_more);
        // The swipe hint is anchored item_space_more in from the right edge.
        layoutRightToLeft(swipeHint, width - spaceMore, top, bottom, Gravity.CENTER);
    }

    /**
     * Initializes this view with view adapter.
     */
    public void setViewAdapter(ItemFactory factory) {
        // setItems checks that a factory has been set here. An offscreen limit of 2 keeps up to
        // two pages on each side of the current one instantiated.
        adapter.itemFactory = factory;
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(2);
    }

    public void setItems(final List items) {
        // Fails fast, because instantiateItem and destroyItem both call the factory.
        if (adapter.itemFactory == null) {
            throw new IllegalStateException("ViewAdapter not found! Must call setViewAdapter() first.");
        }

        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not reach the pager until setItems runs again.
        adapter.items.clear();
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
        // Resets the indicator and page count to the first page. onPageSelected(0) then notifies
        // the outer listener and restarts the swipe hint as if page 0 had been selected.
        if (indicator != null) {
            indicator.setIndicatorCount(adapter.getCount());
            indicator.setScrollPosition(0, 0);
        }
        if (pageCountView != null) {
            pageCountView.setText(Formatter.format(getContext().getString(R.string.page_count_m_of_n_format), 1, adapter.getCount()));
        }
        onPageSelected(0);
    }

    /**
     * Reads the live view at that position, so the page must currently be instantiated and be a
     * SectionItemView. Highlighted items count as video pages too.
     */
    public final boolean isVideoPage(int position) {
        final SectionItemView sectionItem = (SectionItemView) adapter.getViewAt(position);
        return sectionItem.isHighlighted() || sectionItem.getItem() != null && sectionItem.getItem().isVideo();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Header recolouring runs only after bindHeader has set headerView. It also uses the
        // title, subtitle, page count and opt-out views found there.
        if (headerView != null) {

            if (pageCountView != null) {
                // position is 0-based, hence the +1. During a drag it is the left page, so the
                // count changes only once the new page settles at offset 0.
                pageCountView.setText(Formatter.format(getContext().getString(R.string.page_count_m_of_n_format), position + 1, adapter.getCount()));
            }
            final Drawable drawable = headerView.getBackground();
            final int brandRed = ContextCompat.getColor(getContext(), R.color.brand_red);
            final int textBlack = ContextCompat.getColor(getContext(), R.color.text_black);
            final int grayMedium = ContextCompat.getColor(getContext(), R.color.gray_medium);
            final int grayLight = ContextCompat.getColor(getContext(), R.color.gray_light);
            final int white = ContextCompat.getColor(getContext(), R.color.white);
            final int white70 = ContextCompat.getColor(getContext(), R.color.white_70);
            final int white100 = ContextCompat.getColor(getContext(), R.color.white);
            final int white30 = ContextCompat.getColor(getContext(), R.color.white);

            // At rest, each header element takes the current page's video or non-video colour
            // outright. The header background becomes fully opaque on a video page and fully
            // transparent otherwise.
            if (positionOffset == 0F) {
                titleView.setTextColor(isVideoPage(position) ? white : textBlack);
                subtitleView.setTextColor(isVideoPage(position) ? white70 : grayMedium);
                pageCountView.setTextColor(isVideoPage(position) ? white100 : brandRed);
                drawable.mutate().setAlpha(isVideoPage(position) ? 0xff : 0);
                optOutIcon.setColorFilter(isVideoPage(position) ? white30 : grayLight);
            } else {
                // While dragging, each colour is blended by positionOffset between the left page's
                // style and the right page's style. This needs the page at position + 1 to be live
                // as well.
                final int colorFrom = isVideoPage(position) ? white : textBlack;
                final int colorTo = isVideoPage(position + 1) ? white : textBlack;
                titleView.setTextColor(ScreenUtil.blendColor(colorFrom, colorTo, positionOffset));

                final int colorFrom1 = isVideoPage(position) ? white70 : grayMedium;
                final int colorTo1 = isVideoPage(position + 1) ? white70 : grayMedium;
                subtitleView.setTextColor(ScreenUtil.blendColor(colorFrom1, colorTo1, positionOffset));

                final int colorFrom2 = isVideoPage(position) ? white100 : brandRed;
                final int colorTo2 = isVideoPage(position + 1) ? white100 : brandRed;
                pageCountView.setTextColor(ScreenUtil.blendColor(colorFrom2, colorTo2, positionOffset));

                final int colorFrom3 = isVideoPage(position) ? white30 : grayLight;
                final int colorTo3 = isVideoPage(position + 1) ? white30 : grayLight;
                optOutIcon.setColorFilter(ScreenUtil.blendColor(colorFrom3, colorTo3, positionOffset));

                // The background alpha changes only when the two pages differ in style, and
                // otherwise keeps its last value. Dragging from a non-video page to a video page
                // at offset 0.4 sets (int)(0.4*255)=102, while the reverse pair uses 1-0.4 and
                // gives 153.
                if (isVideoPage(position) != isVideoPage(position + 1)) {
                    final int darkToLight = 255;
                    final int lightToDark = 255;
                    final int alphaScale = isVideoPage(position + 1) ? darkToLight : lightToDark;
                    final float alphaRatio = isVideoPage(position + 1) ? positionOffset : 1 - positionOffset;
                    drawable.mutate().setAlpha((int) (alphaRatio * alphaScale));
                }
            }
        }

        // The indicator and outer listener are updated whether or not a header exists.
        if (indicator != null) {
            indicator.setScrollPosition(position, positionOffset);
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // The outer listener is told first. The swipe hint then runs only on the first page: any
        // other page clears its animation and hides it, and returning to page 0 starts a fresh
        // animation.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
        if (swipeHint != null) {
            if (position == 0) {
                startSwipeAnimation();
            } else {
                swipeHint.setAnimation(null);
                swipeHint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final boolean setActive(boolean active) {
        // Locks rotation on every activation. Unlocking happens only on a deactivation that
        // follows an activation, so repeated setActive(false) calls unlock at most once. Returns
        // the argument unchanged.
        if (active) {
            activity.lockRotation();
        } else if (pulling) {
            activity.unlockRotation();
        }
        pulling = active;
        return active;
    }

    public final void bindHeader(final Section section, final FeedItem item) {
        // With no title the whole method does nothing, and any existing header stays as it was.
        final String title = item.getTitle();
        if (title != null) {
            String subtitle = null;
            final FeedItemRenderHints groupRenderHints = item.getGroupRenderHints();
            if (groupRenderHints != null) {
                subtitle = groupRenderHints.subtitle;
            }

            if (headerView == null) {
                // only inflate if caller hasn't already set it
                headerView = LayoutInflater.from(getContext()).inflate(R.layout.storyboard_header, this, false);
                // Once added, onMeasure measures the header, onLayout places it at the top, and
                // onPageScrolled starts recolouring it.
                addView(headerView);
            }

            // The child views are looked up on every call, so any header, inflated here or set
            // earlier, must contain all four ids.
            titleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_title);
            subtitleView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_subtitle);
            optOutIcon = (ImageView) headerView.findViewById(R.id.storyboard_carousel_header_opt_out);
            pageCountView = (FLTextView) headerView.findViewById(R.id.storyboard_carousel_page);

            titleView.setText(title);

            // The cast assumes the page count view sits in a RelativeLayout.
            RelativeLayout.LayoutParams pageCountLayoutParams = (RelativeLayout.LayoutParams) pageCountView.getLayoutParams();

            // vertical placement of page count view
            final int titleId;
            if (TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(GONE);
                // The page count is aligned to the bottom of the lowest visible text line: the
                // title when there is no subtitle, and the subtitle otherwise.
                titleId = R.id.storyboard_carousel_title;
            } else {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(subtitle);
                titleId = R.id.storyboard_carousel_subtitle;
            }

            // Opt out associated views
            final FeedSectionLink optOutLink = item.getOptOutSectionLink();

            final int spacerId;
            if (optOutLink != null) {
                optOutIcon.setVisibility(VISIBLE);
                optOutIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation receives the header title text as it is at click time.
                        BoardEditor.confirmHideFranchise((FlipboardActivity) getContext(), section, item, optOutLink, titleView.getText().toString());
                    }
                });
                // With an opt-out link the page count sits just before the opt-out icon. Without
                // one it sits before the right spacer.
                spacerId = R.id.storyboard_carousel_header_opt_out;
            } else {
                optOutIcon.setVisibility(GONE);
                spacerId = R.id.storyboard_carousel_right_spacer;
            }

            // addRule replaces any earlier value for the same verb, so rebinding with a different
            // item updates both anchors.
            pageCountLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleId);
            pageCountLayoutParams.addRule(RelativeLayout.START_OF, spacerId);
        }
    }

    /**
     * Get the total header height (header view + indicator view + header space).
     */
    public int getHeaderHeight() {
        // Uses measured heights, so the result is only meaningful after a measure pass. A missing
        // header or indicator counts as 0, and the header space dimension is truncated to an int.
        int height = (headerView != null ? headerView.getMeasuredHeight() : 0) +
                (indicator != null ? indicator.getMeasuredHeight() : 0) +
                (int) getContext().getResources().getDimension(R.dimen.storyboard_header_space);
        return height;
    }

    /**
     * Implemented by page views that need the computed item size when instantiated and their page
     * offset on every transform.
     */
    public interface CarouselItem {
        void setItemSize(int width, int height);

        void setPageOffset(float offset);
    }

    /**
     * getItemViewType chooses the pool slot. getView2 receives the pooled view of that type, if
     * any, and returns the page view to show.
     */
    public interface ItemFactory<T> {
        int getItemViewType(T item);

        View getView2(T item, View convertView, ViewGroup parent);
    }

    public final void addSwipeHint() {
        // Creates the chevron hint and starts its animation at once. onPageSelected later hides it
        // whenever a page other than 0 is selected.
        swipeHint = new ImageView(getContext());
        swipeHint.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chevron, null));
        swipeHint.setLayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(swipeHint);
        startSwipeAnimation();
    }

    private void startSwipeAnimation() {
        swipeHint.setVisibility(VISIBLE);
        // Slides from 3% of the parent's width to the left back to its own position, 600 ms each
        // way with linear speed, reversing forever.
        TranslateAnimation hint = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.03f, Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        hint.setDuration(600);
        hint.setRepeatCount(Animation.INFINITE);
        hint.setRepeatMode(Animation.REVERSE);
        hint.setInterpolator(new LinearInterpolator());
        swipeHint.setAnimation(hint);
    }

    public final void clearHeaderBackground() {
        // headerView must already be set, either by bindHeader or by a caller.
        headerView.setBackground(new ColorDrawable(Color.TRANSPARENT));
    }

    public final View getItemView(int pos) {
        return adapter.getViewAt(pos);
    }

    public int getViewCount() {
        // Counts only the pages currently instantiated, not all items.
        return adapter.activeViews.size();
    }

    public final void reattachAdapter() {
        // Re-setting the same adapter makes the pager rebuild its pages from the adapter's current
        // items.
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Simple pager adapter that contains a list of items to show in each page.
     */
    final class ItemPagerAdapter extends PagerAdapter {
        /**
         * Raw-typed copy of the items passed to setItems. Indices match pager positions.
         */
        final List items = new ArrayList();
        /**
         * Live page views by position, filled in instantiateItem and cleared in destroyItem.
         * getViewAt returns null for a position that is not live.
         */
        final SparseArray<View> activeViews = new SparseArray<>();
        ItemFactory itemFactory;
        private final ObjectPool<Integer> viewPool = new ObjectPool<>(10, 3);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        private Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = getItem(position);
            // The pool is keyed by the factory's view type, so a view released under one type is
            // offered back only for that same type.
            View view = viewPool.obtain(itemFactory.getItemViewType(item), View.class);
            view = itemFactory.getView2(item, view, container);
            // The size comes from the last onMeasure. Before the first measure both values are 0.
            if (view instanceof CarouselItem) {
                ((CarouselItem) view).setItemSize(itemWidth, itemHeight);
            }
            container.addView(view);
            activeViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            activeViews.remove(position);
            // The pool slot is chosen from the item currently at this position in items.
            viewPool.release(itemFactory.getItemViewType(getItem(position)), object);
        }

        public View getViewAt(int pos) {
            return activeViews.get(pos);
        }
    }

    final class CarouselPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            if (page instanceof CarouselItem) {
                // Pages shift against their position by two thirds of the gap between page width
                // and item width, using integer division first. For example, width 1080 and
                // itemWidth 600 give 480*2/3=320, so the page at position 1 moves 320 px left.
                page.setTranslationX((page.getWidth() - itemWidth) * 2 / 3 * -position);
                ((CarouselItem) page).setPageOffset(position);
            }
        }
    }
}
