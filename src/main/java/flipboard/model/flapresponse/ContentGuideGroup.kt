/*
 * A titled group of content guide items with a group id; sections defaults to an empty list.
 */
package flipboard.model.flapresponse

import flipboard.base.BaseModel
import java.util.ArrayList

class ContentGuideGroup(val title: String?,
                        val sections: List<ContentGuideItem> = ArrayList(),
                        val groupid: String?) : BaseModel()
