/*
 * Shows one image, still or animated, inside a FrameLayout whose children are made only on demand:
 * an image view, a centered busy spinner for download progress, and a centered download button for
 * images that load on click. Once setMediaSize gives a nonzero size, onMeasure keeps the media's
 * aspect ratio within the parent's limits; until then FrameLayout measuring applies. setActive
 * starts or stops an Animatable drawable, and on attach a flip-event subscription stops it when a
 * flip starts. setOnDemandImageUrl shows the download button, a click loads the stored request
 * into this view, and reset returns everything to the empty state for reuse.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import flipboard.app.R;
import flipboard.app.flip.FlipManager;
import flipboard.toolbox.activation.Activatable;
import flipboard.util.ImageManager;

/** Base class for a Flipboard view that contains media. Handles both regular and animated images. */
public class FLMediaView extends FrameLayout implements View.OnClickListener, Activatable {
    /**
     * Created on first use by getRegularImageView, so every other method checks it for null before
     * touching it.
     */
    private ImageView regularImageView;
    private FLBusyView progressView;
    private FLChameleonImageView loadButton;
    /**
     * Original media size in pixels; zero in either one (the value after reset) makes onMeasure
     * fall back to FrameLayout measuring.
     */
    private int mediaWidth;
    private int mediaHeight;
    private boolean playing = false;
    /**
     * Pending image request for the download button; kept until the button is clicked or reset
     * runs.
     */
    private ImageManager.ImageRequest onDemandImage;
    private boolean attached;

