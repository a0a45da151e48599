/*
 * Runs a one-off sync of a group of sections behind a cancellable progress dialog. start checks
 * connectivity, then startSync asks FeedUpdater to refresh the sections with a
 * SectionUpdateListener, which downloads each refreshed section's images and files. The helper
 * functions in this package bump fetchCount and completedSections and call updateProgress. The
 * first call of onSyncCompleted, onSyncFailed or onCancelled sets finished and dismisses the
 * dialog, and later calls do nothing.
 */
package flipboard.service;

import android.content.DialogInterface;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.ProgressBarDialog;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Controller that manages syncing a group of sections.
 */
public final class SectionSyncer {
    static final FlipLog LOG = FlipLog.getLogger("sync");
    final List<Section> sections;
    final User user;
    final FlipboardActivity activity;
    final ProgressBarDialog progressDialog;
    int pendingFetches;
    int pendingActivityFetches;
    /**
     * Counts resources emitted by the download streams, while fetchCount counts fetches started;
     * their ratio drives the progress bar.
     */
    int completedSections;
    int fetchCount;
    boolean syncOnlyOnWifi;
    boolean finished;

    public SectionSyncer(FlipboardActivity activity, List<Section> sections) {
        this.activity = activity;
        user = FlipboardManager.getInstance().getCurrentUser();
        // Copied so removing followed sections leaves the caller's list untouched.
        this.sections = new ArrayList<>(sections);
        // skip any followed sections
        if (this.sections.size() > 0) {
            // Removal goes through the iterator, because removing from the list inside a for-each
            // loop would throw ConcurrentModificationException.
            for (Iterator<Section> it = this.sections.iterator(); it.hasNext(); ) {
                Section section = it.next();
                if (section.isFollowed()) {
                    it.remove();
                }
            }
        }
        progressDialog = new ProgressBarDialog(activity, activity.getString(R.string.sync_fetching));
        progressDialog.setProgress(0);
        // Cancelling the dialog ends the sync through onCancelled, after which completion and
        // failure no longer show a dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelled();
            }
        });
        syncOnlyOnWifi = FlipboardManager.getInstance().getNetworkManager().isWifiOnly();
    }

    public final void start() {
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            // Without a connection only a toast is shown and no dialog or refresh starts.
            Toaster.show(activity, activity.getString(R.string.toc_no_internet));
        } else {
            progressDialog.show();
            startSync();
        }
    }

    /**
     * Example: 3 resources completed out of 4 started gives 300 / 4 = 75. Before any fetch starts,
     * the product is used without dividing. Posted to the UI thread because it touches the dialog.
     */
    final void updateProgress() {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int progress = completedSections * 100;
                if (fetchCount > 0) {
                    progress /= fetchCount;
                }
                progressDialog.setProgress(progress);
            }
        });
    }

    private synchronized void startSync() {
        pendingFetches = sections.size();
        SectionUpdateListener observer = new SectionUpdateListener(this);
        FeedUpdater.refreshSections(sections, true, -1, null, null, observer);
        // The refresh time is recorded when the refresh is requested, not when it completes.
        user.updateLastRefreshTime();
    }

    /**
     * Runs at most once per sync because of the finished guard. The success dialog appears only if
     * the activity is still resumed when the UI thread runs it.
     */
    final synchronized void onSyncCompleted(long totalBytes) {
        if (!finished) {
            LOG.info("sync completed, %,d bytes", totalBytes);
            finish();
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.resumed) {
                        final AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setTitle(R.string.sync_complete);
                        dialog.setPositiveText(R.string.ok_button);
                        dialog.showIfAttached(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    /**
     * Guarded like onSyncCompleted, so a failure after completion or cancellation shows nothing.
     */
    final synchronized void onSyncFailed() {
        if (!finished) {
            LOG.info("sync failed");
            finish();
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.resumed) {
                        final AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setTitle(R.string.sync_failed);
                        dialog.setMessage(R.string.please_try_again_later);
                        dialog.setPositiveText(R.string.ok_button);
                        dialog.showIfAttached(activity.getSupportFragmentManager(), "success");
                    }
                }
            });
        }
    }

    final synchronized void onCancelled() {
        if (!finished) {
            LOG.info("sync cancelled");
            finish();
        }
    }

    /**
     * Synchronized and guarded, so the dialog is dismissed exactly once even when finish is
     * reached from more than one path.
     */
    private synchronized void finish() {
        if (!finished) {
            finished = true;
            activity.dismissDialog(progressDialog);
        }
    }
}
