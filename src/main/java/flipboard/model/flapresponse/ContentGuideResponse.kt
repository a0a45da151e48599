/*
 * The top-level content guide payload: a list of content guide groups.
 */
package flipboard.model.flapresponse

import flipboard.base.BaseModel

class ContentGuideResponse(val groups: List<ContentGuideGroup>) : BaseModel()
