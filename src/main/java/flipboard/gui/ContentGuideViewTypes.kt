package flipboard.gui

/**
 * An object that contains all of the content_guide view type IDs.
 */
object ContentGuideViewTypes {
    val headerViewType = 0
    val addSourceViewType = 1
    val topicViewType = 2
}
