/*
 * Models a section entry with identity, title, image and author fields, and keeps JSON elements it
 * does not map through UnknownElementsHolder. A title change publishes the section on a shared
 * event bus.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.base.BaseModel
import flipboard.base.UnknownElementsHolder
import flipboard.toolbox.rx.EventSubject

/**
 * One bus shared by every TocSection; title setters emit on it.
 */
val sectionTitleBus = EventSubject<TocSection>()

class TocSection(var remoteid: String) : BaseModel(), UnknownElementsHolder {
    var imageURL: String? = null
    var image: Image? = null

    // Gson reads and writes this field under the JSON key private.
    @SerializedName("private")
    var _private = false
    var title: String? = null
        set(value) {
            // Emits only on a real change, after the field is updated, so listeners see the new
            // title and reassigning the same value sends nothing.
            if (field != value) {
                field = value
                sectionTitleBus.emit(this)
            }
        }
    var sectionTitle: String? = null
    var service: String? = null
    var isLibrarySection = false
    var userid: String? = null
    var isFollowingAuthor = false
    var isBlockingAuthor = false
    var description: String? = null
    var feedType: String? = null
    var rootTopic: TopicInfo? = null
        private set
    val subsections: List<TopicInfo> = listOf()
    var prominenceOverrideType: String? = null
    val version: Int = -1
    var boardId: String? = null
    var _more: Map<String, Any>? = null

    override fun getUnknownElements(): Map<String, Any>? {
        return _more
    }

    override fun setUnknownElements(unknown: Map<String, Any>?) {
        _more = unknown
    }

    fun setImageUrl(url: String?) {
        // Replaces image with one holding only this URL but leaves imageURL as it is, so
        // getImageUrl still returns any existing imageURL first.
        image = Image(null, url, null, null, null, null)
    }

    fun getImageUrl(): String? = imageURL ?: image?.image
}
