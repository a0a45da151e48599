/*
 * Draws one page of a flip view as two halves, each mapped in perspective and shaded as it lifts.
 * A leaf's angle is shared by two pages: setting this page's end angle also sets the next page's
 * bottom angle, so both sides of one leaf stay in step. The animator drives that end angle through
 * END_ANGLE, and each change asks the parent flip view to reorder its drawing.
 */
package flipboard.flip;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * One page of a {@link FlipView}, holding the page's content view.
 * <p>
 * A page is drawn as two halves, each on a leaf that turns around the middle of the view. The
 * leaf between this page and {@link #nextPage} has the angle {@link #topAngle}: at 0 it lies flat
 * and shows this page's turning half (bottom half when vertical, right half when horizontal), at
 * {@link FlipMath#MAX_ANGLE} it is turned over and shows the next page's other half. The leaf
 * between the previous page and this one has the angle {@link #bottomAngle}. A half is drawn only
 * while its side of the leaf faces the viewer.
 */
class PageView extends FrameLayout {

    private static final float HALF_ANGLE = FlipMath.MAX_ANGLE / 2f;
    /** Darkest shade of a half standing on its edge. */
    private static final int MAX_SHADE_ALPHA = 110;

    /**
     * Lets the animator read and set topAngle through getEndAngle and setEndAngle.
     */
    private static final Property<PageView, Float> END_ANGLE = new Property<PageView, Float>(Float.class, "endAngle") {
        @Override
        public Float get(PageView page) {
            return page.getEndAngle();
        }

        @Override
        public void set(PageView page, Float value) {
            page.setEndAngle(value);
        }
    };

    final View contentView;
    /** Turns the leaf after this page; FlipView sets its target angle, duration and delay. */
    final ObjectAnimator animator;
    /** Whether the page has been turned or animated before. */
    boolean animated;
    PageView nextPage;
    /** Angle of the leaf shared with {@link #nextPage}. */
    float topAngle;
    /** Angle of the leaf shared with the previous page. */
    float bottomAngle = FlipMath.MAX_ANGLE;

    private FlipView.Orientation orientation = FlipView.Orientation.VERTICAL;
    private final Matrix matrix = new Matrix();
    private final Paint shadePaint = new Paint();

    /**
     * @param programmatic the content view was made in code and fills the page; otherwise the
     *                     content keeps the layout params it came with
     */
    PageView(View contentView, boolean programmatic) {
        super(contentView.getContext());
        this.contentView = contentView;
        // Content made in code, or content without layout params, is sized to fill the page.
        if (programmatic || contentView.getLayoutParams() == null) {
            addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            addView(contentView);
        }
        // Because the animator targets this page through END_ANGLE, every frame goes through
        // setEndAngle.
        animator = ObjectAnimator.ofFloat(this, END_ANGLE, 0f);
        // The paint stays opaque black, and drawHalf changes only its alpha.
        shadePaint.setColor(0xff000000);
    }

    public final float getEndAngle() {
        return topAngle;
    }

    /** Turns the leaf between this page and the next one. */
    public final void setEndAngle(float angle) {
        // For example, setting 1.0 on page A makes A.topAngle and B.bottomAngle both 1.0, where B
        // is A.nextPage.
        topAngle = angle;
        invalidate();
        if (nextPage != null) {
            nextPage.bottomAngle = angle;
            nextPage.invalidate();
        }
        // Which page lies open may have changed, and it has to be drawn last.
        ViewParent parent = getParent();
        if (parent instanceof FlipView) {
            ((FlipView) parent).updateDrawingOrder();
        }
    }

    public final void setOrientation(FlipView.Orientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public final boolean isAnimating() {
        return animator.isRunning();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // At these two values both leaves lie flat away from the page, so the page is drawn whole,
        // without clipping.
        if (topAngle == 0 && bottomAngle == FlipMath.MAX_ANGLE) {
            // Lying open and flat: nothing turns.
            super.dispatchDraw(canvas);
            return;
        }
        // The turning half shows only until its leaf passes upright at HALF_ANGLE, about 1.571. At
        // a topAngle of 1.0 it is drawn lifted by 1.0, while at 2.0 it faces away and is skipped.
        if (topAngle < HALF_ANGLE) {
            drawHalf(canvas, true, topAngle);
        }
        // The other half shows while the previous leaf is past upright. A bottomAngle of 2.5 draws
        // it with a rotation of 2.5 - MAX_ANGLE, about -0.64, so it is lifted 0.64 radians from
        // flat.
        if (bottomAngle > HALF_ANGLE) {
            drawHalf(canvas, false, bottomAngle - FlipMath.MAX_ANGLE);
        }
    }

    /**
     * Draws one half of the content, lifted by {@code rotation} radians around the middle of the
     * view, in perspective: its outer edge comes closer to the viewer and nearer to the middle.
     *
     * @param turningHalf the half that turns forward (bottom or right) rather than the other one
     */
    private void drawHalf(Canvas canvas, boolean turningHalf, float rotation) {
        int width = getWidth();
        int height = getHeight();
        boolean vertical = orientation == FlipView.Orientation.VERTICAL;
        float centerX = width / 2f;
        float centerY = height / 2f;
        int save = canvas.save();
        if (rotation != 0) {
            float lift = Math.abs(rotation);
            // Distance of the eye from the page.
            float depth = Math.max(width, height) * 4f;
            // From the middle to the outer edge of the half, lying flat and after lifting.
            float reach = (vertical ? height : width) / 2f;
            // scale is 1 when the half is flat and grows toward depth / (depth - reach) as it
            // stands up, which widens the outer edge as it comes closer.
            float scale = depth / (depth - reach * (float) Math.sin(lift));
            // For a vertical page of width 600 and height 1000 at a lift of 1.0: depth is 4000,
            // reach is 500, scale is about 1.12, and along is about 302.
            float along = reach * (float) Math.cos(lift) * scale;
            // A direction of +1 puts the half below or right of the middle, and -1 puts it above
            // or left.
            float direction = turningHalf ? 1 : -1;
            float[] flat;
            float[] lifted;
            if (vertical) {
                float edge = centerY + direction * reach;
                float liftedEdge = centerY + direction * along;
                // flat holds the half's four corners lying flat, and lifted holds the same corners
                // after the lift. The corners on the middle line stay put, while the outer edge
                // moves to along from the middle and spreads around the centre by scale.
                flat = new float[]{0, centerY, width, centerY, width, edge, 0, edge};
                lifted = new float[]{0, centerY, width, centerY, centerX + centerX * scale, liftedEdge, centerX - centerX * scale, liftedEdge};
            } else {
                float edge = centerX + direction * reach;
                float liftedEdge = centerX + direction * along;
                flat = new float[]{centerX, 0, centerX, height, edge, height, edge, 0};
                lifted = new float[]{centerX, 0, centerX, height, liftedEdge, centerY + centerY * scale, liftedEdge, centerY - centerY * scale};
            }
            // setPolyToPoly returns false when no matrix maps the four flat corners onto the
            // lifted ones.
            if (!matrix.setPolyToPoly(flat, 0, lifted, 0, 4)) {
                // Standing on its edge: nothing to see.
                canvas.restoreToCount(save);
                return;
            }
            // concat adds the perspective on top of the transform the canvas already has.
            canvas.concat(matrix);
        }
        // The clip is set after the matrix, so it is in the content's flat coordinates and lifts
        // with the half.
        if (vertical) {
            if (turningHalf) {
                canvas.clipRect(0, centerY, width, height);
            } else {
                canvas.clipRect(0, 0, width, centerY);
            }
        } else {
            if (turningHalf) {
                canvas.clipRect(centerX, 0, width, height);
            } else {
                canvas.clipRect(0, 0, centerX, height);
            }
        }
        // The children draw once for each visible half, each time clipped to that half.
        super.dispatchDraw(canvas);
        if (rotation != 0) {
            // A half gets darker as it stands up on its edge.
            shadePaint.setAlpha((int) (MAX_SHADE_ALPHA * Math.abs(Math.sin(rotation))));
            canvas.drawPaint(shadePaint);
        }
        // Restoring to the saved count removes this half's matrix and clip before the other half
        // is drawn.
        canvas.restoreToCount(save);
    }
}
