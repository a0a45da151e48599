/*
 * Holds one user's followed sections, linked accounts, magazines and server-side state in memory,
 * stores sections and accounts in the users database, and keeps the state in step with the server.
 * A change to sections goes both to the sections list and to the state's tocSections and marks the
 * state modified. The change reaches the server through pushUserState or saveState. Answers from
 * the server come back through takeUserState, which rebuilds the sections list from the state's
 * list. Listeners hear changes on two channels, the notifier's observers and eventBus, and some
 * events reach only one of them. The accounts map is guarded by its own monitor, while sections is
 * a copy-on-write list that can be iterated while it changes.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import flipboard.base.JsonHelper;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.TocSection;
import flipboard.model.UserState;
import flipboard.toolbox.Observables;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.MessageBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in (or anonymous, uid "0") user: the sections it follows, its linked service
 * accounts, its magazines and its server-side state (whose data lists the followed sections).
 * Sections and accounts are kept in the users database (tables sections, accounts, userstate).
 */
public class User {

    /** Minimum time between two automatic refreshes of the user and its sections. */
    private static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000L;

    /**
     * Kinds of change a user reports; the same values tag both notifier calls and eventBus
     * messages, and SYNC_SUCCEEDED and SYNC_FAILED are the two ends that addSyncListener waits
     * for.
     */
    public enum UserEventType {
        SECTIONS_CHANGED, SECTION_ADDED, SECTION_REMOVED, FOLLOWING_CHANGED,
        ACCOUNT_ADDED, ACCOUNT_REMOVED, META_MODIFIED,
        MAGAZINES_CHANGED, MAGAZINE_REMOVED, BOARDS_CHANGED, BOARD_REMOVED,
        METRICS_CHANGED, MUTED_AUTHORS_CHANGED, SYNC_SUCCEEDED, SYNC_FAILED, UNREAD_NOTIFICATIONS_UPDATED
    }

    /** What happened to a user, with the object it concerns (a section, an account ...). */
    public static class UserEventData extends MessageBus.Message<UserEventType> {
        public final User user;
        /**
         * Null for list-wide events such as SECTIONS_CHANGED from takeUserState,
         * MAGAZINES_CHANGED, METRICS_CHANGED and the sync events.
         */
        public final Object payload;

        public UserEventData(UserEventType type, User user, Object payload) {
            super(type);
            this.user = user;
            this.payload = payload;
        }
    }

    /** A user event about one section. */
    public static class SectionEvent extends UserEventData {
        public final Section section;

        /**
         * Passes the section on as the payload too, so listeners that only know the base type
         * still get it.
         */
        public SectionEvent(UserEventType type, User user, Section section) {
            super(type, user, section);
            this.section = section;
        }
    }

    /**
     * Reassignable through setUid; every database query and delete here filters by the uid current
     * at call time, so rows written earlier stay under the old uid.
     */
    public String uid;
    /**
     * Copy-on-write, so loops over it see a snapshot and never throw when sections are added or
     * removed meanwhile; the order is the user's order, and pos in the sections table is the index
     * here.
     */
    public final List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Keyed by service name and guarded by synchronizing on the map itself, since a HashMap is not
     * safe for concurrent use; events about account changes are sent after the lock is released.
     */
    public final Map<String, Account> accounts = new HashMap<>();
    /**
     * Replaced as a whole by setMagazines rather than changed in place; getMagazines hands out the
     * list itself.
     */
    public List<Magazine> magazines = new ArrayList<>();
    /**
     * May be null until first needed; ensureState creates it, takeUserState replaces it with the
     * server's, and its modified flag tells saveState whether to send it.
     */
    public UserState state;
    /** Whether the user's profile is private, as the server last reported it. */
    public boolean privateProfile;
    /**
     * Not part of sections, yet findSection returns it for its remote id, so takeUserState builds
     * a fresh Section for that id instead of reusing this one.
     */
    public final Section coverStoriesSection;
    /**
     * Milliseconds from System.currentTimeMillis; it starts at 0, so shouldRefresh is true until a
     * refresh is first recorded.
     */
    public long lastRefreshTime;
    public final MessageBus<UserEventData, UserEventType> eventBus = new MessageBus<>();
    /**
     * Local observers, including the one the instance initializer below adds; several events
     * (MAGAZINES_CHANGED, METRICS_CHANGED, UNREAD_NOTIFICATIONS_UPDATED) are posted only to
     * eventBus and never reach them.
     */
    private final Observables.Notifier<User, UserEventType, Object> notifier = new Observables.Notifier<>(this);
    /** How the last sync ended, or null while it runs or before the first one. */
    private volatile UserEventType syncEnd;

    public User(String uid) {
        this.uid = uid;
        // Built from the cover stories remote id and the "flipboard" service, not private, with no
        // feed type, title or image.
        coverStoriesSection = new Section(Section.coverStoriesRemoteId, null, null, "flipboard", null, false);
    }

    // ---- identity

    public void setUid(String newUid) {
        // Only the field changes: loaded sections, accounts and state stay, and later database
        // calls use the new uid.
        uid = newUid;
    }

    /** A server-issued uid; "0" is the anonymous user. */
    public boolean hasValidUid() {
        return uid != null && !"0".equals(uid);
    }

    /** A copy of the user's state (an empty one when there is none yet) to change and save back. */
    public UserState copyUserState() {
        // Calls ensureState first, so this also creates and keeps an empty state on this user when
        // there was none.
        return new UserState(ensureState());
    }

    /**
     * True when the user hid the item (its source URL is in the state's hidden URLs) or muted its
     * source or author.
     */
    public boolean isItemHidden(FeedItem item) {
        // && binds tighter than ||, so this reads: a state is present and (the source URL is
        // hidden, or the item is muted). An item with no source URL can still be hidden through
        // isMuted.
        return hasUserState() && (item.getSourceURL() != null && state.isHiddenURL(item.getSourceURL()) || isMuted(item));
    }

    public boolean hasUserState() {
        // A state whose empty() is true counts as none, so most readers below treat it like a
        // missing state.
        return state != null && !state.empty();
    }

    // ---- accounts

    /** The linked account of the given service ("flipboard", "twitter" ...), or null. */
    public Account getAccountForService(String service) {
        // Locks the map for the read, because updateAccounts, load and removeAccount change its
        // contents under the same lock.
        synchronized (accounts) {
            return accounts.get(service);
        }
    }

    public boolean hasAccountForService(String service) {
        return getAccountForService(service) != null;
    }

    /** True until the user signs in with (or creates) a Flipboard account. */
    public boolean hasNoFlipboardAccount() {
        // Looks only for an account under the service key "flipboard"; other linked services don't
        // count.
        return getAccountForService("flipboard") == null;
    }

    /** How the user stands with a partner's paywall: no account, subscribed or not. */
    public String getEntitlementState(String service) {
        Account account = getAccountForService(service);
        if (account == null) {
            return "no_account";
        }
        return account.hasSubscription() ? "subscribed" : "not_subscribed";
    }

