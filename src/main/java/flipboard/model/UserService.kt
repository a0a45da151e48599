/*
 * Holds one user's account on a service, with profile, subscription, cookie and link data;
 * profileImageUrl reads and writes through profileImage rather than storing its own value.
 */
package flipboard.model

import flipboard.base.BaseModel

data class UserService(
    val email: String? = null,
    var name: String? = null,
    val profileURL: String? = null,
    val remoteid: String?,
    var screenname: String? = null,
    val service: String? = null,
    val userid: String? = null,
    val subscriptionLevel: String?,
    val subscriptionLevelDisplayName: String?,
    var confirmedEmail: Boolean = false,
    val createdTime: Long = 0,
    val cookies: List<Cookie>?,
    var profileImage: Image? = null,
    val profileSection: FeedSection?,
    var allowedToSubscribe: Boolean = true,
    var description: String? = null,
    val links: List<WebLink>?
) : BaseModel() {
    var profileImageUrl: String?
        get() = profileImage?.image
        set(profileImageUrl) {
            // Setting replaces the whole profileImage with a new Image whose other five fields are
            // null, so other data on the old image is lost; even null creates an Image.
            profileImage = Image(profileImageUrl, null, null, null, null, null)
        }
}
