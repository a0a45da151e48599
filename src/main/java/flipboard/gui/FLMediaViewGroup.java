/*
 * Tiles up to four images in a grid of FLMediaView children. setImages trims the list, picks a
 * layout type from the image count and the first image's orientation, then creates one media view
 * per image and starts its load. onMeasure and onLayout read each cell's fractional bounds from
 * the ImageLayout and turn them into pixels, leaving a margin before any cell that does not touch
 * the left or top edge. Play state from setActive is kept and passed to current and later
 * children.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.model.Image;
import flipboard.toolbox.activation.Activatable;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of media views together representing a group of media.
 */
public class FLMediaViewGroup extends ViewGroup implements Activatable {
    /**
     * Gap in pixels between neighbouring cells, subtracted from a cell's size in onMeasure and
     * added to its position in onLayout.
     */
    private final int margin;
    private final ImageLayout layout = new ImageLayout();
    /**
     * Children in the same order as layout.images, so index i links a view to its image.
     */
    private final List<FLMediaView> mediaViews = new ArrayList<>();
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private final Drawable placeholder;
    private boolean playing;

    public FLMediaViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = getResources().getDimensionPixelSize(R.dimen.section_item_album_photo_margin);
        placeholder = ResourcesCompat.getDrawable(getResources(), R.color.lightgray_background, null);
    }

    /**
     * Creates a copy of another FLMediaViewGroup with the same images and listeners.
     */
    public FLMediaViewGroup(Context context, FLMediaViewGroup view) {
        super(context);
        // The copy shares the source's margin and placeholder, which must be set before setImages
        // because it reads placeholder; the source's already trimmed images are passed in.
        margin = view.margin;
        placeholder = view.placeholder;
        setImages(view.layout.images, view.clickListener, view.longClickListener);
    }

    public final void setImages(List<Image> newImages,
            View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        // Everything from an earlier call is dropped first: views, listeners and the stored
        // images.
        mediaViews.clear();
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        removeAllViews();
        ImageLayout imageLayout = layout;
        imageLayout.images.clear();
        if (newImages != null && !newImages.isEmpty()) {
            // At most four images are shown; a pair is shown as its first image alone
            if (newImages.size() == 2) {
                imageLayout.images.add(newImages.get(0));
            } else if (newImages.size() > 4) {
                imageLayout.images.addAll(newImages.subList(0, 4));
            } else {
                imageLayout.images.addAll(newImages);
            }
            int imageCount = imageLayout.images.size();
            boolean landscape = imageLayout.images.get(0).isLandscape();
            ImageLayout.LayoutType type;
            switch (imageCount) {
                case 1:
                    type = ImageLayout.LayoutType.SINGLE;
                    break;
                case 2:
                    type = landscape ? ImageLayout.LayoutType.DOUBLE_LAND : ImageLayout.LayoutType.DOUBLE_PORT;
                    break;
                case 3:
                    type = landscape ? ImageLayout.LayoutType.TRIPLE_ONE_LAND_TWO_PORT
                            : ImageLayout.LayoutType.TRIPLE_ONE_PORT_TWO_LAND;
                    break;
                default:
                    type = ImageLayout.LayoutType.QUAD;
                    break;
            }
            imageLayout.layout = type;
        }
        int count = layout.getImageCount();
        for (int i = 0; i < count; i++) {
            FLMediaView mediaView = new FLMediaView(getContext());
            // Each child gets its own selector drawable as foreground.
            mediaView.setForeground(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.rich_item_white_selector, null));
            mediaView.setOnClickListener(clickListener);
            mediaView.setOnLongClickListener(longClickListener);
            addView(mediaView);
            mediaViews.add(mediaView);

            Image image = layout.images.get(i);
            if (image.noCrop()) {
                // Images that must not be cropped are fitted inside the view.
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Giving the original size lets a lone child keep the image's aspect ratio when it
            // measures itself.
            mediaView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
            FlipboardUtils.propagateFlipViewState(mediaView, playing);

            if (image.hasValidUrl()) {
                ImageManager.ImageRequest request = ImageManager.createBuilder(getContext())
                        .load(newImages.get(i));
                if (image.getDominantColors().length == 0) {
                    // Only show placeholder if we don't have dominant colors
                    request.setPlaceholder(placeholder);
                }
                request.loadIntoMediaView(mediaView);
            } else {
                // Images without a usable URL supply a drawable directly.
                mediaView.setDrawable(image.getDrawable());
            }
        }
    }

    /**
     * Only the current children change; children created by a later setImages get the default
     * selector again.
     */
    public void setMediaViewGroupForeground(Drawable drawable) {
        for (FLMediaView mediaView : mediaViews) {
            mediaView.setForeground(drawable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int allocatedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int allocatedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int count = layout.getImageCount();
        // A single child gets the parent's specs unchanged, so its own aspect-ratio measuring
        // decides the group's size.
        if (count == 1) {
            View onlyChild = mediaViews.get(0);
            onlyChild.measure(View.MeasureSpec.makeMeasureSpec(allocatedWidth, widthMode),
                    View.MeasureSpec.makeMeasureSpec(allocatedHeight, heightMode));
            setMeasuredDimension(onlyChild.getMeasuredWidth(), onlyChild.getMeasuredHeight());
        } else {
            for (int i = 0; i < count; i++) {
                ImageLayout.CellBounds bounds = layout.getCellBounds(i);

                // Fractions are scaled by the allocated size whatever the spec mode, and each cell
                // is clipped to the space left after its offset.
                int w = (int) (bounds.width * allocatedWidth);
                int h = (int) (bounds.height * allocatedHeight);
                int left = (int) (bounds.left * allocatedWidth);
                int top = (int) (bounds.top * allocatedHeight);
                w = Math.min(allocatedWidth - left, w);
                h = Math.min(allocatedHeight - top, h);
                // Example: allocated width 300 and a cell with left 0.5 and width 0.5 gives left
                // 150 and w 150, less a margin of 4 = 146; onLayout puts it at 154, so it ends
                // flush at 300.
                if (bounds.left > 0) {
                    w -= margin;
                }
                if (bounds.top > 0) {
                    h -= margin;
                }

                View child = mediaViews.get(i);
                child.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            }
            // With several cells the group takes the full allocated size.
            setMeasuredDimension(allocatedWidth, allocatedHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int allocatedWidth = r - l;
        int allocatedHeight = b - t;
        int count = layout.getImageCount();
        for (int i = 0; i < count; i++) {
            View child = mediaViews.get(i);
            ImageLayout.CellBounds bounds = layout.getCellBounds(i);
            // Mirrors onMeasure: the margin that shrank a cell not on the left or top edge shifts
            // its start, so neighbouring cells are separated by one margin.
            int left = (int) (bounds.left * allocatedWidth);
            if (bounds.left > 0) {
                left += margin;
            }
            int top = (int) (bounds.top * allocatedHeight);
            if (bounds.top > 0) {
                top += margin;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public final boolean setActive(boolean isPlaying) {
        // Stored for children created later by setImages, and passed on to the current children.
        playing = isPlaying;
        for (FLMediaView mediaView : mediaViews) {
            FlipboardUtils.propagateFlipViewState(mediaView, playing);
        }
        return isPlaying;
    }
}
