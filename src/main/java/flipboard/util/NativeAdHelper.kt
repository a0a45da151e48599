/*
 * Loads network-specific native ads and picks one to show. sortAds is the entry point: it flattens
 * the list, routes each ad on the main thread through AdTypeRouter to the Facebook, DFP or direct
 * path, turns any load failure into an ad typed "no-ad", sorts on a computation thread so those go
 * last, and emits the first. The loaders report through replaying subjects and mutate the Ad they
 * are given, attaching a FeedItem, drawables or the DFP ad object. AdConfig.lastRequestTime is
 * state shared by every Facebook request.
 */
package flipboard.util

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import rx.Observable
import rx.functions.Func1
import flipboard.gui.section.groupGalleryItems
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.Formatter
import flipboard.toolbox.rx.ListFlattener
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import java.io.IOException

object NativeAdHelper {

    /**
     * Loads the given ads and emits the first one after sorting:
     * ads that are not no-ads come first, otherwise the order of the given list is kept.
     */
    fun sortAds(ads: List<Ad>): Observable<Ad> {
        // Observing on the main thread before routing matters because loadDfpAd requires the UI
        // thread; sorting then moves to a computation thread. Expects a non-empty list, since
        // FirstAdSelector reads index 0.
        return Observable.just(ads)
                .concatMap(ListFlattener())
                .observeOnMainThread()
                .flatMap(AdTypeRouter)
                .observeOnComputation()
                .toSortedList { ad1: Ad, ad2: Ad ->
                    val index1 = ads.indexOf(ad1)
                    val index2 = ads.indexOf(ad2)

                    // Example: input [A, B, C] where B came back as no-ad sorts to [A, C, B], so A
                    // is emitted; if all three are no-ad, A still comes first.
                    if (ad1.isNoAd) {
                        if (ad2.isNoAd) {
                            index1 - index2
                        } else {
                            // ad1 is no-ad - it loses automatically
                            1
                        }
                    } else if (ad2.isNoAd) {
                        // ad2 is no-ad - ad1 automatically wins
                        -1
                    } else {
                        // Neither is no-ad, so whichever was first in the original list wins
                        index1 - index2
                    }
                }
                .map(FirstAdSelector)
    }

    /**
     * Loads the ad according to its network-specific type; an unknown type gives an error observable
     */
    private object AdTypeRouter : Func1<Ad, Observable<Ad>> {
        /**
         * The type string is checked first, so native_facebook and full-page-dfp ads go to their
         * network even when isValid is false; other ads must be valid and first-party, and resolve
         * at once without a network call.
         */
        override fun call(ad: Ad): Observable<Ad> {
            val load = if (ad.ad_type == "native_facebook") {
                NativeAdHelper.loadFacebookAd(ad)
            } else if (ad.ad_type == "full-page-dfp") {
                NativeAdHelper.loadDfpAd(ad)
            } else if (ad.isValid && !ad.isThirdPartyNetworkAd) {
                // Wrapping runs before storyboard grouping, so processStoryBoards sees whatever
                // item wrapInNativeAdItem left in ad.item.
                NativeAdHelper.wrapInNativeAdItem(ad)
                Observable.just(NativeAdHelper.processStoryBoards(ad))
            } else {
                Observable.error<Ad>(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
            }
            // Any error, including the unknown-type one, becomes the same Ad marked no-ad, so one
            // failing ad never ends the whole sortAds stream.
            return load.onErrorReturn(NoAdMarker(ad))
        }

        /**
         * Changes the type of the original Ad in place rather than a copy, so every holder of that
         * Ad sees it as no-ad.
         */
        private class NoAdMarker(private val ad: Ad) : Func1<Any?, Ad> {
            override fun call(ignored: Any?): Ad {
                ad.ad_type = "no-ad"
                return ad
            }
        }
    }

    /**
     * Receives the sorted list, whose best-ranked ad is at index 0.
     */
    private object FirstAdSelector : Func1<List<Ad>, Ad> {
        override fun call(ads: List<Ad>): Ad {
            return ads[0]
        }
    }

