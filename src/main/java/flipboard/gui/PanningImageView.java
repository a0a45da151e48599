/*
 * Shows an image scaled to the view's height and pans it horizontally by moving a single child
 * ImageView's translationX. onMeasure sets the scale and the furthest allowed offset. startPan
 * animates toward that offset, stopPan cancels the animation, and pan moves by a given distance
 * within [maxOffset, 0]. setImage loads a bitmap off the view, and then asks for a new layout so
 * the scale and offset match the new image. atEdge, shared by these methods, records whether the
 * far end has been reached, and startPan does nothing while it is set.
 */
package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import flipboard.app.AppAttrs;
import flipboard.model.Image;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.ImageManager;

public class PanningImageView extends BaseViewGroup {
    /**
     * The duration for a full pan from 0 to maxOffset. startPan shortens it in proportion to the
     * distance already covered. It defaults to 0.
     */
    int animationSpeed;
    ImageView imageView;
    /**
     * The most negative translationX allowed, recomputed on every measure pass.
     */
    float maxOffset;
    boolean atEdge = false;
    /**
     * The URL of the last image whose load completed. setImage compares against it, ignoring case,
     * to skip reloading the same image.
     */
    String imageUrl = "";

    public PanningImageView(Context context) {
        super(context);
        init(context, null);
    }

    public PanningImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public PanningImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    @TargetApi(21)
    public PanningImageView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        this.imageView = new ImageView(context);
        // With the pivot at the top-left corner, scaling grows the image right and down and keeps
        // its left edge at the translation.
        this.imageView.setPivotX(0.0f);
        this.imageView.setPivotY(0.0f);
        addView(this.imageView);
        if (attributeSet != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, AppAttrs.Styleable.PanningImageView);
            Drawable drawable = attributes.getDrawable(0);
            int speed = attributes.getInt(1, 0);
            boolean hardwareLayer = attributes.getBoolean(2, false);
            attributes.recycle();
            this.animationSpeed = speed;
            if (drawable != null) {
                this.imageView.setImageDrawable(drawable);
            }
            if (hardwareLayer) {
                // This turns on a hardware layer only when the attribute asks for one.
                this.imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child is placed at the origin at its own size. Panning shifts it through
        // translationX, not through layout.
        this.imageView.layout(0, 0, this.imageView.getMeasuredWidth(), this.imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidth;
        int childHeight;
        Drawable drawable = this.imageView.getDrawable();
        // Uses the spec sizes whatever their mode. Without a drawable, the child simply matches
        // this view.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        if (drawable == null) {
            childWidth = getMeasuredWidth();
            childHeight = getMeasuredHeight();
        } else {
            childWidth = drawable.getIntrinsicWidth();
            childHeight = drawable.getIntrinsicHeight();
        }
        this.imageView.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.EXACTLY));
        // Scale the image to fill the height; maxOffset is how far it can be panned to the left
        float scale = (float) getMeasuredHeight() / this.imageView.getMeasuredHeight();
        this.imageView.setScaleX(scale);
        this.imageView.setScaleY(scale);
        this.maxOffset = -((scale * this.imageView.getMeasuredWidth()) - getMeasuredWidth());
    }

    public void setImage(final Image image) {
        if (image == null || this.imageUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) {
            return;
        }
        // observeOn makes onNext and onCompleted run on the main thread, where the ImageView can
        // be changed.
        ImageManager.createBuilder(getContext()).load(image).getOriginalBitmap().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptyObserver() {
            @Override
            public final void onCompleted() {
                // The URL is stored only when the load completes. requestLayout makes onMeasure
                // recompute the scale and maxOffset for the new bitmap's size.
                PanningImageView.this.imageUrl = image.getLargestAvailableUrl();
                PanningImageView.this.requestLayout();
            }

            @Override
            public final void onNext(Object bitmap) {
                PanningImageView.this.imageView.setImageBitmap((Bitmap) bitmap);
            }
        });
    }

    public final void startPan() {
        // Starting a pan needs an image and a position short of the far edge.
        if (this.atEdge || this.imageView.getDrawable() == null) {
            return;
        }
        // The current translation and maxOffset are read when the posted runnable runs, not when
        // startPan is called.
        post(new Runnable() {
            @Override
            public final void run() {
                // For example, with maxOffset -300, a current translation of -100 and
                // animationSpeed 3000, the duration is (-300 + 100) * 3000 / -300 = 2000 ms.
                float translationX = PanningImageView.this.imageView.getTranslationX();
                // Duration is proportional to the distance still left to pan
                PanningImageView.this.imageView.animate().translationX(PanningImageView.this.maxOffset).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration((long) ((PanningImageView.this.maxOffset - translationX) * PanningImageView.this.animationSpeed / PanningImageView.this.maxOffset)).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        // atEdge is set only if the image actually reached maxOffset, so an
                        // animation that stops short leaves it false.
                        if (PanningImageView.this.imageView.getTranslationX() == PanningImageView.this.maxOffset) {
                            PanningImageView.this.atEdge = true;
                        }
                    }
                });
            }
        });
    }

    public final void stopPan() {
        // The image stays wherever it stopped, and a later startPan resumes from there with a
        // shorter duration.
        this.imageView.animate().cancel();
    }

    /**
     * A positive distance moves the image toward maxOffset and a negative one moves it back toward
     * 0. The result is clamped to [maxOffset, 0].
     */
    public final void pan(int distance) {
        float translationX = this.imageView.getTranslationX();
        float newTranslationX = translationX - distance;
        // For example, a translation of -450 with maxOffset -500 and a distance of 80 would reach
        // -530, so it is clamped to -500 and atEdge is set.
        if (distance > 0) {
            if (translationX > this.maxOffset) {
                if (newTranslationX < this.maxOffset) {
                    this.imageView.setTranslationX(this.maxOffset);
                    this.atEdge = true;
                    return;
                }
                this.imageView.setTranslationX(newTranslationX);
            } else {
                this.atEdge = true;
                return;
            }
        } else if (translationX < 0.0f) {
            if (newTranslationX > 0.0f) {
                this.imageView.setTranslationX(0.0f);
            } else {
                this.imageView.setTranslationX(newTranslationX);
            }
        } else {
            // Already at 0 and not moving forward, so nothing changes, including atEdge.
            return;
        }
        // Any move that is not stopped at the far edge clears atEdge, so startPan can run again.
        this.atEdge = false;
    }
}
