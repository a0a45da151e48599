package flipboard.model.flapresponse

import flipboard.base.BaseModel
import flipboard.model.TopicInfo

/**
 * A titled group of topics; subsections defaults to empty rather than null.
 */
class TopicGroup(
        /**
         * The user-facing string title of this group.
         */
        val title: String?,
        val subsections: List<TopicInfo> = emptyList()) : BaseModel()
