/*
 * A response model holding a nullable list of FeedSection entries.
 */
package flipboard.model.flapresponse

import flipboard.base.BaseModel
import flipboard.model.FeedSection

class TopicExpertsResponse(val sections: List<FeedSection>?) : BaseModel()
