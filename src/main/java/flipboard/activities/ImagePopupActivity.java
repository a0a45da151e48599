/*
 * Zooms an image from its spot on a page to full screen and back. The activity reads the image URL
 * and page rectangle from its intent, closes at once if either is missing, and makes an ImagePopup
 * its whole content. The popup starts the grow animation itself on its first layout, when its size
 * is known. Taps and back both go through dismissPopup, which lets the popup animate back before
 * the activity finishes without a transition. The popup's state field lets the shrink start only
 * once, so repeated taps or back presses during it do nothing.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.util.ImageManager;

/**
 * Shows one image of a page over the page: the image grows from the rectangle it had on the page
 * (client_rect, in screen pixels) to fill the screen over a background of the given colour, and a
 * tap or back shrinks it back and closes the screen.
 */
public class ImagePopupActivity extends FlipboardActivity {

    /**
     * Null when onCreate returned early for a missing extra; onBackPressed checks this before
     * dismissing.
     */
    ImagePopup popup;

    public static Intent createIntent(Context context, String imageUrl, String sourceUrl, Rect clientRect, int backgroundColor) {
        return new Intent(context, ImagePopupActivity.class)
                .putExtra("image_url", imageUrl)
                .putExtra("source_url", sourceUrl)
                .putExtra("client_rect", clientRect)
                .putExtra("background_color", backgroundColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("image_url");
        Rect clientRect = intent.getParcelableExtra("client_rect");
        // Without a URL there is nothing to load, and without the rectangle there is no start
        // point for the animation, so the screen closes before any content is set.
        if (imageUrl == null || clientRect == null) {
            finish();
            return;
        }
        // A missing colour extra gives 0, which is a fully transparent background.
        popup = new ImagePopup(this, clientRect, intent.getIntExtra("background_color", 0));
        popup.imageView.setContentDescription(intent.getStringExtra("source_url"));
        setContentView(popup);
        ImageManager.createBuilder(this).load(imageUrl).centerInside().loadInto(popup.imageView);
        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // popup stays null when onCreate bailed out, so back then falls through to the default
        // behaviour.
        if (popup != null) {
            dismissPopup();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Repeated calls are ignored by ImagePopup.dismiss once the shrink has started, so finish runs
     * at most once.
     */
    void dismissPopup() {
        popup.dismiss(new Runnable() {
            @Override
            public void run() {
                finish();
                // Zero animations keep the system exit transition from playing over the shrink
                // that just ended.
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public String getScreenName() {
        return "image_popup";
    }

    /**
     * The image over its background. It is SHOWING once laid out, WILL_DISMISS while it shrinks
     * back to the page rectangle, and DISMISSED afterwards.
     */
    public static class ImagePopup extends FrameLayout {

        public enum State {
            SHOWING,
            WILL_DISMISS,
            DISMISSED
        }

        /**
         * Shared by the grow, the shrink and both background fades, so the image and its
         * background move together.
         */
        private static final long ANIMATION_DURATION = 250;

        public final ImageView imageView;
        private final Rect fromRect;
        /**
         * Starts as SHOWING even before layout, so dismiss is accepted before the grow animation
         * has begun.
         */
        public State state = State.SHOWING;

        public ImagePopup(Context context, Rect fromRect, int backgroundColor) {
            super(context);
            this.fromRect = fromRect;
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setBackgroundColor(backgroundColor);
            // Starts fully transparent; fadeBackground(255) raises it while the image grows.
            getBackground().setAlpha(0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The image view is 0 wide only before its first layout, so this marks the first pass;
            // later layouts do not restart the animation.
            boolean first = imageView.getWidth() == 0;
            super.onLayout(changed, left, top, right, bottom);
            // A zero-sized layout is skipped because moveToRect divides by the width and height;
            // the check runs again on the next layout while the image view is still 0 wide.
            if (first && getWidth() > 0 && getHeight() > 0) {
                moveToRect();
                // Moving translation to 0 and scale to 1 takes the image from the page rectangle
                // to the full popup.
                imageView.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(ANIMATION_DURATION).start();
                fadeBackground(255);
            }
        }

        /** Places the image over the page rectangle it came from. */
        private void moveToRect() {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // A top-left pivot keeps the left and top edges where the translation puts them. For
            // example, a popup at screen (0, 50) sized 1080x1800 with fromRect (100, 300, 640,
            // 660) gives translation (100, 250) and scale 0.5 by 0.2.
            imageView.setPivotX(0);
            imageView.setPivotY(0);
            // fromRect is in screen pixels, so the popup's own screen position is subtracted to
            // get offsets relative to the view.
            imageView.setTranslationX(fromRect.left - location[0]);
            imageView.setTranslationY(fromRect.top - location[1]);
            imageView.setScaleX((float) fromRect.width() / getWidth());
            imageView.setScaleY((float) fromRect.height() / getHeight());
        }

        private void fadeBackground(final int toAlpha) {
            // Only 0 and 255 are passed, so each fade starts from the opposite end: 0 to 255 when
            // showing and 255 to 0 when dismissing.
            final int fromAlpha = toAlpha == 255 ? 0 : 255;
            android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofInt(fromAlpha, toAlpha).setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                    getBackground().setAlpha((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }

        /** Shrinks the image back to its page rectangle, then runs whenDismissed. Only once. */
        public void dismiss(final Runnable whenDismissed) {
            // Any other state means a shrink has already started or finished, so later calls
            // return and whenDismissed never runs twice.
            if (state != State.SHOWING) {
                return;
            }
            state = State.WILL_DISMISS;
            int[] location = new int[2];
            getLocationOnScreen(location);
            fadeBackground(0);
            imageView.animate()
                    .translationX(fromRect.left - location[0])
                    .translationY(fromRect.top - location[1])
                    .scaleX(getWidth() > 0 ? (float) fromRect.width() / getWidth() : 0)
                    .scaleY(getHeight() > 0 ? (float) fromRect.height() / getHeight() : 0)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Set before the callback, so the state is final by the time the
                            // activity finishes.
                            state = State.DISMISSED;
                            whenDismissed.run();
                        }
                    })
                    .start();
        }
    }
}