    public FLMediaView(Context context) {
        super(context);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** If the size of the media is known then force this View to that size. Otherwise don't. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mediaWidth > 0 && mediaHeight > 0) {
            int width, height;
            // Exact width: height follows the media ratio unless it is exact too. With media
            // 400x300 and an exact width of 200, height is 300*200/400 = 150, then capped by an
            // AT_MOST limit such as 120.
            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
                width = View.MeasureSpec.getSize(widthMeasureSpec);
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                    height = View.MeasureSpec.getSize(heightMeasureSpec);
                } else {
                    // Multiplying before dividing keeps the integer result accurate; dividing
                    // first would truncate 200/400 to 0 and give a height of 0.
                    height = mediaHeight * width / mediaWidth;
                    if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
                        height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
                    }
                }
            } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                height = View.MeasureSpec.getSize(heightMeasureSpec);
                width = mediaWidth * height / mediaHeight;
                if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {
                    width = Math.min(width, View.MeasureSpec.getSize(widthMeasureSpec));
                }
            } else {
                width = mediaWidth;
                if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST) {
                    width = Math.min(width, View.MeasureSpec.getSize(widthMeasureSpec));
                }
                height = mediaHeight;
                if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
                    height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
                }
            }
            // The image fills the computed size exactly, while spinner and button are measured
            // against the parent's specs with their own layout params; FrameLayout's onLayout then
            // positions all of them.
            if (regularImageView != null) {
                regularImageView.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            }
            if (progressView != null) {
                measureChild(progressView, widthMeasureSpec, heightMeasureSpec);
            }
            if (loadButton != null) {
                measureChild(loadButton, widthMeasureSpec, heightMeasureSpec);
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    public void setImageResource(int resId) {
        getRegularImageView().setImageResource(resId);
    }
    
    public void setDrawable(Drawable d) {
        getRegularImageView().setImageDrawable(d);        
    }
    
    public void setScaleType(ImageView.ScaleType scaleType) {
        getRegularImageView().setScaleType(scaleType);
    }

    /**
     * Only stores the size; it takes effect on the next measure pass, which this method does not
     * request.
     */
    public final void setMediaSize(int width, int height) {
        mediaWidth = width;
        mediaHeight = height;
    }

    /**
     * Child views are kept and emptied rather than removed, so the lazily created children are
     * reused.
     */
    public final void reset() {
        if (regularImageView != null) {
            regularImageView.setImageDrawable(null);
        }
        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
        onDemandImage = null;
        if (loadButton != null) {
            loadButton.setVisibility(View.INVISIBLE);
        }
        mediaWidth = 0;
        mediaHeight = 0;
    }
    
    public void setBitmap(int resId) {
        getRegularImageView().setImageResource(resId);
    }
    
    public void setBitmap(Bitmap bitmap) {
        getRegularImageView().setImageBitmap(bitmap);
    }

    /**
     * All image setters go through here, so the image view is created with center-crop scaling and
     * added as a child the first time any of them runs.
     */
    public ImageView getRegularImageView() {
        if (regularImageView == null) {
            regularImageView = new ImageView(getContext());
            regularImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(regularImageView);
        }
        return regularImageView;
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Delegates to FrameLayout, which draws the drawable over the children; FLMediaViewGroup
        // sets a selector here on each media view.
        super.setForeground(drawable);
    }

    @Override
    public final boolean setActive(boolean isPlaying) {
        playing = isPlaying;
        if (regularImageView != null && regularImageView.getDrawable() instanceof Animatable) {
            Animatable drawable = (Animatable) regularImageView.getDrawable();
            if (isPlaying) {
                drawable.start();
            } else {
                drawable.stop();
            }
        }
        return isPlaying;
    }

    public final boolean isPlaying() {
        return playing;
    }

    /** True when the view is shown and some of it lies within the screen. */
    public final boolean isVisibleOnScreen() {
        // getGlobalVisibleRect fills a scratch Rect and returns false when the view is entirely
        // clipped off screen.
        return isShown() && getGlobalVisibleRect(new Rect());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        // The image view is captured at attach time; the subscription is made only if its drawable
        // is Animatable at that moment, so a drawable set afterwards is not covered until the next
        // attach.
        final ImageView imageView = regularImageView;
        if (attached && imageView != null && imageView.getDrawable() instanceof Animatable) {
            // Stop the animation as soon as a flip starts
            FlipManager.getFlipEvents()
                    .filter(new Func1<FlipManager.FlipEvent, Boolean>() {
                        @Override
                        public final Boolean call(FlipManager.FlipEvent event) {
                            return event.type == FlipManager.FlipEventType.FLIP_STARTED;
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<FlipManager.FlipEvent>() {
                        @Override
                        public final void call(FlipManager.FlipEvent event) {
                            // The drawable is read again when the event arrives, since it may have
                            // been replaced after attach.
                            Drawable currentDrawable = imageView.getDrawable();
                            if (currentDrawable instanceof Animatable) {
                                ((Animatable) currentDrawable).stop();
                            }
                        }
                    })
                    .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this)).subscribe();
        }
    }

    /**
     * Sets the download progress of this view, and controls its visibility.
     *
     * @param progressPercent number between 0.0 and 1.0, a negative value will make the progress bar invisible.
     */
    public void setDownloadProgress(float progressPercent) {
        // Progress in [0, 1) shows the spinner: 0.5 shows half progress, while 1.0 (done) or any
        // negative value hides it. The spinner is only created when it must be shown.
        if (progressPercent >= 0 && progressPercent < 1) {
            FLBusyView bar = getProgressView();
            bar.setVisibility(View.VISIBLE);
            bar.setProgressPercent(progressPercent);
        } else {
            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Gets or creates a new busy spinner.
     */
    public FLBusyView getProgressView() {
        // Created once with the large Holo progress style, a square size from a dimension resource
        // and centered gravity, then added over the image.
        if (progressView == null) {
            progressView = new FLBusyView(getContext(), null,
                    android.R.style.Widget_Holo_Light_ProgressBar_Large);
            int size = getResources().getDimensionPixelSize(R.dimen.fltoolbar_busyview_size);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
            progressView.setLayoutParams(params);
            addView(progressView);
        }
        return progressView;
    }

    View getLoadButton() {
        // Created once with the download icon, white normally and light gray when pressed,
        // centered and wrapping its content; clicks go to this view's onClick.
        if (loadButton == null) {
            loadButton = new FLChameleonImageView(getContext());
            loadButton.setImageResource(R.drawable.icon_download);
            loadButton.setDefaultAndPressedColors(ContextCompat.getColor(getContext(), R.color.white),
                    ContextCompat.getColor(getContext(), R.color.gray_light));

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            loadButton.setLayoutParams(lp);
            loadButton.setOnClickListener(this);
            addView(loadButton);
        }
        return loadButton;
    }

    public void setOnDemandImageUrl(ImageManager.ImageRequest request) {
        // The image is not loaded yet; it waits for the download button to be clicked.
        onDemandImage = request;
        getLoadButton().setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The request is used once: after loading it into this view the button is hidden and the
        // field cleared, so a later click does nothing.
        if (onDemandImage != null) {
            onDemandImage.noDemandLoad();
            onDemandImage.loadIntoMediaView(this);
            getLoadButton().setVisibility(View.INVISIBLE);
            onDemandImage = null;
        }
    }
}
