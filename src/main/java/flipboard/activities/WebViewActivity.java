/*
 * Lets the user browse to a web page and flip it into a magazine with a caption. onCreate binds
 * the views through ButterKnife, finds the target magazine from the remoteId extra and wires up
 * the web view. Pressing Enter in the URL bar loads a page, and each finished page refreshes the
 * URL bar and reveals the caption area. The post button sends the web view's current URL and the
 * caption text to FlipboardUtils.flipIntoMagazine.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import okhttp3.HttpUrl;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.BlockingWebChromeClient;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FlWebViewClient;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;

import java.util.regex.Matcher;

public class WebViewActivity extends FlipboardActivity {

    /**
     * The magazine that receives the link. onCreate finds it among the current user's magazines
     * using the remoteId intent extra.
     */
    Magazine magazine;

    /**
     * These view fields are filled by ButterKnife.bind in onCreate and set back to null by the
     * binding's unbind.
     */
    @BindView(R.id.search_edit_text)
    FLEditText urlText;

    @BindView(R.id.toolbar)
    FLToolbar toolbar;

    @BindView(R.id.choose_link_web_view)
    FLWebView webView;

    @BindView(R.id.web_loading_progress)
    ProgressBar webProgressBar;

    @BindView(R.id.link_post_button)
    FLTextView postButton;

    @BindView(R.id.caption_layout)
    LinearLayout captionLayout;

    @BindView(R.id.caption_text)
    FLEditText captionText;

    @BindView(R.id.account_avatar)
    ImageView avatar;

    @BindView(R.id.triangle)
    TriangleView triangle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.WebViewActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout. It must also come before setSupportActionBar, which needs the bound toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(this.toolbar);
        this.magazine = FlipboardManager.getInstance().getCurrentUser().findMagazine(getIntent().getStringExtra("remoteId"));
        WebSettings settings = this.webView.getSettings();
        // Pinch zoom works while the on-screen zoom buttons stay hidden. Overview mode with a wide
        // viewport opens pages zoomed out to their full width.
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        this.webView.setWebChromeClient(new BlockingWebChromeClient() {
            @Override
            public final void onProgressChanged(WebView webView, int progress) {
                if (WebViewActivity.this.webProgressBar.getVisibility() != View.VISIBLE) {
                    WebViewActivity.this.webProgressBar.setVisibility(View.VISIBLE);
                }
                // Progress arrives from 0 to 100 and is multiplied by 100, so 45 percent sets the
                // bar to 4500.
                WebViewActivity.this.webProgressBar.setProgress(progress * 100);
            }
        });
        this.webView.setWebViewClient(new FlWebViewClient(this, null) {
            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // INVISIBLE rather than GONE keeps the bar's space in the layout.
                WebViewActivity.this.webProgressBar.setVisibility(View.INVISIBLE);
                // The fade-in runs only while the caption area is hidden, so later pages do not
                // replay it.
                if (WebViewActivity.this.captionLayout.getVisibility() != View.VISIBLE) {
                    WebViewActivity.this.showCaptionLayout();
                }
                // Shows the URL the web view actually holds, which can differ from the typed text
                // once the page has moved elsewhere.
                WebViewActivity.this.urlText.setText(WebViewActivity.this.webView.getUrl());
            }
        });
        this.urlText.setHintTextColor(Color.BLACK);
        this.triangle.setArrowColor(android.support.v4.content.ContextCompat.getColor(this, R.color.gray_90));
        Account accountForService = FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard");
        if (accountForService != null) {
            ImageManager.createBuilder(this).circle().load(accountForService.getProfileImageUrl()).placeholder(R.drawable.avatar_default).loadInto(this.avatar);
        }
        // Enter loads the typed URL, or a Google search for any other text.
        this.urlText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key code is checked, not the action, so both the down and the up event
                // of one Enter press take this branch and return true.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String input = WebViewActivity.this.urlText.getText().toString();
                    if (input.length() != 0) {
                        WebViewActivity webViewActivity = WebViewActivity.this;
                        Matcher matcher = Patterns.WEB_URL.matcher(input);
                        boolean isUrl = matcher.find() && matcher.group().equals(input);
                        String url = input;
                        if (!isUrl) {
                            HttpUrl.Builder builder = new HttpUrl.Builder().scheme("https").host("www.google.com");
                            builder.addPathSegment("search");
                            url = builder.addQueryParameter("q", input).build().toString();
                        } else if (!input.contains("://")) {
                            url = "http://" + input;
                        }
                        webViewActivity.webView.setVisibility(View.VISIBLE);
                        webViewActivity.webView.loadUrl(url);
                        webViewActivity.webProgressBar.setVisibility(View.VISIBLE);
                        webViewActivity.urlText.setText(url);
                        webViewActivity.showCaptionLayout();
                        // The post button is switched on and restyled here, once an address has
                        // been submitted.
                        webViewActivity.postButton.setEnabled(true);
                        webViewActivity.postButton.setBackgroundResource(R.drawable.follow_button);
                        webViewActivity.postButton.setTextColor(android.support.v4.content.ContextCompat.getColor(webViewActivity, R.color.white));
                        ScreenUtil.hideSoftKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    final void showCaptionLayout() {
        // Alpha is reset before showing, so every call fades in from fully transparent: a 100 ms
        // delay, then 300 ms. This includes repeated Enter presses while the layout is already
        // visible.
        this.captionLayout.setAlpha(0.0f);
        this.captionLayout.setVisibility(View.VISIBLE);
        ViewCompat.animate(this.captionLayout).alpha(1.0f).setStartDelay(100L).setDuration(300L).setInterpolator(new DecelerateInterpolator()).withLayer().start();
    }

    @OnClick(R.id.link_post_button)
    public void onPostClick(View v) {
        String text = this.captionText.getText().toString();
        // Posts the web view's URL rather than the URL bar text, so any edits left in the bar are
        // ignored.
        String url = this.webView.getUrl();
        FlipboardUtils.flipIntoMagazine(this, this.magazine, url, text);
    }

    @Override
    public final String getScreenName() {
        return "flip_compose_web_view";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.WebViewActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.WebViewActivity");
        super.onStart();
    }
}
