/*
 * Models the user's server-side state as nested objects. UserState holds one State, and that State
 * holds one Data with hidden URLs, muted authors, share services, push settings and unknown keys.
 * Callers change data through UserState's methods, which reach into state.data and set the
 * transient modified flag when something changed. The State copy constructor builds a separate
 * Data with new list containers, and UserState(UserState) uses it to take a snapshot of another
 * state. Muted-author lookups use the equals methods of TargetAuthor and MutedAuthor, which match
 * on service plus either ID or username.
 */
package flipboard.model;

import android.support.v4.util.ArrayMap;

import flipboard.base.BaseModel;
import flipboard.base.UnknownElementsHolder;
import flipboard.toolbox.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's state. Comprises all state besides the user's identity like section list, settings, ratemereply, etc.
 */
public class UserState extends FlapObjectResult {
    /**
     * Returned by getRevision when no revision string is set, so a state with no revision reports
     * -1, below any non-negative parsed revision.
     */
    public static final int INITIAL_REVISION = -1;
    static final String USER = String.valueOf("user");
    public String type = USER;
    public String revision;
    public UserStatistics statistics;
    public long userid;

    public State state;

    public UserState() {
    }

    public UserState(UserInfo userInfo) {
        // Takes the first entry of the states list returned by userInfo.get(); by the List
        // contract an empty list makes get(0) throw IndexOutOfBoundsException.
        state = userInfo.get().states.get(0);
    }

    public UserState(UserState userState) {
        // Copies through State's copy constructor, so a null source still yields a non-null state
        // with empty hidden-URL, muted-author and section lists.
        state = new State(userState == null ? null : userState.state);
    }

    public boolean empty() {
        // Only a missing State counts as empty; a State whose lists are all empty does not.
        return state == null;
    }

    /**
     * Set by the mutators below when they change data; being transient keeps it out of serializers
     * that honour that keyword.
     */
    public transient boolean modified;

    public boolean addHiddenURL(String url) {
        // When the list is null this returns false and stores nothing; otherwise the result
        // follows List.add.
        if (state.data.hiddenURLStrings != null && state.data.hiddenURLStrings.add(url)) {
            modified = true;
        } else {
            return false;
        }
        return true;
    }

    public boolean isHiddenURL(String url) {
        // Each link of the chain is checked, so a missing state, data or list reads as not hidden
        // instead of throwing.
        return state != null && state.data != null && state.data.hiddenURLStrings != null && state.data.hiddenURLStrings.contains(url);
    }

    public void addSection(TocSection section) {
        state.data.tocSections.add(section);
    }

