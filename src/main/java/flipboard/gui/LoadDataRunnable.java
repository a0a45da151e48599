/*
 * Holds the arguments of one loadDataWithBaseURL call so FLWebView can post the call to the UI
 * thread and replay it there unchanged.
 */
package flipboard.gui;

final class LoadDataRunnable implements Runnable {
    final FLWebView webView;
    final String baseUrl;
    final String data;
    final String mimeType;
    final String encoding;
    final String historyUrl;

    LoadDataRunnable(final FLWebView webView, final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        this.webView = webView;
        this.baseUrl = baseUrl;
        this.data = data;
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.historyUrl = historyUrl;
    }

    @Override
    public final void run() {
        // Calls back into FLWebView's override, which now finds itself on the UI thread and loads
        // directly.
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
