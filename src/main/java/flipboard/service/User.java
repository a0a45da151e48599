package flipboard.service;

import flipboard.model.Magazine;
import flipboard.model.TocSection;
import flipboard.model.UserState;
import flipboard.toolbox.Observables;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.MessageBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in (or anonymous, uid "0") user: the sections it follows, its magazines and its
 * server-side state (whose data lists the followed sections).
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
    public List<Magazine> magazines = new ArrayList<>();
    public UserState state;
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

    public boolean hasUserState() {
        return state != null && !state.empty();
    }

    // ---- magazines

    public List<Magazine> getMagazines() {
        return magazines;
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
}
