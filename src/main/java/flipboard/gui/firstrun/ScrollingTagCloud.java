/*
 * Shows an endlessly scrolling cloud of topic labels. On the first global layout, it fills the
 * layout with rows of five labels until it reaches twice the height measured in onMeasure, cycling
 * through a six-row pattern. It then animates its own y from its top up by exactly six row
 * heights, looping forever. Because the rows repeat every six, each restart of the loop looks
 * continuous. The animator is cancelled on detach.
 */
package flipboard.gui.firstrun;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class ScrollingTagCloud extends LinearLayout {

    /**
     * Height offered by the parent, recorded in onMeasure and read once when the cloud is filled.
     */
    public int viewHeight;
    int rowHeight;
    int scrollRange;
    boolean populated = false;
    ObjectAnimator animator;
    String[] topics;

    public ScrollingTagCloud(Context context) {
        super(context);
        buildCloud(context);
    }

    public ScrollingTagCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildCloud(context);
    }


    public ScrollingTagCloud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildCloud(context);
    }

    private void buildCloud(Context context) {
        // The comma-separated list needs at least 30 entries, because row i of the pattern reads
        // entries 5i to 5i+4.
        topics = context.getString(R.string.topics_cloud_list).split(",");
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the rows are built only once, even though adding them triggers
                // more layouts.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final ScrollingTagCloud viewTagCloud = ScrollingTagCloud.this;
                final int numRows = 6;
                final int itemsPerRow = 5;
                final int height = viewTagCloud.viewHeight * 2;
                int filledHeight = 0;
                int rowIndex = 0;
                // Fill twice the visible height with rows so the scroll can loop seamlessly
                while (filledHeight < height) {
                    for (int i = 0; i < numRows; i++) {
                        LinearLayout rowLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.topic_cloud_list_row, null);
                        rowIndex = i;
                        for (int j = 0; j < itemsPerRow; j++) {
                            FLTextView textView = (FLTextView) LayoutInflater
                                    .from(getContext()).inflate(R.layout.topic_cloud_item, rowLayout, false);
                            rowLayout.addView(textView);
                            textView.setText(viewTagCloud.topics[itemsPerRow * (rowIndex % numRows) + j]);
                        }
                        // Only the first row is measured, and its height is used for every row.
                        if (!viewTagCloud.populated) {
                            viewTagCloud.populated = true;
                            rowLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            viewTagCloud.rowHeight = rowLayout.getMeasuredHeight();
                        }
                        addView(rowLayout);
                        filledHeight += viewTagCloud.rowHeight;
                        if (filledHeight >= height) {
                            break;
                        }
                    }
                }

                final int step = viewTagCloud.rowHeight;
                // One full six-row cycle, so jumping back to the top at each repeat shows the same
                // labels.
                viewTagCloud.scrollRange = step * numRows;
                float endY = -1 * viewTagCloud.scrollRange;

                viewTagCloud.animator = ObjectAnimator.ofFloat(ScrollingTagCloud.this, "y", new float[]{getTop(), endY});
                viewTagCloud.animator.setInterpolator(new LinearInterpolator());
                viewTagCloud.animator.setRepeatCount(ValueAnimator.INFINITE);
                viewTagCloud.animator.setDuration(15000);
                viewTagCloud.animator.setStartDelay(500);
                // setFrameDelay is static, so this setting applies to every ValueAnimator in the
                // process.
                ValueAnimator.setFrameDelay(0);
                viewTagCloud.animator.start();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Zero specs mean UNSPECIFIED, so the layout can grow taller than its parent and hold all
        // the rows the animation scrolls through.
        super.onMeasure(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animation repeats infinitely, so it has to be stopped here or it keeps running after
        // the view is gone.
        if (animator != null) {
            animator.cancel();
        }
    }

}
