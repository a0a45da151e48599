/*
 * Hosts a full-screen view that a WebChromeClient passes on for custom display, such as video.
 * showCustomView must be called before the view is created; onCreateView puts the held view into
 * the container, and onViewCreated removes the fragment when none is held. hideCustomView, also
 * run on every onStop, takes the view out and tells the WebChromeClient callback it was hidden.
 * Unlike its base class, this fragment is not retained.
 */
package flipboard.gui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import flipboard.app.R;

/**
 * Shows a custom video view handed over by a WebChromeClient.
 */
public final class VideoFragment extends ManagedDialogFragment {
    ViewGroup videoContainer;
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same as setStyle(STYLE_NO_FRAME, R.style.FloydTheme)
        setStyle(STYLE_NO_FRAME, R.style.FloydTheme);
        // Overrides the retain flag set in the base constructor.
        setRetainInstance(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_fragment, container, false);
        this.videoContainer = (ViewGroup) view.findViewById(R.id.videoview_container);
        if (this.customView != null) {
            // The view is added only once here; a view passed after creation is stored but not
            // shown.
            this.videoContainer.addView(customView);
        }
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        if (customView == null) {
            // Without a custom view there is nothing to show, so the fragment removes itself.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public final void showCustomView(View customView, WebChromeClient.CustomViewCallback customViewCallback) {
        // A second call while a view is held tells the stored callback it was hidden and drops the
        // new view and callback.
        if (this.customView != null) {
            this.customViewCallback.onCustomViewHidden();
        } else {
            this.customView = customView;
            this.customViewCallback = customViewCallback;
        }
    }

    public final void hideCustomView() {
        if (this.customView != null) {
            // Relies on onCreateView having set videoContainer whenever customView is non-null.
            videoContainer.removeView(this.customView);
            this.customView = null;
            this.customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final void onStop() {
        // Stopping always hides the view, so the WebChromeClient learns it is gone before the
        // fragment stops.
        hideCustomView();
        super.onStop();
    }
}
