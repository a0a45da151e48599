/*
 * Holds a video ad's click-through target and click-tracking strings, all nullable.
 */
package flipboard.model

import flipboard.base.BaseModel

class VideoClicks(
    val ClickThrough: String?,
    val ClickTracking: List<String>?
) : BaseModel()
