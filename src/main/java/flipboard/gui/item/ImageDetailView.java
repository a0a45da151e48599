/*
 * Full-screen zoomable image with an optional title, gallery title and click-out button, the last
 * two taken from the item's render hints. It also reports ad metrics. The display metric fires at
 * construction and on every activity start. The viewed metric, with its duration, fires on
 * activity stop or on detach. viewStartTime marks an open viewing interval, so each interval is
 * reported only once.
 */
package flipboard.gui.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import rx.functions.Action1;

import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.ActivityTracker.ActivityEvent;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.util.ImageManager;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageDetailView extends FrameLayout {
	private final FeedItem item;
	private final Section section;
	String imageUrl, title;
	@BindView(R.id.image)
	ImageViewTouch image;
	@BindView(R.id.title)
	FLTextView titleView;
	@BindView(R.id.storyboard_album_item_button)
	Button albumItemButton;
	@BindView(R.id.album_item_title)
	FLTextView albumItemTitle;

	/**
	 * A value of -1 means no viewing interval is open, so reportViewed does nothing.
	 */
	long viewStartTime = -1;

	public ImageDetailView(Context context, Section section, FeedItem item) {
		super(context);
		this.item = item;
		this.section = section;
		this.imageUrl = item.getLargestUrl();
		this.title = item.getTitle();
		initialize();
	}

	/**
	 * Built from a URL alone: there is no item or section, so no render hints and no metrics are
	 * reported. The toolbar is set up with a null item.
	 */
	public ImageDetailView(Context context, String imageUrl) {
		super(context, null);
		this.imageUrl = imageUrl;
		this.title = null;
		this.item = null;
		this.section = null;
		initialize();
	}

	private void initialize() {
		setBackgroundColor(Color.BLACK);
		LayoutInflater.from(getContext()).inflate(R.layout.detail_item_image, this, true);
		ButterKnife.bind(this);
		titleView.setText(title);
		image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		// Load errors are logged by the subscriber rather than thrown.
		ImageManager.createBuilder(getContext()).load(imageUrl).loadBitmapInto(image).subscribe(new ErrorLoggingSubscriber<View>());
		// A null item means no render hints, which leads to the toolbar branch below.
		CustomizationsRenderHints renderHints = item != null ? item.getItemRenderHints() : null;

		if (renderHints != null) {
			String galleryTitle = renderHints.getGalleryTitle();
			if (!TextUtils.isEmpty(galleryTitle)) {
				albumItemTitle.setText(galleryTitle);
				albumItemTitle.setVisibility(View.VISIBLE);
			}

			final String buttonText = renderHints.getClickOutButtonText();
			final String clickOutUrl = renderHints.getClickOutButtonURL();
			// The button is shown only when both its text and its URL are non-empty.
			if (!TextUtils.isEmpty(buttonText) && !TextUtils.isEmpty(clickOutUrl)) {
				albumItemButton.setText(buttonText);
				albumItemButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// click out
						Ad flintAd = item.getFlintAd();
						// With an ad and a section, the click goes through AdManager and is
						// tracked. Otherwise the app's URL handler gets the first try, and an
						// ACTION_VIEW intent is the fallback.
						if (flintAd != null && section != null) {
							AdManager.handleAdClickUrl((FlipboardActivity)getContext(), section, flintAd, clickOutUrl);
							AdManager.trackAdClick(flintAd.click_value, flintAd.click_tracking_urls, flintAd);
						} else if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutUrl), "advertisement", null)) {
							getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)));
						}
					}
				});
				albumItemButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Only items without render hints get the detail toolbar
			DetailActivity.setupDetailToolbar(this, item, (DetailActivity) getContext());
		}
		// The display metric is reported, then the first viewing interval starts.
		reportDisplayed();
		viewStartTime = SystemClock.elapsedRealtime();
	}

	public void setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener listener) {
		image.setSingleTapListener(listener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Reported before super so the open interval is closed while the view is still intact.
		reportViewed();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		// bindView ends the subscription when the view detaches. For example, a start at 10000 ms
		// and a stop at 13500 ms report 3500 ms; a detach afterwards reports nothing more.
		ActivityTracker.observeEvents().compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(ImageDetailView.this)).subscribe(new Action1<ActivityEvent>() {
			@Override
			public final void call(ActivityEvent event) {
				if (event instanceof ActivityEvent.ActivityStopped) {
					reportViewed();
				} else if (event instanceof ActivityEvent.ActivityStarted) {
					reportDisplayed();
					viewStartTime = SystemClock.elapsedRealtime();
				}
			}
		});
		super.onAttachedToWindow();
	}

	final void reportViewed() {
		// Nothing is reported without an item, a viewed metric, or an open interval.
		if (item != null && item.getMetricValues() != null && item.getMetricValues().viewed != null && viewStartTime >= 0) {
			// Duration counts from the last start; the start time is cleared once reported so a
			// stop followed by detach reports only once.
			long viewedDuration = SystemClock.elapsedRealtime() - viewStartTime;
			AdManager.trackAdMetricWithCount(item.getMetricValues().viewed, viewedDuration, null, null);
			viewStartTime = -1;
		}
	}

	final void reportDisplayed() {
		// There is no timing gate here, so every start reports the display metric again.
		if (item != null && item.getMetricValues() != null && item.getMetricValues().display != null) {
			AdManager.trackAdView(item.getMetricValues().display, null, false);
		}
	}
}
