/*
 * Keeps the ordered list of content drawer items and tells registered listeners when it changes.
 * The list starts with a favorites header. On tablets it gains profile and notifications folders.
 * ContentGuideLoadCallback completes it by inserting the guide's sections and setting
 * sectionsLoaded. loadContentGuide starts that load on a background thread, which waits on
 * drawerItems (the list that also serves as lock) until the callback sets the flag and calls
 * notify. Manager events become ContentDrawerEvent notifications, and groupBricks packs adjacent
 * section bricks into multi-column rows.
 */
package flipboard.service;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.DualBrick;
import flipboard.model.TripleBrick;
import flipboard.toolbox.Observables;
import flipboard.toolbox.Observer;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContentDrawerHandler {
    public static final FlipLog log = FlipLog.getLogger("contentdrawerhandler");

    /**
     * Synchronized list whose monitor is also the lock and wait/notify object shared with the
     * loader thread and ContentGuideLoadCallback; index 0 holds the favorites header added by the
     * constructor.
     */
    public final List<ContentDrawerListItem> drawerItems;
    public boolean favoritesPromptVisible = true;
    final Observables.Notifier<ContentDrawerHandler, ContentDrawerEvent, Object> listeners;
    /**
     * Set only by ContentGuideLoadCallback: false while it rebuilds the list, true once the guide
     * sections are in place.
     */
    boolean sectionsLoaded;
    /**
     * Guarded by drawerItems; true while a loader thread runs, so a second loadContentGuide call
     * does not start another.
     */
    private boolean contentGuideLoading;
    Context context;

    public ContentDrawerHandler(Context context) {
        this.context = context;

        this.listeners = new Observables.Notifier<ContentDrawerHandler, ContentDrawerEvent, Object>(this);
        this.drawerItems = Collections.synchronizedList(new ArrayList<ContentDrawerListItem>());

        // add the "add more favorites" header to the beginning of the content drawer items
        this.drawerItems.add(0, new ContentDrawerListItemHeader(context.getResources().getString(R.string.add_more_favorites_title),
                context.getResources().getString(R.string.add_more_favorites_title)));

        FlipboardManager.getInstance().addObserver(new Observer() {
            @Override
            public void onEvent(Object observable, Object update, Object arg) {
                // Maps manager events onto drawer events. Account creation is reported as
                // FLIPBOARD_ACCOUNT_UPDATED, and both adding an account and logging in hide the
                // favorites prompt.
                switch ((FlipboardManager.ObserverEvent) update) {
                    case RESET_SECTIONS:
                        log.debug("reset sections received in ContentDrawerHandler");
                        synchronized (drawerItems) {
                            listeners.notifyObservers(ContentDrawerEvent.SECTIONS_RESET, null);
                        }
                        break;
                    case SECTIONS_CHANGED:
                        log.debug("sections changed received in ContentDrawerHandler");
                        // Notifying while holding drawerItems keeps listeners from reading the
                        // list while ContentGuideLoadCallback, which takes the same lock, is
                        // rebuilding it.
                        synchronized (drawerItems) {
                            listeners.notifyObservers(ContentDrawerEvent.SECTIONS_INVALIDATED, drawerItems);
                        }
                        break;
                    case ADD_ACCOUNT:
                        log.debug("add account received in ContentDrawerHandler");
                        favoritesPromptVisible = false;
                        break;
                    case REMOVE_ACCOUNT:
                        log.debug("remove account received in ContentDrawerHandler");
                        break;
                    case FLIPBOARD_ACCOUNT_UPDATED:
                        log.debug("flipboard account updated in ContentDrawerHandler");
                        synchronized (drawerItems) {
                        }
                        listeners.notifyObservers(ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED, arg);
                        break;
                    case FLIPBOARD_ACCOUNT_CREATED:
                        log.debug("flipboard account created in ContentDrawerHandler");
                        listeners.notifyObservers(ContentDrawerEvent.FLIPBOARD_ACCOUNT_UPDATED, arg);
                        break;
                    case FLIPBOARD_ACCOUNT_LOGGED_IN:
                        log.debug("flipboard account logged in in ContentDrawerHandler");
                        favoritesPromptVisible = false;
                        listeners.notifyObservers(ContentDrawerEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, arg);
                        break;
                }
            }
        });
    }

    public final void removeListener(Observer<ContentDrawerHandler, ContentDrawerEvent, Object> observer) {
        this.listeners.removeObserver(observer);
    }

    public final void addListener(Observer<ContentDrawerHandler, ContentDrawerEvent, Object> observer) {
        this.listeners.addObserver(observer);

        // make sure we pass the current items to the new listener
        // and if we don't have current items, tell the listener that we are invalidating them
        if (sectionsLoaded) {
            observer.onEvent(ContentDrawerHandler.this, ContentDrawerEvent.TOPLEVEL_INVALIDATED, drawerItems);
        } else {
            observer.onEvent(ContentDrawerHandler.this, ContentDrawerEvent.TOPLEVEL_INVALIDATED, null);
            loadContentGuide();
        }
    }

    /**
     * Events that can cause changes to the drawer's items
     */
    public enum ContentDrawerEvent {
        /**
         * Sent with the full item list once sections are loaded, or with null while they are not.
         */
        TOPLEVEL_INVALIDATED,
        /**
         * Sent with the error message from ContentGuideLoadCallback.
         */
        FAIL_FETCH_SECTIONS,
        /**
         * Sent with the item list when the manager reports changed sections, and by the guide
         * callback in place of TOPLEVEL_INVALIDATED on tablets.
         */
        SECTIONS_INVALIDATED,
        /**
         * Sent with null when the manager resets sections.
         */
        SECTIONS_RESET,
        FLIPBOARD_ACCOUNT_UPDATED,
        FLIPBOARD_ACCOUNT_LOGGED_IN
    }

    /**
     * Once sections are loaded this only re-sends the list. Otherwise the flag check under
     * drawerItems lets just one caller start a loader thread, which clears the flag after the
     * sections arrive. Results reach callers through listeners, not a return value.
     */
    public final void loadContentGuide() {
        if (sectionsLoaded) {
            listeners.notifyObservers(ContentDrawerEvent.TOPLEVEL_INVALIDATED, drawerItems);
        } else {
            synchronized (drawerItems) {
                if (contentGuideLoading) {
                    return;
                }
                contentGuideLoading = true;
            }
            new Thread() {
                @Override
                public void run() {
                    // The same login state decides whether the notifications folder is added here
                    // and how many leading items the guide callback keeps.
                    final boolean loggedIn = FlipboardManager.getInstance().getCurrentUser().hasValidUid();

                    if (FlipboardManager.getInstance().isTablet()) {
                        ConfigFolder profile = new ConfigFolder();
                        profile.groupid = "_favorites_";
                        profile.title = context.getString(R.string.profile);
                        profile.icon = "content_guide_flipboard";
                        // Fixed indices put the profile folder right after the header and
                        // notifications after it, so a logged-in tablet list reads header,
                        // profile, notifications before the guide arrives.
                        drawerItems.add(1, profile);

                        if (loggedIn) {
                            ConfigFolder notifications = new ConfigFolder();
                            notifications.groupid = "_favorites_";
                            notifications.title = context.getString(R.string.content_guide_notifications_section_display_name);
                            notifications.icon = "content_guide_notifications";
                            drawerItems.add(2, notifications);
                        }
                    }

                    if (!sectionsLoaded) {
                        FlipboardManager.getInstance().loadWatchedFile(
                                "contentGuide.json",
                                new ContentGuideLoadCallback(ContentDrawerHandler.this, loggedIn));
                    }

                    // block this background thread until the content guide is loaded
                    synchronized (drawerItems) {
                        // The flag is re-checked after every wake-up. The callback sets it and
                        // calls notify while holding drawerItems, so the notify cannot fall
                        // between this check and the wait. A single notify is enough because
                        // contentGuideLoading keeps this the only waiting loader. An interrupt is
                        // printed and the thread waits again.
                        while (!sectionsLoaded) {
                            try {
                                drawerItems.wait();
                            } catch (InterruptedException e) {
                                // TODO add error handling code here
                                e.printStackTrace();
                            }
                        }

                        // sections are loaded, notify immediately
                        listeners.notifyObservers(ContentDrawerEvent.TOPLEVEL_INVALIDATED, drawerItems);
                        contentGuideLoading = false;
                    }
                }
            }.start();
        }
    }

    /**
     * Rewrites the list in place and returns the same list. A section whose brick is two per row
     * gets a DualBrick that takes the next section's two-per-row brick as its child. Three-per-row
     * bricks become a TripleBrick filled from up to two following such sections. Absorbed sections
     * are skipped by advancing i and removed only after the loop, so indices stay valid during the
     * scan. Folders are processed recursively on their children.
     */
    public static <T extends ContentDrawerListItem> List<T> groupBricks(List<T> items) {
        String lastSubhead = null;
        List<T> bricksToBeRemoved = new ArrayList<T>();
        for (int i = 0; i < items.size(); i++) {

            T section = items.get(i);
            T next = i + 1 < items.size() ? items.get(i + 1) : null;

            // item type 4 is a section
            if (section != null && section.getItemType() == 4) {
                ConfigSection sectionItem = (ConfigSection) section;
                if (sectionItem.brick != null) {
                    if (sectionItem.brick.perRow == 2) {
                        DualBrick dualbrick = new DualBrick();

                        dualbrick.setBrick(sectionItem.brick);

                        if (next != null && next.getItemType() == 4) {
                            ConfigSection nextItem = (ConfigSection) next;
                            if (nextItem.brick != null) {
                                if (nextItem.brick.perRow == 2) {
                                    dualbrick.childBrick = nextItem.brick;
                                    dualbrick.childBrick.section = nextItem;
                                    bricksToBeRemoved.add(next);
                                    // Skips the absorbed section, so it is neither wrapped itself
                                    // nor compared for subheads.
                                    i++;
                                }
                            }
                        }
                        sectionItem.brick = dualbrick;
                    }
                    else if (sectionItem.brick.perRow == 3) {
                        TripleBrick tripleBrick = new TripleBrick();
                        tripleBrick.setBrick(sectionItem.brick);

                        if (next != null && next.getItemType() == 4) {
                            ConfigSection nextItem = (ConfigSection) next;
                            if (nextItem.brick != null) {
                                if (nextItem.brick.perRow == 3) {
                                    tripleBrick.secondColumn = nextItem.brick;
                                    tripleBrick.secondColumn.section = nextItem;
                                    bricksToBeRemoved.add(next);
                                    i++;
                                }
                            }
                        }

                        // Read after any advance of i, so this is the item after the second
                        // column. If no second column was taken, i is unchanged and this is the
                        // same next item that already failed, so a third column only follows a
                        // second. Example: four three-per-row sections give one TripleBrick of the
                        // first three and a new TripleBrick for the fourth.
                        T thirdItem = i + 1 < items.size() ? items.get(i + 1) : null;

                        if (thirdItem != null && thirdItem.getItemType() == 4) {
                            ConfigSection nextItem = (ConfigSection) thirdItem;
                            if (nextItem.brick != null) {
                                if (nextItem.brick.perRow == 3) {
                                    tripleBrick.thirdColumn = nextItem.brick;
                                    tripleBrick.thirdColumn.section = nextItem;
                                    bricksToBeRemoved.add(thirdItem);
                                    i++;
                                }
                            }
                        }
                        sectionItem.brick = tripleBrick;

                    }
                }
                // A subhead equal to the previous visited section's is cleared, so a run of
                // sections under one subhead shows it once; folders in between do not reset
                // lastSubhead.
                if (lastSubhead != null && lastSubhead.equals(sectionItem.subhead)) {
                    sectionItem.subhead = null;
                } else {
                    lastSubhead = sectionItem.subhead;
                }
            }

            // item type 3 is a folder
            if (section.getItemType() == 3 && section.getChildren() != null) {
                // The return value is ignored because the children list is changed in place, with
                // its own separate subhead tracking.
                groupBricks(section.getChildren());
            }
        }

        // Absorbed sections are matched by equals and dropped here, after the scan.
        items.removeAll(bricksToBeRemoved);

        return items;
    }
}
