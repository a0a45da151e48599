/*
 * Fetches feed items from the server and applies them to sections, either as a full refresh of
 * several sections or as a next-page load for one. Both paths build an Rx chain: the response body
 * is streamed into FeedItem objects, null, typeless and childless sidebar-group items are dropped,
 * the stream stops after a user-reset item, and user-metadata items are removed and collected into
 * an UpdateResults. Each remaining item goes to processFeedItem. That method updates section
 * metadata, applies end-of-stream actions, routes sidebar items, or appends content items to a
 * FetchResult, and on end of stream writes those items into the section. A refresh publishes one
 * shared stream, splits it by sectionID for each section, and connects it only after every section
 * has subscribed.
 */
package flipboard.service

import android.os.SystemClock
import rx.Observable
import flipboard.experiments.ExperimentTracker
import flipboard.gui.section.groupGalleryItems
import flipboard.io.SectionCache
import flipboard.base.JsonHelper
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.UserServices
import flipboard.toolbox.Observer
import flipboard.toolbox.WebUtils
import flipboard.toolbox.containsText
import flipboard.toolbox.createObservable
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnComputation
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.FlipLog
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException

object FeedUpdater {
    /**
     * Every debug call below is guarded by log.enabled, so the interpolated messages are not built
     * when logging is off.
     */
    private val log = FlipLog.getLogger("updateFeed")
    
    /**
     * Content type of the refresh POST body. It is nullable because okhttp3's MediaType.parse
     * returns null for a string it cannot parse. It is assigned once in init.
     */
    private val formMediaType: MediaType?
    private var sequence = 1337L
    
    /**
     * The sequence counter declared above is read and advanced only through the synchronized
     * nextRequestId, so concurrent requests get distinct ids that count up from its initial value.
     */
    init {
        formMediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
    }
    
    /**
     * Delegates with every optional argument left at its default: limit from config, no extra
     * sections, no flags and no listener.
     */
    fun refreshSectionsAuto(sectionsToUpdate: Collection<Section>, wasAutoRefresh: Boolean): Boolean {
        return refreshSections(sectionsToUpdate, wasAutoRefresh)
    }
    
