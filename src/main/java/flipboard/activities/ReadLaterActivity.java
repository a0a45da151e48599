/*
 * Shows a settings list of the available read-later services, marks the one that is currently the
 * user's read-later service, and lets a tap either open sign-out for a linked account or start a
 * login. ServiceAdapter builds one row per service from ServiceConfigs and also handles row
 * clicks. A login is started with request code 1 after pendingServiceId is recorded, and sign-out
 * with request code 2. When a login returns RESULT_OK, onActivityResult logs out every other
 * read-later account, refreshes the rows and may finish with RESULT_OK. getView reads the user's
 * accounts on each bind, so notifyDataSetChanged is enough to show any change.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.ServiceConfigs;
import flipboard.service.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadLaterActivity extends FlipboardActivity {
    /**
     * Current user from handler, read in onCreate and queried by the adapter on every bind and
     * click.
     */
    User user;

    /**
     * Id of the service whose login was started from onItemClick; set before launch and cleared
     * after an OK result, so onActivityResult knows which read-later account to keep.
     */
    String pendingServiceId;

    /**
     * From the "finishOnSuccessfulLogin" extra, false by default; when true, a successful login
     * closes this screen with RESULT_OK.
     */
    boolean finishOnSuccessfulLogin;

    ServiceAdapter serviceAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records this activity's create time for the Firebase Performance app start trace before
        // the superclass runs.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ReadLaterActivity");
        super.onCreate(savedInstanceState);
        // If the superclass already began finishing, no layout, user or adapter is set up.
        if (isFinishing()) {
            return;
        }

        user = handler.getCurrentUser();

        finishOnSuccessfulLogin = getIntent().getBooleanExtra("finishOnSuccessfulLogin", false);

        setContentView(R.layout.settings_screen);

        getToolbar().setTitle(getText(R.string.read_later));
        ListView listView = findViewById(R.id.settings_listview);
        serviceAdapter = new ServiceAdapter();
        listView.setAdapter(serviceAdapter);

        // The adapter is also the click listener, so clicks read the same ServiceItem list the
        // rows show.
        listView.setOnItemClickListener(serviceAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the login launch; any result other than RESULT_OK leaves
        // pendingServiceId and the other accounts as they are.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // finished log in to a read later service. sign out all other read later accounts.
            if (pendingServiceId != null) {
                // Accounts are collected first and logged out in a second loop, so logoutService
                // runs only after iteration over user.accounts is done.
                List<Account> otherReadLaterAccounts = new ArrayList<>();
                for (Map.Entry entry : user.accounts.entrySet()) {
                    Account account = (Account) entry.getValue();
                    // Example: with linked read-later services A and B and pendingServiceId B,
                    // only A is collected and logged out.
                    if (account.meta.isReadLaterService && !account.getService().equals(pendingServiceId)) {
                        otherReadLaterAccounts.add(account);
                    }
                }
                for (Account account : otherReadLaterAccounts) {
                    handler.logoutService(account.getService());
                }
                pendingServiceId = null;
                // Rows re-read accounts in getView, so this refresh moves the check icon and
                // username to the new service.
                serviceAdapter.notifyDataSetChanged();

                if (finishOnSuccessfulLogin) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == 2) {
            // returned from signing out read later service
            serviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getScreenName() {
        return "read_later";
    }

    /**
     * One list row: display name and the service config id used for account lookups.
     */
    final static class ServiceItem {
        String name;

        String id;
    }

    final class ServiceAdapter extends ArrayAdapter<ServiceItem> implements AdapterView.OnItemClickListener {
        ServiceAdapter() {
            // Resource ids are 0 because getView inflates its own row layout; rows follow the
            // order of ServiceConfigs.getReadLaterServices().
            super(ReadLaterActivity.this, 0, 0);

            for (ConfigService service : ServiceConfigs.getReadLaterServices()) {
                ServiceItem item = new ServiceItem();
                item.name = service.getName();
                item.id = service.id;
                add(item);
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ServiceItem item = getItem(position);
            View view = convertView;

            // A recycled row is reused as is; inflation happens only when there is none.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.readlater_list_row, null);
            }

            ((TextView) view.findViewById(R.id.name)).setText(item.name);

            Account acct = user.getAccountForService(item.id);
            ConfigService readLater = user.getReadLaterService();
            String readLaterId = readLater != null ? readLater.id : null;
            ImageView icon = view.findViewById(R.id.rightIcon);
            TextView username = view.findViewById(R.id.username);

            // The icon shows only when this service has a linked account and it is the user's
            // current read-later service; INVISIBLE keeps its space so rows stay aligned, and
            // visibility is only set when it differs.
            if (acct != null && acct.getService().equals(readLaterId)) {
                if (icon.getVisibility() != View.VISIBLE) {
                    icon.setVisibility(View.VISIBLE);
                }
            } else {
                if (icon.getVisibility() != View.INVISIBLE) {
                    icon.setVisibility(View.INVISIBLE);
                }
            }

            // A linked account shows its screen name; without one the username view is GONE and
            // takes no space.
            if (acct != null) {
                if (username.getVisibility() != View.VISIBLE) {
                    username.setVisibility(View.VISIBLE);
                }
                username.setText(acct.getScreenName());
            } else {
                if (username.getVisibility() != View.GONE) {
                    username.setVisibility(View.GONE);
                }
            }

            return view;
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Ignores positions past the adapter's item count.
            if (position < getCount()) {
                ServiceItem item = getItem(position);
                Account acct = user.getAccountForService(item.id);
                // A linked service opens sign-out with the extras ReadLaterSignOutActivity reads;
                // an unlinked one with an id starts a login instead.
                if (acct != null) {
                    Intent intent = new Intent(ReadLaterActivity.this, ReadLaterSignOutActivity.class);
                    intent.putExtra("account_name", item.name);
                    intent.putExtra("account_username", acct.getScreenName());
                    intent.putExtra("account_id", item.id);
                    startActivityForResult(intent, 2);
                } else if (item.id != null) {
                    Intent intent = new Intent(ReadLaterActivity.this, ServiceLoginActivity.class);
                    intent.putExtra("service", item.id);
                    intent.putExtra("viewSectionAfterSuccess", false);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSettings");

                    // Recorded before launch so the result handler can tell which account to keep.
                    pendingServiceId = item.id;
                    startActivityForResult(intent, 1);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ReadLaterActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ReadLaterActivity");
        super.onStart();
    }
}
