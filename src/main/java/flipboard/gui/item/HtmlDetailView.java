/*
 * The view places an FLWebView inside a BaseItemView page of the detail screen. Both constructors
 * inflate the layout, find the web view and configure it in setupWebView. Only the item
 * constructor also sets up the toolbar and starts loading; with the other one the caller loads a
 * page through loadUrl or webView. canGoBack lets the activity route back presses into the page
 * history first. addContactButton adds an overlay button that onLayout pins to the bottom.
 */
package flipboard.gui.item;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import flipboard.activities.DetailActivity;
import flipboard.app.R;
import flipboard.gui.BlockingWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.util.FlWebViewClient;

/**
 * Detail view that shows a web page: an item's page (its AMP page when it has one), or a URL or
 * HTML the detail activity loads into {@link #webView} itself.
 */
public class HtmlDetailView extends BaseItemView {
    public final FLWebView webView;
    private final DetailActivity detailActivity;
    private final boolean tablet;
    private Button contactButton;

    /**
     * A view for a URL or HTML that the caller loads; with closeButton the toolbar gets a close
     * icon that finishes the activity.
     */
    public HtmlDetailView(DetailActivity detailActivity, boolean closeButton) {
        super(detailActivity, null);
        this.detailActivity = detailActivity;
        this.tablet = FlipboardManager.getInstance().isTablet();
        inflateLayout();
        // The cast requires both the tablet and the phone layout to contain an FLWebView with id
        // web_preview.
        webView = (FLWebView) findViewById(R.id.web_preview);
        setupWebView();
        if (closeButton) {
            FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
            // When the layout has no toolbar, the close icon is simply not added.
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.icon_clear);
                toolbar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the outer instance explicitly, because this code runs inside the
                        // anonymous listener.
                        HtmlDetailView.this.detailActivity.finish();
                    }
                });
            }
        }
    }

    /** A view that loads the item's page. */
    public HtmlDetailView(DetailActivity detailActivity, FeedItem item) {
        super(detailActivity, item);
        this.detailActivity = detailActivity;
        this.tablet = FlipboardManager.getInstance().isTablet();
        inflateLayout();
        webView = (FLWebView) findViewById(R.id.web_preview);
        // Only the item constructor sets up the detail toolbar; the URL constructor only adds the
        // optional close icon.
        DetailActivity.setupDetailToolbar(this, item, detailActivity);
        setupWebView();
        // The AMP page is preferred when the item has one. With no URL, nothing is loaded and the
        // page stays blank.
        String url = item.isAMP() ? item.getSourceAMPURL() : item.getSourceURL();
        if (url != null) {
            loadUrl(url);
        }
    }

    private void setupWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for every page this view loads. FlWebViewClient
        // receives the activity and this view's item.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new FlWebViewClient(detailActivity, item));
        webView.setWebChromeClient(new BlockingWebChromeClient());
    }

    @Override
    protected int getLayoutId() {
        // The tablet flag, read once in the constructor, picks between the two layouts.
        return tablet ? R.layout.detail_item_web_tablet : R.layout.detail_item_web;
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Goes back in the web view's history when it has somewhere to go back to.
     *
     * @return whether it went back (the back press is then used up)
     */
    public boolean canGoBack() {
        // Despite its name, this method navigates as well as answers, so call it only when a back
        // press should be used up.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Puts a contact button at the bottom of the page that runs the listener. */
    public void addContactButton(View.OnClickListener listener) {
        contactButton = new Button(getContext());
        contactButton.setText(R.string.contact_support_button);
        contactButton.setOnClickListener(listener);
        addView(contactButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * The page fills the view as in the base class; the contact button keeps its own size,
     * centred at the bottom.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (contactButton != null) {
            int width = contactButton.getMeasuredWidth();
            int height = contactButton.getMeasuredHeight();
            // The button is centred horizontally and sits on the bottom edge, in this view's own
            // coordinates. Example: a 1080×1920 view with a 300×120 button places it at left 390,
            // top 1800, right 690, bottom 1920.
            int left = (r - l - width) / 2;
            contactButton.layout(left, b - t - height, left + width, b - t);
        }
    }
}
