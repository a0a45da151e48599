/*
 * Builds the explore page: a tabbed ViewPager of content guide sections plus a search box that
 * opens a separate search screen. The pager is filled from the watched contentGuide.json file,
 * whose updates are parsed, filtered and handed to the ExploreViewPagerAdapter on the main thread.
 * Auto scroll in the adapter follows both page visibility (onPageShown and onPageHidden) and which
 * tab is selected. startSearch and onActivityResult hide and restore the search box around the
 * search screen.
 */
package flipboard.gui.discovery;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageFragment;
import flipboard.app.R;
import flipboard.gui.ExploreViewPagerAdapter;
import flipboard.gui.FLTextView;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.json.JsonSerializer;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DiscoveryFragment extends PageFragment {
    private ExploreViewPagerAdapter pagerAdapter;
    @BindView(R.id.fragment_discovery_explore_tab) TabLayout exploreTabLayout;
    @BindView(R.id.fragment_discovery_explore_view_pager) ViewPager exploreViewPager;
    @BindView(R.id.search_box_place_holder) FLTextView searchBox;
    /**
     * -1 means no tab has been selected yet; onPageSelected compares this with 0 so that auto
     * scroll is stopped only when leaving the first tab.
     */
    private int currentPosition = -1;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout_ attributes on the layout's root element are
        // not applied here.
        View view = inflater.inflate(R.layout.fragment_discovery, null);
        ButterKnife.bind(this, view);
        // Returning true consumes every touch that reaches the root and that no child took, so it
        // does not pass on to views behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Any other host context throws ClassCastException at this cast.
        pagerAdapter = new ExploreViewPagerAdapter((FlipboardActivity) getContext());   //it is expected here, that this fragment will always reside in FlipboardActivity
        exploreViewPager.setAdapter(pagerAdapter);
        exploreTabLayout.setupWithViewPager(exploreViewPager);
        exploreViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Example: selecting 0 then 2 starts and then stops auto scroll; moving from 2 to
                // 1 makes no call, since currentPosition is not 0; moving back to 0 starts it
                // again.
                if (position == 0) {
                    pagerAdapter.startAutoScroll();
                } else {
                    if(currentPosition == 0){
                        pagerAdapter.stopAutoScroll();
                    }
                }
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        WatchedFile contentGuideFile = FlipboardManager.getInstance().getWatchedFile("contentGuide.json");
        // Because observeOn comes before map, the file read and JSON parse in map run on the main
        // thread.
        Observable<ConfigContentGuide> contentGuides =
                contentGuideFile.observers
                        .observe()
                        .compose(LifecycleTransformers.bindFragmentLifecycle(this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(new Func1<WatchedFile, ConfigContentGuide>() {
                            @Override
                            public ConfigContentGuide call(WatchedFile fileContent) {
                                byte[] buffer = fileContent.readBytes();
                                // A missing buffer maps to null, which the filter below drops
                                // along with guides that have no sections list.
                                if (buffer != null) {
                                    return JsonSerializer.fromJson(buffer, ConfigContentGuide.class);
                                }
                                return null;
                            }
                        })
                        .filter(new Func1<ConfigContentGuide, Boolean>() {
                            @Override
                            public Boolean call(ConfigContentGuide configContentGuide) {
                                return configContentGuide != null && configContentGuide.sections != null;
                            }
                        });

        contentGuides.subscribe(new ErrorLoggingSubscriber<ConfigContentGuide>() {

            @Override
            public void onNext(ConfigContentGuide configContentGuide) {
                List<ConfigFolder> configContentGuideSections = configContentGuide.sections;
                FlipboardManager.getInstance().setEditions(configContentGuide.editions);
                pagerAdapter.refresh(configContentGuideSections);
            }

            @Override
            public void onError(Throwable e) {
            }
        });

        //force load contentGuide now
        contentGuideFile.reload();

        //Update search view layout
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.tabbar_search, null);
        drawable.setColorFilter(ColorUtils.getColorFilter(getContext(), R.color.nav_gray));
        // setCompoundDrawables draws the drawable at its own bounds, so without this setBounds the
        // icon would have zero size and not show.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        searchBox.setCompoundDrawables(drawable, null, null, null);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens search with no query.
                startSearch(null);
            }
        });

        // Launch into search screen if there is search text
        Intent intent = getActivity().getIntent();
        // Text under "search_text" in getActivity()'s intent opens search at once, prefilled.
        if (intent.hasExtra("search_text")) {
            this.startSearch(intent.getStringExtra("search_text"));
        }
        return view;
    }

    @Override
    public void onPageShown(boolean tabbed) {
        super.onPageShown(tabbed);
        // Auto scroll restarts whenever the page is shown, whichever tab is selected.
        pagerAdapter.startAutoScroll();
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit();

        // The flag defaults to true and is written as false the first time the page is shown;
        // later shows read false and skip the write.
        if (FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            FlipboardManager.getInstance().getPreferences().edit().putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply();
        }
    }

    @Override
    public void onPageHidden(boolean tabbed) {
        super.onPageHidden(tabbed);
        pagerAdapter.stopAutoScroll();
    }

    /**
     * Opens the search screen with request code 1, picking SearchPhoneActivity when
     * pref_key_show_new_search is set and SearchActivity otherwise; null or empty text is not
     * passed as an extra. The search box stays hidden until onActivityResult sees code 1 again.
     */
    public void startSearch(String searchText) {
        Intent intent;
        if (FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_show_new_search", false)) {
            intent = new Intent(getActivity(), SearchPhoneActivity.class);
        } else {
            intent = new Intent(getActivity(), SearchActivity.class);
        }
        if (searchText != null && !searchText.isEmpty()) {
            intent.putExtra("search_text", searchText);
        }
        startActivityForResult(intent, 1);
        // Passing 0, 0 turns off the enter and exit transition animations for this launch.
        getActivity().overridePendingTransition(0, 0);
        searchBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        FlipLog.MAIN.debug("DiscoveryFragment being destroyed");
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1)  //request code send by startActivityForResult
        {
            // resultCode and data are not checked, so the box comes back on any outcome, including
            // a cancelled search.
            searchBox.setVisibility(View.VISIBLE);
        }
    }

}
