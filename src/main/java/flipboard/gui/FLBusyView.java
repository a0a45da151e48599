/*
 * A ProgressBar whose three-argument constructor installs a pie-style drawable and sets max to
 * 100. setProgressPercent maps a 0 to 1 fraction onto that range. The drawable reads the level the
 * ProgressBar gives it and draws an outlined circle with a filled wedge that grows clockwise from
 * the top.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import flipboard.app.R;
import flipboard.toolbox.activation.Activatable;

/**
 * Customized progress bar view.
 *
 */
public class FLBusyView extends ProgressBar implements Activatable {
    public FLBusyView(Context context) {
        this(context, null);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLBusyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setProgressDrawable(new DeterminateDrawable());
        setMax(100);
    }

    @Override
    public final boolean setActive(boolean activate) {
        return activate;
    }

    /**
     * Sets the progress bar to show the given percent of completion.
     *
     * @param percent value between 0.0(start) and 1.0(finish)
     */
    public void setProgressPercent(float percent) {
        // The value is truncated, e.g. 0.427 * 100 gives 42; invalidation happens only when the
        // integer progress actually changes.
        int progress = (int) (getMax() * percent);
        if (progress != getProgress()) {
            setProgress(progress);
            invalidate();
        }
    }

    final class DeterminateDrawable extends ShapeDrawable {
        private Paint strokePaint;
        private Paint fillPaint;
        private RectF bounds;
        private float fraction;

        public DeterminateDrawable() {
            int color = ContextCompat.getColor(getContext(), R.color.determinate_busy_view_color);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(4.0f);
            strokePaint.setStyle(Paint.Style.STROKE);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            bounds = new RectF();
            // Gives a random minimum wedge of 3% to 12%, so some fill shows even at zero progress.
            fraction = (float) (0.03 + Math.random() * 0.09);
        }

        @Override
        public final void draw(Canvas canvas) {
            Rect clip = canvas.getClipBounds();
            // The circle fits the smaller clip dimension, inset by 4 px, and is centred on both
            // axes.
            float size = Math.min(clip.width(), clip.height()) - 4.0f;
            bounds.top = clip.height() / 2.0f - size / 2.0f;
            bounds.left = clip.width() / 2.0f - size / 2.0f;
            bounds.bottom = bounds.top + size;
            bounds.right = bounds.left + size;
            canvas.drawOval(bounds, strokePaint);
            int level = getLevel();
            // Level runs from 0 to 10000 and scales only the part above the minimum wedge, e.g.
            // fraction 0.1 at level 5000 gives 0.1 + 0.5 * 0.9 = 0.55, a sweep of 198 degrees from
            // -90 (top).
            float sweep = fraction + level / 10000.0f * (1.0f - fraction);
            canvas.drawArc(bounds, -90.0f, 360.0f * sweep, true, fillPaint);
        }
    }
}
