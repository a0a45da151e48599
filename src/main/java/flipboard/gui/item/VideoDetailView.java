/*
 * Detail view for a video item. It looks up its image, title, source and play-button children once
 * inflation finishes, and setItem then fills them from a FeedItem and sets up the detail toolbar.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.util.ImageManager;

public class VideoDetailView extends RelativeLayout implements DetailItemView {
    String title;
    private View playButton;
    private FeedItem item;
    private FLMediaView imageView;
    private FLTextView2 titleView;
    private FLTextView2 sourceView;

    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        this.item = item;
        // Yields the item's title, or null when there is none.
        title = item != null ? item.getTitle() != null ? item.getTitle() : null : null;
        ImageManager.createBuilder(getContext())
                .load(item.getAvailableImage())
                .loadIntoMediaView(imageView);
        titleView.setText(title);
        imageView.setTag(item);
        playButton.setTag(item);
        sourceView.setText(SectionCoverHelper.getSourceLabel(item));
        // The context must be a DetailActivity; the cast throws otherwise.
        DetailActivity.setupDetailToolbar(this, item, (DetailActivity) getContext());
    }

    /**
     * setItem depends on the fields found here, so it must be called only after inflation
     * completes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (FLMediaView) findViewById(R.id.image);
        // The thumbnail is fitted whole inside the image view.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (FLTextView2) findViewById(R.id.title);
        sourceView = (FLTextView2) findViewById(R.id.source);
        playButton = findViewById(R.id.video_play_button);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }
}
