/*
 * Central image loading for the app, built as a singleton over Picasso and an OkHttp client that
 * shares a size-limited disk cache. Callers get an ImageRequestBuilder from createBuilder, set
 * options on it, then call load with an Image or url to get an ImageRequest that copies those
 * options and runs the load. An ImageRequest picks a url and may check headers first for on-demand
 * mobile loading. It then either decodes an animated GIF through HttpUtil and Movie, or hands
 * Picasso a sized bitmap request once the view has been laid out. Decoded GIF movies are kept
 * weakly and in-flight GIF downloads are shared per url, both under the gifCache lock.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.util.ArrayMap
import android.util.Pair
import android.view.View
import android.widget.ImageView
import com.jakewharton.picasso.OkHttp3Downloader
import com.jakewharton.rxbinding.view.RxView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.activities.SettingsDefaults
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.app.views.GifLoadingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.AnimatedMovieDrawable
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.FileUtil
import flipboard.toolbox.createObservable
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.rx.RxActivity
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Buffer
import okio.ForwardingSource
import okio.Okio
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashSet

object ImageManager {

    /**
     * Picks the cache directory from the cache_location preference, deletes the directory at the
     * other location, and sizes the cache from the cache_size preference. If the chosen location
     * gives null, because external storage is missing or unreadable or the value is neither
     * location, it falls back to internal storage and deletes the external directory.
     */
    val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val where = globalSharedPrefs.getString("cache_location", "external")!!

        try {
            // A NullPointerException here is reported and leaves cacheDir null, so the internal
            // fallback below still runs.
            cacheDir = getCacheDirectory(context, where)
        } catch (e: NullPointerException) {
            CrashReporter.reportNonFatal(e, null)
        }

        // Swap locations if disk is not available
        if (cacheDir == null) {
            cacheDir = getCacheDirectory(context, "internal")
            FileUtil.delete(getCacheDirectory(context, "external"))
        } else {
            FileUtil.delete(getCacheDirectory(context, if (where == "internal") "external" else "internal"))
        }

        // The preference ends with a two letter unit, e.g. "128MB"
        val size = FlipboardManager.instance.preferences.getString("cache_size", "128MB")!!
        // The last two characters are dropped and the rest is read as megabytes, with a floor of
        // 32: "128MB" gives 128 * 1024 * 1024 = 134217728 bytes, and "16MB" is raised to 32 MB. A
        // value that is not a number followed by two characters makes valueOf throw.
        val maxBytes = Math.max(32L, java.lang.Long.valueOf(size.substring(0, size.length - 2))) * 1024L * 1024L
        Cache(cacheDir, maxBytes)
    }

    /**
     * Read from the animate_gifs preference when imageDownloadClient is first built and false
     * until then; loadStill checks it before trying a GIF.
     */
    var animateGifs = false
    /**
     * Decoded GIF movies by url, held weakly so they can be reclaimed once no drawable uses them.
     * Its monitor also guards drawableObservables.
     */
    val gifCache: ArrayMap<String, WeakReference<Movie>> = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Shared in-flight GIF download chains by url, so concurrent loads of one url download once;
     * an entry is removed when its chain is unsubscribed.
     */
    val drawableObservables: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    /**
     * Set while downloadCache is first initialised; cacheSizeInfo returns null while it is still
     * null.
     */
    var cacheDir: File? = null
    val logger: FlipLog = FlipLog.getLogger("gif_loading")

    /**
     * Directory under the app cache dir that init deletes once; clearedFlagKey records in
     * preferences that the deletion has run.
     */
    val diskCacheName = "image_manager_disk_cache"
    val clearedFlagKey = "has_cleared_old_glide_cache"

    /**
     * Derived from the shared network client so it keeps that client's settings, then adds the
     * disk cache, which forces downloadCache to initialise. The network interceptor sees only
     * requests that reach the network, while the application interceptor sees every request, cache
     * hits included.
     */
    val imageDownloadClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        animateGifs = FlipboardManager.instance.preferences.getBoolean("animate_gifs", SettingsDefaults.ANIMATE_GIFS)
        builder.cache(downloadCache)
        builder.addNetworkInterceptor(CacheControlInterceptor())
        builder.addInterceptor(RequestRewriteInterceptor)
        builder.build()
    }

    // Support for Picasso
    private val memoryCache: LruCache

    /**
     * Runs on first access to ImageManager. Picasso.setSingletonInstance throws if a singleton
     * already exists, so this must run before anything else calls Picasso.with.
     */
    init {
        val app = FlipboardManager.instance.appContext

        // Kept in a field so clearMemoryCache empties the same cache Picasso uses.
        memoryCache = LruCache(app)

        Picasso.Builder(app)
                .memoryCache(memoryCache)
                .downloader(OkHttp3Downloader(imageDownloadClient))
                .build()
                .let {
                    Picasso.setSingletonInstance(it)
                }

        // Delete the old disk cache directory once and remember that it is done.
        if (!FlipboardManager.instance.preferences.getBoolean(clearedFlagKey, false)) {
            FlipboardManager.instance.let {
                // Deferred by one second; the flag is written only after the delete attempt, so a
                // process that dies before the runnable runs repeats the deletion on the next
                // start.
                it.postDelayed(1_000L, {
                    app.cacheDir?.let {
                        FileUtil.delete(File(it, diskCacheName))
                    }

                    // Here it is the manager from the enclosing let, not the cache directory from
                    // the inner let.
                    it.preferences.edit().putBoolean(clearedFlagKey, true).apply()
                })
            }
        }

    }

    // Strong references to the bitmap targets of loads still in flight
    val pendingRequests: MutableSet<Target> = LinkedHashSet()

    /**
     * Mutable option holder whose setters return the builder for chaining. load copies the current
     * options into a new ImageRequest, so one builder can produce many requests and later changes
     * to it do not reach requests already created. mediaView is not copied; the media-view load
     * methods set it on the request itself.
     */
    open class ImageRequestBuilder(val context: Context) {
        // The loading target FLMediaView, if any:
        var mediaView: FLMediaView? = null
        // Values of zero or less mean no resource; a non-null placeholder drawable takes
        // precedence over it.
        var placeholderResId: Int = 0
        var placeholder: Drawable? = null
        var fadeInEnabled: Boolean = false
        // Null means no explicit choice: applyResize then uses a focus crop when the image has a
        // focus, otherwise center crop.
        var scaleType: ImageView.ScaleType? = null
        var transformEnabled: Boolean = false
        // Passed to CircifyAndAddBottomTransformation whenever transformEnabled is set.
        var transformRadius: Int = 0
        var skipGifAnimation: Boolean = false
        // When true, the header check for on-demand mobile loading is skipped and the image loads
        // directly.
        var demandLoadDisabled: Boolean = false
        // Decodes with ARGB_8888 instead of RGB_565.
        var highQuality: Boolean = false
        // NB! Fade defaults to true.
        var fadeEnabled: Boolean = true

        // A null image leaves both url sources empty, so the load only shows the placeholder.
        fun load(image: Image?): ImageRequest {
            return ImageRequest(this, image)
        }

        fun load(url: String?): ImageRequest {
            return ImageRequest(this, url)
        }

        open fun disableFade(): ImageRequestBuilder {
            this.fadeEnabled = false
            return this
        }

        open fun placeholder(resId: Int): ImageRequestBuilder {
            this.placeholderResId = resId
            return this
        }

        open fun placeholder(drawable: Drawable): ImageRequestBuilder {
            this.placeholder = drawable
            return this
        }

        open fun fadeIn(): ImageRequestBuilder {
            this.fadeInEnabled = true
            return this
        }

        open fun centerCrop(): ImageRequestBuilder {
            this.scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        open fun centerInside(): ImageRequestBuilder {
            // Recorded as FIT_CENTER, which applyResize maps to Picasso's centerInside.
            this.scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        // Applies a CircifyAndAddBottomTransformation with radius 0.
        open fun transform(): ImageRequestBuilder {
            return transformWithRadius(0)
        }

        open fun transformWithRadius(radius: Int): ImageRequestBuilder {
            return this.apply {
                transformEnabled = true
                transformRadius = radius
            }
        }

        // Crops into a circle (the avatars).
        open fun circle(): ImageRequestBuilder {
            return transform()
        }

        // Always loads GIFs as still images.
        open fun skipGifAnimation(): ImageRequestBuilder {
            this.skipGifAnimation = true
            return this
        }

        open fun noDemandLoad(): ImageRequestBuilder {
            this.demandLoadDisabled = true
            return this
        }

        open fun highQuality(): ImageRequestBuilder {
            this.highQuality = true
            return this
        }
    }

    /**
     * Extends the builder so the same chaining setters work on the request, with overrides
     * narrowing the return type. Holds an Image or a plain url; when an Image is present its urls
     * are tried first and the plain url is the fallback.
     */
    class ImageRequest : ImageRequestBuilder {
        /* Constructors and Fields */
        // Image if present
        var image: Image? = null
        // url String if Image not present
        var url: String? = null

        constructor(loader: ImageRequestBuilder, image: Image?) : super(loader.context) {
            this.image = image
            this.copyFrom(loader)
        }

        constructor(loader: ImageRequestBuilder, url: String?) : super(loader.context) {
            this.url = url
            this.copyFrom(loader)
        }

        /**
         * Copies every option field except mediaView; context goes to the superclass constructor
         * instead. A new option on the builder must be added here, or requests keep its default.
         */
        private fun copyFrom(source: ImageRequestBuilder) {
            this.fadeEnabled = source.fadeEnabled
            this.placeholder = source.placeholder
            this.placeholderResId = source.placeholderResId
            this.fadeInEnabled = source.fadeInEnabled
            this.scaleType = source.scaleType
            this.transformEnabled = source.transformEnabled
            this.transformRadius = source.transformRadius
            this.skipGifAnimation = source.skipGifAnimation
            this.demandLoadDisabled = source.demandLoadDisabled
            this.highQuality = source.highQuality
        }

        /* Helpers */
        fun resolveBestUrl(): String? {
            // Asks the image for the url that best fits the whole screen; without an image, or
            // when it returns null, the plain url is used, which may also be null.
            image?.let {
                it.getBestFitUrl(AndroidUtil.getScreenWidth(), AndroidUtil.getScreenHeight()).let {
                    if (it != null) {
                        return it
                    }
                }
            }
            return url
        }

        /**
         * Same fallback as resolveBestUrl but takes the largest url, which the GIF path uses for
         * both detection and download.
         */
        private fun resolveLargestUrl(): String? {
            image?.let {
                it.getLargestAvailableUrl().let {
                    if (it != null) {
                        return it
                    }
                }
            }
            return url
        }

        // Uses a focus-point crop when the image has a focus and no scale type was requested,
        // otherwise resizes (never up) with center crop or center inside.
        private fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val focus = image?.getFocus()
            if (focus != null && scaleType == null) {
                // A focus crop needs real target dimensions, so zero or negative sizes throw here.
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                creator.transform(FocusCropTransformation(width, height, focus))
            } else {
                // onlyScaleDown never enlarges: a 400x300 source asked for 800x600 stays at its
                // own size.
                creator.resize(width, height).onlyScaleDown()
                // Null or CENTER_CROP crops, FIT_CENTER fits inside, and any other scale type gets
                // only the resize with neither mode.
                if (scaleType != null && scaleType != ImageView.ScaleType.CENTER_CROP) {
                    if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                        creator.centerInside()
                    }
                } else {
                    creator.centerCrop()
                }
            }
        }

        /* Re-chaining builder methods */
        override fun disableFade(): ImageRequest {
            // Each override calls the builder setter and returns this as ImageRequest, so chains
            // started from a request keep the subtype.
            super.disableFade()
            return this
        }

        override fun placeholder(resId: Int): ImageRequest {
            super.placeholder(resId)
            return this
        }

        override fun placeholder(drawable: Drawable): ImageRequest {
            super.placeholder(drawable)
            return this
        }

        override fun fadeIn(): ImageRequest {
            super.fadeIn()
            return this
        }

        override fun centerCrop(): ImageRequest {
            super.centerCrop()
            return this
        }

        override fun centerInside(): ImageRequest {
            super.centerInside()
            return this
        }

        override fun transformWithRadius(radius: Int): ImageRequest {
            super.transformWithRadius(radius)
            return this
        }

        override fun transform(): ImageRequest {
            super.transform()
            return this
        }

        override fun circle(): ImageRequest {
            super.circle()
            return this
        }

        override fun skipGifAnimation(): ImageRequest {
            super.skipGifAnimation()
            return this
        }

        override fun highQuality(): ImageRequest {
            super.highQuality()
            return this
        }

        override fun noDemandLoad(): ImageRequest {
            super.noDemandLoad()
            return this
        }

        /* Final load methods with target */
        fun loadIntoMediaView(mediaView: FLMediaView) {
            // Setting the media view first matters: it drives the media size, the on-demand header
            // check, GIF progress, and load priority.
            this.mediaView = mediaView
            val regularImageView = mediaView.regularImageView
            loadInto(regularImageView)
        }

        /**
         * Returns the load observable instead of subscribing, so the caller controls the
         * subscription and sees completion.
         */
        fun observeIntoMediaView(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val regularImageView = mediaView.regularImageView
            return buildLoadObservable(regularImageView)
        }

        /**
         * Fire and forget; errors are only printed by ErrorLogSubscriber.
         */
        fun loadInto(imageView: ImageView) {
            buildLoadObservable(imageView)
                    .subscribe(ErrorLogSubscriber())
        }

        // Shows the placeholder when there is no url, asks the media view to load on demand
        // when the headers come back empty, and otherwise loads the image.
        private fun buildLoadObservable(imageView: ImageView): Observable<View> {
            // Copied to a local so the null checks hold inside the lambdas below, which a mutable
            // property would not allow.
            val targetMediaView = mediaView

            image?.let {
                if (targetMediaView != null) {
                    // Lets the media view size itself from the original dimensions before any
                    // pixels arrive.
                    targetMediaView.setMediaSize(it.original_width, it.original_height)
                }
            }

            val url = resolveBestUrl()

            // Blank urls are treated like missing ones.
            return if (url == null || url.isBlank()) {
                showPlaceholder(imageView)
                Observable.just(imageView as View)
            } else if (targetMediaView == null || demandLoadDisabled ||
                    !FlipboardManager.instance.networkManager.isOndemandMobile()) {
                loadStill(imageView)
            } else {
                Observable.just(url)
                        .subscribeOn(Schedulers.io())
                        .map {
                            // Runs on an io thread; a null result sends the flow to the on-demand
                            // branch below.
                            HttpUtil.fetchHead(it, imageDownloadClient)
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap {
                            if (it == null) {
                                showPlaceholder(imageView)
                                // Hands this request to the media view so the load can be started
                                // later.
                                targetMediaView.setOnDemandImageUrl(this)
                                Observable.just<View>(imageView)
                            } else {
                                loadStill(imageView)
                            }
                        }
            }
        }

        // Loads a GIF when allowed, falling back to a still image if that fails
        fun loadStill(imageView: ImageView): Observable<View> {
            return Observable.just(imageView)
                    .subscribeOn(Schedulers.computation())
                    .map {
                        // isGif parses the url, so it is computed off the main thread; the
                        // decision then returns to the main thread because the next steps touch
                        // views.
                        animateGifs && !skipGifAnimation && isGif()
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { tryLoadAsGif ->
                        if (tryLoadAsGif) {
                            // Any error from the GIF path, such as a movie that fails to decode,
                            // falls back to a normal bitmap load into the same view.
                            RxBindings.bindToView(loadGif(imageView), imageView)
                                    .onErrorResumeNext(loadBitmapInto(imageView))
                        } else {
                            loadBitmapInto(imageView)
                        }
                    }
        }

        /**
         * Placeholder precedence is the explicit drawable, then a resource id above zero;
         * otherwise the view is cleared so a reused view does not keep an old image.
         */
        fun showPlaceholder(imageView: ImageView) {
            this.placeholder?.let {
                imageView.setImageDrawable(placeholder)
            } ?: run {
                if (placeholderResId > 0) {
                    imageView.setImageResource(placeholderResId)
                } else {
                    imageView.setImageDrawable(null)
                }
            }
        }

        // Waits for the view to have a size, then loads the best fitting bitmap into it
        fun loadBitmapInto(imageView: ImageView): Observable<View> {
            // Only an existence check: the url actually loaded is chosen again below from the
            // view's measured size.
            if (resolveBestUrl() == null) {
                val exception = RuntimeException("No valid image to load")
                return Observable.error<View>(exception)
            }

            // Complete the previous load on this view, if any
            (imageView.getTag(R.id.image_load_subscriber_tag) as Emitter<*>?)?.onCompleted()

            // Holds this load's emitter so doOnUnsubscribe clears the view tag only when the tag
            // still points to this load and not a newer one.
            var subscriber: Emitter<View>? = null

            // Emits the view at once and again on each layout change and keeps the first emission
            // with a nonzero size, so a view not yet laid out waits for layout.
            var observable = RxBindings.bindToView(Observable.just(imageView)
                    .mergeWith(RxView.layoutChanges(imageView).map { imageView })
                    .filter { it.width > 0 && it.height > 0 }
                    .limit(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { view ->
                        createObservable<View>(Emitter.BackpressureMode.NONE) { emitter ->
                            val currentImage = image
                            subscriber = emitter
                            // Chooses by the view's measured size rather than the screen size used
                            // by resolveBestUrl; without an image the plain url is used.
                            val bestFitUrl = image?.getBestFitUrl(view.width, view.height) ?: url
                            val creator = Picasso.with(context).load(bestFitUrl).priority(loadPriority())
                            applyResize(view.width, view.height, creator)

                            // Placeholder order while loading: explicit drawable, resource id
                            // above zero, the image's first dominant color, else none.
                            val placeholderDrawable = placeholder
                            if (placeholderDrawable != null) {
                                creator.placeholder(placeholderDrawable)
                            } else if (placeholderResId > 0) {
                                creator.placeholder(placeholderResId)
                            } else if (currentImage != null) {
                                // Use the image's dominant color while loading
                                val dominantColors = currentImage.dominantColors
                                if (dominantColors.isNotEmpty()) {
                                    creator.placeholder(ColorDrawable(dominantColors[0]))
                                } else {
                                    creator.noPlaceholder()
                                }
                            } else {
                                creator.noPlaceholder()
                            }

                            // Fade stays on unless disableFade was called.
                            if (!fadeEnabled) {
                                creator.noFade()
                            }
                            if (transformEnabled) {
                                creator.transform(CircifyAndAddBottomTransformation(transformRadius))
                            }
                            // RGB_565 uses two bytes per pixel and drops alpha, against four for
                            // ARGB_8888: a 1000x1000 bitmap takes about 2 MB instead of 4 MB.
                            creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                            creator.into(imageView, object : Callback {
                                override fun onSuccess() {
                                    emitter.onNext(imageView)
                                    emitter.onCompleted()
                                }

                                override fun onError() {
                                    // A failed Picasso load completes without emitting a view or
                                    // an error.
                                    emitter.onCompleted()
                                }
                            })
                            // Tags the view with this emitter so the next load into the same view
                            // can complete it first.
                            imageView.setTag(R.id.image_load_subscriber_tag, emitter)
                        }
                    }
                    .doOnUnsubscribe {
                        // Identity comparison, so a newer load's tag is left in place.
                        if (subscriber === imageView.getTag(R.id.image_load_subscriber_tag)) {
                            imageView.setTag(R.id.image_load_subscriber_tag, null)
                        }
                    }, imageView)

            // For an RxActivity context the observable is also bound to the lifecycle found from
            // the view.
            if (imageView.context is RxActivity) {
                observable = RxBindings.bindToLifecycle(observable, RxBindings.lifecycleOf(imageView))
            }
            FlipboardApplication.instance
            return observable
        }

        /**
         * Media views visible on screen load at HIGH and other media views at LOW; loads without a
         * media view get NORMAL.
         */
        fun loadPriority(): Picasso.Priority {
            val mediaView = mediaView
            return if (mediaView != null) {
                if (mediaView.isVisibleOnScreen()) {
                    Picasso.Priority.HIGH
                } else if (mediaView.isVisibleOnScreen()) {
                    Picasso.Priority.NORMAL
                } else {
                    Picasso.Priority.LOW
                }
            } else {
                Picasso.Priority.NORMAL
            }
        }

        /**
         * Checks whether the largest available url points to a .gif file.
         * Images marked as still are never treated as GIFs.
         */
        fun isGif(): Boolean {
            var gifUri: HttpUrl? = null
            val largestUrl = this.resolveLargestUrl()
            val image = this.image

            if (image == null || !image.isStill) {
                // Images marked as still skip parsing, and HttpUrl.parse returns null for an
                // unparseable url; either way the result is false.
                gifUri = HttpUrl.parse(largestUrl)
            }

            // Only the last path segment is checked, so a query string does not hide the
            // extension: a path ending in photo.gif matches while one ending in photo.gif/x does
            // not. The match is case sensitive, so .GIF is not detected.
            return gifUri != null && gifUri.pathSegments()[gifUri.pathSize() - 1].endsWith(".gif")
        }

        /**
         * Shows the placeholder and resets media progress, then reuses a cached Movie, joins an
         * in-flight download of the same url, or starts one. The result sets the drawable on the
         * view and starts animation when visible.
         */
        fun loadGif(imageView: ImageView): Observable<View> {
            if (this.placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            }

            mediaView?.setDownloadProgress(0f)
            // Created only with a media view; its constructor tags imageView, so progress
            // reporting stops once the view is tagged by another load.
            val progressTracker = mediaView?.let { GifProgressTracker(it, imageView) }

            val gifUrl = resolveLargestUrl()
            if (gifUrl == null) {
                return Observable.error(NullPointerException("gifUrl is null"))
            }

            // Each load gets its own AnimatedMovieDrawable around the shared Movie; a cleared weak
            // reference counts as a miss.
            val movieDrawable: AnimatedMovieDrawable? = synchronized(gifCache) {
                gifCache[gifUrl]?.get()?.let {
                    AnimatedMovieDrawable(it)
                }
            }

            val drawableObservable: Observable<out Drawable>
            if (movieDrawable != null) {
                logger.info("Already had drawable for url: %s", gifUrl)
                drawableObservable = Observable.just<AnimatedMovieDrawable>(movieDrawable)
            } else {
                // Lookup and insert happen under one lock, so two loads of the same url cannot
                // start two downloads.
                drawableObservable = synchronized(gifCache) {
                    // Loads of the same url share a single download
                    var createdObservable: Observable<out Drawable>? = drawableObservables[gifUrl]
                    if (createdObservable == null) {
                        createdObservable = HttpUtil.download(gifUrl, imageDownloadClient)
                                .observeOn(Schedulers.computation())
                                .map { body ->
                                    val movie = Movie.decodeStream(Okio.buffer(object : ForwardingSource(body.source()) {
                                        // Counts bytes as Movie.decodeStream pulls them, so
                                        // progress follows the decode rather than a separate
                                        // download step.
                                        private var totalBytesRead = 0L

                                        override fun read(sink: Buffer, byteCount: Long): Long {
                                            val read = super.read(sink, byteCount)
                                            totalBytesRead += if (read != -1L) read else 0L
                                            if (progressTracker != null) {
                                                // Fraction of the body read so far: 250000 of
                                                // 1000000 bytes gives 0.25.
                                                val progress = totalBytesRead.toFloat() / body.contentLength()
                                                if (progressTracker.mediaView != null) {
                                                    // Only report progress while the view still belongs to this load
                                                    if (progressTracker.imageView?.getTag(R.id.animated_gif_loading_tag) === progressTracker) {
                                                        progressTracker.progress = progress
                                                        // Posted because reads run on a computation thread
                                                        // while run updates the media view.
                                                        FlipboardManager.instance.post(progressTracker)
                                                    } else {
                                                        // Dropping both references stops further progress
                                                        // reports for a view that now belongs to another
                                                        // load.
                                                        progressTracker.mediaView = null
                                                        progressTracker.imageView = null
                                                    }
                                                }
                                            }
                                            return read
                                        }
                                    }).inputStream())
                                    FileUtil.closeQuietly(body)
                                    // A null movie or a non-positive duration is raised as an
                                    // error, so loadStill falls back to a bitmap load.
                                    if (movie == null || movie.duration() <= 0) {
                                        throw RuntimeException("Invalid movie")
                                    }
                                    synchronized(gifCache) {
                                        logger.info("Saving Movie to weak cache for url: %s", gifUrl)
                                        // Stored weakly so later loads of this url reuse the Movie
                                        // while any drawable keeps it alive.
                                        gifCache[gifUrl] = WeakReference(movie)
                                    }
                                    AnimatedMovieDrawable(movie)
                                }
                                .doOnUnsubscribe {
                                    // Sits before share, so it runs when the shared upstream is
                                    // unsubscribed, such as after its last subscriber leaves;
                                    // removing the entry lets a later load use gifCache or start a
                                    // fresh download.
                                    synchronized(gifCache) {
                                        drawableObservables.remove(gifUrl)
                                        logger.info("Unsubscribed, removing observable, for url: %s, %d left", gifUrl, drawableObservables.size)
                                    }
                                }
                                .observeOn(AndroidSchedulers.mainThread())
                                .share()
                    }
                    logger.info("Caching observable for url: %s, %d cached", gifUrl, drawableObservables.size)
                    // Written on every call, re-storing the existing chain when one was found.
                    drawableObservables[gifUrl] = createdObservable!!
                    createdObservable
                }
            }

            // Runs on the main thread because the shared chain observes there.
            return drawableObservable
                    .doOnNext { drawable: Drawable ->
                        var shouldAnimate = true
                        logger.info("Got result for url: %s", gifUrl)
                        imageView.setImageDrawable(drawable)
                        if (drawable is Animatable) {
                            val mediaView = mediaView
                            if (mediaView != null) {
                                // Off-screen media views get the drawable without starting its
                                // animation.
                                shouldAnimate = mediaView.isVisibleOnScreen()
                                // Notifies an enclosing GifLoadingContainer, if any, that the GIF
                                // is in place.
                                AndroidUtil.findParent(mediaView, GifLoadingContainer::class.java)?.onGifLoaded()
                                mediaView.setDownloadProgress(1f)
                            }
                            if (shouldAnimate && AndroidUtil.isViewVisible(imageView)) {
                                drawable.start()
                            }
                        }
                    }
                    .map<View> { imageView }
        }

        /**
         * Loads the image and returns a bitmap resized to fit within the given dimensions as closely as possible.
         * Subscription is on the main thread.
         * @param width Width of the ImageView.
         * @param height Height of the ImageView.
         * *
         * @return A Bitmap ready for immediate display.
         */
        fun loadBitmap(width: Int, height: Int): Observable<Bitmap> {
            // Non-positive sizes throw at call time rather than returning an error observable.
            if (width <= 0 || height <= 0) {
                FlipLog.MAIN.debug("Width and height are %sx%s", width, height)
                throw IllegalArgumentException("Width and height must be > 0")
            }

            val url = resolveBestUrl()

            return if (url == null) {
                val exception = RuntimeException("No valid image to load")
                exception.printStackTrace()
                CrashReporter.reportNonFatal(exception, null)

                Observable.error<Bitmap>(exception)
            } else {
                createObservable<Bitmap>(Emitter.BackpressureMode.NONE) { emitter ->
                    val creator = Picasso.with(context).load(url).priority(loadPriority())
                    applyResize(width, height, creator)
                    if (transformEnabled) {
                        creator.transform(CircifyAndAddBottomTransformation(transformRadius))
                    }
                    creator.config(if (highQuality) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

                    val target = object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                            emitter.onNext(bitmap)
                            emitter.onCompleted()
                            pendingRequests.remove(this)
                        }

                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                            val exception = IllegalStateException("Error loading url: $url or $image")
                            exception.printStackTrace()
                            emitter.onError(exception)
                            pendingRequests.remove(this)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }
                    }
                    // Unsubscribing cancels the Picasso request for this target.
                    emitter.setCancellation {
                        Picasso.with(context).cancelRequest(target)
                    }
                    // Picasso holds targets weakly, so this set keeps each target reachable until
                    // it reports success or failure.
                    pendingRequests.add(target)
                    creator.into(target)
                }
                        .subscribeOn(AndroidSchedulers.mainThread())
            }
        }

        /**
         * Switches this request to centerInside, which also changes later loads made with it, so
         * applyResize skips the focus crop; Integer.MAX_VALUE with onlyScaleDown leaves the image
         * at its own size.
         */
        fun getOriginalBitmap(): Observable<Bitmap> = centerInside().loadBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)

        fun getRawBytes(): Observable<Pair<ByteArray, String>>? {
            val url = resolveBestUrl()
            // Returns null when no url resolves; otherwise fetches the bytes through
            // imageDownloadClient and its disk cache.
            return if (url == null) {
                RuntimeException("No valid image to load")
                null
            } else {
                HttpUtil.fetchBytes(url, imageDownloadClient)
            }
        }

        /** Fetches the best fitting image into the cache, at low priority, without showing it. */
        fun preload() {
            val url = resolveBestUrl() ?: return
            Picasso.with(context).load(url).priority(Picasso.Priority.LOW).fetch()
        }
    }

    /**
     * Prints errors from loads started by loadInto; its other callbacks come from EmptyObserver.
     */
    class ErrorLogSubscriber : EmptyObserver<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    // Pushes GIF download progress to the media view, tagged on the image view it belongs to
    class GifProgressTracker(var mediaView: FLMediaView?, var imageView: ImageView?) : Runnable {
        /**
         * Written on the thread that reads the GIF body and read in run after being posted to the
         * main thread.
         */
        var progress = 0f

        init {
            imageView?.let {
                // Marks the view as belonging to this tracker; a later tracker on the same view
                // replaces the tag, which the read loop in loadGif detects.
                it.setTag(R.id.animated_gif_loading_tag, this)
            }
        }

        /**
         * Does nothing once mediaView has been cleared.
         */
        override fun run() {
            mediaView?.let {
                it.setDownloadProgress(progress)
            }
        }
    }

    /**
     * Rebuilds each request with its own url re-read from its string form, then proceeds with it.
     */
    private object RequestRewriteInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url().toString()
            val rewritten = request.newBuilder().url(url).build()

            return chain.proceed(rewritten)
        }
    }

    /**
     * Returns the used cache size and the total of used plus free space as formatted strings, or
     * null before downloadCache has set cacheDir.
     */
    @JvmStatic
    val cacheSizeInfo: Pair<String, String>?
        get() {
            if (cacheDir == null) {
                return null
            }

            val size = FileUtil.getSize(cacheDir)
            val usedSize = FileUtil.formatSize(size)
            var freeSpace = 0L
            try {
                freeSpace = AndroidUtil.getFreeSpace(cacheDir)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Free space that cannot be read counts as zero, so the total then equals the used
            // size.
            return Pair(usedSize, FileUtil.formatSize(freeSpace + size))
        }

    /**
     * Touching downloadCache here initialises it if that has not happened yet; flush errors are
     * printed and swallowed.
     */
    @JvmStatic
    fun flushDiskCache() {
        try {
            downloadCache.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Empties only Picasso's memory cache; the disk cache is left as it is.
     */
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    /**
     * External storage is returned only if its directory exists and is readable; internal uses a
     * private app directory. Any other location string gives null, which makes downloadCache fall
     * back to internal.
     */
    fun getCacheDirectory(context: Context, location: String): File? {
        if ("external" == location) {
            val file = context.getExternalFilesDir("image-download-cache")
            if (file != null && file.canRead()) {
                return file
            }
        } else if ("internal" == location) {
            return context.getDir("image-download-cache", Context.MODE_PRIVATE)
        }

        return null
    }

    /**
     * Gets an [ImageRequestBuilder] for configuration and creating the fully-specified load request.
     *
     * @param application   Context
     * @return              ImageRequestBuilder
     */
    @JvmStatic
    fun createBuilder(application: Context): ImageRequestBuilder {
        return ImageRequestBuilder(application)
    }
}
