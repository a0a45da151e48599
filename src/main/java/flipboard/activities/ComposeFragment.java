/*
 * Drives a compose screen that posts text, a link or an image to one of the user's connected
 * services through the Flap client. onCreate reads the launch arguments and picks an account.
 * onCreateView fills the editor and binds that account. bindAccount fetches share targets when
 * needed and rewrites the draft for the chosen service. send uploads any pending image, then
 * shares with a comment and finishes the activity on success. State such as account, shareTargets,
 * linkUrl and referenceAppended is shared by these steps and by async callbacks, which return to
 * the UI thread and check that the view and the selected account are still current.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Observable;
import rx.Observer;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.Toaster;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.ProgressDialogFragment;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.Account;
import flipboard.service.ConfigAccess;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.ReloginCallback;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.ShareHelper;
import flipboard.util.StringPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Results from the account chooser, camera and image library come back through onActivityResult.
 * shareTargetsRequest and shareTargetsFailed are reset whenever bindAccount switches accounts.
 * pendingImage stays set once an image URL has been reserved.
 */
public class ComposeFragment extends LifecycleFragment {

    static FlipLog log = FlipLog.getLogger("compose");
    FlipboardManager flipboard;
    /**
     * Absolute path of sharePhoto.jpg in the external cache directory. It stays null when there is
     * no external cache; the take-photo menu item then shows a toast instead of starting the
     * camera.
     */
    private String cameraPhotoPath;
    /**
     * Copied into every usage event that is submitted after a successful post.
     */
    String navFrom;
    /**
     * Currently bound account, set in onCreate and afterwards replaced only by bindAccount.
     * Share-list callbacks compare against it so they can drop results for an account the user has
     * already left.
     */
    Account account;
    /**
     * Selected share targets, keyed by remote id with display names as values; send posts the key
     * set. For services without share targets, bindAccount fills it with the service id mapped to
     * itself.
     */
    private Map<String, Object> shareTargets;
    /**
     * Non-null while a share-list fetch is in flight. While set it shows the busy view, keeps the
     * send button disabled and stops bindAccount from starting a second fetch.
     */
    FlapService.ShareListsRequest shareTargetsRequest;

    /**
     * Accounts of compose-capable services from loadComposeAccounts, in reverse config-service
     * order.
     */
    private List<Account> accounts;
    /**
     * True once the editor text counts as the user's own. While it is false, bindAccount may
     * overwrite the draft with a service-specific default, and hasPendingText reports nothing to
     * discard.
     */
    boolean referenceAppended = false;
    /**
     * Id of the item being shared. send looks it up in section for usage logging, and whether it
     * is set picks the share or compose error strings.
     */
    String reference;
    String referenceType;
    private String referenceTitle;
    private String referenceAuthor;
    String referenceLink;
    private String referenceService;
    private String postServiceId;
    Section section;
    /**
     * Link attached to the post. It starts as the reference link, may be replaced by the first URL
     * found in shared text or by a URL reserved for an image, and is passed to shareWithComment.
     */
    String linkUrl;
    private String sharedText;
    String serviceName;
    private Bundle arguments;
    /**
     * Set after a share-list fetch fails or returns no usable target, so bindAccount does not
     * refetch on every rebind. Cleared when the bound account changes.
     */
    boolean shareTargetsFailed;
    /**
     * Reserved short URL paired with the local image path. When set, send uploads the image first
     * and shares only after the upload succeeds.
     */
    StringPair pendingImage;

