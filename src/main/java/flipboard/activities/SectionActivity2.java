/*
 * Base activity for showing a section and one of its items. onCreate resolves the section from the
 * "sid" extra, either finding it for the current user or creating and adding it, then picks the
 * current item from "extra_current_item" and registers as an observer, which onDestroy removes.
 * The static populateFeedItemMenu adds item actions to a toolbar and handles them: flag, mark
 * unread through a server request, save to read later (with a login step when there is no service
 * id) and open on the web. After that login, onActivityResult with request code 1 saves the item
 * held in feedItem. startServiceLogin sends metering views to a subscription link or to
 * ServiceLoginActivity.
 */
package flipboard.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import flipboard.app.R;
import flipboard.app.flip.PageBitmap;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringTarget;
import flipboard.util.SocialActions;

import java.util.ArrayList;

public abstract class SectionActivity2 extends FlipboardActivity implements Observer {
    public final FlipLog logger;

    protected Section section;
    protected FeedItem currentItem;
    protected String currentItemId;
    // True when this activity registered itself as an observer of the section.
    private boolean registered;

    public SectionActivity2() {
        this.logger = FlipLog.getLogger("activities");
    }

    /**
     * Section events arrive here through the observer registration, but this class does nothing
     * with them.
     */
    @Override
    public final void onEvent(Object o, Object target, Object tag) {
    }

    /* ====================================================================================================
     * Activity implementation
     * ==================================================================================================== */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops if the superclass has already finished the activity.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        // An unknown id gets a new Section with that id, which is added to the current user, so
        // section is set whenever "sid" is given.
        if (sectionId != null) {
            section = handler.getCurrentUser().findSection(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getCurrentUser().addSection(section);
            }
        }

        Bundle extras = intent.getExtras();

        if (section == null && (extras == null || (intent.hasExtra("sid") && intent.getExtras().size() == 1) || (!intent.hasExtra("sid") && intent.getExtras().size() == 0))) {
            if (sectionId != null) {
                FlipLog.MAIN.warn("section not found: %s, %s", sectionId, intent);
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "FeedActivity_section_null");
                section = new Section(sectionId, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getCurrentUser().addSection(section);
                section.getItems();
            }
        }

        String extraItemId = intent.getStringExtra("extra_current_item");
        // currentItemId keeps the requested id even when findItem returns no match. The found item
        // is then passed through FeedItemUtil.unwrapActivityItem.
        if (extraItemId != null && section != null) {
            currentItemId = extraItemId;
            currentItem = section.findItem(this.currentItemId);
            currentItem = FeedItemUtil.unwrapActivityItem(currentItem);
        }