    /**
     * Loads a native Facebook ad, unless the previous request was too recent.
     *
     * @param adInfo ad configuration
     * *
     * @return an observable for the request.
     */
    fun loadFacebookAd(adInfo: Ad): Observable<Ad> {
        val placementId = adInfo.placement_id
        val now = SystemClock.elapsedRealtime()
        var nativeFacebookAd: com.facebook.ads.NativeAd? = null
        // With the default 10000 ms, a request at elapsed 12,000 ms after one at 5,000 ms (gap
        // 7,000) is refused. lastRequestTime starts at 0 and is stamped before loading, so a load
        // that later fails still blocks requests for the interval.
        if (now - AdConfig.lastRequestTime > AdConfig.minRequestInterval) {
            AdConfig.lastRequestTime = now
            val context: Context = FlipboardManager.instance.appContext
            nativeFacebookAd = com.facebook.ads.NativeAd(context, placementId)
        } else {
            AdManager.log.warn("not enough time has passed to request a native facebook ad")
        }
        // A replaying subject lets a subscriber that attaches after a callback, or after the
        // immediate error below, still get the result; serializing it orders calls that arrive
        // from SDK callback threads.
        val facebookAdSubject = rx.subjects.SerializedSubject(rx.subjects.ReplaySubject.create<Ad>())

        if (nativeFacebookAd != null) {
            // Non-null copy for the listener, since the var itself cannot be smart-cast inside the
            // callback.
            val facebookAd = nativeFacebookAd
            nativeFacebookAd.setAdListener(object : com.facebook.ads.AdListener {
                override fun onAdLoaded(ad: com.facebook.ads.Ad) {
                    AdManager.log.warn("native facebook ad loaded")
                    // The Ad is filled in place, emitted once, and the subject then completes.
                    adInfo.item = NativeAdHelper.createFacebookItem(facebookAd, adInfo)
                    facebookAdSubject.onNext(adInfo)
                    facebookAdSubject.onCompleted()
                }

                override fun onError(ad: com.facebook.ads.Ad, adError: com.facebook.ads.AdError?) {
                    // The failure becomes an IOException carrying the SDK message and code, which
                    // AdTypeRouter's onErrorReturn turns into a no-ad.
                    facebookAdSubject.onError(IOException(if (adError != null)
                        Formatter.format("Facebook error %s (%s)", adError.errorMessage, adError.errorCode)
                    else
                        "Facebook error, error object is null"))
                }

                override fun onAdClicked(ad: com.facebook.ads.Ad) {
                    // Clicks are tracked with the Ad's own click value and tracking URLs, not data
                    // from the SDK ad.
                    AdManager.trackAdClick(adInfo.click_value, adInfo.click_tracking_urls, adInfo)
                    AdManager.log.warn("native facebook ad clicked")
                }
            })
            AdManager.log.warn("requesting native facebook ad")
            nativeFacebookAd.loadAd()
        } else {
            // A throttled request fails at once instead of waiting for the interval.
            facebookAdSubject.onError(RuntimeException("No Facebook native ad object"))
        }

        return facebookAdSubject
    }

