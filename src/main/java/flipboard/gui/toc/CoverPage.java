/*
 * Runs a slideshow of cover stories from the current user's cover-stories section, showing each
 * with a fade-in plus a zoom or pan animation and its title, author, reason and host. Attaching
 * registers the view as an observer of the section and builds a shuffled list of eligible items
 * through resetCoverStories, and an END_UPDATE event rebuilds that list. setActive(true) posts
 * nextItem, which adds a fresh ImageView to imageContainer, obtains a bitmap and hands it to
 * animateCoverImage. That method schedules the next nextItem just before its slide ends, so the
 * loop runs until setActive(false) sets paused and empties the container. bindViews must run
 * before the view is attached, because onAttachedToWindow uses section; when no item qualifies,
 * three bundled drawables rotate instead.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.WebUtils;
import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * Item view for the cover of a section
 */
public class CoverPage extends RelativeLayout implements Activatable, Observer {
    static final FlipLog logger = FlipLog.getLogger("cover");
    /**
     * Assigned only in bindViews, so attaching before bindViews fails on addObserver.
     */
    Section section;
    /**
     * Eligible leaf items, rebuilt and shuffled by resetCoverStories; nextItem cycles through them
     * with coverIndex.
     */
    final List<FeedItem> coverItems = new ArrayList<FeedItem>();
    TimerTask timerTask;
    /**
     * Incremented for each item shown; here it is only read by debug logging.
     */
    int shownCount;
    /**
     * Index into coverItems, or into coverDrawables when coverItems is empty; nextItem increments
     * it before reading.
     */
    int coverIndex;
    /**
     * True while the slideshow loop is stopped; the delayed callback in animateCoverImage checks
     * it before advancing, and setActive(true) restarts the loop only when it is set.
     */
    boolean paused;
    ViewGroup imageContainer;
    View itemDetails;
    FLStaticTextView titleView;
    ImageView authorAvatar;
    FLTextView2 authorName;
    FLTextView2 itemReason;
    FLTextView2 itemHost;
    FLTextView2 sourceNames;
    /**
     * Null while a built-in drawable is shown; it is also stored as the view tag.
     */
    FeedItem currentItem;

    boolean active = false;

    /**
     * Fallback backgrounds used when no section item qualifies for the cover.
     */
    static final int[] coverDrawables = {R.drawable.cover_beanhollow, R.drawable.cover_ggbridge, R.drawable.cover_whitesands};

    /**
     * Starts paused so that the first setActive(true) posts nextItem.
     */
    public final void bindViews() {
        paused = true;

        section = FlipboardManager.getInstance().getCurrentUser().coverStoriesSection;

        imageContainer = (ViewGroup) findViewById(R.id.image_container);
        itemDetails = findViewById(R.id.item_details);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        authorAvatar = (ImageView) findViewById(R.id.author_avatar);
        authorName = (FLTextView2) findViewById(R.id.author_name);
        itemReason = (FLTextView2) findViewById(R.id.item_reason);
        itemHost = (FLTextView2) findViewById(R.id.item_host);

        sourceNames = (FLTextView2) findViewById(R.id.source_names);

        findViewById(R.id.logo);
    }

    public CoverPage(Context context) {
        super(context);
    }

    public CoverPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The list is rebuilt on every attach, so it reflects the section's items at that moment.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        section.addObserver(this);