    public ComposeFragment() {
        // A retained instance keeps every field across configuration changes; onCreateView then
        // rebuilds the view from these fields rather than from the arguments.
        setRetainInstance(true);
        flipboard = FlipboardManager.getInstance();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty Bundle stands in for missing arguments, so each lookup below yields null or the
        // given default instead of failing.
        arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        navFrom = arguments.getString("extra_nav_from");
        boolean launchedByFlipboard = arguments.getBoolean("launched_by_flipboard_activity", false);

        String sectionId = arguments.getString("extra_section_id");
        if (sectionId != null) {
            section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
        }

        // Without a valid user id nothing can be posted. The first-launch state is reset and the
        // first-launch screen is brought to front, and the host activity finishes. The fields
        // below then stay unset.
        if (!flipboard.getCurrentUser().hasValidUid()) {
            log.error("User id not exist because user has not built TOC yet, no way to compose anything. Cancelling compose");
            FlipboardActivity hostActivity = (FlipboardActivity) getActivity();
            if (hostActivity != null) {
                FlipboardManager.getInstance().resetFirstLaunchState();
                Intent intent = Navigator.getFirstLaunchIntent(getActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                hostActivity.finish();
            }
        } else {
            // With no compose-capable account, the chooser opens straight away, and its result is
            // bound later in onActivityResult under request code 7801.
            accounts = loadComposeAccounts();
            if (accounts == null || accounts.isEmpty()) {
                // Keep the soft keyboard hidden while the account chooser opens.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                openAccountChooser();
            }
            // A directory path without a trailing slash gets one before the file name is added, so
            // the photo always sits inside the cache directory.
            File externalCacheDir = getActivity().getExternalCacheDir();
            if (externalCacheDir != null) {
                cameraPhotoPath = externalCacheDir.getAbsolutePath();
                if (!cameraPhotoPath.endsWith("/")) {
                    cameraPhotoPath += "/";
                }
                cameraPhotoPath += "sharePhoto.jpg";
            }
            // Account choice order: the account named by the selectedAccount extra, else the last
            // service posted to (saved by send), else the first entry of accounts. If the extra
            // names a service with no account, account stays null and bindAccount shows the
            // select-an-account prompt.
            if (account == null && !accounts.isEmpty()) {
                String extra = arguments.getString("flipboard.extra.selectedAccount");
                if (extra != null) {
                    account = flipboard.getCurrentUser().getAccountForService(extra);
                } else {
                    // Use the last posted service
                    final String lastPostServiceId = FlipboardManager.getInstance().getPreferences().getString("pref_compose_account_id", null);
                    if (lastPostServiceId != null) {
                        account = flipboard.getCurrentUser().getAccountForService(lastPostServiceId);
                    }
                    if (account == null) {
                        account = accounts.get(0);
                    }
                }
            }
            if (arguments != null) {
                reference = arguments.getString("flipboard.extra.reference");
                referenceTitle = arguments.getString("flipboard.extra.reference.title");
                referenceAuthor = arguments.getString("flipboard.extra.reference.author");
                referenceLink = arguments.getString("flipboard.extra.reference.link");
                referenceService = arguments.getString("flipboard.extra.reference.service");
                postServiceId = arguments.getString("flipboard.extra.post.service.id");
                referenceType = arguments.getString("flipboard.extra.reference.type");
                // The link defaults to the reference link; a URL found in shared text below can
                // replace it.
                linkUrl = referenceLink;
                sharedText = arguments.getString(Intent.EXTRA_TEXT);
                log.info("User wants to share this text: " + sharedText);
            }
            if (sharedText != null) {
                // The first URL the set yields becomes the link. Twitter keeps link-only text
                // because the link travels inside the tweet. For other services, text that is
                // exactly the link is emptied, since updateLinkPreview shows the link separately.
                Set<String> urls = ScreenUtil.findUrls(sharedText, 0);
                if (urls.size() > 0) {
                    linkUrl = urls.iterator().next();
                    if (account != null && !account.getService().equals("twitter")) {
                        // For services other than twitter, drop the shared text when it is only the link.
                        if (linkUrl.equals(sharedText)) {
                            sharedText = "";
                        }
                    }
                }

                // When the text was emptied above (a link-only share to a non-twitter account),
                // referenceAppended stays false, so bindAccount may still fill the editor with its
                // own default text.
                if (sharedText.length() > 0) {
                    // Shared text that did not come from Flipboard counts as already edited.
                    referenceAppended = !launchedByFlipboard;
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.compose_screen, container, false);
        // Lets onCreateOptionsMenu inflate the compose menu whose items are handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        TextView composePost = (TextView) view.findViewById(R.id.compose_post);
        composePost.setTypeface(FlipboardManager.getInstance().getNormalTypeface());
        // The first bind uses the retained account and targets. With targets still null and a
        // service that needs them, this starts the share-list fetch.
        bindAccount(view, account, shareTargets);
        // bindAccount already refreshes the counter and preview when an account is bound; this
        // call also covers the case where account is null but a link is present.
        if (linkUrl != null) {
            updateCharsLeft(view);
            updateLinkPreview(view);
        }

        Uri uri = null;
        if (arguments != null) {
            uri = (Uri) arguments.get(Intent.EXTRA_STREAM);
        }
        // A stream extra is either a text file, whose content becomes sharedText, or an image,
        // which processImage turns into a reserved link. A null path shows a bad-image toast.
        if (uri != null) {
            log.info("User wants to share this URI: %s", uri);
            String imagePath = FlipboardUtils.getImagePathFromUri(uri, getActivity());
            if (imagePath == null) {
                FlipboardActivity hostActivity = (FlipboardActivity) getActivity();
                Toaster.showFailToast(hostActivity, hostActivity.getString(R.string.upload_bad_image));
            } else {
                File file = new File(imagePath);
                String mimeType = WebUtils.detectMimeType(file);
                if (mimeType != null && mimeType.equalsIgnoreCase("text/plain")) {
                    try {
                        log.info("User wants to share a text file, trying to read it: %s", imagePath);
                        FileReader inputStream = new FileReader(file);
                        BufferedReader bufferedReader = new BufferedReader(inputStream);
                        try {
                            StringBuilder builder = new StringBuilder();
                            String line = bufferedReader.readLine();
                            // Read at most 10000 characters, ending with "..." when cut off.
                            while (builder.length() < 10000 && line != null) {
                                // Trace: with 9990 characters already read and a 20-character
                                // line, 9990 + 20 exceeds 10000, so substring(0, 7) and "..." are
                                // appended, the length reaches 10000 and the loop ends.
                                if (builder.length() + line.length() > 10000) {
                                    builder.append(line.substring(0, Math.max(0, 9997 - builder.length())));
                                    builder.append("...");
                                } else {
                                    builder.append(line);
                                }
                                line = bufferedReader.readLine();
                                if (line != null) {
                                    builder.append("\n");
                                }
                            }
                            log.info("File read successfully");
                            sharedText = builder.toString();
                        } catch (IOException ex) {
                            Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, ex);
                        } finally {
                            inputStream.close();
                            bufferedReader.close();
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(ComposeActivity.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    log.info("User wants to share this image: %s", imagePath);
                    // During onCreateView getView still returns null, so processImage skips the
                    // spinner here and only its later callback touches the view.
                    processImage(imagePath);
                }
            }
        }
        // An explicit post service id wins over a service inferred from the reference. If neither
        // matches an account, the account chosen in onCreate stays bound.
        Account defaultAccount = null;
        // An explicit post service id wins. Otherwise the first account whose service matches
        // referenceService is chosen. If neither yields an account, the account bound above stays.
        if (postServiceId != null) {
            defaultAccount = flipboard.getCurrentUser().getAccountForService(postServiceId);
        }
        if (defaultAccount == null && referenceService != null) {
            // Walking the reversed list from its end visits accounts in config-service order, so
            // the earliest matching service wins.
            for (int i = accounts.size(); i > 0; i--) {
                Account account = accounts.get(i-1);
                if (referenceService.equals(account.getService())) {
                    defaultAccount = account;
                    break;
                }
            }
        }
        if (defaultAccount != null) {
            // Rebinds with the targets saved in the account's meta by an earlier bindAccount,
            // restoring that service's last selection.
            bindAccount(view, defaultAccount, defaultAccount.meta.selectedShareTargets);
        }

        // Clearing first and then appending replaces whatever bindAccount put in the editor with
        // the shared text.
        if (sharedText != null) {
            composePost.setText("");
            composePost.append(sharedText);
            updateCharsLeft(view);
        }
        // The watcher is attached only after the initial text is placed, so filling the editor
        // from the arguments does not mark the draft as edited.
        composePost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean twitterAccount = account != null && "twitter".equals(account.getService());
                String text = ((TextView) view.findViewById(R.id.compose_post)).getText().toString();
                // On twitter, deleting the last character of the reference link removes the rest
                // of it. For a 14-character link whose final character was just deleted, the text
                // ends with the first 13 characters, and those 13 are cut off.
                if (twitterAccount && referenceLink != null && text.endsWith(referenceLink.substring(0, referenceLink.length()-1))) {
                    // Deleting the last character of the reference link removes the whole link.
                    String cleared = text.substring(0, text.length() - (referenceLink.length() - 1));
                    EditText editText = (EditText) view.findViewById(R.id.compose_post);
                    // This setText fires the watcher again. That pass refreshes the counter unless
                    // the shortened text still ends with the link prefix.
                    editText.setText(cleared);
                    editText.setSelection(cleared.length());
                } else {
                    updateCharsLeft(view);
                    // Any other change marks the draft as user-edited, so later account switches
                    // keep the text instead of rewriting it.
                    referenceAppended = true;
                }
            }
        });
        view.findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountChooser();
            }
        });
        return view;
    }

    @Override
    public final void onDestroy() {
        // Drops the in-flight share-list request reference; its callbacks still check the bound
        // account before touching state.
        if (shareTargetsRequest != null) {
            shareTargetsRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.compose_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    final void openAccountChooser() {
        // Passes the current service and targets so the chooser can preselect them. The choice
        // comes back in onActivityResult with request code 7801.
        Intent chooserIntent = new Intent(getActivity(), ChooseAccountActivity.class);
        if (account != null) {
            chooserIntent.putExtra("flipboard.extra.selectedAccount", account.getService());
        }
        if (shareTargets != null) {
            ShareHelper.putShareTargets(chooserIntent, shareTargets);
        }
        startActivityForResult(chooserIntent, 7801);
    }

    private List<Account> loadComposeAccounts() {
        // Only services that are flagged canCompose and have a logged-in account are included;
        // each config service contributes at most one account.
        List<Account> list = new ArrayList<>();
        for (ConfigService service : flipboard.getConfigServices()) {
            Account acc = flipboard.getCurrentUser().getAccountForService(service.id);
            if (acc != null && service.canCompose) {
                list.add(acc);
            }
        }
        // After reversing, index 0 is the last compose-capable service in config order, which
        // onCreate uses as the fallback account.
        Collections.reverse(list);
        return list;
    }

    public void send () {
        log.debug("Send pressed");
        // The keyboard is hidden before any other check, so it closes even when the send is
        // rejected below.
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            // Hide soft keyboard if it is showing.
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View v = activity.getCurrentFocus();
                if (v != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        // Without a bound account there is no service to post to, so a toast explains this and
        // nothing is sent.
        if (account == null) {
            log.error("No services logged in, no way to compose anything. Cancelling compose");
            if (activity != null) {
                Toaster.showFailToast(activity, activity.getString(R.string.login_alert_compose_msg));
            }
            return;
        }
        String text = null;
        View composeView = getView();
        if (composeView != null) {
            TextView textview = (TextView) composeView.findViewById(R.id.compose_post);
            if (textview != null) {
                text = String.valueOf(textview.getText());
            }
        }
        // Target ids come from the keys of shareTargets. For a service without targets this is its
        // own id, as set in bindAccount.
        List<String> targetList = null;
        if (shareTargets != null) {
            Set<String> targets = shareTargets.keySet();
            targetList = new ArrayList<>(targets);
        }

        // Text and targets are captured now, so the post delayed by an image upload sends what was
        // on screen when send was pressed.
        final String localText = text;
        final List<String> localTargetList = targetList;
        ReloginCallback shareCallback = new ReloginCallback() {
            @Override
            public void onSuccess(Map<String, Object> object) {
                log.info("Message posted");
                flipboard.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stores the service posted to, so the next onCreate preselects it.
                        FlipboardManager.getInstance().getPreferences().edit().putString("pref_compose_account_id", account.userService.getService()).apply();

                        // Usage logging
                        FeedItem item = null;
                        // The event type is chosen as follows: an item share when the reference is
                        // found in the section, a section share for section references, otherwise
                        // a social compose event.
                        if (section != null) {
                            item = section.findItem(reference);
                        }
                        if (item != null) {
                            UsageEvent event = UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, serviceName);
                            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                            event.submit();
                        } else if ("section".equals(referenceType) && section != null) {
                            UsageEvent event = UsageTracker.linkEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.share, section, linkUrl, serviceName);
                            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                            event.submit();
                        } else {
                            UsageEvent event = UsageTracker.linkEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.compose, section, linkUrl, serviceName);
                            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                            event.submit();
                        }
                        FlipboardActivity activity = getHostActivity();
                        if (activity != null) {
                            // The progress dialog is dismissed only while the activity is resumed,
                            // avoiding a fragment transaction while it is paused. The success
                            // banner and finish happen either way.
                            if (activity.resumed) {
                                final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) getFragmentManager().findFragmentByTag("uploading");
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                            activity.getStatusBanner().showWithIcon(R.drawable.progress_check, activity.getString(R.string.fl_account_progress_stop_success));
                            activity.finish();
                        }
                    }
                });

            }

            @Override
            public void showReloginDialog(String title, String message) {
                // After the base class shows the relogin prompt, the sending dialog is removed so
                // the two do not stack.
                super.showReloginDialog(title, message);
                flipboard.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) getFragmentManager().findFragmentByTag("uploading");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onError(String debugMessage) {
                log.warn("Sending message failed: %s", debugMessage);
                flipboard.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FlipboardActivity activity = getHostActivity();
                        if (activity != null && activity.resumed) {
                            final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) getFragmentManager().findFragmentByTag("uploading");
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Share strings are used when a reference was being shared and compose
                            // strings otherwise; each has a generic and an offline variant chosen
                            // by the current connectivity.
                            final String errorMessage = reference != null ?
                                    activity.getString(FlipboardManager.getInstance().getNetworkManager().isConnected() ? R.string.share_error_generic : R.string.share_error_offline) :
                                    activity.getString(FlipboardManager.getInstance().getNetworkManager().isConnected() ? R.string.compose_error_generic : R.string.compose_error_offline);
                            AlertDialogFragment errorDialog = new AlertDialogFragment();
                            errorDialog.setTitle(reference != null ? R.string.share_error_title : R.string.compose_error_title);
                            errorDialog.message = errorMessage;
                            errorDialog.setNegativeText(R.string.ok_button);
                            errorDialog.showIfAttached(getFragmentManager(), "error");

                        }
                    }
                });

            }

            @Override
            public FlipboardActivity getHostActivity() {
                // Gives the callback the fragment's host activity, which may be null once the
                // fragment is detached.
                return ComposeFragment.this.getHostActivity();
            }
        };

        // The tag "uploading" is how the share callbacks find and dismiss this dialog later.
        final ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(R.string.sending);
        progressDialog.listener = new DialogListenerAdapter() {
            @Override
            public void onCancel(final android.support.v4.app.DialogFragment dialog) {
                dialog.dismiss();
            }
        };
        progressDialog.showIfAttached(getFragmentManager(), "uploading");

        // With an image pending, its upload must finish first; the share then uses linkUrl, the
        // URL reserved for that image in processImage.
        if (pendingImage != null) {
            FlipboardManager.getInstance().getFlapClient().uploadImage(pendingImage).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {

                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable e) {
                    log.warn("Uploading image failed: %s", e);
                    progressDialog.dismiss();
                    AlertDialogFragment errorDialog = new AlertDialogFragment();
                    errorDialog.setTitle(R.string.compose_upload_failed_title);
                    errorDialog.setMessage(R.string.compose_upload_failed_message);
                    errorDialog.setNegativeText(R.string.ok_button);
                    errorDialog.showIfAttached(getFragmentManager(), "error");
                }

                @Override
                public void onNext(Object object) {
                    // Each emitted value is logged as the uploaded URL, and then the share runs
                    // with the text and targets captured at send time.
                    String shortenedUrl = (String) object;
                    log.info("Upload successful: %s", shortenedUrl);
                    FlipboardManager.getInstance().flapClientCore.shareWithComment(reference, localText,
                            serviceName, localTargetList, linkUrl, section, shareCallback);
                }
            });
        } else {
            // Without an image the share goes out at once with the current text and targets.
            FlipboardManager.getInstance().flapClientCore.shareWithComment(reference, text, serviceName, targetList, linkUrl, section, shareCallback);
        }
    }

    final boolean isShareTargetSelectionNeeded(ConfigService service) {
        // True only for services that post to share targets and have none chosen. A service
        // without targets never needs a selection.
        return service.supportsShareTargets && (shareTargets == null || shareTargets.isEmpty());
    }

    final void bindAccount(View view, final Account account, Map<String, Object> targets) {
        // Without an account, only the default avatar and the select-an-account prompt are shown;
        // the counter, preview and draft are left untouched.
        if (account == null) {
            view.findViewById(R.id.compose_avatar).setBackgroundResource(R.drawable.avatar_default);
            final FLTextView2 serviceNameTextView = (FLTextView2) view.findViewById(R.id.compose_service_name);
            serviceNameTextView.setText(getResources().getString(R.string.compose_select_an_account));
        } else {
            serviceName = account.getService();
            final ConfigService service = flipboard.getConfigService(String.valueOf(serviceName));
            // Services that do not post to share targets ignore any targets passed in.
            if (!service.supportsShareTargets) {
                targets = null;
            }
            // On a switch to a different account, the old fetch reference and failure flag are
            // dropped so the new service can fetch its own targets.
            if (this.account != account) {
                if (shareTargetsRequest != null) {
                    shareTargetsRequest = null;
                }
                shareTargetsFailed = false;
            }
            this.account = account;
            shareTargets = targets;

            FlipLog.MAIN.debug("saving selected targets for %s - %s", this.account.getService(), this.shareTargets);
            // Persisting the selection in the account meta lets onCreateView restore it next time
            // through meta.selectedShareTargets.
            this.account.meta.selectedShareTargets = this.shareTargets;
            this.account.saveMeta();

            // Fetches share lists only when targets are needed, no fetch is running and the last
            // one did not fail; this stops bindAccount's own rebind from looping.
            if (isShareTargetSelectionNeeded(service)
                    && shareTargetsRequest == null
                    && !shareTargetsFailed) {
                final Account currentAccount = this.account;
                shareTargetsRequest = flipboard.flapClientCore.getShareLists(flipboard.getCurrentUser(), service, new FlapService.SectionListCallback() {
                    @Override
                    public void onSuccess(SectionListResult object) {
                        final SectionListResult result = object;
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Results are ignored when the user switched accounts while the
                                // request was running.
                                if (currentAccount == ComposeFragment.this.account) {
                                    shareTargetsRequest = null;
                                    Map<String, Object> targets = new android.support.v4.util.ArrayMap<>();
                                    boolean supportsMultiple = service.supportsMultipleSelectedShareTargets;
                                    // Only items flagged default are taken, all of them for
                                    // multi-select services and just the first for single-select.
                                    // If three defaults come back and only one target is allowed,
                                    // only the first is kept.
                                    if (result.results != null && result.results.size() > 0 && isShareTargetSelectionNeeded(service)) {
                                        for (SectionListItem item : result.results) {
                                            if (!item._default) {
                                                continue;
                                            }
                                            targets.put(StringUtil.stringValue(item.remoteid), item.getName());
                                            if (!supportsMultiple) {
                                                break;
                                            }
                                        }
                                        // With no default item, the first result is used, but only
                                        // when it has a name.
                                        if (targets.size() == 0) {
                                            SectionListItem item = result.results.get(0);
                                            if (item.getName() != null) {
                                                targets.put(StringUtil.stringValue(item.remoteid), item.getName());
                                            }
                                        }
                                    }
                                    // An empty result marks the fetch failed, so the rebind below
                                    // does not start another request.
                                    if (targets.isEmpty()) {
                                        log.warn("unable to fetch share targets for %s: %s", service.getName(), result);
                                        shareTargetsFailed = true;
                                    }
                                    View view = getView();
                                    if (view != null) {
                                        // Rebinding with the new targets updates the description
                                        // and clears the busy view.
                                        bindAccount(view, ComposeFragment.this.account, targets);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        log.warn("failed to fetch share targets for %s: %s", service.getName(), errorMessage);
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed fetch on the current account records the failure and
                                // rebinds with no targets, leaving the prompt state in place.
                                if (currentAccount == ComposeFragment.this.account) {
                                    shareTargetsRequest = null;
                                    shareTargetsFailed = true;
                                    View view = getView();
                                    if (view != null) {
                                        bindAccount(view, ComposeFragment.this.account, null);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            ImageView avatarView = (ImageView) view.findViewById(R.id.compose_avatar);
            ImageManager.createBuilder(getHostActivity())
                    .circle()
                    .load(account.userService.getProfileImageUrl())
                    .placeholder(R.drawable.avatar_default)
                    .loadInto(avatarView);
            FLTextView2 feedName = (FLTextView2) view.findViewById(R.id.compose_username);
            feedName.setText(account.getName());
            final FLTextView2 serviceNameTextView = (FLTextView2) view.findViewById(R.id.compose_service_name);
            serviceNameTextView.setText(account.getService());
            String serviceDescriptionText = service.getName();
            // With targets chosen, the description becomes the service name, the list separator
            // and either the single target's name or the count followed by the service's plural
            // target name.
            if (service.supportsShareTargets) {
                if (!isShareTargetSelectionNeeded(service)) {
                    String shareTargetdisplayName;
                    if (shareTargets.size() == 1) {
                        Map.Entry<String, Object> lastTargetEntry = shareTargets.entrySet().iterator().next();
                        shareTargetdisplayName = lastTargetEntry.getValue().toString();
                    } else {
                        shareTargetdisplayName = Formatter.format("%d %s", shareTargets.size(), service.pluralShareTargetDisplayName());
                    }
                    assert shareTargetdisplayName != null;
                    serviceDescriptionText += Formatter.format("%s%s", getResources().getString(R.string.list_tags_separator), shareTargetdisplayName);
                }
            } else {
                // Services without share targets map their own id to itself.
                Map<String, Object> singleTarget = new android.support.v4.util.ArrayMap<>();
                singleTarget.put(service.id, service.id);
                shareTargets = singleTarget;
            }
            serviceNameTextView.setText(serviceDescriptionText);

            View busy = view.findViewById(R.id.busy);
            // The busy indicator tracks the share-list request, which updateSendButton also uses
            // to keep send disabled.
            busy.setVisibility(shareTargetsRequest != null ? View.VISIBLE : View.GONE);

            View charsLeftView = view.findViewById(R.id.compose_chars_left);

            // The remaining-characters counter fades in over 700 ms for services with a 140 limit
            // and fades out for the rest; the visibility checks skip the animation when nothing
            // changes.
            if ("twitter".equals(account.getService()) || "weibo".equals(account.getService())
                    || "tcweibo".equals(account.getService()) ||
                    "qzone".equals(account.getService())) {
                if (charsLeftView.getVisibility() == View.GONE) {
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(700);
                    anim.setFillAfter(true);
                    charsLeftView.startAnimation(anim);
                    charsLeftView.setVisibility(View.VISIBLE);
                }
            } else {
                if (charsLeftView.getVisibility() == View.VISIBLE) {
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(700);
                    anim.setFillAfter(true);
                    charsLeftView.startAnimation(anim);
                    charsLeftView.setVisibility(View.GONE);
                }
            }
            final TextView composePost = (TextView) view.findViewById(R.id.compose_post);
            // An unedited draft is replaced for the new service: twitter gets the reference text
            // or the bare link, weibo a formatted title, and other services the shared text.
            if (!referenceAppended) {
                if ("twitter".equals(account.getService())) {
                    if (reference != null) {
                        composePost.setText(buildReferenceText());
                    } else if (linkUrl != null) {
                        composePost.setText(linkUrl);
                    }
                } else if ("weibo".equals(account.getService())) {
                    String text = referenceTitle != null ? referenceTitle : "";
                    composePost.setText(Formatter.format(getResources().getString(R.string.weibo_share_default_format), text));
                } else {
                    composePost.setText(sharedText);
                }
                // The setText above fires the text watcher, which sets referenceAppended to true;
                // resetting it keeps the draft counted as unedited.
                this.referenceAppended = false;
            } else {
                // Edited text is kept; on twitter the reference or link is added only when
                // missing.
                String text = String.valueOf(composePost.getText());
                if (reference != null) {
                    if ("twitter".equals(account.getService())) {
                        if (text.length() == 0) {
                            composePost.setText(buildReferenceText());
                        } else if (referenceLink != null && !text.contains("http://") && !text.contains("https://")) {
                            composePost.setText(Formatter.format(text.endsWith(" ") ? "%s%s" : "%s %s",
                                    composePost.getText(), referenceLink));
                        }
                    }
                } else {
                    // Without a reference, a twitter draft that does not yet contain the link gets
                    // it appended.
                    if (linkUrl != null && "twitter".equals(account.getService())) {
                        if (!text.contains(linkUrl)) {
                            if (!text.endsWith(" ")) {
                                composePost.append(" ");
                            }
                            composePost.append(linkUrl);
                        }
                    }
                }
            }
            // The placeholder comes from the service config, so it changes with each bound
            // account.
            composePost.setHint(flipboard.getConfigService(String.valueOf(account.getService())).shareItemPlaceholderString());
            updateCharsLeft(view);
            updateLinkPreview(view);
        }
    }

    private String buildReferenceText() {
        assert reference != null;
        String text;
        // Twitter references with author and title become a retweet line. Otherwise the title is
        // followed by the link unless it already holds it, then the link alone, then an empty
        // string.
        if ("twitter".equals(referenceService) && referenceAuthor != null && referenceTitle != null) {
            text = Formatter.format("RT @%s: %s", referenceAuthor, referenceTitle);
        } else if (referenceTitle != null && referenceLink != null) {
            text = referenceTitle;
            if (!text.contains(referenceLink)) {
                // With title "Big news" the result is the title, a space and the link; with "Big
                // news " no extra space is added.
                text = Formatter.format(text.endsWith(" ") ? "%s%s" : "%s %s", text, referenceLink);
            }
        } else if (referenceLink != null) {
            text = referenceLink;
        } else {
            text = "";
        }
        return text;
    }

    private void updateSendButton(View view) {
        Button button = (Button) view.findViewById(R.id.compose_send);
        TextView composePost = (TextView) view.findViewById(R.id.compose_post);

        // Despite its name, charsLeft holds the character count used. For twitter, the reference
        // link counts as a shortened URL.
        int charsLeft = composePost.getText().length();
        if (account != null && "twitter".equals(account.getService())) {
            charsLeft = countTwitterChars(composePost.getText().toString());
        }

        boolean hasText = false;
        if (account != null && account.getService() != null) {
            // Twitter, tcweibo and qzone need 1 to 140 counted characters, so a 141-character
            // tweet disables send. Weibo also accepts an empty or over-long post when a link is
            // attached, and other services need only text or a link.
            if (account.getService().equals("twitter") || account.getService().equals("tcweibo") || account.getService().equals("qzone")) {
                hasText = charsLeft > 0 && charsLeft <= 140;
            } else if (account.getService().equals("weibo")) {
                int charsLeftWeibo = countWeiboChars(composePost.getText());
                hasText = charsLeftWeibo > 0 && charsLeftWeibo <= 140 || linkUrl != null;
            } else {
                hasText = linkUrl != null || charsLeft > 0;
            }
        }
        // Sending also waits until any share-list request has finished.
        button.setEnabled(hasText && shareTargetsRequest == null);
    }

    final void updateCharsLeft(View view) {
        CharSequence text = ((TextView) view.findViewById(R.id.compose_post)).getText();
        int charsLeft = text.length();

        TextView remaining = (TextView) view.findViewById(R.id.compose_chars_left);

        if (account != null && "twitter".equals(account.getService())) {
            charsLeft = countTwitterChars(text.toString());
        }

        if (account != null && "weibo".equals(account.getService())) {
            charsLeft = countWeiboChars(text);
        }

        // Shows 140 minus the count, turning red below zero. On weibo, 10 ASCII characters plus 5
        // others count 5 + 5 = 10, which shows 130.
        remaining.setText(String.valueOf(140 - charsLeft));
        if (140 - charsLeft < 0) {
            remaining.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.red));
        } else {
            remaining.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_lightgray));
        }
        updateSendButton(view);
    }

    final void updateLinkPreview(final View view) {
        final FLTextView linkURL = (FLTextView) view.findViewById(R.id.link_URL);
        final ImageView iconView = (ImageView) view.findViewById(R.id.compose_link_icon);

        // The separate link row appears only for non-twitter accounts, or when no account is
        // bound, since twitter carries the link inside the text.
        if (linkUrl != null && (account == null || !account.getService().equals("twitter"))) {
            if (linkURL.getVisibility() == View.GONE) {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(700);
                animation.setFillAfter(true);
                linkURL.setText(linkUrl);
                linkURL.startAnimation(animation);
                linkURL.setVisibility(View.VISIBLE);

                // The same fade-in animation object drives both the link text and its icon.
                iconView.startAnimation(animation);
                iconView.setVisibility(View.VISIBLE);
            } else {
                // A changed link fades out for 700 ms; the listener then sets the new text and
                // fades it back in.
                if (!linkUrl.equals(linkURL.getText())) {
                    final String newLink = linkUrl;

                    //fade out first
                    final FLTextView fadingView = (FLTextView) view.findViewById(R.id.link_URL);
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(700);
                    anim.setFillAfter(true);
                    Animation.AnimationListener animEnd = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //fade in new name
                            Animation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(700);
                            anim.setFillAfter(true);
                            fadingView.setText(newLink);
                            fadingView.startAnimation(anim);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    };
                    anim.setAnimationListener(animEnd);
                    fadingView.startAnimation(anim);
                }
            }
        } else {
            // Both link text and icon fade out when there is no link or the account is twitter.
            if (linkURL.getVisibility() == View.VISIBLE) {
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700);
                animation.setFillAfter(true);
                linkURL.startAnimation(animation);
                linkURL.setVisibility(View.GONE);

                iconView.startAnimation(animation);
                iconView.setVisibility(View.GONE);
            }
        }
        updateSendButton(view);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String imagePath = null;
            // 7801: account chooser, 7802: camera, 7803: image library
            if (requestCode == 7802) {
                log.info("Picture taken, using path %s", cameraPhotoPath);
                imagePath = cameraPhotoPath;
            } else if (requestCode == 7803) {
                // A library pick whose path cannot be resolved shows a toast and returns before
                // any image is processed.
                imagePath = FlipboardUtils.getImagePathFromUri(data.getData(), getActivity());
                log.info("Selected image with path: " + imagePath);
                if (imagePath == null) {
                    FlipboardActivity activity = (FlipboardActivity) getActivity();
                    if (activity != null) {
                        Toaster.showFailToast(activity, activity.getString(R.string.upload_bad_image));
                    }
                    return;
                }
            }
            // Camera and library images both go through processImage, which reserves a short URL
            // for them.
            if (imagePath != null) {
                processImage(imagePath);
            }
            // The account list is reloaded before matching the returned service, so an account
            // connected inside the chooser can be bound.
            if (requestCode == 7801 && data != null) {
                String selectedAccount = data.getStringExtra("flipboard.extra.selectedAccount");
                Map<String, Object> targets = ShareHelper.getShareTargets(data);
                if (selectedAccount != null) {
                    this.accounts = loadComposeAccounts();
                    for (Account account : this.accounts) {
                        if (account.getService().equals(selectedAccount)) {
                            bindAccount(getView(), account, targets);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void processImage(String imagePath) {
        final View composeView = getView();
        if (composeView != null) {
            // The spinner marks work on the image; every path below hides it again once that work
            // ends.
            composeView.findViewById(R.id.compose_link_busy).setVisibility(View.VISIBLE);
        }

        // A null result means the image could not be prepared, so only the spinner is cleared and
        // no URL is reserved.
        String text = ShareHelper.prepareShareImage(getActivity(), imagePath);

        if (text == null) {
            if (composeView != null) {
                composeView.findViewById(R.id.compose_link_busy).setVisibility(View.GONE);
            }
        } else {
            flipboard.reserveUrl(new FlapService.ResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    final Map urlInfo = (Map) object;
                    log.info("reserve url successful: %s", urlInfo);
                    flipboard.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reserved URL becomes the post link, and its pairing with the
                            // local file is what send uploads before sharing.
                            linkUrl = StringUtil.getString(urlInfo, "result");
                            pendingImage = new StringPair(linkUrl, imagePath);
                            View view = getView();
                            if (view != null) {
                                updateLinkPreview(view);
                                view.findViewById(R.id.compose_link_busy).setVisibility(View.GONE);

                                TextView composePost = (TextView) view.findViewById(R.id.compose_post);
                                // Twitter gets the URL in the text because updateLinkPreview does
                                // not show it separately for that service.
                                if ("twitter".equals(serviceName)) {
                                    composePost.append(" " + linkUrl);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    log.warn("reserve url failed: %s", errorMessage);
                    final FlipboardActivity activity = (FlipboardActivity) getActivity();
                    // The error dialog is shown only while the activity is resumed, and only if a
                    // fragment manager is still attached.
                    if (activity != null && activity.resumed) {
                        flipboard.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = getView();
                                if (view != null) {
                                    view.findViewById(R.id.compose_link_busy).setVisibility(View.GONE);
                                }
                                AlertDialogFragment errorDialog = new AlertDialogFragment();
                                errorDialog.setTitle(R.string.compose_url_err_title);
                                errorDialog.setMessage(R.string.compose_url_err_msg);
                                errorDialog.setNegativeText(R.string.ok_button);
                                if (getFragmentManager() != null) {
                                    errorDialog.showIfAttached(getFragmentManager(), "error");
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    final boolean hasPendingText() {
        View view = getView();
        if (view == null) {
            return false;
        }
        CharSequence text = ((TextView) view.findViewById(R.id.compose_post)).getText();
        // Text counts as pending only once it is user-edited; a draft filled in by bindAccount is
        // not reported.
        return text != null && text.length() > 0 && referenceAppended;
    }

    private int countTwitterChars(String text) {
        int len = text.length();
        // A 50-character tweet holding a 30-character reference link counts as 50 - 30 + S, where
        // S is the configured shortened-URL length.
        if (referenceLink != null && text.contains(referenceLink)) {
            len -= referenceLink.length();
            len += ConfigAccess.getConfigSetting().ShortenedURLCharacterCount;
        }
        return len;
    }

    // ASCII characters count as half a character.
    private static int countWeiboChars(CharSequence text) {
        double result = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch > 0 && ch < 127) {
                result += 0.5;
            } else {
                result += 1;
            }
        }
        // "abc" counts 1.5, which rounds to 2; "ab" followed by one CJK character counts 0.5 + 0.5
        // + 1 = 2.
        return (int) Math.round(result);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.compose_change_service) {
            openAccountChooser();
            return true;
        } else if (item.getItemId() == R.id.compose_take_photo) {
            // Without an external cache directory there is nowhere to write the photo, so a toast
            // is shown instead.
            if (cameraPhotoPath == null) {
                FlipboardActivity activity = (FlipboardActivity) getActivity();
                if (activity != null) {
                    Toaster.showFailToast(activity, activity.getString(R.string.compose_need_sd_card));
                }
                return true;
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            log.info("Starting camera with output path %s", cameraPhotoPath);
            File photoFile = new File(cameraPhotoPath);
            // Deleting an old photo ensures the file read after the 7802 result is the new one.
            if (photoFile.exists()) {
                photoFile.delete();
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(cameraIntent, 7802);
            return true;
        } else if (item.getItemId() == R.id.compose_from_library) {
            Intent libraryIntent = new Intent();
            libraryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            libraryIntent.setType("image/*");
            libraryIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(libraryIntent, 7803);
            return true;
        } else if (item.getItemId() == R.id.compose_shorten_links) {
            final TextView composePost = (TextView) getView().findViewById(R.id.compose_post);
            String text = String.valueOf(composePost.getText());
            // URLs found in the text plus the current link are shortened; a set holds each URL
            // once.
            Set<String> urls = ScreenUtil.findUrls(text, 21);
            if (linkUrl != null) {
               urls.add(linkUrl);
            }
            if (!urls.isEmpty()) {
                final String originalText = composePost.getText().toString();

                // Each URL is shortened on the io scheduler. The responses are collected and every
                // long URL is swapped for its short form, bound to the fragment lifecycle and
                // delivered on the main thread.
                Observable observable = Observable.from(urls).subscribeOn(rx.schedulers.Schedulers.io()).flatMap(new rx.functions.Func1() {
                    @Override
                    public Object call(Object url) {
                        return FlipboardManager.getInstance().getFlapClient().getClient().shortenURL((String) url);
                    }
                }).toList().map(new rx.functions.Func1() {
                    @Override
                    public Object call(Object shortenURLResponses) {
                        // Replacements apply to the text captured when the item was chosen, and
                        // the result is then set as the field's whole content.
                        String updatedText = originalText;
                        for (ShortenURLResponse shortenURLResponse : (List<ShortenURLResponse>) shortenURLResponses) {
                            if (shortenURLResponse.getLongUrl() != null) {
                                updatedText = updatedText.replace(shortenURLResponse.getLongUrl(), shortenURLResponse.result);
                            }
                        }
                        return updatedText;
                    }
                }).compose(LifecycleTransformers.bindFragmentLifecycle(ComposeFragment.this))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());

                FlipboardActivity.ProgressBuilder progressBuilder = getHostActivity().progressBuilder();
                // Delays the progress indicator, so quick shortenings may finish before it
                // appears.
                progressBuilder.delayed = true;
                observable.compose(progressBuilder.createTransformer())
                        .doOnError(new rx.functions.Action1() {
                            @Override
                            public void call(Object throwable) {
                                FlipboardActivity activity = (FlipboardActivity) getActivity();
                                if (activity != null) {
                                    Toaster.showFailToast(activity, activity.getString(R.string.compose_url_shorten_error));
                                }
                            }
                        })
                        .doOnNext(new rx.functions.Action1() {
                            @Override
                            public void call(Object updatedText) {
                                composePost.setText((String) updatedText);
                            }
                        })
                        .subscribe(new EmptyObserver());
            }
            return true;
        } else if (item.getItemId() == R.id.compose_clear) {
            ((ComposeActivity) getActivity()).showDiscardConfirmation(new Runnable() {
                @Override
                public void run() {
                    final ComposeFragment fragment = ComposeFragment.this;
                    final TextView composePost = (TextView) ComposeFragment.this.getView().findViewById(R.id.compose_post);
                    fragment.flipboard.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing also drops the reference link and attached link, so the
                            // preview hides and later rebinds do not reinsert them.
                            composePost.setText("");
                            referenceAppended = false;
                            referenceLink = null;
                            linkUrl = null;
                            updateLinkPreview(fragment.getView());
                        }
                    });
                }
            });

            return true;
        }

        // Unhandled items return false so the host can handle them.
        return false;
    }
}