    /**
     * Starts an asynchronous refresh. It returns true once the request is wired and connected, not
     * once it succeeds; results reach the sections later through processFeedItem. A negative limit
     * means the configured initial item count. The flags keys apic, apiv and apit are forwarded to
     * the request, and the listener is added as an observer of every section that gets refreshed.
     */
    @JvmStatic
    fun refreshSections(
        sectionsToUpdate: Collection<Section>,
        wasAutoRefresh: Boolean,
        limit: Int = -1,
        otherSectionsToRequest: List<Section>? = null,
        flags: Map<String, String>? = null,
        sectionUpdateListener:
            (Observer<Section, Section.UpdateMessage, Any>)? =
            null): Boolean {
        val requestId = nextRequestId()
        if (log.enabled) {
            log.debug("[$requestId] >> REFRESH BEGIN")
        }
        
        // Only automatic refreshes respect the on-demand mobile data setting; a refresh with
        // wasAutoRefresh false goes ahead on mobile data.
        if (wasAutoRefresh) {
            val networkManager = FlipboardManager.instance.networkManager
            if (networkManager.isOndemandMobile()) {
                if (log.enabled) {
                    log.debug("[$requestId] << REFRESH END (aborted, mobile data usage set to 'on-demand')")
                }
                return false
            }
        }
        
        // Drops client-created sections, sections with an update already in progress, and sections
        // of a known service the user has no account for.
        val thisSectionsToUpdate = sectionsToUpdate.filter {
            shouldUpdateSection(requestId, it, false)
        }
        
        // Returning false here means no request is made and no section state is touched.
        if (thisSectionsToUpdate.isEmpty()) {
            if (log.enabled) {
                log.debug("[$requestId] << REFRESH END (no sections to refresh)")
            }
            return false
        }
        
        // Keyed by remoteId, so two sections with the same remoteId collapse into the later one.
        // Insertion order is kept, so sections with ids x and y produce "x,y". Each key is also
        // the updateId that item sectionIDs are matched against below.
        val sectionsById = LinkedHashMap<String?, Section>()
        for (section in thisSectionsToUpdate) {
            sectionsById[section.remoteId] = section
        }
        val sectionUpdateIds = sectionsById.keys.joinToString(",")
        
        // For example, limit -1 uses FeedFetchInitialItemCount from config, while an explicit 0
        // stays 0.
        val requestLimit =
            if (limit < 0) ConfigAccess.getConfigSetting().FeedFetchInitialItemCount
            else limit
        
        // Stays null when no extra sections are given, and the request then receives null for that
        // parameter.
        val otherSectionIdsToRequest = otherSectionsToRequest?.joinToString(",") {
            it.tocSection.remoteid
        }
        
        // Shared by all sections being refreshed. It holds the locally known items by id, which
        // are used both to build the request body and to restore abbreviated items in the
        // response. If two sections hold the same id, the later section's object wins.
        val allKnownItemsForSection = LinkedHashMap<String, FeedItem>()
        
        for (section in sectionsById.values) {
            if (log.enabled) {
                
                log.debug("[$requestId]     [${section.displayTitle}] refreshing section, " +
                                  "wasAutoRefresh: $wasAutoRefresh, " +
                                  "limit: $requestLimit, " +
                                  "remote ID: ${section.remoteId}")
            }
            
            // The listener is added and never removed in this method, so it stays attached after
            // the refresh ends.
            sectionUpdateListener?.let {
                section.addObserver(it)
            }
            
            // Setting in-progress here is what makes a second refresh or loadMore skip this
            // section in shouldUpdateSection until the per-section doOnTerminate clears it.
            section.ended = false
            section.setInProgress(true)
            // elapsedRealtime is time since boot, not wall-clock time.
            section.fetchTime = SystemClock.elapsedRealtime()
            
            // At most requestLimit items with an id are sent per section, so with a limit of 20
            // and 50 cached items only the first 20 are sent.
            section.items.filter { it.id != null }.take(requestLimit).forEach {
                allKnownItemsForSection[it.id!!] = it
            }
        }
        
        val body: RequestBody
        
        // Builds a form body of repeated item fields. Each value is the item id followed directly
        // by its hashCode read as an unsigned 32-bit decimal: id "a1" with hashCode -1 becomes
        // "item=a14294967295". The mask maps any Int into 0..4294967295.
        if (allKnownItemsForSection.isNotEmpty()) {
            body = RequestBody.create(formMediaType,
                                      allKnownItemsForSection.values.joinToString("&item=", prefix = "item=")
                                      { it.id + (it.hashCode.toLong() and 0xffffffffL) }
                                              .toByteArray(Charsets.UTF_8))
        } else {
            // With no known items the request is still sent, with an empty body of the same
            // content type.
            body = RequestBody.create(formMediaType, byteArrayOf())
        }
        
        // One UpdateResults is shared by the whole response across all sections. Metadata items
        // fill it, and applyUserState reads it once on completion.
        val updateInfo = UpdateResults()
        
        // This chain is cold until connect. publish turns it into a ConnectableObservable, so a
        // single network request feeds every per-section subscriber below.
        val refreshObservable = FlipboardManager.instance.flapClient.client
                .refreshFeeds(
                        sectionUpdateIds, wasAutoRefresh, requestLimit,
                        otherSectionIdsToRequest,
                        flags?.get("apic"), flags?.get("apiv"), flags?.get("apit"), body)
                .subscribeOnIo()
                .flatMap(rx.functions.Func1 { response: ResponseBody ->
                    parseFeedItems(response)
                })
                .map(rx.functions.Func1 { item: FeedItem? ->
                    if (item?.let { it.id != null && it.type == null } == true) {
                        // An item with an id but no type is an abbreviated reference to an item
                        // the client sent in the body. Swapping in the local copy lets it pass
                        // shouldProcessItemOrNull, which drops typeless items.
                        val existingItem = allKnownItemsForSection[item.id]
                        if (existingItem != null) {
                            if (log.enabled) {
                                log.debug("[$requestId]     swapping abbreviated item for existing item (${item.id})")
                            }
                            // return@Func1 returns from this lambda only, replacing the item in
                            // the stream; it does not leave refreshSections.
                            return@Func1 existingItem
                        } else {
                            // When no match is found, the abbreviated item continues unchanged and
                            // the type filter then drops it.
                            if (log.enabled) {
                                log.debug("[$requestId]     couldn't find existing item match for " +
                                                  "abbreviated item (${item.id})")
                            }
                        }
                    }
                    // After this map, items are filtered, the stream stops after the first
                    // resetUser item (takeUntil still emits that item), and userMetadata items are
                    // removed.
                    item
                })
                .filter(rx.functions.Func1 { item: FeedItem? -> shouldProcessItemOrNull(requestId, item) })
                .takeUntil(rx.functions.Func1 { item: FeedItem? -> handleResetUser(requestId, item!!) })
                .filter(rx.functions.Func1 { item: FeedItem? -> !processUserMetaData(requestId, item!!, updateInfo) })
                .doOnCompleted(rx.functions.Action0 {
                    // Runs only on normal completion, including the completion triggered by
                    // takeUntil after a resetUser item; an error skips it, so user state is not
                    // applied.
                    applyUserState(requestId, updateInfo)
                })
                .doOnTerminate(rx.functions.Action0 {
                    // Runs once for the shared stream, on completion or error, after the
                    // per-section subscribers have been notified.
                    if (log.enabled) {
                        log.debug("[$requestId] << REFRESH END (all section refreshes completed!)")
                    }
                    FlipboardManager.instance.currentUser.removeDuplicateSections()
                })
                .publish()
        
        // Each section gets its own subscriber to the shared stream. Every item is delivered to
        // all subscribers, and each keeps only the items whose sectionID equals its key.
        for ((updateId, section) in sectionsById) {
            // A new list per section, with requestLimit as its initial capacity. Items collect
            // here and replace the section's items only when the end-of-stream item arrives.
            // hasMore starts true so pickTocItem may choose a TOC item.
            var fetchResult = FetchResult(ArrayList(requestLimit), true)
            
            // An item whose sectionID matches no key is dropped by every subscriber. The non-null
            // assertion relies on null items having been filtered upstream.
            val sectionFeedObservable = refreshObservable
                    .filter(rx.functions.Func1 { item: FeedItem? -> item!!.sectionID == updateId })
                    .doOnSubscribe(rx.functions.Action0 {
                        // doOnSubscribe fires at subscribe time, before connect, so every section
                        // posts FetchCleared before any network data arrives.
                        if (log.enabled) {
                            log.debug("[$requestId]     [${section.displayTitle}] FETCH_TRIGGERED")
                        }
                        section.fetchEvents.post(Section.FetchEvent.FetchCleared(false))
                    })
            
            // Guards the first-item work below. A section that receives no items never gets
            // FetchStarted and keeps its previous itemBased value.
            var once = true
            // Each item is processed with autoRefresh false whatever wasAutoRefresh is, so the
            // end-of-stream branch always clears hidden, touches the section and may schedule the
            // next cover-stories page.
            sectionFeedObservable
                    .doOnNext(rx.functions.Action1<FeedItem?> {
                        if (once) {
                            once = false
                            if (log.enabled) {
                                log.debug("[$requestId]     [${section.displayTitle}] FETCH_STARTED")
                            }
                            // Clearing itemBased allows loadMore again unless this refresh's
                            // end-of-stream item sets it back.
                            section.itemBased = false
                            section.fetchEvents.post(Section.FetchEvent.FetchStarted(false))
                        }
                    })
                    .doOnNext(rx.functions.Action1 { item: FeedItem? ->
                        processFeedItem(requestId, item!!, section, /* autoRefresh */ false, fetchResult)
                    })
                    .doOnError(rx.functions.Action1 { e: Throwable ->
                        // catch net not available first
                        if (!FlipboardManager.instance.networkManager.isNetworkAvailable()) {
                            // An error in the shared stream reaches every section's subscriber, so
                            // each section logs, reports and notifies on its own.
                            if (log.enabled) {
                                log.debug("[$requestId] << REFRESH ERROR (network unavailable, connected=" +
                                                  "${FlipboardManager.instance.networkManager.isConnected()}, " +
                                                  "paused=${FlipboardManager.instance.networkManager.background})")
                            }
                        } else {
                            // A non-fatal report is skipped for network-class errors unless
                            // LogUpdateFeedFailuresCausedByNetworkErrors is set. Every other error
                            // is reported with the request parameters.
                            if (!ConfigAccess.getConfigSetting().LogUpdateFeedFailuresCausedByNetworkErrors && isNetworkError(e)) {
                                // Network errors are only reported when the config asks for it
                                
                            } else {
                                CrashReporter.reportNonFatal(IllegalStateException("Feed refresh failed", e),
                                                             """wasAutoRefresh=${wasAutoRefresh}
                                                             |limit=$requestLimit
                                                             |sectionId=${section.tocSection.remoteid}
                                                             |updateId=$updateId
                                                             |sectionUpdateIds=$sectionUpdateIds""".trimMargin())
                            }
                        }
                        if (log.enabled) {
                            log.debug("[$requestId]     [${section.displayTitle}] EXCEPTION")
                        }
                        // Observers get EXCEPTION followed by END_UPDATE with true, the value a
                        // completed refresh also sends; load-more sends false.
                        section.notifyObservers(Section.UpdateMessage.EXCEPTION, e)
                        section.notifyObservers(Section.UpdateMessage.END_UPDATE, true)
                        section.fetchEvents.post(Section.FetchEvent.FetchFailed(false, e))
                    })
                    .doOnTerminate(rx.functions.Action0 {
                        // Runs on completion or error and releases the in-progress flag set before
                        // the request, so later refreshes of this section are no longer skipped.
                        section.overrideRemoteId = null
                        section.setInProgress(false)
                    })
                    .subscribe(EmptyObserver())
        }
        
        // Start the shared feed stream now that every section is subscribed
        val connection = arrayOfNulls<rx.Subscription>(1)
        // Connecting triggers the network request. Connecting before the loop would let items be
        // emitted before later sections had subscribed, and those items would be lost.
        refreshObservable.connect(rx.functions.Action1<rx.Subscription> { connection[0] = it })
        return true
    }
    
