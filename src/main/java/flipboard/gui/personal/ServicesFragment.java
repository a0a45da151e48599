/*
 * Shows the user's connected service accounts and the services they can still sign in to, as one
 * list with section headers. It watches "services.json" for the service catalogue and listens to
 * the current user for accounts being added or removed. Both paths rebuild the rows with
 * buildListItems and hand them to the adapter on the UI thread. A click opens the service's lists
 * when the user is signed in to it. Otherwise it starts ServiceLoginActivity, first asking for
 * confirmation when the login would create an account from a social network.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.R;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.gui.Toaster;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.base.JsonHelper;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.service.WatchedFile;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.Navigator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listener registration happens in onCreateView and removal in onDestroyView, so callbacks only
 * arrive while the list view exists.
 */
public final class ServicesFragment extends PageFragment implements AdapterView.OnItemClickListener, WatchedFile.Listener, Observer {
    ContentDrawerAdapter adapter;
    /**
     * Last service catalogue parsed from services.json; it stays null until the first onData, and
     * account events arriving before then change nothing.
     */
    List<ConfigService> services;
    /**
     * Read from the "argument_is_tab" argument; when true, showing the page records a usage event.
     */
    private boolean isTab;

    /**
     * Handle returned by watchFile, kept so the same listener can be removed when the view is
     * destroyed.
     */
    private WatchedFile servicesRequest;

