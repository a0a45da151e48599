/*
 * Describes a page layout as a list of rectangular areas, plus dp size limits, a frequency cap and
 * flags for first-page use, tweets, header items and full bleed. Orientation accessors use the
 * landscape area list when one exists, and each area swaps x with y and width with height in
 * landscape unless it is marked as a landscape area.
 */
package flipboard.model

class SectionPageTemplate(
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int = 0,
    val minHeightDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val maxHeightDp: Int = Int.MAX_VALUE,
    val maxFrequency: Float = 0f,
    val areas: List<Area>,
    val areasLandscape: List<Area>? = null,
    val allowedAsFirstPage: Boolean = false,
    val allowedAsFirstPageForPriorityOrdered: Boolean = false,
    val tweetList: Boolean = false,
    val useHeaderItems: Boolean = false,
    val allowFullBleed: Boolean = false
) {
    /**
     * Counts the portrait areas only, even when areasLandscape holds a different number.
     */
    val numberOfItems: Int
        get() = areas.size

    fun getAreas(portrait: Boolean): List<Area> {
        return if (!portrait && areasLandscape != null) {
            areasLandscape
        } else {
            areas
        }
    }

    fun isAllowedAsFirstPage(portrait: Boolean): Boolean {
        // Plain first-page permission applies only in landscape; the priority-ordered flag allows
        // it in either orientation.
        return ((allowedAsFirstPage && !portrait) || allowedAsFirstPageForPriorityOrdered)
    }

    class Area(
        val x: Float, val y: Float, val width: Float, val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val landscapeArea: Boolean = false
    ) {

        /**
         * An area not marked landscape is transposed in landscape: x 0.1, y 0.2, width 0.5, height
         * 0.3 becomes x 0.2, y 0.1, width 0.3, height 0.5.
         */
        fun getWidth(portrait: Boolean): Float {
            return if (!portrait && !landscapeArea) height else this.width
        }

        fun getHeight(portrait: Boolean): Float {
            return if (!portrait && !landscapeArea) width else height
        }

        fun getX(portrait: Boolean): Float {
            return if (!portrait && !landscapeArea) y else x
        }

        fun getY(portrait: Boolean): Float {
            return if (!portrait && !landscapeArea) x else y
        }
    }
}
