/*
 * The base class that every screen of the app extends. Its lifecycle overrides keep flags and
 * timings, such as resumed, visible and activeTime, plus a static list of live screens that
 * forEachInstance walks. Back presses go through a stack of listeners before the default handling.
 * Activity results and permission answers are routed back to the caller by request code, through a
 * listener map and a map of subjects. Helpers on top lock rotation, wrap content in a bottom
 * sheet, build navigation and bug-report intents, and show alerts and progress dialogs only while
 * the screen can still show UI.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.Toaster;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.ProgressDialogFragment;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.rx.ActivityLifecycleProvider;
import flipboard.toolbox.rx.RxActivity;
import flipboard.util.ResultCallback;
import rx.Observable;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

/**
 * Base of the app's screens. Tracks whether the screen is resumed and for how long it was
 * active, hands back presses to registered listeners first, and delivers activity results and
 * permission answers to the caller that asked for them.
 */
public abstract class FlipboardActivity extends RxActivity implements ActivityLifecycleProvider {

    /** Intent extras a widget tap puts on the launch intent, read by the usage tracker. */
    public static final String widgetTypeExtra = "widget_type";
    public static final String widgetTapTypeExtra = "widget_tap_type";

    /** Every created and not yet destroyed screen, oldest first. Touched on the main thread only. */
    private static final List<FlipboardActivity> instances = new ArrayList<>();

    /** First request code used for permission requests made through requestPermission. */
    private static final int PERMISSION_REQUEST_BASE = 0x4000;

    /**
     * Fetched once when the screen object is constructed, before onCreate.
     */
    public final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    /** The same manager; many screens reach it under this name. */
    public final FlipboardManager handler = flipboardManager;
    public final SharedPreferences preferences = FlipboardManager.getPreferences();

    /** True between onResume and onPause. */
    public boolean resumed;
    /** True between onStart and onStop. */
    public boolean visible;
    /** Set once finish() was called, so work started afterwards can bail out early. */
    public boolean finishing;
    /** True when another screen of the app started this one (intent extra). */
    public boolean launchedByFlipboard;
    /** Whether the screen may be dismissed by a swipe; screens that handle swipes turn it off. */
    public boolean swipeEnabled = true;
    /** Whether the screen hosts a bottom sheet; set by subclasses before onCreate. */
    public boolean bottomSheetEnabled;
    /** Time of the last onResume, or 0 while paused. */
    public long resumeTime;
    /** Milliseconds spent resumed, summed over all completed resume periods. */
    public long activeTime;

    /**
     * Set in onDestroy and read by isActive.
     */
    private boolean destroyed;
    /**
     * Created on the first getStatusBanner call and then reused for the life of the screen.
     */
    private Toaster statusBanner;
    /**
     * Ordered by the time each listener was added; onBackPressed walks the list from the end.
     */
    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    /**
     * Holds one listener per request code; starting again with a code that is still pending
     * replaces the earlier listener.
     */
    private final SparseArray<ActivityResultListener> resultListeners = new SparseArray<>();
    /**
     * Holds the subjects waiting for permission answers, keyed by the request code each was sent
     * with.
     */
    private final SparseArray<PublishSubject<Boolean>> permissionRequests = new SparseArray<>();
    /**
     * Counts up per request on this screen and is never reset, so requests that overlap get
     * distinct codes.
     */
    private int nextPermissionRequest = PERMISSION_REQUEST_BASE;
    /**
     * The orientation to restore on unlockRotation, valid only while rotationLocked is true.
     */
    private int orientationBeforeLock = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean rotationLocked;

    /**
     * Gets the first chance at a back press. Listeners added last are asked first; returning
     * true consumes the press.
     */
    public interface OnBackPressedListener {
        /**
         * Returns true to stop the press from reaching earlier listeners and the default handling.
         */
        boolean handleBackPressed();
    }

    /** Receives the result of an activity started with startActivityForResultWithListener. */
    public interface ActivityResultListener {
        /**
         * Receives the result code and intent exactly as onActivityResult got them.
         */
        void onResult(int resultCode, Intent data);
    }

