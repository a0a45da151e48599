package flipboard.model.flapresponse

import flipboard.base.BaseModel
import flipboard.model.TopicInfo
import flipboard.toolbox.isNotNullOrEmpty

class RecommendedBoards(
        /**
         * The list of recommended topic results.
         */
        val recommendedResults: List<TopicInfo>?,

        /**
         * The list of editorial topic results.
         */
        val editorialResults: List<TopicInfo>?) : BaseModel() {

    /**
     * True when at least one of the two lists has entries; both null or empty makes the response
     * unusable.
     */
    fun isValid(): Boolean {
        return isNotNullOrEmpty(recommendedResults) || isNotNullOrEmpty(editorialResults)
    }
}
