/*
 * Lays out a header row: a title, either text or an image, followed by a drop arrow. The text
 * title is shrunk when it does not fit. onMeasure measures the arrow first and gives the title
 * whatever width is left. onLayout centers each child vertically and puts the arrow after the
 * title, or at the left padding when the layout is mirrored. The three children are looked up in
 * onFinishInflate, so the view has to come from a layout holding those IDs before it is measured.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.util.FlipboardUtils;

/**
 * Like Linearlayout, but if the title view doesn't fit, scale down and truncate text until it does.
 */
public class SectionTitleView extends ViewGroup {
    private View titleView;
    private View titleImageView;
    private View dropArrowView;
    /**
     * Used as the smallest text size, in pixels, that the title may be shrunk to.
     */
    private final int minTitleHeight = getResources().getDimensionPixelSize(R.dimen.header_title_minimum);

    public SectionTitleView(Context context) {
        this(context, null);
    }

    public SectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Measure and layout dereference these three views without null checks, so each ID has to
        // be present in the inflated layout.
        titleView = findViewById(R.id.header_title);
        titleImageView = findViewById(R.id.header_title_image);
        dropArrowView = findViewById(R.id.header_drop_arrow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxTrueWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxTrueHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int maxHeight = maxTrueHeight - getPaddingBottom() - getPaddingTop();
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Children always get an AT_MOST spec for the padded height, whatever the parent's height
        // mode; a negative height is clamped to 0.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxHeight), MeasureSpec.AT_MOST);
        if (dropArrowView.getVisibility() != GONE) {
            dropArrowView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // The starting width is the horizontal padding plus the arrow, and remainingWidth is what
        // is left over for the title.
        int neededWidth = getPaddingLeft() + getPaddingRight() + dropArrowView.getMeasuredWidth();
        int neededHeight = dropArrowView.getMeasuredHeight();
        int remainingWidth = maxTrueWidth - neededWidth;
        if (titleView.getVisibility() == VISIBLE) {
            // Measuring with UNSPECIFIED width first gives the title's natural single-pass width,
            // which is then compared with the room left.
            titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            if (titleView.getMeasuredWidth() > remainingWidth) {
                FLTextView2 title = (FLTextView2) titleView;
                // Shrink the text in proportion to the overflow, but not below the minimum size
                int textSize = Math.max(
                        (int) ((double) title.getTextSize() * remainingWidth / titleView.getMeasuredWidth()),
                        minTitleHeight);
                title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, textSize);
                // Measuring again with AT_MOST remainingWidth caps a title that is still too wide
                // at the minimum size.
                titleView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
            }
            neededWidth += titleView.getMeasuredWidth();
        } else {
            // An image title only gets the width left after padding and the arrow.
            titleImageView.measure(MeasureSpec.makeMeasureSpec(maxTrueWidth - neededWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
            neededWidth += titleImageView.getMeasuredWidth();
        }

        // EXACTLY specs win over content size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            neededWidth = maxTrueWidth;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            neededHeight = maxTrueHeight;
        }
        setMeasuredDimension(neededWidth, neededHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftOffset = getPaddingLeft();
        int rightOffset = right - left - getPaddingRight();
        int height = bottom - top;
        if (titleView.getVisibility() == VISIBLE) {
            // Each child is centered in the full height: a 56px row with a 40px child gives a top
            // of 8.
            int yOffset = (height - titleView.getMeasuredHeight()) / 2;
            // When mirrored the title hugs the inner right edge and leftOffset is not advanced, so
            // the arrow below lands at the left padding.
            if (FlipboardUtils.shouldMirrorLayout()) {
                titleView.layout(
                        rightOffset - titleView.getMeasuredWidth(), yOffset, rightOffset, yOffset + titleView.getMeasuredHeight());
            } else {
                titleView.layout(
                        leftOffset, yOffset, leftOffset + titleView.getMeasuredWidth(), yOffset + titleView.getMeasuredHeight());
                leftOffset += titleView.getMeasuredWidth();
            }
        } else {
            int yOffset = (height - titleImageView.getMeasuredHeight()) / 2;
            if (FlipboardUtils.shouldMirrorLayout()) {
                titleImageView.layout(rightOffset - titleImageView.getMeasuredWidth(), yOffset, rightOffset, yOffset + titleImageView.getMeasuredHeight());
            } else {
                titleImageView.layout(leftOffset, yOffset, leftOffset + titleImageView.getMeasuredWidth(), yOffset + titleImageView.getMeasuredHeight());
                leftOffset += titleImageView.getMeasuredWidth();
            }
        }
        if (dropArrowView.getVisibility() != GONE) {
            int yOffset = (height - dropArrowView.getMeasuredHeight()) / 2;
            dropArrowView.layout(leftOffset, yOffset, leftOffset + dropArrowView.getMeasuredWidth(), yOffset + dropArrowView.getMeasuredHeight());
        }
    }
}
