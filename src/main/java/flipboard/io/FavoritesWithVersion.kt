/*
 * Pairs a list of table-of-contents sections with a version number as one model object.
 */
package flipboard.io

import flipboard.base.BaseModel
import flipboard.model.TocSection

class FavoritesWithVersion(val value: List<TocSection>, val version: Int) : BaseModel()
