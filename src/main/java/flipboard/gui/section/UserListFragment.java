/*
 * Shows a paged list of user links for one user and one list type, together with an empty state.
 * onCreate reads the uid, list type and service id from the arguments; onCreateView picks the
 * usage key, builds the adapter and starts the first loadMore, and scrolling onto the loading row
 * asks for further pages. Results come back through onSuccess and onError, which post to the main
 * thread to append to links, update hasMore and refresh the adapter and empty state. For the email
 * list type, pages come from the device contacts rather than from a page key. The fragment also
 * observes the current user, so added accounts and follow changes update the list.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.LifecycleFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.ConfigAccess;
import flipboard.service.FlapService;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Shows lists of users: followers, following and suggested people to follow,
 * with an empty state when the list has no entries.
 */
public class UserListFragment extends LifecycleFragment implements FlapService.ResultCallback, Observer {

    String userId;
    FlapService.FollowListType listType;

    String serviceId;
    String listKey;
    String userFullName;
    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    @BindView(R.id.empty_title)
    TextView emptyStateLabel;
    @BindView(R.id.empty_button)
    TextView emptyStateButton;
    @BindView(R.id.empty)
    ViewGroup emptyStateViewGroup;
    UserListAdapter adapter;

    int authorFollowerCount;
    int otherFollowerCount;

    /**
     * Read directly by UserListAdapter; any change must be followed by notifyDataSetChanged so row
     * counts stay in step.
     */
    final ArrayList<FeedSectionLink> links = new ArrayList<>();
    /**
     * Null before the first page, so the first request carries no page key; afterwards it holds
     * the key from the last response.
     */
    String nextPageKey;
    /**
     * Starts true so the first loadMore goes through; it also decides whether the adapter shows
     * the trailing loading row.
     */
    boolean hasMore = true;
    /**
     * Blocks overlapping requests, since onScrolled can fire many times while one page is still
     * pending.
     */
    boolean loading;
    boolean loadError;
    /**
     * Set when the login activity returns, so the next response is logged once as a find-friends
     * result.
     */
    boolean awaitingLoginResult = false;
    /**
     * Kept open between pages so each email page continues from the contact where the previous one
     * stopped; closed in onDestroyView.
     */
    Cursor contactsCursor;
    ContentResolver contentResolver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("uid");
            // valueOf throws if the listType argument is absent or is not an enum name; without
            // arguments listType stays null, and the switch in onCreateView cannot run.
            listType = FlapService.FollowListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Base usage key by list type; when serviceId is set, it is replaced further down.
        switch (listType) {
            case FOLLOWING:
                listKey = "self_followers_list";
                break;
            case SUGGESTED_FOLLOWERS:
                listKey = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                listKey = "find_friends_contacts";
                break;
            case FOLLOWERS:
                listKey = "followers_list";

                // The id is built from userId so the commentary reply can be matched to this
                // user's posts section.
                final String postsSectionId = "flipboard-_posts_:m:" + userId + "-0";
                //noinspection unchecked
                FlipboardManager.getInstance().fetchCommentary(Collections.singletonList(postsSectionId), new FlapService.CommentaryCallback() {
                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onSuccess(CommentaryResult result) {
                        if (result != null && result.items != null && !result.items.isEmpty()) {
                            CommentaryResult.Item item = result.items.get(0);
                            if (postsSectionId.equals(item.id)) {
                                authorFollowerCount = item.authorFollowerCount;
                                // Other followers are subscribers minus the author's own
                                // followers; e.g. 50 subscribers and 8 author followers give 42.
                                // No adapter refresh follows, so the count row shows whatever
                                // value was held when it was last bound.
                                otherFollowerCount = item.subscribersCount - authorFollowerCount;
                            }
                        }
                    }
                });

                // Falls back to "user" when no full name was passed.
                userFullName = getArguments().getString("userFullName", "user");
                break;
            default:
                break;
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.user_list, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.user_list_view);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Binds the empty-state views; this must happen before the first updateEmptyState call.
        ButterKnife.bind(this, view);

        final boolean serviceIdSpecified = !StringUtil.isEmpty(serviceId);

        if (listType == FlapService.FollowListType.SUGGESTED_FOLLOWERS) {
            // A non-empty service id other than the one literal excluded here needs a linked
            // account. Without one, hasMore becomes false, so loadMore sends nothing and the empty
            // state offers a login instead.
            boolean facebookOrTwitterOrWeibo = serviceIdSpecified && !"flipboard".equals(serviceId);
            boolean loggedInToService = FlipboardManager.getInstance().getCurrentUser().hasAccountForService(serviceId);
            if (facebookOrTwitterOrWeibo && !loggedInToService) {
                hasMore = false;
            }
        }

