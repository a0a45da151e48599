/*
 * Shows the content drawer as a drill-down flipper whose root page is a ContentDrawerView listing
 * top-level items, refreshed by events from the content drawer handler. Intent extras can limit
 * the list to folders and name a folder remote id that is opened as soon as matching items arrive.
 * When the flipper is below its root, onSaveInstanceState writes the current page's title, texts,
 * service and page key to the bundle and parks its items on the FlipboardManager singleton, and
 * onRestoreInstanceState rebuilds that page from both. The listener registered in onCreate is
 * removed again in onDestroy.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;
import flipboard.service.ContentDrawerHandler;
import flipboard.service.ContentDrawerHandler.ContentDrawerEvent;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Observer;

import java.util.List;

public class ContentDrawerPhoneActivity extends ContentDrawerActivity {

    /**
     * Kept in a field so onDestroy can unregister the same instance; it stays null when onCreate
     * returns early.
     */
    private Observer<ContentDrawerHandler, ContentDrawerEvent, Object> eventListener;
    private ContentDrawerView drawerView;
    /**
     * Remote id of a ConfigFolder to open when the top-level items load, or null to stay at the
     * root.
     */
    private String selectionPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ContentDrawerPhoneActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer);
        setupDrillDownFlipper();
        // If the activity is already finishing, stop here so no view lookup, intent handling or
        // listener registration happens.
        if (isFinishing()) {
            return;
        }

        drawerView = (ContentDrawerView) findViewById(R.id.fl_menu_layout);

        restoreDrawerState(savedInstanceState);
        // Runs before the listener is added, so selectionPath is already set when the first item
        // list arrives through updateTopLevel.
        handleIntent(getIntent());

        handler.getContentDrawerHandler().addListener(eventListener = new Observer<ContentDrawerHandler, ContentDrawerEvent, Object>() {
            @Override
            public final void onEvent(ContentDrawerHandler sender, ContentDrawerEvent event, final Object data) {
                switch (event) {
                // A new top-level list pops every drill-down page above the root before the root
                // is refilled.
                case TOPLEVEL_INVALIDATED:
                    // dispatch into the UI thread
                    handler.runOnUiThread(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public final void run() {
                            // Page 0 is the root; for example with 3 pages, removeViews(1, 2)
                            // leaves only the root.
                            if (drillDownFlipper.getChildCount() > 1) {
                                drillDownFlipper.removeViews(1, drillDownFlipper.getChildCount() - 1);
                                drillDownFlipper.invalidate();
                            }
                            // update the content drawer view
                            updateTopLevel((List<ContentDrawerListItem>) data);
                        }
                    });
                    break;
                case SECTIONS_INVALIDATED:
                    // Refreshes the root in place without popping deeper pages, and only when the
                    // flipper has a page and the event carries a list.
                    if (drillDownFlipper.getChildCount() > 0 && data != null) {
                        // dispatch into the UI thread
                        handler.runOnUiThread(new Runnable() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public final void run() {
                                updateTopLevel((List<ContentDrawerListItem>) data);
                            }
                        });
                    }
                    break;
                case FLIPBOARD_ACCOUNT_LOGGED_IN:
                    ContentDrawerHandler.log.debug("ContentDrawerActivity received FLIPBOARD_ACCOUNT_LOGGED_IN", new Object[0]);

                    break;
                case SECTIONS_RESET:
                    // Reloads the guide on the thread that sent the event; the resulting list
                    // reaches this listener again as an invalidation event.
                    handler.getContentDrawerHandler().loadContentGuide();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Refills the root list and, when selectionPath matches a folder, opens that folder; the
     * Flipboard account is only looked up for the log line.
     */
    final void updateTopLevel(List<ContentDrawerListItem> items) {
        Account flipboardAccount = handler.getCurrentUser().getAccountForService("flipboard");
        log.debug("updateTopLevel flipboardAccount is %s", flipboardAccount);
        drawerView.adapter.setItems(items);
        // The click listener is set again on each refresh, so items loaded by any event are
        // clickable.
        drawerView.listView.setOnItemClickListener(this);

        if (items != null && selectionPath != null) {
            for (ContentDrawerListItem item : items) {
                // The first ConfigFolder whose remoteid equals selectionPath wins; with items
                // [folder "a", folder "b"] and selectionPath "b", the second one is opened and the
                // loop stops.
                if (item instanceof ConfigFolder && selectionPath.equals(((ConfigFolder) item).remoteid)) {
                    // open the folder
                    showDrawerView(item, false);
                    return;
                }
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * With no extras nothing changes; otherwise selectionPath is replaced or cleared. foldersOnly
     * is only ever switched on here, never back off.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("opened_from_discovery", false)) {
                drawerView.adapter.foldersOnly = true;
            }
            if (bundle.containsKey("selection_path")) {
                selectionPath = bundle.getString("selection_path");
            } else {
                selectionPath = null;
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // At the root nothing extra is saved, so onRestoreInstanceState finds no state_title and
        // leaves the flipper alone.
        if (drillDownFlipper.isAtRoot()) {
            return;
        }
        View currentView = drillDownFlipper.getCurrentView();
        if (currentView instanceof ContentDrawerView) {
            ContentDrawerView drawerView = (ContentDrawerView) currentView;

            // save the title
            outState.putString("state_title", drawerView.title);
            outState.putString("state_description", drawerView.subtitle);
            // remember whether it contains empty state
            boolean hasContent = drawerView.hasContent;
            outState.putBoolean("state_has_content", hasContent);
            if (!hasContent) {
                FLStaticTextView descriptionView = (FLStaticTextView) drawerView.findViewById(R.id.no_content_description);
                // The empty-state text is saved only when the page shows no content, matching the
                // check on restore.
                outState.putString("state_no_content_text", descriptionView.getText().toString());
            }
            // save service
            String service = drawerView.serviceId;
            outState.putString("state_service", service);
            String pageKey = drawerView.pageKey;
            if (pageKey != null) {
                outState.putString("state_pagekey", pageKey);
            }
            // save the content
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            // The item list does not go into the bundle; it is held on the singleton and read back
            // in onRestoreInstanceState.
            flipboardManager.contentDrawerItems = drawerView.adapter.getItems();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // state_title is present only when onSaveInstanceState ran below the root, so its presence
        // selects the rebuild path.
        if (savedInstanceState.containsKey("state_title")) {
            // create a new menuLayout
            ContentDrawerView drawerView = (ContentDrawerView) View.inflate(this, R.layout.content_drawer_menu, null);
            // restore state
            drawerView.setTitleAndSubtitle(savedInstanceState.getString("state_title"), savedInstanceState.getString("state_description"));
            drawerView.listView.setOnItemClickListener(this);
            FlipboardManager flipboardManager = FlipboardManager.getInstance();
            // Items come from the singleton field filled in onSaveInstanceState, cast back to the
            // list type the view expects.
            drawerView.setItems((List<ContentDrawerListItem>) (List) flipboardManager.contentDrawerItems);
            drawerView.setServiceId(savedInstanceState.getString("state_service"));
            drawerView.setPageKey(savedInstanceState.getString("state_pagekey"));
            drawerView.setHasContent(savedInstanceState.getBoolean("state_has_content"));
            // For an empty page the saved message is shown and the empty container hidden,
            // mirroring what was visible when state was saved.
            if (!drawerView.hasContent) {
                FLStaticTextView descriptionView = (FLStaticTextView) drawerView.findViewById(R.id.no_content_description);
                descriptionView.setText(savedInstanceState.getString("state_no_content_text"));
                drawerView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                drawerView.findViewById(R.id.empty_container).setVisibility(View.GONE);
            }

            // clear the drill down flipper and add the drawerView
            drillDownFlipper.removeAllViews();
            drillDownFlipper.addView(drawerView);
            // don't animate
            drillDownFlipper.setInAnimation(null);
            drillDownFlipper.setOutAnimation(null);
            // show the menuLayout
            drillDownFlipper.showNext();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 with result code 1 refreshes; any other result leaves the pages
        // unchanged.
        if (requestCode == 3 && resultCode == 1) {
            // refresh the featured folder
            ContentDrawerView firstLevel = (ContentDrawerView) drillDownFlipper.getChildAt(1);

            for (ContentDrawerListItem item : FlipboardManager.getInstance().getContentDrawerHandler().drawerItems) {
                // Item type 3 marks a ConfigFolder, which makes the cast safe; the loop stops at
                // the first featured group.
                if (item.getItemType() == 3 && ((ConfigFolder) item).isGroup("featured")) {
                    firstLevel.adapter.setItems(item.getChildren());
                    firstLevel.setTitleAndSubtitle(item.getTitle(), item.getTitleSuffix());
                    break;
                }
            }
        }
    }

    @Override
    public final void finishOtherSections() {
        finish();
    }

    @Override
    public void onBackPressed() {
        boolean wentBack = false;
        // When a selection path is set, the first back press only clears it; wentBack stays false,
        // so the activity finishes anyway.
        if (selectionPath != null) {
            selectionPath = null;
        } else if (!drillDownFlipper.isAtRoot() && drillDownFlipper.getChildCount() > 0) {
            drillDownFlipper.goBack();
            wentBack = true;
        }
        if (!wentBack) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate returned early before registering, in which case there is nothing to
        // remove.
        if (eventListener != null) {
            handler.getContentDrawerHandler().removeListener(eventListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ContentDrawerPhoneActivity");
        super.onResume();
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ContentDrawerPhoneActivity");
        super.onStart();
    }
}