    /**
     * A single-section refresh with no extra sections and no listener.
     */
    @JvmStatic
    fun refreshSectionWithMap(
        section: Section,
        wasAutoRefresh: Boolean,
        limit: Int = -1,
        flags: Map<String, String>? = null): Boolean {
        return refreshSections(listOf(section), wasAutoRefresh, limit, flags = flags)
    }
    
    @JvmStatic
    fun refreshSectionAuto(section: Section, wasAutoRefresh: Boolean): Boolean {
        // Uses the configured initial count as the limit.
        return refreshSectionWithMap(section, wasAutoRefresh)
    }
    
    @JvmStatic
    fun refreshSectionWithLimit(section: Section, limit: Int): Boolean {
        // Always treated as a user refresh, so on-demand mobile data does not block it.
        return refreshSectionWithMap(section, false, limit)
    }
    
    @JvmStatic
    fun normalizeSection(section: Section) {
        // This takes the latest non-null nextPageKey in list order, because the list is reversed
        // and the first element is taken. For keys [null, "a", "b"] the reversed non-null list is
        // ["b", "a"], so "b" is used. With no key at all, loadMore aborts.
        val pageKey = section.items
            .reversed()
            .mapNotNull { it.nextPageKey }
            .firstOrNull()
        
        // A null pageKey makes loadMore log and return without a request. No flags are passed.
        loadMore(section, pageKey, null)
    }
    
