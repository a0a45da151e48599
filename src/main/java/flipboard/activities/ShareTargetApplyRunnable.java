/*
 * Applies a fetched share-target list to the page opened for it. Stored selections missing from
 * the fetched ids are dropped, then items are flattened into the adapter, with defaults selected
 * only if nothing remains chosen; if still nothing is, the first item row is selected. The spinner
 * is then hidden and the empty text set to the no-items string, seen only if the list stayed
 * empty.
 */
package flipboard.activities;

import android.view.View;

import flipboard.app.R;
import flipboard.model.SectionListResult;

import java.util.HashSet;
import java.util.Set;

final class ShareTargetApplyRunnable implements Runnable {
	final ShareTargetFetchCallback fetchCallback;
	final SectionListResult result;

	ShareTargetApplyRunnable(ShareTargetFetchCallback fetchCallback, SectionListResult result) {
		this.fetchCallback = fetchCallback;
		this.result = result;
	}

	@Override
	public void run() {
		if (result.results != null) {
			if (fetchCallback.activity.hasShareTargets()) {
				// Example: selected {a, b} while the fetched tree holds only a, so b is left in
				// this copy and removed; a stays, and no defaults are applied.
				Set<String> staleIds = new HashSet<>(fetchCallback.activity.selectedShareTargets.keySet());
				fetchCallback.activity.removeSelectedIds(result.results, staleIds);
				for (String staleId : staleIds) {
					fetchCallback.activity.selectedShareTargets.remove(staleId);
				}
			}
			fetchCallback.activity
					.addSectionItems(result.results, fetchCallback.adapter, fetchCallback.service,
							!fetchCallback.activity.hasShareTargets());

			if (!fetchCallback.activity.hasShareTargets()) {
				int newCount = fetchCallback.adapter.getCount();
				for (int i = 0; i < newCount; ++i) {
					ChooseAccountActivity.ChooseRow row = fetchCallback.adapter.getItem(i);
					if (row.item != null) {
						fetchCallback.activity
								.addShareTargetItem(row.item, fetchCallback.service);
						break;
					}
				}
			}
		}

		fetchCallback.spinner.setVisibility(View.GONE);
		fetchCallback.emptyText
				.setText(fetchCallback.activity.getResources().getString(R.string.no_items));
	}
}
