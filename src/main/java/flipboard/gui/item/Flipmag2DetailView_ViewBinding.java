/*
 * Fills Flipmag2DetailView's web view and toolbar fields from a source hierarchy, and nulls them
 * on unbind.
 */
package flipboard.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;

public class Flipmag2DetailView_ViewBinding implements Unbinder {
	private Flipmag2DetailView target;

	public Flipmag2DetailView_ViewBinding(Flipmag2DetailView target, View source) {
		this.target = target;

		// Throws if either id is missing or has the wrong view type.
		target.webview = Utils.findRequiredViewAsType(source, R.id.flipmag_webview, "field 'webview'", FLWebView.class);
		target.toolbar = Utils.findRequiredViewAsType(source, R.id.flipmag_toolbar, "field 'toolbar'", FLToolbar.class);
	}

	@Override
	public void unbind() {
		Flipmag2DetailView target = this.target;
		// A second unbind throws rather than doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.webview = null;
		target.toolbar = null;
	}
}