    /**
     * Same as normalizeSection: loads the page after the latest nextPageKey found in the section's
     * items.
     */
    fun loadNextPage(section: Section) {
        normalizeSection(section)
    }
    
    /**
     * Appends the next page to a section. The new items are added after a copy of the current
     * items and written to the section only on end of stream. The method returns nothing; skipped
     * cases are only logged.
     */
    @JvmStatic
    fun loadMore(section: Section, pageKey: String?, flags: Map<String, String>?) {
        val requestId = nextRequestId()
        if (log.enabled) {
            log.debug("[$requestId] >> LOAD-MORE BEGIN")
        }
        // Blank keys such as "  " are rejected as well as null.
        if (pageKey.isNullOrBlank()) {
            if (log.enabled) {
                log.debug("[$requestId] << LOAD-MORE END (aborted, pageKey is null or blank)")
            }
            return
        }
        
        // hidden is set when an end-of-stream item carries the "refresh" action, and only a
        // refresh's end of stream clears it, so load-more stays blocked until then.
        if (section.hidden) {
            if (log.enabled) {
                log.debug("[$requestId] << LOAD-MORE END (aborted, section refresh is required by server)")
            }
            return
        }
        
        // Passing true adds the itemBased check, which blocks paging after the server marked the
        // feed as finished.
        if (!shouldUpdateSection(requestId, section, true)) {
            if (log.enabled) {
                log.debug("[$requestId] << LOAD-MORE END (no sections to load more)")
            }
            return
        }
        
        if (log.enabled) {
            log.debug("[$requestId]     [${section.displayTitle}] loading more for section, " +
                              "pageKey: $pageKey, " +
                              "remote ID: ${section.remoteId}")
        }
        
        
        // The same in-progress marking as a refresh, but no fetch time is recorded and no listener
        // is attached.
        section.ended = false
        section.setInProgress(true)
        
        // The page size always comes from config; callers cannot override it.
        val limit = ConfigAccess.getConfigSetting().FeedFetchLoadMoreItemCount
        
        // The key is URL-encoded before being sent, and the encoded form is what appears in crash
        // reports.
        var encodedPageKey = WebUtils.urlEncode(pageKey)
        
        val updateInfo = UpdateResults()
        // Starts from a copy of the current items so the page is appended. hasMore false means
        // pickTocItem is never called during load-more.
        var fetchResult = FetchResult(ArrayList(section.items), false)
        
        // Unlike a refresh, this chain is not published and has one subscriber. It also has no
        // abbreviated-item swap, so typeless items are simply dropped.
        val refreshObservable = FlipboardManager.instance.flapClient.client
                .loadMoreForFeed(section.remoteId, limit, encodedPageKey,
                                 flags?.get("apic"), flags?.get("apiv"), flags?.get("apit"))
                .subscribeOnIo()
                .flatMap(rx.functions.Func1 { response: ResponseBody ->
                    parseFeedItems(response) })
                .filter(rx.functions.Func1 { item: FeedItem? -> shouldProcessItemOrNull(requestId, item) })
                .takeUntil(rx.functions.Func1 { item: FeedItem -> handleResetUser(requestId, item) })
                .filter(rx.functions.Func1 { item: FeedItem -> !processUserMetaData(requestId, item, updateInfo) })
                .doOnSubscribe(rx.functions.Action0 {
                    // Posted with true so listeners can tell a load-more apart from a refresh.
                    if (log.enabled) {
                        log.debug("[$requestId]     [${section.displayTitle}] FETCH_TRIGGERED")
                    }
                    section.fetchEvents.post(Section.FetchEvent.FetchCleared(true))
                })
        
        // Unlike a refresh, the first item does not reset itemBased.
        var once = true
        // Items are processed with autoRefresh true, so end of stream does not clear hidden, does
        // not touch the section, schedules no cover-stories page and sends END_UPDATE false.
        refreshObservable
                .doOnNext(rx.functions.Action1<FeedItem> {
                    if (once) {
                        once = false
                        if (log.enabled) {
                            log.debug("[$requestId]     [${section.displayTitle}] FETCH_STARTED")
                        }
                        section.fetchEvents.post(Section.FetchEvent.FetchStarted(true))
                    }
                })
                .doOnNext(rx.functions.Action1 { item: FeedItem ->
                    processFeedItem(requestId, item, section, true, fetchResult)
                })
                .doOnCompleted(rx.functions.Action0 {
                    // As with a refresh, this runs only on normal completion.
                    applyUserState(requestId, updateInfo)
                })
                .doOnError(rx.functions.Action1 { e: Throwable ->
                    // catch net not available first
                    if (!FlipboardManager.instance.networkManager.isNetworkAvailable()) {
                        if (log.enabled) {
                            log.debug("[$requestId] << LOAD-MORE ERROR (network unavailable, connected=" +
                                              "${FlipboardManager.instance.networkManager.isConnected()}, " +
                                              "paused=${FlipboardManager.instance.networkManager.background})")
                        }
                    } else {
                        // Uses the same reporting rule as a refresh; the report context here
                        // includes the encoded page key.
                        if (!ConfigAccess.getConfigSetting().LogUpdateFeedFailuresCausedByNetworkErrors && isNetworkError(e)) {
                            // Network errors are only reported when the config asks for it
                            
                        } else {
                            CrashReporter.reportNonFatal(IllegalStateException("Feed load-more failed", e),
                                                         """limit=$limit
                                                         |pageKey=$encodedPageKey
                                                         |sectionId=${section.tocSection.remoteid}""".trimMargin())
                        }
                    }
                    if (log.enabled) {
                        log.debug("[$requestId]     [${section.displayTitle}] EXCEPTION")
                    }
                    section.notifyObservers(Section.UpdateMessage.EXCEPTION, e)
                    // false here, where a refresh sends true.
                    section.notifyObservers(Section.UpdateMessage.END_UPDATE, false)
                    section.fetchEvents.post(Section.FetchEvent.FetchFailed(true, e))
                })
                .doOnTerminate(rx.functions.Action0 {
                    // A single terminate handler releases the section and cleans up duplicate
                    // sections, on success or error.
                    if (log.enabled) {
                        log.debug("[$requestId] << LOAD-MORE END " +
                                          "(section load-more completed!)")
                    }
                    section.overrideRemoteId = null
                    section.setInProgress(false)
                    FlipboardManager.instance.currentUser.removeDuplicateSections()
                })
                .subscribe(EmptyObserver())
    }
    