    /** The subscription level the partner reports for the user's account, or null. */
    public String getSubscriptionLevel(String service) {
        Account account = getAccountForService(service);
        // Reads the level from the account's current UserService, which updateAccounts replaces
        // when the server reports the service again.
        return account != null ? account.getUserService().getSubscriptionLevel() : null;
    }

    // ---- magazines

    public List<Magazine> getMagazines() {
        return magazines;
    }

    /**
     * Returns the same list as getMagazines; the magazines the user only contributes to live in
     * contributorMagazines and are not included.
     */
    public List<Magazine> getAllMagazines() {
        return magazines;
    }

    /** The user's magazine with that remote id (or magazine target), or null. */
    public Magazine findMagazine(String id) {
        if (id == null) {
            return null;
        }
        // Matches either field, so a caller may pass a magazine's remote id or its magazineTarget;
        // the first match in list order wins.
        for (Magazine magazine : magazines) {
            if (id.equals(magazine.remoteid) || id.equals(magazine.magazineTarget)) {
                return magazine;
            }
        }
        return null;
    }

    public void setMagazines(List<Magazine> newMagazines) {
        // Copies the given list so later changes by the caller don't reach this user; null gives
        // an empty list. Only eventBus hears MAGAZINES_CHANGED here.
        magazines = newMagazines != null ? new ArrayList<>(newMagazines) : new ArrayList<Magazine>();
        eventBus.post(new UserEventData(UserEventType.MAGAZINES_CHANGED, this, null));
    }

    // ---- sections

    public Section findSection(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        // Checked before the followed list, so the cover stories section is found by its id even
        // though it is never in sections.
        if (remoteId.equals(coverStoriesSection.tocSection.getRemoteid())) {
            return coverStoriesSection;
        }
        for (Section section : sections) {
            if (remoteId.equals(section.tocSection.getRemoteid())) {
                return section;
            }
        }
        return null;
    }

    /** The followed section a link points to, or a new section made from the link. */
    public Section sectionForLink(FeedSectionLink link) {
        Section section = findSection(link.remoteid);
        if (section == null) {
            // A section built here is not followed or stored; only addSection makes it part of
            // sections. The link's userID is kept so followSection and unfollowSection can reach a
            // profile on the server.
            section = new Section(link.remoteid, link.feedType, link.title, link.service, link.imageURL, link._private);
            section.tocSection.setUserid(link.userID);
        }
        return section;
    }

    public void addSection(Section section) {
        addSection(section, true);
    }

    /**
     * Follows a section and adds it to the user state. Adding a section that is already followed
     * does nothing.
     */
    public void addSection(Section section, boolean notify) {
        // Duplicates are judged by remote id, not object identity, so a second Section object for
        // an already followed id is ignored and no event fires.
        if (findSection(section.tocSection.getRemoteid()) != null) {
            return;
        }
        sections.add(section);
        // The section's own tocSection object goes into the state's list, so both lists share it;
        // ensureState guarantees that list exists. The state is only marked modified here;
        // pushUserState or saveState sends it.
        ensureState().state.data.tocSections.add(section.tocSection);
        state.modified = true;
        if (notify) {
            // Both channels hear SECTION_ADDED; the observer added in the instance initializer
            // records the section in addedSections.
            notifier.notifyObservers(UserEventType.SECTION_ADDED, section);
            eventBus.post(new SectionEvent(UserEventType.SECTION_ADDED, this, section));
        }
    }

    public void removeSection(Section section) {
        // Removal uses the list's equality on Section; when nothing is removed, the state and
        // listeners are left alone.
        if (!sections.remove(section)) {
            return;
        }
        if (hasUserState() && state.state.data != null && state.state.data.tocSections != null) {
            List<TocSection> toc = state.state.data.tocSections;
            // Walks backward so removing index i never shifts an entry not yet checked, and every
            // entry with the section's remote id goes. Example: ids [a,b,a] while removing a
            // checks index 2, then 1, then 0, leaving [b].
            for (int i = toc.size() - 1; i >= 0; i--) {
                if (toc.get(i).getRemoteid().equals(section.tocSection.getRemoteid())) {
                    toc.remove(i);
                }
            }
            state.modified = true;
        }
        // SECTION_REMOVED also makes the instance-initializer observer set the
        // user_removed_section preference.
        notifier.notifyObservers(UserEventType.SECTION_REMOVED, section);
        eventBus.post(new SectionEvent(UserEventType.SECTION_REMOVED, this, section));
    }

    /** Drops later copies of sections that are followed twice. */
    public void removeDuplicateSections() {
        Set<String> seen = new HashSet<>();
        List<Section> duplicates = new ArrayList<>();
        for (Section section : sections) {
            // Set.add returns false for an id seen before, so the first occurrence stays and each
            // later one is collected. Example: ids [a,b,a,c,b] collect the entries at indices 2
            // and 4.
            if (!seen.add(section.tocSection.getRemoteid())) {
                duplicates.add(section);
            }
        }
        if (!duplicates.isEmpty()) {
            // Only sections changes: the state's tocSections and the database rows are not touched
            // here, and only the notifier's observers hear SECTIONS_CHANGED.
            sections.removeAll(duplicates);
            notifier.notifyObservers(UserEventType.SECTIONS_CHANGED, null);
        }
    }

    private UserState ensureState() {
        // Replaces a missing state, or one without its inner state object, passing the old one
        // (possibly null) to the UserState constructor; the line after relies on that constructor
        // giving a non-null state.state.data.
        if (state == null || state.state == null) {
            state = new UserState(state);
        }
        // After this, callers may add to tocSections without a null check; other lists in data,
        // such as mutedSourceDomains, are not created here.
        if (state.state.data.tocSections == null) {
            state.state.data.tocSections = new ArrayList<>();
        }
        return state;
    }

    // ---- refresh

    public boolean shouldRefresh(long now) {
        // Example: with REFRESH_INTERVAL_MS at 600000 (ten minutes) and a refresh at 1000, now
        // 600999 gives false and 601000 gives true. A clock moved back gives a negative
        // difference, so the result stays false until the gap is made up.
        return now - lastRefreshTime >= REFRESH_INTERVAL_MS;
    }

    public void updateLastRefreshTime() {
        // In this class only fetchSections calls this, after a successful answer.
        lastRefreshTime = System.currentTimeMillis();
    }

    // ---- observers

    public void addObserver(Observer<User, UserEventType, Object> observer) {
        notifier.addObserver(observer);
    }

    public void removeObserver(Observer<User, UserEventType, Object> observer) {
        notifier.removeObserver(observer);
    }

    // ---- storage (users database)

    private static SQLiteDatabase database() {
        // Asked for on each call rather than kept, so every load, delete and save goes through the
        // manager's current users database.
        return FlipboardManager.getInstance().getUsersDatabase().getWritableDatabase();
    }

