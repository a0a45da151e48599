/*
 * Shows the app's bundled license page in a new WebView, which is created each time the view is
 * built and loads a local asset file.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class LicensesFragment extends LifecycleFragment {

    public static LicensesFragment newInstance() {
        return new LicensesFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        WebView webview = new WebView(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webview.setLayoutParams(layoutParams);
        // Loads from the APK's assets folder through the android_asset file URL, so no network
        // access is needed.
        webview.loadUrl("file:///android_asset/licenses.html");

        return webview;
    }
}
