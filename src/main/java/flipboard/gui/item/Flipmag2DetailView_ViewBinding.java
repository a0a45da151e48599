package flipboard.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.a.b_2;

import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;

public class Flipmag2DetailView_ViewBinding implements Unbinder {
	private Flipmag2DetailView target;

	public Flipmag2DetailView_ViewBinding(Flipmag2DetailView target, View source) {
		this.target = target;

		// Both lookups are required and type-checked, naming the field on failure.
		target.webview = b_2.b(source, R.id.flipmag_webview, "field 'webview'", FLWebView.class);
		target.toolbar = b_2.b(source, R.id.flipmag_toolbar, "field 'toolbar'", FLToolbar.class);
	}
}
