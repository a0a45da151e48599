package flipboard.model.flapresponse

import flipboard.base.BaseModel

/**
 * Payload for board customization, listing topic groups.
 */
class CustomizeBoardResponse(
        /**
         * The collection of topic groups.
         */
        val groups: List<TopicGroup>) : BaseModel()
