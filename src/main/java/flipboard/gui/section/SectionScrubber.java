/*
 * Draws a horizontal page scrubber: an audio button at the left edge, a centred group of left
 * label, seek bar and right label, a busy spinner after that group, and a compose button at the
 * right edge. The seek bar runs from 0 to 10000. setPosition and onProgressChanged convert between
 * that progress and a page index using numberOfPages. User drags reach the PositionListener only
 * when the rounded page changes. drawForPage reuses the same children to paint the bar for any
 * page onto a canvas, briefly moving the seek bar and then putting it back.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.util.FlipboardUtils;

/**
 * Composite view for controlling scroll position and compose button.
 */
public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private SeekBar seekBar;
    private FLBusyView spinner;
    private View composeButton;
    private View audioButton;
    /**
     * Current page index, zero based; the seek bar's progress is derived from it.
     */
    private int position;
    private PositionListener listener;
    /**
     * Tallest of the spinner, compose button, audio button, right label and seek bar from the last
     * onMeasure; read through getMeasuredChildHeight.
     */
    private int maxChildHeight;
    /**
     * Page count used until setNumberOfPages changes it. It sets both the seek bar's desired width
     * and the scale between progress and page.
     */
    int numberOfPages = 5;

    public SectionScrubber(Context context) {
        super(context);
        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.section_scrubber, this);
        leftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
        rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
        seekBar = (SeekBar) findViewById(R.id.section_scrubber);
        seekBar.setOnSeekBarChangeListener(this);
        // A large max gives fine steps between pages; with 5 pages, page 2 maps to 5000.
        seekBar.setMax(10000);
        spinner = (FLBusyView) findViewById(R.id.section_scrubber_spinner);
        composeButton = findViewById(R.id.section_scrubber_compose);
        audioButton = findViewById(R.id.section_scrubber_audio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        maxChildHeight = 0;
        final int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Both labels are measured only when the left one is shown, so the right label's own
        // visibility does not decide whether it is measured.
        if (leftLabel.getVisibility() != GONE) {
            leftLabel.measure(unspecifiedSpec, unspecifiedSpec);
            rightLabel.measure(unspecifiedSpec, unspecifiedSpec);
        }

        if (composeButton.getVisibility() != GONE) {
            composeButton.measure(unspecifiedSpec, unspecifiedSpec);
        }

        // The spinner is a square whose side equals the compose button's measured height.
        int spinnerSizeSpec = MeasureSpec.makeMeasureSpec(composeButton.getMeasuredHeight(), MeasureSpec.EXACTLY);
        spinner.measure(spinnerSizeSpec, spinnerSizeSpec);
        int totalRightWidth = spinner.getMeasuredWidth() + composeButton.getMeasuredWidth();

        audioButton.measure(unspecifiedSpec, unspecifiedSpec);

        // The left label is left out of this height, which is the value getMeasuredChildHeight
        // reports.
        maxChildHeight = Math.max(spinner.getMeasuredHeight(), composeButton.getMeasuredHeight());
        maxChildHeight = Math.max(maxChildHeight, audioButton.getMeasuredHeight());
        maxChildHeight = Math.max(maxChildHeight, rightLabel.getMeasuredHeight());
        
        // Measurement reserves the right cluster plus two item spaces on each side. Example: width
        // 1080, labels 100 each, spinner and compose 48 each, item space 8 and mini space 4 give
        // 1080 - 200 - 2 x 112 - 4 = 652 available for the seek bar.
        int totalLeftWidth = totalRightWidth + (getResources().getDimensionPixelSize(R.dimen.item_space) * 2);
        int totalLabelWidth = leftLabel.getMeasuredWidth() + rightLabel.getMeasuredWidth();
        int miniSpaceWidth = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        int availableWidth = width - totalLabelWidth - (totalLeftWidth * 2) - miniSpaceWidth;

        // The seek bar's layout height is used as an exact pixel size, so the layout must give it
        // a fixed height.
        int seekbarHeight = seekBar.getLayoutParams().height;
        maxChildHeight = Math.max(maxChildHeight, seekbarHeight);

        Drawable scrubGrayDot = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null);
        // The seek bar asks for one dot width per page, capped by the available width; 5 pages of
        // 20-pixel dots ask for 100.
        int desiredWidth = numberOfPages * scrubGrayDot.getMinimumWidth();

        int sizeToUse = Math.min(desiredWidth, availableWidth);
        seekBar.measure(
                MeasureSpec.makeMeasureSpec(sizeToUse, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(seekbarHeight, MeasureSpec.EXACTLY));
        // The view's own height is the tallest measured height among all children, which can
        // differ from maxChildHeight.
        int totalHeight = computeMaxChildHeight();
        setMeasuredDimension(width, totalHeight);
    }

    /**
     * Scans every child regardless of visibility and uses whatever measured height each one last
     * recorded.
     */
    private int computeMaxChildHeight() {
        int maxHeight = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getMeasuredHeight() > maxHeight) {
                maxHeight = child.getMeasuredHeight();
            }
        }
        return maxHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right in this view's own coordinates and aligned vertically
        // by computeVerticalBounds against the tallest child.
        int totalHeight = b - t;

        int compTop;
        int compBottom;
        int viewLeft;
        int viewTop;
        int viewRight;
        int viewBottom;
        int[] computedPoints;
        int totalHeightToUse = computeMaxChildHeight();

        int totalRightWidth = spinner.getMeasuredWidth() + composeButton.getMeasuredWidth();
        // For centring, layout reserves the spinner plus compose width on each side.
        int totalLeftWidth = totalRightWidth;
        
        int leftOffset = 0;
        int seekbarLeftOffset = leftOffset + totalLeftWidth;

        // layout audio button
        computedPoints = computeVerticalBounds(audioButton, totalHeightToUse, totalHeight);
        compTop = computedPoints[0];
        compBottom = computedPoints[1];
        viewLeft = leftOffset;
        viewTop = compTop;
        viewRight = viewLeft + audioButton.getMeasuredWidth();
        viewBottom = compBottom;
        audioButton.layout(viewLeft, viewTop, viewRight, viewBottom);

        // layout seekbar and related views
        int seekbarWidth = seekBar.getMeasuredWidth() + leftLabel.getMeasuredWidth() + rightLabel.getMeasuredWidth() + (getResources().getDimensionPixelSize(R.dimen.item_space) * 2);
        // Centres the label, seek bar and label group between the two reserved side widths.
        // Example: width 1080, side width 96, seek bar 100, labels 100 each and item space 8 give
        // a group of 316 and a start of 96 + (1080 - 192 - 316) / 2 = 382. The seek bar then sits
        // at 490 to 590 and the right label at 598 to 698.
        seekbarLeftOffset = seekbarLeftOffset + (((r - l - (totalLeftWidth * 2) - seekbarWidth) / 2));
        int seekbarRightOffset = seekbarLeftOffset;
        if (leftLabel.getVisibility() != GONE) {
            computedPoints = computeVerticalBounds(leftLabel, totalHeightToUse, totalHeight);
            compTop = computedPoints[0];
            compBottom = computedPoints[1];
            viewLeft = seekbarLeftOffset;
            viewTop = compTop;
            viewRight = viewLeft + leftLabel.getMeasuredWidth();
            viewBottom = compBottom;
            leftLabel.layout(viewLeft, viewTop, viewRight, viewBottom);
        }
        // The offset advances by each label's measured width even when that label is hidden.
        seekbarRightOffset += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);

        computedPoints = computeVerticalBounds(seekBar, totalHeightToUse, totalHeight);
        compTop = computedPoints[0];
        compBottom = computedPoints[1];
        viewLeft = seekbarRightOffset;
        viewTop = compTop;
        viewRight = viewLeft + seekBar.getMeasuredWidth();
        viewBottom = compBottom;
        seekBar.layout(viewLeft, viewTop, viewRight, viewBottom);
        seekbarRightOffset += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);

        if (rightLabel.getVisibility() != GONE) {
            computedPoints = computeVerticalBounds(rightLabel, totalHeightToUse, totalHeight);
            compTop = computedPoints[0];
            compBottom = computedPoints[1];
            viewLeft = seekbarRightOffset;
            viewTop = compTop;
            viewRight = viewLeft + rightLabel.getMeasuredWidth();
            viewBottom = compBottom;
            rightLabel.layout(viewLeft, viewTop, viewRight, viewBottom);
        }
        seekbarRightOffset += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        // layout spinner & compose button
        computedPoints = computeVerticalBounds(spinner, totalHeightToUse, totalHeight);
        compTop = computedPoints[0];
        compBottom = computedPoints[1];
        viewLeft = seekbarRightOffset;
        viewTop = compTop;
        viewRight = viewLeft + spinner.getMeasuredWidth();
        viewBottom = compBottom;
        // The spinner follows the right label after the mini space, at 702 in the example above.
        // It is laid out even when invisible, so showing it never shifts other children.
        spinner.layout(viewLeft, viewTop, viewRight, viewBottom);

        if (composeButton.getVisibility() != GONE) {
            computedPoints = computeVerticalBounds(composeButton, totalHeightToUse, totalHeight);
            compTop = computedPoints[0];
            compBottom = computedPoints[1];
            // Compose button is right-aligned to the view's right edge rather than following the spinner.
            viewLeft = (r - l) - composeButton.getMeasuredWidth();
            viewTop = compTop;
            viewRight = r - l;
            viewBottom = compBottom;
            composeButton.layout(viewLeft, viewTop, viewRight, viewBottom);
        }
    }

    /**
     * Returns the top and bottom for v, centred in a band of maxHeight at the bottom of the view;
     * the second value is the bottom edge. Example: view 60 high, band 48, child 24 give a bottom
     * of 60 - 12 = 48 and a top of 24.
     */
    private static int[] computeVerticalBounds(View v, int maxHeight, int totalHeight) {
        int midPoint = totalHeight - ((maxHeight - v.getMeasuredHeight()) / 2);
        return new int[]{midPoint - v.getMeasuredHeight(), midPoint};
    }

    /**
     * Returning false tells the framework to draw whatever lies behind this view's transparent
     * areas.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * Acts only on a real change. The seek bar is re-laid out because its desired width depends on
     * the page count, and the current page is reapplied so its progress uses the new scale.
     */
    public void setNumberOfPages(int pageCount) {
        FlipboardUtils.checkUiThread("SectionScrubber:setNumberOfPages");
        if (pageCount != numberOfPages) {
            this.numberOfPages = pageCount;
            seekBar.requestLayout();
            setPosition(position);
        }
    }

    /**
     * Maps the page to progress as pos / (pages - 1) x max, rounded; page 3 of 5 gives 7500. It
     * needs more than one page, since a single page makes the float divisor zero. The page is
     * stored after the progress is set.
     */
    public void setPosition(int pos) {
        FlipboardUtils.checkUiThread("SectionScrubber:setPosition");
        float fraction = 1f * pos / (numberOfPages - 1);
        fraction *= seekBar.getMax();
        int progress = Math.round(fraction);
        seekBar.setProgress(progress);
        position = pos;
    }

    /**
     * A hidden spinner is INVISIBLE rather than GONE, so it keeps its laid-out slot.
     */
    public void setLoading(boolean loading) {
        FlipboardUtils.checkUiThread("SectionScrubber:setLoading");
        if (loading) {
            spinner.setVisibility(VISIBLE);
        } else {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    public void setLeftLabelClick(OnClickListener clickListener) {
        leftLabel.setOnClickListener(clickListener);
    }

    public void setRightLabelClick(OnClickListener clickListener) {
        rightLabel.setOnClickListener(clickListener);
    }

    /**
     * Paints the children onto c at their laid-out positions, translating the canvas for each one.
     * The spinner is not painted, and the audio button only when fully visible. The seek bar is
     * drawn at pageNumber, then position and progress return to the previous page, so the live
     * view ends unchanged. Must run on the UI thread after layout.
     */
    public final void drawForPage(Canvas c, int pageNumber) {
        FlipboardUtils.checkUiThread("SectionScrubber:drawForPage");
        if (audioButton.getVisibility() == VISIBLE) {
            c.save();
            c.translate(audioButton.getLeft(), audioButton.getTop());
            audioButton.draw(c);
            c.restore();
        }

        if (leftLabel.getVisibility() != GONE) {
            c.save();
            c.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(c);
            c.restore();
        }

        if (rightLabel.getVisibility() != GONE) {
            c.save();
            c.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(c);
            c.restore();
        }

        if (composeButton.getVisibility() != GONE) {
            c.save();
            c.translate(composeButton.getLeft(), composeButton.getTop());
            composeButton.draw(c);
            c.restore();
        }

        int previousPosition = position;

        setPosition(pageNumber);

        c.save();
        c.translate(seekBar.getLeft(), seekBar.getTop());
        seekBar.draw(c);
        setPosition(previousPosition);
        c.restore();
    }

    /**
     * Progress changes made in code, such as from setPosition, are ignored. A drag maps progress
     * back to the nearest page: with 5 pages, 6300 x 4 / 10000 = 2.52, which rounds to 3. Position
     * updates only when a listener is set and the page differs.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            double fraction = (numberOfPages - 1) * 1d / seekBar.getMax();
            int newPosition = (int) Math.round(progress * fraction);
            if (listener != null && newPosition != position) {
                position = newPosition;
                listener.onPositionChanged(position);
            }
        }
    }

    /**
     * Returns the value from the last onMeasure, or zero before the first one.
     */
    public int getMeasuredChildHeight() {
        return maxChildHeight;
    }

    /**
     * Required by the seek bar listener interface; the start and stop of a touch need no handling
     * here.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setScrubberListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the zero-based page index chosen by dragging.
     */
    public interface PositionListener {
        void onPositionChanged(int position);
    }
}