    /**
     * The checks run in order and the first one that fails decides, logging its reason.
     */
    private fun shouldUpdateSection(requestId: Long, section: Section, loadMore: Boolean): Boolean {
        if (section.isFromSingleItem) {
            if (log.enabled) {
                log.debug("[$requestId]     [${section.displayTitle}] skipping section " +
                                  "(section is synthetically created on the client; it should never be updated)")
            }
            return false
        }
        
        if (section.inProgress.get()) {
            if (log.enabled) {
                log.debug("[$requestId]     [${section.displayTitle}] skipping section " +
                                  "(another update request for this section is already in progress)")
            }
            return false
        }
        
        // itemBased is set when the end-of-stream item said neverLoadMore or carried a
        // noItemStatus other than -1. This check only applies to load-more.
        if (loadMore && section.itemBased) {
            if (log.enabled) {
                log.debug("[$requestId]     [${section.displayTitle}] skipping section " +
                                  "(trying to load more items, but already reached end of feed)")
            }
            section.ended = false
            return false
        }
        
        // The account check only applies when the section's remoteid is a known config service;
        // other sections pass without it.
        if (FlipboardManager.instance.isConfigServiceKnown(section.tocSection.remoteid)) {
            if (!FlipboardManager.instance.currentUser.hasAccountForService(section.tocSection.remoteid)) {
                if (log.enabled) {
                    log.debug("[$requestId]     [${section.displayTitle}] skipping section " +
                                      "(not logged in to section's service account)")
                }
                return false
            }
        }
        
        return true
    }
    
    
    /**
     * Public because both pipelines filter with it. A sidebar group whose items is null is
     * dropped, but one with an empty list passes.
     */
    fun shouldProcessItemOrNull(requestId: Long, item: FeedItem?): Boolean {
        if (item == null) {
            if (log.enabled) {
                log.debug("[$requestId]     skipping item (item is null)")
            }
            return false
        }
        
        if (item.type == null) {
            if (log.enabled) {
                // Filters out the end-of-stream item
                log.debug("[$requestId]     skipping item (item has no type, may be the end-of-stream item)")
            }
            return false
        }
        
        if (item.isSidebar && "group" == item.sidebarType && item.items == null) {
            if (log.enabled) {
                log.debug("[$requestId]     skipping item (item is a sidebar group, but has no child items)")
            }
            return false
        }
        
        return true
    }
    
