/*
 * Receives the watched content guide file for a ContentDrawerHandler and merges its sections into
 * the handler's drawer list. onData parses the JSON and reorders and filters the top-level
 * folders. Then, under the drawerItems lock, it trims the list to its leading fixed items, inserts
 * a "Discover More" header and the sections, and groups bricks. It sets sectionsLoaded and wakes
 * the waiting loader thread before notifying listeners. Load errors and failures both reach
 * listeners as FAIL_FETCH_SECTIONS with the message.
 */
package flipboard.service;

import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.GuideSwitch;
import flipboard.util.FlipLog;

import java.util.List;

final class ContentGuideLoadCallback implements WatchedFile.Listener {
    final ContentDrawerHandler handler;
    /**
     * Login state captured when the load started; it sets how many leading drawer items survive
     * the rebuild.
     */
    final boolean hasValidUid;

    ContentGuideLoadCallback(ContentDrawerHandler handler, boolean hasValidUid) {
        this.handler = handler;
        this.hasValidUid = hasValidUid;
    }

    @Override
    public void onData(String name, byte[] data, boolean updated) {
        ConfigContentGuide guide = JsonHelper.fromJsonBytes(data, ConfigContentGuide.class);
        if (guide != null && guide.sections != null) {
            // Cleared first so loaders see the list as not ready while it is rebuilt; a guide that
            // doesn't parse leaves the old list ready.
            handler.sectionsLoaded = false;
            List<ConfigFolder> sections = guide.sections;

            ConfigFolder masterSection = null;
            FlipboardManager.getInstance().setEditions(guide.editions);
            for (int i = 0; i < sections.size(); i++) {
                ConfigFolder section = sections.get(i);
                // The "new" folder moves to the front, with a GuideSwitch added to its children,
                // when there is more than one edition. After the move, slot i holds the item
                // formerly at i-1, which was already visited, so no folder is skipped.
                if (section.isGroup("new") && guide.editions.size() > 1) {
                    sections.remove(i);
                    GuideSwitch guideSwitch = new GuideSwitch();
                    section.getChildren().add(guideSwitch);
                    sections.add(0, section);
                } else if (section.isGroup("simplifiedui")) {
                    // Removing a folder steps i back so the item that slides into this slot is
                    // still visited.
                    sections.remove(i--);
                } else if (section.isGroup("exploreSpotlight")) {
                    sections.remove(i);
                    // Only the last spotlight folder found is kept; its sections become a carousel
                    // card at the start of the first remaining folder's children.
                    masterSection = section;
                    i--;
                }
            }

            if (masterSection != null) {
                ConfigFolder firstSection = sections.get(0);
                CarouselCard carousel = new CarouselCard();
                carousel.sections = masterSection.sections;
                firstSection.children.add(0, carousel);
            }

            synchronized (handler.drawerItems) {
                // The count is clamped to the list size, so only items already present are kept.
                // Example: a logged-in tablet list of header, profile and notifications gives 3,
                // and a phone list holding only the header gives 1. Anything past the count, such
                // as sections from an earlier load, is removed from the end backwards.
                int additionalItemsCount = hasValidUid ? 4 : 3; // 3 additional items, add 4 if user is logged in

                if (handler.drawerItems.size() < additionalItemsCount) {
                    additionalItemsCount = handler.drawerItems.size();
                }

                // cases where we need to remove items
                if (handler.drawerItems.size() > additionalItemsCount) {
                    for (int i = handler.drawerItems.size() - 1; i >= additionalItemsCount; i--) {
                        handler.drawerItems.remove(i);
                    }
                }

                int discoverMoreHeaderIndex = Math.min(handler.drawerItems.size(), additionalItemsCount);

                String discoverMoreTitle = handler.context.getResources().getString(R.string.content_guide_discover_more_master_section_title);

                // If a kept item already has the Discover More title, the header and sections are
                // inserted at its position instead of after the kept items.
                for (int i = 0; i < discoverMoreHeaderIndex; i++) {
                    ContentDrawerListItem drawerItem = handler.drawerItems.get(i);

                    if (discoverMoreTitle.equalsIgnoreCase(drawerItem.getTitle())) {
                        discoverMoreHeaderIndex = i;
                    }
                }

                // add the "Discover More" header
                handler.drawerItems.add(discoverMoreHeaderIndex, new ContentDrawerListItemHeader(discoverMoreTitle, null));

                handler.drawerItems.addAll(discoverMoreHeaderIndex + 1, sections);

                ContentDrawerHandler.groupBricks(handler.drawerItems);

                // The flag is set and notify called under the lock the loader thread waits on, so
                // that thread resumes only after the list is complete.
                handler.sectionsLoaded = true;
                handler.drawerItems.notify();
                ContentDrawerHandler.ContentDrawerEvent event = FlipboardManager.getInstance().isTablet() ? ContentDrawerHandler.ContentDrawerEvent.SECTIONS_INVALIDATED : ContentDrawerHandler.ContentDrawerEvent.TOPLEVEL_INVALIDATED;
                handler.listeners.notifyObservers(event, handler.drawerItems);
            }
        } else {
            // A guide that does not parse, or has no sections, leaves the list and sectionsLoaded
            // as they were, so a waiting loader thread keeps waiting.
            FlipLog.MAIN.error("Failed to load valid content guide, it or its sections is null");
        }
    }

    @Override
    public void onLoadError(String message) {
        ContentDrawerHandler.log.warn("fail loading sections.json: %s", message);
        handler.listeners.notifyObservers(ContentDrawerHandler.ContentDrawerEvent.FAIL_FETCH_SECTIONS, message);
    }

    @Override
    public void onFailure(String error) {
        ContentDrawerHandler.log.warn("fail loading sections.json, maintenance: %s", error);
        handler.listeners.notifyObservers(ContentDrawerHandler.ContentDrawerEvent.FAIL_FETCH_SECTIONS, error);
    }
}
