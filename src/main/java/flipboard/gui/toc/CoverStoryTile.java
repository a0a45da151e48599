/*
 * Builds a tile in code from three layers added in order: a media view that fills the tile, a
 * gradient view over it, and a column at the bottom with a white title and provenance line. The
 * image is requested each time the tile is attached, from the section's TOC item, and the
 * placeholder gradient stays when there is none. Hover changes go to an optional listener, and a
 * click opens the section unless clicks are disabled app-wide. The tile never sets the provenance
 * text itself.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.samsung.spen.SPenListener;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

/**
 * The cover stories on the tablet's first TOC page, in the place of two tiles: the image of the
 * section's TOC item, the section's name, and below it the provenance line (the sources the
 * stories come from), which the page fills in once the items are loaded. A tap opens the cover
 * stories; an S Pen entering or leaving it is told to the hover listener.
 */
public class CoverStoryTile extends FrameLayout implements View.OnClickListener {

    /**
     * The section whose TOC item gives the image and which a click opens.
     */
    protected final Section section;
    protected final FLMediaView mediaView;
    protected final FLStaticTextView titleView;
    protected final FLStaticTextView provenanceView;
    /**
     * Null until set from outside; while null, hover changes are not reported to anyone.
     */
    private SPenListener sPenHoverListener;

    public CoverStoryTile(Context context, Section section) {
        super(context);
        this.section = section;

        // Until the image is in, the tile shows the gradient of the first placeholder color.
        mediaView = new FLMediaView(context);
        mediaView.setBackgroundResource(TileGradient.gradientDrawableIds[0]);
        addView(mediaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Children draw in the order they are added, so this layer lies over the image and the
        // text column added last lies over both.
        View gradientView = new View(context);
        gradientView.setBackgroundResource(R.drawable.bottom_text_gradient);
        addView(gradientView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // 12dp converted to pixels for the screen's density, used on all four sides.
        int padding = ScreenUtil.dpToPx(12, context);
        textLayout.setPadding(padding, padding, padding, padding);
        titleView = new FLStaticTextView(context, null);
        titleView.setTypeface(FlipboardManager.getInstance().getMediumTypeface());
        // The dimension is already in pixels, so the unit is set to px to keep the size from being
        // scaled a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.cover_stories_title_size));
        titleView.setTextColor(Color.WHITE);
        titleView.setText(getResources().getString(R.string.cover_stories_section_name));
        textLayout.addView(titleView);
        provenanceView = new FLStaticTextView(context, null);
        provenanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.cover_stories_provenance_size));
        provenanceView.setTextColor(Color.WHITE);
        // Provenance text longer than two lines is cut off.
        provenanceView.setMaxLines(2);
        textLayout.addView(provenanceView);
        // Wrapping its content and gravitating to the bottom keeps the text column at the foot of
        // the tile, however tall the tile is.
        addView(textLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnClickListener(this);
    }

    /**
     * The provenance view starts with no text, since the tile itself never fills it; the text is
     * set through this view.
     */
    public FLStaticTextView getCoverStoryProvenanceView() {
        return provenanceView;
    }

    public void setSPenHoverListener(SPenListener listener) {
        sPenHoverListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FeedItem item = section.tocItem;
        // With no TOC item, or an item without an image, no load starts and the placeholder
        // gradient stays.
        if (item != null && item.hasImage()) {
            ImageManager.createBuilder(getContext()).load(item.getAvailableImage()).loadIntoMediaView(mediaView);
        }
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        super.onHoverChanged(hovered);
        if (sPenHoverListener != null) {
            // True is reported as an enter and false as an exit, once for each call.
            if (hovered) {
                sPenHoverListener.onSPenHoverEnter(this);
            } else {
                sPenHoverListener.onSPenHoverExit(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // While clicks are disabled the tap is dropped; nothing runs later for it.
        if (!FlipboardManager.getInstance().clicksDisabled()) {
            Navigator.openSection(getContext(), section, "toc");
        }
    }
}
