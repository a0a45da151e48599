package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult
import flipboard.model.TocSection

/**
 * FavoritesResponse is a [FlapObjectResult] for a collection of [TocSection].
 */
class FavoritesResponse(val results: List<TocSection>?,
                        val version: Int = 0) : FlapObjectResult<Any>()
