/*
 * Applies the same zoom settings from every constructor, so each way of creating the view ends up
 * without zoom.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A web view the user cannot zoom: pages are shown at their own scale, without zoom gestures or
 * zoom controls.
 */
public class FLWebViewNoScale extends WebView {

    public FLWebViewNoScale(Context context) {
        super(context);
        disableScaling();
    }

    public FLWebViewNoScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableScaling();
    }

    public FLWebViewNoScale(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        disableScaling();
    }

    private void disableScaling() {
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        // The built-in zoom controls include pinch zoom, so they are turned off along with zoom
        // support; setDisplayZoomControls hides the on-screen buttons.
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
    }
}
