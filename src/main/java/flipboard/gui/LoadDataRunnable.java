package flipboard.gui;

/**
 * Carries loadDataWithBaseURL arguments so the call can be reposted onto the UI thread unchanged.
 */
final class LoadDataRunnable implements Runnable {
    final FLWebView webView;
    final String baseUrl;
    final String data;
    final String mimeType;
    final String encoding;
    final String historyUrl;

    LoadDataRunnable(final FLWebView webV, final String baseU, final String dat, final String mimeT, final String encodin, final String historyU) {
        webView = webV;
        baseUrl = baseU;
        data = dat;
        mimeType = mimeT;
        encoding = encodin;
        historyUrl = historyU;
    }

    @Override
    public final void run() {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
