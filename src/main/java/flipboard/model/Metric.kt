/*
 * Holds one counted statistic identified by a type string, with constants naming the recognised
 * types such as articles, readers and followers.
 */
package flipboard.model

import flipboard.base.BaseModel

class Metric(type: String) : BaseModel() {
    val type: String
    var displayName: String? = null
        private set
    val value: String
    var raw = 0
        private set

    init {
        this.type = type
        // value is fixed to "0" whatever the caller passes, and nothing in this class assigns
        // displayName or raw, so they stay null and 0.
        value = "0"
    }

    companion object {
        @JvmField
        var TYPE_ARTICLES = "articles"
        @JvmField
        var TYPE_MAGAZINE_COUNT = "magazineCount"
        @JvmField
        var TYPE_FAVORITE = "favorite"
        const val TYPE_READERS = "readers"
        @JvmField
        var TYPE_FOLLOWERS = "follower"
        @JvmField
        var TYPE_FOLLOWING = "follow"
    }
}
