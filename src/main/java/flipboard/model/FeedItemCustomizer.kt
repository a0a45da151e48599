/*
 * Groups a nullable url, a nullable id and a nullable FeedItemCustomizations object.
 */
package flipboard.model

import flipboard.base.BaseModel

class FeedItemCustomizer(
    val url: String?,
    val id: String?,
    val customizations: FeedItemCustomizations?) : BaseModel()
