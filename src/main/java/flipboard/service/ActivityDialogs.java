/*
 * Static helpers that show or dismiss tagged dialog fragments on a FlipboardActivity: "error",
 * "loading", "authenticating" and "maintenance". Each returns at once for a null activity and
 * posts its work to the UI thread. There it acts only if the activity is resumed at that moment.
 * Except for showErrorDialog, the show methods skip when a fragment with their tag already exists,
 * and dismissDialog removes any of them by tag.
 */
package flipboard.service;

import android.app.Activity;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.ProgressDialogFragment;
import flipboard.util.HelpshiftHelper;

public final class ActivityDialogs {
    /**
     * The resumed check sits inside the posted runnable, because the activity may pause between
     * this call and the moment the UI thread runs it.
     */
    public static void showErrorDialog(final FlipboardActivity activity, final String title, final String message, final boolean finish) {
        if (activity == null) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.resumed) {
                    // A previous error dialog is dismissed first, so a new error replaces the old
                    // one instead of stacking on top of it.
                    android.support.v4.app.DialogFragment existingErrorDialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
                    if (existingErrorDialog != null) {
                        existingErrorDialog.dismiss();
                    }

                    AlertDialogFragment errorDialog = new AlertDialogFragment();

                    errorDialog.title = title;
                    errorDialog.message = message;
                    errorDialog.setPositiveText(R.string.ok_button);
                    // With finish set, closing the dialog also finishes the activity the fragment
                    // is attached to at that moment; a detached fragment has no activity, so
                    // nothing is finished.
                    errorDialog.listener = new DialogListenerAdapter() {
                        @Override
                        public void onDismiss(android.support.v4.app.DialogFragment dialogFragment) {
                            super.onDismiss(dialogFragment);

                            if (finish) {
                                Activity activity = dialogFragment.getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    };

                    errorDialog.showIfAttached(activity.getSupportFragmentManager(), "error");
                }
            }
        });
    }

    /**
     * hasDialog runs on the calling thread before the post, so it only sees fragments that were
     * already added when this method was called.
     */
    public static void showLoadingDialog(final FlipboardActivity activity) {
        if (activity == null) {
            return;
        }

        if (hasDialog(activity, "loading")) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment loadingDialog = new ProgressDialogFragment();
                if (activity.resumed) {
                    loadingDialog.setMessage(R.string.loading);
                    // Cancelling the loading dialog finishes the activity as well as dismissing
                    // the dialog, so the screen is not left without its content.
                    loadingDialog.listener = new DialogListenerAdapter() {
                        @Override
                        public void onCancel(android.support.v4.app.DialogFragment fragment) {
                            Activity activity = fragment.getActivity();
                            if (activity != null) {
                                activity.finish();
                                fragment.dismiss();
                            }
                        }
                    };
                    loadingDialog.showIfAttached(activity.getSupportFragmentManager(), "loading");
                }
            }
        });
    }

    /**
     * Shows a progress dialog with no listener attached; dismissDialog(activity, "authenticating")
     * is the way to remove it.
     */
    public static void showAuthenticatingDialog(final FlipboardActivity activity) {
        if (activity == null) {
            return;
        }

        if (hasDialog(activity, "authenticating")) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.resumed) {
                    ProgressDialogFragment authenticatingDialog = new ProgressDialogFragment();
                    authenticatingDialog.setMessage(R.string.authenticating);
                    authenticatingDialog.showIfAttached(activity.getSupportFragmentManager(), "authenticating");
                }
            }
        });
    }

    public static void showMaintenanceDialog(final FlipboardActivity activity) {
        if (activity == null) {
            return;
        }

        if (hasDialog(activity, "maintenance")) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.resumed) {
                    AlertDialogFragment dialogFragment = new AlertDialogFragment();
                    dialogFragment.setTitle(R.string.under_construction_title);
                    dialogFragment.setMessage(R.string.under_construction_msg);
                    dialogFragment.setPositiveText(R.string.ok_button);
                    dialogFragment.setNegativeText(R.string.help_button);
                    // The negative button, labelled with the help text, opens the help center for
                    // this same activity.
                    dialogFragment.listener = new DialogListenerAdapter() {
                        @Override
                        public void onNegative() {
                            HelpshiftHelper.showHelpCenter(activity);
                        }
                    };
                    if (activity.resumed) {
                        dialogFragment.showIfAttached(activity.getSupportFragmentManager(), "maintenance");
                    }
                }
            }
        });
    }

    /**
     * Dismisses whatever dialog fragment carries the given tag; if the activity is not resumed or
     * no fragment has the tag, nothing happens.
     */
    public static void dismissDialog(final FlipboardActivity activity, final String tag) {
        if (activity == null) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.resumed) {
                    android.support.v4.app.DialogFragment loadingDialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Returns false for a null or non-resumed activity, so callers go on and post the show, which
     * the runnable skips again if the activity is still not resumed.
     */
    private static boolean hasDialog(FlipboardActivity activity, String tag) {
        return activity != null && activity.resumed && activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