        if (serviceIdSpecified) {
            // serviceId may carry the email list type's enum name, which selects the contacts key
            // even though listType was switched on earlier.
            if (serviceId.equals(FlapService.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                listKey = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        listKey = "find_friends_flipboard";
                        break;
                    case "facebook":
                        listKey = "find_friends_facebook";
                        break;
                    case "twitter":
                        listKey = "find_friends_twitter";
                        break;
                    case "googleplus":
                        listKey = "find_friends_googleplus";
                        break;
                    case "weibo":
                        listKey = "find_friends_weibo";
                        break;
                    default:
                        listKey = "find_friends";
                        break;
                }
            }
        }

        // The adapter is built only after listKey has its final value, because it keeps that key
        // for follow buttons and navigation.
        adapter = new UserListAdapter(this, listKey);

        recyclerView.setAdapter(adapter);
        // Detect scroll to the end of the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Stays -1 when no fully visible row is found, which never equals links.size().
                int positionOfLastCompletelyVisibleRow = -1;

                LinearLayoutManager layoutManager = UserListFragment.this.layoutManager;
                View lastVisibleChild = layoutManager.findViewByPosition(layoutManager.findLastCompletelyVisibleItemPosition());
                if (lastVisibleChild != null) {
                    positionOfLastCompletelyVisibleRow = layoutManager.getPosition(lastVisibleChild);
                }

