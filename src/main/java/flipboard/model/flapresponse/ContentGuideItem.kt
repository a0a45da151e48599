/*
 * One content guide entry holding its type, service, remote id, title, images, description,
 * follower count and feed type.
 */
package flipboard.model.flapresponse

import flipboard.base.BaseModel
import flipboard.model.Image

class ContentGuideItem(
        val type: String?,
        val service: String?,
        val title: String?,
        val remoteid: String?,
        val image: Image?,
        val authorImage: Image?,
        val description: String?,
        val followers: Int,
        val feedType: String?) : BaseModel()