    @Override
    public final void onEvent(Object observable, Object update, Object param) {
        // The user observable's update is expected to be a User.UserEventType; only account
        // additions and removals change which section a service belongs to.
        User.UserEventType eventType = (User.UserEventType) update;
        if (eventType == User.UserEventType.ACCOUNT_ADDED || eventType == User.UserEventType.ACCOUNT_REMOVED) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Read the field once into a local so the null check and the rebuild use the
                    // same list even if onData replaces it meanwhile.
                    List<ConfigService> current = services;
                    if (current != null) {
                        adapter.setItems(buildListItems(current));
                    }
                }
            });
        }
    }

    /**
     * Builds the page with "argument_is_tab" set to false, so it records no "accounts" usage event
     * when shown.
     */
    public static ServicesFragment newInstance() {
        ServicesFragment fragment = new ServicesFragment();

        Bundle args = new Bundle();
        args.putBoolean("argument_is_tab", false);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle to be present, as newInstance provides.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardActivity activity = getHostActivity();

        final ListView listView = (ListView) View.inflate(activity, R.layout.left_drawer_listview, null);
        // Header and service rows are drawn without separators between them.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The adapter must exist before watchFile below, because onData may deliver cached data
        // and post adapter.setItems soon after registration.
        adapter = new ContentDrawerAdapter(activity);
        listView.setAdapter(adapter);

        // Registers this fragment for the services file; results arrive through onData,
        // onLoadError or onFailure.
        servicesRequest = FlipboardManager.getInstance().watchFile("services.json", this);
        FlipboardManager.getInstance().getCurrentUser().addObserver(this);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Unregisters both listeners added in onCreateView so no further updates try to reach this
        // view's adapter.
        servicesRequest.removeListener(this);
        FlipboardManager.getInstance().getCurrentUser().removeObserver(this);
    }

    @Override
    public final void onPageShown(boolean firstTime) {
        super.onPageShown(firstTime);
        if (isTab) {
            // Records entry into the accounts page only when it is shown as a tab.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                    .set(UsageEvent.CommonEventData.type, "accounts")
                    .submit();
        }
    }

    @Override
    public final void onData(String url, byte[] data, boolean fromCache) throws IOException {
        // Parses the raw bytes into the catalogue; a null result is turned into an IOException so
        // the watcher sees a failure, and the previous services list is kept.
        ConfigServices result = JsonHelper.fromJson(data, ConfigServices.class);
        if (result != null) {
            services = result.services;
        } else {
            throw new IOException("Bad data in services.json");
        }
        // Rows are built on the calling thread and only the adapter update is posted to the UI
        // thread.
        final List<ContentDrawerListItem> items = buildListItems(services);
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }

    @Override
    public final void onLoadError(String url) {
        // Only logs; the list keeps whatever rows it already shows.
        FlipLog.MAIN.warn("Loading services failed", new Object[0]);
    }

    @Override
    public final void onFailure(String url) {
        FlipLog.MAIN.warn("Loading service failed due to maintenance", new Object[0]);
    }

    /**
     * Builds two sections: "your accounts" with a copy of each service the user is signed in to
     * (profile image, round clip, screen name), then "add account" with the services offering
     * sign-in that remain. Example: twitter signed in, facebook not signed in with showSignIn,
     * flipboard signed in gives header, twitter copy, header, facebook. The flipboard account
     * never appears, and a section header is added only when that section has at least one row.
     */
    static List<ContentDrawerListItem> buildListItems(List<ConfigService> services) {
        // a list of services for sign-in area in current implementation, it includes all services, except flipboard
        List<ConfigService> signInServices = new ArrayList<ConfigService>(services.size());
        // First pass collects every sign-in candidate; the second pass removes those that turn out
        // to be signed in.
        for (ConfigService service : services) {
            if (service.showSignIn && !service.id.equals("flipboard")) {
                signInServices.add(service);
            }
        }
        List<ContentDrawerListItem> items = new ArrayList<ContentDrawerListItem>(services.size());
        boolean addedYourAccounts = false;

        User currentUser = FlipboardManager.getInstance().getCurrentUser();
        for (ConfigService service : services) {
            Account account = currentUser.getAccountForService(service.id);
            ContentDrawerHandler.log.debug("    service %s: logged in = %s", service.id, account != null);

            // An unconnected googlereader service is dropped from both sections.
            if (account == null && service.id.equals("googlereader")) {
                signInServices.remove(service);
                continue;
            }

            if (account != null && !service.id.equals("flipboard")) {
                // A copy is changed so the shared catalogue entry keeps its own icon and
                // description.
                ConfigService copy = service.copy();
                copy.icon = String.valueOf(account.getProfileImageUrl());
                copy.clipRound = true;
                copy.description = String.valueOf(account.getScreenName());
                // The header goes in before the first signed-in service only, so it appears at
                // most once.
                if (!addedYourAccounts) {
                    items.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardManager.getInstance().appContext.getString(R.string.your_accounts)), null));
                    addedYourAccounts = true;
                }
                items.add(copy);
                // A signed-in service is not offered again under "add account".
                signInServices.remove(service);
            }
        }

        if (signInServices.size() > 0) {
            String addAccountHeader = FlipboardManager.getInstance().appContext.getString(R.string.add_account_section_title);
            ContentDrawerListItem addAccountHeaderListItem = new ContentDrawerListItemHeader(addAccountHeader, null);
            items.add(addAccountHeaderListItem);
            items.addAll(signInServices);
        }
        return items;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row is cast straight to ConfigService.
        final ConfigService service = (ConfigService) adapter.getItem(position);
        User currentUser = FlipboardManager.getInstance().getCurrentUser();

        if (currentUser.getAccountForService(service.id) == null) {
            // Services whose login can also create a new aggregate account.
            final List<String> aggregateLogins = Arrays.asList("googleplus", "facebook", "twitter");
            // A user with no account of their own who picks one of these services is told first
            // that continuing creates an account; "Not now" just closes the dialog without logging
            // in.
            if (currentUser.hasNoFlipboardAccount() && aggregateLogins.contains(service.id)) {
                String formatString = getString(R.string.create_account_from_social_network_by_continuing);
                String message = String.format(formatString, service.getName());
                AlertDialogFragment fragment = new AlertDialogFragment();
                fragment.message = message;
                fragment.setPositiveText(R.string.ok_button);
                fragment.setNegativeText(R.string.not_now_button);
                fragment.listener = new DialogListenerAdapter() {
                    @Override
                    public final void onPositive(DialogFragment fragment) {
                        // Proceed with the login according to the User's acceptance of the aggregate
                        // account creation.
                        loginToService(service);
                    }
                };
                // Shows the dialog only if this fragment is still attached.
                fragment.showIfAttached(getFragmentManager(), "alert_dialog");
            } else {
                loginToService(service);
            }
        } else {
            // Already signed in: opens that service's lists using a "getMyLists" request for its
            // id.
            String listsUrl = "getMyLists?service=" + service.id;
            Navigator.openServiceList(getActivity(), service, listsUrl, null);
        }
    }

    public final void loginToService(ConfigService service) {
        // Without a network connection only a failure toast is shown and no login screen opens.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            Toaster.showFailToast(getHostActivity(), getString(R.string.network_not_available));
        } else {
            Intent loginIntent = new Intent(getActivity(), ServiceLoginActivity.class);
            // The login screen receives the service id and the origin of the login for usage
            // tracking.
            loginIntent.putExtra("service", service.id);
            loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(loginIntent);
        }
    }
}
