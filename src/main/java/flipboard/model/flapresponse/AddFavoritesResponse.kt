package flipboard.model.flapresponse

/**
 * Answer to adding a carousel favorite. When it fails, the server sends its current favorites
 * (with their version) and whether the user already has the most favorites allowed.
 */
class AddFavoritesResponse(val favorites: FavoritesResponse?,
                           val maxReached: Boolean = false) : FlipboardBaseResponse()
