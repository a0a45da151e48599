/*
 * Shows a two-pane content drawer: a left list of categories and a right pane that holds either a
 * sections list or a fragment for favorites or notifications. The content drawer handler sends
 * item lists that fill the category adapter, and selecting a category through setSelectedPosition
 * loads that category's children into the sections adapter and picks which pane is visible. The
 * selected category lives in CategoriesAdapter.selectedPosition; it is restored from the handler's
 * saved bundle or the instance state, can be set by intent extras, and is applied again when items
 * arrive. Back presses pop drill-down pages or close the drawer with a slide-out animation.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.notifications.NotificationSubTabsFragment;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.ContentDrawerHandler.ContentDrawerEvent;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;

import java.util.ArrayList;
import java.util.List;

public class ContentDrawerTabletActivity extends ContentDrawerActivity {
    /**
     * Backs the right-hand sections list, whose items are replaced with the selected category's
     * children on each selection.
     */
    ContentDrawerAdapter sectionsAdapter;
    ListView sectionsListView;
    CategoriesAdapter categoriesAdapter;
    ListView categoriesListView;
    FrameLayout fragmentContainer;
    /**
     * Header above the right pane, set to the selected category's title.
     */
    FLStaticTextView rightListHeader;
    private Observer<ContentDrawerHandler, ContentDrawerEvent, Object> eventListener;
    /**
     * Created once per activity and reused each time category 1 is selected; handleIntent may set
     * its arguments before it is shown.
     */
    final LifecycleFragment favoritesFragment = new GuideFragment();
    /**
     * Reused each time category 2 is selected.
     */
    final LifecycleFragment notificationsFragment = NotificationSubTabsFragment.newInstance(false);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ContentDrawerTabletActivity");
        super.onCreate(savedInstanceState);
        // Set after super.onCreate and before the layout is inflated.
        bottomSheetEnabled = true;
        setContentView(R.layout.content_drawer_tablet);
        setupDrillDownFlipper();

        rightListHeader = (FLStaticTextView) findViewById(R.id.content_drawer_right_list_header);
        sectionsListView = (ListView) findViewById(R.id.content_drawer_sections_list_view);
        sectionsAdapter = new ContentDrawerAdapter(this);
        sectionsListView.setAdapter(sectionsAdapter);
        sectionsListView.setOnItemClickListener(this);

        fragmentContainer = (FrameLayout) findViewById(R.id.content_drawer_fragment_container);

        categoriesListView = (ListView) findViewById(R.id.content_drawer_categories_list_view);
        categoriesAdapter = new CategoriesAdapter();
        // A category saved in the handler's bundle takes the place of the adapter's default
        // position 1.
        if (handler.savedBundle != null) {
            categoriesAdapter.selectedPosition = handler.savedBundle.getInt("state_selected_category");
        }
        eventListener = new Observer<ContentDrawerHandler, ContentDrawerEvent, Object>() {

            @Override
            public final void onEvent(ContentDrawerHandler sender, final ContentDrawerEvent event, final Object data) {

                // Every event is handled on the UI thread, because the adapter and its list views
                // may only be touched there.
                handler.runOnUiThread(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public final void run() {
                        if (event == ContentDrawerEvent.SECTIONS_INVALIDATED || event == ContentDrawerEvent.TOPLEVEL_INVALIDATED) {
                            List<ContentDrawerListItem> items = (List<ContentDrawerListItem>) data;
                            FlipboardUtils.checkUiThread("CategoriesAdapter:setItems");
                            // The list is cleared before the add, so a null list leaves the
                            // category list empty.
                            categoriesAdapter.items.clear();
                            if (items != null) {
                                categoriesAdapter.items.addAll(items);
                            }
                            categoriesAdapter.notifyDataSetChanged();
                            // Applying the selection again reloads the sections list and right
                            // pane from the new items; with no items this is skipped, since it
                            // would have nothing to load.
                            if (categoriesAdapter.items.size() > 0) {
                                categoriesAdapter.setSelectedPosition(categoriesAdapter.selectedPosition);
                            }
                        } else if (event == ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED) {
                            // notify account update, so that we can display user name
                            categoriesAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        handler.getContentDrawerHandler().addListener(eventListener);
        categoriesListView.setAdapter(categoriesAdapter);
        categoriesListView.setOnItemClickListener(categoriesAdapter);

        // A fragment tagged social_card already exists, so a container page is pushed onto the
        // flipper without animation, putting the flipper off its root; onBackPressed removes that
        // fragment when leaving that page.
        if (getSupportFragmentManager().findFragmentByTag("social_card") != null) {
            ViewGroup container = (ViewGroup) View.inflate(this, R.layout.fragment_container, null);
            drillDownFlipper.setInAnimation(null);
            drillDownFlipper.setOutAnimation(null);
            drillDownFlipper.addView(container);
            drillDownFlipper.showNext();
        }

        restoreDrawerState(savedInstanceState);
        // Runs after the adapter is set up, so a category named in the intent replaces the
        // restored or default selection.
        handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_selected_category", categoriesAdapter.selectedPosition);
        // Both selection values are saved so onRestoreInstanceState can bring them back.
        outState.putInt("state_selected_category_regular", categoriesAdapter.regularSelectedCategory);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The regular category is restored first, then setSelectedPosition reloads the panes for
        // the saved position.
        categoriesAdapter.regularSelectedCategory = savedInstanceState.getInt("state_selected_category_regular");
        categoriesAdapter.setSelectedPosition(savedInstanceState.getInt("state_selected_category"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK for request 3 the current selection is applied again, which reloads the
        // sections list from the current item's children.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            categoriesAdapter.setSelectedPosition(categoriesAdapter.selectedPosition);
        }
    }

    @Override
    protected final void onBackNavigated() {
        // Uses the same slide-out animation as finishOtherSections when navigating back.
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    public boolean onSearchRequested() {
        // Search opens in its own activity and this drawer is closed; returning true marks the
        // request as handled.
        startActivity(new Intent(ContentDrawerTabletActivity.this, SearchTabletActivity.class));
        finishOtherSections();
        return true;
    }

    /**
     * Closes the drawer with the same slide-out animation as finishOtherSections.
     */
    public void onClickOutside(View v) {
        finishOtherSections();
    }

    @Override
    public final void finishOtherSections() {
        finish();
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // update the activity intent to use the new intent
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String localTabId = bundle.getString("extra_open_to_category");
            String navFrom = bundle.getString("extra_nav_from");
            if (localTabId != null) {
                // Favorites maps to category 1 and notifications to category 2; any other id
                // leaves the selection unchanged.
                switch (localTabId) {
                    case "content_drawer_category_favorites":
                        Bundle args = new Bundle();
                        args.putString("argument_nav_from", navFrom);
                        // The nav-from value goes into the favorites fragment's arguments before
                        // selection, which is when the fragment is shown.
                        favoritesFragment.setArguments(args);
                        categoriesAdapter.setSelectedPosition(1);
                        break;
                    case "content_drawer_category_notifications":
                        categoriesAdapter.setSelectedPosition(2);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Starts the drawer, optionally opening a given category; the nav-from extra is always added,
     * even when null.
     */
    public static void launch(Activity activity, String category, String navFrom) {
        Intent intent = new Intent(activity, ContentDrawerTabletActivity.class);
        if (category != null) {
            intent.putExtra("extra_open_to_category", category);
        }
        intent.putExtra("extra_nav_from", navFrom);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_end, -1);
    }

    @Override
    public void onBackPressed() {
        // At the root back closes the drawer; otherwise the social card fragment, if any, is
        // removed and one page is popped.
        if (drillDownFlipper.isAtRoot()) {
            finishOtherSections();
        } else {
            // Remove the social card fragment
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("social_card");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            drillDownFlipper.goBack();
        }
    }


    @Override
    protected void onDestroy() {
        // Unregisters the listener added in onCreate so the handler stops posting work to this
        // activity.
        if (eventListener != null) {
            handler.getContentDrawerHandler().removeListener(eventListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ContentDrawerTabletActivity");
        super.onResume();
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ContentDrawerTabletActivity");
        super.onStart();
    }

    /**
     * Adapter for the left category list, also acting as its click listener. Items whose type is 1
     * are drawn as headers and cannot be selected; every other item is drawn as a selectable row.
     */
    final class CategoriesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        final List<ContentDrawerListItem> items;
        /**
         * Index of the selected row, 1 by default; positions 1 and 2 open the favorites and
         * notifications fragments.
         */
        int selectedPosition;
        int regularSelectedCategory;

        public CategoriesAdapter() {
            items = new ArrayList<>();
            selectedPosition = 1;
        }

        @Override
        public final Object getItem(int position) {
            return getListItem(position);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        private ContentDrawerListItem getListItem(int position) {
            return items.get(position);
        }

        private String getItemTitle(int position) {
            ContentDrawerListItem item = getListItem(position);
            return item.getTitle();
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // Two view types, headers and rows, so a recycled view always comes from the matching
            // layout and its tag holds the matching holder.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            int type = 0;
            if (getListItem(position).getItemType() == 1) {
                type = 1;
            }
            return type;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Header row: reuses the holder stored in the view's tag, or inflates the header
            // layout and creates one.
            if (getItemViewType(position) == 1) {
                HeaderHolder holder;
                if (view == null) {
                    view = View.inflate(ContentDrawerTabletActivity.this, R.layout.content_drawer_cat_row_header, null);
                    holder = new HeaderHolder();
                    holder.titleView = (FLTextView2) view.findViewById(R.id.title);
                    view.setTag(holder);
                } else {
                    holder = (HeaderHolder) view.getTag();
                }
                ContentDrawerListItem listItem = getListItem(position);
                ContentDrawerListItemHeader item = (ContentDrawerListItemHeader) listItem;
                String title;
                User currentUser = FlipboardManager.getInstance().getCurrentUser();
                // A header whose category equals the add-more-favorites title, ignoring case,
                // shows the user's name instead of its own title when a Flipboard account exists.
                if (!currentUser.hasNoFlipboardAccount() && item.category != null && item.category.equalsIgnoreCase
                        (getResources().getString(R.string.add_more_favorites_title))) {
                    Account flipboardAccount = currentUser.getAccountForService("flipboard");
                    String userName = flipboardAccount.getName();
                    if (TextUtils.isEmpty(userName)) {
                        // fall back to the screen name when the account has no name
                        userName = flipboardAccount.userService.getScreenname();
                    }
                    title = userName;
                } else {
                    title = listItem.getTitle();
                }

                // A null title becomes empty text; any other title is shown in upper case.
                if (title == null) {
                    title = "";
                } else {
                    title = title.toUpperCase();
                }
                holder.titleView.setText(title);
            } else {
                ItemHolder holder;
                if (view == null) {
                    view = View.inflate(ContentDrawerTabletActivity.this, R.layout.content_drawer_cat_row, null);
                    holder = new ItemHolder();
                    holder.textView = (FLTextView) view.findViewById(R.id.content_drawer_cat_row_text);
                    holder.rightDivider = view.findViewById(R.id.content_drawer_cat_row_divider_right);
                    holder.bottomDivider1 = view.findViewById(R.id.content_drawer_cat_row_divider_bottom1);
                    holder.bottomDivider2 = view.findViewById(R.id.content_drawer_cat_row_divider_bottom2);
                    view.setTag(holder);
                } else {
                    holder = (ItemHolder) view.getTag();
                }
                holder.textView.setText(getItemTitle(position));
                // Unselected rows keep their right divider and use black text with a light shadow
                // below it.
                if (position != selectedPosition) {
                    holder.rightDivider.setVisibility(View.VISIBLE);
                    // The row just above the selected one hides its bottom dividers; for example
                    // with selectedPosition 4, row 3 hides them and rows 0 to 2 show them.
                    if (position == selectedPosition - 1) {
                        holder.bottomDivider1.setVisibility(View.INVISIBLE);
                        holder.bottomDivider2.setVisibility(View.INVISIBLE);
                    } else {
                        holder.bottomDivider1.setVisibility(View.VISIBLE);
                        holder.bottomDivider2.setVisibility(View.VISIBLE);
                    }
                    view.setBackground(null);
                    holder.textView.setTextColor(ContextCompat.getColor(ContentDrawerTabletActivity.this, R.color.true_black));
                    holder.textView.setShadowLayer(0.01f, 0.0f, 2.0f, Color.argb(102, 255, 255, 255));
                } else {
                    // The selected row drops its right divider and bottom dividers, takes the
                    // selected background and uses white text with a dark shadow above.
                    holder.rightDivider.setVisibility(View.GONE);
                    holder.bottomDivider1.setVisibility(View.INVISIBLE);
                    holder.bottomDivider2.setVisibility(View.INVISIBLE);
                    view.setBackgroundResource(R.drawable.content_drawer_cat_selected);
                    holder.textView.setTextColor(Color.WHITE);
                    holder.textView.setShadowLayer(0.01f, 0.0f, -2.0f, Color.argb(102, 0, 0, 0));
                }
            }

            return view;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Header rows cannot be clicked, so onItemClick only ever receives regular rows.
            return getItemViewType(position) != 1;
        }

        /**
         * Stores the new position and redraws every row, then, when the position is inside the
         * list, loads that item's children into the sections adapter and chooses the right pane.
         * The scroll and carousel step is posted to run after this call returns.
         */
        public final void setSelectedPosition(int newPosition) {
            FlipboardUtils.checkUiThread("ContentDrawerTabletActivity:setSelectedPosition");
            FlipLog.MAIN.debug("setSelectedPostion with %s", newPosition);
            selectedPosition = newPosition;
            notifyDataSetChanged();
            // A position past the end, such as 5 with 4 items, only redraws rows; sections and
            // panes keep their old content.
            if (getCount() > newPosition) {
                ContentDrawerListItem item = getListItem(newPosition);
                sectionsAdapter.setItems(item.getChildren());
                boolean isHeader = item.getItemType() == 1;
                // Positions above 2 are regular categories; headers and the discover-more item
                // among them get their children loaded but no pane or header change, and neither
                // does position 0.
                boolean isRegularCategory = newPosition > 2;
                boolean isDiscoverMore = getString(R.string.content_guide_discover_more_master_section_title).equals(item.getTitle());

                if (newPosition == 1) {
                    rightListHeader.setText(getItemTitle(newPosition));
                    showFragment(favoritesFragment);
                } else if (newPosition == 2) {
                    rightListHeader.setText(getItemTitle(newPosition));
                    showFragment(notificationsFragment);
                } else if (isRegularCategory && !isHeader && !isDiscoverMore) {
                    // A regular category hides the fragment pane and shows the sections list under
                    // a header taken from the folder's categoryTitle, or from the item title when
                    // that is null or the item is not a type-3 folder.
                    fragmentContainer.setVisibility(View.GONE);
                    String categoryTitle = null;
                    if (item.getItemType() == 3) {
                        ConfigFolder folder = (ConfigFolder) item;
                        categoryTitle = folder.categoryTitle;
                    }
                    if (categoryTitle == null) {
                        categoryTitle = categoriesAdapter.getItemTitle(newPosition);
                    }
                    rightListHeader.setText(categoryTitle);
                    sectionsListView.setVisibility(View.VISIBLE);
                    sectionsListView.setClickable(true);
                }
            }

            handler.postOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Scrolls the category list only when the selected row is outside the visible
                    // range, so a visible selection does not jump.
                    if (categoriesAdapter.selectedPosition < categoriesListView.getFirstVisiblePosition()
                            || categoriesAdapter.selectedPosition > categoriesListView.getLastVisiblePosition()) {
                        categoriesListView.setSelection(categoriesAdapter.selectedPosition);
                    }
                    // Starts auto-scroll with 2000 as its argument on the carousel, if the
                    // sections adapter has one.
                    if (sectionsAdapter.carouselView != null) {
                        sectionsAdapter.carouselView.startAutoScroll(2000L);
                    }
                }
            });
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Clicking the row already selected does nothing.
            if (position != selectedPosition) {
                // Posted, so it runs after setSelectedPosition has swapped in the new sections and
                // the right list starts at its first row.
                sectionsListView.post(new Runnable() {
                    public final void run() {
                        sectionsListView.setSelection(0);
                    }
                });
                setSelectedPosition(position);
            }
        }

        /**
         * Hides the sections list and places the fragment in the container;
         * commitAllowingStateLoss lets the commit go ahead even after the activity's state has
         * been saved.
         */
        private void showFragment(LifecycleFragment fragment) {
            sectionsListView.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(fragmentContainer.getId(), fragment).commitAllowingStateLoss();
            fragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the text and divider views of a category row, stored in the row's tag so recycled rows
     * skip lookups.
     */
    public static final class ItemHolder {
        public FLTextView textView;
        public View rightDivider;
        public View bottomDivider1;
        public View bottomDivider2;
    }

    /**
     * Holds the title view of a header row, stored in the row's tag.
     */
    public static final class HeaderHolder {
        FLTextView2 titleView;
    }
}
