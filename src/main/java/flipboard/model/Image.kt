/*
 * Models one image with up to four sized URLs, plus a thumbnail and a video URL, and reads layout
 * hints from the comma-separated original_hints text: dominant colours, a focus point, and flags
 * such as graphic, nocrop, still and tiny. The non-null sized URLs are collected once, smallest
 * first, into a lazy list that backs URL lookup, cover eligibility and best-fit choice.
 * getBestFitUrl estimates each tier's pixel size by scaling the original dimensions down to fixed
 * caps, computed on first use and cached in transient fields. It then compares that size with the
 * pixels the target area needs on the current screen.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.base.BaseModel
import flipboard.toolbox.HashUtils
import flipboard.toolbox.ScreenUtil

class Image(val smallURL: String? = null,
            val mediumURL: String? = null,
            val largeURL: String? = null,
            val xlargeURL: String? = null,
            val thumbnailURL: String? = null,
            val videoURL: String? = null) : BaseModel() {
    /**
     * Declared smallest first, so ordinal comparisons such as the one in canShowOnCover rank tiers
     * by size; NA means no sized URL exists.
     */
    enum class Size {
        NA, S, M, L, XL
    }

    var original_hints: String? = null
    var original_features: String? = null
    var attribution: String? = null
    var original_height = 0
    var original_width = 0

    //unserialized
    @Transient
    var drawable: Drawable? = null
    @Transient
    private var focus: PointF? = null
    @Transient
    private var scaledDimensionsCalculated = false
    /**
     * The scaled tier dimensions stay -1 until initScaledDimensions runs, which
     * scaledDimensionsCalculated guards.
     */
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1
    var canSaveImage = true

    @delegate:Transient
    val dominantColors by lazy {
        val idx = original_hints?.indexOf("domcolor-") ?: -1
        if (original_hints != null && idx >= 0) {
            var idxEnd = original_hints!!.indexOf(",", idx)
            if (idxEnd == -1) {
                idxEnd = original_hints!!.length
            }
            val colorHintsString = original_hints!!.substring(idx + "domcolor-".length, idxEnd)
            colorHintsString.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    .map { Color.parseColor("#$it") }.toIntArray()
        } else {
            IntArray(0)
        }
    }

    fun hasValidDimensions(): Boolean {
        return original_width > 0 && original_height > 0
    }

    val numPixels: Int
        get() = original_width * original_height
    val isGraphic: Boolean
        get() {
            return if (original_hints == null) {
                false
            } else original_hints!!.contains("graphic")
        }

    fun noCrop(): Boolean {
        return if (original_hints == null) {
            false
        } else original_hints!!.contains("nocrop")
    }

    val isStill: Boolean
        get() {
            return if (original_hints == null) {
                false
            } else original_hints!!.contains("still")
        }

    /**
     * Full bleed is allowed when there are no hints, or when none of graphic, tiny or nocrop
     * appears in them, matched as substrings anywhere in the text.
     */
    fun canShowFullBleed(): Boolean {
        return original_hints == null
                || !original_hints!!.contains("graphic")
                && !original_hints!!.contains("tiny")
                && !original_hints!!.contains("nocrop")
    }

    /**
     * The focus point is cached after the first successful parse. It is a fraction of the original
     * size, so "focus-120-80" on a 240x160 image gives (0.5, 0.5). Malformed numbers or a missing
     * dash leave focus null, and parsing is retried on each call.
     */
    fun getFocus(): PointF? {
        if (focus != null) {
            return focus
        }
        if (original_hints == null) {
            return null
        }
        val idx = original_hints!!.indexOf("focus-")
        if (idx >= 0) {
            var idxEnd: Int
            try {
                // idx + 6 skips the six characters of "focus-" to reach the x value; the y value
                // ends at the next comma or at the end of the hints.
                idxEnd = original_hints!!.indexOf('-', idx + 6)
                var comma = original_hints!!.indexOf(',', idxEnd + 1)
                val focusX = original_hints!!.substring(idx + 6, idxEnd).toInt()
                idxEnd = idxEnd + 1
                if (comma < 0) {
                    comma = original_hints!!.length
                }
                val focusY = original_hints!!.substring(idxEnd, comma).toInt()
                focus = PointF(focusX.toFloat() / original_width, focusY.toFloat() / original_height)
            } catch (e: NumberFormatException) {
            } catch (e: IndexOutOfBoundsException) {
            }

        }
        return focus
    }

    fun hasValidUrl(): Boolean {
        return sortedAvailableImages.isNotEmpty()
    }

    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        listOfNotNull(smallURL?.run { Pair(this, Size.S) },
                mediumURL?.run { Pair(this, Size.M) },
                largeURL?.run { Pair(this, Size.L) },
                xlargeURL?.run { Pair(this, Size.XL) }
        )
    }

    fun getSmallestAvailableUrl(): String? {
        return sortedAvailableImages.firstOrNull()?.first
    }

    private fun largestAvailableSize(): Size {
        sortedAvailableImages.lastOrNull()?.let {
            return it.second
        }
        return Size.NA
    }

    fun getLargestAvailableUrl(): String? {
        sortedAvailableImages.lastOrNull()?.let {
            return it.first
        }
        return null
    }

    /**
     * Needs a medium or larger URL; NA and S do not qualify.
     */
    fun canShowOnCover(): Boolean {
        return largestAvailableSize() > Size.S
    }

    /**
     * Prefers medium, then large, then small; xlarge is never chosen here.
     */
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL

    /**
     * True when width divided by height is 1.6 or more; invalid dimensions give an aspect ratio of
     * 0 and so false.
     */
    val isLandscape: Boolean
        get() = aspectRatio() >= 1.6f

    fun aspectRatio(): Float {
        return if (original_width > 0 && original_height > 0) 1.0f * original_width / original_height else 0f
    }

    /**
     * Walks the tiers smallest first and takes the first whose scaled size covers the requested
     * area. Otherwise it falls back to the largest URL, or to null when no sized URL exists.
     */
    fun getBestFitUrl(widthDp: Int, heightDp: Int) = sortedAvailableImages.find {
        isSizeLargeEnough(it.second, widthDp, heightDp)
    }?.first ?: getLargestAvailableUrl()


    private fun isSizeLargeEnough(size: Size, widthDp: Int, heightDp: Int): Boolean {
        // test to see if width in dp equals or exceeds image width as defined below
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }
        val dpiX = ScreenUtil.displayMetrics.xdpi
        val dpiY = ScreenUtil.displayMetrics.ydpi
        // Density is capped at MAXIMUM_REQUIRED_PPI, so at 420 dpi a 300-dp width needs 210 * 300
        // / 420 = 150 px. Below 210 dpi the requirement simply equals the dp value.
        val requiredHeight = (Math.min(MAXIMUM_REQUIRED_PPI, dpiY) * (heightDp / dpiY)).toInt()
        val requiredWidth = (Math.min(MAXIMUM_REQUIRED_PPI, dpiX) * (widthDp / dpiX)).toInt()

        return when (size) {
            Size.S -> smallWidth >= requiredWidth && smallHeight >= requiredHeight
            Size.M -> mediumWidth >= requiredWidth && mediumHeight >= requiredHeight
            Size.L -> largeWidth >= requiredWidth && largeHeight >= requiredHeight
            // XL has no stored scaled size and is always accepted, so the search ends at XL
            // whenever that tier exists.
            Size.XL -> true
            else -> true
        }
    }

    /**
     * Each tier fits the original inside a square cap, never upscales, and rounds to the nearest
     * pixel. For example, 2000x1000 under the 240 cap scales by 0.12 to 240x120, while 200x100
     * stays unchanged.
     */
    private fun initScaledDimensions() {
        val maxS = MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat()
        var scaleFactor = Math.min(maxS / original_width, maxS / original_height)
        if (scaleFactor >= 1.0f) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (scaleFactor * original_width + 0.5f).toInt()
            smallHeight = (scaleFactor * original_height + 0.5f).toInt()
        }
        val maxM = MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat()
        scaleFactor = Math.min(maxM / original_width, maxM / original_height)
        if (scaleFactor >= 1.0f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (scaleFactor * original_width + 0.5f).toInt()
            mediumHeight = (scaleFactor * original_height + 0.5f).toInt()
        }
        val maxL = MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat()
        scaleFactor = Math.min(maxL / original_width, maxL / original_height)
        if (scaleFactor >= 1.0f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (scaleFactor * original_width + 0.5f).toInt()
            largeHeight = (scaleFactor * original_height + 0.5f).toInt()
        }
        scaledDimensionsCalculated = true
    }

    fun getSmallestUrl() = getSmallestAvailableUrl()

    fun getUrls() = sortedAvailableImages.map {it.first}


    /**
     * Compares every non-transient field except videoURL and canSaveImage; the drawable and cached
     * scaling values are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as Image

        if (original_height != that.original_height) {
            return false
        }
        if (original_width != that.original_width) {
            return false
        }
        if (if (attribution != null) attribution != that.attribution else that.attribution != null) {
            return false
        }
        if (if (largeURL != null) largeURL != that.largeURL else that.largeURL != null) {
            return false
        }
        if (if (mediumURL != null) mediumURL != that.mediumURL else that.mediumURL != null) {
            return false
        }
        if (if (original_features != null) original_features != that.original_features else that.original_features != null) {
            return false

        }
        if (if (original_hints != null) original_hints != that.original_hints else that.original_hints != null) {
            return false
        }
        if (if (smallURL != null) smallURL != that.smallURL else that.smallURL != null) {
            return false
        }
        if (if (thumbnailURL != null) thumbnailURL != that.thumbnailURL else that.thumbnailURL != null) {
            return false
        }


        return if (xlargeURL != null) xlargeURL == that.xlargeURL else that.xlargeURL == null
    }

    /**
     * Hashes the same fields that equals compares, so equal images share a hash.
     */
    override fun hashCode(): Int {
        val hashVals = intArrayOf(smallURL?.hashCode() ?: 0,
                mediumURL?.hashCode() ?: 0,
                largeURL?.hashCode() ?: 0,
                xlargeURL?.hashCode() ?: 0,
                thumbnailURL?.hashCode() ?: 0,
                original_hints?.hashCode() ?: 0,
                original_features?.hashCode() ?: 0,
                attribution?.hashCode() ?: 0,
                original_width,
                original_height)
        return HashUtils.hash(*hashVals)
    }
    /**
     * Pixel caps for the small, medium and large tiers, plus the density cap used by
     * isSizeLargeEnough.
     */
    companion object {
        private var MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private var MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private var MAXIMUM_IMAGE_DIMENSION_LARGE = 1024

        //cap on pixel density calc
        private var MAXIMUM_REQUIRED_PPI = 210f
    }
}