    /**
     * Groups and albums with children get a mutable copy of their children, gallery grouping when
     * they are storyboards, and recursion into every child. A group with null children takes the
     * leaf branch.
     */
    private fun normalizeItem(item: FeedItem) {
        val childItems = item.items
        if (childItems != null && (item.isGroup || item.isAlbum)) {
            // Make the group items mutable
            item.items = childItems.toMutableList()
            
            // Group gallery items together if applicable
            if (item.isStoryBoard) {
                groupGalleryItems(item)
            }
            
            // Recursively normalize the items in the group
            item.items?.forEach {
                normalizeItem(it)
            }
        } else {
            // isBlank is true for "" and for whitespace, so both become null; a null excerpt is
            // left as is.
            if (item.excerptText?.isBlank() ?: false) {
                item.excerptText = null
            }
            
            // plainText and strippedExcerptText are read here ahead of their later use
            var plainText = item.plainText
            plainText = item.strippedExcerptText
        }
    }
    
    /**
     * A discovered revision takes precedence: the new-user-id push only happens when no revision
     * was found, and only if the current uid is valid.
     */
    fun applyUserState(requestId: Long, userState: UpdateResults) {
        if (userState.discoveredNewRevision != 0) {
            if (log.enabled) {
                log.debug("[$requestId]     checking for new user state revision")
            }
            FlipboardManager.instance.currentUser.checkRevision(userState.discoveredNewRevision)
        } else if (userState.foundNewUserId) {
            if (FlipboardManager.instance.currentUser.hasValidUid()) {
                if (log.enabled) {
                    log.debug("[$requestId]     updating to new user ID in user state")
                }
                FlipboardManager.instance.currentUser.pushUserState(null)
            }
        }
    }
    
    
    // Handles the userMetadata item: picks up a new state revision, the user's
    // accounts, or a newly assigned user ID.
    fun processUserMetaData(requestId: Long, item: FeedItem, userState: UpdateResults): Boolean {
        if (item.isType("userMetadata")) {
            if (log.enabled) {
                log.debug("[$requestId]     processing user meta data")
            }
            item.user?.let { serverUser: UserServices ->
                if (FlipboardManager.instance.currentUser.hasUserState()) {
                    val serverStateRevisions = serverUser.stateRevisions
                    val newRevision = serverStateRevisions?.user
                    if (newRevision != null) {
                        // parseInt throws NumberFormatException on a non-numeric revision, and
                        // inside the Rx filter that becomes a stream error. A later metadata item
                        // overwrites an earlier revision.
                        userState.discoveredNewRevision = Integer.parseInt(newRevision)
                        if (log.enabled) {
                            log.debug("[$requestId]     processing user meta data - discovered new user state revision")
                        }
                    }
                    val myServices = serverUser.myServices
                    val myReadLaterServices = serverUser.myReadLaterServices
                    FlipboardManager.instance.currentUser.updateAccounts(myServices, myReadLaterServices)
                } else if (serverUser.userid > 0) {
                    if (log.enabled) {
                        log.debug("[$requestId]     processing user meta data - found new user ID: ${serverUser.userid}")
                    }
                    FlipboardManager.instance.currentUser.setUid(serverUser.userid.toString())
                    userState.foundNewUserId = true
                }
                
                // Update experiment definitions and settings
                ExperimentTracker.setServerExperiments(serverUser.experiments)
            }
            // Experiment definitions are set for any metadata item with a user, on either branch
            // above.
            return true
        }
        
        return false
    }
    