                // Load the next page if needed.
                if (positionOfLastCompletelyVisibleRow == links.size()) {
                    loadMore();
                }
            }
        });

        // Paired with removeObserver in onDestroyView, so each created view registers exactly
        // once.
        FlipboardManager.getInstance().getCurrentUser().addObserver(this);
        // loadMore sets loading first, so the following updateEmptyState keeps the empty view
        // hidden while the first page is pending, unless hasMore was already false.
        loadMore();

        updateEmptyState();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FlipboardManager.getInstance().getCurrentUser().removeObserver(this);
        if (contactsCursor != null) {
            contactsCursor.close();
        }
    }


    /**
     * Returns at once when no further pages are expected or a request is in flight; otherwise it
     * marks loading and enqueues one request whose callback is this fragment.
     */
    public void loadMore() {
        if (!hasMore || loading) {
            return;
        }
        loading = true;

        if (listType == FlapService.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            // Contacts are read on a background thread; the request is then built in a runnable
            // posted back through FlipboardManager. No page key is sent, because paging follows
            // the contacts cursor.
            FlipboardManager.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<String> emails = getEmails();
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            FlapService flapService = FlipboardManager.getInstance().flapClientCore;
                            FlapService.FollowListRequest request = flapService.new FollowListRequest(FlipboardManager.getInstance().getCurrentUser());
                            request.serviceUserId = userId;
                            request.emails = emails;
                            request.endpoint = FlapService.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL;
                            if (!StringUtil.isEmpty(serviceId)) {
                                request.service = serviceId;
                            }
                            request.callback = UserListFragment.this;
                            request.enqueue();
                        }
                    });
                }
            });
        } else {
            // Staff picks are requested only when there is no service id or it is the one literal
            // id excluded from the login check.
            boolean showStaffPicks = (serviceId == null || serviceId.equals("flipboard"));
            FlapService flapService = FlipboardManager.getInstance().flapClientCore;
            FlapService.FollowListRequest request = flapService.new FollowListRequest(FlipboardManager.getInstance().getCurrentUser());
            request.serviceUserId = userId;
            // Null on the first call, then the key returned by the previous page.
            request.pageKey = nextPageKey;
            request.endpoint = listType;
            request.showStaffPicks = showStaffPicks;
            if (!StringUtil.isEmpty(serviceId)) {
                request.service = serviceId;
            }
            request.callback = this;
            request.enqueue();
        }
    }

    @Override
    public void onSuccess(Object data) {
        // The raw map is converted to JSON and back to obtain a typed UserListResult.
        final UserListResult listResult = JsonHelper.fromJson(JsonHelper.toJson((Map) data), UserListResult.class);
        final List<FeedSectionLink> items = (listResult != null) ? listResult.items : null;
        // Logged before posting; logFindFriendsUsage clears the flag, so only one response per
        // login is recorded.
        if (awaitingLoginResult) {
            logFindFriendsUsage(items);
        }
        // A missing result is treated as having no next page.
        final String pageKey = (listResult != null) ? listResult.pageKey : null;
        // State changes are posted so that links, flags and views are updated in one place, after
        // the network callback.
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                // A null items list adds nothing.
                if (items != null) {
                    links.addAll(items);
                }
                nextPageKey = pageKey;
                // A null page key ends paging, except for the email list, whose end is set by
                // getEmails once the contacts run out. A finished followers list gets a marker
                // link, which the adapter turns into the follower-count row.
                if (nextPageKey == null && listType != FlapService.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                    if (listType == FlapService.FollowListType.FOLLOWERS) {
                        FeedSectionLink link = new FeedSectionLink();
                        link.subhead = "magazineFollowerCount";
                        links.add(link);
                    }
                }
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public void onError(String errorMessage) {
        if (awaitingLoginResult) {
            logFindFriendsUsage(null);
        }
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Paging stops and loadError switches the empty-state text to an error message;
                // links already loaded are kept.
                loadError = true;
                loading = false;
                hasMore = false;
                nextPageKey = null;
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }


    @Override
    public void onEvent(Object source, Object event, final Object value) {
        // The cast assumes every event sent by the observed user is a User.UserEventType.
        User.UserEventType eventType = (User.UserEventType) event;
        if (eventType.equals(User.UserEventType.ACCOUNT_ADDED)) {
            if (value != null) {
                Account account = (Account) value;
                // Only an account for this fragment's own service restarts loading. hasMore is
                // reset because it was cleared while no account existed; nextPageKey is left as it
                // was.
                if (serviceId != null && serviceId.equals(account.getService())) {
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hasMore = true;
                            loadMore();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (eventType.equals(User.UserEventType.FOLLOWING_CHANGED)) {
            final Section section = (Section) value;
            if (section != null) {
                //if the item is in the list, update it
                boolean found = false;
                // Every link with a matching remoteid gets the new follow state. The marker link
                // is skipped first, so its remoteid is never compared.
                for (int i = 0; i < links.size(); i++) {
                    FeedSectionLink link = links.get(i);
                    if (!"magazineFollowerCount".equals(link.subhead) && link.remoteid.equals(section.tocSection.getRemoteid())) {
                        link.isFollowingAuthor = section.isFollowed();
                        found = true;
                    }
                }

                //if it's not in the list, add it
                if (!found &&
                        listType == FlapService.FollowListType.FOLLOWING &&
                        section.isFollowed() &&
                        userId.equals(FlipboardManager.getInstance().getCurrentUser().uid)) {
                    FeedSectionLink link = ConversionHelper.INSTANCE.sectionToFeedSectionLink(section, "user");
                    links.add(0, link);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The empty view shows only when there are no links and no request is pending. Its label and
     * button are chosen by load error, list type and whether userId is the current user, and they
     * are set even while the list itself is visible.
     */
    final void updateEmptyState() {
        if (links.isEmpty() && !loading) {
            emptyStateViewGroup.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateViewGroup.setVisibility(View.GONE);
        }

        // The error text depends on connectivity at the moment this runs, and the button is
        // hidden.
        if (loadError) {
            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                emptyStateLabel.setText(R.string.find_friends_request_error_text);
            } else {
                emptyStateLabel.setText(R.string.find_friends_no_internet_text);
            }
            emptyStateButton.setVisibility(View.GONE);

        } else {

            boolean isCurrentUser = FlipboardManager.getInstance().getCurrentUser().uid.equals(userId);


            if (listType == FlapService.FollowListType.SUGGESTED_FOLLOWERS) {
                // For another user's suggestions the label and button are left as they are.
                if (isCurrentUser) { //not logged in to the service: offer "sign in" instead of the list
                    boolean facebookOrTwitterOrWeibo = !StringUtil.isEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean loggedInToService = FlipboardManager.getInstance().getCurrentUser().hasAccountForService(serviceId);

                    // Same check as in onCreateView, so the login prompt appears exactly when
                    // loading was skipped.
                    if (facebookOrTwitterOrWeibo && !loggedInToService) {
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);

                        String text = getString(R.string.follow_not_logged_in_to_social_network_format, service.displayName());
                        emptyStateLabel.setText(Formatter.format(text));

                        //button
                        emptyStateButton.setVisibility(View.VISIBLE);
                        emptyStateButton.setText(R.string.login_button);
                        emptyStateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent signInIntent = new Intent(getActivity(), ServiceLoginActivity.class);
                                signInIntent.putExtra("service", serviceId);
                                signInIntent.putExtra("viewSectionAfterSuccess", false);
                                // Request code 0 is the value onActivityResult treats as a login
                                // return.
                                startActivityForResult(signInIntent, 0);
                            }
                        });
                    } else {
                        //suggested Flipboard users but none were found
                        if (!facebookOrTwitterOrWeibo) {
                            emptyStateLabel.setText(R.string.follow_empty_flipboard_suggestions);
                            setupInviteButton();

                        } else { //no suggestions from the social network service
                            ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);

                            String text = FlipboardManager.getInstance().appContext.getString(R.string.follow_empty_social_network_suggestions_format);
                            emptyStateLabel.setText(Formatter.format(text, service.displayName()));

                            setupInviteButton();
                        }
                    }
                }
            } else if (listType == FlapService.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (isCurrentUser) {
                    emptyStateLabel.setText(R.string.follow_empty_suggestions_from_email);

                    setupInviteButton();
                }

            } else if (listType == FlapService.FollowListType.FOLLOWING) {
                if (isCurrentUser) {
                    emptyStateLabel.setText(R.string.follow_self_empty_following_list);

                    emptyStateButton.setVisibility(View.VISIBLE);
                    emptyStateButton.setText(R.string.find_people_to_follow_button);
                    emptyStateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Navigator.openFindPeople(getActivity(), FlipboardManager.getInstance().getCurrentUser().uid, listKey);
                        }
                    });
                } else {
                    emptyStateLabel.setText(R.string.follow_someone_else_empty_following_list);
                    emptyStateButton.setVisibility(View.GONE);
                }
            } else if (listType == FlapService.FollowListType.FOLLOWERS) {
                if (isCurrentUser) {
                    emptyStateLabel.setText(R.string.follow_self_empty_followers_list);

                    setupInviteButton();
                } else {
                    emptyStateLabel.setText(R.string.follow_someone_else_empty_followers_list);
                    emptyStateButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the invite button; tapping it opens an email share with the invite subject and body
     * strings.
     */
    private void setupInviteButton() {
        emptyStateButton.setVisibility(View.VISIBLE);
        emptyStateButton.setText(R.string.follow_invite_friends_button);
        emptyStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocialActions.shareByEmail(getHostActivity(),
                        getString(R.string.follow_invite_email_subject),
                        getString(R.string.follow_invite_email_body_html));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is set whatever the resultCode, so the next onSuccess or onError logs the
        // outcome.
        if (requestCode == 0) { //user logs in
            awaitingLoginResult = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records success 1 with the item count, or success 0 when users is null, which covers errors
     * and missing results.
     */
    private void logFindFriendsUsage(List<FeedSectionLink> users) {
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (users != null) {
            usageEvent.set(UsageEvent.CommonEventData.success, 1);
            usageEvent.set(UsageEvent.CommonEventData.num_items, users.size());
        } else {
            usageEvent.set(UsageEvent.CommonEventData.success, 0);
        }
        usageEvent.submit();
        awaitingLoginResult = false;
    }

    /**
     * Runs on a background thread and gathers up to max addresses, continuing from the cursor's
     * current contact. Reaching the end of the contacts, or finding the cursor closed, sets
     * hasMore to false. The limit is checked only between contacts, so one contact's addresses can
     * push the list past max; e.g. with max 100, 99 collected and a next contact with 3 addresses,
     * it returns 102.
     */
    private ArrayList<String> getEmails() {
        int max = ConfigAccess.getConfigSetting().MaxNumberEmailsPerLookupRequest;
        ArrayList<String> emails = new ArrayList<>();
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        // One array is reused for each per-contact email query.
        String[] contactIdSelectionArgs = new String[1];
        while (emails.size() < max && hasMore) {
            // A cursor closed by onDestroyView ends paging as if the contacts had run out.
            if (contactsCursor.isClosed() || !contactsCursor.moveToNext()) {
                hasMore = false;
                break;
            }

            String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
            contactIdSelectionArgs[0] = contactId;
            Cursor contactEmails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    contactIdSelectionArgs, null);
            while (contactEmails.moveToNext()) {
                String email = contactEmails.getString(contactEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                if (!StringUtil.isEmpty(email)) {
                    emails.add(email);
                }
            }
            // Each per-contact cursor is closed right away; only the contacts cursor stays open
            // between pages.
            contactEmails.close();
        }
        return emails;
    }
}
