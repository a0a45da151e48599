/*
 * ButterKnife binding for WebViewActivity. The constructor fills the activity's view fields from
 * the layout and routes post-button clicks to onPostClick; unbind clears those fields and the
 * listener again.
 */
package flipboard.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;

public class WebViewActivity_ViewBinding implements Unbinder {

    /**
     * The activity being bound. unbind sets it to null, which is how a second unbind is detected.
     */
    private WebViewActivity target;

    /**
     * Kept so that unbind can detach the click listener after the activity's postButton field has
     * been cleared.
     */
    private View postButtonView;

    /**
     * Binds each view by id into the activity's fields; Utils.findRequiredViewAsType fails with
     * the quoted field name when a required view is missing from the layout.
     */
    public WebViewActivity_ViewBinding(final WebViewActivity webViewActivity, View view) {
        this.target = webViewActivity;
        webViewActivity.urlText = Utils.findRequiredViewAsType(view, R.id.search_edit_text, "field 'urlText'", FLEditText.class);
        webViewActivity.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
        webViewActivity.webView = Utils.findRequiredViewAsType(view, R.id.choose_link_web_view, "field 'webView'", FLWebView.class);
        webViewActivity.webProgressBar = Utils.findRequiredViewAsType(view, R.id.web_loading_progress, "field 'webProgressBar'", ProgressBar.class);
        // The post view is found once and used for both the field cast and the click wiring, so
        // its missing-view message names both.
        View postView = Utils.findRequiredView(view, R.id.link_post_button, "field 'postButton' and method 'onPostClick'");
        webViewActivity.postButton = Utils.castView(postView, R.id.link_post_button, "field 'postButton'", FLTextView.class);
        this.postButtonView = postView;
        postView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view2) {
                webViewActivity.onPostClick(view2);
            }
        });
        webViewActivity.captionLayout = Utils.findRequiredViewAsType(view, R.id.caption_layout, "field 'captionLayout'", LinearLayout.class);
        webViewActivity.captionText = Utils.findRequiredViewAsType(view, R.id.caption_text, "field 'captionText'", FLEditText.class);
        webViewActivity.avatar = Utils.findRequiredViewAsType(view, R.id.account_avatar, "field 'avatar'", ImageView.class);
        webViewActivity.triangle = Utils.findRequiredViewAsType(view, R.id.triangle, "field 'triangle'", TriangleView.class);
    }

    @Override
    public void unbind() {
        WebViewActivity target = this.target;
        // A second unbind throws IllegalStateException, because target is already null by then.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.urlText = null;
        target.toolbar = null;
        target.webView = null;
        target.webProgressBar = null;
        target.postButton = null;
        target.captionLayout = null;
        target.captionText = null;
        target.avatar = null;
        target.triangle = null;

        // Removing the listener drops the anonymous listener's reference to the activity.
        postButtonView.setOnClickListener(null);
        postButtonView = null;
    }
}
