/*
 * Shows an RSS item by fetching an HTML template as a watched file, filling its placeholders with
 * item fields, and loading the result into a web view. The init block inflates the layout, shows a
 * loading indicator, installs the web and chrome clients, and registers this view as the file's
 * listener last. onData renders the template on a computation thread and loads it on the main
 * thread. onPageFinished or onReceivedError then hides the indicator. If loading fails, the item's
 * sourceURL is opened externally and the activity finishes. The listener is removed on detach, on
 * failure, or once a render's subscription ends.
 */
package flipboard.gui.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.gui.BlockingWebChromeClient
import flipboard.gui.FLBusyView
import flipboard.gui.FLWebView
import flipboard.gui.ViewBinder
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.VideoFragment
import flipboard.lexer.Automaton
import flipboard.lexer.RegexLexer
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.WatchedFile
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.WebUtils
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.util.FlWebViewClient
import flipboard.util.FlipboardUtils
import flipboard.util.Navigator
import flipboard.util.TimeFormatter
import rx.Observable
import java.net.URLDecoder
import java.util.Locale

/** Detail view that renders an RSS item through an HTML template in a web view */
class RssDetailView(detailActivity: DetailActivity, item: FeedItem) : BaseItemView(detailActivity, item), WatchedFile.Listener {

    val web: FLWebView by ViewBinder.bind(this, R.id.web_preview)
    /**
     * Created on first use. Dismissing the dialog also calls hideVideoFragment, so a full-screen
     * video and its fragment always close together.
     */
    val videoFragment: VideoFragment by lazy {
        val videoFragment = VideoFragment()
        videoFragment.setListener(object : DialogListenerAdapter() {
            override fun onDismiss(dialog: android.support.v4.app.DialogFragment?) {
                hideVideoFragment()
            }
        })
        videoFragment
    }
    var mgr = FlipboardManager.instance
    var tablet = FlipboardManager.instance.isTablet
    private var loadingSpinner: FLBusyView? = null
    private var loadingIndicator: View? = null
    /**
     * Kept as a field, so it stays true across every later render of this view, not just within
     * one call to renderTemplate.
     */
    private var headAdded = false
    val detailActivity: DetailActivity
    /**
     * Holds the handle returned by watchFile, so that each exit path can remove this listener.
     */
    var remoteWatchedTemplate: WatchedFile? = null

    companion object {
        /**
         * These are the token types produced by TEMPLATE_PATTERNS. TEXT is copied unchanged, and
         * each of the other types is replaced with a value in renderTemplate.
         */
        private val TEXT = 0 // raw text (no replacement necessary)
        private val LANGUAGE = 1 // placeholder for language
        private val CUSTOM_CLASSES = 2 // stylesheet class customization
        private val TITLE = 3 // title
        private val FEED_TITLE = 4 // contributing feed title
        private val DATE = 5 // date
        private val SOURCE_URL = 6 // URL of original post
        private val AUTHOR = 7 // author display name
        private val RSS_TEXT = 8 // text of the post
        private val HEAD = 9 // head tag
        private val HEAD_STYLE =
                "<head><style type=\"text/css\">@font-face{font-family: HelveticaNeueLTW1G-MdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-MdCn.otf)}@font-face{font-family: HelveticaNeueLTW1G-LtCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-LtCn.otf)}@font-face{font-family: HelveticaNeueLTW1G-Cn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-Cn.otf)}@font-face{font-family: HelveticaNeueLTW1G-BdCn; src: url(file:///android_asset/fonts/HelveticaNeueLTW1G-BdCn.otf)}</style>"
        /**
         * The last pattern matches a lone { or <, or any run of characters containing neither.
         * This ensures every part of a template matches some pattern, including braces and tags
         * that are not placeholders.
         */
        private val TEMPLATE_PATTERNS = Automaton().apply {
            addPattern("{language}", LANGUAGE)
            addPattern("{custom}", CUSTOM_CLASSES)
            addPattern("{title}", TITLE)
            addPattern("{feedTitle}", FEED_TITLE)
            addPattern("{date}", DATE)
            addPattern("{sourceURL}", SOURCE_URL)
            addPattern("{author}", AUTHOR)
            addPattern("{text}", RSS_TEXT)
            addPattern("<head>", HEAD)
            addPattern("({|<)|[^{<]+", TEXT)
            compile()
        }
    }

