/*
 * Shows the current user's muted source domains and authors as checkbox rows under header rows,
 * and applies any edits when the activity pauses. onCreate takes a copy of the user state, and the
 * adapter builds its rows from that copy: domains first, then authors sorted by name. Checkbox
 * clicks only update the row objects. onPause collects them, mutes or unmutes authors in batches
 * and unmutes deselected domains through the User, then sets RESULT_OK. Changed flags are reset
 * and deselected domains are dropped from the domain list, so a later pause does not send them
 * again.
 */
package flipboard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.service.UnmuteAuthorsAction;
import flipboard.service.User;
import flipboard.util.CrashReporter;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Displays a list of the muted authors and domains. Changes made by unchecking or rechecking them are applied to the
 * user state when the activity pauses.
 */
public class MuteActivity extends FlipboardActivity {
    /**
     * A working copy that only the adapter reads; edits are applied through the User, never
     * written back here.
     */
    UserState.State userState;
    User user;
    MutedItemsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.MuteActivity");
        super.onCreate(savedInstanceState);

        // Setup is skipped when the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        user = this.handler.getCurrentUser();
        // This must be assigned before the adapter is built, because the adapter's constructor
        // reads it.
        userState = user.copyUserState().state;
        adapter = new MutedItemsAdapter();

        setContentView(R.layout.settings_screen);
        getToolbar().setTitle(getText(R.string.settings_muted_authors_title));
        ListView listView = (ListView) findViewById(R.id.settings_listview);
        // Inflated without a parent, then added to settings_root by hand so that it sits in the
        // layout when used as the empty view.
        View empty = View.inflate(this, R.layout.mute_list_empty, null);
        ((ViewGroup)findViewById(R.id.settings_root)).addView(empty);
        listView.setEmptyView(empty);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Batch all changes
        List<UserState.MutedAuthor> toBeMuted = null;
        List<UserState.MutedAuthor> toBeUnmuted = null;
        // authorItems is null when no authors were muted, because the adapter only builds it when
        // the muted author list is non-empty.
        if (adapter.authorItems != null) {
            for (MutedItemsAdapter.AuthorItem item : adapter.authorItems) {
                // Only rows the user touched count, and the flag is reset so the next pause does
                // not repeat them. For example, with A untouched and B unchecked, toBeUnmuted
                // becomes [B] and toBeMuted stays null, so muteAuthors is not called.
                if (item.changed) {
                    item.changed = false;
                    // A row that was unchecked and then rechecked is still flagged changed and
                    // checked, so it is sent to be muted again.
                    if (item.checked) {
                        if (toBeMuted == null) {
                            toBeMuted = new ArrayList<>();
                        }
                        toBeMuted.add(item.author);
                    } else {
                        if (toBeUnmuted == null) {
                            toBeUnmuted = new ArrayList<>();
                        }
                        toBeUnmuted.add(item.author);
                    }
                }
            }
        }
        if (toBeMuted != null) {
            // A single call covers the whole batch.
            user.muteAuthors(toBeMuted);
        }
        if (toBeUnmuted != null) {
            FlipLog.getLogger("usage").info("Usage, unmute authors: %s", toBeUnmuted);
            // Unmuting is applied as a state action, saved, and then announced both on the event
            // bus and to registered listeners.
            user.updateState(new UnmuteAuthorsAction(user, toBeUnmuted));
            user.saveState();
            user.eventBus.post(new User.UserEventData(User.UserEventType.MUTED_AUTHORS_CHANGED, user, null));
            user.notifyListeners(User.UserEventType.MUTED_AUTHORS_CHANGED, null);
        }

        // Handle deselected domains.
        List<MutedItemsAdapter.DomainItem> deleted = new LinkedList<>();
        List<String> deletedDomains = new LinkedList<>();
        // domainItems is created with the adapter, so it is never null here, although it may be
        // empty.
        for (MutedItemsAdapter.DomainItem domainItem : adapter.domainItems) {
            if (!domainItem.selected) {
                deleted.add(domainItem);
                deletedDomains.add(domainItem.domain);
            }
        }
        if (!deleted.isEmpty()) {
            // Removed so that a later pause does not unmute the same domains again.
            adapter.domainItems.removeAll(deleted);
            user.unmuteDomains(deletedDomains);
        }

