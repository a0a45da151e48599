/*
 * Shows suggested people to follow as a tabbed pager, with one tab per suggestion source.
 * newInstance stores the user id and navigation origin as arguments, and onCreate reads them back.
 * onCreateView builds the source list, with a contacts tab only when READ_CONTACTS is granted. It
 * then wires a pager adapter that lazily creates and caches one user-list fragment per tab. It
 * also logs a show event the first time this fragment instance creates its view.
 */
package flipboard.gui.section;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.app.R;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.gui.tabs.TabFragmentPagerAdapter;
import flipboard.service.FlapService.FollowListType;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public final class SuggestedUsersFragment extends LifecycleFragment {

    /**
     * Keyed by tab position; it is recreated in every onCreateView, so fragments are reused only
     * within one view lifetime.
     */
    SparseArray<Fragment> fragmentCache;
    List<String> suggestionSources;
    String userId;
    private String navFrom;
    /**
     * Zero means the view has not been created yet in this instance, which decides whether the
     * show event is sent.
     */
    private long lastViewedTime = 0;

    public static SuggestedUsersFragment newInstance(String userId, String navFrom) {
        SuggestedUsersFragment suggestedUsersFragment = new SuggestedUsersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_user_id", userId);
        bundle.putString("argument_nav_from", navFrom);
        suggestedUsersFragment.setArguments(bundle);
        return suggestedUsersFragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only set through newInstance; a fragment created another way has null
        // arguments and fails here.
        Bundle parameters = this.getArguments();
        this.userId = parameters.getString("argument_user_id");
        this.navFrom = parameters.getString("argument_nav_from");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The contacts source goes in the fourth slot only with the permission. Without it,
        // position 3 is "googleplus" instead.
        if (getActivity().getPackageManager().checkPermission("android.permission.READ_CONTACTS", getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            this.suggestionSources = Arrays.asList(new String[]{"flipboard", "facebook", "twitter", FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name(), "googleplus"});
        } else {
            this.suggestionSources = Arrays.asList(new String[]{"flipboard", "facebook", "twitter", "googleplus"});
        }
        this.fragmentCache = new SparseArray<>();
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.suggested_users, null);
        ViewPager viewPager = (ViewPager) viewGroup.findViewById(R.id.suggested_users_pager);
        TabFragmentPagerAdapter pagerAdapter = new TabFragmentPagerAdapter(getFragmentManager()) {
            @Override
            public final Fragment getItem(int position) {
                // A new fragment gets the user id plus a list type. Example: position 1 is
                // "facebook", giving listType SUGGESTED_FOLLOWERS and serviceId "facebook". The
                // contacts source gets only its own list type and no serviceId.
                Fragment fragment = SuggestedUsersFragment.this.fragmentCache.get(position);
                if (fragment == null) {
                    Fragment userListFragment = new UserListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", SuggestedUsersFragment.this.userId);
                    String source = SuggestedUsersFragment.this.suggestionSources.get(position);
                    if (source.equals(FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        bundle.putString("listType", FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        bundle.putString("listType", FollowListType.SUGGESTED_FOLLOWERS.name());
                        bundle.putString("serviceId", source);
                    }
                    userListFragment.setArguments(bundle);
                    SuggestedUsersFragment.this.fragmentCache.put(position, userListFragment);
                    return userListFragment;
                }
                return fragment;
            }

            @Override
            public final int getCount() {
                return SuggestedUsersFragment.this.suggestionSources.size();
            }

            @Override
            public final int getTabIconResId(int position) {
                // Returns 0 for any source that matches none of the known names.
                String source = SuggestedUsersFragment.this.suggestionSources.get(position);
                if ("flipboard".equals(source)) {
                    return R.drawable.find_friends_flipboard;
                }
                if ("facebook".equals(source)) {
                    return R.drawable.find_friends_fb;
                }
                if ("twitter".equals(source)) {
                    return R.drawable.find_friends_twitter;
                }
                if (FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(source)) {
                    return R.drawable.find_friends_contacts;
                }
                if ("googleplus".equals(source)) {
                    return R.drawable.find_friends_google;
                }
                if ("weibo".equals(source)) {
                    return R.drawable.find_friends_weibo;
                }
                return 0;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        ((SlidingTabLayout) viewGroup.findViewById(R.id.suggested_users_tab_strip)).setViewPager(0, viewPager, pagerAdapter);
        // Only the first view creation logs the event, because the timestamp is set right after
        // and is nonzero from then on.
        if (this.lastViewedTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.nav_from, this.navFrom).submit();
        }
        this.lastViewedTime = SystemClock.elapsedRealtime();
        return viewGroup;
    }
}
