/*
 * Shows a horizontally scrolling strip of title views, one per ViewPager page, that follows the
 * pager as it scrolls. setPager registers a page-change listener, and setElements rebuilds the
 * titles from a TitleProvider, reusing old TextViews through a pool. setPager must be called
 * before setElements, because setElements reads the pager's current item. Pager callbacks feed
 * updateSelection, which scrolls the strip between two titles' left edges and cross-fades their
 * text colors. applyPagerTransform lets the host scale, slide or hide the whole strip, and
 * onLayout replays the last selection and transform after each layout pass.
 */
package flipboard.gui.board;

import android.animation.FloatEvaluator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.ObjectPool;
import flipboard.toolbox.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class SlidingTitleLayout extends HorizontalScrollView {
    int itemLayoutId;
    int itemSpacing;
    int edgeMargin;
    /**
     * Text colors for the selected title and for all others; updateSelection blends between the
     * two while a page is being dragged.
     */
    int selectedColor;
    int unselectedColor;
    private ViewPager pager;
    private TitleProvider adapter;

    /**
     * Last arguments given to applyPagerTransform, kept so onLayout can apply them again.
     */
    private float slideOffset;
    private float scaleAmount;
    private float slideDistance;

    /**
     * Last position and offset given to updateSelection, replayed by onLayout once the titles'
     * left edges are known.
     */
    private float currentOffset;
    private int currentPosition;

    private final LinearLayout container;
    private final FloatEvaluator evaluator = new FloatEvaluator();
    /**
     * Holds TextViews taken out by setElements, keyed by TextView.class, so the next rebuild can
     * reuse them instead of inflating new ones.
     */
    private final ObjectPool<Class> viewPool = new ObjectPool<>(1, 10);
    /**
     * Mirrors the container's children in the same order; updateSelection walks it by index to set
     * colors.
     */
    private final List<TextView> titleViews = new ArrayList<>();

    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Last state reported by the pager, read by onPageSelected.
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabStripChildCount = container.getChildCount();
            // The pager can report positions the strip has no title for, for example before
            // setElements has run.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }
            updateSelection(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // While scrolling, the selection is updated from the scroll callback instead
                updateSelection(position, 0);
            }
        }
    };

    final View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finds the index of the tapped title and only asks the pager to switch when that page
            // is not already current.
            for (int i = 0, count = container.getChildCount(); i < count; i++) {
                if (v == container.getChildAt(i) && pager.getCurrentItem() != i) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
    };

    public SlidingTitleLayout(Context context) {
        this(context, null);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTitleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemLayoutId = R.layout.sliding_title;
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space_more);
        edgeMargin = getResources().getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside);
        selectedColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black);
        unselectedColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray_light);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the container to the strip's width when the titles are narrower
        // than the screen.
        setFillViewport(true);

        container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // Forced left-to-right so a title's left edge grows with its index, which the scroll math
        // in updateSelection relies on.
        container.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setPager(ViewPager pager) {
        // Detaches from the previous pager so its scrolling no longer drives this strip.
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageChangeListener);
        }
        pager.addOnPageChangeListener(pageChangeListener);
        this.pager = pager;
    }

    public void setElements(TitleProvider adapter) {
        // Every current title goes back into the pool before the container is emptied.
        for (int i = 0, count = container.getChildCount(); i < count; i ++) {
            View child = container.getChildAt(i);
            viewPool.put(TextView.class, child);
        }
        container.removeAllViews();
        titleViews.clear();
        int currentItem = pager.getCurrentItem();
        int length = adapter.getCount();
        TextView titleView;
        for (int i = 0; i < length; i ++) {
            titleView = viewPool.get(TextView.class, TextView.class);
            // Reused views already carry the click listener; only newly inflated ones need it.
            if (titleView == null) {
                titleView = (TextView) LayoutInflater.from(getContext()).inflate(itemLayoutId, container, false);
                titleView.setOnClickListener(titleClickListener);
            }
            CharSequence title = adapter.getTitle(i);
            MarginLayoutParams params = (MarginLayoutParams) titleView.getLayoutParams();
            // A full-width title is as wide as the screen minus edgeMargin; all others size to
            // their text.
            params.width = adapter.isFullWidth(i) ? ScreenUtil.getScreenWidth() - edgeMargin : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.leftMargin = i == 0? edgeMargin: 0;
            // edgeMargin goes before the first title only; itemSpacing follows every title except
            // an empty one or the last.
            params.rightMargin = TextUtils.isEmpty(title) || i == length - 1 ? 0 : itemSpacing;
            titleView.setText(title);
            titleView.setTextColor(i == currentItem ? selectedColor : unselectedColor);
            container.addView(titleView);
            titleViews.add(titleView);
        }
        this.adapter = adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pager != null) {
            updateSelection(pager.getCurrentItem(), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Child positions are only valid after layout, so the stored scroll position and transform
        // are applied again here.
        updateSelection(currentPosition, currentOffset);
        applyPagerTransform(slideOffset, scaleAmount, slideDistance);
    }

    private void updateSelection(int position, float positionOffset) {
        currentPosition = position;
        currentOffset = positionOffset;

        final int tabStripChildCount = container.getChildCount();
        // Also keeps adapter.getEdgeInset from being reached before setElements has filled the
        // strip.
        if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
            return;
        }

        View selectedTitle = container.getChildAt(position);
        // Scroll so the selected title's left edge sits edgeMargin plus the edge inset from the
        // strip's left; a title at left 300 with edgeMargin 16 and inset 8 gives scrollX 276.
        int extraOffset = selectedTitle.getLeft() - edgeMargin - adapter.getEdgeInset();
        int targetOffset = extraOffset;

        int nextPosition = position + 1;
        if (nextPosition < tabStripChildCount) {
            View nextTitle = container.getChildAt(nextPosition);

            int nextExtraOffset = nextTitle.getLeft() - edgeMargin - adapter.getEdgeInset();
            // Interpolates toward the next title as the page moves: with 276 and 476 at offset
            // 0.25, the strip scrolls to 326.
            targetOffset = evaluator.evaluate(positionOffset, extraOffset, nextExtraOffset).intValue();
        }
        scrollTo(targetOffset, 0);

        for (int i = 0, size = titleViews.size(); i < size; i++) {
            TextView titleView = titleViews.get(i);
            // Highlighted titles keep the unselected color whatever the position.
            if (adapter != null && adapter.isHighlighted(i)) {
                titleView.setTextColor(unselectedColor);
                continue;
            }
            if (i == position) {
                // positionOffset is the blend ratio, with the color order swapped for the next
                // title, so the two titles trade colors as the page moves.
                titleView.setTextColor(ScreenUtil.blendColors(selectedColor, unselectedColor, positionOffset));
            } else if (i == position + 1) {
                titleView.setTextColor(ScreenUtil.blendColors(unselectedColor, selectedColor, positionOffset));
            } else {
                titleView.setTextColor(unselectedColor);
            }
        }
    }

    public final void applyPagerTransform(float positionOffset, float scaleAmount, float slideDistance) {
        slideOffset = positionOffset;
        this.scaleAmount = scaleAmount;
        this.slideDistance = slideDistance;

        float scale = positionOffset;
        int visibility;
        // For offsets in [-1, 0] the strip keeps full size and moves by -offset times its width,
        // so -0.5 moves it right by half its width.
        if (-1.0f <= positionOffset && positionOffset <= .0f) {
            setScaleX(1.0f);
            setScaleY(1.0f);
            setTranslationX(-scale * getWidth());
            visibility = View.VISIBLE;
        } else if (.0f < positionOffset && positionOffset <= 1.0f) {
            // For offsets in (0, 1] the scale runs from 1 toward scaleAmount around the left edge;
            // offset 0.5 with scaleAmount 0.8 gives 0.9, and the strip hides at exactly 1.
            float scaleFactor = evaluator.evaluate(scale, 1.0f, scaleAmount);
            setPivotX(.0f);
            setScaleX(scaleFactor);
            setScaleY(scaleFactor);
            setTranslationX(positionOffset * slideDistance);
            visibility = positionOffset == 1.0f ? View.INVISIBLE : View.VISIBLE;
        } else {
            // Offsets outside [-1, 1] leave scale, translation and visibility unchanged.
            return;
        }
        setVisibility(visibility);
    }

}