    /** Reads this user's followed sections and linked accounts from the users database. */
    public void load() {
        // Replaces sections and accounts with the stored rows; state and magazines are not read
        // here.
        new Rows(database()).read();
    }

    /** Reads the rows of this user from the users database tables. */
    private class Rows extends DatabaseHandler {
        /**
         * Sets the inherited database field directly, so the handler works on the given
         * connection.
         */
        Rows(SQLiteDatabase db) {
            database = db;
        }

        @Override
        protected void createTables() {
            // The tables are created by UsersDatabaseProvider.
        }

        void read() {
            // Rows are read into a local list first and swapped in at the end, so readers of
            // sections never see a half-filled list while the query runs.
            List<Section> loaded = new ArrayList<>();
            // ORDER BY pos restores the order saveSection stored.
            query("SELECT * FROM sections WHERE uid = ? ORDER BY pos", uid);
            while (cursor.moveToNext()) {
                byte[] descriptor = getBlob("descriptor");
                // The JSON descriptor is preferred; when there is none or it yields null, the
                // entry is rebuilt from the plain columns.
                TocSection toc = descriptor != null ? JsonHelper.fromJsonBytes(descriptor, TocSection.class) : null;
                if (toc == null) {
                    toc = new TocSection(getString("sectionId"));
                    toc.setTitle(getString("title"));
                    toc.setService(getString("service"));
                    toc.setImageURL(getString("image"));
                    toc.set_private(getBoolean("private"));
                }
                byte[] metaData = getBlob("metaData");
                // Missing meta becomes an empty Section.Meta, so every loaded section has one.
                Section.Meta meta = metaData != null ? JsonHelper.fromJsonBytes(metaData, Section.Meta.class) : null;
                Section section = new Section(toc, meta != null ? meta : new Section.Meta());
                // Keeping the row id lets saveSection update this row instead of inserting a
                // second one.
                section.dbId = getInt("id");
                loaded.add(section);
            }
            cursor.close();
            // clear then addAll are two steps on the copy-on-write list, so a reader in between
            // may briefly see no sections.
            sections.clear();
            sections.addAll(loaded);

            Map<String, Account> loadedAccounts = new HashMap<>();
            query("SELECT * FROM accounts WHERE uid = ?", uid);
            while (cursor.moveToNext()) {
                // The account is built from this handler while the cursor stands on the current
                // row; the map is keyed by its service, so a later row for the same service
                // replaces an earlier one.
                Account account = new Account(this);
                loadedAccounts.put(account.getService(), account);
            }
            cursor.close();
            // Swapped under the map's lock, the same lock every other reader and writer of
            // accounts takes.
            synchronized (accounts) {
                accounts.clear();
                accounts.putAll(loadedAccounts);
            }
        }
    }

    /** Removes this user's rows (state, sections, accounts) from the users database. */
    public void delete() {
        // Only the database rows go; sections, accounts and state in memory stay until replaced.
        SQLiteDatabase db = database();
        String[] args = new String[]{uid};
        db.delete("userstate", "uid = ?", args);
        db.delete("sections", "uid = ?", args);
        db.delete("accounts", "uid = ?", args);
    }

    /** Stores a followed section's row (its entry and its meta) again after it changed. */
    public void saveSection(Section section) {
        // The stored pos is the section's index in sections, so sections that moved need saving
        // again; moveSection does this for the affected range.
        int pos = sections.indexOf(section);
        // A section that is not followed is never written.
        if (pos < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("service", section.tocSection.getService());
        values.put("sectionId", section.tocSection.getRemoteid());
        // sectionId and remoteId both get the remote id; read falls back to sectionId when there
        // is no descriptor.
        values.put("remoteId", section.tocSection.getRemoteid());
        values.put("title", section.tocSection.getTitle());
        values.put("image", section.tocSection.getImageUrl());
        values.put("private", section.tocSection.get_private());
        values.put("pos", pos);
        // The whole TocSection and its meta are also stored as JSON, which read prefers over the
        // plain columns above.
        values.put("descriptor", JsonHelper.toJson(section.tocSection).getBytes());
        values.put("metaData", JsonHelper.toJson(section.getMeta()).getBytes());
        // A negative dbId means the section has no row yet, so it is inserted and the new row id
        // kept. SQLiteDatabase.insert returns -1 on failure, which leaves dbId negative, so the
        // next save tries to insert again.
        if (section.dbId >= 0) {
            database().update("sections", values, "id = ?", new String[]{String.valueOf(section.dbId)});
        } else {
            section.dbId = (int) database().insert("sections", null, values);
        }
    }

    // ---- feedback on items

    /** Why the user wants to see less of an item (or its source again). */
    public enum FeedbackReason {
        DISINTEREST, MUTED_ITEM, OFF_TOPIC, UNMUTED_SOURCE
    }

    /** Feedback the user gave on one item. */
    public static class FeedbackEvent {
        public final FeedbackReason reason;
        public final FeedItem item;

        public FeedbackEvent(FeedbackReason reason, FeedItem item) {
            this.reason = reason;
            this.item = item;
        }
    }

    /** The user's feedback on items, for the views that show those items. */
    public final Section.EventBus<FeedbackEvent> messageBus = new Section.EventBus<>();

    /** Mutes a source domain in the user state and sends it; false when it was muted already. */
    public boolean muteDomain(String domain) {
        ensureState();
        List<String> muted = state.state.data.mutedSourceDomains;
        // A domain already present leaves the state untouched and unsent, and the caller gets
        // false.
        if (muted.contains(domain)) {
            return false;
        }
        muted.add(domain);
        state.modified = true;
        // modified is set first so that saveState sends the state, provided hasUserState is true.
        saveState();
        return true;
    }

    /**
     * Moves the followed section at index from to index to. The user state's list of sections
     * takes the same order, and the stored positions of the sections in between are updated.
     */
    public void moveSection(int from, int to) {
        // Both indices refer to the list as it stands, and to is applied after the removal.
        // Example: [A,B,C,D,E] with from 4 and to 1 becomes [A,E,B,C,D].
        Section section = sections.remove(from);
        sections.add(to, section);
        if (hasUserState() && state.state.data != null && state.state.data.tocSections != null) {
            List<TocSection> toc = state.state.data.tocSections;
            List<TocSection> ordered = new ArrayList<>(toc.size());
            // Rebuilds the state's list in the new sections order, matching by remote id and
            // taking the first entry for each id.
            for (Section s : sections) {
                for (TocSection entry : toc) {
                    if (entry.getRemoteid().equals(s.tocSection.getRemoteid())) {
                        ordered.add(entry);
                        break;
                    }
                }
            }
            // Entries that no followed section matched keep their old relative order at the end,
            // so nothing in the state's list is lost.
            for (TocSection entry : toc) {
                if (!ordered.contains(entry)) {
                    ordered.add(entry);
                }
            }
            // Cleared and refilled in place, so anyone holding this list sees the new order.
            toc.clear();
            toc.addAll(ordered);
            state.modified = true;
        }
        // Only the rows from the lower to the higher index changed position, so only they are
        // saved. In the example above indices 1 through 4 are saved and index 0 keeps its pos.
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            saveSection(sections.get(i));
        }
        notifier.notifyObservers(UserEventType.SECTIONS_CHANGED, section);
        eventBus.post(new SectionEvent(UserEventType.SECTIONS_CHANGED, this, section));
    }