        resetCoverStories();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        section.removeObserver(this);
    }

    /**
     * Loads the section's items, flattens them through collectCoverItems into coverItems and a set
     * of author names, then shuffles both so each rebuild shows a new order.
     */
    final void resetCoverStories() {
        coverItems.clear();
        Set<String> authorNames = new HashSet<String>();

        section.ensureItemsLoaded();
        for (FeedItem item: section.items) {
            collectCoverItems(item, authorNames);
        }
        // Because nextItem increments before indexing, the first item shown after a rebuild is
        // coverItems[1 % size], which is index 0 only when the list has a single entry.
        coverIndex = 0;
        Collections.shuffle(coverItems);

        List<String> shuffledAuthorNames = new ArrayList<String>(authorNames);
        Collections.shuffle(shuffledAuthorNames);

        if (sourceNames != null) {
            StringBuilder namesText = new StringBuilder();
            // Up to four names are listed, one per line; for example, six distinct names give four
            // lines plus the "and more" string, and no names give empty text.
            int count = Math.min(4, shuffledAuthorNames.size());
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    namesText.append('\n');
                }
                namesText.append(shuffledAuthorNames.get(i));
            }
            if (shuffledAuthorNames.size() > count) {
                namesText.append('\n');
                namesText.append(getResources().getString(R.string.cover_stories_provenance_and_more));
            }

            sourceNames.setText(namesText);
        }

        logger.debug("resetCoverStories %,d items", coverItems.size());
    }

    /**
     * Recurses through groups and albums, so only leaf items are considered for the cover.
     */
    private void collectCoverItems(FeedItem item, Set<String> authorNames) {
        if (item.isGroup() || item.isAlbum()) {
            for (FeedItem child: item.getItems()) {
                collectCoverItems(child, authorNames);
            }

        } else {
            boolean rightSize = false;
            // A leaf qualifies only if it is not hidden on the cover, not NSFW and allowed on the
            // cover, has original dimensions of at least 350 by 350, and has an available image
            // that can be shown full bleed.
            if (!item.getHideOnCover() && item.getNsfw() <= 0 && item.canShowOnCover()) {
                Image image = item.getAvailableImage();

                if (item.getOriginalWidth() >= 350 && item.getOriginalHeight() >= 350 && image != null && image.canShowFullBleed()) {
                    rightSize = true;
                }
            }

            if (rightSize) {
                coverItems.add(item);

                // Prefetch the image
                String src = item.getBestUrl(FlipboardManager.getInstance().screenWidth, FlipboardManager.getInstance().screenHeight);
                if (src != null) {
                    ImageManager.createBuilder(getContext()).load(src).preload();
                }

                src = item.getAuthorImage() == null ? null : item.getAuthorImage().getImage();
                if (src != null) {
                    ImageManager.createBuilder(getContext()).load(src).preload();
                }

            }

            // Collecting author names...
            FeedItem primaryItem = item.getPrimaryItem();
            // Names come from every leaf, including those rejected for the cover; they are
            // uppercased, so the HashSet merges names that differ only in case.
            if (primaryItem.getAuthorDisplayName() != null) {
                authorNames.add(primaryItem.getAuthorDisplayName().toUpperCase());
            }
        }
    }

    final void nextItem() {
        logger.debug("nextItem count=%d, offset=%d, paused=%s", shownCount, paused);

        // Advances only when active and laid out; otherwise it sets paused, which stops the loop
        // until setActive(true) posts nextItem again.
        if (active && getWidth() > 0 && getHeight() > 0) {
            paused = false;

            shownCount++;

            final Context context = getContext();

            if (coverItems.size() == 0) {
                // We don't have any cover item thumbnails in the current user's system
                // Fall back on our built-in images
                coverIndex = (coverIndex + 1) % coverDrawables.length;
                // A null current item also leaves the tag null, and animateCoverImage receives no
                // Image, so any zoom centres on the middle.
                currentItem = null;

                final ImageView v = new ImageView(context);
                // Kept invisible until animateCoverImage starts its fade and makes it visible.
                ScreenUtil.setVisibility(v, View.INVISIBLE);
                BitmapDrawable background = (BitmapDrawable) ContextCompat.getDrawable(context, coverDrawables[coverIndex]);
                v.setImageDrawable(background);
                imageContainer.addView(v);

                titleView.setText("");
                ScreenUtil.setVisibility(itemDetails, View.INVISIBLE);
                animateCoverImage(v, background.getBitmap(), null);

            } else {
                // Wraps at the end of the list, so the slideshow cycles indefinitely.
                coverIndex = (coverIndex + 1) % coverItems.size();
                currentItem = coverItems.get(coverIndex);

                logger.debug("index=%d, count=%d, current=%s", coverIndex, shownCount, currentItem);

                final ImageView v = new ImageView(context);
                ScreenUtil.setVisibility(v, View.INVISIBLE);
                imageContainer.addView(v);

                // collectCoverItems added this item only after getAvailableImage returned non-null
                // for it.
                final Image image = currentItem.getAvailableImage();

                // Wide images are scaled against 1.25 times the view size before decoding
                int maxWidth = getWidth() * 5 / 4;
                int maxHeight = getHeight() * 5 / 4;
                // For example, a 1000x800 view with a 2000x1000 image gives limits of 1250x1000
                // and a scale of min(0.625, 1.0) = 0.625, so the bitmap is requested at 625x500.
                // Tall or square images, or images with unknown size, keep scale 1 and are
                // requested at the view size.
                float scale = 1;
                if (image.getOriginal_width() > 0 && image.getOriginal_height() > 0) {
                    if (image.getOriginal_width() > image.getOriginal_height()) {
                        scale = Math.min((float)maxWidth / image.getOriginal_width(), (float)maxHeight / image.getOriginal_height());
                    }
                }

                ImageManager.createBuilder(context).load(image).loadBitmap((int) (getWidth() * scale), (int) (scale * getHeight()))
                        .subscribe(new EmptyObserver<Bitmap>() {
                            @Override
                            public void onNext(final Bitmap bitmap) {
                                // Drops the bitmap once the manager is destroyed, so no animation
                                // or further advance is scheduled.
                                if (FlipboardManager.destroyed) {
                                    return;
                                }
                                v.setImageBitmap(bitmap);
                                // The next advance is scheduled only from animateCoverImage, so
                                // the slideshow waits for this bitmap to arrive.
                                animateCoverImage(v, bitmap, image);
                            }
                        });

                String additionalText = currentItem.getStrippedTitle();
                if (additionalText != null) {
                    titleView.setText(additionalText);
                } else {
                    titleView.setText("");
                }

                FeedItem primaryItem = currentItem.getPrimaryItem();
                if (primaryItem.getAuthorImage() != null && primaryItem.getAuthorImage().hasValidUrl()) {
                    ImageManager.createBuilder(context).circle().load(primaryItem.getAuthorImage()).loadInto(authorAvatar);
                }

                authorName.setText(primaryItem.getAuthorDisplayName());

                itemReason.setText(currentItem.getReason() != null ? currentItem.getReason().getText() : "");

                String sourceUrl = currentItem.getSourceURL();
                String host = sourceUrl == null? null : WebUtils.hostFromUrl(sourceUrl);
                // Shown as "/ host", or as blank when the item has no source URL or no host can be
                // extracted.
                itemHost.setText(host == null? "" : "/ " + host);

                ScreenUtil.setVisibility(itemDetails, View.VISIBLE);
            }

            // Lets callers read the item that is currently displayed from the view tag.
            setTag(currentItem);

        } else {
            paused = true;
        }
    }

    /**
     * Integer constants for lastAnimationKind; the field's default of 0 matches none of them, so
     * the first item may zoom.
     */
    static final class AnimationKind {
        public static final int SCALE = 1;
        public static final int HORIZONTAL = 2;
        public static final int VERTICAL = 3;

        protected AnimationKind() { }
    }

    /**
     * Constants for lastSlideDirection; its default of 0 takes the else branch, so the first pan
     * in each axis runs from the offset back to 0.
     */
    static final class SlideDirection {
        public static final int FORWARD = 1;
        public static final int BACKWARD = 2;

        protected SlideDirection() { }
    }

    private int lastAnimationKind;
    private int lastSlideDirection;

    /**
     * Builds a shared AnimationSet made of a one-second fade-in and either a zoom or a pan, starts
     * it on v, and schedules the next nextItem.
     */
    final void animateCoverImage(View v, Bitmap bitmap, Image image) {
        AnimationSet animationSet = new AnimationSet(true);

        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Once the new image has fully faded in, every older sibling below it is cleared and
            // removed, leaving only the last view added.
            public void onAnimationEnd(Animation animation) {
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("fade STOP");

                        // Kill all views below us
                        int childCount = imageContainer.getChildCount();
                        while (childCount > 1) {
                            View child = imageContainer.getChildAt(0);
                            child.clearAnimation();
                            child.setVisibility(View.INVISIBLE);
                            imageContainer.removeView(child);
                            childCount--;
                        }
                    }
                });
            }
        });
        anim.setDuration(1000);
        animationSet.addAnimation(anim);

        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();
        // A degenerate bitmap gets ratio 0, which always takes the containerRatio > imageRatio
        // branch below.
        float imageRatio = imageWidth > 0 && imageHeight > 0 ? imageWidth / imageHeight : 0;

        float containerRatio = ((float) imageContainer.getMeasuredWidth()) / imageContainer.getMeasuredHeight();
        float ratioDifference = Math.abs(imageRatio - containerRatio);

        // If image ratio is about the same, we will "zoom-out" into the image, otherwise
        // we'll "pan" across the image
        long duration;
        Animation slide;

        float scale;
        // The scale equals the larger of the two ratios divided by the smaller one, so it is at
        // least 1. For example, a 1000x500 container with a 500x500 bitmap gives 2 * 1 = 2, and a
        // 2000x500 bitmap gives 4 * 0.5 = 2.
        if (containerRatio > imageRatio) {
            scale = (imageContainer.getWidth() / imageWidth) * (imageHeight / (float) imageContainer.getHeight());
        } else {
            scale = (imageWidth / imageHeight) * (imageContainer.getHeight() / (float) imageContainer.getWidth());
        }

        // A zoom is never chosen twice in a row. It is chosen when the ratios differ by less than
        // 0.2, or by less than 1.0 on about 80% of random draws; every other case pans.
        if (lastAnimationKind != AnimationKind.SCALE && (ratioDifference < 0.2 || ratioDifference < 1.0f && Math.random() > 0.2)) {
            duration = FlipboardManager.getInstance().isPhone() ? 5000 : 7000;

            // The extra zoom lies in the range 0.25 to 0.75 on top of the cover scale.
            float bias = 0.25f + (float) Math.random() / (float) 2;

            float px = 0.5f;
            float py = 0.5f;
            // Zooms about the image's focus point when it has one, and otherwise about the centre.
            PointF focus = image == null? null : image.getFocus();
            if (focus != null) {
                px = focus.x;
                py = focus.y;
            }

            // Zooms in or out with equal chance.
            if (Math.random() > 0.5) {
                slide = new ScaleAnimation(
                        scale, bias + scale,
                        scale, bias + scale,
                        Animation.RELATIVE_TO_SELF, px,
                        Animation.RELATIVE_TO_SELF, py);
            } else {
                slide = new ScaleAnimation(
                        scale + bias, scale,
                        scale + bias, scale,
                        Animation.RELATIVE_TO_SELF, px,
                        Animation.RELATIVE_TO_SELF, py);
            }
            lastAnimationKind = AnimationKind.SCALE;
        }
        else {

            // Pan across the image using the full duration of the item
            duration = FlipboardManager.getInstance().isPhone() ? 5500 : 9000;

            // Images wider than the container pan sideways across scale - 1 of the view's width,
            // alternating direction on each pan; anim2 holds the cover scale, pivoted on the right
            // edge.
            if (imageRatio > containerRatio) {
                // Panning horizontally since the image is "wide"
                if (lastSlideDirection == SlideDirection.BACKWARD) {
                    slide = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, scale - 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    lastSlideDirection = SlideDirection.FORWARD;
                } else {
                    slide = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, scale - 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    lastSlideDirection = SlideDirection.BACKWARD;
                }
                Animation anim2 = new ScaleAnimation(
                        scale, scale,
                        scale, scale,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                lastAnimationKind = AnimationKind.HORIZONTAL;
                anim2.setFillBefore(true);
                anim2.setFillAfter(true);
                animationSet.addAnimation(anim2);
            } else {
                // Panning vertically since our image is "tall" or equal shape to our container
                if (lastSlideDirection == SlideDirection.BACKWARD) {
                    slide = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, scale - 1.0f);
                    lastSlideDirection = SlideDirection.FORWARD;
                } else {
                    slide = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, scale - 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    lastSlideDirection = SlideDirection.BACKWARD;
                }
                Animation anim2 = new ScaleAnimation(
                        scale, scale,
                        scale, scale,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                lastAnimationKind = AnimationKind.VERTICAL;
                anim2.setFillBefore(true);
                anim2.setFillAfter(true);
                animationSet.addAnimation(anim2);
            }

            slide.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        slide.setDuration(duration);
        // Movement starts after the one-second fade ends, and the fill flags hold the first frame
        // during that offset and the last frame after the slide finishes.
        slide.setStartOffset(1000);

        slide.setFillBefore(true);
        slide.setFillAfter(true);
        animationSet.addAnimation(slide);

        animationSet.setFillAfter(true);
        animationSet.setFillBefore(true);
        v.startAnimation(animationSet);
        v.setVisibility(View.VISIBLE);

        // The next item starts 200 ms before this slide ends; for example, a zoom on a phone gives
        // 1000 + 5000 - 200 = 5800 ms.
        FlipboardManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Advance to the next item unless paused
                if (!paused) {
                    CoverPage.this.nextItem();
                }
            }
        }, 1000 + duration - 200);
    }

    @Override
    public final boolean setActive(boolean active) {
        logger.debug("onPageOffsetChange active=%s, paused=%s", active, paused);

        if (!active) {
            if (this.timerTask != null) {
                this.timerTask.cancel();
                this.timerTask = null;
            }

            // Stop animations and remove "unused" image views
            int i = imageContainer.getChildCount();
            while (i > 0) {
                View child = imageContainer.getChildAt(--i);
                child.clearAnimation();
            }

            if (imageContainer.getChildCount() > 0) {
                imageContainer.removeAllViews();
            }
            paused = true;
        } else if (paused) {
            post(new Runnable() {
                @Override
                public void run() {
                    nextItem();
                }
            });
        }

        this.active = active;
        return active;
    }

    public FeedItem getCurrent() {
        return currentItem;
    }

    public Section getSection() {
        return section;
    }

    @Override
    public final void onEvent(Object section, Object updateType, Object result) {
        if (updateType == Section.UpdateMessage.END_UPDATE) {
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    CoverPage.this.resetCoverStories();
                }
            });
        }
    }
}
