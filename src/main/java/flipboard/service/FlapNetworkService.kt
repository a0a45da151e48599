/*
 * Builds one Retrofit client over the app's shared OkHttp client and wraps its calls in Rx
 * streams. The streams cover section search, image upload, share links, URL lengthening, static
 * files, board info and related stories. Every request first passes through
 * commonParamsInterceptor, which adds version, device, locale and screen query parameters, and
 * then through IdentityInterceptor. The client, device and version values are built lazily on
 * first use, so FlipboardManager must be ready by then. Every method except getBoardInfo moves its
 * network work onto the IO scheduler, and shortenSection also delivers on the main thread and
 * reports errors in a dialog.
 */
package flipboard.service

import android.graphics.BitmapFactory
import android.os.Build
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.base.JsonHelper
import flipboard.base.ResponseConverterFactory
import flipboard.base.toList
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenSectionResponse
import flipboard.toolbox.Formatter
import flipboard.toolbox.WebUtils
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ListFlattener
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.util.StringPair
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A [Retrofit] client for making network calls.
 */
class FlapNetworkService {
    /**
     * Joins device class, manufacturer, model and SDK level with dashes: for example, phone,
     * Maker, M1 and 28 give phone-Maker-M1-28.
     */
    val device by lazy {
        Formatter.format(
            "%s-%s-%s-%s",
            FlipboardManager.instance.deviceClass,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.SDK_INT
        )
    }

    /**
     * Holds the manufacturer and model only, without the device class or SDK level.
     */
    val model by lazy { Formatter.format("%s-%s", Build.MANUFACTURER, Build.MODEL) }

    /**
     * Cuts the version name at its first space and joins the build number to it, so a name of
     * 4.2.1 beta with build 3051 becomes 4.2.1.3051.
     */
    val version by lazy {
        var version = FlipboardManager.instance.versionName
        val spaceIndex = version.indexOf(' ')
        // The check is > 0 so that a name starting with a space stays whole instead of being cut
        // to empty.
        if (spaceIndex > 0) {
            version = version.substring(0, spaceIndex)
        }

        "$version.${FlipboardManager.instance.buildNumber}"
    }

    /**
     * Adds the parameters every request shares; it runs before IdentityInterceptor because the
     * client builder adds it first.
     */
    val commonParamsInterceptor = Interceptor { chain ->
        var httpUrl = chain.request().url()

        val urlBuilder = httpUrl.newBuilder()
        // ver and device are always appended, even when the request already has them, whereas
        // locale and lang below are added only when absent.
        urlBuilder.addQueryParameter("ver", version)
        urlBuilder.addQueryParameter("device", device)

        val locale = Locale.getDefault()
        val localeString = locale.toString()
        if (httpUrl.queryParameter("locale") == null) {
            urlBuilder.addQueryParameter("locale", localeString)
        }

        // lang is built by WatchedFile.normalizeLocale from both the bare language code and the
        // full locale string.
        if (httpUrl.queryParameter("lang") == null) {
            val language = locale.language
            urlBuilder.addQueryParameter(
                "lang",
                WatchedFile.normalizeLocale(
                    language,
                    localeString
                )
            )
        }

        // locale_cg uses the stored content guide locale and falls back to the device locale when
        // none is stored.
        urlBuilder.addQueryParameter(
            "locale_cg",
            FlipboardManager.instance.preferences.getString(
                "content_guide_locale",
                localeString
            )
        )
        // Gives the screen size in inches to one decimal, so 5.47 is sent as 5.5.
        urlBuilder.addQueryParameter(
            "screensize",
            Formatter.format("%.1f", FlipboardManager.instance.screenInches)
        )

        httpUrl = urlBuilder.build()

        // The request is rebuilt from the original, so its method, headers and body stay the same
        // and only the URL changes.
        val requestBuilder = chain.request().newBuilder().url(httpUrl)
        chain.proceed(requestBuilder.build())
    }

    private val identityInterceptor = IdentityInterceptor

