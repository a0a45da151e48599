/*
 * Pairs a required title with a required URL string.
 */
package flipboard.model

import flipboard.base.BaseModel

class WebLink(
    val title: String,
    val url: String
) : BaseModel()
