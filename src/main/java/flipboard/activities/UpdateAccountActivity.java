/*
 * Screen where the signed-in user edits their profile name, username, bio, avatar and privacy
 * setting. onCreate fills the fields from the current user's account. It also wires text watchers
 * and validators so that refreshSaveButton enables saving only while all three text fields are
 * valid. Flipping privacy asks for confirmation and sends the change to the server at once,
 * restoring the switch on cancel or failure. onSaveClicked sends the edited fields through the
 * shared handler and, on success, copies them into the local account, broadcasts the update and
 * closes with RESULT_OK.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindInt;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.rengwuxian.materialedittext.validation.METValidator;

import kotlin.jvm.functions.Function0;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import flipboard.app.R;
import flipboard.gui.AvatarChooserComponent;
import flipboard.gui.FLEditText;
import flipboard.gui.SimpleTextWatcher;
import flipboard.gui.Toaster;
import flipboard.gui.UsernameEditText;
import flipboard.gui.dialog.DismissableProgressDialog;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.UserInfo;
import flipboard.service.Account;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;

public class UpdateAccountActivity extends FlipboardActivity {

    /**
     * Created in onCreate and read by onSaveClicked for the chosen avatar's URL; it stays null if
     * onCreate returned early.
     */
    private AvatarChooserComponent avatarHelper;

    @BindView(R.id.update_account_avatar)
    ImageView avatarImageView;

    @BindView(R.id.update_account_name_edittext)
    FLEditText nameEditText;

    @BindView(R.id.update_account_edit_username)
    UsernameEditText usernameEditText;

    @BindView(R.id.update_account_edit_bio)
    FLEditText bioEditText;

    @BindView(R.id.update_account_toggle_private)
    SwitchCompat privateToggleSwitch;

    @BindView(R.id.update_button)
    Button actionBarButton;

    /**
     * Upper bound for the name validator; a name of exactly this many characters still passes.
     */
    @BindInt(R.integer.user_full_name_max_length)
    int userFullNameMaxLength;

    FlipLog log = FlipLog.getLogger("update account");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the create time for Firebase Performance startup tracing before the base class
        // runs.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.UpdateAccountActivity");
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity, in which case no layout or
        // binding is set up.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.updateaccount);
        // Binding must follow setContentView, since the annotated views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        final User user = FlipboardManager.getInstance().getCurrentUser();
        final Account account = user.getAccountForService("flipboard");
        // Without an account for this service there is nothing to edit, so the screen closes and a
        // user sync is requested instead.
        if (account == null) {
            finish();
            FlipboardUtils.syncUserChange(null, null, "flipboard", true);
            return;
        }

        avatarHelper = new AvatarChooserComponent(this, this.avatarImageView, new Function0() {
            @Override
            public Object invoke() {
                return null;
            }
        });

        // Null profile values become empty strings, so the fields and their validators never start
        // from null.
        this.nameEditText.setText(account.getName() != null ? account.getName() : "");
        // Every edit re-runs all validators, so the save button reflects the combined state of the
        // three fields, not just this one.
        this.nameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshSaveButton();
            }
        });
        this.nameEditText.addValidator(new METValidator("") {
            @Override
            public boolean isValid(CharSequence content, boolean isEmpty) {
                // Order matters: an empty name reports the required message rather than too long;
                // with a limit of 40, a 41-character name fails only the second check.
                if (content.length() == 0) {
                    this.errorMessage = getString(R.string.fl_account_reason_required);
                    return false;
                }

                if (content.length() > userFullNameMaxLength) {
                    this.errorMessage = getString(R.string.fl_account_reason_too_long);
                    return false;
                }

                return true;
            }
        });

        this.usernameEditText.setText(account.userService.getScreenname() != null ? account.userService.getScreenname() : "");
        // The username field reports its validity through getValid, so its state change, not a
        // text change, drives the refresh.
        this.usernameEditText.setOnStateChanged(new Function0() {
            @Override
            public Object invoke() {
                refreshSaveButton();
                return null;
            }
        });

        this.bioEditText.setText(account.userService.getDescription() != null ? account.userService.getDescription() : "");
        this.bioEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshSaveButton();
            }
        });
        this.bioEditText.addValidator(new METValidator("") {
            @Override
            public boolean isValid(CharSequence content, boolean isEmpty) {
                // A bio of up to 150 characters is valid, including an empty one; no error message
                // is set on failure.
                return content.length() <= 150;
            }
        });

        // The listener is already bound here, so this can fire onTogglePrivate, but the value
        // equals privateProfile and no dialog appears.
        this.privateToggleSwitch.setChecked(FlipboardManager.getInstance().getCurrentUser().privateProfile);
    }

    @OnClick(R.id.update_account_toggle_private_container)
    public void onClickPrivacyToggleRow() {
        // Tapping anywhere on the row flips the switch, which in turn calls onTogglePrivate
        // through the checked-change binding.
        privateToggleSwitch.toggle();
    }

    @OnCheckedChanged(R.id.update_account_toggle_private)
    public void onTogglePrivate(final boolean checked) {
        // Only a change away from the stored setting prompts; each compensating toggle below
        // restores the stored value and re-enters this method, where this check stops a second
        // dialog.
        if (FlipboardManager.getInstance().getCurrentUser().privateProfile != checked) {
            // If we have enabled privacy show a different warning dialog
            int title = checked ? R.string.private_account_confirm_alert_title : R.string.public_account_confirm_alert_title;
            int message = checked ? R.string.private_account_confirm_alert_message : R.string.public_account_confirm_alert_message;
            int button = checked ? R.string.private_account_confirm_button : R.string.ok_button;

            FLAlertDialog.AlertBuilder alertBuilder = new FLAlertDialog.AlertBuilder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request runs on an io thread and its result is handled on the
                            // main thread, where the switch and toast can be touched.
                            FlipboardManager.getInstance().getFlapClient().getClient().updateUserProfilePrivacy(checked)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new EmptyObserver<UserInfo>() {
                                        @Override
                                        public void onNext(UserInfo response) {
                                            if (response.success) {
                                                // The stored flag is taken from the server response
                                                // rather than the switch, and magazines are fetched
                                                // again after the change.
                                                FlipboardManager.getInstance().getCurrentUser().privateProfile = response.privateProfile;
                                                FlipboardManager.getInstance().getCurrentUser().fetchMagazines();
                                            } else {
                                                showError();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            showError();
                                        }

                                        private void showError() {
                                            // Flipping back returns the switch to the stored
                                            // setting; the resulting callback matches
                                            // privateProfile and opens no dialog.
                                            privateToggleSwitch.toggle();
                                            Toaster.showFailToast(UpdateAccountActivity.this, getResources().getString(R.string.generic_social_error_message_generic));
                                        }
                                    });
                        }
                    })
                    .setNeutralButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        // Toggle the switch back if the user has cancelled
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // privateProfile was never changed on this path, so one toggle brings
                            // the switch back in line with it.
                            privateToggleSwitch.toggle();
                        }
                    });

            // If a user closes the modal by tapping outside of it we also want to toggle the switch back
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    privateToggleSwitch.toggle();
                }
            };
            // Attached before showDialog so that dismissing the dialog without a button is also
            // covered.
            alertBuilder.builder.cancelListener(cancelListener);

            alertBuilder.showDialog();
        }
    }

    @OnClick(R.id.update_button)
    public void onSaveClicked() {
        // A read-only handler ignores the save entirely; no dialog or request is started.
        if (handler.isReadOnly()) {
            return;
        }

        // Values are trimmed and held in finals so the success path stores exactly what was sent.
        final String name = this.nameEditText.getText().toString().trim();
        final String description = this.bioEditText.getText().toString().trim();
        final String username = this.usernameEditText.getText().toString().trim();

        // Read once here so the request and the later local update and broadcast use the same URL.
        final String imageUrl = avatarHelper.getImageUrl();

        final DismissableProgressDialog progressDialog = new DismissableProgressDialog(UpdateAccountActivity.this);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling only closes the dialog; nothing here stops the update request, and
                // the observer still runs when it reports.
                dismissDialog(dialog);
            }
        });
        // The dialog is shown only while the activity is resumed, and a failure to show it is
        // logged rather than stopping the save.
        if (resumed) {
            try {
                progressDialog.show();
            } catch (Exception ex) {
                FlipLog.MAIN.errorThrowable(ex);
            }
        }

        Observer observer = new Observer() {
            @Override
            public void onEvent(Object sender, Object status, final Object result) {
                // The observer expects the manager as sender and a SyncStatus as status; other
                // types would throw ClassCastException.
                FlipboardManager flipboardManager = (FlipboardManager) sender;
                final FlipboardManager.SyncStatus syncStatus = (FlipboardManager.SyncStatus) status;
                // All handling is posted to the UI thread because it touches dialogs, the status
                // banner and the activity itself.
                flipboardManager.runOnUiThread(new Runnable() {
                    public void run() {
                        switch (syncStatus) {
                            case SUCCEEDED: {
                                // On success the local account is overwritten with the submitted
                                // values so it matches what the server accepted.
                                Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard");
                                account.userService.setScreenname(username);
                                account.userService.setName(name);
                                account.userService.setDescription(description);
                                account.userService.setProfileImageUrl(imageUrl);
                                dismissDialog(progressDialog);
                                // The broadcast reaches only receivers holding the given
                                // permission, and the same intent with name and image URL is also
                                // returned as the activity result.
                                Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_UPDATE");
                                intent.putExtra("name", name);
                                intent.putExtra("profile", imageUrl);
                                FlipboardManager.getInstance().appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                onBackNavigated();
                                return;
                            }
                            case FAILED_WITH_MESSAGE:
                            case FAILED: {
                                // On failure result is cast to String, so the sender must pass a
                                // String or null here.
                                String errorMessage = (String) result;
                                dismissDialog(progressDialog);
                                log.info("failed to update account: %s", errorMessage);
                                // Being offline takes precedence over any server message; a server
                                // message is shown only for FAILED_WITH_MESSAGE with non-null
                                // text, otherwise a generic failure title.
                                if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                    getStatusBanner().showWithIcon(R.drawable.progress_fail, getResources().getString(R.string.network_not_available));
                                    return;
                                } else if (errorMessage != null && syncStatus == FlipboardManager.SyncStatus.FAILED_WITH_MESSAGE) {
                                    getStatusBanner().showWithIcon(R.drawable.progress_fail, errorMessage);
                                    return;
                                } else {
                                    getStatusBanner().showWithIcon(R.drawable.progress_fail, getResources().getString(R.string.updateaccount_failed_title));
                                    return;
                                }
                            }
                            // Any other status leaves the progress dialog open and waits for a
                            // later event.
                            default:
                                return;
                        }
                    }
                });
            }
        };

        // Outcome arrives through the observer above; only SUCCEEDED and the two failure statuses
        // act on it.
        handler.updateAccount(name, description, username, imageUrl, observer);
    }

    final void refreshSaveButton() {
        // All three must pass; since && short-circuits, once the name fails the username and bio
        // validators are not run and their error states are not refreshed.
        boolean valid = this.nameEditText.validate() && this.usernameEditText.getValid() && this.bioEditText.validate();
        this.actionBarButton.setEnabled(valid);
        if (valid) {
            this.actionBarButton.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        } else {
            this.actionBarButton.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray));
        }
    }

    @Override
    public final String getScreenName() {
        return "account_update";
    }

    /**
     * Opens the account help page from config, with the URL built for the current user; does
     * nothing when the setting is unset.
     */
    public void more(View view) {
        String url = ConfigAccess.getConfigSetting().AccountHelpURLString;
        if (url != null) {
            FlipboardUtils.openDetail(this, handler.flapClientCore.buildUrl(url, handler.getCurrentUser()), null);
        }
    }

    @Override
    protected void onStart() {
        // Startup trace timestamps for start and resume, paired with the create time recorded in
        // onCreate.
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.UpdateAccountActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.UpdateAccountActivity");
        super.onResume();
    }
}
