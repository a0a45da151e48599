/*
 * The fragment observes the user's notifications section while a refresh runs. subscribeToSection
 * adds the observer and starts a refresh. onEvent removes the observer again when the update ends,
 * fails or needs a relogin, but only for item-based sections. Each END_UPDATE passes non-empty
 * items to FlipboardManager for processing and rebuilds the list. populateAdapter builds the list
 * on the calling thread and posts it to the adapter on the UI thread. The subscribed flag lets
 * onDestroy remove an observer that is still attached. A tap opens a social card or a section
 * link.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageFragment;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Navigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recent notifications of the current user's notifications section, all but the
 * "sharedwith" ones (those have their own tab), and refreshes by observing that section.
 */
public class NotificationsFragment extends PageFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Observer {

    @BindView(R.id.notifications_list)
    ListView listView;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.empty_view)
    View emptyView;
    @BindView(R.id.find_friends_button)
    Button findFriendsButton;

    NotificationsAdapter adapter;
    private Section section;
    private boolean subscribed = false;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public final void onEvent(Object target, Object updateType, Object value) {
        // The casts assume this observer is only ever added to a Section and receives
        // Section.UpdateMessage values.
        Section section = (Section) target;
        Section.UpdateMessage message = (Section.UpdateMessage) updateType;
        if (message == Section.UpdateMessage.END_UPDATE || message == Section.UpdateMessage.EXCEPTION || message == Section.UpdateMessage.RELOGIN) {
            // Sections that are not item based keep this observer until onDestroy.
            if (section.itemBased) {
                section.removeObserver(this);
                subscribed = false;
            }
        }
        if (message == Section.UpdateMessage.END_UPDATE) {
            List<FeedItem> items = section.getItems();
            // Processing is skipped for an empty section, but the list is still rebuilt so the
            // empty view can show.
            if (!items.isEmpty()) {
                FlipboardManager.getInstance().processNotifications(section, items);
                FlipboardManager.getInstance().getCurrentUser().onNotificationsUpdated();
            }
            populateAdapter(section);
            if (swipeRefreshLayout.isRefreshing()) {
                // Ending the refresh spinner is posted to the UI thread, just as the adapter
                // update in populateAdapter is.
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    @OnClick(R.id.find_friends_button)
    public void open(View view) {
        Navigator.openFindPeople(getContext(), FlipboardManager.getInstance().getCurrentUser().uid, "notification");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications_fragment_layout, container, false);
        ButterKnife.bind(this, view);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);

        section = FlipboardManager.getInstance().getCurrentUser().getNotificationsSection();
        // The anonymous user has no notifications section; the list then stays without adapter.
        if (section != null) {
            // The adapter is created before subscribeToSection and populateAdapter, because both
            // lead to adapter.setItems.
            adapter = new NotificationsAdapter(getHostActivity());
            subscribeToSection();
            populateAdapter(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }
        return view;
    }

    /**
     * Builds the list from the section's items, skipping hidden items and "sharedwith" ones.
     */
    private void populateAdapter(Section notificationsSection) {
        // A fresh list is built on every call; "sharedwith" items are left out here because they
        // have a tab of their own.
        List<FeedItem> items = notificationsSection.items;

        final List<NotificationItem> notificationItems = new ArrayList<>();
        User user = FlipboardManager.getInstance().getCurrentUser();
        for (FeedItem item : items) {
            if (!user.isItemHidden(item) && !"sharedwith".equals(item.getNotificationType())) {
                notificationItems.add(NotificationItem.fromFeedItem(item));
            }
        }
        // The list is complete before it is posted and is not changed afterwards, so the UI thread
        // always sees all of it.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                adapter.setItems(notificationItems);
            }
        });
    }

    @Override
    public final void onRefresh() {
        if (section == null) {
            // Without a section there is nothing to refresh, so the spinner is stopped at once;
            // otherwise it is stopped on END_UPDATE.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        subscribeToSection();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationItem notificationItem = adapter.getItem(position);
        // Only rows of type 0 are acted on; taps on other rows are ignored.
        if (notificationItem.type != 0) {
            return;
        }
        FeedItem item = notificationItem.item;
        // Items with referring items open a social card for the first one (follows excepted);
        // otherwise the first section link is opened, if any.
        if (!"follow".equals(item.getNotificationType()) && item.getReferredByItems() != null &&
                !item.getReferredByItems().isEmpty()) {
            FlipboardActivity flipboardActivity = getHostActivity();
            // The social card opens only while the host activity is visible.
            if (flipboardActivity != null && flipboardActivity.visible) {
                Navigator.openSocialCard(flipboardActivity, section, item.getReferredByItems().get(0),
                        "notification_list", false, true, item.getAuthorDisplayName());
            }
        } else if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
            FeedSectionLink sectionLink = item.getSectionLinks().get(0);
            // The first section link is opened through getActivity() rather than the host
            // activity.
            Navigator.openSectionLink(getActivity(), sectionLink, "notification_list");
        }
    }

    @Override
    public final void onPageShown(boolean isSelectedPage) {
        super.onPageShown(isSelectedPage);
        // This event is logged every time the page is shown, whatever the value of isSelectedPage.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent")
                .submit();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // subscribed is true only after subscribeToSection, which runs only once section is known
        // to be non-null.
        if (subscribed) {
            section.removeObserver(this);
            subscribed = false;
        }
    }

    private void subscribeToSection() {
        // The observer is added before the refresh starts, so its END_UPDATE is not missed. The
        // fetch size comes from the config's NotificationFetchLimitOverride.
        section.addObserver(this);
        subscribed = true;
        FeedUpdater.refreshSectionWithLimit(section, ConfigAccess.getConfigSetting().NotificationFetchLimitOverride);
    }
}
