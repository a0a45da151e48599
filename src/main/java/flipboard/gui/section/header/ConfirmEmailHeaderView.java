/*
 * Header view that asks the user to confirm their email address, showing a title, a message, an
 * email field prefilled from the current user's account and a confirm button, and measuring and
 * positioning those four children itself. Tapping confirm trims the entered address and rejects an
 * empty one with an error dialog. Otherwise it sends an update-email request on the io scheduler
 * and handles the reply on the main thread. A successful reply shows a follow-up dialog offering
 * to open a mail app and records usage events, and a failed one shows an error dialog. Every
 * dialog needs an activity set through setActivity first; without it, replies produce no dialog.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.Gravity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;

public class ConfirmEmailHeaderView extends MarginViewGroup {

    @BindView(R.id.confirm_email_title)
    FLTextView titleTextView;

    @BindView(R.id.confirm_email_message)
    FLTextView messageTextView;

    @BindView(R.id.confirm_email_user_email)
    FLEditText emailEditTextView;

    @BindView(R.id.confirm_email_confirm_button)
    FLButton confirmButtonView;

    /**
     * Host activity used for strings and to show dialogs; stays null until setActivity is called,
     * and each callback that shows a dialog checks it before doing anything.
     */
    FlipboardActivity activity;

    public ConfirmEmailHeaderView(Context context) {
        super(context);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * The bound child fields are null until ButterKnife.bind runs here, so the measure, layout and
     * click code all depend on inflation having finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Prefills the field with the email currently on record for the user's account, so
        // confirming unchanged text resubmits the same address.
        String email = flipboard.service.FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard").getUserService().getEmail();
        emailEditTextView.setText(email);

        // A display event tagged "confirm_email" is submitted on every inflation of this view, not
        // on every time it is shown.
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        event.set("type", "confirm_email");
        event.submit();
    }

    /**
     * Measures the three fixed children against the full width, then the email field with the
     * button's outer width marked as used, so the field and button can share one row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(messageTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(confirmButtonView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Passing the button's outer width as widthUsed shrinks the field's available width; e.g.
        // a 400px spec with a 100px button leaves the field at most 300px minus its own margins.
        measureChildWithMargins(emailEditTextView, widthMeasureSpec, getOuterWidth(confirmButtonView), heightMeasureSpec, 0);

        // Stacks title and message and adds only the taller of field and button, since they sit
        // side by side; e.g. title 40, message 60, field 48, button 56 gives 156. Width always
        // takes the full spec size.
        int minHeight = getOuterHeight(titleTextView) + getOuterHeight(messageTextView) + Math.max(getOuterHeight(emailEditTextView), getOuterHeight(confirmButtonView));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int availableHeight = bottom - top - getPaddingTop() - getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int contentRight = right - left - getPaddingRight();

        // Lay out the title from top to bottom first
        int titleBottom = getPaddingTop() + layoutTopToBottom(titleTextView, getPaddingTop(), paddingLeft, contentRight, Gravity.CENTER);

        // Now lay out the body
        layoutTopToBottom(messageTextView, titleBottom, paddingLeft, contentRight, Gravity.CENTER);

        // Lay out the confirm button and the email edit view from the bottom up
        contentRight -= getOuterWidth(confirmButtonView);
        // After contentRight is reduced by the button's outer width, the button spans from that
        // point to the original content right and the field fills from the left padding up to it;
        // e.g. width 400, padding 16 each side, button 100 gives button 284–384 and field 16–284.
        layoutBottomToTop(confirmButtonView, availableHeight, contentRight, right - left - getPaddingRight(), Gravity.CENTER);
        layoutBottomToTop(emailEditTextView, availableHeight, paddingLeft, contentRight, Gravity.CENTER);
    }

    /**
     * Invoked by the generated binding's click listener on the confirm button.
     */
    @OnClick(R.id.confirm_email_confirm_button)
    public void confirmEmail() {
        // Trimming first means an all-whitespace entry counts as empty and gets the invalid-email
        // dialog without a request.
        final String newEmail = emailEditTextView.getText().toString().trim();
        if (StringUtil.isEmpty(newEmail)) {
            showErrorDialog(getResources().getString(R.string.fl_account_reason_invalid_email));
        } else {
            // The request runs on the io scheduler and results arrive on the main thread, which
            // the callbacks need because they build dialogs and read resources.
            Observable<FlapObjectResult<String>> updateEmailObservable = flipboard.service.FlipboardManager.getInstance().getFlapClient().getClient().updateEmail(newEmail).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            updateEmailObservable.subscribe(new Subscriber<FlapObjectResult>() {

                @Override
                public void onCompleted() {
                }

                // Any transport or processing error shows a generic try-again message rather than
                // details from the throwable.
                @Override
                public void onError(Throwable throwable) {
                    if (activity != null) {
                        String errorMessage = activity.getString(R.string.please_try_again_later);
                        showErrorDialog(errorMessage);
                    }
                }

                // A reply can still report failure; in that case the server-supplied
                // displaymessage is shown instead of the success prompt.
                @Override
                public void onNext(FlapObjectResult flapObjectResult) {
                    if (activity != null) {
                        if (flapObjectResult.success) {
                            AlertDialogFragment dialogFragment = new AlertDialogFragment();
                            dialogFragment.setTitle(R.string.confirm_email_follow_up_prompt_alert_title);
                            // The follow-up message is filled with newEmail, the address just
                            // submitted, not the one stored on the account.
                            dialogFragment.message = String.format(getResources().getString(R.string.confirm_email_follow_up_prompt_alert_message), newEmail);
                            dialogFragment.setNeutralText(R.string.not_now_button);
                            dialogFragment.setPositiveText(R.string.open_mail_button);
                            // The positive button logs "open_mail" and launches a mail app;
                            // cancelling logs "not_now". Both share the "confirm_email_prompt"
                            // type so the two exits can be compared.
                            dialogFragment.listener = new DialogListenerAdapter() {
                                @Override
                                public void onPositive(DialogFragment dialog) {
                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                    event.set("type", "confirm_email_prompt");
                                    event.set("method", "open_mail");
                                    event.submit();

                                    // makeMainSelectorActivity builds a launcher intent whose
                                    // selector matches activities in the email app category, so
                                    // the user's mail app opens rather than a compose screen.
                                    Intent mailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                                    if (getContext() != null && mailIntent != null) {
                                        getContext().startActivity(mailIntent);
                                    }
                                }

                                @Override
                                public void onCancel(DialogFragment dialog) {
                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                    event.set("type", "confirm_email_prompt");
                                    event.set("method", "not_now");
                                    event.submit();
                                }
                            };
                            dialogFragment.showIfAttached(activity, "confirm_success_dialog");

                            // The enter event is recorded right after the prompt is requested,
                            // pairing with the exit events logged by the listener.
                            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                            event.set("type", "confirm_email_prompt");
                            event.submit();

                            // Re-reads the locally stored email; only when it differs from the
                            // submitted address is the user synced, so the local copy can pick up
                            // the change.
                            String currentEmail = flipboard.service.FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard").getUserService().getEmail();
                            if (!newEmail.equals(currentEmail)) {
                                flipboard.service.FlipboardManager.getInstance().getCurrentUser().sync();
                            }
                        } else {
                            showErrorDialog(flapObjectResult.displaymessage);
                        }
                    }
                }
            });
        }

    }

    /**
     * Does nothing when no activity has been set. The message is passed through unchanged, so it
     * may be whatever the server's displaymessage held.
     */
    void showErrorDialog(String message) {
        if (activity != null) {
            AlertDialogFragment errorDialog = new AlertDialogFragment();
            errorDialog.setTitle(R.string.compose_upload_failed_title);
            errorDialog.message = message;
            errorDialog.setPositiveText(R.string.ok_button);
            errorDialog.showIfAttached(activity, "error_dialog");
        }
    }

    public void setActivity(FlipboardActivity activity) {
        this.activity = activity;
    }

    /**
     * Static, so callers need no view instance. The flag is written with apply, which persists
     * asynchronously, and notifyAccountUpdated is then called on the manager.
     */
    public static void bypassConfirmEmailPromptDelay() {
        SharedPreferences.Editor editor = flipboard.service.FlipboardManager.getInstance().getPreferences().edit();
        editor.putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        flipboard.service.FlipboardManager.getInstance().notifyAccountUpdated();
    }
}
