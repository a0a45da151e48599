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

/**
 * Shows an image scaled to fill the view's height that can be panned horizontally, by drag or by
 * animation, from 0 to maxOffset.
 */
public class PanningImageView extends BaseViewGroup {
    int animationSpeed;
    ImageView imageView;
    float maxOffset;
    boolean atEdge = false;
    String imageUrl = "";

    public PanningImageView(Context context) {
        super(context);
        init(context, null);
    }

    public PanningImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public PanningImageView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context, attributeSet);
    }

    @TargetApi(21)
    public PanningImageView(Context context, AttributeSet attributeSet, int i, int i2) {
        super(context, attributeSet, i, i2);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        this.imageView = new ImageView(context);
        // A pivot at (0,0) makes scaling grow right and down from the top-left corner, so
        // translationX alone controls the pan.
        this.imageView.setPivotX(0.0f);
        this.imageView.setPivotY(0.0f);
        addView(this.imageView);
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, AppAttrs.Styleable.PanningImageView);
            Drawable drawable = obtainStyledAttributes.getDrawable(0);
            int i = obtainStyledAttributes.getInt(1, 0);
            boolean z = obtainStyledAttributes.getBoolean(2, false);
            obtainStyledAttributes.recycle();
            this.animationSpeed = i;
            if (drawable != null) {
                this.imageView.setImageDrawable(drawable);
            }
            if (z) {
                // Layer type 2 is LAYER_TYPE_HARDWARE.
                this.imageView.setLayerType(2, null);
            }
        }
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        this.imageView.layout(0, 0, this.imageView.getMeasuredWidth(), this.imageView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int i, int i2) {
        int measuredHeight;
        int i3;
        Drawable drawable = this.imageView.getDrawable();
        setMeasuredDimension(View.MeasureSpec.getSize(i), View.MeasureSpec.getSize(i2));
        if (drawable == null) {
            // With no drawable the child takes the view's own size, so the scale is 1 and
            // maxOffset is 0.
            measuredHeight = getMeasuredWidth();
            i3 = getMeasuredHeight();
        } else {
            measuredHeight = drawable.getIntrinsicWidth();
            i3 = drawable.getIntrinsicHeight();
        }
        this.imageView.measure(View.MeasureSpec.makeMeasureSpec(measuredHeight, 1073741824), View.MeasureSpec.makeMeasureSpec(i3, 1073741824));
        // Scale the image to fill the height; maxOffset is how far it can be panned to the left
        float measuredHeight2 = (float) getMeasuredHeight() / this.imageView.getMeasuredHeight();
        this.imageView.setScaleX(measuredHeight2);
        this.imageView.setScaleY(measuredHeight2);
        // maxOffset is negative or zero. For example, a 1000×500 image in a 360×250 view gives
        // scale 0.5 and maxOffset −(500 − 360) = −140.
        this.maxOffset = -((measuredHeight2 * this.imageView.getMeasuredWidth()) - getMeasuredWidth());
    }

    public void setImage(final Image image) {
        // A null image, or the same URL loaded already, is ignored. The comparison ignores case.
        if (image == null || this.imageUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) {
            return;
        }
        ImageManager.createBuilder(getContext()).load(image).getOriginalBitmap().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptyObserver() {
            @Override
            public final void onCompleted() {
                // The URL is recorded only after loading completes, so a load that fails can be
                // tried again.
                PanningImageView.this.imageUrl = image.getLargestAvailableUrl();
                PanningImageView.this.requestLayout();
            }

            @Override
            public final void onNext(Object obj) {
                PanningImageView.this.imageView.setImageBitmap((Bitmap) obj);
            }
        });
    }

    public final void startPan() {
        // Does nothing once the image has reached the far edge, or when there is no image.
        if (this.atEdge || this.imageView.getDrawable() == null) {
            return;
        }
        // Posted so that it runs after any layout that is pending has updated maxOffset.
        post(new Runnable() {
            @Override
            public final void run() {
                float translationX = PanningImageView.this.imageView.getTranslationX();
                // Duration is proportional to the distance still left to pan
                PanningImageView.this.imageView.animate().translationX(PanningImageView.this.maxOffset).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration((long) ((PanningImageView.this.maxOffset - translationX) * PanningImageView.this.animationSpeed / PanningImageView.this.maxOffset)).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        // atEdge is set only when the pan actually reaches maxOffset, not when it
                        // is cancelled partway.
                        if (PanningImageView.this.imageView.getTranslationX() == PanningImageView.this.maxOffset) {
                            PanningImageView.this.atEdge = true;
                        }
                    }
                });
            }
        });
    }

    public final void stopPan() {
        this.imageView.animate().cancel();
    }

    /**
     * A positive i moves the image toward maxOffset and a negative i moves it back toward 0. The
     * result is clamped to [maxOffset, 0].
     */
    public final void pan(int i) {
        float translationX = this.imageView.getTranslationX();
        float f = translationX - i;
        if (i > 0) {
            if (translationX > this.maxOffset) {
                if (f < this.maxOffset) {
                    this.imageView.setTranslationX(this.maxOffset);
                    this.atEdge = true;
                    return;
                }
                this.imageView.setTranslationX(f);
            } else {
                // Already at or past the edge, so the call only marks atEdge.
                this.atEdge = true;
                return;
            }
        } else if (translationX < 0.0f) {
            if (f > 0.0f) {
                this.imageView.setTranslationX(0.0f);
            } else {
                this.imageView.setTranslationX(f);
            }
        } else {
            // Already at the start with a backward move, so atEdge is left as it is.
            return;
        }
        this.atEdge = false;
    }
}