        setResult(Activity.RESULT_OK);
    }

    /**
     * Holds a mix of HeaderItem, DomainItem and AuthorItem objects; getView tells them apart with
     * instanceof.
     */
    final class MutedItemsAdapter extends ArrayAdapter<Object> {
        List<DomainItem> domainItems = new ArrayList<>();
        List<AuthorItem> authorItems;

        MutedItemsAdapter() {
            // No resource layout is given, because getView inflates every row itself.
            super(MuteActivity.this, 0, 0);

            // The domain header and its rows are added first, so domains always appear above
            // authors.
            if (!userState.data.mutedSourceDomains.isEmpty()) {
                add(new HeaderItem(getString(R.string.hidden_domains)));
                for (String domain : userState.data.mutedSourceDomains) {
                    DomainItem item = new DomainItem(domain);
                    domainItems.add(item);
                    add(item);
                }
            }
            if (userState.data.mutedAuthors.size() > 0) {
                add(new HeaderItem(getString(R.string.hidden_contributors)));
                // The author rows are added inside buildAuthorItems after sorting, so they follow
                // the author header in sorted order.
                authorItems = buildAuthorItems(userState.data.mutedAuthors);
            }
        }

        private List<AuthorItem> buildAuthorItems(List<UserState.MutedAuthor> rawAuthorItems) {
            List<AuthorItem> list = new ArrayList<>(rawAuthorItems.size());
            int size = rawAuthorItems.size();
            for (int i = 0; i < size; i++) {
                try {
                    UserState.MutedAuthor rawAuthorItem = rawAuthorItems.get(i);
                    list.add(new AuthorItem(rawAuthorItem));
                } catch (ClassCastException e) {
                    // An entry that fails the cast is reported together with its JSON and then
                    // skipped; the remaining authors are still shown.
                    CrashReporter.reportNonFatal(new RuntimeException("Invalid muted author", e), JsonHelper.toJson(rawAuthorItems.get(i)));
                }
            }

            // The comparison ignores case, so "bob" sorts before "Carol".
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return ((AuthorItem) o1).getDisplayName().compareToIgnoreCase(((AuthorItem) o2).getDisplayName());
                }
            });

            for (AuthorItem item : list) {
                add(item);
            }
            return list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused; every call inflates a fresh row of the type that
            // matches the item.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View rowView = null;
            Object item = getItem(position);
            if (item instanceof HeaderItem) {
                rowView = inflater.inflate(R.layout.content_drawer_row_header, parent, false);
                FLTextView2 header = (FLTextView2) rowView.findViewById(R.id.title);
                header.setText(((HeaderItem) item).title);
            } else if (item instanceof AuthorItem) {
                final AuthorItem authorInfo = (AuthorItem) item;
                rowView = inflater.inflate(R.layout.mute_list_row, parent, false);
                // Set the configService icon
                ConfigService configService = handler.getConfigService(authorInfo.author.serviceName);
                FLMediaView serviceIcon = (FLMediaView) rowView.findViewById(R.id.service_icon);
                if (serviceIcon != null && configService.icon64URL != null) {
                    ImageManager.createBuilder(MuteActivity.this).load(configService.icon64URL).loadIntoMediaView(serviceIcon);
                }

                // Set the author name
                FLTextView2 authorName = (FLTextView2) rowView.findViewById(R.id.author_name);
                authorName.setText(authorInfo.getDisplayName());

                // Set the checkmark
                final CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkmark);
                checkbox.setChecked(((AuthorItem) item).checked);
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the row object changes, and it is marked so that onPause picks it
                        // up.
                        authorInfo.checked = checkbox.isChecked();
                        authorInfo.changed = true;
                    }
                });
            } else if (item instanceof DomainItem) {
                final DomainItem domainItem = (DomainItem) item;
                rowView = inflater.inflate(R.layout.mute_list_row, parent, false);

                // No icon for domains
                FLMediaView serviceIcon = (FLMediaView) rowView.findViewById(R.id.service_icon);
                // Domain rows reuse the author row layout with the icon hidden.
                serviceIcon.setVisibility(View.GONE);

                // Domain name
                FLTextView2 domainText = (FLTextView2) rowView.findViewById(R.id.author_name);
                domainText.setText(domainItem.domain);

                // Set the checkmark
                final CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkmark);
                checkbox.setChecked(domainItem.selected);
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Domains have no changed flag; onPause looks only at whether selected is
                        // false.
                        domainItem.selected = checkbox.isChecked();
                    }
                });
            }
            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only author rows report enabled; header and domain rows report disabled.
            return getItem(position) instanceof AuthorItem;
        }

        final class DomainItem {
            String domain;
            /**
             * Every listed domain is muted, so it starts out selected, and clearing it queues an
             * unmute.
             */
            boolean selected = true;

            DomainItem(String domain) {
                this.domain = domain;
            }
        }

        final class AuthorItem {
            /**
             * Starts checked because every listed author is currently muted.
             */
            boolean checked = true;
            boolean changed;
            UserState.MutedAuthor author;

            AuthorItem(UserState.MutedAuthor author) {
                this.author = author;
            }

            final String getDisplayName() {
                // Falls back to the username and then to "", so sorting never compares against
                // null.
                String name = author.authorDisplayName != null ? author.authorDisplayName : author.authorUsername;
                if (name == null) {
                    name = "";
                }
                return name;
            }
        }

        final class HeaderItem {
            String title;

            HeaderItem(String title) {
                this.title = title;
            }
        }
    }

    @Override
    public final String getScreenName() {
        return "mute";
    }
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.MuteActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.MuteActivity");
        super.onStart();
    }
}
