/*
 * Hosts a drawer list backed by ContentDrawerAdapter and pages in more items as the user scrolls
 * to the end. onFinishInflate looks up the list, the empty-state views and the toolbar, so every
 * other method assumes inflation has finished. Paging runs only while both serviceId and pageKey
 * are non-null. onScroll then asks FlipboardManager's client for the next section list and appends
 * the results on the UI thread. pageKey serves both as the next-page cursor and as the guard
 * against a second request while one is in flight.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

import java.util.List;

public class ContentDrawerView extends RelativeLayout implements AbsListView.OnScrollListener {
    public ListView listView;

	public ContentDrawerAdapter adapter;
	TextView emptyText;
	FLBusyView busyView;
    public boolean hasContent = true;

	public ContentDrawerView(Context context) {
		super(context);
	}

	public ContentDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// A layout may supply either list id; the start variant is tried first and the common one
		// is the fallback.
		listView = (ListView) findViewById(R.id.menu_list_start);
		if (listView == null) {
			listView = (ListView) findViewById(R.id.menu_list_common);
		}

		listView.setEmptyView(findViewById(R.id.empty_container));
		emptyText = (FLTextView) findViewById(R.id.empty_text);
		busyView = (FLBusyView) findViewById(R.id.empty_spinner);
		// The cast requires this view to be inflated inside a FlipboardActivity.
		adapter = new ContentDrawerAdapter((FlipboardActivity) getContext());
		listView.setAdapter(adapter);

		toolbar = (FLToolbar) findViewById(R.id.toolbar);
	}

	/**
	 * interrupts clicks and taps from bubbling up to views below
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		// The superclass still receives the event, but its return value is ignored.
		super.onTouchEvent(event);
		return true;
	}

	public void setHasContent(boolean hasContent) {
		this.hasContent = hasContent;
	}

	public String title;
	public String subtitle;
	public String serviceId;
	public volatile String pageKey;
	private FLToolbar toolbar;

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Call setServiceId first: the scroll listener is attached only when both values are non-null
	 * at this point.
	 */
	public void setPageKey(String pageKey) {
		this.pageKey = pageKey;
		if (serviceId != null && pageKey != null) {
			listView.setOnScrollListener(this);
		}
	}

	public final void setTitleAndSubtitle(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
		if (toolbar != null) {
			toolbar.setTitle(title);
		}
	}

	public void setItems(List<ContentDrawerListItem> items) {
		adapter.setItems(items);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (serviceId != null && pageKey != null) {
			// Triggers once the last row is visible, e.g. first 10 + visible 5 >= total 15; the
			// totalItemCount > 0 test keeps an empty list from triggering a load.
			boolean loadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount);
			if (loadMore) {
				final String nextPageKey = pageKey;
				// Clearing the key before the request makes later scroll callbacks skip loading
				// until a response restores it, so only one page is requested at a time.
				pageKey = null;
				final ContentDrawerAdapter adapter = this.adapter;
				adapter.showLoading();
				FlipboardManager flipboardManager = FlipboardManager.getInstance();
				flipboardManager.flapClientCore.getSectionLists(flipboardManager.getCurrentUser(), flipboardManager.getConfigService(serviceId), nextPageKey, new FlapService.SectionListCallback() {
					@Override
					public void onSuccess(SectionListResult resultObject) {
						final SectionListResult result = resultObject;
						FlipboardManager.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result.getItems() != null) {
									for (ContentDrawerListItem item : result.getItems()) {
										adapter.addItem(item);
									}
								}
								adapter.hideLoading();
								// A null key in the result stops further paging, since onScroll
								// requires a non-null key.
								pageKey = result.pageKey;
							}
						});
					}

					@Override
					public void onError(String errorMessage) {
						FlipboardManager.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.hideLoading();
								// Restoring the old key makes the next scroll to the bottom retry
								// the same page.
								pageKey = nextPageKey;
							}
						});
					}
				});
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public final void showNoItemsMessage() {
		setEmptyMessage(getResources().getString(R.string.no_items, true, false));
	}

	/**
	 * Posted through runOnUiThread so that callers on other threads can use it; it sets and shows
	 * the message text and hides the spinner.
	 */
	public final void setEmptyMessage(final String message) {
		FlipboardManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean showEmpty = false;

				if (emptyText != null) {
					emptyText.setText(message);
					ScreenUtil.setVisibility(emptyText, View.VISIBLE);
				}

				if (busyView != null) {
					busyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
}
