/*
 * Receives the result of the share-target request made when an account is checked, and hands both
 * outcomes to FlipboardManager.runOnUiThread so the page's views are changed there. Success is
 * applied by ShareTargetApplyRunnable; an error hides the spinner and shows the no-items text,
 * leaving the list empty.
 */
package flipboard.activities;

import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLTextView2;
import flipboard.model.ConfigService;
import flipboard.model.SectionListResult;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;

final class ShareTargetFetchCallback implements FlapService.SectionListCallback {
	/**
	 * Views, adapter and service of the one pushed page this callback serves.
	 */
	final View spinner;
	final FLTextView2 emptyText;
	final ConfigService service;
	final ChooseAccountActivity activity;
	final ChooseAccountActivity.AccountAdapter adapter;

	ShareTargetFetchCallback(ChooseAccountActivity activity, ChooseAccountActivity.AccountAdapter adapter, ConfigService service, View spinner, FLTextView2
			emptyText) {
		this.activity = activity;
		this.adapter = adapter;
		this.service = service;
		this.spinner = spinner;
		this.emptyText = emptyText;
	}

	@Override
	public void onSuccess(SectionListResult result) {
		FlipboardManager.getInstance().runOnUiThread(new ShareTargetApplyRunnable(this, result));
	}

	@Override
	public void onError(String errorMessage) {
		FlipboardManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				spinner.setVisibility(View.GONE);
				emptyText.setText(
						activity.getResources().getString(R.string.no_items));
			}
		});
	}
}
