/*
 * Shows only the shared-with notifications of the current user's notifications section in a
 * pull-to-refresh list. onCreateView registers the fragment as an observer of that section and
 * starts a capped refresh; onEvent then rebuilds the list when the update ends and unregisters for
 * item-based sections, so every refresh registers again. populateAdapter filters the items and
 * hands the rows to the adapter on the UI thread. onItemClick opens an item's social card or
 * section link, or the shared-with-you magazine for the footer row, and onDestroy drops any
 * registration still held.
 */
package flipboard.gui.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

public class SharedWithYouFragment extends PageFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, Observer {

    @BindView(R.id.notifications_list)
    ListView listView;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.empty_view)
    View emptyView;
    @BindView(R.id.find_friends_button)
    Button findFriendsButton;

    /**
     * Created only when the user has a notifications section; populateAdapter and onItemClick use
     * it without a null check and are reached only once it exists.
     */
    NotificationsAdapter adapter;
    private Section section;
    /**
     * True while this fragment sits in the section's observer list, so onDestroy removes it only
     * if onEvent has not already done so.
     */
    private boolean subscribed = false;

    @Override
    public final void onEvent(Object target, Object updateType, Object value) {
        Section section = (Section) target;
        Section.UpdateMessage message = (Section.UpdateMessage) updateType;
        // Any of these three messages ends an update; an item-based section loses this observer
        // then, so the next pull-to-refresh adds it again in subscribeToSection.
        if (message == Section.UpdateMessage.END_UPDATE || message == Section.UpdateMessage.EXCEPTION || message == Section.UpdateMessage.RELOGIN) {
            if (section.itemBased) {
                section.removeObserver(this);
                subscribed = false;
            }
        }
        if (message == Section.UpdateMessage.END_UPDATE) {
            List<FeedItem> items = section.getItems();
            // Empty results skip processing but still fall through to populateAdapter, so the list
            // is cleared and the empty view can show.
            if (!items.isEmpty()) {
                FlipboardManager.getInstance().processNotifications(section, items);
                FlipboardManager.getInstance().getCurrentUser().onNotificationsUpdated();
            }
            populateAdapter(section);
            // The spinner is switched off through runOnUiThread, as this callback is not assumed
            // to run on the main thread.
            if (swipeRefreshLayout.isRefreshing()) {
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

    public static SharedWithYouFragment newInstance() {
        return new SharedWithYouFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        View view = inflater.inflate(R.layout.notifications_shared_with_you_fragment_layout, container, false);
        ButterKnife.bind(this, view);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);

        // Set up adapter for list view
        section = flipboardManager.getCurrentUser().getNotificationsSection();
        // Without a notifications section no adapter or list listener is set; the list stays blank
        // and onRefresh only stops the spinner.
        if (section != null) {
            adapter = new NotificationsAdapter(getHostActivity());
            // Registering before the first populate means the refresh started here is observed,
            // while populateAdapter already shows the items the section holds.
            subscribeToSection();
            populateAdapter(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }

        return view;
    }

    private void populateAdapter(Section notificationsSection) {
        List<FeedItem> items = notificationsSection.items;

        final List<NotificationItem> notificationItems = new ArrayList<>();
        User user = FlipboardManager.getInstance().getCurrentUser();
        for (FeedItem item : items) {
            if (!user.isItemHidden(item)) {
                NotificationItem notificationItem = NotificationItem.fromFeedItem(item);
                String type = item.getNotificationType();
                // Only sharedwith items are kept, so getNotificationType must not return null; for
                // example items sharedwith, follow and a hidden sharedwith give one row plus the
                // footer.
                if (type.equals("sharedwith")) {
                    notificationItems.add(notificationItem);
                }
            }
        }
        // The footer row, kind 3 with no feed item, is added only when there is a shared item, so
        // an empty result leaves the adapter empty and the bound empty view appears.
        if (notificationItems.size() > 0) {
            // footer item
            notificationItems.add(new NotificationItem(3, null));
        }
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                adapter.setItems(notificationItems);
            }
        });
    }

    @Override
    public final void onRefresh() {
        if (section != null) {
            subscribeToSection();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final NotificationItem notificationItem = adapter.getItem(position);
        User user = FlipboardManager.getInstance().getCurrentUser();
        // The footer has a null item, so the kind must be checked before item is read.
        if (notificationItem.type == 3) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The shared-with-you magazine section is created and added to the user when
                // missing, then marked hidden before it opens.
                Section sharedWithYouSection = user.findSection("auth/flipboard/curator/magazine/sharedwithyou");
                if (sharedWithYouSection == null) {
                    sharedWithYouSection = new Section("auth/flipboard/curator/magazine/sharedwithyou", null,
                            "", "flipboard", null, false);
                    user.addSection(sharedWithYouSection);
                }
                sharedWithYouSection.hidden = true;
                Navigator.openSection(activity, sharedWithYouSection, "notification_list");
            }
        } else if (notificationItem.type == 0) {
            FeedItem item = notificationItem.item;
            // Non-follow items with referring items open a social card for the first referrer,
            // only while the host activity is visible; other items fall back to their first
            // section link, and items with neither do nothing.
            if (!item.getNotificationType().equals("follow") && item.getReferredByItems() != null &&
                    !item.getReferredByItems().isEmpty()) {
                final FlipboardActivity flipboardActivity = getHostActivity();
                if (flipboardActivity != null && flipboardActivity.visible) {
                    Navigator.openSocialCard(flipboardActivity, section, item.getReferredByItems().get(0),
                            "notification_list", false, true, item.getAuthorDisplayName());
                }
            } else if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
                FeedSectionLink sectionLink = item.getSectionLinks().get(0);
                Navigator.openSectionLink(getActivity(), sectionLink, "notification_list");
            }
        }
    }

    @Override
    public final void onPageShown(boolean isSelectedPage) {
        super.onPageShown(isSelectedPage);
        // Logged each time the page is shown, whether or not it is the selected page.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                .submit();
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (subscribed) {
            FlipboardManager.getInstance().getCurrentUser().getNotificationsSection().removeObserver(this);
            subscribed = false;
        }
    }

    private void subscribeToSection() {
        section.addObserver(this);
        subscribed = true;
        // The configured NotificationFetchLimitOverride is passed as the refresh limit; the
        // END_UPDATE, EXCEPTION or RELOGIN message this refresh sends reaches onEvent.
        FeedUpdater.refreshSectionWithLimit(section, ConfigAccess.getConfigSetting().NotificationFetchLimitOverride);
    }
}