    /** The name usage events report for this screen. */
    public abstract String getScreenName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen joins the list here and leaves it in onDestroy.
        instances.add(this);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as false.
            launchedByFlipboard = intent.getBooleanExtra("launched_by_flipboard_activity", false);
            openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // onStart raises the tracker's started count and then reports this screen as started;
        // onStop only reports it as stopped.
        ActivityTracker.INSTANCE.setStartedCount(ActivityTracker.INSTANCE.getStartedCount() + 1);
        ActivityTracker.INSTANCE.notifyStarted(this);
    }

    @Override
    protected void onStop() {
        // The flag is cleared before super.onStop.
        visible = false;
        ActivityTracker.INSTANCE.notifyStopped(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // resumeTime is non-zero only between here and onPause.
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // The guard skips a pause with no recorded resume. For example, a resume at 10000 and a
        // pause at 13500 add 3500 to activeTime and reset resumeTime to 0.
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
            resumeTime = 0;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners and pending subjects are dropped so they no longer hold their callers.
        destroyed = true;
        instances.remove(this);
        backPressedListeners.clear();
        resultListeners.clear();
        // A pending request completes without a value, so its subscribers end rather than wait,
        // and they receive neither true nor false.
        for (int i = 0; i < permissionRequests.size(); i++) {
            permissionRequests.valueAt(i).onCompleted();
        }
        permissionRequests.clear();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The flag is set before super.finish, so isActive turns false at once.
        finishing = true;
        super.finish();
    }

    /** The view that holds the screen's content (the window's content frame). */
    /** The toast this screen shows short status messages on; made the first time it is asked for. */
    public Toaster getStatusBanner() {
        if (statusBanner == null) {
            statusBanner = new Toaster(this);
        }
        return statusBanner;
    }

    public ViewGroup getContentContainer() {
        // When bottomSheetEnabled is set, this frame holds bottomSheet rather than the layout
        // itself.
        return (ViewGroup) findViewById(android.R.id.content);
    }

    /** True while the screen is neither finishing nor destroyed, so it can still show UI. */
    public boolean isActive() {
        // Three checks are combined: destroyed after onDestroy, finishing after this class's
        // finish(), and the platform's isFinishing.
        return !destroyed && !finishing && !isFinishing();
    }

    /** Runs the callback for every live screen of the given class, oldest first. */
    public static <T extends FlipboardActivity> void forEachInstance(Class<T> type, ResultCallback<T> callback) {
        // Iterates a copy, so the list can change during callbacks without disturbing the loop.
        for (FlipboardActivity activity : new ArrayList<>(instances)) {
            if (type.isInstance(activity)) {
                callback.onResult(type.cast(activity));
            }
        }
    }

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        // A listener that is already present (by equals) is not added again and keeps its first
        // position.
        if (!backPressedListeners.contains(listener)) {
            backPressedListeners.add(listener);
        }
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // Listeners are asked from last added to first. With [A, B], B is asked first, then A if B
        // returns false; when both return false, the default handling runs.
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).handleBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
        // Runs after super.onBackPressed, which normally finishes the screen.
        onBackNavigated();
    }

    /**
     * Called after the screen was left by back or up navigation; subclasses set their exit
     * transition here. The base keeps the default transition.
     */
    protected void onBackNavigated() {
    }

    /** Up navigation: leaves the screen the same way back does once no listener wants it. */
    public void navigateUp() {
        // Finishes and then calls onBackNavigated, the same hook the back path calls after the
        // default handling.
        finish();
        onBackNavigated();
    }

    public void startActivityForResultWithListener(Intent intent, int requestCode, ActivityResultListener listener) {
        startActivityForResultWithListener(intent, requestCode, listener, null);
    }

    public void startActivityForResultWithListener(Intent intent, int requestCode, ActivityResultListener listener, Bundle options) {
        // The listener is stored before the activity starts, so it is in place whenever the result
        // arrives.
        resultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) {
            // The listener is removed before it runs, so it fires once, and a new start with the
            // same code from inside the callback stays registered.
            resultListeners.remove(requestCode);
            listener.onResult(resultCode, data);
        }
        // super still runs, so fragments that started activities themselves get their results;
        // codes with no listener go only there.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Emits true if the permission is (or becomes) granted and false if the user refuses it,
     * then completes.
     */
    public Observable<Boolean> requestPermission(String permission) {
        // A permission already granted gives an immediate true, with no dialog and no request code
        // used.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        PublishSubject<Boolean> answer = PublishSubject.create();
        // Post-increment, so the first request uses 0x4000 and the next uses 0x4001.
        int requestCode = nextPermissionRequest++;
        permissionRequests.put(requestCode, answer);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        // The answer arrives later in onRequestPermissionsResult. A PublishSubject passes on only
        // values emitted after subscription, so callers must subscribe right away.
        return answer.asObservable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PublishSubject<Boolean> answer = permissionRequests.get(requestCode);
        if (answer != null) {
            permissionRequests.remove(requestCode);
            // The permission counts as granted only if at least one result came back and all
            // results are granted. An empty array gives false, and [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // Emits a single value and then completes.
            answer.onNext(granted);
            answer.onCompleted();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Observable<ActivityEvent> lifecycleEvents() {
        // Returns the lifecycle stream that RxActivity keeps for this screen.
        return lifecycle();
    }

    /** Lets streams be bound to this screen's lifecycle. */
    public LifecycleProvider<ActivityEvent> getLifecycleProvider() {
        // Each call builds a new provider, and every provider reads this same screen's lifecycle.
        return new LifecycleProvider<ActivityEvent>() {
            @Override
            public Observable<ActivityEvent> lifecycle() {
                return FlipboardActivity.this.lifecycle();
            }

            @Override
            public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
                // Streams end when the given event is emitted.
                return RxLifecycle.bindUntilEvent(FlipboardActivity.this.lifecycle(), event);
            }

            @Override
            public <T> LifecycleTransformer<T> bindToLifecycle() {
                // bindActivity ends a stream at the event that matches when it was subscribed, for
                // example at onStop for a stream subscribed during onStart.
                return RxLifecycleAndroid.bindActivity(FlipboardActivity.this.lifecycle());
            }
        };
    }

    /** Keeps the current orientation until unlockRotation. */
    public void lockRotation() {
        // The original orientation is saved only on the first lock, so locking twice never stores
        // LOCKED as the orientation to restore.
        if (!rotationLocked) {
            orientationBeforeLock = getRequestedOrientation();
            rotationLocked = true;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /** Restores the orientation requested before lockRotation. */
    public void unlockRotation() {
        // Unlocking without a prior lock does nothing.
        if (rotationLocked) {
            rotationLocked = false;
            setRequestedOrientation(orientationBeforeLock);
        }
    }

    /** Shows the dialog unless the screen can no longer show UI; returns it, or null. */
    public FLAlertDialog showAlert(FLAlertDialog.Builder builder) {
        // When the screen can no longer show UI, the builder is not even built.
        if (!isActive()) {
            return null;
        }
        FLAlertDialog dialog = builder.build();
        dialog.show();
        return dialog;
    }

    public FLAlertDialog showAlert(FLAlertDialog.AlertBuilder builder) {
        return showAlertDialog(builder);
    }

    public FLAlertDialog showAlertDialog(FLAlertDialog.AlertBuilder builder) {
        if (!isActive()) {
            return null;
        }
        return builder.showDialog();
    }

    // ---- progress while work runs

    /** Options for the progress dialog shown while an observable made by createTransformer runs. */
    public class ProgressOptions {
        /** Delay before the dialog shows, so quick work shows none. */
        private static final long DELAY_MS = 500;

        /**
         * Filled in by progressBuilder with the loading text, or by withMessage.
         */
        String message;
        /** Show the dialog only when the work is still running after a short delay. */
        public boolean delayed;
        /** Let the user dismiss the dialog (the work goes on). */
        public boolean cancelable;

        /**
         * Shows the progress dialog when the observable is subscribed to and dismisses it when the
         * observable terminates or is unsubscribed.
         */
        public <T> Observable.Transformer<T, T> createTransformer() {
            return new Observable.Transformer<T, T>() {
                @Override
                public Observable<T> call(Observable<T> observable) {
                    // Each wrapped observable gets its own dialog and its own done flag.
                    final ProgressDialogFragment dialog = createDialog();
                    // A one-element array lets the anonymous runnables share a flag they can
                    // change.
                    final boolean[] done = new boolean[1];
                    final Runnable show = new Runnable() {
                        @Override
                        public void run() {
                            // A show that runs after the work has ended does nothing. For example,
                            // delayed work that ends after 200 ms has set done before the 500 ms
                            // show runs, so no dialog appears.
                            if (!done[0]) {
                                dialog.showIfAttached(FlipboardActivity.this, "progress");
                            }
                        }
                    };
                    return observable.doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // The delay starts at subscription; without delayed, the show is
                            // posted right away.
                            if (delayed) {
                                flipboardManager.postDelayed(show, DELAY_MS);
                            } else {
                                flipboardManager.runOnUiThread(show);
                            }
                        }
                    }).doAfterTerminate(new Action0() {
                        @Override
                        public void call() {
                            // Either end of the stream, termination or unsubscription, dismisses
                            // the dialog; the first one sets done.
                            dismiss(dialog, done);
                        }
                    }).doOnUnsubscribe(new Action0() {
                        @Override
                        public void call() {
                            dismiss(dialog, done);
                        }
                    });
                }
            };
        }

        private void dismiss(final ProgressDialogFragment dialog, final boolean[] done) {
            flipboardManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // done is written inside a posted runnable, the same way show reads it.
                    done[0] = true;
                    // A dialog that was never shown (quick delayed work) is not added, so there is
                    // nothing to dismiss.
                    if (dialog.isAdded()) {
                        dialog.dismiss();
                    }
                }
            });
        }

        /** Shows the progress dialog now; it stays until dismissProgress. */
        public void show() {
            // A new dialog is made on each call under the tag "progress", which dismissProgress
            // looks up.
            createDialog().showIfAttached(FlipboardActivity.this, "progress");
        }

        private ProgressDialogFragment createDialog() {
            ProgressDialogFragment dialog = new ProgressDialogFragment();
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            // A cancelable dialog gets a dismiss button; any other dialog also ignores touches
            // outside it.
            if (cancelable) {
                dialog.enableDismissButton();
            } else {
                dialog.disableCanceledOnTouchOutside();
            }
            return dialog;
        }
    }

    /** Starts the options of a progress dialog; the message defaults to "loading". */
    public class ProgressBuilder extends ProgressOptions {
        public ProgressOptions withMessage(int resId) {
            // Replaces the default loading text set by progressBuilder.
            message = getString(resId);
            return this;
        }
    }

    public ProgressBuilder progressBuilder() {
        ProgressBuilder builder = new ProgressBuilder();
        // The default message, kept unless withMessage replaces it.
        builder.message = getString(flipboard.app.R.string.loading);
        return builder;
    }

    /** Starts the intent and closes this screen. */
    public void startActivityAndFinish(Intent intent) {
        // The new screen is started before this one finishes.
        startActivity(intent);
        finish();
    }

    /**
     * The intent that leaves this screen for the app's start screen (its launcher entry, which
     * routes on to home); navFrom goes along for the usage log.
     */
    public Intent createNavigationIntent(String navFrom) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(getPackageName());
        // CLEAR_TOP removes screens above an existing instance of the target, and setPackage
        // limits the intent to this app.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("flipboard_nav_from", navFrom);
        return intent;
    }

    /**
     * Opens an email to the user's bug-report addresses (from the user state) with a screenshot of
     * this screen attached; subject and body may be null.
     */
    public void reportBugWithScreenshot(String subject, String body) {
        // The intent starts as plain text and switches to image/png only if a screenshot is saved.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        android.view.View root = getWindow().getDecorView();
        // A decor view that has not been laid out has zero size, so no screenshot is taken.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(shot));
            // insertImage saves the screenshot into the device's shared images and returns its
            // content URI, or null on failure.
            String uri = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), shot, "bug_report", null);
            if (uri != null) {
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(uri));
            }
        }
        flipboard.model.UserState userState = flipboardManager.getCurrentUser().state;
        flipboard.model.UserState.State state = userState != null ? userState.state : null;
        // Every link of the chain may be null; without addresses the user picks the recipients.
        if (state != null && state.data != null && state.data.emailAddressesForBugReporting != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, state.data.emailAddressesForBugReporting.toArray(new String[0]));
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // A chooser with no title lets the user pick the mail app.
        startActivity(Intent.createChooser(intent, null));
    }

    /** Dismisses the progress dialog ("progress") this screen shows, if any. */
    public void dismissProgress() {
        // dismissAllowingStateLoss also works after the state has been saved, where a plain
        // dismiss would throw.
        android.support.v4.app.Fragment progress = getSupportFragmentManager().findFragmentByTag("progress");
        if (progress instanceof android.support.v4.app.DialogFragment) {
            ((android.support.v4.app.DialogFragment) progress).dismissAllowingStateLoss();
        }
    }

    /** Log of the screens' own events. */
    public static final flipboard.util.FlipLog log = flipboard.util.FlipLog.getLogger("activities");

    // ---- toolbar

    private flipboard.gui.actionbar.FLToolbar toolbar;

    /** The screen's toolbar: the view with id toolbar in its content, or null if it has none. */
    public flipboard.gui.actionbar.FLToolbar getToolbar() {
        // Only a found toolbar is cached; a null result is looked up again on the next call.
        if (toolbar == null) {
            toolbar = (flipboard.gui.actionbar.FLToolbar) findViewById(flipboard.app.R.id.toolbar);
        }
        return toolbar;
    }

    // ---- bottom sheet

    /** Holds the content view of a screen with bottomSheetEnabled; null on other screens. */
    public com.flipboard.bottomsheet.BottomSheetLayout bottomSheet;

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated here so it goes through the View overload; with a null parent its
        // XML layout params are dropped and replaced by MATCH_PARENT there.
        if (bottomSheetEnabled) {
            setContentView(getLayoutInflater().inflate(layoutResID, null));
        } else {
            super.setContentView(layoutResID);
        }
    }

    /** With bottomSheetEnabled, the view becomes the content of bottomSheet, which fills the screen. */
    @Override
    public void setContentView(android.view.View view) {
        if (bottomSheetEnabled) {
            // A new BottomSheetLayout is made on each call, so bottomSheetEnabled must already be
            // set when setContentView runs.
            bottomSheet = new com.flipboard.bottomsheet.BottomSheetLayout(this);
            bottomSheet.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            super.setContentView(bottomSheet);
        } else {
            super.setContentView(view);
        }
    }

    // ---- section

    /** Set from the intent extra opened_from_seneca, which the section item opener adds. */
    public boolean openedFromSeneca;

    /** The item whose read-later save waits for the read-later login started from its menu. */
    public flipboard.model.FeedItem feedItem;

    /** The section this screen shows, or null for a screen not tied to a section. */
    public flipboard.service.Section getSection() {
        // The base screen has no section; subclasses that show one override this.
        return null;
    }

    /** Remote id of getSection(), or null. */
    protected String getSectionId() {
        flipboard.service.Section section = getSection();
        // Works only through getSection, so it is null for every screen that does not override it.
        return section != null ? section.tocSection.getRemoteid() : null;
    }

    // ---- layout and orientation

    /** Lays the whole content out again, e.g. after the font size or the configuration changed. */
    public void refreshLayout() {
        ViewGroup content = getContentContainer();
        if (content != null) {
            // forceLayout marks every view, so the pass that requestLayout schedules measures and
            // lays out each one again, not only the views whose size changed.
            forceLayout(content);
            content.requestLayout();
            content.invalidate();
        }
    }

    /**
     * Walks the view tree depth first, marking each view before its children.
     */
    private static void forceLayout(android.view.View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                forceLayout(group.getChildAt(i));
            }
        }
    }

    /** Requests the app's orientation: free rotation where landscape is used, else portrait. */
    protected void updateOrientation() {
        // USER follows the device's rotation setting; otherwise the screen is held in portrait.
        setRequestedOrientation(flipboardManager.shouldUseLandscape() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // ---- k-act2: dialogs, page turner, log

    /** Dismisses a dialog this screen showed, unless the screen is already going away. */
    public void dismissDialog(android.content.DialogInterface dialog) {
        // A null dialog is ignored, and nothing is dismissed once the screen is finishing.
        if (dialog != null && !isFinishing()) {
            dialog.dismiss();
        }
    }

    /** The flip view this screen pages through; back presses go to it first. */
    public void setPageTurner(flipboard.app.flip.FlipContainer pageTurner) {
        // Goes through addOnBackPressedListener, so the same page turner added twice is asked only
        // once; the list is cleared only in onDestroy.
        addOnBackPressedListener(pageTurner);
    }

    // ---- content visibility (lead)

    /** Whether the item view that reported last is visible to the user. */
    public boolean contentVisibleToUser;

    public void onVisibleToUser() {
        // Set and cleared by the two callbacks below; the last one called wins.
        contentVisibleToUser = true;
    }

    public void onHiddenFromUser() {
        contentVisibleToUser = false;
    }
}
