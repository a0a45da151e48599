/*
 * Holds a VAST video ad response wrapping at most one ad.
 */
package flipboard.model

import flipboard.base.BaseModel

class Vast(
    val Ad: VastAd?
) : BaseModel()
