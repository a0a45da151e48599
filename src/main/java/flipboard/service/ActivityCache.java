/*
 * Answers activity requests for item ids. It fetches them from the service only when connected on
 * wifi, and otherwise builds the answer from stored JSON of earlier replies. fetchActivity first
 * claims each id in pendingIds so ids already in flight are skipped. A network fetch holds those
 * claims until one second after the reply, while the offline paths release them at once.
 * Successful replies are stored per item id, and loadFromCache turns that JSON back into items.
 */
package flipboard.service;

import flipboard.base.JsonHelper;
import flipboard.model.CommentaryResult;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches activity; delivers cached activity if there is no connection or no wifi.
 *
 * TODO rename; it is more than a cache
 */
public final class ActivityCache {
    static final FlipLog log = FlipLog.getLogger("activity");

    /**
     * A set of item ids that we're waiting for responses for.
     */
    final ConcurrentHashMap<String, String> pendingIds;

    /** Item ids mapped to their JSON activity responses, keeping the 1000 most recently used */
    final Map<String, String> cache;

    public ActivityCache() {
        pendingIds = new ConcurrentHashMap<String, String>();
        // The third argument selects access order, so every get or put moves an entry to the end
        // and removeEldestEntry evicts the least recently used entry once a put makes the size
        // 1001. The synchronized wrapper matters because, in access order, even get changes the
        // map's structure.
        cache = Collections.synchronizedMap(new LinkedHashMap<String, String>(100, 1.0f, true) {
            @Override protected final boolean removeEldestEntry(Map.Entry<String, String> entry) {
                return size() > 1000;
            }
        });
    }

    public final void fetchActivity(List<String> ids, final FlapService.CommentaryCallback callback) {
        // remove duplicates and filter out items we've recently fetched
        List<String> filteredIds = null;
        for (String id : ids) {
            // Example: ids [a, a, b] with b already pending yield [a], since the second a and b
            // both fail putIfAbsent; null ids and ids starting with "synthetic" never get claimed.
            if (id != null
                    && !id.startsWith("synthetic")
                    && pendingIds.putIfAbsent(id, id) == null) {
                if (filteredIds == null) {
                    filteredIds = new ArrayList<String>();
                }
                filteredIds.add(id);
            }
        }

        // -1 is logged when nothing survived, because filteredIds stays null rather than empty.
        log.debug("%d of %d ids need fetching", filteredIds == null ? -1 : filteredIds.size(), ids.size());
        // With nothing to fetch, the caller still receives onSuccess with an empty item list.
        if (filteredIds == null) {
            CommentaryResult commentaryResult = new CommentaryResult();
            commentaryResult.items = new ArrayList<CommentaryResult.Item>();
            callback.onSuccess(commentaryResult);
            return;
        }

        // No request is made here, so the claims are dropped right away and the callback is
        // answered synchronously from the stored JSON.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            for (String id : filteredIds) {
                pendingIds.remove(id);
            }

            log.debug("not fetching activity for %,d items, no connection", filteredIds.size());
            loadFromCache(filteredIds, callback);

        } else if (FlipboardManager.getInstance().getNetworkManager().isNotOnWifi()) {
            for (String id : filteredIds) {
                pendingIds.remove(id);
            }

            log.debug("not fetching activity for %,d items, no wifi", filteredIds.size());
            loadFromCache(filteredIds, callback);

        } else {
            log.debug("fetching activity for %,d items", filteredIds.size());

            final List<String> fetchedIds = filteredIds;
            final FlapService.CommentaryCallback wrappedCallback = new FlapService.CommentaryCallback() {
                @Override
                public final void onSuccess(CommentaryResult response) {
                    // Claims are released only after the delay, so requests for the same ids
                    // arriving within that second are still filtered out as pending.
                    clearPendingIds();

                    if (response != null && response.items != null) {
                        for (CommentaryResult.Item item : response.items) {
                            String json = JsonHelper.toJson(item);
                            // Storing each item under its own id lets later offline calls return
                            // it, and refreshes its place in the recency order.
                            cache.put(item.id, json);
                        }
                    }

                    callback.onSuccess(response);
                }

                @Override
                public final void onError(String errorMessage) {
                    clearPendingIds();
                    callback.onError(errorMessage);
                }

                private void clearPendingIds() {
                    // release the fetched ids one second later
                    FlipboardManager.getInstance().postDelayed(1000, new Runnable() {
                        @Override public void run() {
                            for (String id : fetchedIds) {
                                pendingIds.remove(id);
                            }
                        }
                    });
                }
            };

            User user = FlipboardManager.getInstance().getCurrentUser();
            FlapService flapService = FlipboardManager.getInstance().flapClientCore;
            flapService.getCommentary(user, filteredIds, wrappedCallback);
        }
    }

    /**
     * Builds one item per id, in request order. A stored entry is parsed back with ttl 60; an
     * unknown id gets a placeholder from Item.make() holding just the id, with ttl 10. A null or
     * empty list returns without calling the callback.
     */
    private void loadFromCache(List<String> ids, FlapService.CommentaryCallback callback) {
        if (ids == null || ids.size() == 0) {
            return;
        }

        List<CommentaryResult.Item> items = new ArrayList<CommentaryResult.Item>();

        int numCached = 0;
        for (String id : ids) {
            String json = cache.get(id);
            if (json != null) {
                CommentaryResult.Item item = JsonHelper.fromJson(json, CommentaryResult.Item.class);
                item.ttl = 60;
                items.add(item);
                numCached++;
            } else {
                CommentaryResult.Item item = CommentaryResult.Item.make();
                item.id = id;
                item.ttl = 10;
                items.add(item);
            }
        }

        if (numCached > 0) {
            log.info("found %,d cached entries of %,d", numCached, ids.size());
        }

        CommentaryResult commentaryResult = new CommentaryResult();
        commentaryResult.items = items;
        callback.onSuccess(commentaryResult);
    }
}
