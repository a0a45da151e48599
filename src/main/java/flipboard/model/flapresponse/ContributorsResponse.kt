package flipboard.model.flapresponse

import flipboard.model.Commentary

/**
 * The contributors of a magazine.
 */
class ContributorsResponse(val contributors: List<Commentary> = emptyList()) : FlipboardBaseResponse()
