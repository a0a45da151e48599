/*
 * Models one readable feed and the state around fetching it. The table-of-contents entry fixes its
 * identity, Meta holds what the server sends beside the items, and the items, TOC item, sidebar
 * groups and contributors fill in as fetches arrive. Progress goes out three ways: UpdateMessage
 * values through the notifier to registered observers, FetchEvent stages on the per-section
 * fetchEvents bus, and SectionEvent on the static eventBus that all sections share. Items and
 * sidebar groups are mirrored to SectionCache, so loadItems and loadSidebarGroups fall back to the
 * cache when memory is empty. Identity checks compare remote ids, so two instances of one feed
 * count as the same.
 */
package flipboard.service;

import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.Image;
import flipboard.model.TocSection;
import flipboard.toolbox.Observables;
import flipboard.toolbox.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * One feed the user can read: its table-of-contents entry (remote id, title, service ...), the
 * meta the server sends with its items and the refresh state, with the observers and event buses
 * that FeedUpdater reports a fetch through.
 */
public class Section {

    /**
     * isCoverStories, isTopic, isMagazine and isBoard compare these with the entry's remote id or
     * feed type by exact string equality.
     */
    public static final String coverStoriesRemoteId = "auth/flipboard/coverstories";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String boardFeedType = "board";
    public static final String magazineFeedType = "magazine";

    /** What observers of a section are told. */
    public enum UpdateMessage {
        /**
         * Within this class only IN_PROGRESS (with a Boolean, from setInProgress) and NEW_TOC_ITEM
         * (with the FeedItem, from setTocItem) are sent. The rest come in through the public
         * notifyObservers.
         */
        IN_PROGRESS, END_UPDATE, EXCEPTION, RELOGIN, ACCEPT_INVITE, NEW_TOC_ITEM;

        /** True for the messages that close an update. */
        public boolean isEndMessage() {
            // ACCEPT_INVITE, IN_PROGRESS and NEW_TOC_ITEM are not end messages, so an observer
            // waiting for the end of an update keeps waiting past them.
            return this == END_UPDATE || this == EXCEPTION || this == RELOGIN;
        }
    }

    /** The stages of one fetch of this section's items. */
    public abstract static class FetchEvent {
        /**
         * Final and set by each stage's constructor, so an event reports exactly the flag its
         * poster passed.
         */
        public final boolean loadMore;

        FetchEvent(boolean loadMore) {
            this.loadMore = loadMore;
        }

