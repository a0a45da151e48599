/*
 * Tablet detail view for an image item. onFinishInflate looks up the image, title, source and
 * play-button children. setItem then fills them from a FeedItem: it loads the image, sets the
 * text, reveals the play button for videos and sets up the detail toolbar. setItem relies on those
 * lookups, so it must be called after inflation.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.util.ImageManager;

/**
 * Image detail view for tablets.
 */
public class ImageDetailTabletView extends RelativeLayout implements DetailItemView {

	private FeedItem item;
	private FLMediaView imageView;
	private FLTextView2 titleView;
	private FLTextView2 sourceView;
	private ImageButton playButton;
	String title;

	public ImageDetailTabletView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItem(FeedItem item) {
		this.item = item;
		title = (item == null || item.getTitle() == null) ? null : item.getTitle();

		// The image is loaded into the media view through ImageManager.
		ImageManager.createBuilder(imageView.getContext()).load(item.getAvailableImage()).loadIntoMediaView(imageView);
		titleView.setText(title);
		imageView.setTag(item);

		sourceView.setText(SectionCoverHelper.getSourceLabel(item));

		// Only video items make the play button visible here and tag it with the item.
		if (item.isVideo()) {
			playButton.setVisibility(View.VISIBLE);
			playButton.setTag(item);
		}
		// The context is cast to DetailActivity, so this view must live in one.
		DetailActivity.setupDetailToolbar(this, item, (DetailActivity) getContext());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = (FLMediaView) findViewById(R.id.image);
		// FIT_CENTER keeps the whole image visible and scales it to fit.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		titleView = (FLTextView2) findViewById(R.id.title);
		sourceView = (FLTextView2) findViewById(R.id.source);
		playButton = (ImageButton) findViewById(R.id.video_play_button);
	}

	@Override
	public FeedItem getItem() {
		return item;
	}
}
