/*
 * A Toast whose view is an inflated layout holding an optional icon and a line of text, centered
 * vertically. The static show helpers do not use this toast. They post to the UI thread and show
 * the message on the activity's status banner, with a check icon, a fail icon or no icon. They do
 * nothing for a null activity.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

/**
 * Toast with a simple icon and text layout.
 */
public final class Toaster extends Toast {
    private final ImageView iconView;
    public final ViewGroup container;
    private final TextView textView;

    /**
     * The view is set before the lookups. setIcon(0) hides the icon until one is given.
     */
    private Toaster(Context context, String message) {
        super(context);
        container = new FrameLayout(context);
        View.inflate(context, R.layout.toast_layout, container);
        setView(container);
        iconView = (ImageView) container.findViewById(R.id.image);
        textView = (TextView) container.findViewById(R.id.text);
        setIcon(0);
        setText(message);
        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    }

    public Toaster(Context context, String message, byte unused) {
        this(context, message);
    }

    /**
     * Starts with a null message; text is set later through setText or showWithIcon.
     */
    public Toaster(Context context) {
        this(context, null, (byte) 0);
    }

    public static void showCheckToast(final FlipboardActivity activity, final String message) {
        if (null != activity) {
            // Posting through runOnUiThread lets callers on any thread show the banner.
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getStatusBanner().showWithIcon(R.drawable.progress_check, message);
                }
            });
        }
    }

    public static void showFailToast(final FlipboardActivity activity, final String message) {
        if (null != activity) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getStatusBanner().showWithIcon(R.drawable.progress_fail, message);
                }
            });

        }
    }

    public static void showTextToast(final FlipboardActivity activity, final String message) {
        if (null != activity) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getStatusBanner().showWithIcon(0, message);
                }
            });

        }
    }

    /**
     * Shows the message on the activity's status banner, without an icon.
     */
    public static void show(FlipboardActivity activity, String message) {
        showTextToast(activity, message);
    }

    @Override
    public final void setText(int resId) {
        // Writes into the layout's own text view; does nothing when the layout has none.
        if (textView != null) {
            ScreenUtil.setTextResource(textView, resId);
        }
    }

    @Override
    public final void setText(CharSequence message) {
        if (textView != null) {
            ScreenUtil.setText(textView, message);
        }
    }

    public final void setIcon(int resId) {
        if (iconView != null) {
            // A resId of 0 means no icon: the view goes GONE and takes no space in the layout.
            if (resId != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(resId);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    public final void showWithIcon(int icon, String text) {
        setIcon(icon);
        setText(text);
        show();
    }

    public final void showSuccess(String text) {
        showWithIcon(R.drawable.progress_check, text);
    }

    public final void showFailure(String text) {
        showWithIcon(R.drawable.progress_fail, text);
    }

    @Override public final void show() {
        super.show();
        // The container is set visible on every show.
        container.setVisibility(View.VISIBLE);
    }
}