    /**
     * Shared by the dialog's dismiss listener and onHideCustomView, so both paths hide the custom
     * view before dismissing.
     */
    private fun hideVideoFragment() {
        videoFragment.hideCustomView()
        videoFragment.dismiss()
    }

    init {
        this.detailActivity = detailActivity

        inflateLayout()
        DetailActivity.setupDetailToolbar(this, item, detailActivity)
        val prefs = detailActivity.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        // When the override_rss_html preference is set, its value replaces the template URL from
        // the config.
        val templateHtml = prefs.getString("override_rss_html", ConfigSettingStore.getConfig().FeedTemplateHTMLURLString)
        web.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        web.settings.pluginState = WebSettings.PluginState.ON
        loadingSpinner = findViewById<View>(R.id.loading_indicator_spinner) as FLBusyView?
        loadingIndicator = findViewById(R.id.loading_indicator_with_text)
        FlipboardUtils.checkUiThread("RSSDetailView:showLoadingIndicator")
        // Tablets use the indicator with text and phones use the spinner. hideLoadingIndicator
        // makes the same choice, so the view that is shown here is the one that gets hidden.
        val indicator = if (FlipboardManager.instance.isTablet) loadingIndicator else loadingSpinner
        indicator?.let {
            if (indicator.visibility != View.VISIBLE) {
                // Only group items fade in; other items show the indicator at once.
                if (isGroupItem) {
                    indicator.startAnimation(AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_in))
                }
                indicator.visibility = View.VISIBLE
            }
        }
        web.webViewClient = object : FlWebViewClient(detailActivity, item) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return true
                } else {
                    var newUrl = url.replace("/%23".toRegex(), "/#")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(newUrl))
                    // A link goes to an external app when one can handle it; otherwise it opens in
                    // an in-app detail view. Either way the method returns true, so the web view
                    // never navigates away from the rendered template.
                    if (ScreenUtil.canHandleIntent(context, intent)) {
                        detailActivity.startActivity(intent)
                    } else {
                        FlipboardUtils.openDetail(detailActivity, newUrl, item.sectionID)
                    }
                    return true
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                hideLoadingIndicator()
                LOG.debug("error received %s - %s - %s", errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideLoadingIndicator()
            }

            override fun handleFlipmagUrl(command: String, uri: Uri?, view: WebView): Boolean {
                if (!super.handleFlipmagUrl(command, uri, view)) {
                    // A showHTML command that contains an encoded <img tag opens that image in a
                    // detail view. Any other showHTML command passes the text after "?url=" as
                    // flipmag_show_html, or "" when that prefix is missing.
                    if (command.startsWith("//showHTML")) {
                        val intent = Navigator.createDetailIntent(detailActivity, null, detailActivity.section?.tocSection?.remoteid, true, false, "detail")
                        if (command.contains("%3Cimg")) {
                            // "src%3D%22" is 9 characters long, so adding 9 skips to the start of
                            // the encoded src value, which ends at the next %22. For example,
                            // "...%3Cimg%20src%3D%22a.jpg%22..." yields "a.jpg".
                            val imageUrl = command.substring(command.indexOf("src%3D%22") + 9, command.indexOf("%22", command.indexOf("src%3D%22") + 9))
                            intent.putExtra("detail_image_url", WebUtils.urlDecode(imageUrl))
                            detailActivity.startActivity(intent)
                            detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        } else {
                            intent.putExtra("flipmag_show_html", command.substringAfter("//showHTML?url=", ""))
                            detailActivity.startActivity(intent)
                        }
                    } else if (command.startsWith("//showImage")) {
                        val imageUrl: String
                        // The parsed uri's url parameter is used when a uri is given. Otherwise
                        // the part of the command after "?url=" is URL-decoded as UTF-8.
                        if (uri != null) {
                            imageUrl = uri.getQueryParameter("url")!!
                        } else {
                            imageUrl = URLDecoder.decode(command.substringAfter("//showImage?url=", ""), "UTF-8")
                        }
                        LOG.info("FLBridge showImage %s, imageUrl %s", command, imageUrl)
                        val intent = Navigator.createDetailIntent(detailActivity, null, detailActivity.section?.tocSection?.remoteid, true, false, "detail")
                        intent.putExtra("detail_image_url", imageUrl)
                        detailActivity.startActivity(intent)
                        detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                    // After any command that super did not handle, the page's bridge is marked
                    // ready again. The method always returns true, so the web view never loads
                    // these URLs itself.
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }
                return true
            }

            override fun handleFlipboardUrl(command: String, uri: Uri, view: WebView): Boolean {
                if (!super.handleFlipboardUrl(command, uri, view)) {
                    view.loadUrl("javascript:FLBridge.setReady(true);")
                }
                return true
            }
        }
        web.webChromeClient = object : BlockingWebChromeClient() {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // Full-screen video is shown only while the activity is resumed; requests at other
                // times are ignored.
                if (detailActivity.isResumed()) {
                    videoFragment.showCustomView(view, callback)
                    videoFragment.showIfAttached(detailActivity.supportFragmentManager, "video_fragment")
                }
            }

            override fun onHideCustomView() {
                hideVideoFragment()
            }
        }
        // Registration comes after both clients are installed, so any data delivered to onData
        // loads into a fully configured web view.
        remoteWatchedTemplate = mgr.watchFile(templateHtml, this)
    }


    override fun getLayoutId(): Int {
        // The tablet flag chooses the layout here, and onLayoutInflated makes the matching toolbar
        // change.
        return if (tablet) R.layout.detail_item_web_tablet else R.layout.detail_item_web
    }

    /**
     * The template is read token by token until nextToken returns -1, and each token is copied or
     * replaced. Item fields are HTML-escaped, and null fields become "". rssText is appended
     * unescaped, so its markup renders as HTML.
     */
    fun renderTemplate(template: String): String {
        val lexer = RegexLexer(template)
        lexer.pushPattern(TEMPLATE_PATTERNS)
        // The buffer starts at 1.5 times the template length, since substitutions usually make the
        // result longer. A 1000-character template starts with a capacity of 1500.
        val sb = StringBuilder((template.length * 1.5f).toInt())
        var tokenType: Int = lexer.nextToken()
        while (tokenType != -1) {
            tokenType = lexer.tokenType
            if (tokenType == TEXT)
                sb.append(lexer.text)
            else if (tokenType == LANGUAGE)
                sb.append(Locale.getDefault().language)
            else if (tokenType == CUSTOM_CLASSES)
                sb.append(WebUtils.htmlEscape(customClasses))
            else if (tokenType == TITLE)
                sb.append(if (item.title != null) WebUtils.htmlEscape(item.title) else "")
            else if (tokenType == FEED_TITLE)
                sb.append(if (item.feedTitle != null) WebUtils.htmlEscape(item.feedTitle) else "")
            else if (tokenType == DATE)
                // dateCreated is multiplied by 1000, which treats it as seconds: 1,500,000 becomes
                // 1,500,000,000 ms.
                sb.append(WebUtils.htmlEscape(TimeFormatter.formatDateTime(detailActivity, item.dateCreated * 1000L).toString()))
            else if (tokenType == SOURCE_URL)
                // Each /# is escaped to /%23 before HTML escaping. shouldOverrideUrlLoading undoes
                // this when the link is followed.
                sb.append(item.sourceURL?.let { WebUtils.htmlEscape(it.replace("/#".toRegex(), "/%23")) } ?: "")
            else if (tokenType == AUTHOR)
                sb.append(if (item.authorDisplayName != null) WebUtils.htmlEscape(item.authorDisplayName) else "")
            else if (tokenType == RSS_TEXT)
                sb.append(item.rssText)
            else if (tokenType == HEAD) {
                // Only the first <head> matched during this view's lifetime is replaced with
                // HEAD_STYLE, which opens the head and adds the font-face style block. Every later
                // <head> is copied exactly as matched.
                if (!headAdded) {
                    sb.append(HEAD_STYLE)
                    headAdded = true
                } else {
                    sb.append(lexer.text)
                }
            }
            tokenType = lexer.nextToken()
        }
        return sb.toString()
    }

    /**
     * Any custom classes come first, followed by "fullscreen". For example, "dark wide" gives
     * "dark wide fullscreen", and a null or empty value gives just "fullscreen".
     */
    private val customClasses: String
        get() {
            val sb = StringBuilder()
            if (item.rssCustomClasses != null) {
                sb.append(item.rssCustomClasses)
            }
            if (sb.isNotEmpty()) {
                sb.append(" ")
            }
            sb.append("fullscreen")
            return sb.toString()
        }

    override fun onLayoutInflated() {
        super.onLayoutInflated()
        // Only phones, which use the non-tablet layout, get a transparent toolbar.
        if (!tablet) {
            (findViewById<View>(R.id.toolbar) as FLToolbar).styled.makeTransparent(true)
        }
    }

    fun hideLoadingIndicator() {
        val indicator = if (FlipboardManager.instance.isTablet) loadingIndicator else loadingSpinner
        // Nothing happens unless the indicator is currently visible, so repeated calls from
        // onPageFinished and onReceivedError are harmless.
        if (indicator != null && indicator.visibility == View.VISIBLE) {
            mgr.runOnUiThread() {
                var delay = 0
                if (isGroupItem) {
                    val alphaAnimation = AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_out)
                    indicator.startAnimation(alphaAnimation)
                    delay = alphaAnimation.duration.toInt()
                }
                // For group items, GONE is delayed by the fade-out's duration so the animation
                // finishes first. With a 300 ms fade, the indicator disappears 300 ms later; for
                // other items the delay is 0.
                mgr.postDelayed({ indicator.visibility = View.GONE }, delay.toLong())
            }
        }
    }

    /** Stops listening for template updates and stops loading when the view is detached. */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Detaching stops further template updates and any page load still in progress.
        remoteWatchedTemplate?.removeListener(this)
        web.stopLoading()
    }

    override fun onLoadError(msg: String) {
        mgr.runOnUiThread() {
            // When the template cannot be fetched, the item's sourceURL is opened in an external
            // viewer and this activity finishes. The listener is also removed, so no later data
            // renders into it. onFailure does the same.
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        remoteWatchedTemplate?.removeListener(this)
    }

    override fun onFailure(msg: String) {
        mgr.runOnUiThread() {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        remoteWatchedTemplate?.removeListener(this)
    }

    override fun onData(remote: String, data: ByteArray, fromCache: Boolean) {
        // Render the template off the main thread
        Observable.just(data)
                .subscribeOnComputation()
                .map { renderTemplate(String(it, Charsets.UTF_8)) }
                .observeOnMainThread()
                .doOnNext { html ->
                    val formFactor = if (tablet) "'tablet'" else "'phone'" // quoted as a JavaScript string literal
                    // The page globals are set through a javascript: URL before the rendered HTML
                    // is loaded. formFactor carries its own quotes so it becomes a string literal.
                    web.loadUrl("javascript:window.flipboardShowImageEnabled = true;window.flipboardFormFactor = $formFactor;")
                    // The base URL is used only when rssBaseURL exists and differs from sourceURL;
                    // otherwise it is null.
                    val baseUrl = if (item.rssBaseURL != null && item.rssBaseURL != item.sourceURL) item.rssBaseURL else null
                    web.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
                }
                .doOnUnsubscribe { remoteWatchedTemplate?.removeListener(this) }
                .subscribe(ErrorLoggingSubscriber())
    }
}
