/*
 * Measures to a fixed triangle size plus padding once setArrowSize has been given positive values.
 * It draws into whatever content area it gets, so the shape stretches when the layout imposes
 * another size. The path object is reused across draws.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled isosceles triangle pointing up: its base runs along the bottom of the content area
 * and its tip is at the top centre. Callers rotate the view for other directions.
 */
public class TriangleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int baseWidth;
    private int triangleHeight;

    public TriangleView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setArrowColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * The size the view asks for in measuring, in pixels, without padding. Until it is set the
     * view takes the size its layout gives it.
     */
    public void setArrowSize(int baseWidth, int height) {
        this.baseWidth = baseWidth;
        this.triangleHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A width or height of zero or less falls back to the default View measuring.
        if (baseWidth <= 0 || triangleHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize follows the parent's limits. For example, a baseWidth of 20 with 4 pixels of
        // padding on each side asks for 28; an EXACTLY 40 spec gives 40 and an AT_MOST 24 spec
        // gives 24.
        setMeasuredDimension(
                resolveSize(baseWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(triangleHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        // Padding larger than the view leaves no area, so nothing is drawn.
        if (right <= left || bottom <= top) {
            return;
        }
        path.reset();
        path.moveTo(left, bottom);
        path.lineTo((left + right) / 2f, top);
        path.lineTo(right, bottom);
        path.close();
        canvas.drawPath(path, paint);
    }
}