        public static class FetchCleared extends FetchEvent {
            public FetchCleared(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class FetchStarted extends FetchEvent {
            public FetchStarted(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class FetchEnded extends FetchEvent {
            public FetchEnded(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class FetchFailed extends FetchEvent {
            public final Throwable error;

            public FetchFailed(boolean loadMore, Throwable error) {
                super(loadMore);
                this.error = error;
            }
        }

        /** One item of the fetch arrived (it is not yet in the section's items). */
        public static class ItemFetched extends FetchEvent {
            public final FeedItem item;

            public ItemFetched(boolean loadMore, FeedItem item) {
                super(loadMore);
                this.item = item;
            }
        }
    }

    /** Messages the server sends inside a section's stream. */
    public abstract static class SectionMessage {
        public static class InviteReceived extends SectionMessage {
            public final Object invite;

            public InviteReceived(Object invite) {
                this.invite = invite;
            }
        }
    }

    /** Events that can be posted and observed from any thread. */
    public static class EventBus<T> {
        /**
         * toSerialized lets several threads call onNext at once; a bare PublishSubject expects its
         * calls one at a time.
         */
        private final SerializedSubject<T, T> subject = PublishSubject.<T>create().toSerialized();

        public void post(T event) {
            // Reaches only the subscribers present at this moment, because a PublishSubject
            // replays nothing to later ones.
            subject.onNext(event);
        }

        public Observable<T> observe() {
            // Events that a slow subscriber has not yet requested are buffered instead of failing
            // with a backpressure error.
            return subject.onBackpressureBuffer();
        }
    }

    /** Section-wide meta the server sends with the items (FeedSection). */
    public static class Meta {
        /**
         * A plain holder filled from the server's section meta. Every field starts as null, false
         * or zero until its setter runs.
         */
        private String noItemsText;
        private Image mastheadLogoLight;
        private Image mastheadLogoDark;
        private boolean numbered;
        private Image topicImage;
        private boolean magazineContributorsCanInviteOthers;
        private String contentService;
        private String partnerId;
        private String ecommerceCheckoutURL;
        private String campaignTarget;
        private String authorDisplayName;
        private String authorUsername;
        private String magazineTarget;
        private String magazineVisibility;
        private FeedSectionLink profileSectionLink;
        private String rootTopic;

        public String getNoItemsText() { return noItemsText; }
        public void setNoItemsText(String value) { noItemsText = value; }
        public Image getMastheadLogoLight() { return mastheadLogoLight; }
        public void setMastheadLogoLight(Image value) { mastheadLogoLight = value; }
        public Image getMastheadLogoDark() { return mastheadLogoDark; }
        public void setMastheadLogoDark(Image value) { mastheadLogoDark = value; }
        public boolean isNumbered() { return numbered; }
        public void setNumbered(boolean value) { numbered = value; }
        public Image getTopicImage() { return topicImage; }
        public void setTopicImage(Image value) { topicImage = value; }
        public boolean getMagazineContributorsCanInviteOthers() { return magazineContributorsCanInviteOthers; }
        public void setMagazineContributorsCanInviteOthers(boolean value) { magazineContributorsCanInviteOthers = value; }
        public String getContentService() { return contentService; }
        public void setContentService(String value) { contentService = value; }
        public String getPartnerId() { return partnerId; }
        public void setPartnerId(String value) { partnerId = value; }
        public String getEcommerceCheckoutURL() { return ecommerceCheckoutURL; }
        public void setEcommerceCheckoutURL(String value) { ecommerceCheckoutURL = value; }
        public String getCampaignTarget() { return campaignTarget; }
        public void setCampaignTarget(String value) { campaignTarget = value; }
        public String getAuthorDisplayName() { return authorDisplayName; }
        public void setAuthorDisplayName(String value) { authorDisplayName = value; }
        public String getAuthorUsername() { return authorUsername; }
        public void setAuthorUsername(String value) { authorUsername = value; }
        public String getMagazineTarget() { return magazineTarget; }
        public void setMagazineTarget(String value) { magazineTarget = value; }
        public String getMagazineVisibility() { return magazineVisibility; }
        public void setMagazineVisibility(String value) { magazineVisibility = value; }
        public FeedSectionLink getProfileSectionLink() { return profileSectionLink; }
        public void setProfileSectionLink(FeedSectionLink value) { profileSectionLink = value; }
        /** The remote id of the board's root topic. */
        public String getRootTopic() { return rootTopic; }
        public void setRootTopic(String value) { rootTopic = value; }
        /** When the follow discovery page was last put into this section's pages (ms). */
        public long lastShownFollowDiscoveryTimeMillis;
    }

    /**
     * Fixes the section's identity: the identity and kind checks below read the remote id, feed
     * type, service, owner id and privacy from it.
     */
    public final TocSection tocSection;
    /**
     * The public constructors pass a fresh Meta, and the stored-section constructor passes the
     * saved one.
     */
    private final Meta meta;
    /** The items of the last fetch (with the pages loaded after it), in the server's order. */
    public List<FeedItem> items = new ArrayList<>();
    /** A magazine's contributors, once they were fetched; null before. */
    public List<Commentary> contributors;
    /** The item the section's tile and cover show; null when it has none. */
    public FeedItem tocItem;

    /** Row id in the sections table; -1 while not stored. */
    public int dbId = -1;
    /**
     * resetForRelogin sets this flag, and reset clears it together with itemBased, hidden and
     * fetchedOnce.
     */
    public boolean ended;
    public boolean itemBased;
    public boolean hidden;
    public boolean fetchedOnce;
    /**
     * invalidate sets this to zero to mark the items stale while keeping them.
     */
    public long fetchTime;
    /**
     * Wall-clock milliseconds of the last touch call.
     */
    public long lastTouched;
    /**
     * hasStyle matches this exactly, and a null style matches no name.
     */
    public String style;
    /**
     * Set when the section was opened from an ad: the ad's id and type and the remote id of the
     * section the ad was in, reported with usage.
     */
    public int sortOrder;
    public String subtitle;
    public String description;
    /** Asks the next fetch for another remote id (a redirect), cleared when it ends. */
    public String overrideRemoteId;
    /**
     * setInProgress reads and flips this atomically, so only the caller that actually changes the
     * value sends IN_PROGRESS.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean();
    /**
     * Carries the FetchEvent stages of this section's fetches. Because the bus is serialized, the
     * stages can be posted from any thread.
     */
    public final EventBus<FetchEvent> fetchEvents = new EventBus<>();
    /**
     * A plain PublishSubject: subscribers get only the messages posted after they subscribe.
     */
    public final PublishSubject<SectionMessage> messageSubject = PublishSubject.create();
    /**
     * addObserver, removeObserver and notifyObservers all delegate to this notifier, which is
     * built with this section.
     */
    private final Observables.Notifier<Section, UpdateMessage, Object> notifier = new Observables.Notifier<>(this);

    public Section(TocSection tocSection) {
        // Starts with an empty Meta, which the server's meta fills in later.
        this(tocSection, new Meta());
    }

    /** A stored section with the meta saved with it. */
    Section(TocSection tocSection, Meta meta) {
        this.tocSection = tocSection;
        this.meta = meta;
    }

    public Section(String remoteId, String feedType, String title, String service, String imageURL, boolean isPrivate) {
        // The entry is built from the remote id first, then the other fields are copied in, so
        // every field the caller passes is set even when it is null.
        this(new TocSection(remoteId));
        tocSection.setFeedType(feedType);
        tocSection.setTitle(title);
        tocSection.setService(service);
        tocSection.setImageURL(imageURL);
        tocSection.set_private(isPrivate);
    }

    public Section(FirstRunSection firstRunSection, String title) {
        // The service is fixed to the app's own service name and the section is never private. The
        // title comes from the caller, not from the first-run entry.
        this(firstRunSection.remoteid, firstRunSection.feedType, title, "flipboard", firstRunSection.imageURL, false);
    }

    // ---- identity

    public String getRemoteId() {
        // A set override wins, so a fetch asks for the redirected id. Most identity checks below
        // still compare the entry's own id; only matches uses this method.
        return overrideRemoteId != null ? overrideRemoteId : tocSection.getRemoteid();
    }

    public String getTitle() {
        return tocSection.getTitle();
    }

    public String getDisplayTitle() {
        String title = tocSection.getTitle();
        // Falls back to the raw remote id, so a section without a title still shows text, for
        // example "auth/flipboard/coverstories".
        return title != null ? title : tocSection.getRemoteid();
    }

    public String getService() {
        return tocSection.getService();
    }

    public Meta getMeta() {
        return meta;
    }

    public String getAuthorDisplayName() {
        return meta.getAuthorDisplayName();
    }

    /** The settings of the section's service (services.json). */
    public ConfigService getConfigService() {
        // Looks up the service settings on every call; nothing is stored on the section.
        return FlipboardManager.getInstance().getConfigService(tocSection.getService());
    }

    public String getProminenceOverrideType() {
        return tocSection.getProminenceOverrideType();
    }

    public String getBoardId() {
        return tocSection.getBoardId();
    }

    /** The service whose content the section shows: the meta's, else the section's own. */
    public String getContentServiceName() {
        String contentService = meta.getContentService();
        // Example: a section whose meta names another content service reports that service. With
        // no meta value, the entry's own service is used.
        return contentService != null ? contentService : tocSection.getService();
    }

    /** True when the current user follows this section. */
    public boolean isFollowed() {
        // Followed means the current user's section list holds an entry with this entry's remote
        // id, not necessarily this instance.
        return FlipboardManager.getInstance().getCurrentUser().findSection(tocSection.getRemoteid()) != null;
    }

    public boolean isCoverStories() {
        return coverStoriesRemoteId.equals(tocSection.getRemoteid());
    }

    public boolean isTopic() {
        return FEED_TYPE_TOPIC.equals(tocSection.getFeedType());
    }

    public boolean isMagazine() {
        return magazineFeedType.equals(tocSection.getFeedType());
    }

    /** A person's profile section. */
    public boolean isProfile() {
        return FeedSectionLink.TYPE_PROFILE.equals(tocSection.getFeedType());
    }

    /** True when the user made this section (a magazine or board of theirs). */
    public boolean isOwnedBy(User user) {
        // A uid must be present on the user: a null uid never matches, even when the entry's owner
        // id is also null.
        return user != null && user.uid != null && user.uid.equals(tocSection.getUserid());
    }

    /** True when the link points at this section. */
    public boolean matchesSectionLink(FeedSectionLink link) {
        return link != null && link.remoteid != null && link.remoteid.equals(tocSection.getRemoteid());
    }

    public boolean sameAs(Section other) {
        // Compares the raw entry ids and ignores overrideRemoteId. A section without a remote id
        // matches nothing, not even itself.
        return other != null && tocSection.getRemoteid() != null && tocSection.getRemoteid().equals(other.tocSection.getRemoteid());
    }

    // ---- items

    public List<FeedItem> getItems() {
        return items;
    }

    /** The items of a fetch (FeedUpdater); they are kept in the item cache that loadItems reads. */
    public void setItems(List<FeedItem> newItems) {
        // A null list becomes an empty one, so items is never null after this call. The given list
        // itself is held, not copied, and is then written to the cache.
        items = newItems != null ? newItems : new ArrayList<FeedItem>();
        flipboard.io.SectionCache.INSTANCE.saveItems(this);
    }

    /** Observers are told NEW_TOC_ITEM with the new item. */
    public void setTocItem(FeedItem item) {
        tocItem = item;
        // Observers are told even when the new item is the same as the old one or is null.
        notifyObservers(UpdateMessage.NEW_TOC_ITEM, item);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    /** The item with that id, or null. */
    public FeedItem findItem(String id) {
        // A linear scan in server order; if ids repeat, the first match wins.
        if (id == null) {
            return null;
        }
        for (FeedItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    // ---- refresh

    public void setInProgress(boolean value) {
        // getAndSet returns the old value, so only a real change does anything; setting the same
        // value twice sends nothing.
        if (inProgress.getAndSet(value) != value) {
            if (value) {
                // Starting a fetch raises the loading flag and stamps updatedTime with
                // elapsedRealtime, which does not jump when the wall clock is changed. Ending a
                // fetch leaves both untouched.
                loading.set(true);
                updatedTime = android.os.SystemClock.elapsedRealtime();
            }
            notifyObservers(UpdateMessage.IN_PROGRESS, value);
        }
    }

    public boolean isRefreshing() {
        return inProgress.get();
    }

    public void touch() {
        lastTouched = System.currentTimeMillis();
    }

    /** Stores the section (its entry and meta) in the users database when the user follows it. */
    public void save() {
        User user = FlipboardManager.getInstance().getCurrentUser();
        // An identity comparison: the user's list must hold this very instance, so a second
        // instance of a followed section is not saved.
        if (user != null && user.findSection(tocSection.getRemoteid()) == this) {
            user.saveSection(this);
        }
    }

    // ---- observers

    public void addObserver(Observer<Section, UpdateMessage, Object> observer) {
        notifier.addObserver(observer);
    }

    public void removeObserver(Observer<Section, UpdateMessage, Object> observer) {
        notifier.removeObserver(observer);
    }

    public void notifyObservers(UpdateMessage message, Object value) {
        notifier.notifyObservers(message, value);
    }

    // ---- the item shown on the section's TOC tile

    /**
     * Offers a fetched item as the section's TOC item. An item with an image is taken and ends
     * the picking (true); an item without one only stands in while the section has no TOC item,
     * and picking goes on (false).
     */
    public boolean pickTocItem(flipboard.model.FeedItem item) {
        // Example: offered imageless item A and then item B with an image. A is set while no TOC
        // item exists and false is returned, then B replaces it and true stops the loop in
        // pickNewTocItem.
        if (item.hasImage()) {
            setTocItem(item);
            return true;
        }
        // An imageless item never replaces an existing TOC item, even an imageless one set
        // earlier.
        if (tocItem == null) {
            setTocItem(item);
        }
        return false;
    }

    /**
     * True when other is the same section (the same remote id), even if it is another instance.
     */
    public boolean matches(Section other) {
        // Unlike sameAs, this uses getRemoteId, so an active redirect override counts on both
        // sides.
        return other != null && getRemoteId() != null && getRemoteId().equals(other.getRemoteId());
    }

    /** True when remoteId is this section's remote id. */
    public boolean matchesRemoteId(String remoteId) {
        // Compares with the entry's own id; overrideRemoteId is ignored.
        return remoteId != null && remoteId.equals(tocSection.getRemoteid());
    }

    /** The metric URLs (follow, unfollow ...) of the ad this section was opened from; null otherwise. */
    public flipboard.model.AdMetricValues adMetrics;

    // ---- the TOC item picked again after an update (the library service)

    /** Offers the section's items, in order, as its TOC item until one with an image is taken. */
    public void pickNewTocItem() {
        // If no item has an image, the first imageless item is taken only when no TOC item was set
        // before. With no items, nothing changes.
        for (flipboard.model.FeedItem item : items) {
            if (pickTocItem(item)) {
                return;
            }
        }
    }

    // ---- k-act2: layout density overrides (TocSection.prominenceOverrideType values)
    /** Layout picks the density by itself. */
    public static final String smartDensity = "smart";
    /** More, smaller items per page. */
    public static final String highDensity = "high";
    /** Fewer, larger items per page. */
    public static final String lowDensity = "low";

    /** Keeps the items but marks them stale, so the section is fetched again when next shown. */
    public void invalidate() {
        // Only the fetch time is reset; the items, TOC item and cache stay, so the old items are
        // still shown until the next fetch.
        fetchTime = 0;
    }

    /**
     * Removes a contributor from this magazine (the magazine target of its meta) on the server, and
     * from the contributors known here.
     */
    public void removeContributor(String magazineTarget, Commentary contributor, FlapService.ResultCallback<java.util.Map<String, Object>> callback) {
        // The contributor leaves the local list before the request is sent, whatever the server
        // answers. Removal matches by equals, and a list not yet fetched (null) is skipped.
        if (contributors != null) {
            contributors.remove(contributor);
        }
        // The request names the contributor by its userid, and the callback receives the server's
        // answer.
        FlipboardManager.getInstance().flapClientCore.removeContributor(magazineTarget, contributor.userid, callback);
    }

    /** A new section for a section entry of the content guide or of a service's section list. */
    public static Section fromListItem(flipboard.model.ContentDrawerListItem item) {
        // The cast requires a section entry; any other list item type throws ClassCastException.
        flipboard.model.ContentDrawerListItemSection entry = (flipboard.model.ContentDrawerListItemSection) item;
        // Only a ConfigSection carries a feed type here; other section entries leave it null.
        String feedType = entry instanceof flipboard.model.ConfigSection ? ((flipboard.model.ConfigSection) entry).feedType : null;
        // String.valueOf stores the entry's remote id as text whatever its type.
        return new Section(String.valueOf(entry.remoteid), feedType, entry.getTitle(), entry.service, entry.imageURL, false);
    }


    // ---- feed updates: client-made sections, relogin, sidebar, favorites

    /** Made on the client from one item, not a feed of the server: never updated from the server. */
    public boolean isFromSingleItem;

    /** Set on the sections of the user's favorites list, which owns them. */
    public boolean locked;

    /** The groups (page boxes, metrics ...) the server sent beside the items, by groupId. */
    public final List<flipboard.model.SidebarGroup> sidebarGroups = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * The service needs the user to log in again: the items shown so far (and their cache) are
     * dropped and the fetch counts as ended.
     */
    public void resetForRelogin() {
        // A fresh list is assigned rather than clearing the old one, so a list handed out earlier
        // by getItems keeps its contents.
        items = new ArrayList<>();
        tocItem = null;
        ended = true;
        // Clearing the cache keeps loadItems from reading the dropped items back.
        flipboard.io.SectionCache.INSTANCE.clearItems(this);
    }

    /**
     * Takes the groups of a sidebar item of the feed: each replaces the group with the same
     * groupId or is added; the groups are then written to the sidebar cache.
     */
    public void handleSidebarItem(FeedItem item) {
        List<flipboard.model.SidebarGroup> groups = item.getGroups();
        // An item without groups changes nothing and writes no cache.
        if (groups == null) {
            return;
        }
        for (flipboard.model.SidebarGroup group : groups) {
            flipboard.model.SidebarGroup old = null;
            // A group with a null groupId never matches, so each such group is added as a new
            // entry.
            for (flipboard.model.SidebarGroup existing : sidebarGroups) {
                if (existing.groupId != null && existing.groupId.equals(group.groupId)) {
                    old = existing;
                    break;
                }
            }
            if (old != null) {
                // The replacement keeps the old group's position. The copy-on-write list lets
                // readers iterate while this writes.
                sidebarGroups.set(sidebarGroups.indexOf(old), group);
            } else {
                sidebarGroups.add(group);
            }
        }
        // The cache is written once, after all groups are merged, not once per group.
        flipboard.io.SectionCache.INSTANCE.saveSidebar(this);
    }

    /** The sidebar groups: those of the last fetch, else the cached ones. */
    public Observable<List<flipboard.model.SidebarGroup>> loadSidebarGroups() {
        if (!sidebarGroups.isEmpty()) {
            // A copy, so the caller can keep it while later merges change sidebarGroups.
            return Observable.<List<flipboard.model.SidebarGroup>>just(new ArrayList<>(sidebarGroups));
        }
        // Cached groups are not put back into sidebarGroups, unlike loadItems, which keeps the
        // cached items.
        return flipboard.io.SectionCache.INSTANCE.observeSidebar(this);
    }

    // ---- cached items

    /** The items: those in memory, else the cached ones (which are then kept). */
    public Observable<List<FeedItem>> loadItems() {
        if (!items.isEmpty()) {
            // A snapshot copy of the in-memory items, unaffected by later setItems calls.
            return Observable.<List<FeedItem>>just(new ArrayList<>(items));
        }
        return flipboard.io.SectionCache.INSTANCE.observeItems(this).doOnNext(new rx.functions.Action1<List<FeedItem>>() {
            @Override
            public void call(List<FeedItem> loaded) {
                // Checked again when the cache answers, so items that a fetch set in the meantime
                // are not overwritten by the older cached ones.
                if (items.isEmpty() && loaded != null) {
                    // setItems writes the same items back to the cache.
                    setItems(loaded);
                }
            }
        });
    }

    /** Reads the cached items when none are in memory; blocks until they are read. */
    public void ensureItemsLoaded() {
        if (items.isEmpty()) {
            // Blocks the calling thread until the cache emits or completes; the value itself is
            // not used, because doOnNext already stored it.
            loadItems().toBlocking().firstOrDefault(null);
        }
    }

    /** Forgets the items and the fetch state, so the section is fetched again from the start. */
    public void reset() {
        // Unlike resetForRelogin, the cache is left alone, so loadItems can still restore the
        // cached items afterwards. fetchTime and the meta are kept too.
        items = new ArrayList<>();
        tocItem = null;
        ended = false;
        itemBased = false;
        hidden = false;
        fetchedOnce = false;
        // The sidebar is cleared in memory only, so loadSidebarGroups then falls back to the
        // cached groups.
        sidebarGroups.clear();
    }

    // ---- sections of content guide entries

    /** A new section for a content guide entry (as fromListItem). */
    public static Section fromConfigSection(flipboard.model.ConfigSection entry) {
        // A ConfigSection passes fromListItem's cast and is the one case whose feed type it
        // copies.
        return fromListItem(entry);
    }

    /** The remote id of the current user's likes (the profile page's likes tab). */
    public static final String likesRemoteId = "auth/flipboard/curator%2Flikes";

    /**
     * Whether a board's suggested topics marked "preselect" start selected when the board is
     * customized; it goes false once loading the suggestions failed.
     */
    public boolean eligible = true;

    /** What happens to a section that screens showing it hear about, whichever section it is. */
    public abstract static class SectionEvent {
        /**
         * One bus carries the events of every section, so each event names the section it
         * concerns.
         */
        public final Section section;

        SectionEvent(Section section) {
            this.section = section;
        }

        /** The magazine's contributors were fetched; they are in the section's contributors. */
        public static class ContributorsLoaded extends SectionEvent {
            public ContributorsLoaded(Section section) {
                super(section);
            }
        }
    }

    /** The events of all sections (SectionEvent). */
    public static final EventBus<SectionEvent> eventBus = new EventBus<>();

    public static EventBus<SectionEvent> getEventBus() {
        return eventBus;
    }

    /** Keeps a magazine's fetched contributors on the section and announces them (ContributorsLoaded). */
    public static class ContributorsSubscriber extends flipboard.toolbox.rx.EmptyObserver<flipboard.model.flapresponse.ContributorsResponse> {
        private final Section section;

        public ContributorsSubscriber(Section section) {
            this.section = section;
        }

        @Override
        public void onNext(flipboard.model.flapresponse.ContributorsResponse response) {
            // The list is replaced rather than merged, so the last response wins. The event is
            // posted after the field is set, so listeners read the new contributors.
            section.contributors = response.getContributors();
            eventBus.post(new SectionEvent.ContributorsLoaded(section));
        }
    }


    // ---- kinds of section, as the section screens ask

    /** True when the server styled the section that way ("sharedWithYou", "privateProfile" ...). */
    public boolean hasStyle(String name) {
        // Compares with the literal name; a null name or a null style never matches.
        return name != null && name.equals(style);
    }

    /** A Flipboard user's profile. */
    public boolean isFlipboardProfile() {
        // Needs both the profile feed type and the app's own service name on the entry.
        return isProfile() && "flipboard".equals(tocSection.getService());
    }

    public boolean isPublicMagazine() {
        // A private magazine never counts as public here, whoever asks; isVisibleTo handles owner
        // access.
        return isMagazine() && !tocSection.get_private();
    }

    public boolean isBoard() {
        return boardFeedType.equals(tocSection.getFeedType());
    }

    /** A magazine the current user made. */
    public boolean isOwnMagazine() {
        // Ownership goes through isOwnedBy, so a null current user, or one with a null uid, gives
        // false.
        return isMagazine() && isOwnedBy(FlipboardManager.getInstance().getCurrentUser());
    }

    /**
     * Set when a fetch of the section starts, with the time it started (elapsedRealtime); the first
     * page shown after it takes the flag back and reports the load time.
     */
    public final AtomicBoolean loading = new AtomicBoolean();
    /**
     * The elapsedRealtime in milliseconds at which the last fetch started; setInProgress(false)
     * leaves it unchanged.
     */
    public long updatedTime;

    /** A private section is only visible to the user who made it. */
    public boolean isVisibleTo(User user) {
        // A public section is visible to anyone, even a null user. A private one is visible only
        // when the user's uid equals the entry's owner id.
        return !tocSection.get_private() || isOwnedBy(user);
    }

    /** True when the section belongs to the user with that id (a profile, or a magazine of theirs). */
    public boolean matchesUserId(String userId) {
        return userId != null && userId.equals(tocSection.getUserid());
    }

    /** True when the current user muted the item's source domain. */
    public static boolean isMuted(FeedItem item) {
        User user = FlipboardManager.getInstance().getCurrentUser();
        // The muted list is searched by exact domain only when the item has a source domain and
        // the user has state data.
        return item.getSourceDomain() != null && user.hasUserState() && user.state.state.data != null && user.state.state.data.mutedSourceDomains.contains(item.getSourceDomain());
    }

    /** The section of the account's profile, as the account's user info describes it. */
    public Section(Account account) {
        // profileTocSection runs before any field is set, so an account without a profile section
        // throws IllegalStateException and no section is created.
        this(profileTocSection(account));
    }

    private static TocSection profileTocSection(Account account) {
        flipboard.model.FeedSection profile = account.getUserService().getProfileSection();
        if (profile == null) {
            throw new IllegalStateException("No profile section in the user info of " + account.getServiceKey());
        }
        // The service comes from the account's user service, not from the profile section itself.
        TocSection toc = new TocSection(profile.remoteid);
        toc.setFeedType(profile.feedType);
        toc.setTitle(profile.title);
        toc.setService(account.getUserService().getService());
        toc.setImageURL(profile.getImage());
        toc.setDescription(profile.description);
        toc.setUserid(profile.userid);
        toc.set_private(profile._private);
        return toc;
    }

    /**
     * The section's cover item: the fetched item of type sectionCover (a magazine's or profile's
     * own entry, with its description and metrics), or null when the items have none.
     */
    public FeedItem getCoverItem() {
        // The first cover item in server order is returned; any later ones are ignored.
        for (FeedItem item : items) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Whether the section's guide is the sidebar header guide: one of its sidebar groups has
     * items for the guide (a "sidebar" render hint).
     */
    public boolean usesHeaderGuide() {
        for (flipboard.model.SidebarGroup group : sidebarGroups) {
            // Groups with no items are skipped even when they carry the sidebar hint. Any one
            // matching hint in any group is enough.
            if (group.items != null && !group.items.isEmpty() && group.renderHints != null) {
                for (flipboard.model.SidebarGroup.RenderHints hints : group.renderHints) {
                    if ("sidebar".equals(hints.type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- follow discovery and the profile cover (lead)

    /** Recommendations the follow discovery page shows for this section; nothing in this build fills it yet. */
    public List<flipboard.model.flapresponse.ContentGuideItem> contentGuide = new ArrayList<>();

    /** A sidebar group's pagebox hints (null when it has none). */
    public static final kotlin.jvm.functions.Function1<flipboard.model.SidebarGroup, flipboard.model.SidebarGroup.RenderHints> RenderHintsSelector =
            new kotlin.jvm.functions.Function1<flipboard.model.SidebarGroup, flipboard.model.SidebarGroup.RenderHints>() {
                @Override
                public flipboard.model.SidebarGroup.RenderHints invoke(flipboard.model.SidebarGroup group) {
                    // hidesActionBar calls this for each sidebar group; a null result is treated
                    // by ProfileHintFilter as no match.
                    return group.getPageboxHints();
                }
            };

    /** Keeps the complete-profile pagebox hints of the section's own profile. */
    public static class ProfileHintFilter implements kotlin.jvm.functions.Function1<flipboard.model.SidebarGroup.RenderHints, Boolean> {
        private final Section section;

        public ProfileHintFilter(Section section) {
            this.section = section;
        }

        @Override
        public Boolean invoke(flipboard.model.SidebarGroup.RenderHints hints) {
            // A null hint, another hint type, or a section that is not that kind of profile each
            // give false.
            return hints != null && flipboard.model.SidebarGroup.RenderHints.PAGEBOX_COMPLETE_PROFILE.equals(hints.type) && section.isFlipboardProfile();
        }
    }


    /** The item with that id among the items and their sub-items (album pages), or null. */
    public FeedItem findItemIncludingSubItems(String id) {
        FeedItem found = findItem(id);
        // A direct hit or a null id ends the search. Otherwise each item's sub-items are scanned,
        // one level deep only.
        if (found != null || id == null) {
            return found;
        }
        for (FeedItem item : items) {
            if (item.getItems() != null) {
                for (FeedItem subItem : item.getItems()) {
                    if (id.equals(subItem.getId())) {
                        return subItem;
                    }
                }
            }
        }
        return null;
    }


    /**
     * A section made on the client around one item (to show it in a detail view): it holds just
     * that item and is never fetched from the server.
     */
    public Section(FeedItem item) {
        // The item's id becomes the remote id. There is no feed type or image, and the section is
        // public.
        this(item.getId(), null, item.getTitle(), item.getService(), null, false);
        isFromSingleItem = true;
        // The item is added to the list directly, so it stays in memory only; setItems would also
        // write it to the cache.
        items.add(item);
    }

    /** The section a search result points to. */
    public Section(flipboard.model.SearchResultItem item) {
        // String.valueOf stores the result's remote id as text whatever its type.
        this(String.valueOf(item.remoteid), item.feedType, item.title, item.service, item.imageURL, false);
    }


    /**
     * True when the section's items all come from one author: a person's profile, or a magazine
     * with no other contributor fetched (its owner's). Item views then drop the source from bylines.
     */
    public boolean isSingleAuthor() {
        // Example: a magazine whose contributors are not fetched (null) or number one counts as
        // single-author, but one with two does not. Feed types other than profile and magazine
        // never count.
        return isProfile() || (isMagazine() && (contributors == null || contributors.size() <= 1));
    }

    // ---- action bar

    /**
     * True when the section's first page is a cover that shows no toolbar title: a topic, or a
     * Flipboard profile with the privateProfile style or a complete-profile pagebox.
     */
    // No screen hides the action bar per section; this is SectionViewAdapter's cover-page hideTitle rule, the closest there is.
    public boolean hidesActionBar() {
        // Topics always hide the title. For profiles, the cheap style check comes before the scan
        // of the sidebar groups.
        if (isTopic()) {
            return true;
        }
        if (!isFlipboardProfile()) {
            return false;
        }
        if (hasStyle("privateProfile")) {
            return true;
        }
        ProfileHintFilter profileHints = new ProfileHintFilter(this);
        for (flipboard.model.SidebarGroup group : sidebarGroups) {
            // The selector takes each group's pagebox hints and the filter accepts a
            // complete-profile hint; the first such group decides.
            if (profileHints.invoke(RenderHintsSelector.invoke(group))) {
                return true;
            }
        }
        return false;
    }

    // ---- favorites reorder

    /** A board that keeps only the topic it was made from: no subtopics were picked for it. */
    public boolean isRootBoard() {
        // A root board is a board whose entry has an empty subsection list; a board with any
        // subsection is not one.
        return isBoard() && tocSection.getSubsections().isEmpty();
    }
}
