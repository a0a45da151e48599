/*
 * Base for the app's dialog fragments: holds the shared message, outside-touch setting and
 * DialogListener, and wraps showing and dismissing in checks on the host. Instances are retained
 * across configuration changes, and onDestroyView unhooks the dialog's dismiss listener first so
 * tearing down the retained dialog's view does not report a dismissal. show is final and checked
 * for the UI thread; dismiss always goes through dismissAllowingStateLoss, which does nothing
 * without an activity. Cancel and dismiss reach the listener after the framework's own handling.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.util.FlipboardUtils;

/**
 * Common base class to manage visibility and attached state of dialogs.
 */
public abstract class ManagedDialogFragment extends DialogFragment {
    public String message;
    /**
     * Subclasses pass it to their dialog in onCreateDialog; defaults to true.
     */
    public boolean canceledOnTouchOutside = true;
    public DialogListener listener;
    /**
     * True between onAttach and onDetach.
     */
    protected boolean attached;

    public ManagedDialogFragment() {
        setRetainInstance(true);
    }

    public final void setMessage(int resId) {
        this.message = FlipboardManager.getInstance().appContext.getString(resId);
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public final void disableCanceledOnTouchOutside() {
        this.canceledOnTouchOutside = false;
    }

    public final void showIfAttached(FlipboardActivity activity, String tag) {
        // The dialog is skipped without notice when the activity is null or not marked visible.
        if (activity != null && activity.visible) {
            show(activity.getSupportFragmentManager(), tag);
        }
    }

    public final void showIfAttached(FragmentManager manager, String tag) {
        // The same check for callers that hold the screen's fragment manager.
        if (manager != null && !manager.isDestroyed()) {
            show(manager, tag);
        }
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // Passes a tag naming the call, so a call off the UI thread can be told apart.
        FlipboardUtils.checkUiThread("FLDialogFragment:show");
        try {
            super.show(manager, tag);
        } catch (RuntimeException e) {
            // The failure is only recorded as a usage event, never rethrown.
            if (!manager.isStateSaved())
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "exception_showing_dialog_"+tag);
        }
    }

    @Override
    public final void dismiss() {
        // Routed to the state-loss variant, so a dismiss after the host saved its state does not
        // throw.
        dismissAllowingStateLoss();
    }

    @Override
    public final void dismissAllowingStateLoss() {
        FlipboardUtils.checkUiThread("FLDialogFragment:dismissAllowingStateLoss");
        FlipboardActivity activity = (FlipboardActivity) getActivity();
        // With no activity the fragment is detached, so the dismiss is skipped.
        if (activity != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.listener != null) {
            this.listener.onCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.listener != null) {
            this.listener.onDismiss(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Only retained instances unhook the listener; others keep the framework's default.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Marks intents started from a dialog as launched by a Flipboard activity.
     */
    @Override
    public final void startActivity(Intent intent) {
        // The extra is added to the caller's Intent object itself before it is started.
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same flag as in startActivity(Intent), for the result variant.
        intent.putExtra("launched_by_flipboard_activity", true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public final void onAttach(Context context) {
        // Set before super, so the flag is already true during the rest of attachment.
        attached = true;
        super.onAttach(context);
    }

    @Override
    public final void onDetach() {
        attached = false;
        super.onDetach();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Every destroyed dialog fragment calls FlipboardApplication.shutdownTracker once
        // super.onDestroy has run.
        FlipboardApplication.shutdownTracker();
    }
}