    public boolean muteAuthors(List<MutedAuthor> authors) {
        int addedCount = 0;
        for (MutedAuthor author : authors) {
            // Authors with no service, or with neither ID nor username, can never match under
            // MutedAuthor.equals, so they are skipped instead of stored.
            if ((author.authorID == null && author.authorUsername == null) || author.serviceName == null) {
                continue;
            }

            // contains uses MutedAuthor.equals, so an author that matches an existing entry by ID
            // or by username is not added twice; getMutedAuthors creates the list on first use.
            if (!state.data.getMutedAuthors().contains(author)) {
                state.data.getMutedAuthors().add(author);
                addedCount++;
            }
        }
        // Example: muting [A, A] on an empty list adds A once, because contains finds the second
        // A, so the method returns true.
        modified = addedCount > 0;
        return addedCount > 0;
    }

    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        int removedCount = 0;
        if (state.data.mutedAuthors != null) {
            for (MutedAuthor author : authors) {
                // List.remove(Object) drops only the first entry equal to each author, matched by
                // MutedAuthor.equals.
                if (state.data.mutedAuthors.remove(author)) {
                    removedCount++;
                }
            }
        }
        modified = removedCount > 0;
        return removedCount > 0;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        // Null-safe like isHiddenURL, and unlike muteAuthors it never creates the list.
        return state != null && state.data != null && state.data.mutedAuthors != null && state.data.mutedAuthors.contains(author);
    }

    public int getRevision() {
        return state.getRevision();
    }

    public List<String> getSelectedShareServices() {
        return state.data.getSelectedShareServices();
    }

    public void setSelectedShareServices(List<String> selectedShareServices) {
        state.data.selectedShareServices = selectedShareServices;
        modified = true;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        // Data hands back a fresh copy, so edits to the returned map only take effect through
        // setPushNotificationSettings; null when data is missing.
        return state.data != null ? state.data.getPushNotificationSettings() : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> pushNotificationSettings) {
        if (state == null || state.data == null) {
            return;
        }

        // Stores the caller's map itself, not a copy.
        state.data.pushNotificationSettings = pushNotificationSettings;
        modified = true;
    }

    public static class State extends BaseModel {
        public Data data;
        public String type;
        public long dateModified;
        public String revision;
        public boolean unmodified;

        public State() {
        }

        // Deep clone
        public State(State state) {
            // Data is always new, even for a null source, and the null checks further down leave
            // it with empty hidden-URL and muted-author lists.
            data = new Data();

            if (state != null) {
                type = state.type;
                dateModified = state.dateModified;
                revision = state.revision;

                if (state.data != null) {
                    if (state.data.hiddenURLStrings != null) {
                        data.hiddenURLStrings = new ArrayList<String>(state.data.hiddenURLStrings);
                    }
                    if (state.data.mutedAuthors != null) {
                        data.mutedAuthors = new ArrayList<MutedAuthor>(state.data.mutedAuthors);
                    }

                    data.mutedSourceDomains = new ArrayList<>(state.data.mutedSourceDomains);
                    data.pushNotificationSettings = state.data.pushNotificationSettings;
                    data.emailAddressesForBugReporting = state.data.emailAddressesForBugReporting;
                    data.prominenceOverrideType = state.data.prominenceOverrideType;
                    if (state.data._more != null) {
                        // _more gets its own ArrayMap, so keys added to either map afterwards stay
                        // separate.
                        data._more = new ArrayMap<String, Object>();
                        data._more.putAll(state.data._more);
                    }
                    if (state.data.flipboardCompanyFollowPromptBlacklist != null) {
                        data.flipboardCompanyFollowPromptBlacklist = new ArrayList<String>(state.data.flipboardCompanyFollowPromptBlacklist);
                    }
                    data.rateMeReply = state.data.rateMeReply;
                    if (state.data.selectedShareServices != null) {
                        data.selectedShareServices = new ArrayList<String>(state.data.selectedShareServices);
                    }
                }
            }

            if (data.hiddenURLStrings == null) {
                data.hiddenURLStrings = new ArrayList<String>();
            }
            if (data.mutedAuthors == null) {
                data.mutedAuthors = new ArrayList<MutedAuthor>();
            }
            // Sections are never copied: the clone always starts with an empty section list.
            data.tocSections = new ArrayList<TocSection>();
        }

        public int getRevision() {
            // Example: revision "12" gives 12 and null gives -1; a non-numeric string makes
            // Integer.parseInt throw NumberFormatException.
            return revision == null ? INITIAL_REVISION : Integer.parseInt(revision);
        }
    }

    public static class Data extends BaseModel implements UnknownElementsHolder {
        /**
         * Holds incoming keys that have no matching field, exposed through the
         * UnknownElementsHolder methods below.
         */
        public Map<String, Object> _more;
        public String rateMeReply;
        public List<String> hiddenURLStrings;
        public List<MutedAuthor> mutedAuthors;
        public List<String> mutedSourceDomains = new ArrayList<String>();

        public List<String> emailAddressesForBugReporting;

        public String prominenceOverrideType;

        public Map<String, Boolean> pushNotificationSettings;

        public List<String> selectedShareServices;

        public List<String> flipboardCompanyFollowPromptBlacklist;

        List<String> getSelectedShareServices() {
            return selectedShareServices;
        }

        Map<String, Boolean> getPushNotificationSettings() {
            Map<String, Boolean> settings;
            // Both branches return a new ArrayMap, empty when nothing is stored, so callers always
            // get a non-null map they can change freely.
            if (pushNotificationSettings == null) {
                settings = new ArrayMap<String, Boolean>();
            } else {
                settings = new ArrayMap<String, Boolean>();
                settings.putAll(pushNotificationSettings);
            }
            return settings;
        }

        public List<TocSection> tocSections;

        public List<MutedAuthor> getMutedAuthors() {
            // Created lazily so muteAuthors can add to data that arrived without this field.
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<MutedAuthor>();
            }
            return mutedAuthors;
        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> _more) {
            this._more = _more;
        }
    }

    public static class TargetAuthor extends BaseModel {
        public String serviceName;
        @SuppressWarnings("unused")
        public String authorDisplayName;
        public String authorID;
        public String authorUsername;

        @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
        @Override
        public boolean equals(Object o) {
            if (o instanceof TargetAuthor) {
                TargetAuthor other = (TargetAuthor) o;
                // Both service names must be present and equal; after that one shared non-null ID
                // or one shared non-null username is enough. Example: same service, IDs "1" and
                // "2", both usernames "x" gives true.
                if (other.serviceName == null || serviceName == null || !StringUtil.equals(other.serviceName, serviceName)) {
                    return false;
                }

                return (other.authorID != null && authorID != null && other.authorID.equals(authorID)) ||
                        (other.authorUsername != null && authorUsername != null && StringUtil.equals(other.authorUsername, authorUsername));
            }
            return false;
        }
    }

    public static class MutedAuthor extends TargetAuthor implements UnknownElementsHolder {
        public Map<String, Object> _more;

        @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
        @Override
        public boolean equals(Object o) {
            // Only another MutedAuthor can be equal, so a plain TargetAuthor never matches; the
            // remaining rules are the same as in TargetAuthor.equals.
            if (o instanceof MutedAuthor) {
                MutedAuthor other = (MutedAuthor) o;
                if (other.serviceName == null || serviceName == null || !StringUtil.equals(other.serviceName, serviceName)) {
                    return false;
                }

                return (other.authorID != null && authorID != null && other.authorID.equals(authorID)) ||
                        (other.authorUsername != null && authorUsername != null && StringUtil.equals(other.authorUsername, authorUsername));
            }
            return false;

        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }

        @Override
        public void setUnknownElements(Map<String, Object> _more) {
            this._more = _more;
        }
    }
}
