package flipboard.create_magazine

import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * Answer to creating a magazine: the new magazine.
 */
class CreateMagazineResponse(val magazine: Magazine? = null) : FlipboardBaseResponse()