    /**
     * Parses the body as a stream, emitting each item as it is read instead of building a list
     * first. BUFFER mode queues items when downstream is slower than the parser.
     */
    fun parseFeedItems(body: ResponseBody): Observable<FeedItem> {
        val parser = JsonHelper.parseStream(body.byteStream(), FeedItem::class.java)
        // parser.close() is registered with the emitter before anything is emitted, so the parser
        // closes no matter how the stream ends.
        val itemObservable = createObservable<FeedItem>(rx.Emitter.BackpressureMode.BUFFER) { emitter ->
            emitter.setCancellation(rx.functions.Cancellable {
                // Registered before emission starts, so unsubscribing closes the parser.
                parser.close()
            })
            while (parser.hasNext()) {
                emitter.onNext(parser.next())
            }
            emitter.onCompleted()
        }
        // Subscription is moved off the caller's thread through subscribeOnComputation.
        return itemObservable.subscribeOnComputation()
    }
    
    /**
     * HTTP error responses count as network errors here, because retrofit2's HttpException is
     * included. SocketTimeoutException is not a SocketException subclass, so it has to be listed
     * separately.
     */
    fun isNetworkError(e: Throwable): Boolean {
        return e is HttpException
                || e is UnknownHostException
                || e is SocketException
                || e is SocketTimeoutException
                || e is SSLException
    }
    
    /**
     * Returning true makes takeUntil end the stream after this item. Logout is posted to run
     * later, not inline in the stream.
     */
    fun handleResetUser(requestId: Long, item: FeedItem): Boolean {
        if (item.type.containsText("meta", false) && item.action == "resetUser") {
            if (log.enabled) {
                log.debug("[$requestId]     resetting user")
            }
            FlipboardManager.instance.run {
                logger.info("User reset by flap")
                CrashReporter.reportNonFatal(IllegalStateException("User reset by flap"), null)
                post(Runnable { logout(null) })
            }
            return true
        }
        return false
    }
    
