/*
 * Groups share and magazine actions for the current user of FlipboardManager: scaling an image for
 * sharing, asking the client core to remove an item, set a magazine cover or delete a magazine,
 * passing chosen share targets through an intent, and inviting contributors. Network calls report
 * back through ResultCallback. When the server confirms a delete, deleteMagazine also updates the
 * user's local magazine list and subscriptions and notifies listeners. putShareTargets and
 * getShareTargets work only as a pair, since they share the extra's key and its flattened
 * key-value layout.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.R;
import flipboard.gui.board.SectionMagazineActions;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlapService.ResultCallback;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ShareHelper {
    /**
     * Uses the share screen's logger, so messages from both land under one log.
     */
    public static final FlipLog log = ShareActivity.log;

    /**
     * Scales the image at a URI for sharing and returns its path (null on failure),
     * allowing more pixels when the connection is fast.
     */
    public static String prepareShareImage(Activity context, String uri) {
        FlipboardManager flap = FlipboardManager.getInstance();
        int maxPixels;
        String imagePath;
        // A fast connection allows 2097152 pixels, about 3.6 times the 589824 allowed otherwise.
        if (flap.getNetworkManager().isFastConnection()) {
            maxPixels = 2097152;
        } else {
            maxPixels = 589824;
        }
        try {
            imagePath = FlipboardUtils.scaleImageForShare(context, uri, maxPixels);
        } catch (IOException e) {
            FlipLog.MAIN.warnThrowable(e);
            imagePath = null;
        }
        return imagePath;
    }

    public static void removeItemFromMagazine(
            Section section, FeedItem item, final ResultCallback<Map<String, Object>> callback) {
        FlipboardManager flap = FlipboardManager.getInstance();
        // The target comes from both the section and the item; removal needs it to be non-null and
        // needs the current user to own the section or to be the item's author.
        String magazineTarget = FlipboardUtils.getMagazineTarget(section, item);
        if (magazineTarget == null ||
                (!section.isOwnedBy(flap.getCurrentUser()) && !item.isAuthor(flap.getCurrentUser()))) {
            FlipLog.MAIN.error("can't remove item %s from magazine %s", item.getTitle(), magazineTarget);
            // On this path the callback is never called.
            return;
        }

        flap.flapClientCore.new RemoveItemRequest(flap.getCurrentUser()).removeItem(magazineTarget, item, callback);
    }

    public static void addItemToMagazine(
            Section section, FeedItem item, final ResultCallback<Map<String, Object>> callback) {
        FlipboardManager flap = FlipboardManager.getInstance();
        // The item is sent as the cover of the magazine named in this section's meta.
        String magazineTarget = section.getMeta().getMagazineTarget();
        flap.flapClientCore.setMagazineCover(flap.getCurrentUser(), magazineTarget, item, callback);
    }

    public static void shareToMagazine(Magazine magazine, final ResultCallback<Map<String, Object>> callback) {
        FlipboardManager flap = FlipboardManager.getInstance();
        // Same call as addItemToMagazine but with no item, for a magazine given directly.
        flap.flapClientCore.setMagazineCover(flap.getCurrentUser(), magazine.magazineTarget, null, callback);
    }

    public static void deleteMagazine(final FlipboardActivity activity, final String magazineTarget) {
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        flipboardManager.flapClientCore.new DeleteMagazineRequest(flipboardManager.getCurrentUser()).deleteMagazine(
                magazineTarget, new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                log.debug("magazine deleted %s", result);
                User user = flipboardManager.getCurrentUser();
                Magazine magazine = null;
                // A null magazine list skips the local removal.
                if (user.magazines != null) {
                    for (Magazine candidate : user.magazines) {
                        if (candidate.magazineTarget.equals(magazineTarget)) {
                            magazine = candidate;
                            break;
                        }
                    }
                }
                if (magazine != null) {
                    user.magazines.remove(magazine);
                    Section section = user.findSection(magazine.remoteid);
                    // The debug line is written only when unsubscribe returns true.
                    if (section != null && user.unsubscribe(section, true, true, null)) {
                        User.log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                    }
                }
                // The change goes out twice, through the event bus and through the observer list,
                // so both kinds of listener hear it; MAGAZINE_REMOVED then follows on the bus
                // alone.
                user.eventBus.post(new User.UserEventData(User.UserEventType.MAGAZINES_CHANGED, user, null));
                user.notifyObservers(User.UserEventType.MAGAZINES_CHANGED, null);
                FlipboardManager.getInstance().getCurrentUser().eventBus.post(
                        new User.UserEventData(User.UserEventType.MAGAZINE_REMOVED,
                                FlipboardManager.getInstance().getCurrentUser(), null));
            }

            @Override
            public void onError(final String result) {
                // The error dialog is posted to the UI thread because the callback's thread is not
                // set here.
                flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SectionMagazineActions.showDeleteError(activity);
                    }
                });
                log.debug("deleting magazine failed %s", result);
            }
        });
    }

    /**
     * Write target lists as String arrays to an intent so the
     * selected sharing targets can be read back with {@link #getShareTargets(Intent)}.
     */
    public static void putShareTargets(Intent intent, Map<String, Object> map) {
        if (map != null && map.size() > 0) {
            final int originalLength = map.size();
            // Entries are flattened into alternating keys and values, so {a=1, b=x} becomes [a, 1,
            // b, x]; each value is turned into a string, so a null value throws
            // NullPointerException. A null or empty map writes no extra.
            ArrayList<String> flatList = new ArrayList<>(originalLength * 2);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                flatList.add(entry.getKey());
                flatList.add(entry.getValue().toString());
            }
            intent.putStringArrayListExtra("flipboard.extra.selectedShareTargets", flatList);
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getShareTargets(Intent intent) {
        Map<String, Object> targets = null;
        final List<String> targetList =
                intent.getStringArrayListExtra("flipboard.extra.selectedShareTargets");
        if (targetList != null && targetList.size() > 0) {
            targets = new android.support.v4.util.ArrayMap<>();
            final int flatLength = targetList.size();
            // Reads pairs two elements at a time; the bound flatLength - 1 drops an unpaired last
            // element, so a list of five gives two entries. Values come back as strings whatever
            // their original type, and a pair with a null value is skipped.
            for (int index = 0; index < flatLength - 1; index += 2) {
                String key = targetList.get(index);
                String value = targetList.get(index + 1);
                if (value != null) {
                    targets.put(key, value);
                }
            }
        }
        // Null when the extra is missing or empty.
        return targets;
    }

    public static void inviteContributor(
            final FlipboardActivity activity, final Section section, final String from) {
        // invitations always go out by e-mail
        final boolean byEmail = true;
        // The section's remote id, title and image are shortened into a pair: the first value is
        // passed on as the author display name and the second as the magazine URL.
        FlipboardManager.getInstance().getFlapClient().shortenSection(
                activity, section.tocSection.getRemoteid(), section.getTitle(), section.tocSection.getImageUrl(), true)
                .doOnNext(new rx.functions.Action1<Pair<String, String>>() {
                    @Override
                    public void call(Pair<String, String> result) {
                        if (byEmail) {
                            inviteByEmail(activity, section, result.first, result.second, from);
                        } else {
                            inviteByMessage(activity, section, result.first, result.second, from);
                        }
                    }
                })
                .compose(LifecycleTransformers.<Pair<String, String>>bindActivityLifecycle(activity))
                .subscribe(new EmptyObserver<Pair<String, String>>());
    }

    static void inviteByEmail(
            FlipboardActivity activity, Section section,
            String authorDisplayName, String magazineUrl, String from) {
        // Passes the section's author name and title together with the two values from the
        // shortened link.
        SocialActions.inviteToContribute(activity, section.getAuthorDisplayName(),
                section.getTitle(), authorDisplayName, magazineUrl);

        // Records the magazine, link, partner and starting screen, with email as the target.
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.url, magazineUrl)
                .set(UsageEvent.CommonEventData.partner_id, section.getMeta().getPartnerId())
                .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                .set(UsageEvent.CommonEventData.nav_from, from)
                .submit();
    }

    static void inviteByMessage(
            FlipboardActivity activity, Section section,
            String authorDisplayName, String magazineUrl, String from) {
        // The invite text is filled with the section title and then the author display name, and
        // shared as plain text.
        ScreenUtil.shareText(activity,
                String.format(FlipboardManager.getInstance().getResources().getString(R.string.message_invite_to_contribute_body), section.getTitle(), authorDisplayName));
        // Same event as the e-mail path but without a target id.
        UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.magazine_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.url, magazineUrl)
                .set(UsageEvent.CommonEventData.partner_id, section.getMeta().getPartnerId())
                .set(UsageEvent.CommonEventData.nav_from, from)
                .submit();
    }
}