    /**
     * Loads DFP template ad.
     *
     * @param adInfo ad configuration
     * *
     * @return an observable for the request.
     */
    fun loadDfpAd(adInfo: Ad): Observable<Ad> {
        FlipboardUtils.checkUiThread("NativeAdHelper:handleDFPAd")
        val adSubject = rx.subjects.SerializedSubject(rx.subjects.ReplaySubject.create<Ad>())
        val context: Context = FlipboardManager.instance.appContext
        val adLoader = com.google.android.gms.ads.AdLoader.Builder(context, adInfo.dfp_unit_id)
                .forCustomTemplateAd(adInfo.dfp_template_id, object : com.google.android.gms.ads.formats.NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
                    override fun onCustomTemplateAdLoaded(ad: com.google.android.gms.ads.formats.NativeCustomTemplateAd) {
                        try {
                            // attachDfpAssets throws when no image is usable; the catch sends that
                            // to the subject instead of letting it escape the SDK callback.
                            val result = attachDfpAssets(ad, adInfo)
                            NativeAdHelper.wrapInNativeAdItem(result)
                            adSubject.onNext(result)
                            adSubject.onCompleted()
                        } catch (e: Exception) {
                            adSubject.onError(e)
                        }

                    }
                }, NoOpDfpAdListener())
                .withAdListener(object : com.google.android.gms.ads.AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        AdManager.log.warn("onAdFailedToLoad (%s)", errorCode)
                        adSubject.onError(IOException("Google error code " + errorCode))
                        adSubject.onCompleted()
                    }
                })
                .build()
        // A default request with no targeting options set.
        val adRequestBuilder = com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder()
        AdManager.log.debug("Loading DFP ad")
        adLoader.loadAd(adRequestBuilder.build())
        return adSubject
    }

    /**
     * @throws IllegalArgumentException if the given dfp ad doesn't have any valid assets
     */
    fun attachDfpAssets(dfpAd: com.google.android.gms.ads.formats.NativeCustomTemplateAd, adInfo: Ad): Ad {
        // One click URL from the template's click_url text is shared by every hot spot; it stays
        // null when the template has none.
        val clickUrl = dfpAd.getText("click_url")?.toString()
        var clickValue: String? = null
        // read image drawables from the ad and attach the click url to their HotSpots
        for (asset in adInfo.assets!!) {
            val image = dfpAd.getImage(asset.dfp_asset_id)
            asset.drawable = image?.drawable

            for (spot in asset.hot_spots) {
                spot.click_url = clickUrl
                // Keeps only the first non-empty click_value across all assets in order, for the
                // fallback hot spot below; values "", "a", "b" leave "a".
                clickValue = if (clickValue == null && !TextUtils.isEmpty(spot.click_value)) spot.click_value else clickValue
            }
        }

        // remove assets with missing drawables
        adInfo.assets = adInfo.assets!!.filter { asset -> asset.drawable != null }

        // Example: assets X and Y where only Y has an image leave [Y]; only when none has one is
        // the AdConfig.adSize id tried.
        if (adInfo.assets!!.isEmpty()) {
            // no valid asset id was found, so fall back to the configured ad size
            val image = dfpAd.getImage(AdConfig.adSize)
            val drawable = image?.drawable
            if (drawable != null) {
                val asset = Ad.Asset()
                asset.drawable = drawable
                // The single asset and its hot spot take the drawable's intrinsic size, so the hot
                // spot covers the whole image.
                asset.width = drawable.intrinsicWidth
                asset.height = drawable.intrinsicHeight
                asset.dfp_asset_id = AdConfig.adSize
                val hotSpot = Ad.HotSpot()
                hotSpot.width = drawable.intrinsicWidth
                hotSpot.height = drawable.intrinsicHeight
                // The ad-level click_value wins over the first one found on the hot spots.
                hotSpot.click_value = if (adInfo.click_value != null) adInfo.click_value else clickValue
                hotSpot.click_url = clickUrl
                asset.hot_spots = listOf(hotSpot)
                // allow letterbox, since this is the only asset that works
                asset.allowLetterbox = true
                adInfo.assets = listOf(asset)
            }
        }

        if (adInfo.assets!!.isEmpty()) {
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }

        // Set only after validation passes, so an Ad that threw never gets dfpAd.
        adInfo.dfpAd = dfpAd

        return adInfo
    }

    /**
     * Builds two items: a post holding the SDK ad's text and cover image with sharing, liking,
     * replying and the caret turned off, and a TYPE_NATIVE_AD wrapper that refers to it and holds
     * the SDK ad object. Both ids come from the SDK ad id with different prefixes so they stay
     * distinct.
     */
    fun createFacebookItem(facebookAd: com.facebook.ads.NativeAd, flintAd: Ad): FeedItem {
        // The feed item holding the content of the Facebook ad
        val detailItem = FeedItem().apply {
            id = "synthetic-facebook-ad-post" + facebookAd.id
            type = "post"
            val adImage = facebookAd.adCoverImage
            title = facebookAd.adTitle
            strippedExcerptText = facebookAd.adBody
            authorDisplayName = facebookAd.adSocialContext
            callToActionText = facebookAd.adCallToAction
            image = Image(largeURL = adImage.url).apply {
                original_width = adImage.width
                original_height = adImage.height
            }
            // Defaults
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            hideCaretIcon = true
            this.flintAd = flintAd
        }
        return FeedItem().apply {
            type = FeedItem.TYPE_NATIVE_AD
            refersTo = detailItem
            id = "ad-" + facebookAd.id

            this.facebookNativeAd = facebookAd
            this.flintAd = flintAd
        }
    }

    /**
     * Groups the items of storyboard ads so they work as galleries.
     */
    fun processStoryBoards(ad: Ad): Ad {
        val item = ad.item
        // A null or non-storyboard item leaves the Ad unchanged; the Ad is returned so it can go
        // straight into Observable.just.
        if (item?.isStoryBoard == true) {
            groupGalleryItems(ad.item!!)
        }

        return ad
    }

    /**
     * Attaches the ad to its content item. A single item that is not a video ad is
     * wrapped in a type_native_ad FeedItem, which replaces ad.item.
     */
    fun wrapInNativeAdItem(ad: Ad) {
        // A null item makes this a no-op.
        ad.item?.also { item ->
            item.flintAd = ad
            // A group stays in ad.item as is, and each of its children also gets the Ad.
            if (item.isGroup) {
                item.items?.forEach {  groupItem ->
                    groupItem.flintAd = ad
                }
            } else if (!item.isVideoAd) {
                // A single non-video item gets its caret hidden and is replaced in ad.item by a
                // native-ad wrapper with the same id; a video ad stays unwrapped with only flintAd
                // set.
                item.apply {
                    hideCaretIcon = true
                }
                val nativeItem = FeedItem().apply {
                    type = FeedItem.TYPE_NATIVE_AD
                    refersTo = item
                    id = item.id
                    flintAd = ad
                }
                ad.item = nativeItem
            }
        }
    }
}