    /** Asks the server for the magazines this user owns and keeps them (MAGAZINES_CHANGED). */
    public void fetchMagazines() {
        // Runs on the io scheduler; on an answer the user's own magazines are replaced first and
        // then the contributor list is fetched, so the two requests run one after the other.
        FlipboardManager.getInstance().getFlapClient().getClient().getUserMagazines(uid)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.MagazineListResult>() {
                    @Override
                    public void onNext(flipboard.model.MagazineListResult result) {
                        setMagazines(result.magazines);
                        fetchContributorMagazines();
                    }
                });
    }

    /**
     * Follows the section from the given screen (nav_from). A person's profile is also followed on
     * the server (v1/social/follow). adMetric is the ad's follow impression id when the section came
     * from an ad; it is reported with the ad through AdManager.trackAdView.
     */
    public void followSection(Section section, String from, String adMetric, flipboard.model.Ad ad) {
        // The section is added locally and listeners hear SECTION_ADDED before any server call;
        // the user state itself is not pushed here.
        addSection(section);
        if (adMetric != null) {
            AdManager.trackAdView(adMetric, ad, true);
        }
        // Only profiles with a known user id get the extra follow call, and its result is not
        // used.
        if (section.isProfile() && section.tocSection.getUserid() != null) {
            FlipboardManager.getInstance().getFlapClient().getClient()
                    .follow(java.util.Collections.singletonList(section.tocSection.getUserid()), section.getService(), null)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.FlapObjectResult>());
        }
        logFollow(flipboard.toolbox.usage.UsageEvent.EventAction.subscribe, section, from);
    }

    /** Stops following the section; a person's profile is also unfollowed on the server (v1/social/unfollow). */
    public void unfollowSection(Section section, String from, String adMetric, flipboard.model.Ad ad) {
        // removeSection does nothing for a section not followed, yet the ad tracking, the unfollow
        // call and the log below still run.
        removeSection(section);
        if (adMetric != null) {
            AdManager.trackAdView(adMetric, ad, true);
        }
        if (section.isProfile() && section.tocSection.getUserid() != null) {
            FlipboardManager.getInstance().getFlapClient().getClient()
                    .unfollow(java.util.Collections.singletonList(section.tocSection.getUserid()), section.getService(), null)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.FlapObjectResult>());
        }
        logFollow(flipboard.toolbox.usage.UsageEvent.EventAction.unsubscribe, section, from);
    }

    private static void logFollow(flipboard.toolbox.usage.UsageEvent.EventAction action, Section section, String from) {
        // One usage event per follow or unfollow, tagged with the section's remote id and the
        // screen it came from (nav_from).
        flipboard.toolbox.usage.UsageEvent.create(action, flipboard.toolbox.usage.UsageEvent.EventCategory.section)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section.getRemoteId())
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, from)
                .submit();
    }

    /**
     * Takes the linked accounts the server reports: the user's services and its read-later
     * services. Accounts still linked keep their local meta; the others are added or removed.
     */
    public void updateAccounts(List<flipboard.model.UserService> services, List<flipboard.model.UserService> readLaterServices) {
        Map<String, Account> updated = new HashMap<>();
        List<Account> added = new ArrayList<>();
        List<Account> removed = new ArrayList<>();
        // Both lists are merged under the lock so readers never see a half-built map; addAccounts
        // reads accounts and relies on this lock being held.
        synchronized (accounts) {
            addAccounts(updated, added, services, false);
            addAccounts(updated, added, readLaterServices, true);
            for (Account old : accounts.values()) {
                // containsValue finds kept accounts because they are the same objects, so an
                // account the server no longer reports, or one whose user changed, lands in
                // removed.
                if (!updated.containsValue(old)) {
                    removed.add(old);
                }
            }
            accounts.clear();
            accounts.putAll(updated);
        }
        // Events go out after the lock is released, removals before additions. Example: stored {x:
        // same user}, and the server reports x and y: x is kept with its new UserService, and only
        // ACCOUNT_ADDED for y fires.
        for (Account account : removed) {
            notifier.notifyObservers(UserEventType.ACCOUNT_REMOVED, account);
            eventBus.post(new UserEventData(UserEventType.ACCOUNT_REMOVED, this, account));
        }
        for (Account account : added) {
            notifier.notifyObservers(UserEventType.ACCOUNT_ADDED, account);
            eventBus.post(new UserEventData(UserEventType.ACCOUNT_ADDED, this, account));
        }
    }

    private void addAccounts(Map<String, Account> updated, List<Account> added, List<flipboard.model.UserService> services, boolean readLater) {
        if (services == null) {
            return;
        }
        for (flipboard.model.UserService service : services) {
            Account account = accounts.get(service.getService());
            // An account is reused only when it is still of the same service and user id; a
            // different user at the same service gets a new Account, and the old one ends up in
            // removed.
            if (account != null && account.isAccountOf(service.getService(), service.getUserid())) {
                account.userService = service;
                // A kept account takes the latest UserService and read-later flag but keeps the
                // rest of its meta.
                account.meta.isReadLaterService = readLater;
            } else {
                account = new Account(service, readLater);
                added.add(account);
            }
            // Keyed by service, so when a service appears twice the later entry wins;
            // readLaterServices is processed second.
            updated.put(service.getService(), account);
        }
    }

    /** The user's name at the given service ("flipboard" ...): its account's screen name, or null. */
    public String getUsernameForService(String service) {
        Account account = getAccountForService(service);
        return account != null ? account.getUserService().getScreenname() : null;
    }

    // ---- k-act2: sections added or removed since the home screen looked, first-launch defaults
    private static final String PREF_REMOVED_SECTION = "user_removed_section";

    /** Sections followed since the home screen last showed the list; the home screen clears it. */
    public final List<Section> addedSections = new CopyOnWriteArrayList<>();

    {
        // Instance initializers run in textual order with field initializers, so this block must
        // stay after notifier and addedSections, which it uses; every User has this observer from
        // construction on.
        addObserver(new Observer<User, UserEventType, Object>() {
            @Override
            public void onEvent(User source, UserEventType type, Object value) {
                if (type == UserEventType.SECTION_ADDED && value instanceof Section) {
                    // Only sections added with notify true show up here, because addSection fires
                    // SECTION_ADDED only then.
                    addedSections.add((Section) value);
                } else if (type == UserEventType.SECTION_REMOVED) {
                    // apply writes the preference asynchronously; nothing in this class clears the
                    // flag, so hasRemovedSection stays true once any section was removed on this
                    // device.
                    FlipboardManager.getPreferences().edit().putBoolean(PREF_REMOVED_SECTION, true).apply();
                }
            }
        });
    }

    /** Whether a section was ever removed from the followed ones on this device. */
    public static boolean hasRemovedSection() {
        return FlipboardManager.getPreferences().getBoolean(PREF_REMOVED_SECTION, false);
    }

    /**
     * Follows the first-launch default sections (the config's DefaultSections) that are not
     * followed yet, placing them from the given position of the list on.
     */
    public void addSectionFromLaunch(flipboard.model.ConfigFirstLaunch firstLaunch, int position, String navFrom) {
        if (firstLaunch.DefaultSections == null) {
            return;
        }
        List<flipboard.model.FirstRunSection> missing = new ArrayList<>();
        for (flipboard.model.FirstRunSection entry : firstLaunch.DefaultSections) {
            // Defaults already followed are skipped, so calling this twice doesn't add them twice.
            if (findSection(entry.remoteid) == null) {
                missing.add(entry);
            }
        }
        // Clamped so a position beyond the end places the defaults at the end.
        int index = Math.min(position, sections.size());
        for (flipboard.model.FirstRunSection entry : missing) {
            // pushState is false, so each add only marks the state modified, and the single push
            // comes after the loop.
            addSection(new Section(entry, entry.title), true, false, navFrom, null);
            // Each new section is appended, then moved into place, and index advances so the
            // defaults keep the config's order. Example: [A,B,C] with position 1 and defaults X
            // and Y: X gives [A,X,B,C], then Y gives [A,X,Y,B,C].
            moveSection(sections.size() - 1, index++);
        }
        // The user state goes to the server once, in its final order.
        if (!missing.isEmpty()) {
            pushUserState(null);
        }
    }

    /**
     * Fetches the user state (v1/social/getState) and, when it is newer than ours, takes its list of
     * followed sections; the callback gets the state, or the error.
     */
    public void fetchSections(final FlapService.ResultCallback<UserState> callback) {
        FlipboardManager.getInstance().getFlapClient().getClient().getUserState(null)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new rx.Subscriber<UserState>() {
                    @Override
                    public void onNext(UserState result) {
                        // The server's state is taken when we have none or its revision is higher;
                        // an equal or lower one is ignored, but the callback still gets it.
                        // Example: ours 7 and the server's 7 keep ours.
                        if (result != null && result.state != null && (!hasUserState() || result.getRevision() > state.getRevision())) {
                            takeUserState(result);
                        }
                        // There is no observeOn, so this and the callback run on the thread the
                        // request answers on, not necessarily the main thread.
                        updateLastRefreshTime();
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the message reaches the callback; lastRefreshTime is not updated on
                        // failure, so shouldRefresh stays true.
                        callback.onError(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /** Applies a change to the user state; saveState sends it. Returns whether it changed anything. */
    public boolean updateState(StateChange change) {
        // The change itself decides whether it did anything, and only then is the state marked
        // modified. Nothing is sent here; saveState or pushUserState does that.
        boolean changed = change.apply();
        if (changed) {
            ensureState().modified = true;
        }
        return changed;
    }

    /** The followed section with this id, or a new (not followed) one built from the values. */
    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String imageURL) {
        // A section made here is not followed; addSection must be called to follow it.
        Section section = findSection(remoteId);
        return section != null ? section : new Section(remoteId, feedType, title, service, imageURL, false);
    }


    // ---- following from a screen, and the user state on the server

    /**
     * Follows a section that a screen added (nav_from: from). Of a batch, only the last call passes
     * pushState, so the user state goes to the server once. adMetric is the ad's follow impression
     * id when the section came from an ad.
     */
    public void addSection(Section section, boolean notify, boolean pushState, String from, String adMetric) {
        subscribeToSection(section, notify, pushState, from, adMetric, null);
    }

    /** As addSection from a screen, for a section that came from the given ad (or none). */
    public void subscribeToSection(Section section, boolean notify, boolean pushState, String from, String adMetric, flipboard.model.Ad ad) {
        // addSection skips an already followed id, but the push, the log and the ad tracking below
        // still run.
        addSection(section, notify);
        if (pushState) {
            pushUserState(null);
        }
        logFollow(flipboard.toolbox.usage.UsageEvent.EventAction.subscribe, section, from);
        if (adMetric != null) {
            AdManager.trackAdView(adMetric, ad, false);
        }
    }

    /** A change to the user state; returns whether it changed anything. */
    public interface StateChange {
        boolean apply();
    }

    /** Sets the user's display density (prominence override) in the user state. */
    public static class SetProminenceOverrideAction implements StateChange {
        private final User user;
        private final String type;

        public SetProminenceOverrideAction(User user, String type) {
            this.user = user;
            this.type = type;
        }

        @Override
        public boolean apply() {
            // Calls ensureState first, so the override can be set on a user with no state yet.
            UserState.Data data = user.ensureState().state.data;
            // Null-safe comparison: null against null, or equal strings, counts as no change, and
            // apply returns false, so pushUserState sends nothing.
            if (type == null ? data.prominenceOverrideType == null : type.equals(data.prominenceOverrideType)) {
                return false;
            }
            data.prominenceOverrideType = type;
            return true;
        }
    }

    /**
     * Applies the change (none: null) and, when it changed something or there was none, sends the
     * user state to the server (v1/social/putState) tagged with its revision; the state the server
     * answers with (its new revision) is kept.
     */
    public void pushUserState(StateChange change) {
        // A change that reports no effect ends the call before anything is sent; with change null
        // the current state is sent for any valid uid.
        if (change != null && !change.apply()) {
            return;
        }
        // The anonymous user (uid "0" or null) never sends its state, although a change has
        // already been applied locally.
        if (!hasValidUid()) {
            return;
        }
        final UserState current = ensureState();
        // modified is cleared before the upload so edits made during it set it again; a failed
        // upload sets it back so the next saveState retries.
        current.modified = false;
        new UserStateUploader(FlipboardManager.getInstance().getFlapClient()).call(current)
                .subscribe(new flipboard.toolbox.rx.EmptyObserver<Object>() {
                    @Override
                    public void onNext(Object uploaded) {
                        UserState result = (UserState) uploaded;
                        if (result != null && result.state != null && result.state.revision != null) {
                            // The server's new revision is written into the object that was sent;
                            // if takeUserState replaced state meanwhile, the new state is left as
                            // it is.
                            current.state.revision = result.state.revision;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        current.modified = true;
                    }
                });
    }

    /**
     * A feed update reported the revision of the user state on the server: when it is newer than
     * ours, the state is fetched (v1/social/getState) and its followed sections are taken.
     */
    public void checkRevision(int revision) {
        // Example: our revision 5 and a reported 5 do nothing, while a reported 6 fetches. A
        // missing or empty state always fetches for a signed-in user.
        if (!hasValidUid() || (hasUserState() && state.getRevision() >= revision)) {
            return;
        }
        FlipboardManager.getInstance().getFlapClient().getClient()
                .getUserState(null)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new flipboard.toolbox.rx.EmptyObserver<UserState>() {
                    @Override
                    public void onNext(UserState result) {
                        // The fetched state is taken whatever its revision; fetchSections and sync
                        // compare revisions first.
                        if (result != null && result.state != null) {
                            takeUserState(result);
                        }
                    }
                });
    }

    /** Takes the server's state: its list of sections replaces the followed sections (SECTIONS_CHANGED). */
    private void takeUserState(UserState newState) {
        // The state is replaced even when it lists no sections; in that case the followed sections
        // stay as they were.
        state = newState;
        List<TocSection> toc = newState.state.data != null ? newState.state.data.tocSections : null;
        if (toc == null) {
            return;
        }
        List<Section> updated = new ArrayList<>(toc.size());
        for (TocSection entry : toc) {
            Section section = findSection(entry.getRemoteid());
            // Followed sections are reused by remote id, keeping their loaded content and dbId;
            // the cover stories section, which findSection also returns, is never put in the list,
            // so its id gets a fresh Section.
            updated.add(section != null && section != coverStoriesSection ? section : new Section(entry));
        }
        // Sections missing from the server's list leave memory, but their database rows are not
        // deleted here.
        sections.clear();
        sections.addAll(updated);
        notifier.notifyObservers(UserEventType.SECTIONS_CHANGED, null);
        eventBus.post(new UserEventData(UserEventType.SECTIONS_CHANGED, this, null));
    }

    // ---- sync with the server

    /**
     * Fetches the user's info from the server (v1/flipboard/userInfo with the state revision) and
     * takes its accounts, magazines and a newer state; observers then hear SYNC_SUCCEEDED, or
     * SYNC_FAILED when the request fails.
     */
    public void sync() {
        // Our revision, or UserState.INITIAL_REVISION when there is no state, goes with the
        // request.
        int revision = hasUserState() ? state.getRevision() : UserState.INITIAL_REVISION;
        // The end of the sync is told on the main thread; a sync listener added after it hears it
        // at once (LoginResultCallback adds its listener after making the user current).
        syncEnd = null;
        // Results are observed on the main thread, the same thread on which addSyncListener checks
        // syncEnd, so no listener can slip between that check and the notification.
        FlipboardManager.getInstance().getFlapClient().getClient().userInfo(revision)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<flipboard.model.UserInfo>() {
                    @Override
                    public void onNext(flipboard.model.UserInfo result) {
                        // The answer may wrap the info in a userInfo field; either form is read
                        // the same way.
                        flipboard.model.UserInfo info = result.userInfo != null ? result.userInfo : result;
                        updateAccounts(info.myServices, info.myReadLaterServices);
                        setMagazines(info.magazines);
                        privateProfile = info.privateProfile;
                        // Only the first state in the list is looked at, and it is taken only when
                        // it is newer than ours, as in fetchSections.
                        if (info.states != null && !info.states.isEmpty()) {
                            UserState newState = new UserState();
                            newState.state = info.states.get(0);
                            if (!hasUserState() || newState.getRevision() > state.getRevision()) {
                                takeUserState(newState);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        notifySync(UserEventType.SYNC_FAILED);
                    }

                    @Override
                    public void onCompleted() {
                        // In Rx, onCompleted follows onNext for a successful request, so listeners
                        // hear SYNC_SUCCEEDED after the accounts, magazines and state were taken.
                        notifySync(UserEventType.SYNC_SUCCEEDED);
                    }
                });
    }

    private void notifySync(UserEventType type) {
        // syncEnd is set before observers are told, so a listener added from within an observer
        // gets the result at once.
        syncEnd = type;
        notifier.notifyObservers(type, null);
        eventBus.post(new UserEventData(type, this, null));
    }

    /**
     * The listener hears the end (SYNC_SUCCEEDED or SYNC_FAILED) of the last sync started, once, on
     * the main thread: at once when that sync has already ended.
     */
    public void addSyncListener(final Observer<? super User, ? super UserEventType, Object> listener) {
        // The check of syncEnd and the adding of the observer both happen on the main thread,
        // where notifySync also runs, so no sync end is missed between them.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (syncEnd != null) {
                    listener.onEvent(User.this, syncEnd, null);
                    return;
                }
                addObserver(new Observer<User, UserEventType, Object>() {
                    @Override
                    public void onEvent(User source, UserEventType event, Object value) {
                        if (event == UserEventType.SYNC_SUCCEEDED || event == UserEventType.SYNC_FAILED) {
                            // The wrapper removes itself before calling the listener, so each
                            // listener hears at most one sync end.
                            removeObserver(this);
                            listener.onEvent(source, event, value);
                        }
                    }
                });
            }
        });
    }

    // ---- relogin and rating

    /** The user's answer to the rate-me prompt as kept in the user state, or null. */
    public String getRateMeReply() {
        return hasUserState() && state.state.data != null ? state.state.data.rateMeReply : null;
    }

    /**
     * The account of a service was renewed by the same service user: its followed sections are
     * fetched again from the start.
     */
    public void markSectionsForAccount(Account account) {
        if (account == null) {
            return;
        }
        for (Section section : sections) {
            // Matched by service name; equals is called on the account's service, so a section
            // whose service is null never matches.
            if (account.getService().equals(section.getService())) {
                section.ended = false;
                section.fetchedOnce = false;
                section.hidden = false;
            }
        }
    }

    /** Another user signed in to the service: the private sections the old one followed there go. */
    public void removePrivateSections(String service) {
        // Iterates a copy because removeSection changes sections; each removal fires its own
        // SECTION_REMOVED and updates the state's list.
        for (Section section : new ArrayList<>(sections)) {
            if (service.equals(section.getService()) && section.tocSection.get_private()) {
                removeSection(section);
            }
        }
    }

    // ---- notifications

    /** Remote id of the feed of the user's notifications (likes, follows, comments, invites). */
    public static final String notificationsRemoteId = "auth/flipboard/notifications";

    private Section notificationsSection;

    /** The feed of the user's notifications; null for the anonymous user, who gets none. */
    public synchronized Section getNotificationsSection() {
        if (!hasValidUid()) {
            return null;
        }
        if (notificationsSection == null) {
            notificationsSection = new Section(notificationsRemoteId, "notifications", null, "flipboard", null, true);
        }
        return notificationsSection;
    }

    // ---- unlinking a service

    /** Forgets the linked account of the service (its row too); observers hear ACCOUNT_REMOVED. */
    public void removeAccount(String service) {
        Account account;
        synchronized (accounts) {
            // Removed under the map's lock; the row delete and the events follow outside it, and
            // only when an account existed.
            account = accounts.remove(service);
        }
        if (account == null) {
            return;
        }
        database().delete("accounts", "uid = ? AND service = ?", new String[]{uid, service});
        notifier.notifyObservers(UserEventType.ACCOUNT_REMOVED, account);
        eventBus.post(new UserEventData(UserEventType.ACCOUNT_REMOVED, this, account));
    }

    // ---- magazines, muting and settings kept in the user state

    /** Adds a magazine the user just made to its magazines (MAGAZINES_CHANGED). */
    public void addMagazine(Magazine magazine) {
        // Builds a new list rather than appending in place, so anyone holding the old list sees no
        // change; setMagazines then copies it again.
        List<Magazine> updated = new ArrayList<>(magazines);
        updated.add(magazine);
        setMagazines(updated);
    }

    /** Mutes the authors in the user state and sends it; false when all were muted already. */
    public boolean muteAuthors(List<UserState.MutedAuthor> authors) {
        // ensureState().muteAuthors decides whether anything was added; saveState is called either
        // way and sends the state only if it is marked modified.
        boolean added = ensureState().muteAuthors(authors);
        saveState();
        return added;
    }

    /** Unmutes the source domains in the user state and sends it; false when none was muted. */
    public boolean unmuteDomains(List<String> domains) {
        // removeAll returns true when at least one domain was present; when nothing was removed,
        // the state is neither marked nor sent.
        boolean removed = ensureState().state.data.mutedSourceDomains.removeAll(domains);
        if (removed) {
            state.modified = true;
            saveState();
        }
        return removed;
    }

    /** Sends the user state to the server when it was changed since it was last sent. */
    public void saveState() {
        // Needs both a present, non-empty state and the modified flag; pushUserState then also
        // skips the anonymous user.
        if (hasUserState() && state.modified) {
            pushUserState(null);
        }
    }

    /** Tells the observers and the event bus of this user about a change. */
    public void notifyListeners(UserEventType type, Object value) {
        notifier.notifyObservers(type, value);
        eventBus.post(new UserEventData(type, this, value));
    }

    /**
     * The push notification types the user turned on or off (a copy), from the user state; a type
     * the user never set has the config's default (PushNotificationSettingsDefaults).
     */
    public Map<String, Boolean> getPushNotificationSettings() {
        Map<String, Boolean> settings = ensureState().getPushNotificationSettings();
        Map<String, Object> defaults = ConfigAccess.getConfigSetting().PushNotificationSettingsDefaults;
        // Defaults fill only keys the user never set, and only Boolean values are taken. Example:
        // settings {a: false} with defaults {a: true, b: true, c: "on"} give {a: false, b: true}.
        // With no settings or no defaults the map is returned unchanged, possibly null.
        if (settings != null && defaults != null) {
            for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                if (!settings.containsKey(entry.getKey()) && entry.getValue() instanceof Boolean) {
                    settings.put(entry.getKey(), (Boolean) entry.getValue());
                }
            }
        }
        return settings;
    }

    /** Keeps the push notification choices in the user state and sends the state to the server. */
    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        // saveState sends the state only if it ends up marked modified and non-empty.
        ensureState().setPushNotificationSettings(settings);
        saveState();
    }

    /**
     * Stops following the section; of a batch only the last call passes pushState, so the user
     * state goes to the server once. False when the section was not followed.
     */
    public boolean unsubscribe(Section section, boolean notify, boolean pushState, String from) {
        // Membership uses the list's equality on Section; for a section that is not followed the
        // method returns false with no push and no log.
        if (!sections.contains(section)) {
            return false;
        }
        if (notify) {
            removeSection(section);
        } else {
            // Unlike removeSection, which matches by remote id, the quiet path removes only the
            // state entry equal to the section's own tocSection, and fires no event.
            sections.remove(section);
            if (hasUserState() && state.state.data != null && state.state.data.tocSections != null) {
                state.state.data.tocSections.remove(section.tocSection);
                state.modified = true;
            }
        }
        if (pushState) {
            pushUserState(null);
        }
        // A null from skips the usage event.
        if (from != null) {
            logFollow(flipboard.toolbox.usage.UsageEvent.EventAction.unsubscribe, section, from);
        }
        return true;
    }

    // ---- the user's logger; observers told from outside (a deleted magazine)

    public static final flipboard.util.FlipLog log = flipboard.util.FlipLog.getLogger("user");

    /**
     * Reaches only the notifier's observers, unlike notifyListeners, which also posts to eventBus.
     */
    public void notifyObservers(UserEventType type, Object value) {
        notifier.notifyObservers(type, value);
    }

    /** The service of the user's read-later account (Pocket, Instapaper …), or null without one. */
    public flipboard.model.ConfigService getReadLaterService() {
        synchronized (accounts) {
            // HashMap order is unspecified, so when more than one account is read-later, which
            // one's service is returned is unspecified too.
            for (Account account : accounts.values()) {
                if (account.meta.isReadLaterService) {
                    return FlipboardManager.getInstance().getConfigService(account.getService());
                }
            }
        }
        return null;
    }


    /** The user's subscription level with a partner's paywall, or null without an account there. */
    public String paywallAccessLevel(String service) {
        Account account = getAccountForService(service);
        return account != null ? account.getUserService().getSubscriptionLevel() : null;
    }

    /** The web links of the user's account with the service; empty without one. */
    public List<flipboard.model.WebLink> getWebLinks(String service) {
        Account account = getAccountForService(service);
        List<flipboard.model.WebLink> links = account != null ? account.getUserService().getLinks() : null;
        // Never null, so callers can loop over the result directly.
        return links != null ? links : new ArrayList<flipboard.model.WebLink>();
    }


    // ---- muting

    /**
     * Whether the item comes from a muted source domain, or from an author muted for the item's
     * service (matched by user id or username).
     */
    public boolean isMuted(FeedItem item) {
        if (!hasUserState() || state.state.data == null) {
            return false;
        }
        UserState.Data data = state.state.data;
        String domain = item.getSourceDomain();
        // A muted source domain is enough, whatever the item's service or author.
        if (domain != null && data.mutedSourceDomains != null && data.mutedSourceDomains.contains(domain)) {
            return true;
        }
        if (item.getService() == null) {
            return false;
        }
        // A probe MutedAuthor built from the item's service, its username and the user id of its
        // author section link; state.isAuthorMuted decides which fields must match.
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.serviceName = item.getService();
        author.authorUsername = item.getAuthorUsername();
        FeedSectionLink authorLink = item.getAuthorSectionLink();
        author.authorID = authorLink != null ? authorLink.userID : null;
        // An item with neither a username nor an author id can't match an author and counts as not
        // muted.
        return (author.authorUsername != null || author.authorID != null) && state.isAuthorMuted(author);
    }

    /** Keeps the user's answer to the rate-the-app prompt ("yes" or "no") in the user state. */
    public void setRateState(String reply) {
        // Only marked modified; nothing is sent until saveState or pushUserState runs.
        ensureState().state.data.rateMeReply = reply;
        state.modified = true;
    }

    // ---- hiding items, saving

    /** Hides the item for good: its source URL goes into the user state's hidden URLs, which is sent to the server. */
    public void hideItem(FeedItem item) {
        // Items without a source URL can't be hidden, which matches isItemHidden, since that also
        // needs the URL.
        if (item.getSourceURL() == null) {
            return;
        }
        UserState current = ensureState();
        if (current.state.data.hiddenURLStrings == null) {
            current.state.data.hiddenURLStrings = new ArrayList<>();
        }
        // Sent only when addHiddenURL returns true; pushUserState sends everything else the state
        // holds too.
        if (current.addHiddenURL(item.getSourceURL())) {
            pushUserState(null);
        }
    }

    /** Stores the followed sections' rows and sends a changed user state to the server. */
    public void save() {
        // Every followed section's row is written with its current index as pos, and the state
        // goes out afterwards if it is modified.
        for (Section section : sections) {
            saveSection(section);
        }
        saveState();
    }



    // ---- magazines of others the user contributes to

    /** The magazines of other users this user contributes to, as the server last listed them. */
    public List<Magazine> contributorMagazines = new ArrayList<>();

    /** Asks the server for the magazines this user contributes to and keeps them (MAGAZINES_CHANGED). */
    public void fetchContributorMagazines() {
        FlipboardManager.getInstance().getFlapClient().getClient().getContributorMagazines(uid)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.MagazineListResult>() {
                    @Override
                    public void onNext(flipboard.model.MagazineListResult result) {
                        // Replaced by a new list rather than changed in place, and null from the
                        // server gives an empty list. Only eventBus hears MAGAZINES_CHANGED.
                        contributorMagazines = result.magazines != null ? new ArrayList<>(result.magazines) : new ArrayList<Magazine>();
                        eventBus.post(new UserEventData(UserEventType.MAGAZINES_CHANGED, User.this, null));
                    }
                });
    }

    /** True when the user contributes to the magazine with that target (someone else's magazine). */
    public boolean isContributorMagazine(String magazineTarget) {
        if (magazineTarget == null) {
            return false;
        }
        for (Magazine magazine : contributorMagazines) {
            // Matched by magazineTarget only, whereas isContributorSection asks the section to
            // match each magazine's remote id.
            if (magazineTarget.equals(magazine.magazineTarget)) {
                return true;
            }
        }
        return false;
    }

    /** True when the section is a magazine of someone else that the user contributes to. */
    public boolean isContributorSection(Section section) {
        for (Magazine magazine : contributorMagazines) {
            if (section.matchesRemoteId(magazine.remoteid)) {
                return true;
            }
        }
        return false;
    }

    // ---- unread notifications (lead)

    /** The unread notification count the home header badge shows; nothing in this build fetches it yet. */
    public int unreadNotificationCount;


    /** Whether the user muted the Flipboard author with this user id. */
    public boolean isAuthorMuted(String uid) {
        if (!hasUserState()) {
            return false;
        }
        // Probes with the "flipboard" service and an author id only, without a username.
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.serviceName = "flipboard";
        author.authorID = uid;
        return state.isAuthorMuted(author);
    }


    /**
     * Counts a flip the user just made (or took back) in the locally cached flip count
     * ("local_flip_count", which the profile shows until the server's metrics come again), and
     * tells the observers the metrics changed.
     */
    public void updateLocalFlipCount(boolean increment) {
        android.content.SharedPreferences prefs = FlipboardManager.getPreferences();
        // Example: a stored 0 and a decrement give -1, which Math.max stores as 0; a stored 3 and
        // an increment give 4. Only eventBus hears METRICS_CHANGED.
        int count = prefs.getInt("local_flip_count", 0) + (increment ? 1 : -1);
        prefs.edit().putInt("local_flip_count", Math.max(count, 0)).apply();
        eventBus.post(new UserEventData(UserEventType.METRICS_CHANGED, this, null));
    }

    // ---- notifications list shown

    /**
     * The notifications list was just refreshed and shown, so nothing is unread any more; tells
     * the observers (the home header badge) the unread count changed.
     */
    public void onNotificationsUpdated() {
        unreadNotificationCount = 0;
        // Only eventBus hears this; the notifier's observers do not.
        eventBus.post(new UserEventData(UserEventType.UNREAD_NOTIFICATIONS_UPDATED, this, null));
    }

    // ---- report issue

    /** The email addresses of this user's linked accounts, or null when none of them has one. */
    public List<String> getEmailAddresses() {
        List<String> emails = new ArrayList<>();
        synchronized (accounts) {
            for (Account account : accounts.values()) {
                String email = account.getUserService() != null ? account.getUserService().getEmail() : null;
                // An address shared by several accounts is kept once, in the order the map yields
                // them; accounts without a UserService are skipped.
                if (email != null && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        }
        return emails.isEmpty() ? null : emails;
    }


    // ---- likes and state sync

    /**
     * Counts a like the user just made (or took back) in the locally cached like count
     * ("local_like_count", which the profile shows until the server's metrics come again), and
     * tells the observers the metrics changed.
     */
    public void onItemLiked(boolean liked) {
        android.content.SharedPreferences prefs = FlipboardManager.getPreferences();
        // Clamped the same way as updateLocalFlipCount, so the stored count never goes below 0.
        int count = prefs.getInt("local_like_count", 0) + (liked ? 1 : -1);
        prefs.edit().putInt("local_like_count", Math.max(count, 0)).apply();
        eventBus.post(new UserEventData(UserEventType.METRICS_CHANGED, this, null));
    }

    /**
     * True from scheduling until the posted runnable starts; requests made in that window are
     * dropped.
     */
    private boolean stateSyncScheduled;

    /**
     * Syncs a signed-in user (accounts, magazines, state) with the server on the main thread soon;
     * asks made before it ran join the one pending.
     */
    public void scheduleStateSync() {
        if (!hasValidUid() || stateSyncScheduled) {
            return;
        }
        stateSyncScheduled = true;
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Cleared before sync starts, so a request made while this sync runs schedules
                // another one.
                stateSyncScheduled = false;
                sync();
            }
        });
    }

    /**
     * Fetches the user's info (v1/flipboard/userInfo) and takes its linked accounts and magazines;
     * the callback then gets the info, or the error.
     */
    public void fetchAccount(final FlapService.ResultCallback<flipboard.model.UserInfo> callback) {
        // Sends the same revision as sync, but the state in the answer is not taken and no sync
        // events fire; with no observeOn, the callback runs on the thread the request answers on.
        int revision = hasUserState() ? state.getRevision() : UserState.INITIAL_REVISION;
        FlipboardManager.getInstance().getFlapClient().getClient().userInfo(revision)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.UserInfo>() {
                    @Override
                    public void onNext(flipboard.model.UserInfo result) {
                        flipboard.model.UserInfo info = result.userInfo != null ? result.userInfo : result;
                        updateAccounts(info.myServices, info.myReadLaterServices);
                        setMagazines(info.magazines);
                        callback.onSuccess(info);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e.getMessage());
                    }
                });
    }
}