    /**
     * A Retrofit client backed by OkHttp for making remote calls.
     */
    val client by lazy {
        // Starts from the shared HTTP client's settings; the interceptors added here belong only
        // to this new client, not to the shared one.
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        builder.interceptors().add(commonParamsInterceptor)
        builder.interceptors().add(identityInterceptor)

        // Created once on first access, and every request method in this class goes through this
        // same instance.
        createRetrofitBuilder(builder.build()).build().create(
            FlapNetwork::class.java
        )
    }

    /**
     * Searches sections of one type and emits each parsed response that has at least one result;
     * null or empty responses are dropped, so the stream may complete with nothing emitted.
     */
    fun searchSections(
        searchQuery: String,
        searchType: String
    ): Observable<SectionSearchResponse?> {
        return subscribeOnIo(
            client.sectionSearchByType(
                searchQuery,
                searchType
            )
        )
            .map {
                // The body is parsed into a list of responses, which ListFlattener then emits one
                // by one to the filter.
                JsonHelper.fromJson(
                    it.byteStream(),
                    SectionSearchResponse::class.java
                ).toList()
            }
            .flatMap(ListFlattener<SectionSearchResponse>())
            .filter(Func1<SectionSearchResponse?, Boolean> {
                it != null && it.searchResultItems != null && !(it.searchResultItems.isEmpty())
            })
    }

