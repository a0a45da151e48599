/*
 * Holds an ad's creatives and impression strings; either list may be null.
 */
package flipboard.model

import flipboard.base.BaseModel

class VastAd(
    val Creatives: List<Creative>?,
    val Impression: List<String>?
) : BaseModel()
