package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/**
 * AddFavoritesResponse is the [FlapObjectResult] of adding carousel favorites. When the add fails
 * the server may send back the favorites it holds, and maxReached tells that the limit is reached.
 */
class AddFavoritesResponse(val favorites: FavoritesResponse? = null,
                           val maxReached: Boolean = false) : FlapObjectResult<Any>()
