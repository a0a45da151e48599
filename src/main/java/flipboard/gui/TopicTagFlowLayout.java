/*
 * Flows topic tag views left to right in rows, up to topicLineCount lines, and hides every tag
 * from the first one that would begin a line past the limit. setItem puts the old tag views in a
 * pool and refills the layout with reused or new views. onMeasure decides which children are
 * visible and the total height. onLayout places the visible children, stopping at the first hidden
 * one. setTopicLineNumber needs a positive count before measuring: topicLineCount starts at 0, and
 * then every child is hidden and the height is 0.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.SearchResultItem;
import flipboard.toolbox.ObjectPool;

import java.util.List;

/**
 * Lays out topic tags in rows, up to a settable number of lines.
 * The display width of each tag depends on the length of the topic name in every tag.
 * Tags that don't fit within the line limit are hidden.
 */
public final class TopicTagFlowLayout extends MarginViewGroup {

    /**
     * Gap in pixels between tags in a row and between rows.
     */
    private int itemSpacing;
    private int topicLineCount;
    private View.OnClickListener topicClickListener;
    private final ObjectPool<Class> topicViewPool = new ObjectPool<Class>(1, 51);

    public TopicTagFlowLayout(Context context) {
        super(context);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.search_list_horiz_padding);
        int defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(padding, defaultPadding, padding, defaultPadding);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int line = 1;
        int width = 0;
        int height = 0;
        int viewCount = getChildCount();
        for (int j = 0; j < viewCount; j++) {
            View child = getChildAt(j);
            // After one child passes the limit, line stays past it, so every later child is hidden
            // too; this is why onLayout can stop at the first GONE child.
            if (line > topicLineCount) {
                //child is beyond the line limit, so just hide it.
                child.setVisibility(View.GONE);
            } else {
                //reset visibility
                child.setVisibility(View.VISIBLE);
                measureChildNoPadding(child, widthMeasureSpec, heightMeasureSpec);
                width += getOuterWidth(child);
                // Height is started only by the first child, so an empty layout measures 0 tall.
                if (j == 0) {
                    //height of the first line plus spacing above and below
                    height += getOuterHeight(child) + (itemSpacing * 2);
                }
                // The running width already includes this child. E.g. inner width 300 with 120 px
                // tags and 10 px spacing: 120 fits, 130 + 120 = 250 fits, and 260 + 120 = 380
                // moves the third tag to a new row with width 120.
                if (width > parentWidth - getPaddingLeft() - getPaddingRight()) {
                    width = getOuterWidth(child);
                    height += getOuterHeight(child) + itemSpacing;
                    line++;
                    if (line > topicLineCount) {
                        //it exceeds the line limit, so this child's line is dropped and the child hidden.
                        height -= getOuterHeight(child) + itemSpacing;
                        child.setVisibility(View.GONE);
                    }
                }
                // The spacing after each child counts toward the next child's fit test.
                width += itemSpacing;
            }
        }
        // Width is always the parent's spec size, whatever the measure mode.
        setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childLeft = getPaddingLeft();
        final int childRight = r - l - getPaddingRight();
        int childTop = getPaddingTop();
        int viewCount = getChildCount();
        int lineX = childLeft;
        int nextY = childTop;
        int i = 0;
        while (i < viewCount) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.GONE) {
                break;
            }
            // Same wrap rule as onMeasure, tested against the right edge inside the padding, so
            // rows break at the same children when the laid-out width equals the measured width.
            if (getOuterWidth(childView) + lineX > childRight) {
                nextY += itemSpacing + getOuterHeight(childView);
                lineX = childLeft;
            }

            int endY = getOuterHeight(childView) + nextY;
            // lineX moves on by the value layoutLeftToRight returns, plus itemSpacing.
            lineX += layoutLeftToRight(childView, lineX, nextY, endY, Gravity.CENTER_VERTICAL) + itemSpacing;
            i++;
        }
    }

    /**
     * Every current child goes into the pool before removeAllViews, so the loop below reuses them
     * before creating new ones.
     */
    public final void setItem(List<SearchResultItem> topics) {
        int count = getChildCount();
        for (int j = 0; j < count; j++) {
            View view = getChildAt(j);
            topicViewPool.put(TopicTagView.class, view);
        }
        removeAllViews();
        if (topics != null) {
            for (int i = 0; i < topics.size(); i++) {

                final SearchResultItem topic = topics.get(i);
                TopicTagView viewFromPool = topicViewPool.get(TopicTagView.class, TopicTagView.class);
                // Only new views get layout params and the click listener here. Pooled views keep
                // what they were given when created, so a listener set later reaches only newly
                // created views.
                if (viewFromPool == null) {
                    viewFromPool = new TopicTagView(getContext());
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.topic_tag_height));
                    viewFromPool.setLayoutParams(layoutParams);
                    viewFromPool.setOnClickListener(topicClickListener);
                }
                viewFromPool.setTopicText(topic.topic);
                // The view's tag holds its topic, so a click listener can read it from the view.
                viewFromPool.setTag(topic);
                addView(viewFromPool);
            }
        }
    }

    public final void setTopicLineNumber(int line) {
        topicLineCount = line;
    }

    public final void setTopicClickListener(View.OnClickListener listener) {
        topicClickListener = listener;
    }
}
