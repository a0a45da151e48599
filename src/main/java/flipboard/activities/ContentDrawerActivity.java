/*
 * Base activity for the content drawer, where tapping a list row either opens a section or drills
 * into a nested list. Nested lists are views pushed onto drillDownFlipper, so a subclass must call
 * setupDrillDownFlipper before any row is clicked, and must supply finishOtherSections for tablet
 * launches. Opening a section checks the network, adds the section to the current user when it is
 * absent, then starts the intent built by Navigator. Drawer state passes between activity
 * instances through FlipboardManager: onStop stores a bundle there, and restoreDrawerState applies
 * it once on a fresh launch.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLSearchView;
import flipboard.gui.FLViewFlipper;
import flipboard.gui.Toaster;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.service.User;
import flipboard.util.FlipLog;
import flipboard.util.Navigator;

import java.util.List;

public abstract class ContentDrawerActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {

    public static FlipLog log = FlipLog.getLogger("contentdrawer");

    /**
     * Holds the stack of drawer lists. It is null until setupDrillDownFlipper runs, and both the
     * folder branch of onItemClick and showDrawerView dereference it.
     */
    protected FLViewFlipper drillDownFlipper;

    /**
     * Called by openSection on tablets just before the new section intent starts.
     */
    public abstract void finishOtherSections();

    /**
     * Finds the flipper in the current layout, so it must run after setContentView. It also marks
     * the drawer as open in the app state, which restoreDrawerState requires.
     */
    protected final void setupDrillDownFlipper() {
        this.drillDownFlipper = (FLViewFlipper) findViewById(R.id.content_drawer_drill_down_view_flipper);
        this.handler.getAppState().contentDrawerOpened = true;
    }

    /**
     * Applies the bundle stored by onStop only on a fresh create, because with a
     * savedInstanceState the system restores state itself. It also needs the drawer marked open
     * and a stored bundle. Both the stored state and the selection are cleared afterwards, so a
     * bundle is applied at most once.
     */
    protected final void restoreDrawerState(Bundle savedInstanceState) {
        if (savedInstanceState == null && this.handler.getAppState().contentDrawerOpened && FlipboardManager.getInstance().contentDrawerState != null) {
            onRestoreInstanceState(FlipboardManager.getInstance().contentDrawerState);
            FlipboardManager.getInstance().contentDrawerState = null;
            FlipboardManager.getInstance().contentDrawerSelection = null;
        }
    }

    @Override
    public String getScreenName() {
        return "content_guide";
    }

    /**
     * The view's tag must hold a ContentDrawerListItem. For item types 8 and 4 the remote id is
     * looked up among the current user's sections, so an existing Section object is reused. Other
     * types, and ids the user lacks, get a new Section built from the item.
     */
    public void onBrickClicked(View v) {
        Section section;
        Section sectionToOpen;
        ContentDrawerListItem contentDrawerListItem = (ContentDrawerListItem) v.getTag();
        if (contentDrawerListItem.getItemType() == 8) {
            section = FlipboardManager.getInstance().getCurrentUser().findSection(((SectionListItem) contentDrawerListItem).remoteid.toString());
        } else {
            section = null;
            if (contentDrawerListItem.getItemType() == 4) {
                section = FlipboardManager.getInstance().getCurrentUser().findSection(((ConfigSection) contentDrawerListItem).remoteid.toString());
            }
        }
        if (section == null) {
            sectionToOpen = Section.fromListItem((ContentDrawerListItem) v.getTag());
        } else {
            sectionToOpen = section;
        }
        openSection(sectionToOpen, "contentGuide");
    }

    @Override
    protected void onStop() {
        // The state is saved on every stop, before super.onStop, so that restoreDrawerState in a
        // later fresh instance can apply it.
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        FlipboardManager.getInstance().contentDrawerState = bundle;
        super.onStop();
    }

    public final void openSection(Section section, String navFrom) {
        // Without a connection only a failure toast is shown: the section is neither added to the
        // user nor opened.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            Toaster.showFailToast(this, getString(R.string.network_not_available));
            return;
        }
        Intent createSectionIntent = Navigator.createSectionIntent(this, section.tocSection.getRemoteid(), navFrom);
        if (FlipboardManager.getInstance().isTablet()) {
            finishOtherSections();
            createSectionIntent.putExtra("should_finish_other_section_activites", true);
        }
        // The section is added only when the user has none with this remote id, so opening the
        // same section twice adds no duplicate.
        if (this.handler.getCurrentUser().findSection(section.tocSection.getRemoteid()) == null) {
            this.handler.getCurrentUser().addSection(section);
        }
        startActivity(createSectionIntent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // Rows are handled in a fixed order. A disabled row only shows the limited-access alert,
        // and only when it names a service. A row with children drills down. Only childless rows
        // reach the switch on item type.
        ContentDrawerListItem contentDrawerListItem = (ContentDrawerListItem) adapterView.getAdapter().getItem(position);
        if (contentDrawerListItem.isDisabled()) {
            if (contentDrawerListItem.getService() != null) {
                ServiceAlerts.INSTANCE.tryShowLimitedAccessAlert(this, contentDrawerListItem.getService(), true, null);
            }
        } else if (contentDrawerListItem.getChildren() != null) {
            showDrawerView(contentDrawerListItem, true);
        } else {
            switch (contentDrawerListItem.getItemType()) {
                case 4:
                    openSection(Section.fromListItem(contentDrawerListItem), "contentGuide");
                    return;
                // Type 8 rows are SectionListItems. A feed opens as a section, a folder with a
                // page key loads its contents from the server, and any other case does nothing.
                case 8:
                    final SectionListItem sectionListItem = (SectionListItem) contentDrawerListItem;
                    if (sectionListItem.type.equals("feed")) {
                        openSection(Section.fromListItem(contentDrawerListItem), "contentGuide");
                        return;
                    }
                    if (sectionListItem.type.equals("folder") && sectionListItem.pageKey != null) {
                        final ConfigService service = FlipboardManager.getInstance().getConfigService(sectionListItem.service);
                        // The empty drawer view is pushed before the request starts, so the new
                        // level appears at once and the callbacks later fill it or show the
                        // no-items message.
                        final ContentDrawerView drawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_menu, null);
                        drawerView.listView.setOnItemClickListener(this);
                        this.drillDownFlipper.pushView(drawerView);
                        String pageKey = sectionListItem.pageKey;
                        User currentUser = FlipboardManager.getInstance().getCurrentUser();
                        // Both outcomes defer their UI work through FlipboardManager.post. A null
                        // or empty item list is treated the same as an error.
                        FlipboardManager.getInstance().flapClientCore.getSectionLists(currentUser, service, pageKey, new FlapService.SectionListCallback() {
                            @Override
                            public final void onSuccess(SectionListResult sectionListResult) {
                                List<ContentDrawerListItem> items = sectionListResult.getItems();
                                if (items == null || items.isEmpty()) {
                                    showNoItems();
                                } else if (service.id.equals("flipboard")) {
                                    addItems(items, sectionListResult.pageKey, FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard"));
                                } else {
                                    addItems(items, sectionListResult.pageKey, null);
                                }
                            }

                            @Override
                            public final void onError(String message) {
                                showNoItems();
                            }

                            private void showNoItems() {
                                FlipboardManager.getInstance().post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        drawerView.showNoItemsMessage();
                                    }
                                });
                            }

                            // Adds the optional account row first, then records the result's page
                            // key on the view, then appends the fetched items in their order.
                            private void addItems(final List<ContentDrawerListItem> list, final String nextPageKey, final Account account) {
                                FlipboardManager.getInstance().post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (account != null) {
                                            drawerView.adapter.addItem(account);
                                        }
                                        drawerView.setPageKey(nextPageKey);
                                        for (ContentDrawerListItem listItem : list) {
                                            drawerView.adapter.addItem(listItem);
                                        }
                                    }
                                });
                            }
                        });
                        return;
                    }
                    return;
                // Type 9 rows are FLSearchView collapsed groups, which expand in place instead of
                // opening anything.
                case 9:
                    ((FLSearchView.CollapsedGroup) contentDrawerListItem).expand();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * For type 3 items, which are ConfigFolders, a set categoryTitle replaces the name as the
     * title, and the _favorites_ folder gets a null empty message. With push the flipper's
     * pushView is used. Otherwise the view is added and shown directly.
     */
    protected final ContentDrawerView showDrawerView(ContentDrawerListItem contentDrawerListItem, boolean push) {
        String categoryTitle = null;
        ContentDrawerView contentDrawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_menu, null);
        if (contentDrawerListItem.getItemType() == 3) {
            categoryTitle = ((ConfigFolder) contentDrawerListItem).categoryTitle;
        }
        contentDrawerView.setTitleAndSubtitle(categoryTitle == null ? contentDrawerListItem.getName() : categoryTitle, contentDrawerListItem.getDescription());
        contentDrawerView.setServiceId(contentDrawerListItem.getService());
        contentDrawerView.adapter.setItems(contentDrawerListItem.getChildren());
        contentDrawerView.listView.setOnItemClickListener(this);
        if (contentDrawerListItem.getItemType() == 3 && ((ConfigFolder) contentDrawerListItem).isGroup("_favorites_")) {
            contentDrawerView.setEmptyMessage(null);
        }
        if (push) {
            this.drillDownFlipper.pushView(contentDrawerView);
        } else {
            this.drillDownFlipper.addView(contentDrawerView);
            this.drillDownFlipper.setDisplayedChild(this.drillDownFlipper.indexOfChild(contentDrawerView));
        }
        return contentDrawerView;
    }

    /**
     * Starts the tablet or phone subclass with selectionPath as the selection_path extra.
     * selectionPath must not be null, since equals is called on it. The profile path also asks for
     * the favorites category to open, and tablets get a slide-in enter animation.
     */
    public static void launch(Activity activity, String selectionPath) {
        Intent intent;
        if (FlipboardManager.getInstance().isTablet()) {
            intent = new Intent(activity, ContentDrawerTabletActivity.class);
        } else {
            intent = new Intent(activity, ContentDrawerPhoneActivity.class);
        }
        intent.putExtra("selection_path", selectionPath);
        if (selectionPath.equals("profile")) {
            intent.putExtra("extra_open_to_category", "content_drawer_category_favorites");
        }
        activity.startActivity(intent);
        if (FlipboardManager.getInstance().isTablet()) {
            activity.overridePendingTransition(R.anim.slide_in_from_end, -1);
        }
    }
}