        if (section != null) {
            // Records that this activity added itself, so onDestroy removes only a registration it
            // actually made.
            this.registered = true;
            section.addObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (section != null && registered) {
            section.removeObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the manager's current item for this section when the window detaches.
        FlipboardManager.getInstance().setCurrentSectionItem(section, (FeedItem) null);
    }

    @Override
    protected String getSectionId() {
        // Uses the remote id of the section's TOC entry, or the superclass value when there is no
        // section.
        return section != null ? section.tocSection.getRemoteid() : super.getSectionId();
    }

    @Override
    public final Section getSection() {
        return section;
    }

    /**
     * Adds nothing for an item without an id. Read later appears only when the item can share its
     * link and the user has a read-later service with a display name. Mark unread appears only
     * when the item can be read and unread and is already read.
     */
    public static void populateFeedItemMenu(final FLToolbar toolbar, final FeedItem feedItem, final Section section, final FlipboardActivity activity) {
        Menu menu = toolbar.getMenu();
        if (feedItem.getId() != null) {
            ConfigService service = FlipboardManager.getInstance().getCurrentUser().getReadLaterService();
            if (feedItem.getCanShareLink() && service != null && service.displayName() != null) {
                menu.add(0, R.id.menu_item_read_later, 0, Formatter.format(activity.getString(R.string.save_to_service_format), service.displayName()));
            }
            menu.add(0, R.id.menu_item_view_on_web, 0, R.string.view_on_web_popover);
            menu.add(0, R.id.menu_item_flag_inappropriate, 0, R.string.flag_inappropriate);
            if(feedItem.getCanRead() && feedItem.getCanUnread() && feedItem.isRead()) {
                menu.add(0, R.id.menu_item_mark_unread, 0, R.string.mark_unread_title);
            }
            toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    // Stays false unless flagging runs, so a flag click on a paused activity is
                    // not consumed.
                    boolean consumedClick = false;
                    switch (item.getItemId()) {
                        case R.id.menu_item_flag_inappropriate:
                            if (activity != null && activity.resumed) {
                                SocialActions.FlagHelper.flagItem(activity, section, feedItem, "inappropriate", false, null, null);
                                consumedClick = true;
                            }
                            return consumedClick;
                        case R.id.menu_item_mark_unread:{
                            User currentUser = FlipboardManager.getInstance().getCurrentUser();
                            ArrayList<FeedItem> items = new ArrayList<>();
                            // The item is marked unread locally before the request. The server's
                            // answer is only logged, and the list holds just this item.
                            feedItem.setRead(false);
                            items.add(feedItem);
                            FlapService flapClientService = FlipboardManager.getInstance().flapClientCore;
                            // The request is sent for the section's remote id.
                            String sectionIdOfFeedItem = section.tocSection.getRemoteid();
                            final FlapService.ResultCallback resultCallback =
                                            new FlapService.ResultCallback() {
                                                @Override
                                                public final void onSuccess(Object result) {
                                                    FlipLog.MAIN.info("successfully mark unread item %s ", feedItem.getId());
                                                }

                                                @Override
                                                public final void onError(String error) {
                                                    FlipLog.MAIN.warn("failed to mark unread %s ", feedItem.getId());
                                                }
                                            };

                            if(items.size() > 0) {
                                flapClientService.new MarkReadRequest(currentUser)
                                    .markUnread(sectionIdOfFeedItem, items, resultCallback);
                            }

                            // Leaving the switch returns true, so the click counts as consumed.
                            break;
                        }
                        case R.id.menu_item_read_later:
                            // Clears any pending read-later item before deciding.
                            activity.feedItem = null;
                            // Without a service id, the user is asked to log in. A positive answer
                            // stores the item in activity.feedItem and starts ReadLaterActivity
                            // with request code 1, which onActivityResult uses to save the item.
                            String serviceId = service != null ? service.id : null;
                            if (serviceId != null) {
                                SocialActions.saveToReadLater(feedItem, activity);

                            } else {
                                AlertDialogFragment dialog = new AlertDialogFragment();
                                dialog.setTitle(R.string.login_alert_title);
                                dialog.setMessage(R.string.login_alert_read_later_msg_format);
                                dialog.setNeutralText(R.string.cancel_button);
                                dialog.setPositiveText(R.string.login_button);
                                dialog.listener = new DialogListenerAdapter() {
                                    @Override
                                    public final void onPositive(android.support.v4.app.DialogFragment dialogFragment) {
                                        activity.feedItem = feedItem;
                                        Intent intent = new Intent(activity, ReadLaterActivity.class)
                                                .putExtra("finishOnSuccessfulLogin", true);
                                        activity.startActivityForResult(intent, 1);
                                    }
                                };
                                dialog.showIfAttached(activity.getSupportFragmentManager(),
                                        "read_later");
                            }
                            return true;
                        case R.id.menu_item_view_on_web:
                            // A source URL is required, and the first entry of getUrls is
                            // preferred when present. Example: source "a" with urls ["b"] opens
                            // "b".
                            String url = feedItem.getSourceURL();
                            if (url != null) {
                                if (feedItem.getUrls() != null && !feedItem.getUrls().isEmpty()) {
                                    url = feedItem.getUrls().get(0);
                                }

                                if (feedItem.getContentService() != null) {
                                    // If the user has an account for the item's content service
                                    // with cookies, the URL opens through
                                    // FlipboardUtils.openDetail with the origin section id;
                                    // otherwise it goes to an external viewer.
                                    Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService(feedItem.getContentService());
                                    if (account != null && account.userService.getCookies() != null) {
                                        String originSID = null;
                                        if (section != null) {
                                            originSID = section.tocSection.getRemoteid();
                                        }

                                        FlipboardUtils.openDetail(activity, url, originSID);
                                        return true;
                                    }
                                }

                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // This is the browser's application-id extra, which lets the
                                // browser reuse one window for this app.
                                intent.putExtra("com.android.browser.application_id", "flipboard");
                                activity.startActivity(intent);
                            }
                            return true;
                        default:
                            return consumedClick;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Always returns null.
     */
    public final PageBitmap getPageBitmap() {
        return null;
    }

    /* ====================================================================================================
     * User action handling
     * ==================================================================================================== */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the read-later login. The pending item is cleared whatever the result, and
        // is saved only on RESULT_OK.
        if (requestCode == 1) {
            final FeedItem readLaterItem = feedItem;
            feedItem = null;
            if (resultCode == RESULT_OK) {
                if (readLaterItem != null) {
                    SocialActions.saveToReadLater(readLaterItem, this);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onFeedItemSelected(FeedItem item) {
    }

    public void onSignInServiceClicked(View view) {
        startServiceLogin(view, false);
    }

    public void onSubscribeServiceClicked(View view) {
        startServiceLogin(view, true);
    }

    /**
     * The view's tag must be a MeteringTarget for the cast. For a subscription with a configured
     * subscribeWebLink, the URL handler is tried first; if it handles the link, nothing else
     * happens. Otherwise ServiceLoginActivity starts with the service, origin and subscribe flag,
     * the exit path is recorded and this activity finishes.
     */
    private void startServiceLogin(View view, boolean wantSubscription) {
        MeteringTarget target = (MeteringTarget) view.getTag();
        String service = target.getService();
        boolean redirected = false;
        if (wantSubscription) {
            ConfigService configService = FlipboardManager.getInstance().getConfigService(service);
            if (configService != null && !TextUtils.isEmpty(configService.subscribeWebLink)) {
                Uri uri = Uri.parse(configService.subscribeWebLink);
                redirected = FlipboardUrlHandler.handleUrl(this, uri, target.getViewType().toString(), null);
            }
        }
        if (!redirected) {
            Intent intent = new Intent(this, ServiceLoginActivity.class);
            intent.putExtra("service", service);
            Object viewTag = view.getTag();
            if (viewTag instanceof MeteringTarget) {
                intent.putExtra("extra_nav_from", ((MeteringTarget) viewTag).getViewType().toString());
            }
            if (wantSubscription) {
                intent.putExtra("subscribe", true);
                setMeteringExitPath(view, MeteringHelper.ExitPath.subscribe);
            } else {
                setMeteringExitPath(view, MeteringHelper.ExitPath.signIn);
            }
            intent.putExtra("extra_usage_login_opened_from", target.getViewType().toString());
            startActivity(intent);
            finish();
        }
    }

    /**
     * The exit path is recorded only when the tag is a MeteringTarget.
     */
    private static void setMeteringExitPath(View view, MeteringHelper.ExitPath exitPath) {
        Object viewTag = view.getTag();
        if (viewTag instanceof MeteringTarget) {
            ((MeteringTarget) viewTag).setExitPath(exitPath);
        }
    }

    public void onMeteringLogoClicked(View view) {

    }

}
