/*
 * Renders a shareable card for a feed item, showing its title, its source label, an optional logo,
 * and either a downloaded cover image under a darkening gradient or a flat gray fallback. bind
 * first lets the parent set the aspect ratio and then fills the text views. For a flipmag item
 * with an available image, it loads a bitmap sized from that ratio in the background. The card
 * signals readiness through notifyReady once the bitmap is placed or the fallback style is
 * applied, so subscribers of getReadyEvents know it can be drawn. The views are bound in
 * onFinishInflate, so bind needs a view that came from layout inflation.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.ImageManager;

public final class ArticlePackage extends SharePackageView {
    /**
     * These fields are set by ButterKnife.bind in onFinishInflate and stay null until then.
     */
    @BindView(R.id.share_package_article_background_image) protected FLMediaView backgroundImageView;
    @BindView(R.id.share_package_article_flipboard_logo) protected ImageView flipboardLogoView;
    @BindView(R.id.share_package_article_text_container) protected LinearLayout textContainer;
    @BindView(R.id.share_package_article_title) protected FLTextView titleView;
    @BindView(R.id.share_package_article_publisher) protected FLTextView publisherTextView;
    @BindView(R.id.share_package_article_image_attribution) protected FLTextView imageAttributionTextView;

    public ArticlePackage(Context context) {
        super(context);
    }

    public ArticlePackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        // This fills the annotated fields; bind dereferences them, so it must only run on a view
        // that has finished inflating.
        ButterKnife.bind(this);
    }

    /**
     * Emits this view and completes the replaying subject, so a subscriber that arrives later
     * still receives the ready signal.
     */
    final void notifyReady() {
        readySubject.onNext(this);
        readySubject.onCompleted();
    }

    @Override
    public final void bind(Section section, final FeedItem item, boolean showLogo) {
        // This must run first, because it sets the aspect ratio that the requested bitmap height
        // below is computed from.
        super.bind(section, item, showLogo);

        titleView.setText(item.getTitle());
        String publisher = SectionCoverHelper.getSourceLabel(item);
        // A null source label hides the publisher line rather than leaving it empty.
        if (publisher != null) {
            publisherTextView.setText(publisher);
        } else {
            publisherTextView.setVisibility(GONE);
        }
        if (!showLogo) {
            flipboardLogoView.setVisibility(GONE);
        }
        final Image image = item.getAvailableImage();
        // The image path runs only when the item has an available image and is a flipmag item;
        // otherwise the fallback style applies at once and readiness is signalled synchronously
        // inside bind.
        if (image != null && item.isFlipmagItem()) {
            // The bottom-anchored gradient behind the text container darkens the area where the
            // text sits over the image.
            Drawable gradient = SectionCoverHelper.getGradientDrawable(ContextCompat.getColor(getContext(), R.color.gradient_base), Gravity.BOTTOM);
            textContainer.setBackground(gradient);
            // The bitmap is requested 500 pixels wide with a height of 500 / aspectRatio. With
            // ratio 1.66 that is 301.2, truncated to 301; with ratio 1.0 it is 500.
            ImageManager.createBuilder(getContext()).load(image)
                .loadBitmap(500, (int) (500.0F / aspectRatio))
                .subscribe(new EmptyObserver() {
                @Override
                public final void onNext(Object object) {
                    Bitmap bitmap = (Bitmap) object;
                    backgroundImageView.setBitmap(bitmap);
                    // The card has no parent window, so it is measured with unspecified specs and
                    // laid out at the origin here; the snapshot step reads getMeasuredWidth and
                    // getMeasuredHeight, which come from this call.
                    measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    notifyReady();
                }

                @Override
                public final void onError(Throwable e) {
                    // A failed load switches to the fallback style, which also calls notifyReady,
                    // so waiting subscribers still receive a ready signal.
                    showFallbackStyle();
                }
            });
            // The darkening foreground is applied right away, before the bitmap arrives;
            // showFallbackStyle clears it again if loading fails.
            backgroundImageView.setForeground(ContextCompat.getDrawable(getContext(), R.color.image_foreground_darkening));
            // A null attribution hides its text view.
            if (image.getAttribution() != null) {
                imageAttributionTextView.setText(image.getAttribution());
            } else {
                imageAttributionTextView.setVisibility(GONE);
            }
        } else {
            showFallbackStyle();
        }
    }

    /**
     * Plain styling: a gray background, black title, colored publisher text and no attribution
     * line. It ends by signalling readiness, so both the no-image path and the failed-load path
     * release waiting subscribers.
     */
    final void showFallbackStyle() {
        backgroundImageView.setForeground(null);
        backgroundImageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_share_package));
        titleView.setTextColor(Color.BLACK);
        publisherTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.topic_tag_text));
        imageAttributionTextView.setVisibility(GONE);
        notifyReady();
    }
}
