/*
 * Response model that carries a list of TocSection results, which defaults to an empty list when
 * none is given.
 */
package flipboard.model

import flipboard.base.BaseModel

class BoardsResponse(val results: List<TocSection> = emptyList()) : BaseModel()
