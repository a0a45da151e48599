/*
 * Collects recent context for crash reports: capped queues of breadcrumbs and network URLs, each
 * entry also passed to FirebaseCrash.log, plus the last item, section and screen seen.
 */
package flipboard.model;

import com.google.firebase.crash.FirebaseCrash;

import flipboard.base.BaseModel;
import flipboard.service.Account;
import flipboard.service.User;
import flipboard.service.FlipboardManager;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends BaseModel {

    public final Breadcrumbs breadcrumbs = new Breadcrumbs();

    public String lastItemId;
    public String lastItemSectionId;
    public String lastItemSourceUrl;
    public String lastSectionId;
    public String lastEnteredScreen;
    public final LinkedList<String> networkRequestUrls = new LinkedList<>();

    public static class Breadcrumbs extends BaseModel {
        public final Queue<String> crumbs = new LinkedList<>();
        private static final int MAX_CRUMBS = 20;

        public void add(String breadcrumb) {
            // Drops the oldest crumb once 20 are held, so after the 21st add the queue holds
            // crumbs 2 through 21.
            if (crumbs.size() >= MAX_CRUMBS) {
                crumbs.poll();
            }

            crumbs.offer(breadcrumb);
            FirebaseCrash.log(breadcrumb);
        }
    }

    public void trackNetworkUrl(String networkUrl) {
        // Locks on the list itself so concurrent callers cannot interleave the size check, the
        // poll and the offer; the list keeps at most 50 URLs.
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= 50) {
                networkRequestUrls.poll();
            }

            networkRequestUrls.offer(networkUrl);
            FirebaseCrash.log(networkUrl);
        }
    }

    public static String getUserIdForCrash() {
        User user = FlipboardManager.getInstance().getCurrentUser();
        Account account = user.getAccountForService("flipboard");
        if (account != null) {
            return account.userService.getScreenname();
        }

        // Falls back to the user's uid when the user has no account for the "flipboard" service.
        return user.uid;
    }
}
