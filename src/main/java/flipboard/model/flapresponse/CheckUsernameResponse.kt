package flipboard.model.flapresponse

/**
 * Whether the username asked about can still be taken.
 */
class CheckUsernameResponse(
        val username: String? = null,
        val available: Boolean = false) : FlipboardBaseResponse()