    /**
     * Dispatches on item kind: meta items carry invites, end-of-stream signals or section
     * metadata; sidebar items go to the section; everything else is a content item added to
     * fetchResult.
     */
    fun processFeedItem(
        requestId: Long, item: FeedItem, section: Section, autoRefresh: Boolean, fetchResult: FetchResult) {
        if (item.type.containsText("meta", false)) {
            val invite = item.invite
            // An invite is acted on only when it has both a token and a target magazine.
            if (invite != null && invite.inviteToken != null && invite.magazineTarget != null) {
                if (log.enabled) {
                    log.debug("[$requestId]     [${section.displayTitle}] processing magazine contributor invite")
                }
                UsageEvent.create(UsageEvent.EventAction.receive_contributor_invite, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                        .submit()
                section.notifyObservers(Section.UpdateMessage.ACCEPT_INVITE, invite)
                section.messageSubject.onNext(Section.SectionMessage.InviteReceived(invite))
            }
            
            // The end-of-stream item is where fetched items are committed; before it, they exist
            // only in fetchResult.
            if (item.EOS) {
                // end of stream
                if (!autoRefresh) {
                    section.hidden = false
                }
                
                if (log.enabled) {
                    log.debug("[$requestId]     [${section.displayTitle}] FETCH_ENDED")
                }
                
                // With either action, the fetched items are neither written nor saved. "refresh"
                // hides the section, which blocks load-more until a refresh ends; any other action
                // does nothing here.
                if (item.action != null) {
                    if ("relogin" == item.action) {
                        section.resetForRelogin()
                        section.notifyObservers(Section.UpdateMessage.RELOGIN, item.service)
                        section.fetchedOnce = true
                    } else if ("refresh" == item.action) {
                        section.hidden = true
                    }
                } else {
                    // With no action, the fetched items are committed.
                    section.meta.noItemsText = item.noItemsText
                    
                    // In a refresh the list holds only this response's items; in load-more it
                    // holds the old items followed by the new ones.
                    section.setItems(fetchResult.items)
                    // Either signal marks the feed as finished, and shouldUpdateSection then
                    // refuses load-more.
                    if (item.neverLoadMore || item.noItemStatus != -1) {
                        section.itemBased = true
                        if (!section.hasItems()) {
                            // Clear the TOC item when the section has no items
                            section.setTocItem(null)
                        }
                    }
                    
                    if (!autoRefresh) {
                        section.touch()
                    }
                    
                    section.save()
                    
                    // Only after a refresh: the next cover-stories page loads 100 ms later, using
                    // the latest nextPageKey among the items just set.
                    if (!autoRefresh && section.isCoverStories && section.hasItems()) {
                        // Load the next page of cover stories shortly after the first one arrives
                        FlipboardManager.instance.postDelayed(100L) { loadNextPage(section) }
                    }
                }
                
                // Sent for every end-of-stream item, including the relogin and refresh actions.
                section.fetchEvents.post(Section.FetchEvent.FetchEnded(autoRefresh))
                section.notifyObservers(Section.UpdateMessage.END_UPDATE, !autoRefresh)
            } else {
                // A section metadata item. Its non-null fields are merged into the TOC section
                // inside pushUserState, whose lambda returns whether anything changed.
                item.section?.let { updatedSection: FeedSection ->
                    val currentSection = section.tocSection
                    // Compared before the merge below overwrites remoteid, so cached items are
                    // cleared when the server reports a different id.
                    if (updatedSection.remoteid != currentSection.remoteid) {
                        SectionCache.clearItems(section)
                    }
                    FlipboardManager.instance.currentUser.pushUserState {
                        var hasChanges = false
                        
                        updatedSection.remoteid?.let {
                            // Once hasChanges is true the comparison short-circuits, but the
                            // assignment still happens.
                            hasChanges = hasChanges || currentSection.remoteid != it
                            currentSection.remoteid = it
                        }
                        
                        updatedSection._private?.let {
                            hasChanges = hasChanges || currentSection._private != it
                            currentSection._private = it
                        }
                        
                        updatedSection.service?.let {
                            hasChanges = hasChanges || currentSection.service != it
                            currentSection.service = it
                        }
                        
                        updatedSection.isBlockingAuthor?.let {
                            hasChanges = hasChanges || currentSection.isBlockingAuthor != it
                            currentSection.isBlockingAuthor = it
                        }
                        
                        updatedSection.title?.let {
                            hasChanges = hasChanges || currentSection.title != it
                            currentSection.title = it
                        }
                        
                        updatedSection.description?.let {
                            hasChanges = hasChanges || currentSection.description != it
                            currentSection.description = it
                        }
                        
                        // The image from getImage is compared with and stored into imageURL.
                        updatedSection.getImage()?.let {
                            hasChanges = hasChanges || currentSection.imageURL != it
                            currentSection.imageURL = it
                        }
                        
                        updatedSection.userid?.let {
                            hasChanges = hasChanges || currentSection.userid != it
                            currentSection.userid = it
                        }
                        
                        updatedSection.feedType?.let {
                            hasChanges = hasChanges || currentSection.feedType != it
                            currentSection.feedType = it
                        }
                        
                        hasChanges
                    }
                    
                    // These meta fields are copied as they are, so a null in the update clears the
                    // old value; only magazineVisibility keeps its old value when the update has
                    // null.
                    section.meta.apply {
                        
                        mastheadLogoLight = updatedSection.mastheadLogoLight
                        mastheadLogoDark = updatedSection.mastheadLogoDark
                        isNumbered = updatedSection.enumerated
                        topicImage = updatedSection.brick
                        magazineContributorsCanInviteOthers = updatedSection.magazineContributorsCanInviteOthers
                        contentService = updatedSection.contentService
                        partnerId = updatedSection.partnerId
                        ecommerceCheckoutURL = updatedSection.ecommerceCheckoutURL
                        campaignTarget = updatedSection.campaignTarget
                        authorDisplayName = updatedSection.authorDisplayName
                        authorUsername = updatedSection.authorUsername
                        magazineTarget = updatedSection.magazineTarget
                        updatedSection.magazineVisibility?.let {
                            magazineVisibility = it
                        }
                    }
                    // Saved after the meta update so the new metadata and style are stored
                    // together.
                    section.style = updatedSection.noContentDisplayStyle
                    section.save()
                }
            }
        } else if (item.isSidebar) {
            if (log.enabled) {
                log.debug("[$requestId]     [${section.displayTitle}] SIDEBAR_ITEM " +
                                  "(type: ${item.sidebarType}, group ID: ${item.groupId})")
            }
            // Sidebar items never enter fetchResult, so they do not count toward the item numbers
            // logged below.
            section.handleSidebarItem(item)
        } else {
            normalizeItem(item)
            
            // Computed on each content item before it is stored, with false as the second
            // argument.
            item.urlsToPrepareForMinimalOffline = FeedItemUtil.getUrlsToPrepare(item, false)
            fetchResult.items.add(item)
            
            if (log.enabled) {
                log.debug("[$requestId]     [${section.displayTitle}] ITEM #${fetchResult.items.size}: ${item.id}")
            }
            
            section.fetchEvents.post(Section.FetchEvent.ItemFetched(autoRefresh, item))
            // pickTocItem is called for each item until it returns true, and after that no more
            // picks are made. In load-more hasMore starts false, so it is never called.
            if (fetchResult.hasMore) {
                fetchResult.hasMore = !section.pickTocItem(item)
            }
        }
    }
    
    
    /**
     * Synchronized on the object. The post-increment returns the current value and then advances
     * it, so the first id is the initial sequence value.
     */
    @Synchronized
    private fun nextRequestId(): Long {
        return sequence++
    }
}
