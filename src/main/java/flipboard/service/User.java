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

    public enum UserEventType {
        SECTIONS_CHANGED, SECTION_ADDED, SECTION_REMOVED, FOLLOWING_CHANGED,
        ACCOUNT_ADDED, ACCOUNT_REMOVED, META_MODIFIED,
        MAGAZINES_CHANGED, MAGAZINE_REMOVED, BOARDS_CHANGED, BOARD_REMOVED,
        METRICS_CHANGED, MUTED_AUTHORS_CHANGED, SYNC_SUCCEEDED, SYNC_FAILED
    }

    /** What happened to a user, with the object it concerns (a section, an account ...). */
    public static class UserEventData extends MessageBus.Message<UserEventType> {
        public final User user;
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

        public SectionEvent(UserEventType type, User user, Section section) {
            super(type, user, section);
            this.section = section;
        }
    }

    public String uid;
    public final List<Section> sections = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    public List<Magazine> magazines = new ArrayList<>();
    public UserState state;
    /** Whether the user's profile is private, as the server last reported it. */
    public boolean privateProfile;
    public final Section coverStoriesSection;
    public long lastRefreshTime;
    public final MessageBus<UserEventData, UserEventType> eventBus = new MessageBus<>();
    private final Observables.Notifier<User, UserEventType, Object> notifier = new Observables.Notifier<>(this);

    public User(String uid) {
        this.uid = uid;
        coverStoriesSection = new Section(Section.coverStoriesRemoteId, null, null, "flipboard", null, false);
    }

    // ---- identity

    public void setUid(String newUid) {
        uid = newUid;
    }

    /** A server-issued uid; "0" is the anonymous user. */
    public boolean hasValidUid() {
        return uid != null && !"0".equals(uid);
    }

    /** A copy of the user's state (an empty one when there is none yet) to change and save back. */
    public UserState copyUserState() {
        return new UserState(ensureState());
    }

    /** True when the user hid the item (its source URL is in the state's hidden URLs). */
    public boolean isItemHidden(FeedItem item) {
        return hasUserState() && item.getSourceURL() != null && state.isHiddenURL(item.getSourceURL());
    }

    public boolean hasUserState() {
        return state != null && !state.empty();
    }

    // ---- accounts

    /** The linked account of the given service ("flipboard", "twitter" ...), or null. */
    public Account getAccountForService(String service) {
        synchronized (accounts) {
            return accounts.get(service);
        }
    }

    public boolean hasAccountForService(String service) {
        return getAccountForService(service) != null;
    }

    /** True until the user signs in with (or creates) a Flipboard account. */
    public boolean hasNoFlipboardAccount() {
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
        return account != null ? account.getUserService().getSubscriptionLevel() : null;
    }

    // ---- magazines

    public List<Magazine> getMagazines() {
        return magazines;
    }

    public List<Magazine> getAllMagazines() {
        return magazines;
    }

    /** The user's magazine with that remote id (or magazine target), or null. */
    public Magazine findMagazine(String id) {
        if (id == null) {
            return null;
        }
        for (Magazine magazine : magazines) {
            if (id.equals(magazine.remoteid) || id.equals(magazine.magazineTarget)) {
                return magazine;
            }
        }
        return null;
    }

    public void setMagazines(List<Magazine> newMagazines) {
        magazines = newMagazines != null ? new ArrayList<>(newMagazines) : new ArrayList<Magazine>();
        eventBus.post(new UserEventData(UserEventType.MAGAZINES_CHANGED, this, null));
    }

    // ---- sections

    public Section findSection(String remoteId) {
        if (remoteId == null) {
            return null;
        }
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
            section = new Section(link.remoteid, link.feedType, link.title, link.service, link.imageURL, link._private);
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
        if (findSection(section.tocSection.getRemoteid()) != null) {
            return;
        }
        sections.add(section);
        ensureState().state.data.tocSections.add(section.tocSection);
        state.modified = true;
        if (notify) {
            notifier.notifyObservers(UserEventType.SECTION_ADDED, section);
            eventBus.post(new SectionEvent(UserEventType.SECTION_ADDED, this, section));
        }
    }

    public void removeSection(Section section) {
        if (!sections.remove(section)) {
            return;
        }
        if (hasUserState() && state.state.data != null && state.state.data.tocSections != null) {
            List<TocSection> toc = state.state.data.tocSections;
            for (int i = toc.size() - 1; i >= 0; i--) {
                if (toc.get(i).getRemoteid().equals(section.tocSection.getRemoteid())) {
                    toc.remove(i);
                }
            }
            state.modified = true;
        }
        notifier.notifyObservers(UserEventType.SECTION_REMOVED, section);
        eventBus.post(new SectionEvent(UserEventType.SECTION_REMOVED, this, section));
    }

    /** Drops later copies of sections that are followed twice. */
    public void removeDuplicateSections() {
        Set<String> seen = new HashSet<>();
        List<Section> duplicates = new ArrayList<>();
        for (Section section : sections) {
            if (!seen.add(section.tocSection.getRemoteid())) {
                duplicates.add(section);
            }
        }
        if (!duplicates.isEmpty()) {
            sections.removeAll(duplicates);
            notifier.notifyObservers(UserEventType.SECTIONS_CHANGED, null);
        }
    }

    private UserState ensureState() {
        if (state == null || state.state == null) {
            state = new UserState(state);
        }
        if (state.state.data.tocSections == null) {
            state.state.data.tocSections = new ArrayList<>();
        }
        return state;
    }

    // ---- refresh

    public boolean shouldRefresh(long now) {
        return now - lastRefreshTime >= REFRESH_INTERVAL_MS;
    }

    public void updateLastRefreshTime() {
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
        return FlipboardManager.getInstance().getUsersDatabase().getWritableDatabase();
    }

    /** Reads this user's followed sections and linked accounts from the users database. */
    public void load() {
        new Rows(database()).read();
    }

    /** Reads the rows of this user from the users database tables. */
    private class Rows extends DatabaseHandler {
        Rows(SQLiteDatabase db) {
            database = db;
        }

        @Override
        protected void createTables() {
            // The tables are created by UsersDatabaseProvider.
        }

        void read() {
            List<Section> loaded = new ArrayList<>();
            query("SELECT * FROM sections WHERE uid = ? ORDER BY pos", uid);
            while (cursor.moveToNext()) {
                byte[] descriptor = getBlob("descriptor");
                TocSection toc = descriptor != null ? JsonHelper.fromJsonBytes(descriptor, TocSection.class) : null;
                if (toc == null) {
                    toc = new TocSection(getString("sectionId"));
                    toc.setTitle(getString("title"));
                    toc.setService(getString("service"));
                    toc.setImageURL(getString("image"));
                    toc.set_private(getBoolean("private"));
                }
                byte[] metaData = getBlob("metaData");
                Section.Meta meta = metaData != null ? JsonHelper.fromJsonBytes(metaData, Section.Meta.class) : null;
                Section section = new Section(toc, meta != null ? meta : new Section.Meta());
                section.dbId = getInt("id");
                loaded.add(section);
            }
            cursor.close();
            sections.clear();
            sections.addAll(loaded);

            Map<String, Account> loadedAccounts = new HashMap<>();
            query("SELECT * FROM accounts WHERE uid = ?", uid);
            while (cursor.moveToNext()) {
                Account account = new Account(this);
                loadedAccounts.put(account.getService(), account);
            }
            cursor.close();
            synchronized (accounts) {
                accounts.clear();
                accounts.putAll(loadedAccounts);
            }
        }
    }

    /** Removes this user's rows (state, sections, accounts) from the users database. */
    public void delete() {
        SQLiteDatabase db = database();
        String[] args = new String[]{uid};
        db.delete("userstate", "uid = ?", args);
        db.delete("sections", "uid = ?", args);
        db.delete("accounts", "uid = ?", args);
    }

    /** Stores a followed section's row (its entry and its meta) again after it changed. */
    public void saveSection(Section section) {
        int pos = sections.indexOf(section);
        if (pos < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("service", section.tocSection.getService());
        values.put("sectionId", section.tocSection.getRemoteid());
        values.put("remoteId", section.tocSection.getRemoteid());
        values.put("title", section.tocSection.getTitle());
        values.put("image", section.tocSection.getImageUrl());
        values.put("private", section.tocSection.get_private());
        values.put("pos", pos);
        values.put("descriptor", JsonHelper.toJson(section.tocSection).getBytes());
        values.put("metaData", JsonHelper.toJson(section.getMeta()).getBytes());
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

    /** Mutes a source domain in the user state; false when it was muted already. */
    public boolean muteDomain(String domain) {
        ensureState();
        List<String> muted = state.state.data.mutedSourceDomains;
        if (muted.contains(domain)) {
            return false;
        }
        muted.add(domain);
        state.modified = true;
        return true;
    }

    /**
     * Moves the followed section at index from to index to. The user state's list of sections
     * takes the same order, and the stored positions of the sections in between are updated.
     */
    public void moveSection(int from, int to) {
        Section section = sections.remove(from);
        sections.add(to, section);
        if (hasUserState() && state.state.data != null && state.state.data.tocSections != null) {
            List<TocSection> toc = state.state.data.tocSections;
            List<TocSection> ordered = new ArrayList<>(toc.size());
            for (Section s : sections) {
                for (TocSection entry : toc) {
                    if (entry.getRemoteid().equals(s.tocSection.getRemoteid())) {
                        ordered.add(entry);
                        break;
                    }
                }
            }
            for (TocSection entry : toc) {
                if (!ordered.contains(entry)) {
                    ordered.add(entry);
                }
            }
            toc.clear();
            toc.addAll(ordered);
            state.modified = true;
        }
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            saveSection(sections.get(i));
        }
        notifier.notifyObservers(UserEventType.SECTIONS_CHANGED, section);
        eventBus.post(new SectionEvent(UserEventType.SECTIONS_CHANGED, this, section));
    }

    /** Asks the server for the magazines this user owns and keeps them (MAGAZINES_CHANGED). */
    public void fetchMagazines() {
        FlipboardManager.getInstance().getFlapClient().getClient().getUserMagazines(uid)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.MagazineListResult>() {
                    @Override
                    public void onNext(flipboard.model.MagazineListResult result) {
                        setMagazines(result.magazines);
                    }
                });
    }

    /**
     * Follows the section from the given screen (nav_from). A person's profile is also followed on
     * the server (v1/social/follow). adMetric is the ad's follow impression id when the section came
     * from an ad; it is reported with the ad through AdManager.trackAdView once AdManager is in the
     * build.
     */
    public void followSection(Section section, String from, String adMetric, flipboard.model.Ad ad) {
        addSection(section);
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
        removeSection(section);
        if (section.isProfile() && section.tocSection.getUserid() != null) {
            FlipboardManager.getInstance().getFlapClient().getClient()
                    .unfollow(java.util.Collections.singletonList(section.tocSection.getUserid()), section.getService(), null)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new flipboard.toolbox.rx.EmptyObserver<flipboard.model.FlapObjectResult>());
        }
        logFollow(flipboard.toolbox.usage.UsageEvent.EventAction.unsubscribe, section, from);
    }

    private static void logFollow(flipboard.toolbox.usage.UsageEvent.EventAction action, Section section, String from) {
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
        synchronized (accounts) {
            addAccounts(updated, added, services, false);
            addAccounts(updated, added, readLaterServices, true);
            for (Account old : accounts.values()) {
                if (!updated.containsValue(old)) {
                    removed.add(old);
                }
            }
            accounts.clear();
            accounts.putAll(updated);
        }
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
            if (account != null && account.isAccountOf(service.getService(), service.getUserid())) {
                account.userService = service;
                account.meta.isReadLaterService = readLater;
            } else {
                account = new Account(service, readLater);
                added.add(account);
            }
            updated.put(service.getService(), account);
        }
    }

    /** The user's name at the given service ("flipboard" ...): its account's screen name, or null. */
    public String getUsernameForService(String service) {
        Account account = getAccountForService(service);
        return account != null ? account.getUserService().getScreenname() : null;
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
        if (domain != null && data.mutedSourceDomains != null && data.mutedSourceDomains.contains(domain)) {
            return true;
        }
        if (item.getService() == null) {
            return false;
        }
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.serviceName = item.getService();
        author.authorUsername = item.getAuthorUsername();
        FeedSectionLink authorLink = item.getAuthorSectionLink();
        author.authorID = authorLink != null ? authorLink.userID : null;
        return (author.authorUsername != null || author.authorID != null) && state.isAuthorMuted(author);
    }

    /** Keeps the user's answer to the rate-the-app prompt ("yes" or "no") in the user state. */
    public void setRateState(String reply) {
        ensureState().state.data.rateMeReply = reply;
        state.modified = true;
    }
}