    /**
     * Reads the image's size and type, uploads it under the pair's label and emits the result
     * string from the server's reply.
     */
    fun uploadImage(imageToUpload: StringPair): Observable<String> {
        // The pair is wrapped in just() so that the file reads inside flatMap also run on the IO
        // scheduler rather than on the caller's thread.
        return subscribeOnIo(Observable.just(imageToUpload))
            .flatMap {
                val imagePath = imageToUpload.value
                val imageFile = File(imagePath)

                // Image dimensions.
                val option = BitmapFactory.Options()
                // Decoding only the bounds fills in the width and height without loading the
                // pixels; if the file can't be decoded, both are -1.
                option.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imageFile.absolutePath, option)
                val width = option.outWidth
                val height = option.outHeight

                var mimeType: String? = WebUtils.detectMimeType(imageFile)
                // A file whose type can't be detected is sent as JPEG.
                if (mimeType == null) {
                    mimeType = "image/jpeg"
                }

                // Request body for the image file.
                val mediaType = MediaType.parse(mimeType)
                val fileBody = RequestBody.create(mediaType, imageFile)

                // flatMap switches to the upload call, and its FlapObjectResult is then reduced to
                // its result field.
                client.uploadImage(width, height, imageToUpload.label, fileBody)
            }
            .map(FlapObjectResult<String>::result)
    }

    /**
     * Creates a share URL for the given section.
     */
    fun shortenSection(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        addToSection: Boolean
    ): Observable<android.util.Pair<String, String>> {
        // The inviteToContribute action is sent only when adding to the section; otherwise the
        // action is null.
        val action = if (addToSection) "inviteToContribute" else null
        // The network call runs on IO and results arrive on the main thread, where doOnError below
        // can show the dialog.
        return observeOnMainThread(
            subscribeOnIo(
                client.shortenSection(
                    sectionId,
                    title,
                    imageUrl,
                    action
                )
            )
                .map(Func1<ShortenSectionResponse, android.util.Pair<String, String>> { response ->
                    if (!response.success) {
                        // An unsuccessful reply is turned into an error, so it takes the same path
                        // as a network failure to the dialog.
                        throw RuntimeException(response.errormessage)
                    }
                    val result = response.result
                    val permalink = response.permalink
                    // The pair holds the shortened result first and the permalink second.
                    android.util.Pair(result, permalink)
                })
        )
            .doOnError(Action1<Throwable> { throwable ->
                val dialog = AlertDialogFragment()
                dialog.setMessage(R.string.share_error_generic)
                dialog.setPositiveText(R.string.ok_button)
                // doOnError only adds the dialog as a side effect; the error itself still reaches
                // the subscriber.
                dialog.showIfAttached(activity.getSupportFragmentManager(), "error")
            })
            .compose(activity.progressBuilder().createTransformer())
    }

    /**
     * Fails with TimeoutException when no reply arrives within 10 seconds, and counts such a
     * timeout as an unwanted performance event before the error passes on.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return subscribeOnIo(client.lengthenURL(url))
            .timeout(10, TimeUnit.SECONDS)
            .doOnError(Action1<Throwable> { error ->
                if (error is TimeoutException) {
                    AppUsageManager.reportPerformanceCount(
                            UsageEvent.EventAction.unwanted,
                            "lengthen_url_timeout"
                    )
                }
            })
    }

    /**
     * Fetches a static file from the server.
     */
    fun fetchStaticFile(
        fileName: String,
        eTag: String?,
        ifModifiedSince: String?
    ): Observable<Response<ResponseBody>> {
        // Only contentGuide.json is sent with the stored content guide language and locale; every
        // other file gets null for both.
        var language: String? = null
        var locale: String? = null
        if ("contentGuide.json" == fileName) {
            language = FlipboardManager.instance.preferences.getString(
                    "content_guide_language",
                    null
            )
            locale = FlipboardManager.instance.preferences.getString(
                    "content_guide_locale",
                    null
            )
        }
        // The call is created here but executed later inside map, on the IO scheduler.
        val call = client.fetchStaticFile(fileName, eTag, ifModifiedSince, language, locale)
        return subscribeOnIo(Observable.just(call))
            .map(Func1<Call<ResponseBody>, Response<ResponseBody>> { value ->
                try {
                    // execute blocks until the reply arrives, and an IOException is rethrown
                    // unchecked so that Rx delivers it as onError.
                    return@Func1 value.execute()
                } catch (e: IOException) {
                    e.printStackTrace()
                    throw RuntimeException(e)
                }

            })
            .doOnNext(Action1<Response<ResponseBody>> { response ->
                if (!response.headers().names().contains("X-Flipboard-Server") && !response.headers()
                        .names()
                        .contains("x-amz-meta-flipboard")
                ) {
                    // A response without either Flipboard header is rejected, since a network
                    // login page may have answered in place of the server.
                    throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                }
            })
    }

    /**
     * Network request to update rootTopic of Section.
     */
    fun getBoardInfo(section: Section): Observable<BoardsResponse> {
        // Stores the first result's root topic on the section and saves it. This call sets no
        // scheduler of its own, and an empty results list makes first() throw.
        return client.getBoardInfo(section.boardId)
            .doOnNext(Action1<BoardsResponse> { response ->
                section.meta.setRootTopic(response.results.first().rootTopic?.remoteid)
                section.save()
            })
    }

    companion object {

        /**
         * Reads the base URL from preferences; if it doesn't parse, the code shows a toast and
         * uses the production URL instead.
         */
        private fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
            var baseUrl = FlipboardManager.instance.preferences.getString(
                    "server_baseurl",
                    "https://fbprod.flipboard.com"
            )

            if (HttpUrl.parse(baseUrl) == null) {
                Toast.makeText(
                    FlipboardManager.instance.appContext,
                    "Your custom base url configuration is invalid",
                    Toast.LENGTH_LONG
                ).show()
                baseUrl = "https://fbprod.flipboard.com"
            }

            return Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .baseUrl(if (baseUrl!!.endsWith("/")) baseUrl else "$baseUrl/")
                .addConverterFactory(
                    ResponseConverterFactory()
                )
        }
    }

    /**
     * Waits until [pageLoaded] emits true, then asks flap for the stories related to [item] and
     * emits the group item that holds them (its items are the related stories).
     */
    fun requestRelatedStories(item: FeedItem, pageLoaded: Observable<Boolean>): Observable<FeedItem> {
        // The related stories section is keyed by the item's source URL, or by its id when the
        // source URL is null.
        val sectionId = "flipboard/relatedStories/" + (item.sourceURL ?: item.id)
        // Only the first true from pageLoaded starts the request, and only the first parsed group
        // with child items is emitted.
        return pageLoaded.filter { it }.take(1)
            .flatMap { subscribeOnIo(client.getRelatedStories(sectionId)) }
            .flatMap { FeedUpdater.parseFeedItems(it) }
            .filter { it.isGroup && !it.items.isNullOrEmpty() }
            .take(1)
    }

}
