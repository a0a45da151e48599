/*
 * Shows a flipmag item in a web view with a toolbar above it. The client URL is built from a base
 * URL taken from preferences plus the query parameters of the item's source magazine URL. The view
 * then creates a Flipmag2Bridge and pushes the toolbar height in dp into the page. As a PageSource
 * it acts as one static page drawn from itself.
 */
package flipboard.gui.item;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import okhttp3.HttpUrl;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.app.flip.PageSource;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FlWebViewClient;

@SuppressLint("ViewConstructor")
public class Flipmag2DetailView extends FrameLayout implements PageSource {

	@BindView(R.id.flipmag_webview)
	FLWebView webview;
	@BindView(R.id.flipmag_toolbar)
	FLToolbar toolbar;

	public Flipmag2DetailView(DetailActivity activity, FeedItem item) {
		super(activity);
		activity.getLayoutInflater().inflate(R.layout.detail_item_flipmag2, this, true);
		ButterKnife.bind(this);

		webview.setWebViewClient(new FlWebViewClient(activity, item));
		// A stored "flipmag2_url" preference overrides the default base URL.
		String base = FlipboardManager.getInstance().getPreferences().getString("flipmag2_url", "http://cdn.example/flipmag2");
		HttpUrl sourceUri = HttpUrl.parse(item.getSourceMagazineURL());
		HttpUrl.Builder result = HttpUrl.parse(base).newBuilder();
		// Each source query name is copied over with its first value. For example, ?a=1&a=2&b=3
		// yields ?a=1&b=3, so repeated names collapse to one.
		for (String queryParameterName : sourceUri.queryParameterNames()) {
			result.addQueryParameter(queryParameterName, sourceUri.queryParameter(queryParameterName));
		}
		String clientUrl = result.build().toString();
		webview.loadUrl(clientUrl);
		Flipmag2Bridge bridge = new Flipmag2Bridge(webview);
		// Converts pixels to dp. A 168 px bar at density 3 gives 56; the cast truncates any
		// fraction.
		FlipmagGlobals globals = new FlipmagGlobals((int) (getResources().getDimensionPixelSize(R.dimen.action_bar_height) / getResources().getDisplayMetrics().density));
		bridge.setFlipmagGlobals(globals);
		DetailActivity.bindToolbar(toolbar, activity);
	}

	/**********************************************************************************************
	 * PageSource interface
	 *********************************************************************************************/

	@Override
	public void setNextViewIndex(int index) {
	}

	@Override
	public final void drawPage(Canvas canvas, int index) {
		// The index is ignored, and the whole view draws whatever it currently shows.
		draw(canvas);
	}

	@Override
	public int getPageCount() {
		// Reports zero pages and page 0 as current; this view does no paging of its own.
		return 0;
	}

	@Override
	public void setCurrentPage(int page) {
	}

	@Override
	public int getCurrentPage() {
		return 0;
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Implemented by Flipmag2Bridge, which forwards the globals to the page.
	 */
	public interface FlipmagGlobalsReceiver {
		void setFlipmagGlobals(FlipmagGlobals globals);
	}
}
