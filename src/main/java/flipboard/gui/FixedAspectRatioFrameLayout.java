/*
 * A FrameLayout that sizes itself to a width-to-height ratio, optionally capped by a maximum width
 * and height read from attributes. onMeasure clamps the offered sizes to the caps and derives a
 * missing dimension from the other, or shrinks whichever side breaks the ratio. It then measures
 * its children with the result as exact specs.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.app.AppAttrs;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    /**
     * Width divided by height, so 1 gives a square; it is read as a fraction from attribute index
     * 2.
     */
    public float aspectRatio = 1.0f;
    /**
     * A value of -1 means this side has no cap.
     */
    int maxHeight = -1;
    int maxWidth = -1;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        readAttributes(attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.FixedAspectRatioFrameLayout);
        // getFraction with a base and pbase of 1 returns the fraction as written, and 1.0 when the
        // attribute is unset.
        aspectRatio = a.getFraction(2, 1, 1, 1.0f);
        maxHeight = a.getDimensionPixelSize(0, -1);
        maxWidth = a.getDimensionPixelSize(1, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // A cap also applies in UNSPECIFIED mode, where the spec size sets no limit.
        if (maxWidth >= 0 && (width > maxWidth || View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED)) {
            width = maxWidth;
        }
        if (maxHeight >= 0 && (height > maxHeight || View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)) {
            height = maxHeight;
        }

        // When only one side is known, the other is derived: width 0 with height 200 at ratio 1.5
        // gives width 300; if both sides are 0 or less they stay as they are.
        if (width <= 0) {
            if (height > 0) {
                width = (int) (aspectRatio * height);
            }
        } else {
            if (height <= 0) {
                height = (int) (width / aspectRatio);
            } else {
                // With width 300, height 300 and ratio 1.5, the ratio exceeds 1.0, so height
                // becomes 200; with width 600, height 200 and ratio 1.5, the ratio is below 3, so
                // width becomes 300.
                if (aspectRatio > (float) width / height) {
                    // too tall
                    height = (int) (width / aspectRatio);
                } else if (aspectRatio < (float) width / height) {
                    // too wide
                    width = (int) (aspectRatio * height);
                }
            }
        }

        // Both results are passed as EXACTLY, so the final size is these numbers whatever mode the
        // parent gave.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /**
     * Skips the layout request when the ratio has not changed.
     */
    public void setAspectRatio(float ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }
}
