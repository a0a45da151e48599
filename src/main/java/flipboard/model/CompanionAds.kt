/*
 * Wraps an optional companion ad together with a placement index, which getIndex translates for
 * callers.
 */
package flipboard.model

import flipboard.base.BaseModel

class CompanionAds(val companion_ad: Ad?) : BaseModel() {
    /**
     * A stored value of zero passes through getIndex unchanged as zero.
     */
    private var index: Int = 0

    // Positive stored indexes are one-based; negative ones are the INDEX_* markers.
    fun getIndex(): Int = if (index > 0) index - 1 else index

    /**
     * Only the two promoted-item markers count as outside the carousel; for example, stored -2
     * returns true, while stored 3 maps to 2 and returns false.
     */
    fun isOutsideCarousel(): Boolean =
        getIndex() == INDEX_BEFORE_PROMOTED_ITEM || getIndex() == INDEX_AFTER_PROMOTED_ITEM

    companion object {
        @JvmField var INDEX_LAST_CAROUSEL_ITEM: Int = -3
        @JvmField var INDEX_BEFORE_PROMOTED_ITEM: Int = -2
        @JvmField var INDEX_AFTER_PROMOTED_ITEM: Int = -1
    }

}
