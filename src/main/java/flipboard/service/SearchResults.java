/*
 * Holds a search query and its result entries and starts section searches. fetchSearchResults
 * records the query and type, then enqueues a request; the response goes to the caller's callback,
 * and results is not filled here. SearchResultEntry turns a section, magazine or account into a
 * result row. It fills the shared SearchResultItem fields and keeps a lowercase copy of the title
 * as searchText. ResultsCallback hands back result items together with their see-more URLs.
 */
package flipboard.service;

import flipboard.model.Magazine;
import flipboard.model.SearchResultItem;
import flipboard.model.TocSection;
import flipboard.model.UserService;

import java.util.HashSet;
import java.util.List;

public final class SearchResults {

    /**
     * The search query that was searched
     */
    public String query;

    /**
     * The requested search type
     */
    public int count;

    /**
     * List of search results
     */
    public List<SearchResultEntry> results;

    /**
     * type is stored in count and sent as the search type. A null seeMore leaves the request's
     * default in place. The current time is used as the request id.
     */
    public final void fetchSearchResults(String query, int type, FlapService.SearchCallback callback, String seeMore) {
        this.query = query;
        this.count = type;
        FlapService flapService = FlipboardManager.getInstance().flapClientCore;
        User user = FlipboardManager.getInstance().getCurrentUser();
        FlapService.SectionSearchRequest sectionSearchRequest = flapService.new SectionSearchRequest(user);
        sectionSearchRequest.query = query;
        sectionSearchRequest.searchType = type;
        sectionSearchRequest.callback = callback;
        if (seeMore != null) {
            sectionSearchRequest.seeMore = seeMore;
        }
        sectionSearchRequest.requestId = System.currentTimeMillis();
        sectionSearchRequest.enqueue();
    }

    public static boolean isNotBlank(String text) {
        // Whitespace-only text counts as blank: "  " gives false.
        return text != null && text.trim().length() > 0;
    }

    public static final class SearchResultEntry extends SearchResultItem {
        public String searchText;

        public SearchResultEntry(Section section) {
            this.remoteid = section.tocSection.getRemoteid();
            this.title = section.getDisplayTitle();
            this.imageURL = section.tocSection.getImageUrl();

            TocSection tocSection = section.tocSection;

            // The checks run in order, so a section that is both a topic and a magazine becomes a
            // topic. Anything unmatched is a source.
            if (section.isTopic()) {
                feedType = FEED_TYPE_TOPIC;
            } else if (section.isMagazine()) {
                feedType = FEED_TYPE_MAGAZINE;
            } else if (section.isProfile()) {
                feedType = FEED_TYPE_PROFILE;
            } else {
                feedType = FEED_TYPE_SOURCE;
            }

            // For a service's own section with a connected account, show the account name.
            boolean isFlipboardSection = kotlin.jvm.internal.Intrinsics.areEqual(tocSection.getService(), tocSection.getRemoteid()) && FlipboardManager.getInstance().getCurrentUser().hasAccountForService(tocSection.getService());
            if (isFlipboardSection) {
                // The account is looked up by the section's content service. If no account is
                // found, the description stays unset.
                Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService(section.getContentServiceName());
                if (account != null) {
                    this.description = account.getName();
                }
            }

            this.imageURL = tocSection.getImageUrl();
            this.service = tocSection.getService();

            StringBuilder sb = new StringBuilder();
            if (title != null) {
                sb.append(title);
            }
            // searchText is the lowercased title, or empty when there is no title. It is
            // lowercased with the default locale.
            this.searchText = sb.toString().toLowerCase();
        }

        public SearchResultEntry(Magazine magazine) {
            this.remoteid = magazine.remoteid;
            this.title = magazine.title;
            this.imageURL = magazine.imageURL;
            this.description = magazine.description;

            feedType = FEED_TYPE_MAGAZINE;

            StringBuilder sb = new StringBuilder();
            if (title != null) {
                sb.append(title);
            }
            this.searchText = sb.toString().toLowerCase();
        }

        public SearchResultEntry(Account account) {
            UserService userService = account.userService;
            // Flipboard accounts point at their profile section; other services use the service's
            // own remote id.
            if ("flipboard".equals(account.getService())) {
                this.remoteid = userService.getProfileSection().remoteid;
            } else {
                this.remoteid = userService.getRemoteid();
            }

            this.title = account.getName();
            this.description = account.userService.getScreenname();
            this.imageURL = userService.getProfileImageUrl();
            feedType = FEED_TYPE_PROFILE;

            StringBuilder sb = new StringBuilder();
            if (title != null) {
                sb.append(title);
            }
            // service comes from the user service's name here, not from the account's service
            // string.
            this.service = userService.getName();
            this.searchText = sb.toString().toLowerCase();

        }

    }

    public interface ResultsCallback {
        void onResults(List<SearchResultItem> results, HashSet<String> seeMoreUrls);
    }
}
